package com.zalviren.lookup;

import com.zalviren.analysis.boxing.BoxingCallRule;
import com.zalviren.analysis.hierarchy.InheritedMethodCollector;
import com.zalviren.analysis.testability.PackageResolver;
import com.zalviren.callgraph.CallGraphWalker;
import com.zalviren.classinfo.ClassAnalyzer;
import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.ClassRepository;
import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.classinfo.visibility.OuterClassInfo;
import com.zalviren.classinfo.visibility.VisibilityChecker;
import com.zalviren.engine.ClassInfoValue;
import com.zalviren.engine.ClassLoaderSource;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.ClosureCollector;
import com.zalviren.engine.MethodTimer;
import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.serial.ReportCache;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * A set of components that can lookup the relevant meta data of a class without loading it.
 */
public class LocalClassInfoCache implements ReleasableCloseable {
    private static final Logger logger = LogSupport.getLogger(LocalClassInfoCache.class);

    /**
     * This is the shared fallback for classes that cannot be loaded. Every such class gets this
     * same instance: private, with no constructors. Its checksum of -1 and refCount of 0 set it
     * apart from loaded entries, which get 0 and 1.
     */
    private static ClassInformation defaultClassInfo = new ClassInformation.ClassInformationBuilder()
            .setModifiers(Modifier.PRIVATE)
            .setHasPackageConstructors(false)
            .setHasPublicConstructors(false)
            .setChecksum(-1L)
            .setRefCount(0)
            .build();

    /**
     * Holds the preloaded report entries plus every class stored by the walker. releaseAll resets
     * it to the preloaded entries only.
     */
    private final Map<String, ClassInformation> classInfos = new LinkedHashMap<>();
    /**
     * Lookups go through classInfos::get, so they see entries added later.
     */
    private final ClosureCollector classInfoLookup = new ClosureCollector(classInfos::get);
    private final InheritedMethodCollector callCache = new InheritedMethodCollector(classInfoLookup);
    private final ClassLoaderSource classSource;
    private final ClassRepository classMetaSource;
    private final CallGraphWalker calledMethods;
    private final ReportCache preloaded;
    private final MethodSpecification specification;

    /**
     * Constructor for initializing the mandatory dependencies for the class.
     * @param classSource The source used for loading the classes in their compiled format.
     * @param classMetaSource The source the meta data about the class (pre-compile).
     * @param visibility The source of truth for the visibility of a class as scalar value.
     * @param preloaded The initial cache to begin with.
     * @param specification The method specification passed to the class analysis.
     */
    public LocalClassInfoCache(
            final ClassLoaderSource classSource,
            final ClassRepository classMetaSource,
            final VisibilityChecker visibility,
            final ReportCache preloaded,
            final MethodSpecification specification) {
        this.classSource = classSource;
        this.classMetaSource = classMetaSource;
        this.preloaded = preloaded;
        calledMethods = new CallGraphWalker(
                preloaded,
                classInfos::get,
                (classNameKey, classInfoValue) -> {
                    // Interface methods are registered before the entry becomes visible in
                    // classInfos.
                    callCache.addInterfaceMethods(classNameKey, classInfoValue);
                    classInfos.put(classNameKey, classInfoValue);
                },
                className -> {
                    final ClassInformation classInformation = loadLocalClassInfo(className);
                    if (classInformation != null) {
                        return classInformation;
                    }
                    // Classes that cannot be loaded get the shared default, so this loader never
                    // returns null.
                    return defaultClassInfo;
                });
        calledMethods.addListener(new BoxingCallRule());
        // Member accessibility is judged from the package of the class being analyzed.
        calledMethods.addListener(new PackageResolver((classAnalyzer, memberInfo) ->
                visibility.isAccessibleWithModifiers(classAnalyzer.className, memberInfo.modifiers,
                        classAnalyzer.getPackage())));
        loadPreloaded();
        this.specification = specification;
    }

    public ClassInformation getClassInfo(String internalClassName) {
        ClassInformation classInfo = classInfos.get(internalClassName);
        // On a miss, the walk starts at this class and the map is read again. The result can still
        // be null if the walk stored nothing under this name.
        if (classInfo == null) {
            // Propagates the logging context to the timed task.
            final Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();
            MethodTimer.getOrCreate("CalledMethodsTraversal.run(..)").timeRunnable(() -> {
                // A null copy means no logging context was set, and the task's context is then
                // left as it is.
                if (copyOfContextMap != null) {
                    MDC.setContextMap(copyOfContextMap);
                }
                calledMethods.walk(internalClassName);
            });
            classInfo = classInfos.get(internalClassName);
        }
        return classInfo;
    }

