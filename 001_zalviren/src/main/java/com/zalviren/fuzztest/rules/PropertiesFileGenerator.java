/*
 * Supplies a java.util.Properties value loaded from a file path. accepts first defers to the
 * inherited filter, then checks that the file opens and parses now, resolving a relative path
 * against the input folder. buildRule emits code that rebuilds the path through Paths.get, opens a
 * reader, loads it into a new Properties object and closes the reader. The reflective handles are
 * resolved once in a static block and shared by every instance.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class PropertiesFileGenerator extends CustomInputRule {

  private static final Logger log = LogSupport.getLogger(PropertiesFileGenerator.class);

  private static final Marker marker = LogSupport.getVerboseMarker();

  /**
   * Public so the resource-based generator can match on the same type.
   */
  public static final TypeDescriptor2 propertiesType =
      TypeDescriptor2.of(Properties.class);

  private static final ArgumentFlags constructorMethod;

  private static final ArgumentFlags newBufferedReaderMethod;

  private static final ArgumentFlags pathsGetMethod;

  private static final ArgumentFlags loadMethod;

  private static final ArgumentFlags closeMethod;

  static {
    // The handles come from standard-library members. A missing one is unrecoverable, so it
    // becomes an AssertionError while the class initializes.
    try {
      constructorMethod =
          ArgumentFlags.ofDeclaringClass(Properties.class.getConstructor(), new TypeDescriptor2[] {});
      pathsGetMethod =
          ArgumentFlags.ofDeclaringClass(
              Paths.class.getMethod("get", String.class, String[].class), new TypeDescriptor2[] {});
      newBufferedReaderMethod =
          ArgumentFlags.ofDeclaringClass(
              Files.class.getMethod("newBufferedReader", Path.class), new TypeDescriptor2[] {});
      loadMethod =
          ArgumentFlags.ofDeclaringClass(
              Properties.class.getMethod("load", Reader.class), new TypeDescriptor2[] {});
      closeMethod =
          ArgumentFlags.ofDeclaringClass(
              Closeable.class.getDeclaredMethod("close"), new TypeDescriptor2[] {});
    } catch (NoSuchMethodException e) {
      throw new AssertionError("Standard library method not found", e);
    }
  }

  /**
   * May be absolute or relative, and relative paths are resolved against the input folder in
   * accepts.
   */
  private final Path propertiesPath;

  protected PropertiesFileGenerator(
      ClassLoaderProvider context,
      Predicate<ValueRequest> predicate,
      @Nullable Path inputFolder,
      String displayName,
      Path propertiesPath) {
    super(context, predicate, inputFolder, displayName);
    this.propertiesPath = propertiesPath;
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    return type.equals(propertiesType);
  }

  @Override
  public final boolean accepts(ValueRequest request, Path inputFolder) {
    // The inherited filter is checked first, so the file is only touched for requests that already
    // qualify.
    if (!super.accepts(request, inputFolder)) {
      return false;
    }
    Path realPropertiesPath;
    if (propertiesPath.isAbsolute()) {
      realPropertiesPath = propertiesPath;
    } else {
      realPropertiesPath = inputFolder.resolve(propertiesPath);
    }
    // The file is opened and parsed here so the rule is offered only when loading would succeed.
    // try-with-resources closes the reader on both outcomes.
    try (BufferedReader reader = Files.newBufferedReader(realPropertiesPath)) {
      new Properties().load(reader);
      log.info(marker, "Found properties file: {}", realPropertiesPath);
      return true;
    } catch (IOException ioe) {
      // Any I/O failure, including a missing file, is logged and turns into rejection rather than
      // an exception.
      log.info(marker, "Unable to read properties file: {}", realPropertiesPath, ioe);
      return false;
    }
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    TestTirBuilder tb = TestTirBuilder.create(context);
    ActStep propertiesStep = tb.construct(constructorMethod);
    ActStep pathsStep;
    // An absolute path is passed whole as the first argument, with an empty String array for the
    // rest.
    if (propertiesPath.isAbsolute()) {
      pathsStep =
          tb.invokeStatic(
                  pathsGetMethod,
                  tb.immediate(propertiesPath.toString()),
                  tb.newArrayLiteral(TypeTerms.stringType));
    } else {
      // A relative path is split into its name elements. For example, "conf/app.properties" gives
      // the steps "conf" and "app.properties".
      List<Step> pathSegments = StreamSupport.stream(propertiesPath.spliterator(), false)
          .map(Path::toString)
          .<Step>map(tb::immediate)
          .collect(Collectors.toList());
      // The first element becomes Paths.get's first argument and the rest fill the varargs array,
      // so the example emits Paths.get("conf", new String[]{"app.properties"}).
      Step headSegment = pathSegments.remove(0);
      pathsStep = tb.invokeStatic(
          pathsGetMethod,
          headSegment,
          tb.newArrayLiteral(headSegment.getType(), pathSegments));
    }
    ActStep bufferedReaderStep = tb.invokeStatic(newBufferedReaderMethod, pathsStep);
    // Load must come before close, and both reuse the reader step. The block's value is the loaded
    // Properties step.
    tb.invokeInstance(loadMethod, propertiesStep, bufferedReaderStep);
    tb.invokeInstance(closeMethod, bufferedReaderStep);
    return tb.buildBlockResult(propertiesStep);
  }

  @Override
  public String toString() {
    // Renders the rule name, required type, filter and path as one line, for example "name
    // properties-file type==... && filter => path".
    return String.format(
        "%s properties-file type==%s && %s => %s",
        name, propertiesType, filter, propertiesPath);
  }
}
