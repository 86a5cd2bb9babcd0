package com.zalviren.analysis.hierarchy;

import com.zalviren.engine.ClosureCollector;
import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.HierarchySpliterator;
import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.analysis.testability.MethodTestability;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Pushes down inherited interface methods into a ClassInformation.
 *
 * This supports methods that are not (necessarily) directly implemented by the class, but that
 * would be inherited if the hierarchy was flattened.
 */
public final class InheritedMethodCollector {
  /**
   * Base type and test annotation both come from the default strategy.
   */
  private static final ScanStrategy strategy;

  static {
    LogSupport.getLogger(InheritedMethodCollector.class);
    strategy = ScanStrategy.INSTANCE;
  }

  private ClosureCollector hierarchy;

  /** Create a new InheritedMethodCollector using the supplied hierarchy. */
  public InheritedMethodCollector(ClosureCollector hierarchy) {
    this.hierarchy = hierarchy;
  }

  /**
   * Find methods from interfaces this type implements.
   *
   * These methods might not be overridden by anything - in that case, we need to create copies of
   * them with {@link MethodTestability#ShouldBeTested}.
   */
  public final void addInterfaceMethods(
      String targetClass, ClassInformation classInformation) {
    if (!isTargetSubtype(targetClass, classInformation)) {
      return;
    }

    // Keys are dotted class names, e.g. "java.lang.Object". Object is skipped up front; it is
    // never an interface anyway.
    hierarchy.collectClosure(targetClass, classInformation)
        .entrySet()
        .stream()
        .filter(
            entry -> {
              if (Object.class.getCanonicalName().equals(entry.getKey())) {
                return false;
              }
              return true;
            })
        .filter(
            entry -> {
              return Modifier.isInterface(entry.getValue().modifiers);
            })
        .flatMap(
            entry -> {
              return entry.getValue().methods.entrySet().stream();
            })
        // See isInheritableMethod() for which methods are eligible
        .filter(nameDesc -> isInheritableMethod(nameDesc.getKey(), nameDesc.getValue().modifiers))
        // And what we do when we find one
        .forEach(
            nameDesc -> {
              // A method that a class (not an interface) implements itself keeps its own entry.
              // Otherwise put replaces any existing entry with the same name and descriptor,
              // including an abstract one the type declares itself. If several interfaces declare
              // it, the last one streamed wins. The copy forces ShouldBeTested and carries over
              // every other attribute.
              MethodInformation own = classInformation.methods.get(nameDesc.getKey());
              if (own != null
                  && !Modifier.isInterface(classInformation.modifiers)
                  && !Modifier.isAbstract(own.modifiers)) {
                return;
              }
              classInformation.methods.put(
                  nameDesc.getKey(),
                  new MethodInformation.MethodInformationBuilder()
                      .setTestability(MethodTestability.ShouldBeTested)
                      .setAdderFor(nameDesc.getValue().adderFor)
                      .setCalledMethods(nameDesc.getValue().calledMethods)
                      .setFactoryFor(nameDesc.getValue().factoryFor)
                      .setGetterFor(nameDesc.getValue().getterFor)
                      .setLocallyTrivialConstructor(nameDesc.getValue().locallyTrivialConstructor)
                      .setObserver(nameDesc.getValue().observer)
                      .setSynthetic(nameDesc.getValue().synthetic)
                      .setEmptyBody(nameDesc.getValue().emptyBody)
                      .setModifiers(nameDesc.getValue().modifiers)
                      .setSetterFor(nameDesc.getValue().setterFor)
                      .build());
            });
  }

  /**
   * Returns true if the given class is of the kind that should be checked for inherited interface
   * methods.
   */
  public final boolean isTargetSubtype(String targetClass, ClassInformation classInfo) {
    // Classes flagged annotatedNoRepositoryBean are never targets, even when their closure
    // contains the base type.
    return !classInfo.annotatedNoRepositoryBean
        && hierarchy
            .collectClosure(targetClass, classInfo)
            .containsKey(strategy.getDataRepository().getQualifiedClassName());
  }

  /**
   * Constructors, static initializers, static and private interface methods are not inherited by
   * implementing classes.
   */
  private static boolean isInheritableMethod(NameAndDescriptor method, int access) {
    return !method.isConstructor()
        && !method.isStaticInitializer()
        && !Modifier.isStatic(access)
        && !Modifier.isPrivate(access);
  }

  public static boolean hasTestAnnotation(ClassNode classNode) {
    // ASM leaves visibleAnnotations null when a class has none.
    return classNode.visibleAnnotations != null
        && classNode.visibleAnnotations
            .stream()
            .anyMatch(anno -> Type.getType(anno.desc).getClassName()
                              .equals(strategy.getNoRepositoryBean().getQualifiedClassName()));
  }

  /**
   * Stream implementations of the inherited interface methods for the argument class.
   *
   * This handles less than {@link #addInterfaceMethods} above, because it is only used to resolve
   * MethodInvocation after all the collecting and target discovery has been done.
   */
  public static Stream<NameAndDescriptor> inheritedInterfaceMethods(
      String targetClass, Function<String, Optional<InnerClassNode2>> lookup) {
    // Only a known class without NoRepositoryBean that extends Spring Data's Repository qualifies.
    Optional<InnerClassNode2> classInfo = lookup.apply(targetClass);
    if (!classInfo.isPresent() || hasTestAnnotation(classInfo.get())) {
      return Stream.empty();
    }
    // The hierarchy is streamed twice: once to test membership of the base type, once to collect
    // methods.
    boolean isSubtype =
        HierarchySpliterator.hierarchyStream(targetClass, lookup)
            .map(Pair::getFirst)
            .anyMatch(strategy.getDataRepository().getQualifiedClassName()::equals);
    if (!isSubtype) {
      return Stream.empty();
    }

    // Alright, collect all the inherited interface methods
    return HierarchySpliterator.hierarchyStream(targetClass, lookup)
        .filter(
            pair -> {
              if (Object.class.getCanonicalName().equals(pair.first)) {
                return false;
              }
              return true;
            })
        .filter(
            pair -> {
              // Types the lookup cannot resolve have an empty second and are skipped, which makes
              // the get() below safe.
              if (pair.second.isPresent()
                  && Modifier.isInterface(pair.second.get().access)) {
                return true;
              } else {
                return false;
              }
            })
        .flatMap(
            pair -> {
              return pair.second.get().methods.stream();
            })
        // map to (nameAndDescriptor, access)
        .map(
            method -> {
              // Returns each match without de-duplication, so a method declared by two interfaces
              // appears twice.
              return Pair.of(
                  NameAndDescriptor.create(method.name, method.desc),
                  method.access);
            })
        // Filter non-inheritable methods
        .filter(pair -> isInheritableMethod(pair.getFirst(), pair.getSecond()))
        // Leaving only methodInformation maps back over to nameAndDescriptor.
        .map(Pair::getFirst);
  }
}