    /**
     * Loads class meta information independent of any lookup chains in place.
     *
     * @param internalClassName
     *        Fully qualified name of type (that yields in {@link Class#forName(String)}) to inspect.
     * @return
     *        Returns a new lookup context for the given class.  This method returns {@code null} if this fails to
     *        inspect the given class.
     */
    public final ClassInformation loadLocalClassInfo(final String internalClassName) {
        final MethodTimer timer = MethodTimer.getOrCreate("LocalClassInformationCache.getRawLocalClassInformation(..)");
        final long start = System.nanoTime();
        try {
            WatchdogTimer.stop();
            final Optional<ClassReader> classReader = classMetaSource.findClassReader(internalClassName);
            final Optional<InnerClassNode2> rawClass = classMetaSource.findClassNode(internalClassName);
            // Both the reader and the node are required. If either is missing the result is null,
            // and the walker then substitutes the shared default.
            if (!classReader.isPresent() || !rawClass.isPresent()) {
                return null;
            }

            final boolean inAppClasspath = classSource.isInAppClasspath(internalClassName);
            // Propagates the logging context to the timed task.
            final Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();
            final ClassInformation classInfo = MethodTimer
                    .getOrCreate("extractLocalClassInformation(..)")
                    .timeSupplier(() -> {
                        if (copyOfContextMap != null) {
                            MDC.setContextMap(copyOfContextMap);
                        }
                        return extractLocalClassInformation(
                                classReader.get(),
                                rawClass.get(),
                                specification,
                                classMetaSource,
                                inAppClasspath);
                    });
            // A refCount of 1 marks a freshly loaded entry, as opposed to the default's 0.
            classInfo.refCount = 1;
            return classInfo;
        } catch (Exception exception) {
            logger.warn("Failed to analyze class {}", internalClassName, exception);
            return null;
        } finally {
            timer.record(System.nanoTime() - start);
        }
    }

    /**
     * Collects essential class information from the supplied class node and stores them in the new
     * {@link ClassInformation} instance.
     * @param classReader
     *        Class reader instance that supplies the class name.
     * @param classNode
     *        Class node instance that gets analyzed.
     * @param specification
     *        Method name specification of the class.
     * @param classRepository
     *        The repository passed to the class analyzer.
     * @param inAppClasspath
     *        Whether the given class node belongs to the application class path.
     * @return
     *        New class information instance for the given class.
     */
    private static ClassInformation extractLocalClassInformation(
            final ClassReader classReader,
            final ClassNode classNode,
            final MethodSpecification specification,
            final ClassRepository classRepository,
            final boolean inAppClasspath) {
        final String internalClassName = classReader.getClassName();
        final ClassAnalyzer classAnalyzer = new ClassAnalyzer(internalClassName, classNode, specification,
                classRepository
        );

        // Leaves the field undefined in case the definition of the given class
        // does not belong to the application.
        final ClassInfoValue dictionaryEntry = ClassInfoValue.of(inAppClasspath ? classNode : null);
        // For a nested class, the flags come from its own InnerClasses entry. Only those flags can
        // carry private and protected, which the class-level access flags of the class file cannot
        // express.
        final OuterClassInfo outerClassInfo = OuterClassInfo.fromClass(classNode);
        final ClassInformation.ClassInformationBuilder builder = new ClassInformation.ClassInformationBuilder();
        builder.setModifiers(outerClassInfo.accessFlags);
        builder.setOuterClass(ClassNames.toDottedName(outerClassInfo.outerClassName));
        builder.setInAppClasspath(inAppClasspath);
        // Loaded classes get checksum 0, while the fallback uses -1.
        builder.setChecksum(0L);
        builder.setParents(classAnalyzer.getParentNames());
        builder.setDictionary(dictionaryEntry);
        if (classNode.sourceFile != null) {
            // The source file sits in the package directory. For example, "a/b/Outer$Inner" with
            // source file "Outer.java" gives the path a/b/Outer.java.
            final String sourcePackage = ClassNames.getPackageName(ClassNames.toDottedName(internalClassName));
            builder.setSourceFile(
                    Paths.get(ClassNames.toInternalName(sourcePackage),
                            classNode.sourceFile));
        }
        builder.setAnnotatedNoRepositoryBean(InheritedMethodCollector.hasTestAnnotation(classNode));
        // This uses the InnerClasses flags, so a private nested class is detected here even though
        // its class-level flags omit private.
        if ((outerClassInfo.accessFlags & Modifier.PRIVATE) != 0) {
            // Avoids searching for constructor methods in case the given
            // class is private.
            builder.setHasPackageConstructors(false);
            builder.setHasPublicConstructors(false);
        } else {
            builder.setHasPackageConstructors(classAnalyzer.hasPackageConstructor());
            builder.setHasPublicConstructors(classAnalyzer.hasPublicConstructor());
        }
        builder.setMethods(classAnalyzer.analyzeMethods());
        return builder.build();
    }

