/*
 * Assigns every method of one class a MethodTestability, trying rules in a fixed order where the
 * first match wins. classifyMethods first asks findPrivateMembers to split private methods into
 * possibly reached and never invoked, then walks classNode.methods checking synthetic and excluded
 * methods, the private sets, local or anonymous classes, members of abstract types, and finally
 * body detectors for trivial constructors, getters, setters, toString, framework callbacks, main,
 * empty bodies and Builder constructors. Anything left is ShouldBeTested. isVisibleOverride reuses
 * the same static helpers to judge a method against another class scope.
 */
package com.zalviren.analysis.testability;

import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.accessors.SimpleAccessorChecker;
import com.zalviren.analysis.boxing.EmptyConstructorVisitor;
import com.zalviren.callgraph.InvocationCollector;
import com.zalviren.analysis.getters.TrivialGetterDetector;
import com.zalviren.analysis.hierarchy.CallbackSpec;
import com.zalviren.mapping.MappedTarget.MemberSets;
import com.zalviren.analysis.classinfo.strings.TrivialToStringDetector;
import com.zalviren.classinfo.visibility.OuterClassInfo;
import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Walks through a class node and records the purpose of every method in it.
 */
public class MethodClassifier {
  static {
    LogSupport.getLogger(MethodClassifier.class);
  }

  /**
   * Used to build MethodSignature values and passed to the body detectors; it is not read from
   * classNode.
   */
  private String className;
  private ClassNode classNode;

  /**
   * @param clazz classNode under test
   */
  public MethodClassifier(String className, ClassNode clazz) {
    this.className = className;
    this.classNode = clazz;
  }

