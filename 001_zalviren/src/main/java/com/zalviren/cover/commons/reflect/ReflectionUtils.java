package com.zalviren.cover.commons.reflect;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.commons.files.FileLister;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Utility methods for reflection. */
public final class ReflectionUtils
{
    /**
     * Entries are matched with startsWith, so the last entry, a full class name, also excludes any
     * class whose name merely begins with it.
     */
    private static final List<String> EXCLUDED_PREFIXES =
        Arrays.asList(
            "sun.",
            "com.sun.",
            "jdk.internal.",
            "org.eclipse.collections.impl.map.mutable.ConcurrentHashMapUnsafe");

    private static final Logger LOGGER = LogSupport.getLogger(ReflectionUtils.class);

    /** Prevent class initialisation. */
    private ReflectionUtils() {}

    /**
     * Whether a class should be included in instrumentation.
     *
     * @param className class name to test, which may be null
     * @return whether it is instrumentable
     */
    public static boolean isInstrumentable(String className)
    {
        // A null name is rejected before either prefix check runs. A class must pass both the
        // prefix list and ClassExclusions to be instrumentable.
        return className != null
            && EXCLUDED_PREFIXES.stream().noneMatch(className::startsWith)
            && !ClassExclusions.isExcluded(className);
    }

    /** Test whether a class is part of the Java runtime / JDK. */
    public static boolean isJdkClass(String className)
    {
        // Unlike isInstrumentable, this throws on a null name. Of the sun packages only sun.misc
        // counts as JDK here. Other sun. classes return false.
        return className.startsWith("java.")
            || className.startsWith("javax.")
            || className.startsWith("sun.misc.")
            || className.startsWith("jdk.");
    }

    public static boolean isObjectClass(String className)
    {
        return className.equals("java.lang.Object");
    }