    /**
     * Yields the modifiers of the given class.
     *
     * @param className
     *        Internal class name to be analyzed.
     * @return
     *        The modifiers of the class information of the given class.
     */
    public final int getClassAccess(final String className) {
        // Triggers a walk on a cache miss.
        return getClassInfo(className).modifiers;
    }

    /**
     * Checks the given class with the inherited method collector against its class information.
     *
     * @param className
     *        Class name to inspect.
     * @return
     *        The result of the inherited method collector for the given class.
     */
    public final boolean isMethodHidden(final String className) {
        return callCache.isTargetSubtype(className, getClassInfo(className));
    }

    /**
     * Yields access mode for the given method.
     *
     * @param className
     *        Internal class name to inspect.
     * @param name
     *        Name-descriptor pair that represents the target function.
     * @return
     *        Access modifier set represented as integer bit flags. In case
     *        the given method is unknown, private, abstract and synthetic
     *        flags are returned.
     */
    public final int getMethodAccess(String className, NameAndDescriptor name) {
        final MethodInformation method = getClassInfo(className).methods.get(name);
        final int modifiers;
        if (method != null) {
            modifiers = method.modifiers;
        } else {
            // Private, abstract and synthetic.
            modifiers = 5122;
        }
        return modifiers;
    }

    /**
     * Yields a collection of the method identifiers of the given class
     * (FQN), including inherited interface methods.
     *
     * @param className
     *        Internal class name to inspect.
     * @param includeInstance
     *        Whether instance methods to be included.
     * @param includeUntestable
     *        Whether should untestable methods be included.
     * @return
     *        A collection of the method identifiers (name-descriptor pairs).
     */
    public final Collection<NameAndDescriptor> findMethods(
            final String className,
            final boolean includeInstance,
            final boolean includeUntestable) {
        // The class node is read directly from the repository, but the later static filter goes
        // through getClassInfo and can trigger a walk.
        final Optional<InnerClassNode2> classNode = classMetaSource.findClassNode(className);
        if (!classNode.isPresent()) {
            return Collections.emptyList();
        }
        // Own methods come first, filtered by testability. Inherited interface methods are not
        // filtered. distinct drops an interface method that the class also declares.
        return filterStatic(className,
                Stream.concat(classNode.get().methods.stream()
                                .filter(m -> includeUntestable || ClasspathIndexImpl.isTestable(classNode.get(), m))
                                .map(m -> NameAndDescriptor.create(m.name, m.desc)),
                        InheritedMethodCollector.inheritedInterfaceMethods(className,
                                classMetaSource::findClassNode))
                        .distinct()
                        .collect(Collectors.<NameAndDescriptor>toList()), includeInstance);
    }

    /**
     * Keeps only static methods and constructors unless instance methods are included.
     *
     * @param className
     *        Internal class name to work on.
     * @param methods
     *        Methods to work on.
     * @param isInstance
     *        Whether instance methods are included; if so, all methods are returned.
     * @return
     *        The given methods, or only the static methods and constructors among them.
     */
    public final Collection<NameAndDescriptor> filterStatic(
            final String className,
            final Collection<NameAndDescriptor> methods,
            final boolean isInstance) {
        // Removes instance methods in case instance methods
        // are not to be included.
        if (!isInstance) {
            // Constructors are kept by name. Static initializers pass because they carry the
            // static bit.
            return methods
                    .stream()
                    .filter(methodId
                        -> methodId.name.equals("<init>")
                        || Modifier.isStatic(
                                getMethodAccess(className, methodId)))
                    .collect(Collectors.toList());
        }
        // The given collection is returned as it is.
        return methods;
    }

    @Override
    public int releaseAll() {
        // Attempts to release all the classes cached so far.
        final int size = classInfos.size() + calledMethods.releaseAll();
        classInfos.clear();
        loadPreloaded();
        return size;
    }

    private void loadPreloaded() {
        // Preloaded entries are put back as the same instances the report holds.
        classInfos.putAll(preloaded.getEntries());
    }
}
