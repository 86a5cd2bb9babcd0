/*
 * Turns BaseMessage objects into text by looking up Velocity templates for the message's class and
 * evaluating them against values read from the message by reflection. Templates come from a YAML
 * map of message simple name to key-to-template entries. They are loaded once into a lazily built
 * singleton, with each newline converted to the platform separator. Each format call finds the
 * message's entry, builds a context from its fields, getters and helper tools, evaluates the
 * chosen key and normalizes line breaks. The public methods combine the code, message, detail and
 * HTML keys into the strings callers need, with fallbacks when a key is absent or evaluation
 * fails.
 */
package com.zalviren.cover.exceptionreporting;

import com.zalviren.formatting.TestCommentFormatter;
import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.ContextClassLoaderScope;
import com.zalviren.cover.crypto.ResourceDecryptor;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.utils.Strings;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.tools.generic.EscapeTool;
import org.slf4j.Logger;

/**
 * Expose a mapping from exception messages to strings, based on maps of velocity templates.
 */
public class ExceptionFormatter implements TestCommentFormatter {

  private static final Logger logger = LogConfig.getLoggerFor(ExceptionFormatter.class);

  // All of these need to match properties inside the YAML files
  static final String CODE_KEY = "code";
  static final String MESSAGE_KEY = "message";
  static final String DETAIL_KEY = "detail";
  static final String DETAIL_PLUGIN_HTML_KEY = "detail-plugin-html";
  static final String DETAIL_TEST_COMMENT_KEY = "detail-test-comment";
  static final String VISIBILITY_KEY = "visibility";
  static final String DOCS_SUGGESTION_KEY = "docs-suggestion-html";
  static final String DOCS_KEY = "docs";
  static final String URL_KEY = "url";
  /**
   * Methods whose modifiers share any bit with this mask are skipped when getter values are
   * collected.
   */
  private static final int NON_GETTER_MODIFIERS = 0x1048;

  private final VelocityEngine velocityEngine;
  /** Maps message class simple names to the relevant templates. */
  private final Map<String, Map<String, String>> templates;

  ExceptionFormatter(Map<String, Map<String, String>> templates) {
    try (ContextClassLoaderScope scope = new ContextClassLoaderScope(getClass())) {
      this.velocityEngine = new VelocityEngine();
      velocityEngine.setProperty("runtime.references.strict", "true");
      velocityEngine.setProperty("resource.loader", "classpath");
      velocityEngine.setProperty(
          "classpath.resource.loader.class", ObfuscatedResourceLoader.class.getName());
      velocityEngine.init();
      this.templates = templates;
    }
  }

  /**
   * Format a {@code BaseMessage}, returning null if the template isn't included, or the message's
   * {@code toString()} if the template cannot be interpreted.
   */
  @Nullable
  String tryToFormat(
      BaseMessage message, @Nullable ClassUnderTest methodGroup, String templateName) {
    // findTemplates throws NullPointerException when the message's simple class name has no entry
    // at all; null here only means that entry lacks templateName.
    String template = findTemplates(message).get(templateName);
    if (template == null) {
      return null;
    }
    try (ContextClassLoaderScope scope = new ContextClassLoaderScope(getClass())) {
      try (StringWriter out = new StringWriter()) {
        final VelocityContext context = extractContext(message);
        // Keys ending in -html, such as detail-plugin-html, let templates test $html. It and the
        // values below are put after extractContext, so they replace any message field or getter
        // with the same name.
        if (templateName.endsWith("-html")) {
          context.put("html", Boolean.TRUE);
        }
        if (methodGroup != null) {
          context.put("methodGroup", methodGroup);
        }
        // The code template's raw text, not its evaluated form, is exposed to the template as
        // $code.
        String code = findTemplates(message).get(CODE_KEY);
        if (code != null) {
          context.put(CODE_KEY, code);
        }
        // templateName serves only as the log tag for evaluate; the template text itself is
        // evaluated directly.
        velocityEngine.evaluate(context, out, templateName, template);
        out.flush();
        String raw = out.toString();

        // Turn line breaks into '\n', collapse blank lines, then use the platform line separator.
        final String nlfixed = raw.replace('\r', '\n').replaceAll("\n{2,}", "\n");

        // For example "a\r\n\r\nb" becomes "a\n\n\n\nb", then "a\nb", then a and b joined by the
        // platform separator; trim then drops leading and trailing whitespace.
        final String normalizedRaw = nlfixed.replace("\n", System.lineSeparator());
        return normalizedRaw.trim();
      }
    } catch (IOException | VelocityException e) {
      // Failures are logged only at debug level, and the message's own toString() is returned
      // instead of null or an exception.
      logger.debug(
          "Failed to format error message for {}, {}, using fallback. Reason: ",
          message.getClass().getSimpleName(),
          templateName,
          e);
    }

    return message.toString();
  }

