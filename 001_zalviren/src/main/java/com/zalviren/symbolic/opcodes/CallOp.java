/*
 * Models the JVM instructions that take an argument list: array creation with several dimensions,
 * the four method-invocation opcodes, and invokedynamic. Each constant computes the value an
 * instruction pushes and the effect constraints it records from the argument values. INVOKE first
 * asks LibraryMethodModels for a model of the target method and otherwise builds one generic entry
 * for each combination of argument provenances that argumentStream yields. The enum-level methods
 * supply the defaults of no effects and a null result. numberOfArguments says how many argument
 * values an instruction takes, counting the receiver where there is one.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_GETFIELD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_GETSTATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_INVOKEINTERFACE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_INVOKESPECIAL;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_INVOKESTATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_INVOKEVIRTUAL;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_PUTFIELD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.H_PUTSTATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.INVOKESTATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.analysis.engine.provenance.model.method.library.LibraryMethodModels;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.constraints.InvokeDynamicConstraint;
import com.zalviren.symbolic.constraints.MethodCallConstraint;
import com.zalviren.analysis.symbolic.constraints.provenance.ArgumentList;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeDynamicValue;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.NewArrayValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.a.a.c.graph.AbstractValueGenerator;
import com.zalviren.provenance.ProvenanceInterpreter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** All call operator opcodes. */
public enum CallOp implements Opcode, EffectHandlers.EffectHandler {
  /**
   * The argument values are ignored: the result is a single NewArrayValue built from the node
   * alone and flagged single-word.
   */
  MULTIANEWARRAY(Opcodes.MULTIANEWARRAY) {
    @Override
    public final ProvenanceValue provenances(
        AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
      return new ProvenanceValue(false, new NewArrayValue(node));
    }

    @Override
    public final int numberOfArguments(AbstractInsnNode node) {
      return 0;
    }
  },
  /**
   * One constant handles all four invoke opcodes, and its methods read the node's own opcode where
   * static and instance calls differ.
   */
  INVOKE(INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC, INVOKEINTERFACE) {
    @Override
    public final Set<Effect> effects(
        AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
      Set<Effect> effects = new LinkedHashSet<>();
      MethodInsnNode methodNode = (MethodInsnNode) node;

      // The owner is an internal name such as java/lang/String and is converted to dotted form for
      // the signature.
      MethodSignature signature =
          MethodSignature.of(
              ClassNames.toDottedName(methodNode.owner), methodNode.name, methodNode.desc);
      boolean isStatic = methodNode.getOpcode() == INVOKESTATIC;

      // A matching library model replaces the generic constraints entirely, and its set is
      // returned as is.
      Optional<Set<Effect>> modelledEffects =
          LibraryMethodModels.findEffects(signature, argumentValues, budget);
      if (modelledEffects.isPresent()) {
        return modelledEffects.get();
      }

      // Otherwise one MethodCallConstraint is added for each combination of argument provenances,
      // charging one budget unit each; a receiver with 2 provenances and one argument with 3
      // yields 6 constraints.
      argumentStream(argumentValues, budget)
          .forEach(
              arguments -> {
                budget.consume();
                effects.add(new MethodCallConstraint(signature, isStatic, arguments));
              });
      return effects;
    }

    @Override
    public final ProvenanceValue provenances(
        AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
      MethodInsnNode methodNode = (MethodInsnNode) node;

      Type resultType = Type.getMethodType(methodNode.desc).getReturnType();
      MethodSignature signature =
          MethodSignature.of(
              ClassNames.toDottedName(methodNode.owner), methodNode.name, methodNode.desc);

      // A void method pushes no value, so null is returned before any library model is consulted.
      if (resultType.getSort() == Type.VOID) {
        return null;
      }

      Optional<ProvenanceValue> modelledProvenances =
          LibraryMethodModels.findProvenances(signature, argumentValues, budget);
      if (modelledProvenances.isPresent()) {
        return modelledProvenances.get();
      }

      // In the generic fallback, one InvokeExpression is built for each argument combination. The
      // budget is charged inside map, so charges happen as the stream is traversed.
      return new ProvenanceValue(
          resultType,
          argumentStream(argumentValues, budget)
              .map(
                  parameters -> {
                    budget.consume();
                    return new InvokeExpression(signature, parameters);
                  }));
    }

    @Override
    public final int numberOfArguments(AbstractInsnNode node) {
      // The receiver counts as an argument except for INVOKESTATIC, so INVOKEVIRTUAL with
      // descriptor (ILjava/lang/String;)V gives 1 + 2 = 3.
      return (node.getOpcode() == INVOKESTATIC ? 0 : 1)
          + Type.getArgumentTypes(((MethodInsnNode) node).desc).length;
    }
  },
  INVOKEDYNAMIC(Opcodes.INVOKEDYNAMIC) {

    @Override
    public final ProvenanceValue provenances(
        AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
      InvokeDynamicInsnNode invokeDynamicNode = (InvokeDynamicInsnNode) node;
      // For call sites bootstrapped by the lambda metafactory, bsmArgs[1] is the implementation
      // method handle, following the LambdaMetafactory bootstrap argument order.
      if (ProvenanceInterpreter.LAMBDA_METAFACTORY_NAME.equals(invokeDynamicNode.bsm.getOwner())) {
        Handle target = (Handle) invokeDynamicNode.bsmArgs[1];
        // Method handle kinds yield an ArgumentList that pairs the target signature with each
        // combination of captured arguments. Field handle kinds break out, and kinds with no case
        // also fall through to the generic path below.
        switch (target.getTag()) {
          case H_INVOKESTATIC:
          case H_INVOKEVIRTUAL:
          case H_INVOKESPECIAL:
          case H_INVOKEINTERFACE:
            MethodSignature signature =
                MethodSignature.of(
                    ClassNames.toDottedName(target.getOwner()), target.getName(), target.getDesc());
            return new ProvenanceValue(
                false,
                argumentStream(argumentValues, budget)
                    .map(arguments -> (Provenance) new ArgumentList(signature, arguments))
                    .collect(CollectorUtils.toLinkedHashSet()));
          case H_GETFIELD:
          case H_PUTFIELD:
          case H_GETSTATIC:
          case H_PUTSTATIC:
            break;
        }
      }
      // On the generic path, a void call site gives null; any other call site gives one
      // InvokeDynamicValue for each argument combination.
      Type resultType = Type.getMethodType(invokeDynamicNode.desc).getReturnType();
      if (resultType.getSort() == Type.VOID) {
        return null;
      }
      return new ProvenanceValue(
          resultType,
          argumentStream(argumentValues, budget)
              .map(parameters -> (Provenance) new InvokeDynamicValue(invokeDynamicNode, parameters)));
    }

    @Override
    public final Set<Effect> effects(
        AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {

      InvokeDynamicInsnNode invokeDynamicNode = (InvokeDynamicInsnNode) node;
      // Lambda-metafactory call sites record no effects; any other call site gets one
      // InvokeDynamicConstraint for each argument combination.
      if (ProvenanceInterpreter.LAMBDA_METAFACTORY_NAME.equals(invokeDynamicNode.bsm.getOwner())) {
        return Collections.emptySet();
      }

      Set<Effect> effects = new LinkedHashSet<>();
      argumentStream(argumentValues, budget)
          .forEach(
              arguments ->
                  effects.add(new InvokeDynamicConstraint(invokeDynamicNode, arguments)));
      return effects;
    }

    @Override
    public final int numberOfArguments(AbstractInsnNode node) {
      // There is no receiver here, because the call-site descriptor lists every argument taken
      // from the stack.
      return Type.getArgumentTypes(((InvokeDynamicInsnNode) node).desc).length;
    }
  };

  /**
   * Lists the opcodes this constant handles; INVOKE holds four of them.
   */
  public final int[] opcodes;

  CallOp(int... opcodes) {
    this.opcodes = opcodes;
  }

  /**
   * This is the default for constants that do not override it: an immutable empty set, meaning no
   * effects.
   */
  @Override
  public Set<Effect> effects(
      AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
    return Collections.emptySet();
  }

  public ProvenanceValue provenances(
      AbstractInsnNode node, List<? extends ProvenanceValue> argumentValues, Budget budget) {
    return null;
  }

  /**
   * The provenance sets are collected in argument order, so each list produced holds one
   * provenance per argument in that same order.
   */
  public Stream<List<? extends Provenance>> argumentStream(
      List<? extends ProvenanceValue> argumentValues, Budget budget) {
    return AbstractValueGenerator.cartesianProduct(
        argumentValues.stream()
            .map(argumentValue -> argumentValue.provenances)
            .collect(Collectors.toList()),
        -1);
  }

  @Override
  public int[] getOpcodes() {
    return this.opcodes;
  }
}