    /**
     * Returns a sorted list of the methods of the class and its superclasses.
     *
     * @param clazz the child class to get the methods from
     * @return the sorted list of methods
     */
    public static List<Method> getAllMethods(Class<?> clazz)
    {
        // A LinkedHashSet is needed because public declared methods come back from both
        // getDeclaredMethods and getMethods, and inherited public methods come back again from the
        // superclass recursion. Method equality covers declaring class, name, parameter and return
        // types, so each method is kept once.
        Set<Method> collect = new LinkedHashSet<>();
        collect.addAll(Arrays.asList(clazz.getDeclaredMethods()));
        collect.addAll(Arrays.asList(clazz.getMethods()));
        // Recursion stops at Object, and for interfaces and primitives, whose superclass is null.
        // Superinterfaces are not walked, so only their public methods arrive, through getMethods.
        if (clazz.getSuperclass() != null)
        {
            collect.addAll(getAllMethods(clazz.getSuperclass()));
        }
        // The key is only declaring class and name, e.g. "java.lang.Object#equals". Overloads tie,
        // and the stable sort leaves them in set insertion order.
        Comparator<Method> comparator =
            Comparator.comparing(m -> m.getDeclaringClass().getName() + "#" + m.getName());
        return collect.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Returns a sorted list of the fields of the class and its superclasses.
     *
     * @param clazz the child class to get the fields from
     * @return the sorted list of fields
     */
    public static List<Field> getAllFields(Class<?> clazz)
    {
        // The set removes fields seen through both getDeclaredFields and getFields, and inherited
        // public fields seen again from the superclass.
        Set<Field> collect = new LinkedHashSet<>();
        collect.addAll(Arrays.asList(clazz.getDeclaredFields()));
        collect.addAll(Arrays.asList(clazz.getFields()));
        if (clazz.getSuperclass() != null)
        {
            collect.addAll(getAllFields(clazz.getSuperclass()));
        }
        // Fields hidden in a subclass keep separate entries, because the key includes the
        // declaring class.
        Comparator<Field> comparator =
            Comparator.comparing(m -> m.getDeclaringClass().getName() + "#" + m.getName());
        return collect.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Returns a sorted list of the declared fields.
     *
     * @param clazz the child class to get the declared fields from
     * @return the sorted list of fields
     */
    public static List<Field> getDeclaredFieldsSorted(Class<?> clazz)
    {
        return Arrays.stream(clazz.getDeclaredFields())
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    /**
     * Returns a sorted list of the public fields.
     *
     * @param clazz the class to get the public fields from
     * @return the sorted list of public fields
     */
    public static List<Field> getPublicFieldsSorted(Class<?> clazz)
    {
        return Arrays.stream(clazz.getFields())
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    /**
     * Returns whether any fields declared in the specified class satisfy the given predicate.
     *
     * @param clazz the class to inspect
     * @param predicate a field-specific predicate
     * @return {@code true} if the predicate is satisfied for a field, or {@code false} otherwise
     */
    public static boolean anyDeclaredFieldMatches(Class<?> clazz, Predicate<Field> predicate)
    {
        return Arrays.stream(clazz.getDeclaredFields()).anyMatch(predicate);
    }

    /**
     * Returns a list of the annotations declared for the class, its directly-implemented
     * interfaces, its superclass and any of these classes' interfaces and parent classes.
     *
     * <p>Annotations are added to the returned list in the order in which they appear that is:
     *
     * <ol>
     *   <li>from the class, first its directly-declared annotations and, second, transitively
     *       through each of its directly-declared interfaces.
     *   <li>from the superclass (if any)
     * </ol>
     *
     * @param clazz the class whose annotations to return
     * @return a list of annotations
     */
    public static List<Annotation> getAllAnnotations(Class<?> clazz)
    {
        // getAnnotations already includes @Inherited annotations from superclasses. Nothing is
        // de-duplicated, so such an annotation also appears a second time when the superclass is
        // visited.
        List<Annotation> collect = new ArrayList<>(Arrays.asList(clazz.getAnnotations()));
        for (Class<?> anInterface : clazz.getInterfaces())
        {
            // Interfaces are visited before the superclass, depth first, which gives the order
            // documented above.
            collect.addAll(getAllAnnotations(anInterface));
        }
        final Class<?> superclass = clazz.getSuperclass();
        if (superclass != null)
        {
            collect.addAll(getAllAnnotations(superclass));
        }
        return collect;
    }

    /**
     * Returns a list of the annotations directly declared for the given class, sorted by type name.
     *
     * @param clazz the class to return annotations from
     * @return the sorted list of annotations
     */
    public static List<Annotation> getDeclaredAnnotationsSorted(Class<?> clazz)
    {
        Comparator<Annotation> comparator =
            Comparator.comparing(ann -> ann.annotationType().getName());
        return Arrays.stream(clazz.getDeclaredAnnotations())
            .sorted(comparator)
            .collect(Collectors.toList());
    }

    /**
     * Returns a list of the annotations for the given class, including any inherited annotations,
     * sorted by type name.
     *
     * @param clazz the class to return annotations from
     * @return the sorted list of annotations
     */
    public static List<Annotation> getAnnotationsSorted(Class<?> clazz)
    {
        Comparator<Annotation> comparator =
            Comparator.comparing(ann -> ann.annotationType().getName());
        return Arrays.stream(clazz.getAnnotations())
            .sorted(comparator)
            .collect(Collectors.toList());
    }

    /**
     * Returns a list of the constructors for the given class, sorted by their constructor
     * descriptor.
     *
     * @param clazz the class to return constructors from
     * @return the sorted list of constructors
     */
    public static List<Constructor> getDeclaredConstructorsSorted(Class<?> clazz)
    {
        // The key is the ASM descriptor, e.g. a constructor taking (int, String) sorts as
        // "(ILjava/lang/String;)V".
        return Arrays.stream(clazz.getDeclaredConstructors())
            .sorted(Comparator.comparing(Type::getConstructorDescriptor))
            .collect(Collectors.toList());
    }

    /**
     * Returns a list of the constructors for the public members of the given class, sorted by their
     * constructor descriptor.
     *
     * @param clazz the class to return constructors from
     * @return the sorted list of constructors
     */
    public static List<Constructor> getConstructorsSorted(Class<?> clazz)
    {
        return Arrays.stream(clazz.getConstructors())
            .sorted(Comparator.comparing(Type::getConstructorDescriptor))
            .collect(Collectors.toList());
    }

    /**
     * Returns a list of the interfaces the given class implements, sorted by type name.
     *
     * @param clazz the class to return interfaces from
     * @return the sorted list of interfaces
     */
    public static List<Class<?>> getInterfacesSorted(Class<?> clazz)
    {
        return Arrays.stream(clazz.getInterfaces())
            .sorted(Comparator.comparing(Class::getName))
            .collect(Collectors.toList());
    }

    /**
     * Returns the number of constructors declared by the given class.
     *
     * @param clazz the class to inspect
     * @return the number of declared constructors
     */
    public static int countDeclaredConstructors(Class<?> clazz)
    {
        // The count includes the implicit default constructor. It is zero for interfaces, arrays
        // and primitives.
        return clazz.getDeclaredConstructors().length;
    }

    /**
     * Returns whether any public constructor of the given class satisfies a predicate.
     *
     * @param clazz the class to check
     * @param predicate the predicate to satisfy
     * @return {@code true} if the predicate evaluates to {@code true} for any public constructor,
     *     or {@code false} otherwise
     */
    public static boolean anyConstructorMatches(
        Class<?> clazz, Predicate<Constructor<?>> predicate)
    {
        return Arrays.stream(clazz.getConstructors()).anyMatch(predicate);
    }

    /**
     * Returns whether the class declares a constructor with zero parameters.
     *
     * @return true if there is a no-args constructor, or false otherwise.
     */
    public static boolean hasNoArgDeclaredConstructor(Class<?> clazz)
    {
        // An implicit default constructor counts. Interfaces, arrays and primitives have no
        // declared constructors and yield false.
        return Arrays.stream(clazz.getDeclaredConstructors())
            .anyMatch(
                c -> {
                    if (c.getParameterCount() == 0)
                    {
                        return true;
                    }
                    return false;
                });
    }

    /**
     * Returns the fields that can be accessed from the current package.
     *
     * <p>This includes the inherited accessible fields.
     *
     * @param clazz the class you want to check
     * @param targetPackage the package to check accessibility against
     * @param includeConstants whether to include constant fields
     * @return a list of valid fields
     */
    public static SortedSet<Field> getAccessibleFields(
        Class<?> clazz, String targetPackage, boolean includeConstants)
    {
        // Because the set is keyed only by name, a superclass field hidden by a subclass field of
        // the same name is dropped. Fields are added walking up from clazz, so the subclass field
        // wins.
        Comparator<Field> comparator = Comparator.comparing(Field::getName);
        SortedSet<Field> fields = new TreeSet<>(comparator);
        Class<?> current = clazz;
        while (true)
        {
            try
            {
                Field[] declaredFields = current.getDeclaredFields();
                for (Field field : declaredFields)
                {
                    // Any static final field counts as a constant, whatever its type or
                    // initialiser.
                    boolean isConstant =
                        Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers());
                    if (isAccessibleField(field, targetPackage)
                        && !field.isEnumConstant()
                        && (includeConstants || !isConstant))
                    {
                        fields.add(field);
                    }
                }
            }
            catch (Exception e)
            {
                // Skip classes whose fields cannot be read
                current.getName();
            }
            // For an interface the walk ends after its own fields, since its superclass is null.
            current = current.getSuperclass();
            if (current == null)
            {
                break;
            }
        }
        return fields;
    }

    /**
     * Returns true if the field modifiers are sufficient to be able to access it.
     *
     * @param field the field under test
     * @param targetPackage the package to check accessibility against
     * @return true if the field modifiers are sufficient to be able to access it.
     */
    public static boolean isAccessibleField(Field field, String targetPackage)
    {
        // Compiler-generated fields, such as an inner class's reference to its outer instance, are
        // never offered.
        if (field.isSynthetic())
        {
            return false;
        }
        return isAccessibleModifier(
            field.getModifiers(),
            ClassNames.getPackageName(field.getDeclaringClass()),
            targetPackage);
    }

    /**
     * Returns whether the given {@link Class} can be used in generated tests.
     *
     * @param type The type to test, can be an array type, in which case, the component type is
     *     tested instead.
     * @param packageName the name of the package in which the generated test will appear.
     * @return true if this type can be imported into the final tcs, otherwise false. Classes deemed
     *     unimportable are anonymous, synthetic, local and classes with insufficient accessible
     *     modifiers.
     */
    public static boolean isAccessibleClass(Class<?> type, String packageName)
    {
        try
        {
            // A multi-dimensional array is unwrapped fully, e.g. int[][] is tested as int.
            while (type.isArray())
            {
                // Assume the component is representative of the array
                type = type.getComponentType();
            }

            // primitives are always accessible
            if (type.isPrimitive())
            {
                return true;
            }

            // For member classes getModifiers includes private and protected from the inner class
            // metadata, so a private nested class is rejected here.
            if (type.isAnonymousClass()
                || type.isSynthetic()
                || type.isLocalClass()
                || !isAccessibleModifier(
                    type.getModifiers(), ClassNames.getPackageName(type), packageName))
            {
                return false;
            }

            // A member class is usable only if every enclosing class is too. The recursion climbs
            // outward until a top-level class is reached.
            if (type.isMemberClass())
            {
                return isAccessibleClass(type.getEnclosingClass(), packageName);
            }

            // Proxy classes are rejected even when public.
            return !Proxy.isProxyClass(type);
        }
        catch (Exception e)
        {
            type.getName();
            // Any failure while inspecting the type makes it inaccessible rather than propagating.
            return false;
        }
    }

    /**
     * Returns whether the modifier is such that the member can be used in a generated test from the
     * {@code targetPackage}.
     *
     * @param modifier the entity modifiers to check
     * @param entityPackage the package name in which the entity is declared
     * @param targetPackage the package name in which the entity is needed.
     * @return true if the entity is deemed accessible from the other package, false otherwise
     */
    public static boolean isAccessibleModifier(
        int modifier, String entityPackage, String targetPackage)
    {
        // From another package only public members count. A protected member of "a.b" checked from
        // "a.c" is false, even for a subclass. In the same package anything not private counts.
        if (!entityPackage.equals(targetPackage))
        {
            return Modifier.isPublic(modifier);
        }

        return !Modifier.isPrivate(modifier);
    }

    /**
     * Returns a sorted list of all the private fields for the class.
     *
     * @param clazz the class to inspect
     * @return the found fields
     */
    public static List<Field> getPrivateFieldsSorted(Class<?> clazz)
    {
        return Arrays.stream(clazz.getDeclaredFields())
            .filter(f -> Modifier.isPrivate(f.getModifiers()))
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    /**
     * Converts a class name with slashes to the dot version.
     *
     * @param name the name to convert
     * @return the name with dots
     */
    public static String toDotName(String name)
    {
        // Only slashes change. "java/lang/String" becomes "java.lang.String", and "$" in nested
        // names is kept.
        return name.replace("/", ".");
    }

    /**
     * Returns a list of the public methods sorted by their signature.
     *
     * @param clazz the class to get the methods from
     * @return the methods sorted by the descriptor
     */
    public static List<Method> getMethodsSorted(Class<?> clazz)
    {
        Comparator<Method> comparator = new MethodComparator();
        return Arrays.stream(clazz.getMethods()).sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Returns a list of the declared methods sorted by their signature.
     *
     * @param clazz the class to get the methods from
     * @return the methods sorted by the descriptor
     */
    public static List<Method> getDeclaredMethodsSorted(Class<?> clazz)
    {
        Comparator<Method> comparator = new MethodComparator();
        return Arrays.stream(clazz.getDeclaredMethods())
            .sorted(comparator)
            .collect(Collectors.toList());
    }

    /**
     * Returns the enclosing class from the given clazz, potentially "diagnosing" any errors that
     * can be thrown by {@link Class#getEnclosingClass()}.
     *
     * <p>When two class files disagree on their InnerClasses attribute, details about both classes
     * are logged before the error is rethrown.
     *
     * @param clazz the class to find the enclosing class of
     * @return the enclosing class, potentially {@code null}
     * @throws IncompatibleClassChangeError when the class metadata is inconsistent
     */
    public static Class<?> getEnclosingClassOrDiagnose(Class<?> clazz)
    {
        try
        {
            return clazz.getEnclosingClass();
        }
        catch (IncompatibleClassChangeError error)
        {
            ClassLoader loader = clazz.getClassLoader();
            // matches() requires the whole message to fit. The two names are taken in the order
            // they appear in the message.
            Pattern pattern =
                Pattern.compile("([^ ]*) and ([^ ]*) disagree on InnerClasses attribute");
            Matcher matcher = pattern.matcher(error.getMessage());
            if (!matcher.matches())
            {
                LOGGER.debug("Unrecognized error message pattern");
            }
            else
            {
                String enclosing = matcher.group(1);
                String outer = matcher.group(2);
                try
                {
                    LOGGER.debug(
                        "User class loader: {}", describeClassLoaderChain(loader));
                    // Both names are loaded through the failing class's own loader, so they
                    // resolve as clazz sees them. A null (bootstrap) loader throws here and lands
                    // in the catch below.
                    Class<?> enclosingClass = loader.loadClass(enclosing);
                    Class<?> outerClass = loader.loadClass(outer);
                    LOGGER.debug(
                        "Class loader for {}: {}",
                        enclosing,
                        describeClassLoaderChain(enclosingClass.getClassLoader()));
                    LOGGER.debug(
                        "Class loader for {}: {}",
                        outer,
                        describeClassLoaderChain(outerClass.getClassLoader()));
                    List<String> lines = new ArrayList<>();
                    lines.add("Disagreement on InnerClasses attribute between:");
                    lines.add("  - " + enclosingClass);
                    // getResource returns the first match in the loader's search order. This can
                    // differ from where the loaded class came from, which the protection domain's
                    // code source shows next.
                    describeClassResource(loader, enclosing)
                        .forEach(line -> lines.add("    " + line));
                    describeProtectionDomain(enclosingClass.getProtectionDomain())
                        .forEach(line -> lines.add("    " + line));
                    lines.add("  - " + outerClass);
                    describeClassResource(loader, outer).forEach(line -> lines.add("    " + line));
                    describeProtectionDomain(outerClass.getProtectionDomain())
                        .forEach(line -> lines.add("    " + line));
                    LOGGER.debug(lines.stream().collect(Collectors.joining("\n")));
                }
                catch (Exception e)
                {
                    LOGGER.debug("Exception during debug logging", e);
                }
            }
            throw error;
        }
    }

    private static List<String> describeClassResource(ClassLoader loader, String className)
    {
        List<String> output = new ArrayList<>();
        String path = ClassNames.toInternalName(className) + ".class";
        URL resource = loader.getResource(path);
        // A missing resource is still reported, as "- null".
        output.add("- " + resource);
        if (resource == null)
        {
            return output;
        }
        if ("jar".equals(resource.getProtocol()))
        {
            // The jar is opened as a zip filesystem and closed by try-with-resources. If a
            // filesystem for that jar is already open, newFileSystem throws and the entry is
            // reported as unreadable.
            try (FileSystem fs = FileSystems.newFileSystem(resource.toURI(), Collections.emptyMap()))
            {
                Path p = fs.getPath(path);
                FileLister.describe(p).forEach(line -> output.add("  " + line));
            }
            catch (Exception e)
            {
                output.add("  - cannot be read: " + e.getMessage());
            }
        }
        else if ("file".equals(resource.getProtocol()))
        {
            // Only jar and file URLs are described further. Other protocols get just the URL line.
            FileLister.describe(Paths.get(resource.getPath())).forEach(line -> output.add("  " + line));
        }
        return output;
    }

    private static String describeClassLoaderChain(ClassLoader loader)
    {
        StringBuilder builder = new StringBuilder();
        while (loader != null)
        {
            // The chain runs from the given loader up to the bootstrap loader, shown as the
            // trailing "null". A null input yields just "null".
            builder.append(loader.getClass().getName()).append(" --|> ");
            loader = loader.getParent();
        }
        builder.append("null");
        return builder.toString();
    }

    private static List<String> describeProtectionDomain(final ProtectionDomain domain)
    {
        List<String> lines = new ArrayList<>();
        lines.add("- protection domain:");
        // Principals are listed comma-separated. An empty array gets its own line.
        final Principal[] principals = domain.getPrincipals();
        if (principals.length == 0)
        {
            lines.add("  - no principals");
        }
        else
        {
            lines.add(
                "  - principals: "
                    + Arrays.stream(principals).map(Principal::toString).collect(Collectors.joining(",")));
        }
        final StringBuilder permissions = new StringBuilder();
        final Enumeration<Permission> pes = domain.getPermissions().elements();
        while (pes.hasMoreElements())
        {
            permissions.append(pes.nextElement());
        }
        lines.add("  - permissions: " + permissions);
        lines.add("  - class loader: " + describeClassLoaderChain(domain.getClassLoader()));
        // A null code source is reported, not described.
        CodeSource codeSource = domain.getCodeSource();
        if (codeSource == null)
        {
            lines.add("  - no code source");
        }
        else
        {
            describeCodeSource(codeSource).forEach(line -> lines.add("  " + line));
        }
        return lines;
    }

    private static List<String> describeCodeSource(CodeSource codeSource)
    {
        List<String> lines = new ArrayList<>();
        lines.add("- code source: " + codeSource);
        try
        {
            // Only URI syntax errors are reported inline.
            FileLister.describe(Paths.get(codeSource.getLocation().toURI())).forEach(l -> lines.add("  " + l));
        }
        catch (URISyntaxException e)
        {
            lines.add("  - uri syntax issue: " + e.getMessage());
        }
        return lines;
    }

    /**
     * Returns whether any methods declared in the specified class satisfy the given predicate.
     *
     * @param clazz the class to inspect
     * @param predicate a method-specific predicate
     * @return {@code true} if the predicate is satisfied for a method, or {@code false} otherwise
     */
    public static boolean anyDeclaredMethodMatches(Class<?> clazz, Predicate<Method> predicate)
    {
        return Arrays.stream(clazz.getDeclaredMethods()).anyMatch(predicate);
    }

    /**
     * Returns a list of public methods, sorted by signature.
     *
     * @param clazz the class to return methods from
     * @return the sorted list of methods
     */
    public static List<Method> getPublicMethodsSorted(Class<?> clazz)
    {
        Comparator<Method> comparator = new MethodComparator();
        return Arrays.stream(clazz.getMethods())
            .filter(m -> Modifier.isPublic(m.getModifiers()))
            .sorted(comparator)
            .collect(Collectors.toList());
    }

    /**
     * Returns whether the given class has an annotation satisfying the given predicate.
     *
     * @param clazz the class to inspect
     * @param predicate an annotation-specific predicate
     * @return {@code true} if the predicate is satisfied for an annotation, or {@code false}
     *     otherwise
     */
    public static boolean anyAnnotationMatches(Class<?> clazz, Predicate<Annotation> predicate)
    {
        return Arrays.stream(clazz.getAnnotations()).anyMatch(predicate);
    }

    /** Heuristic to take a FQDN and find a Java source relative to a source directory. */
    private static Optional sourceFileFor(Path sourceFile, String fqdn)
    {
        return Optional.of(
            Paths.get(sourceFile.toString(), fqdn.replace(".", File.separator) + ".java"));
    }

    /**
     * Orders methods by name, then by full descriptor. Example: foo(int) "(I)V" sorts before
     * foo(String) "(Ljava/lang/String;)V" because 'I' < 'L'.
     */
    static final class MethodComparator implements Comparator
    {
        @Override
        public final int compare(Object obj, Object obj1)
        {
            final Method methodA = (Method)obj;
            final Method methodB = (Method)obj1;
            int res;
            if ((res = methodA.getName().compareTo(methodB.getName())) != 0)
            {
                return res;
            }
            // The descriptor includes the return type, so methods with equal parameters but
            // different return types, such as bridge methods, still get a stable order. Identical
            // name and descriptor from different classes compare as 0.
            String sigA = Type.getMethodDescriptor(methodA);
            String sigB = Type.getMethodDescriptor(methodB);
            return sigA.compareTo(sigB);
        }

        private MethodComparator() {}
    }
}
