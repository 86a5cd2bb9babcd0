/*
 * Builds per-method facts for one bytecode class and answers questions about its supertypes and
 * constructors. analyzeMethods takes the methods a classifier returns and, for each one, gathers
 * called methods, return-type, getter, setter and adder results, observer and synthetic checks,
 * and source line numbers into a MethodInformation. Both filters are built once in the constructor
 * and reused for every method. The other methods read the ClassNode directly.
 */
package com.zalviren.classinfo;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.classinfo.MethodInformation.MethodInformationBuilder;
import com.zalviren.engine.classinfo.adders.AdderFinder;
import com.zalviren.callgraph.InvocationCollector;
import com.zalviren.analysis.boxing.TrivialConstructorChecker;
import com.zalviren.bytecode.analysis.ReturnTypeFinder;
import com.zalviren.analysis.getters.GetterFieldFinder;
import com.zalviren.accessors.AssignedFieldFinder;
import com.zalviren.sideeffects.GetterFilter;
import com.zalviren.sideeffects.PureMethodFilter;
import com.zalviren.analysis.testability.MethodClassifier;
import com.zalviren.analysis.testability.MethodTestability;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LineNumberNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Analyze a class. */
public final class ClassAnalyzer {
  private final String className;
  private final ClassNode classNode;
  /**
   * Only its isGetter check is used, to decide the observer flag.
   */
  private final GetterFilter observerChecker;
  /**
   * Only its isSynthetic check is used, for the synthetic flag.
   */
  private final PureMethodFilter syntheticChecker;

  public ClassAnalyzer(
            String className,
      ClassNode classNode,
      MethodSpecification methodSpecification,
      ClassRepository classRepository) {
    this.className = className;
    this.classNode = classNode;
    // Both filters get the same four inputs, so they see the same class and repository.
    observerChecker = new GetterFilter(className, classNode, methodSpecification, classRepository);
    syntheticChecker = new PureMethodFilter(className, classNode, methodSpecification, classRepository);
  }

  /**
   * Results are keyed by name and descriptor, and the LinkedHashMap keeps the order of
   * classNode.methods. A class with no methods, or none the classifier returned, gives an empty
   * map.
   */
  public Map<NameAndDescriptor, MethodInformation> analyzeMethods() {
    // Analyse class methods
    Map<NameAndDescriptor, MethodTestability> methodClassification =
        new MethodClassifier(ClassNames.toDottedName(className), classNode).classifyMethods();
    Map<NameAndDescriptor, MethodInformation> methodInformationBuilders = new LinkedHashMap<>();

    for (MethodNode method : classNode.methods) {
      NameAndDescriptor nameAndDescriptor = NameAndDescriptor.create(method.name, method.desc);
      // Methods the classifier did not return get no entry at all, not an entry with default
      // values.
      if (methodClassification.containsKey(nameAndDescriptor)) {
        MethodTestability testability = methodClassification.get(nameAndDescriptor);
        Pair<Set<MethodSignature>, Boolean> calls =
            InvocationCollector.collectFromMethod(method, classNode);
        // The second value of the pair is the indirect self-call flag; the first is the set of
        // called methods stored below.
        Boolean indirectSelfCall = calls.second;

        MethodInformationBuilder builder = new MethodInformationBuilder();
        builder.setModifiers(method.access);
        builder.setTestability(testability);
        // The && short-circuits, so the trivial-constructor checker is not called once an indirect
        // self call is found, and such a method is never marked trivial.
        builder.setLocallyTrivialConstructor(
            !indirectSelfCall && TrivialConstructorChecker.isLocallyTrivialConstructor(method, classNode));
        builder.setFactoryFor(ReturnTypeFinder.findReturnType(method, className));
        Optional<String> returnedField = GetterFieldFinder.findReturnedField(method, className);
        builder.setGetterFor(returnedField);
        // A method that returns a field counts as an observer without asking the filter; otherwise
        // the filter decides.
        builder.setObserver(returnedField.isPresent() || observerChecker.isGetter(method));
        builder.setSynthetic(syntheticChecker.isSynthetic(method));
        builder.setSetterFor(AssignedFieldFinder.findAssignedField(method, className));
        builder.setAdderFor(AdderFinder.findAddedField(method, className));
        builder.setCalledMethods(calls.first);
        // LineNumberNode entries are added in instruction order and repeats are kept. A method
        // without any leaves the builder's list null.
        method.instructions.forEach(
            insn -> {
              if (insn instanceof LineNumberNode) {
                builder.addLineNumber(((LineNumberNode) insn).line);
              }
            });

        methodInformationBuilders.put(nameAndDescriptor, builder.build());
      }
    }

    return methodInformationBuilders;
  }

  public Collection<String> getParentNames() {
    return Stream.concat(
            Stream.of(classNode.superName).filter(Objects::nonNull), classNode.interfaces.stream())
        .map(ClassNames::toDottedName)
            .collect(Collectors.toList());
  }

  /**
   * True when at least one constructor has the public flag.
   */
  public boolean hasPublicConstructor() {
    return classNode.methods.stream()
        .anyMatch(
            methodNode ->
                methodNode.name.equals("<init>") && Modifier.isPublic(methodNode.access));
  }

  /**
   * Any constructor that is neither public nor private counts, so a protected constructor also
   * makes this true.
   */
  public boolean hasPackageConstructor() {
    return classNode.methods.stream()
        .anyMatch(
            methodNode ->
                methodNode.name.equals("<init>")
                    && !Modifier.isPublic(methodNode.access)
                    && !Modifier.isPrivate(methodNode.access));
  }
}
