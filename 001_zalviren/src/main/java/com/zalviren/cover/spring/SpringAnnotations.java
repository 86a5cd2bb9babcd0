package com.zalviren.cover.spring;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.types.Bound;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Reflective checks for Spring presence and injection annotations. Annotations are matched by
 * class name rather than Class identity, so types loaded by another class loader still match.
 */
public class SpringAnnotations {

    private SpringAnnotations() {
        // do not instantiate utility classes
    }

    private static final Logger LOGGER = LogSupport.getLogger(SpringAnnotations.class);

    private static final ClassName INJECT_ANNOTATION =
            new ClassName("javax.inject", "Inject");
    private static final ClassName RESOURCE_ANNOTATION =
            new ClassName("javax.annotation", "Resource");

    /**
     * Every Spring class name used here comes from this strategy.
     */
    private static ScanStrategy classNames = ScanStrategy.INSTANCE;

    /**
     * Checks if a loaded ClassLoader contains Spring version 4.
     *
     * @param classLoader class loader
     * @return true if the Spring core version loaded by the class loader starts with "4.".
     */
    public static boolean isSpringFour(final ClassLoader classLoader) {
        // getVersion is static, hence the invoke with null. Any lookup or invocation failure gives
        // false. Example: "4.3.0" gives true, "5.0.0" gives false.
        try {
            final Class<?> springVersionClass =
                    classLoader.loadClass(classNames.getSpringVersionClassName());
            final Method getVersion = springVersionClass.getMethod("getVersion");
            final String version = (String) getVersion.invoke(null);
            return version.startsWith("4.");
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | InvocationTargetException
                | IllegalAccessException ignore) {
            // silent.
        }
        return false;
    }

    /**
     * Spring core presents in the class loader.
     *
     * @param classLoader class loader
     * @return true if spring core is present.
     */
    public static boolean isSpringCorePresent(final ClassLoader classLoader) {
        return isClassAvailable(
                classLoader, "Spring Core", classNames.getSpringVersionClassName());
    }

    /**
     * Spring core 5 presents in the class loader.
     *
     * @param classLoader class loader
     * @return true if spring 5 is present.
     */
    public static boolean isSpringCore5Present(final ClassLoader classLoader) {
        return isClassAvailable(
                classLoader, "Spring Core 5", classNames.getReactiveAdapterClassName());
    }

    /**
     * Check if Spring Boot Test is present in the class loader.
     * @param classLoader class loader
     * @return true if spring boot test can be used.
     */
    public static boolean isSpringBootTestPresent(final ClassLoader classLoader) {
        return isClassAvailable(
                classLoader,
                classNames.getSpringBootTest().getClassName(),
                classNames.getSpringBootTest().getQualifiedClassName());
    }

    /**
     * Is Spring Test library present.
     * @param loader class loader instance of the Java Class
     * @return true if spring tes library can be used.
     */
    public static boolean isSpringTestPresent(final ClassLoader loader) {
        return isClassAvailable(
                loader,
                classNames.getContextConfiguration().getClassName(),
                classNames.getContextConfiguration().getQualifiedClassName());
    }

    /**
     * Turns a code source into a readable location. Example: jar:file:/a/lib.jar!/x/Y.class
     * becomes /a/lib.jar. File URIs become platform paths, other schemes keep URI form, and a
     * malformed URI falls back to the URL string.
     */
    private static String toLocalPath(final URL location) {
        try {
            URI path = location.toURI();
            if ("jar".equals(path.getScheme())) {
                String specificPart = path.getSchemeSpecificPart();
                // scheme specific part syntax: <jar-uri>!/<resource-path>
                int separator = specificPart.indexOf("!/");
                // When "!/" is missing or at index 0, the URI is left as it is.
                if (separator > 0) {
                    path = URI.create(specificPart.substring(0, separator));
                }
            }
            if ("file".equals(path.getScheme())) {
                return Paths.get(path).toString();
            } else {
                return path.toString();
            }
        } catch (URISyntaxException ignore) {
            return location.toString();
        }
    }

    /**
     * Only ClassNotFoundException gives false. Errors such as NoClassDefFoundError propagate. name
     * is only a label for the library being checked.
     */
    private static boolean isClassAvailable(
            final ClassLoader classLoader, final String name, final String classNameToLookup) {
        final Class<?> result;
        try {
            result = classLoader.loadClass(classNameToLookup);
            final URL codeSourceLocation =
                    result.getProtectionDomain().getCodeSource().getLocation();
            final Object[] logArguments = {name, classNameToLookup, toLocalPath(codeSourceLocation)};
            return true;
        } catch (ClassNotFoundException classNotFoundException) {
            return false;
        }
    }

