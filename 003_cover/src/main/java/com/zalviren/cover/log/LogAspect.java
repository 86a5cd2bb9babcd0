package com.zalviren.cover.log;

import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.logging.LogSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

/**
 * Singleton aspect that AspectJ reaches through aspectOf(). The instance is built in the static
 * block, and a failure there is kept in initError rather than thrown, so the class still loads and
 * aspectOf can report the cause.
 */
@Aspect
public class LogAspect {
    private static Throwable initError;
    private static LogAspect instance;

    static {
        try {
            instance = new LogAspect();
        } catch (Throwable ex) {
            initError = ex;
        }
    }

    /**
     * Uses a static field named exactly "logger", looked up with getDeclaredFields so superclasses
     * are not searched, if it holds an SLF4J Logger. Otherwise, or when reflection is denied, it
     * falls back to LogSupport for the class.
     */
    private static Logger findLogger(Class<?> targetClazz) {
        Field[] fields;
        try {
            fields = targetClazz.getDeclaredFields();
        } catch (SecurityException e1) {
            return LogSupport.getLogger(targetClazz);
        }
        Optional<Field> loggerField = Arrays.stream(fields).filter(f -> "logger".equals(f.getName())).findAny();
        Object loggerValue;
        if (loggerField.isPresent() && (loggerValue = readStaticField(loggerField.get(), null)) instanceof Logger) {
            return (Logger) loggerValue;
        } else {
            return LogSupport.getLogger(targetClazz);
        }
    }

    /**
     * Only static fields are read and the o argument is ignored. A non-static or unreadable field
     * gives null, which findLogger treats as no logger.
     */
    private static Object readStaticField(Field field, Object o) {
        if (Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
            try {
                return field.get(null);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get the aspect instance.
     *
     * @return The aspect instance.
     */
    public static LogAspect aspectOf() {
        if (instance == null) {
            // instance is null only when the constructor threw in the static block, and that error
            // is attached as the cause.
            throw new NoAspectBoundException("com.zalviren.cover.log.LogAspect", initError);
        }
        return instance;
    }

    /**
     * Returns a logger for a given class. If that class has a static field called
     * logger holding a Logger, then that will be used for logging. Otherwise, it
     * will delegate to LogSupport.
     *
     * @param targetClazz The target class.
     * @param target      The target object (not used).
     * @return A logger that can be used for logging.
     */
    public static Logger loggerFor(Class targetClazz, Object target) {
        return findLogger(targetClazz);
    }

    /**
     * Logs entry to, exit from and errors of methods and constructors annotated with
     * {@link LogOnInvocation}.
     *
     * @param point The join point of the annotated method or constructor.
     * @return The result of the annotated method.
     * @throws Throwable Whatever the annotated method throws.
     */
    @Around("execution(@com.zalviren.cover.log.LogOnInvocation * *(..))"
            + " || execution(@com.zalviren.cover.log.LogOnInvocation *.new(..))")
    public Object logInvocation(ProceedingJoinPoint point) throws Throwable {
        Signature signature = point.getSignature();
        Logger logger = loggerFor(signature.getDeclaringType(), point.getTarget());
        String signatureText = signature.toString();
        logger.info(MessageFormat.format(Messages.log_on_invocation_enter, signatureText));
        Object result;
        try {
            // A failure is logged with its stack trace and rethrown unchanged, so the exit line is
            // logged only on normal return.
            result = point.proceed();
        } catch (Throwable e) {
            logger.error(MessageFormat.format(Messages.log_on_invocation_error, signatureText), e);
            throw e;
        }
        logger.info(MessageFormat.format(Messages.log_on_invocation_exit, signatureText));
        return result;
    }
}
