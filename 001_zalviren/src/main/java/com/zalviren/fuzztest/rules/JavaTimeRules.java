/*
 * Answers requests for java.util.Date, java.time types and, when they can be loaded, Joda-Time
 * types with code that rebuilds one fixed moment, so the generated values never come from the
 * running clock. The constructor fills an ordered map from each type descriptor to a generator
 * function. matchesValue checks that map and buildRule runs the chosen function on a new
 * TestTirBuilder. Generators compose: most java.time values derive from localDate through
 * atStartOfDay, atZone and toInstant, while Joda values are built from the fixed fields or from
 * the fixed time's text.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Generates time-related types deterministically. */
public final class JavaTimeRules extends CustomInputRule {

  /** Rules for generating the different time-dependent types. */
  private final Map<TypeDescriptor2, Function<TestTirBuilder, Step>> typeFunctions =
      new LinkedHashMap<>();

  /** Fixed time all generated instances are created from. */
  private final OffsetDateTime fixedTime;

  /**
   * The private constructor takes the fixed moment, and this one pins it to the epoch, so every
   * field read below (hour, minute, second, nano) is zero.
   */
  public JavaTimeRules(ClassLoaderProvider context) {
    // January 1, 1970 00:00 UTC
    this(context, OffsetDateTime.of(LocalDate.of(1970, 1, 1), LocalTime.MIDNIGHT, ZoneOffset.UTC));
  }

  private JavaTimeRules(ClassLoaderProvider context, OffsetDateTime fixedTime) {
    // Passes the anyContext predicate as the filter, no rule path and the request path "code";
    // which types this rule answers is then decided by matchesValue.
    super(context, ContextPredicates.anyContext(), null, "code");
    this.fixedTime = fixedTime;
    // Java built-in
    register(java.util.Date.class, this::fromDate);
    register(java.time.Clock.class, this::fromClock);
    register(java.time.Instant.class, this::toInstant);
    register(java.time.LocalDate.class, this::localDate);
    register(java.time.LocalDateTime.class, this::localDateTime);
    register(java.time.LocalTime.class, this::midnight);
    register(java.time.OffsetDateTime.class, this::offsetDateTime);
    register(java.time.OffsetTime.class, this::offsetTime);
    register(java.time.Year.class, this::year);
    register(java.time.YearMonth.class, this::yearMonth);
    register(java.time.ZonedDateTime.class, this::zonedDateTime);
    // Joda Time
    registerByName("org.joda.time.Instant", this::jodaInstant);
    registerByName("org.joda.time.DateMidnight", this::jodaDateMidnight);
    registerByName("org.joda.time.DateTime", this::jodaDateTime);
    registerByName("org.joda.time.LocalDate", this::jodaLocalDate);
    registerByName("org.joda.time.LocalDateTime", this::jodaLocalDateTime);
    registerByName("org.joda.time.LocalTime", this::jodaLocalTime);
    registerByName("org.joda.time.MonthDay", this::jodaMonthDay);
    registerByName("org.joda.time.MutableDateTime", this::jodaMutableDateTime);
    registerByName("org.joda.time.YearMonth", this::jodaYearMonth);
  }

  /** Try to register a {@link Function} with the provided class name. */
  private void registerByName(String className, Function<TestTirBuilder, Step> function) {
    try {
      // initialize=false loads the class without running its static initializers. The loader comes
      // from the context, so availability reflects that context's classes.
      Class<?> type = Class.forName(className, false, context.getClassLoader());
      register(type, function);
    } catch (ClassNotFoundException e) {
      return; // Skip, this library is not available in the current context.
    }
  }

  private void register(Class<?> type, Function<TestTirBuilder, Step> function) {
    // Keys are exact descriptors of the raw class, which is what matchesValue compares against.
    typeFunctions.put(TypeDescriptor2.of(type), function);
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // Exact lookup only: a request for a supertype such as ChronoZonedDateTime does not match,
    // even though the ZonedDateTime generator produces a subtype of it.
    return typeFunctions.containsKey(type);
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    // matchesValue is expected to have accepted the type first; an unregistered type reaches the
    // exception below.
    Function<TestTirBuilder, Step> generator = typeFunctions.get(type);
    if (generator == null) {
      throw new IllegalArgumentException(
          "Type " + type + " should be one of " + typeFunctions.keySet());
    }
    // A fresh builder is created per request. The generator and the helpers it calls receive this
    // same builder, and the returned step becomes the block's result.
    TestTirBuilder builder = TestTirBuilder.create(context);
    Step result = generator.apply(builder);
    return builder.buildBlockResult(result);
  }