    /**
     * Checks if annotation can be used for any injection (Spring, javax.inject, javax.annotation).
     *
     * @param annotation annotation to check
     * @return true is annotation is injection annotation.
     */
    public static boolean isInjectionAnnotation(final Annotation annotation) {
        String annotationName = annotation.annotationType().getName();
        // Matches by name against the strategy's qualifier annotation, javax.inject.Inject and
        // javax.annotation.Resource.
        return classNames.getQualifier().getQualifiedClassName().equals(annotationName)
                || INJECT_ANNOTATION.getQualifiedClassName().equals(annotationName)
                || RESOURCE_ANNOTATION.getQualifiedClassName().equals(annotationName);
    }

    /**
     * Checks if field marked for injection.
     *
     * @param field field to check
     * @return true if field is injection field
     */
    public static boolean hasInjectionAnnotation(final Field field) {
        return Arrays.stream(field.getAnnotations())
                .anyMatch(SpringAnnotations::isInjectionAnnotation);
    }

    /**
     * Checks the field's annotations by name.
     *
     * @param field Field to check for spring injection
     * @return true if field has @Autowired annotation.
     */
    public static boolean hasAutowiredAnnotation(final Field field) {
        // Only the autowired annotation counts here, not Inject or Resource.
        String autowiredAnnotation = classNames.getAutowired().getQualifiedClassName();
        return Arrays.stream(field.getAnnotations())
                .anyMatch(o -> o.annotationType().getName().equals(autowiredAnnotation));
    }

    /**
     * Checks if method contains injection annotation.
     *
     * @param method method to check.
     * @return true it is class field injection method
     */
    public static boolean hasInjectionAnnotation(final Method method) {
        return Arrays.stream(method.getAnnotations())
                .anyMatch(SpringAnnotations::isInjectionAnnotation);
    }

    /**
     * For constructors only the qualifier annotation and Inject count. Resource does not.
     */
    private static boolean isInjectable(final Constructor<?> constructor) {
        return ReflectionUtils2.hasAnyAnnotation(
                constructor, Arrays.asList(classNames.getQualifier(), INJECT_ANNOTATION));
    }

    /**
     * Get all methods that should be used for field injection.
     *
     * @param rawClass class to analyze
     * @return field injection methods
     */
    @DoesNotCallUserCode
    public static List<Method> getInjectableMethods(final Class<?> rawClass) {
        return ReflectionUtils.getAllMethods(rawClass).stream()
                .filter(SpringAnnotations::hasInjectionAnnotation)
                .collect(Collectors.toList());
    }

    /**
     * Finds most- proper constructor.
     *
     * @param type rawClass to analyze
     * @return constructor to user for creating type or nothing
     */
    @DoesNotCallUserCode
    public static Optional<Constructor> findInjectableConstructor(final Class<?> type) {
        // The sorted order decides which annotated constructor is found first.
        List<Constructor> declaredConstructors = ReflectionUtils.getDeclaredConstructorsSorted(type);
        // A lone constructor is used even without an annotation. With no constructors the stream
        // below yields empty.
        if (declaredConstructors.size() == 1) {
            // we have only one constructor - use it!
            return Optional.of(declaredConstructors.get(0));
        }

        // Otherwise use the first constructor carrying an injection annotation.
        return declaredConstructors.stream().filter(SpringAnnotations::isInjectable).findFirst();
    }

    /**
     * Finds a qualifier on annotations.
     *
     * @param annotations Annotations to find qualifier.
     * @param springFactories Spring factories
     * @return qualifier or {@link Optional#empty}
     */
    @DoesNotCallUserCode
    public static Optional<String> findQualifierValue(
            @Nullable final Annotation[] annotations, final SpringFactories springFactories) {
        // A null array means no annotations and gives empty, not an exception.
        if (annotations == null) {
            return Optional.empty();
        }
        // Reads the value through the Qualifier view of the strategy's qualifier annotation. Gives
        // empty when that annotation is absent or the cast yields nothing.
        return ReflectionUtils2.findAnnotation(annotations, classNames.getQualifier())
                .flatMap(springFactories::tryCastToQualifier)
                .map(Qualifier::value);
    }