  /**
   * Matches names such as getFooBar or isValid and captures FooBar or Valid; getter and get do not
   * match, because an uppercase letter must follow the prefix.
   */
  private static final Pattern GETTER_PATTERN = Pattern.compile("(?:get|is)(\\p{javaUpperCase}.*)");

  /**
   * Fields are added before getters, so for a field count and a getter getCount() the getter's
   * value wins. _logfile and _exceptionFormatter are put last and override any property with those
   * names, while esc, format, newline and noSpace can themselves be replaced by message
   * properties.
   */
  VelocityContext extractContext(BaseMessage message) {
    final VelocityContext context = new VelocityContext();
    context.put("esc", new EscapeTool());
    context.put("format", new FormatTools());
    context.put("newline", System.lineSeparator());
    context.put("noSpace", "");
    populateContextWithFieldValues(message, context);
    populateContextWithGetterValues(message, context);

    context.put("_logfile", LogAppenders.fromConfiguredAppenders().userLogPath());
    context.put("_exceptionFormatter", this);
    return context;
  }

  /**
   * Each field from ReflectionUtils.getAllFields is put under its own name; one that throws
   * IllegalAccessException is skipped instead of failing the format.
   */
  private static void populateContextWithFieldValues(BaseMessage message, VelocityContext context) {
    final Class<? extends BaseMessage> messageClass = message.getClass();
    for (Field field : ReflectionUtils.getAllFields(messageClass)) {
      try {
        context.put(field.getName(), field.get(message));
      } catch (IllegalAccessException e) {
        // Inaccessible fields are left out of the context
      }
    }
  }

  /**
   * Only no-argument methods that match GETTER_PATTERN, are not declared by Object and share no
   * bit with NON_GETTER_MODIFIERS are invoked. A getter whose body throws is skipped, so a
   * template that refers to it fails under strict references and falls back to toString().
   */
  private static void populateContextWithGetterValues(
      BaseMessage message, VelocityContext context) {
    final Class<? extends BaseMessage> messageClass = message.getClass();
    for (Method method : ReflectionUtils.getAllMethods(messageClass)) {
      if (method.getDeclaringClass() == Object.class) {
        continue;
      }
      if (method.getParameterCount() > 0) {
        continue;
      }
      if ((method.getModifiers() & NON_GETTER_MODIFIERS) != 0) {
        continue;
      }
      final Matcher matcher = GETTER_PATTERN.matcher(method.getName());
      if (!matcher.matches()) {
        continue;
      }
      // isValid gives Valid, which is uncapitalized to valid, the name templates use.
      final String barePropertyName = matcher.group(1);
      final String propertyName = Strings.uncapitalize(barePropertyName);
      try {
        final Object value = method.invoke(message);
        context.put(propertyName, value);
      } catch (InvocationTargetException | IllegalAccessException e) {
        // Getters that cannot be invoked are left out of the context
      }
    }
  }

  /**
   * Entries are keyed by simple name, so message classes with the same simple name in different
   * packages share one entry; the full name is used only in the error text.
   */
  private Map<String, String> findTemplates(BaseMessage message) {
    final String name = message.getClass().getName();
    return Objects.requireNonNull(
        templates.get(message.getClass().getSimpleName()),
        () -> "Could not find templates for " + name);
  }

  /**
   * Unlike tryToFormat, a missing template key here becomes an AssertionError naming the message
   * class and the key.
   */
  String format(BaseMessage message, @Nullable ClassUnderTest methodGroup, String templateName) {
    return Optional.ofNullable(tryToFormat(message, methodGroup, templateName))
        .orElseThrow(
            () ->
                new AssertionError(
                    "message for "
                        + message.getClass().getSimpleName()
                        + " for "
                        + templateName
                        + " not found"));
  }