  /**
   * Produce the testability associated with every method of the class.
   *
   * @return testability of each method
   */
  public final Map<NameAndDescriptor, MethodTestability> classifyMethods() {
    // memberSets.methods gets private methods that may run, memberSets.fields the private ones
    // never invoked.
    MemberSets memberSets = findPrivateMembers(className, classNode);
    // Insertion order follows classNode.methods.
    Map<NameAndDescriptor, MethodTestability> map = new LinkedHashMap<>();

    // ASM sets outerClass from the EnclosingMethod attribute, which only local and anonymous
    // classes carry, so member classes are not treated as nested here.
    boolean nested = classNode.outerClass != null;
    for (MethodNode m : classNode.methods) {
      NameAndDescriptor nameAndDesc = NameAndDescriptor.create(m.name, m.desc);
      MethodTestability testability;
      // A synthetic method whose name and descriptor are already in the map falls through to the
      // later rules.
      if (isSynthetic(m) && !map.containsKey(nameAndDesc)) {
        testability = MethodTestability.SyntheticMethod;
      } else if (isStaticInitializer(m)
          || ClassExclusions.isExcluded(m.name)
          || isEnumValuesOrValueOf(m, classNode)) {
        testability = MethodTestability.SyntheticMethod;
      } else if (memberSets.methods.contains(nameAndDesc)) {
        testability = MethodTestability.PrivateMethod;
      } else if (memberSets.fields.contains(nameAndDesc)) {
        testability = MethodTestability.DeadPrivateMethod;
      } else if (nested) {
        testability = MethodTestability.AnonInnerClass;
      } else if (isOverridableNonAbstract(nameAndDesc, classNode.access, m.access)) {
        testability = MethodTestability.NonAbstractMethodInAbstractClass;
      } else if (isAbstractMember(nameAndDesc, classNode.access, m.access)) {
        testability = MethodTestability.AbstractOrInterfaceMethod;
      } else {
        boolean emptyConstructor = false;
        // Only the no-argument constructor is scanned; other constructors can still match the
        // Builder rule below.
        if (m.name.equals("<init>") && m.desc.equals("()V")) {
          EmptyConstructorVisitor emptyConstructorVisitor = new EmptyConstructorVisitor();
          m.accept(emptyConstructorVisitor);
          emptyConstructor = emptyConstructorVisitor.isEmptyConstructor();
        }
        if (emptyConstructor) {
          testability = MethodTestability.TrivialConstructor;
        } else if (TrivialGetterDetector.isTrivialGetter(m, className)) {
          testability = MethodTestability.TrivialGetter;
        } else if (SimpleAccessorChecker.isSimpleAccessor(m, className)) {
          testability = MethodTestability.TrivialSetter;
        } else if (nameAndDesc.name.equals("toString")
                   && nameAndDesc.descriptor.equals("()Ljava/lang/String;")
                   && (m.access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC
                   && TrivialToStringDetector.isTrivialToString(m, className)) {
          testability = MethodTestability.OtherTrivialMethod;
        } else if (CallbackSpec.isFrameworkCallback(m, classNode)) {
          testability = MethodTestability.FrameworkConfigCallback;
        } else if (nameAndDesc.name.equals("main")
            && nameAndDesc.descriptor.equals("([Ljava/lang/String;)V")
            && (m.access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC
            && (m.access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC) {
          testability = MethodTestability.MainMethod;
        } else if (isEmptyBody(m)) {
          testability = MethodTestability.EmptyMethod;
        // Constructors whose only argument is a nested Builder type
        } else if (hasBuilderOnlyArguments(classNode, nameAndDesc)) {
          testability = MethodTestability.TrivialConstructor;
        } else {
          testability = MethodTestability.ShouldBeTested;
        }
      }
      map.put(nameAndDesc, testability);
    }
    return map;
  }

  /**
   * Splits the private methods into those that may be reached and those that are never invoked.
   */
  private static MemberSets findPrivateMembers(String className, ClassNode classNode) {
    MemberSets memberSets = new MemberSets();
    // first holds the signatures invoked inside the class; second, when true, stops any method
    // from being marked dead.
    Pair<Set<MethodSignature>, Boolean> invocations =
        InvocationCollector.collectFromClass(classNode);
    OuterClassInfo outerClassInfo = OuterClassInfo.fromClass(classNode);
    for (MethodNode m : classNode.methods) {
      // Does not depend on m, so it is the same on every pass.
      boolean privateClass = (outerClassInfo.accessFlags & Opcodes.ACC_PRIVATE) != 0;
      boolean privateMethod = (m.access & Opcodes.ACC_PRIVATE) != 0;
      // In a non-private class only private methods are recorded; in a private class every method
      // is.
      if (!privateClass && !privateMethod) {
        continue;
      }
      MethodSignature signature = MethodSignature.of(className, m.name, m.desc);
      // Serialization hooks are called by the runtime, not by the class itself
      boolean serializationMethod =
          "writeObject".equals(signature.methodName)
                  && "(Ljava/io/ObjectOutputStream;)V".equals(signature.descriptor)
              || "readObject".equals(signature.methodName)
                  && "(Ljava/io/ObjectInputStream;)V".equals(signature.descriptor)
              || "readObjectNoData".equals(signature.methodName) && "()V".equals(signature.descriptor)
              || "writeReplace".equals(signature.methodName)
                  && "()Ljava/lang/Object;".equals(signature.descriptor)
              || "readResolve".equals(signature.methodName)
                  && "()Ljava/lang/Object;".equals(signature.descriptor);
      boolean invocationsIncomplete = invocations.second;
      boolean hasInnerClasses = !classNode.innerClasses.isEmpty();
      NameAndDescriptor nameAndDesc = signature.toNameAndDescriptor();
      // Dead only if the method is private, no serialization hook, absent from the invocation set,
      // that set is not flagged, and the class lists no inner classes; an uncalled private helper
      // in a class with any InnerClasses entry stays in methods.
      if (privateMethod
          && !serializationMethod
          && !invocations.first.contains(signature)
          && !invocationsIncomplete
          && !hasInnerClasses) {
        memberSets.fields.add(nameAndDesc);
        continue;
      }
      memberSets.methods.add(nameAndDesc);
    }
    return memberSets;
  }

  /**
   * Looks only at the first InnerClasses entry whose simple name ends in Builder, skipping
   * anonymous entries with null innerName; that list can include nested classes the class merely
   * refers to.
   */
  private static boolean hasBuilderOnlyArguments(ClassNode cn, NameAndDescriptor nameAndDesc) {
    boolean result = false;
    if (cn.innerClasses != null && !cn.innerClasses.isEmpty()) {
      Optional<InnerClassNode> builder =
        cn.innerClasses
          .stream()
          .filter(
            inner -> (inner.innerName != null && inner.innerName.endsWith("Builder")))
          .findFirst();
      result = builder
                 .filter(inner -> nameAndDesc.isConstructor()
                     && nameAndDesc.descriptor.equals("(L" + inner.name + ";)V"))
                 .isPresent();
    }
    return result;
  }

  private static boolean isStaticInitializer(MethodNode methodNode) {
    return methodNode.name.equals("<clinit>");
  }

  private static boolean isSynthetic(MethodNode methodNode) {
    return (methodNode.access & Opcodes.ACC_SYNTHETIC) != 0;
  }

  /**
   * Return types are not checked: a static valueOf(String) in an enum matches whatever it returns,
   * while valueOf(Class, String) does not.
   */
  private static boolean isEnumValuesOrValueOf(MethodNode m, ClassNode cn) {
    boolean isEnum = (cn.access & Opcodes.ACC_ENUM) != 0;
    boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
    Type mType = Type.getType(m.desc);

    Type[] params = mType.getArgumentTypes();
    boolean isValues = m.name.equals("values") && params.length == 0;
    boolean isValueOf =
        m.name.equals("valueOf")
            && params.length == 1
            && params[0].equals(Type.getType(String.class));

    return isEnum && isStatic && (isValues || isValueOf);
  }

  /**
   * Rejects the method when the scope has no outer class or is private, or the method is private,
   * an initialiser, excluded, an enum helper or synthetic; in an abstract or interface scope
   * abstract methods and constructors are also rejected, while in a concrete scope the last test
   * always passes.
   */
  public static boolean isVisibleOverride(InnerClassNode2 scope, MethodNode targetMethod) {
    return !scope.noOuterClass
        && !Modifier.isPrivate(scope.access)
        && !Modifier.isPrivate(targetMethod.access)
        && !isStaticInitializer(targetMethod)
        && !ClassExclusions.isExcluded(targetMethod.name)
        && !isEnumValuesOrValueOf(targetMethod, scope)
        && !isSynthetic(targetMethod)
        && (isOverridableNonAbstract(
                NameAndDescriptor.create(targetMethod.name, targetMethod.desc),
                scope.access,
                targetMethod.access)
            || !isAbstractMember(
                NameAndDescriptor.create(targetMethod.name, targetMethod.desc),
                scope.access,
                targetMethod.access));
  }

  /**
   * Example: tpAccess ACC_ABSTRACT with method access ACC_PUBLIC gives true; adding ACC_STATIC, or
   * a type with neither ACC_ABSTRACT nor ACC_INTERFACE, gives false.
   */
  private static boolean isOverridableNonAbstract(NameAndDescriptor method, int tpAccess, int access) {
    return !method.isConstructor()
        && !method.isStaticInitializer()
        && (tpAccess & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0
        && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) == 0;
  }

  /**
   * Outside abstract classes and interfaces this is always false; inside them abstract methods,
   * constructors and <clinit> count.
   */
  private static boolean isAbstractMember(NameAndDescriptor method, int tpAccess, int access) {
    return (tpAccess & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0
        ? (access & Opcodes.ACC_ABSTRACT) != 0
            || method.isConstructor()
            || method.isStaticInitializer()
        : false;
  }

  private static boolean isEmptyBody(MethodNode method) {
    // Only the first real instruction decides: a body that is just RETURN is empty, while return 0
    // starts with ICONST_0 and is not.
    for (AbstractInsnNode instruction : method.instructions) {
      int opcode = instruction.getOpcode();
      if (opcode == Opcodes.RETURN) {
        return true;
      } else if (opcode != -1) {
        // labels, line numbers and frames have no opcode
        return false;
      }
    }
    // A method with no real instructions, such as a native one, also counts as empty.
    return true;
  }
}
