/*
 * Prints a table of setup pipeline fact checks and an overall verdict. Each row goes to one of
 * four consumers (log, exclude, warning, error) chosen by its outcome. reportChecks collects rows
 * in two passes over the fact store: first optional facts that have a result, then required facts
 * that have a message. This puts all optional rows before required ones. toSummaryLine classifies
 * a fact by testing known error message types first, then pipeline failures, then warnings, then
 * whether the fact has a value.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.message.environment.UnsupportedClassVersionMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;
import com.zalviren.cover.setup.SetupPipeline;
import com.zalviren.cover.messages.Messages2;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class EnvironmentChecksSummary {

  public static void reportChecks(
      SetupPipeline<Configuration> pipeline,
      Consumer<String> log,
      Consumer<String> exclude,
      Consumer<String> warning,
      Consumer<String> error) {

    // Each row is paired with the consumer that prints it, and the list's insertion order is the
    // print order.
    List<Pair<EnvironmentChecksSummaryLine, Consumer<String>>> summaryLines = new LinkedList<>();

    FactStore context = pipeline.getContext();

    context.forEach(
        fact -> {
          // Optional facts are listed only when they produced a result; those without one are left
          // out of the table.
          if (fact.isOptional() && fact.getResult(context).isPresent()) {
            summaryLines.add(
                toSummaryLine(pipeline, fact, log, exclude, warning, error));
          }
        });

    context.forEach(
        fact -> {
          // Required facts are listed only when the pipeline holds a message for them, so required
          // facts without a message do not appear.
          if (!fact.isOptional() && pipeline.hasMessage(fact)) {
            summaryLines.add(
                toSummaryLine(pipeline, fact, log, exclude, warning, error));
          }
        });

    // The status is read after the rows are collected and decides which consumer gets the closing
    // result line.
    SetupPipeline.Status2 status = pipeline.getStatus();

    // The blank line, title and header always go to log, even when rows go to other consumers.
    log.accept("");
    log.accept(Messages2.SUMMARY_TITLE);
    log.accept(Messages2.SUMMARY_HEADER);

    for (Pair<EnvironmentChecksSummaryLine, Consumer<String>> line : summaryLines) {
      line.second.accept(line.first.toString());
    }

    log.accept(""); // add empty line for formatting

    // Each known status sends the result line to its matching consumer. Any other status prints no
    // result line.
    switch (status) {
      case FAILURE:
        error.accept(MessageFormat.format(Messages2.SUMMARY_RESULT, Messages2.STATUS_FAILED));
        break;
      case WARNING:
        warning.accept(MessageFormat.format(Messages2.SUMMARY_RESULT, Messages2.STATUS_WARNING));
        break;
      case SUCCESS:
        log.accept(MessageFormat.format(Messages2.SUMMARY_RESULT, Messages2.STATUS_PASSED));
        break;
      default:
        break;
    }
  }

  private static Pair<EnvironmentChecksSummaryLine, Consumer<String>> toSummaryLine(
      SetupPipeline<Configuration> pipeline,
      Fact<?> check,
      Consumer<String> log,
      Consumer<String> exclude,
      Consumer<String> warning,
      Consumer<String> error) {

    FactStore context = pipeline.getContext();

    String fact = check.getDescription();

    ExceptionFormatter formatter = ExceptionFormatter.getInstance();
    // The formatted message detail becomes the row's value column; with no message the column is
    // empty.
    String errorMessage = check.getMessage(context).map(formatter::formatDetail).orElse("");
    Optional<Throwable> oError = check.getError(context);

    if (oError.isPresent()) {
      Throwable throwable = oError.get();

      // Each step below keeps a row already found and otherwise tests the error's message against
      // one more group of types. The first matching group wins, in this order: not user supplied
      // (log, skipped); not detected or detection skipped (exclude, skipped); unsupported Java
      // version (error, unsupported); incompatible dependency or Spring core (warning);
      // unsupported class version (error, failed).
      Optional<Pair<EnvironmentChecksSummaryLine, Consumer<String>>> line = Optional.empty();

      line =
          line.isPresent()
              ? line
              : BaseException.messageInstanceOf(throwable, FactNotUserSuppliedMessage.class)
                  ? Optional.of(
                      Pair.of(
                          new EnvironmentChecksSummaryLine(
                              check.getDescription(), errorMessage, Messages2.STATUS_SKIPPED),
                          log))
                  : Optional.empty();

      line =
          line.isPresent()
              ? line
              : BaseException.messageInstanceOf(
                      throwable,
                      FactNotDetectedMessage.class,
                      FactDetectionSkippedMessage.class)
                  ? Optional.of(
                      Pair.of(
                          new EnvironmentChecksSummaryLine(
                              check.getDescription(), errorMessage, Messages2.STATUS_SKIPPED),
                          exclude))
                  : Optional.empty();

      line =
          line.isPresent()
              ? line
              : BaseException.messageInstanceOf(throwable, UnsupportedJavaVersionMessage.class)
                  ? Optional.of(
                      Pair.of(
                          new EnvironmentChecksSummaryLine(
                              check.getDescription(), errorMessage, Messages2.STATUS_UNSUPPORTED),
                          error))
                  : Optional.empty();

      line =
          line.isPresent()
              ? line
              : BaseException.messageInstanceOf(
                      throwable,
                      DependencyIncompatibleWithJavaMessage.class,
                      SpringCoreIncompatibleMessage.class)
                  ? Optional.of(
                      Pair.of(
                          new EnvironmentChecksSummaryLine(
                              check.getDescription(), errorMessage, Messages2.STATUS_WARNING),
                          warning))
                  : Optional.empty();

      // This case replaces the fact's description with a fixed label saying the JVM matches the
      // compilation JDK.
      line =
          line.isPresent()
              ? line
              : BaseException.messageInstanceOf(throwable, UnsupportedClassVersionMessage.class)
                  ? Optional.of(
                      Pair.of(
                          new EnvironmentChecksSummaryLine(
                              "JVM matches compilation JDK", errorMessage, Messages2.STATUS_FAILED),
                          error))
                  : Optional.empty();

      // An error whose message fits none of these groups falls through to the generic checks
      // below.
      if (line.isPresent()) {
        return line.get();
      }
    }

    // Failures take precedence over warnings, and both over a present value. A fact recorded in
    // both the failure and warning maps is reported as failed through error.
    if (pipeline.getFailures().containsKey(check)) {
      return Pair.of(new EnvironmentChecksSummaryLine(fact, errorMessage, Messages2.STATUS_FAILED), error);

    } else if (pipeline.getWarnings().containsKey(check)) {
      return Pair.of(new EnvironmentChecksSummaryLine(fact, errorMessage, Messages2.STATUS_WARNING), warning);

    } else if (check.getValue(context).isPresent()) {
      return Pair.of(new EnvironmentChecksSummaryLine(fact, errorMessage, Messages2.STATUS_PASSED), log);

    } else {
      // A fact with no matched error, no failure or warning and no value is shown with warning
      // status and an empty value. It is routed to the exclude consumer, not warning.
      return Pair.of(new EnvironmentChecksSummaryLine(fact, "", Messages2.STATUS_WARNING), exclude);
    }
  }
}