  /**
   * Formats the detail as HTML for plugins, falling back to the HTML-escaped plain detail when no
   * HTML template exists.
   */
  public String formatPluginDetailHtml(
      BaseMessage message, @Nullable ClassUnderTest methodGroup) {
    // If neither detail-plugin-html nor detail exists, format throws AssertionError.
    return Optional.ofNullable(tryToFormat(message, methodGroup, DETAIL_PLUGIN_HTML_KEY))
        .orElseGet(() -> StringEscapeUtils.escapeHtml4(format(message, methodGroup, DETAIL_KEY)));
  }

  public String formatPluginDetailHtml(BaseMessage message) {
    return formatPluginDetailHtml(message, null);
  }

  /**
   * Formats code, message and detail for the test source comment; support-only messages get a
   * general text instead.
   */
  @Override
  public String formatAllMultiLineForTestSourceComment(
      BaseMessage message, ClassUnderTest methodGroup) {
    // Support-only messages yield only the fixed Messages2 text, so none of their templates are
    // evaluated.
    if (getVisibility(message) == MessageVisibility.SHOW_SUPPORT_ONLY) {
      return Messages2.SUPPORT_ONLY_COMMENT;
    } else {
      return formatCodeAndMessageForTestSourceComment(message)
          + System.lineSeparator()
          + formatDetailForTestSourceComment(message, methodGroup);
    }
  }

  private String formatCodeAndMessageForTestSourceComment(BaseMessage message) {
    // With code "X1" and message "Bad input" this gives "Reason: X1 Bad input."; code and message
    // are formatted without the method group.
    final String code = format(message, null, CODE_KEY);
    final String messageString = formatMessage(message, null);
    return MessageFormat.format("Reason: {0} {1}.", code, messageString);
  }

  private String formatDetailForTestSourceComment(
      BaseMessage message, ClassUnderTest methodGroup) {
    // The test-comment detail is optional for each message; without it the plain detail is used,
    // and a message with neither throws AssertionError.
    return Optional.ofNullable(tryToFormat(message, methodGroup, DETAIL_TEST_COMMENT_KEY))
        .orElseGet(() -> format(message, methodGroup, DETAIL_KEY));
  }

  public String formatDetail(BaseMessage message, @Nullable ClassUnderTest methodGroup) {
    return format(message, methodGroup, DETAIL_KEY);
  }

  public String formatDetail(BaseMessage message) {
    return formatDetail(message, null);
  }

  public String formatMessage(BaseMessage message, @Nullable ClassUnderTest methodGroup) {
    return format(message, methodGroup, MESSAGE_KEY);
  }

  public String formatMessage(BaseMessage message) {
    return formatMessage(message, null);
  }

  public String formatAllMultiLine(BaseMessage message) {
    return formatAllMultiLine(message, null);
  }

  /** Return a formatted message, including code, message and detail. */
  public String formatAllMultiLine(BaseMessage message, @Nullable ClassUnderTest methodGroup) {
    // Only the detail receives methodGroup; the code template is evaluated like any other, unlike
    // getCode, which returns its raw text.
    return format(message, null, CODE_KEY)
        + ": "
        + formatMessage(message, null)
        + System.lineSeparator()
        + formatDetail(message, methodGroup);
  }

  public String getDocsSuggestion(BaseMessage message) {
    // Returns the raw, unevaluated template, or null when the message defines none.
    return findTemplates(message).get(DOCS_SUGGESTION_KEY);
  }

  public String getCode(BaseMessage message) {
    // Returns the raw code text; a message whose entry has no code key throws
    // NullPointerException.
    return Objects.requireNonNull(
        findTemplates(message).get(CODE_KEY),
        () -> "Could not find code for " + message.getClass().getName());
  }

  public String getCode(Optional<? extends BaseMessage> messageOpt, String fallbackCode) {
    // An empty Optional yields fallbackCode; a present message without a code still throws from
    // getCode.
    return messageOpt.map(this::getCode).orElse(fallbackCode);
  }

  public MessageVisibility getVisibility(BaseMessage message) {
    // A missing or unrecognized visibility label means SHOW_ALWAYS; lookUp lowercases the label,
    // so Verbose matches SHOW_VERBOSE.
    return MessageVisibility.lookUp(findTemplates(message).get(VISIBILITY_KEY))
        .orElse(MessageVisibility.SHOW_ALWAYS);
  }