    /**
     * Find a qualifier value from a collection of annotations.
     *
     * @param annotations Annotations that may contain a /@Qualifier
     * @param springFactories Spring factories
     * @return the qualifier value
     */
    @DoesNotCallUserCode
    public static Optional<String> findQualifierValue(
            final Collection<Annotation> annotations, final SpringFactories springFactories) {
        // findAny means that, with several qualifying annotations, which one is returned is not
        // fixed by contract.
        return annotations.stream()
                .map(annotation -> qualifierValueOf(annotation, springFactories))
                .filter(Objects::nonNull)
                .findAny();
    }

    /**
     * Returns null rather than an empty Optional, and the caller filters nulls. Null results: no
     * value method, not a qualifier alias, failed invocation, a non-String value, or an empty
     * value such as "".
     */
    private static String qualifierValueOf(
            final Annotation annotation, final SpringFactories springFactories) {
        Method method = findValueMethod(annotation.annotationType());
        if (!isQualifierAlias(method, springFactories)) {
            return null;
        }
        final Object value;
        try {
            value = method.invoke(annotation);
        } catch (InvocationTargetException | IllegalAccessException ignored) {
            return null;
        }

        if (!(value instanceof String)) {
            return null;
        }
        final String qualifier = (String) value;
        if (qualifier.isEmpty()) {
            return null;
        }
        return qualifier;
    }

    private static boolean isQualifierAlias(
            @Nullable final Method method, final SpringFactories springFactories) {
        if (method == null) {
            return false;
        }
        if (classNames.getQualifier().equals(
                ClassName.fromClass(ClassExclusions.check(method.getDeclaringClass())))) {
            return true;
        }
        return ReflectionUtils2.findAnnotation(
                        ClassExclusions.check(method.getDeclaredAnnotations()), classNames.getAliasFor())
                .flatMap(springFactories::tryCastToAliasFor)
                .map(AliasFor::annotation)
                .map(SpringAnnotations::findValueMethod)

                // Recursively check the value method of the aliased annotation.
                .map(m -> isQualifierAlias(m, springFactories))
                .orElse(false);
    }

    /**
     * First method named value in sorted declared order, or null when the annotation has none.
     */
    private static Method findValueMethod(final Class<?> annotation) {
        final String valueMethodName = "value";
        for (final Method method : ReflectionUtils.getDeclaredMethodsSorted(annotation)) {
            if (method.getName().equals(valueMethodName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Finds the package of the entity of a repository type, which an entity scan names.
     *
     * @param classFilter  classFilter
     * @param type a repository type, or a type that extends one.
     * @return the entity package or {@link Optional#empty()} if not found.
     */
    public static Optional<String> resolveQualifier(
            final ClassFilter classFilter, final Bound type) {
        // Empty when no repository type is found or it has no entity type argument.
        return classFilter.findBoundOfRepositoryType(type)
                .flatMap(classFilter::getRepositoryEntityPackage);
    }

    /**
     * Does this class require injection in order to instantiate it.
     * @param type  Type supposedly containing the dependency.
     * @return true if the type requires injection, otherwise false
     */
    public static boolean requiresInjection(final Class<?> type) {
        // Three checks in order, each returning as soon as one matches.
        ClassName autowiredAnnotation = classNames.getAutowired();
        ClassName qualifierAnnotation = classNames.getQualifier();
        // Start with @Autowired fields
        if (ReflectionUtils.getAllFields(type).stream()
                .flatMap(field -> Stream.of(field.getAnnotations()))
                .map(Annotation::annotationType)
                .map(ClassName::fromClass)
                .anyMatch(autowiredAnnotation::equals)) {
            return true;
        }

        // Then constructor parameters which are @Autowired
        if (ReflectionUtils.getConstructorsSorted(type).stream()
                .flatMap(constructor -> Stream.of(constructor.getParameters()))
                .flatMap(parameter -> Stream.of(parameter.getAnnotations()))
                .map(Annotation::annotationType)
                .map(ClassName::fromClass)
                .anyMatch(autowiredAnnotation::equals)) {
            return true;
        }

        // Then @Autowired parameters of methods carrying the qualifier annotation
        return ReflectionUtils.getAllMethods(type).stream()
                .filter(
                        method ->
                                Stream.of(method.getAnnotations())
                                        .map(Annotation::annotationType)
                                        .map(ClassName::fromClass)
                                        .anyMatch(qualifierAnnotation::equals))
                .flatMap(method -> Stream.of(method.getParameters()))
                .flatMap(parameter -> Stream.of(parameter.getAnnotations()))
                .map(Annotation::annotationType)
                .map(ClassName::fromClass)
                .anyMatch(autowiredAnnotation::equals);
    }
}
