/*
 * Answers class, method and accessibility queries about one classpath by wiring a set of
 * sub-components around a single ClasspathInfo and its class loader. The components are a class
 * loader source, a class repository, a local class-info cache, several finders fed by that cache,
 * a type index, a factory-method index and a constraint solver. Most public queries call
 * refreshIfNeeded first and then delegate to one component. In non-eager mode every refresh
 * releases all components, so they rebuild on demand. In eager mode they are released only once
 * after markDirty. closeOf-style traversal is done here in closureOf, and close releases and then
 * closes every component inside a temporary thread domain.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ClassOptions;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ModifierInfo;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.ClassRepository;
import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.analysis.constraints.reflect.ArgumentConstraints;
import com.zalviren.analysis.constraints.reflect.MethodConstraintSolver;
import com.zalviren.analysis.testability.MethodClassifier;
import com.zalviren.analysis.testability.MethodTestability;
import com.zalviren.classinfo.visibility.VisibilityChecker;
import com.zalviren.lookup.CallableMethodFinder;
import com.zalviren.lookup.DescriptorFinder;
import com.zalviren.lookup.DictionaryLookupCache;
import com.zalviren.lookup.FlaggedMethodFinder;
import com.zalviren.lookup.InheritedMethodFinder;
import com.zalviren.lookup.LocalClassInfoCache;
import com.zalviren.lookup.MethodNameFinder;
import com.zalviren.lookup.SignatureFinder;
import com.zalviren.serial.ReportCache;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ClasspathIndexImpl implements ClasspathIndex {
  private static final Logger logger = LogSupport.getLogger(ClasspathIndexImpl.class);

  private final LocalClassInfoCache classInfoCache;
  private final VisibilityChecker visibilityChecker;
  private final DictionaryLookupCache dictionaryCache;
  private final ClassLoaderSource classLoaderSource;
  private final ClassRepository classRepository;
  private final FactoryMethodsIndex factoryMethodsIndex;
  private final TypeIndex typeIndex;
  private final SignatureFinder signatureFinder;
  private final MethodNameFinder methodNameFinder;
  private final InheritedMethodFinder inheritedMethodFinder;
  private final FlaggedMethodFinder flaggedMethodFinder;
  private final CallableMethodFinder callableMethodFinder;
  private final DescriptorFinder descriptorFinder;
  private final MethodConstraintSolver constraintSolver;
  /**
   * Every sub-component, released together by releaseComponents and closed one by one, in this
   * order, by close.
   */
  private final List<ReleasableCloseable> components;
  /**
   * Fixed at construction; decides whether refreshIfNeeded releases on every call (false) or only
   * after markDirty (true).
   */
  private final boolean eager;
  /**
   * Set by markDirty and cleared by refreshIfNeeded; it has an effect only when eager is true.
   */
  private boolean dirty;

  /**
   * Construct with the provided {@link MethodSpecification}.
   *
   * <p>Note that if {@code eager} is {@code false}, refreshing the index ({@link
   * #refreshIfNeeded()}) will simply free the sub-components and rebuild things on demand. Hence,
   * calling {@link #markDirty} will have no effect in that mode.
   *
   * <p>If {@code eager} is {@code true}, the sub-components are only freed after the index has
   * been marked dirty.
   */
  public ClasspathIndexImpl(
      final Classpath classpath,
      final MethodSpecification methodSpecification,
      final ReportCache reportCache,
      final boolean eager,
      final Function<MethodSignature, ClassOptions> classOptions,
      final Function<MethodSignature, ModifierInfo> modifierInfo) {
    this.eager = eager;
    // The loader source, repository and solver take method references on this one instance, so
    // they all resolve classes through the same class loader.
    final ClasspathInfo classpathInfo = new ClasspathInfo(classpath);
    classLoaderSource = new ClassLoaderSource(classpathInfo);
    classRepository = new ClassRepository(classpathInfo::classLoader);
    factoryMethodsIndex = new FactoryMethodsIndex(classpath, reportCache);
    visibilityChecker = new VisibilityChecker(classRepository::findClass);
    // The type index receives this object, so its queries can come back through this index.
    typeIndex = new TypeIndex(this, visibilityChecker, classLoaderSource);
    constraintSolver = new MethodConstraintSolver(classpathInfo::classLoader);
    // Must be assigned before the finders below, because evaluating classInfoCache::getClassInfo
    // on a null field throws NullPointerException at construction.
    classInfoCache =
        new LocalClassInfoCache(
            classLoaderSource,
            classRepository,
            visibilityChecker,
            reportCache,
            methodSpecification);
    dictionaryCache = new DictionaryLookupCache(classInfoCache::getClassInfo, reportCache);
    signatureFinder = new SignatureFinder(classInfoCache::getClassInfo);
    methodNameFinder = new MethodNameFinder(classInfoCache::getClassInfo);
    inheritedMethodFinder = new InheritedMethodFinder(classInfoCache::getClassInfo);
    flaggedMethodFinder = new FlaggedMethodFinder(classInfoCache::getClassInfo);
    callableMethodFinder = new CallableMethodFinder(classInfoCache::getClassInfo);
    descriptorFinder = new DescriptorFinder(classInfoCache::getClassInfo);
    // Arrays.asList gives a fixed-size list, so the set of components cannot change after
    // construction.
    components =
        Arrays.asList(
            classpathInfo,
            classInfoCache,
            visibilityChecker,
            dictionaryCache,
            typeIndex,
            classLoaderSource,
            classRepository,
            factoryMethodsIndex,
            signatureFinder,
            methodNameFinder,
            inheritedMethodFinder,
            flaggedMethodFinder,
            callableMethodFinder,
            descriptorFinder,
            constraintSolver);
  }

  public ClasspathIndexImpl(
      final Classpath classpath,
      final MethodSpecification methodSpecification,
      final ReportCache reportCache,
      final boolean eager) {
    // Supplies ClassOptions.DEFAULT and ModifierInfo.EMPTY for every signature.
    this(
        classpath,
        methodSpecification,
        reportCache,
        eager,
        (MethodSignature s) -> ClassOptions.DEFAULT,
        (MethodSignature s) -> ModifierInfo.EMPTY);
  }

  @Override
  public final void markDirty() {
    dirty = true;
  }

  static {
    // forces initialisation of the scan strategy
    final ScanStrategy scanStrategy = ScanStrategy.INSTANCE;
  }

  /**
   * With eager false, each call releases everything. With eager true and dirty false, nothing
   * happens. With eager true and dirty true, one release happens and the flag is cleared, so the
   * next call does nothing.
   */
  private void refreshIfNeeded() {
    if (dirty || !eager) {
      dirty = false;
      releaseComponents();
    }
  }

  private void releaseComponents() {
    // Calls releaseAll on each component and sums the int results.
    final int count = components.stream().mapToInt(x -> x.releaseAll()).sum();
  }

  /**
   * Uses loadLocalClassInfo and skips refreshIfNeeded, unlike cachedClassInfo, which reads through
   * getClassInfo.
   */
  final ClassInformation classInfoFor(final String name) {
    return classInfoCache.loadLocalClassInfo(name);
  }
  @Override
  public final Set<String> subclassesOf(final String name) {
    refreshIfNeeded();
    return classLoaderSource.subclasses(name).collect(CollectorUtils.toSet());
  }

  private ClassInformation cachedClassInfo(final String name) {
    return classInfoCache.getClassInfo(name);
  }

  @Override
  public void close() {
    // The thread domain is closed by try-with-resources, so it is left even if releasing or
    // closing a component throws.
    try (final TemporaryThreadDomain domain = ExecutionContext.switchToCodeUnderOurControl()) {
      releaseComponents();
      components.forEach(ReleasableCloseable::close);
    }
  }

  @Override
  public final Collection<String> findClasses(final Predicate<String> c) {
    refreshIfNeeded();
    // Scans every class name the loader source knows and keeps those accepted by the predicate.
    return classLoaderSource.allClassNames().filter(c::test).collect(CollectorUtils.toSet());
  }

  public static boolean isTestable(final InnerClassNode2 classNode, final MethodNode method) {
    return MethodClassifier.isVisibleOverride(classNode, method);
  }

  @Override
  public final int getClassAccess(final String name) {
    refreshIfNeeded();
    return classInfoCache.getClassAccess(name);
  }

  @Override
  @Nullable
  public final Path locateClassFile(final String name) {
    refreshIfNeeded();
    // Marked @Nullable; the path is the sourceFile recorded in the cached class info.
    return cachedClassInfo(name).sourceFile;
  }

  @Override
  public final int getMethodAccess(final MethodSignature signature) {
    refreshIfNeeded();
    return classInfoCache.getMethodAccess(signature.getClassName(), signature.toNameAndDescriptor());
  }

  @Override
  public final Collection<String> closureOf(final String className, final int depth) {

    refreshIfNeeded();
    // Insertion order is kept, so the start class comes first, followed by classes in the order
    // their level was reached.
    final Set<String> done = new LinkedHashSet<>();
    Set<String> queue = new LinkedHashSet<>();
    queue.add(className);
    // At Integer.MAX_VALUE the depth counter is frozen below, so only reaching a fixpoint ends the
    // loop.
    final boolean unlimited = (depth == Integer.MAX_VALUE);
    // Depth d returns classes reachable within d call steps. With depth 0 the body runs once and
    // returns just the start class. With depth 1 it also returns the classes of plain methods
    // called from the start class. An empty queue satisfies containsAll, which ends the walk.
    for (int currentDepth = 0; !done.containsAll(queue) && (currentDepth <= depth); ) {
      done.addAll(queue);
      // Follows each method's called methods, keeps only plain ones (see isPlainMethod) and
      // collects their declaring classes.
      queue =
          queue
              .stream()
              .flatMap(fqn -> cachedClassInfo(fqn).methods.values().stream())
              .flatMap(method -> method.calledMethods.stream())
              .filter(this::isPlainMethod)
              .map(mi -> mi.className)
              .collect(CollectorUtils.toSet());
      // Drops classes already visited, so cycles such as A calling B calling A end the loop
      // instead of repeating.
      queue.removeAll(done);
      if (!unlimited) {
        currentDepth += 1;
      }
    }
    return done;
  }

  /**
   * Returns false when the class or method is unknown, or when the method is classified as an
   * adder, setter, getter, observer or locally trivial constructor. Calls to such methods
   * therefore never pull their class into closureOf.
   */
  private boolean isPlainMethod(final MethodSignature mi) {
    final ClassInformation classInfo = cachedClassInfo(mi.className);
    if (classInfo == null) {
      return false;
    }
    final MethodInformation method = classInfo.methods.get(mi.toNameAndDescriptor());
    return method != null
        && !method.adderFor.isPresent()
        && !method.setterFor.isPresent()
        && !method.getterFor.isPresent()
        && !method.observer
        && !method.locallyTrivialConstructor;
  }

  @Override
  public final Map<NameAndDescriptor, String> settersOf(final String name) {
    refreshIfNeeded();
    // Setters come from signatureFinder; each finder lookup here passes "<unavailable>" as its
    // second argument.
    return signatureFinder.lookupMethods(name, "<unavailable>");
  }

  @Override
  public final Map<NameAndDescriptor, String> addersOf(final String name) {
    refreshIfNeeded();
    // Adders come from methodNameFinder.
    return methodNameFinder.lookupMethods(name, "<unavailable>");
  }

  @Override
  public final Set<NameAndDescriptor> observersOf(final String name) {
    refreshIfNeeded();
    // Observers come from inheritedMethodFinder, and only the keys of its map are returned.
    return inheritedMethodFinder.lookupMethods(name, "<unavailable>").keySet();
  }

  @Override
  public final Set<NameAndDescriptor> syntheticMethodsOf(final String name) {
    refreshIfNeeded();
    // Synthetic methods come from flaggedMethodFinder, keeping only the keys.
    return flaggedMethodFinder.lookupMethods(name, "<unavailable>").keySet();
  }

  @Override
  public final Map<NameAndDescriptor, String> gettersOf(final String name) {
    refreshIfNeeded();
    // Getters come from descriptorFinder.
    return descriptorFinder.lookupMethods(name, "<unavailable>");
  }

  @Override
  public final ClassInfoValue resolveClass(final String name) {
    refreshIfNeeded();
    return dictionaryCache.get(name);
  }

  @Override
  public final int countDependencies(final String name) {
    // Refresh happens inside getDependencies; a class unknown to the repository counts as zero.
    return getDependencies(name).size();
  }

  @Override
  public final Set<TypeInfo> findAssignable(final String name, final String callPackage) {
    refreshIfNeeded();
    return typeIndex.findAssignable(name, callPackage);
  }

  @Override
  public final Set<TypeInfo> findOverrides(final String name, final String method) {
    refreshIfNeeded();
    return typeIndex.findOverrides(name, method);
  }

  @Override
  public final Set<String> findAccessible(final String name, final String callerPackage) {
    refreshIfNeeded();
    return typeIndex.findAccessible(name, callerPackage);
  }

  @Override
  public Set<MethodSignature> factoryMethodsOf(final String className) {
    refreshIfNeeded();
    return factoryMethodsIndex.factoryMethodsOf(className);
  }

  @Override
  public final boolean isAccessibleClass(final Class<?> type, final String currentClass) {
    // Unwraps array types down to their element type. For example, int[][] becomes int[] and then
    // int, which is primitive and returns true. String[] becomes String, which goes to the
    // visibility checker.
    Class<?> resolvedType = type;
    while (true) {
      refreshIfNeeded();

      if (resolvedType.isPrimitive()) {
        // All primitive types are accessible
        return true;
      }

      if (!resolvedType.isArray()) {
        break;
      }

      resolvedType = resolvedType.getComponentType();
    }

    refreshIfNeeded();
    return visibilityChecker.isAccessible(resolvedType.getName(), currentClass);
  }

  @Override
  public final boolean isAccessibleMethod(final Executable m, final String currentClass) {
    refreshIfNeeded();
    final int modifiers = m.getModifiers();
    refreshIfNeeded();
    // synthetic and bridge methods are never accessible
    if ((modifiers & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0) {
      final String declaringClass = m.getDeclaringClass().getName();
      refreshIfNeeded();
      return visibilityChecker.isAccessibleWithModifiers(declaringClass, modifiers, currentClass);
    }
    return false;
  }

  @Override
  public final boolean isAccessibleField(
      final Class<?> type, final Field field, final String currentClass) {
    final String className = type.getName();
    final int modifiers = field.getModifiers();
    // Checked in order: a private field gives false, and a public field in a public class gives
    // true. Next, a class the checker reports as private gives false. In every other case the
    // answer depends on whether the class is a direct package member relative to currentClass. For
    // example, a protected field of a package-private class reaches that last test.
    final boolean accessible =
        Modifier.isPrivate(modifiers)
            ? false
            : visibilityChecker.isPublicClass(className) && Modifier.isPublic(modifiers)
                ? true
                : !visibilityChecker.isNotPrivateClass(className)
                    ? false
                    : VisibilityChecker.isDirectPackageMember(className, currentClass);
    refreshIfNeeded();
    return accessible;
  }

  @Override
  public final Collection<NameAndDescriptor> methodsOf(final String name) {
    refreshIfNeeded();
    final String packageName = ClassNames.getPackageName(name);
    refreshIfNeeded();
    // The class must be accessible from its own package, and at least one of several conditions
    // must hold. It is an enum, or has public constructors, or is a direct package member with
    // package constructors, or isMethodHidden holds, or it has a factory method accessible from
    // that package. Because && binds tighter than ||, the package-constructor test applies only
    // together with the direct-member test.
    final boolean instantiable =
        visibilityChecker.isAccessible(name, packageName)
            && ((classInfoCache.getClassAccess(name) & Opcodes.ACC_ENUM) != 0
                || classInfoCache.getClassInfo(name).hasPublicConstructors
                || VisibilityChecker.isDirectPackageMember(name, packageName)
                    && classInfoCache.getClassInfo(name).hasPackageConstructors
                || classInfoCache.isMethodHidden(name)
                || factoryMethodsOf(name)
                    .stream()
                    .anyMatch(
                        factory -> {
                          final String declaringClass = factory.className;
                          final NameAndDescriptor methodDescriptor = factory.toNameAndDescriptor();
                          return visibilityChecker.isAccessibleWithModifiers(
                              declaringClass,
                              classInfoCache.getMethodAccess(declaringClass, methodDescriptor),
                              packageName);
                        }));
    refreshIfNeeded();
    final Set<NameAndDescriptor> methods =
        callableMethodFinder.lookupMethods(name, "<unavailable>").keySet();
    // The callable method keys and the instantiable flag are both handed to filterStatic, which
    // produces the returned collection.
    return classInfoCache.filterStatic(name, methods, instantiable);
  }

  @Override
  public Optional<TestabilityMessage> testabilityMessage(final MethodSignature methodSignature) {
    refreshIfNeeded();
    final NameAndDescriptor methodDescriptor = methodSignature.toNameAndDescriptor();
    final ClassInformation classInfo = cachedClassInfo(methodSignature.className);
    // The Optional is never empty. An unknown class, a missing method table or an unknown
    // descriptor gives the Unknown message.
    if (classInfo == null
        || classInfo.methods == null
        || !classInfo.methods.containsKey(methodDescriptor)) {
      return Optional.of(MethodTestability.Unknown.getTestabilityException());
    }
    // A non-abstract method in an abstract class is reported as ShouldBeTested once findAssignable
    // finds at least one type for the method's package. Otherwise the method's own recorded
    // testability is used.
    if (classInfo.methods.get(methodDescriptor).testability
            == MethodTestability.NonAbstractMethodInAbstractClass
        && !findAssignable(methodSignature.className, methodSignature.getPackage()).isEmpty()) {
      return Optional.of(MethodTestability.ShouldBeTested.getTestabilityException());
    }
    return Optional.of(
        classInfo.methods.get(methodDescriptor).testability.getTestabilityException());
  }

  @Override
  public final Collection<String> getDependencies(final String className) {
    refreshIfNeeded();
    // Yields an empty set when the repository has no dependency information for the class.
    return classRepository.findDependencies(className).orElseGet(Collections::emptySet);
  }

  @Override
  public final Optional<ArgumentConstraints> findMethod(
      final MethodSignature signature,
      final Budget timeout,
      final Function<MethodSignature, Optional<FieldReference>> tracedFields) {
    refreshIfNeeded();
    // The solver works within the given budget and uses tracedFields to map signatures to field
    // references.
    return constraintSolver.solveMethod(signature, timeout, tracedFields);
  }

  private Stream<MethodSignature> instanceMethodSignatures(final String type) {
    refreshIfNeeded();
    // Differs from allMethodSignatures only in the third findMethods argument. Each name and
    // descriptor is re-tagged with the queried type.
    final Collection<NameAndDescriptor> methods = classInfoCache.findMethods(type, true, false);
    return methods.stream().map(method -> method.withClassName(type));
  }

  private Stream<MethodSignature> allMethodSignatures(final String type) {
    refreshIfNeeded();
    final Collection<NameAndDescriptor> methods = classInfoCache.findMethods(type, true, true);
    return methods.stream().map(method -> method.withClassName(type));
  }

  private Stream<String> typesRelatedTo(final String type) {
    refreshIfNeeded();
    // For an interface, combines the type with its implementors; for a class, combines it with its
    // subclasses. The TreeSet sorts the names and keeps the type itself only once.
    return (classLoaderSource.isInterface(type)
            ? Stream.concat(Stream.of(type), classLoaderSource.implementors(type))
                .collect(Collectors.toCollection(TreeSet::new))
            : Stream.concat(Stream.of(type), classLoaderSource.subclasses(type))
                .collect(Collectors.toCollection(TreeSet::new)))
        .stream();
  }

  /**
   * A String gives one element and a String[] gives its elements. Anything else, including null
   * (since instanceof is false for null), gives an empty stream.
   */
  private static Stream<String> asStringStream(final Object o) {
    return o instanceof String
        ? Collections.singletonList((String) o).stream()
        : o instanceof String[]
            ? Arrays.stream((String[]) o).collect(Collectors.toList()).stream()
            : Collections.<String>emptyList().stream();
  }
}