  /**
   * Uses the shared singleton, so the first call triggers the YAML load; output goes to the given
   * logger at info level under the verbose marker.
   */
  public static void logInfo(Logger logger, BaseMessage message) {
    logger.info(
        LogConfig.verboseMarker(),
        "{}: {}",
        getInstance().formatMessage(message),
        getInstance().formatDetail(message));
  }

  /**
   * Always return the success code corresponding to a success of the reason analysis. This is
   * target-method independent.
   */
  public String getReasonSuccessCode() {
    return Messages2.REASON_SUCCESS_CODE;
  }

  /**
   * Always return the success message corresponding to a success of the reason analysis. This is
   * target-method independent.
   */
  public String getReasonSuccessMessage() {
    return Messages2.REASON_SUCCESS_MESSAGE;
  }

  /**
   * Always return the success code corresponding to a success of the testability analysis. This is
   * target-method independent.
   */
  public String getTestabilitySuccessCode() {
    // Unlike the reason and validation constants, the testability code and message come from the
    // ShouldBeTestedMessage templates.
    return getCode(new ShouldBeTestedMessage());
  }

  /**
   * Always return the success message corresponding to a success of the testability analysis.
   * This is target-method independent.
   */
  public String getTestabilitySuccessMessage() {
    // Evaluated like any other message, so the result depends on that entry's message template.
    return formatMessage(new ShouldBeTestedMessage());
  }

  /**
   * Always return the success code corresponding to a success of the selected validation strategy.
   */
  public String getValidationSuccessCode() {
    return Messages2.VALIDATION_SUCCESS_CODE;
  }

  /**
   * Always return the success message corresponding to a success of the selected validation
   * strategy.
   */
  public String getValidationSuccessMessage() {
    return Messages2.VALIDATION_SUCCESS_MESSAGE;
  }

  /**
   * An empty stream makes loadAs return null, which is reported as IllegalArgumentException; every
   * template value must be a string, since fixEntryValueLineSeparators calls replace on each.
   */
  static ExceptionFormatter loadFromYAML(InputStream templatesStream) {
    final Yaml yaml = new Yaml();
    final LinkedHashMap<String, Map<String, String>> templates =
        yaml.loadAs(templatesStream, LinkedHashMap.class);
    if (templates == null) {
      throw new IllegalArgumentException("Can't parse YAML file");
    }
    final LinkedHashMap<String, Map<String, String>> fixedTemplates = fixLineSeparators(templates);
    return new ExceptionFormatter(fixedTemplates);
  }

  private static LinkedHashMap<String, Map<String, String>> fixLineSeparators(
      LinkedHashMap<String, Map<String, String>> templates) {
    // The outer map keeps YAML order, so getAllNames lists messages in file order.
    return templates.entrySet().stream()
        .collect(
            CollectorUtils.toLinkedHashMap(
                Map.Entry::getKey, ExceptionFormatter::fixEntryValueLineSeparators));
  }

  private static Map<String, String> fixEntryValueLineSeparators(
      Map.Entry<String, Map<String, String>> entry) {
    final Map<String, String> value = entry.getValue();
    // Each \n becomes the platform separator; on a \r\n platform, the normalization in tryToFormat
    // first turns it into two breaks and then collapses them back to one.
    return value.entrySet().stream()
        .collect(
            CollectorUtils.toLinkedHashMap(
                Map.Entry::getKey, v -> v.getValue().replace("\n", System.lineSeparator())));
  }

  /**
   * The JVM initializes this holder only when getInstance first reads SINGLETON, so the load
   * happens once and only on demand; if loading throws, class initialization fails and later calls
   * fail too.
   */
  private static class LazySingleton {
    static final ExceptionFormatter SINGLETON;

    static {
      try (ContextClassLoaderScope scope = new ContextClassLoaderScope(LazySingleton.class)) {
        SINGLETON =
            ExceptionFormatter.loadFromYAML(ResourceDecryptor.openSecondaryResource());
      }
    }
  }

  // The templates are loaded on first use.
  public static ExceptionFormatter getInstance() {
    return LazySingleton.SINGLETON;
  }

  @VisibleForTesting
  List<String> getAllNames() {
    // A copy of the names in YAML order, wrapped so callers cannot change it.
    return Collections.unmodifiableList(new ArrayList<>(templates.keySet()));
  }

  /** Returns the template keys defined for the given message name. */
  Set<String> getAllKeys(String name) {
    // Throws NullPointerException for a name with no entry.
    return templates.get(name).keySet();
  }
}