  /** Generate a date based on a fixed Instant. */
  private Step fromDate(TestTirBuilder builder) {
    // Each generator resolves its target the same way: the signature supplies class name, method
    // name and descriptor, the context resolves the class and then the method, and ArgumentFlags
    // wraps it for the invoke step. This one yields Date.from(instant), with the instant built by
    // toInstant.
    MethodSignature signature = MethodSignature.fromMember(Date.class, "from", Instant.class);
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        toInstant(builder));
  }

  /** Generate a fixed UTC clock based on a fixed Instant. */
  private Step fromClock(TestTirBuilder builder) {
    MethodSignature signature =
        MethodSignature.fromMember(Clock.class, "fixed", Instant.class, ZoneId.class);
    // Clock.fixed(instant, UTC): the clock never advances, so each read of it returns the same
    // instant.
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        toInstant(builder),
        utcOffset(builder));
  }

  private static Step utcOffset(TestTirBuilder builder) {
    // Reads the UTC constant instead of building an offset; ZoneOffset is a ZoneId, so it also
    // serves as the argument to atZone and Clock.fixed.
    return builder.staticFieldGet(TypeDescriptor2.of(ZoneOffset.class), "UTC", true);
  }

  /** Generate an Instant from a fixed ZonedDateTime. */
  private Step toInstant(TestTirBuilder builder) {
    // toInstant is declared on ChronoZonedDateTime, so the method is resolved there and invoked on
    // the ZonedDateTime step. The full chain is LocalDate.of(1970, 1,
    // 1).atStartOfDay().atZone(UTC).toInstant().
    MethodSignature signature = MethodSignature.fromMember(ChronoZonedDateTime.class, "toInstant");
    return builder.invokeInstance(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        zonedDateTime(builder));
  }

  /** Generate a LocalDate from fixed fields. */
  private Step localDate(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(LocalDate.class, "of", int.class, int.class, int.class);
    // Year, month and day come from fixedTime as int literals; with the default moment this is
    // LocalDate.of(1970, 1, 1).
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()));
  }

  /** Generate a LocalDateTime from a fixed LocalDate and midnight. */
  private Step localDateTime(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(LocalDate.class, "atStartOfDay");
    // atStartOfDay always yields midnight, so the Java chain takes no hour, minute or second from
    // fixedTime.
    return builder.invokeInstance(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        localDate(builder));
  }

  /** Return midnight. */
  private Step midnight(TestTirBuilder builder) {
    // Used for LocalTime requests and as the time part of OffsetDateTime and OffsetTime,
    // independent of fixedTime.
    return builder.staticFieldGet(TypeDescriptor2.of(LocalTime.class), "MIDNIGHT", true);
  }

  /** Generate OffsetDateTime from a fixed LocalDate and UTC offset. */
  private Step offsetDateTime(TestTirBuilder builder) {
    MethodSignature signature =
        MethodSignature.fromMember(OffsetDateTime.class, "of", LocalDate.class, LocalTime.class, ZoneOffset.class);
    // OffsetDateTime.of(localDate, MIDNIGHT, UTC); with the default moment this equals fixedTime
    // itself.
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        localDate(builder),
        midnight(builder),
        utcOffset(builder));
  }

  /** Generate OffsetTime from a fixed UTC offset. */
  private Step offsetTime(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(OffsetTime.class, "of", LocalTime.class, ZoneOffset.class);
    // Needs only a time and an offset, so no date steps are built: OffsetTime.of(MIDNIGHT, UTC).
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        midnight(builder),
        utcOffset(builder));
  }

  /** Generate a Year from the fixed year. */
  private Step year(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(Year.class, "of", int.class);
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()));
  }

  /** Generate a YearMonth from the fixed year and month. */
  private Step yearMonth(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(YearMonth.class, "of", int.class, Month.class);
    // The month is passed as a Month enum literal (JANUARY for the default) to match the
    // YearMonth.of(int, Month) overload.
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(Month.class, fixedTime.getMonth()));
  }

  /** Generate a ZonedDateTime from a fixed LocalDateTime and UTC offset. */
  private Step zonedDateTime(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.fromMember(LocalDateTime.class, "atZone", ZoneId.class);
    // atZone with the UTC offset fixes the zone, so the resulting instant does not depend on the
    // default time zone of the machine running the test.
    return builder.invokeInstance(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        localDateTime(builder),
        utcOffset(builder));
  }

  /** Generate a Joda Instant by parsing the fixed time. */
  private Step jodaInstant(TestTirBuilder builder) {
    // Joda signatures are spelled by class name and JVM descriptor because the classes are only
    // resolved through the context; this parse overload takes a String.
    MethodSignature signature =
        MethodSignature.of("org.joda.time.Instant", "parse", "(Ljava/lang/String;)Lorg/joda/time/Instant;");
    // The literal is fixedTime's ISO-8601 text, 1970-01-01T00:00Z for the default moment.
    return builder.invokeStatic(
        ArgumentFlags.fromTypeToken(context.resolveMethod(context.resolveClass(signature.className), signature.methodName, signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.toString()));
  }

  /** Get the UTC DateTimeZone. */
  private StaticFieldGetTerm jodaZone(TestTirBuilder builder) {
    // Resolves DateTimeZone by name and reads its UTC constant, so the Joda constructors receive
    // an explicit zone rather than the JVM default.
    return builder.staticFieldGet(context.resolveType("org.joda.time.DateTimeZone"), "UTC", true);
  }

  private Step jodaDateMidnight(TestTirBuilder builder) {
    MethodSignature signature =
        MethodSignature.of("org.joda.time.DateMidnight", "<init>", "(IIILorg/joda/time/DateTimeZone;)V");
    // Constructor descriptors use the name <init> and return V. The arguments are year, month, day
    // and the UTC zone, which is 1970, 1, 1, UTC for the default moment.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()),
        jodaZone(builder));
  }

  private Step jodaDateTime(TestTirBuilder builder) {
    MethodSignature signature =
        MethodSignature.of("org.joda.time.DateTime", "<init>", "(IIIIIIILorg/joda/time/DateTimeZone;)V");
    // Seven ints and then the zone: year, month, day, hour, minute, second and millisecond.
    // Milliseconds come from int division of the nanos by 1,000,000, so 123,456,789 ns gives 123;
    // the default moment gives 0.
    return builder.construct(
        ArgumentFlags.fromTypeToken(
            context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()),
        builder.immediate(fixedTime.getHour()),
        builder.immediate(fixedTime.getMinute()),
        builder.immediate(fixedTime.getSecond()),
        builder.immediate(fixedTime.getNano() / 1000000),
        jodaZone(builder));
  }

  private Step jodaLocalDate(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.of("org.joda.time.LocalDate", "<init>", "(III)Lorg/joda/time/LocalDate;");
    // Year, month and day only; a Joda LocalDate takes no zone.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()));
  }

  private Step jodaLocalDateTime(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.of("org.joda.time.LocalDateTime", "<init>", "(IIIIIII)V");
    // The same seven fields as jodaDateTime but without a zone argument.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()),
        builder.immediate(fixedTime.getHour()),
        builder.immediate(fixedTime.getMinute()),
        builder.immediate(fixedTime.getSecond()),
        builder.immediate(fixedTime.getNano() / 1000000));
  }

  private Step jodaLocalTime(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.of("org.joda.time.LocalTime", "<init>", "(III)V");
    // Hour, minute and second of the fixed time; the three-int constructor takes no milliseconds.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getHour()),
        builder.immediate(fixedTime.getMinute()),
        builder.immediate(fixedTime.getSecond()));
  }

  private Step jodaMonthDay(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.of("org.joda.time.MonthDay", "<init>", "(II)V");
    // Month and day of the fixed date, 1 and 1 for the default moment.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()));
  }

  private Step jodaMutableDateTime(TestTirBuilder builder) {
    MethodSignature signature =
        MethodSignature.of("org.joda.time.MutableDateTime", "<init>", "(IIIIIIILorg/joda/time/DateTimeZone;)V");
    // Built like jodaDateTime. A separate generator is needed because matchesValue compares types
    // exactly, so MutableDateTime requests only match their own key.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()),
        builder.immediate(fixedTime.getDayOfMonth()),
        builder.immediate(fixedTime.getHour()),
        builder.immediate(fixedTime.getMinute()),
        builder.immediate(fixedTime.getSecond()),
        builder.immediate(fixedTime.getNano() / 1000000),
        jodaZone(builder));
  }

  private Step jodaYearMonth(TestTirBuilder builder) {
    MethodSignature signature = MethodSignature.of("org.joda.time.YearMonth", "<init>", "(II)V");
    // Year and month value, 1970 and 1 for the default moment.
    return builder.construct(
        ArgumentFlags.fromTypeToken(context.resolveConstructor(context.resolveClass(signature.className), signature.descriptor, Collections.emptyList())),
        builder.immediate(fixedTime.getYear()),
        builder.immediate(fixedTime.getMonthValue()));
  }
}
