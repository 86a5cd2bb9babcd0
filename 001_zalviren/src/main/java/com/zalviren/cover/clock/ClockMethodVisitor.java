/*
 * Rewrites calls listed in ClockMethods into static calls on InjectedClockRuntime, using the
 * mapped runtime name. Static calls keep their descriptor. Instance calls take the receiver as a
 * leading parameter. Constructor calls become factories that return the owner type. As an
 * AnalyzerAdapter, this class keeps a simulated operand stack in this.stack, which it uses to
 * leave super and this constructor calls alone.
 */
package com.zalviren.cover.clock;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.AnalyzerAdapter;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public final class ClockMethodVisitor extends AnalyzerAdapter {
  public ClockMethodVisitor(
      final String owner,
      final int access,
      final String name,
      final String descriptor,
      final MethodVisitor methodVisitor) {
    super(Opcodes.ASM9, owner, access, name, descriptor, methodVisitor);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String methodName, String signature, boolean isInterface) {
    MethodSignature methodSignature = MethodSignature.of(ClassNames.toDottedName(owner), methodName, signature);
    Optional<String> runtimeName = ClockMethods.findRuntimeName(methodSignature);
    // getArgumentsAndReturnSizes() >>> 2 is the argument size plus one for the receiver, so
    // stack.size() minus it is the receiver's slot. For example, with <init>(Ljava/lang/String;)V
    // and stack [u, u, s], 3 - 2 = 1, which is the DUP copy. A negative slot, or
    // UNINITIALIZED_THIS in that slot, keeps the original call.
    if (runtimeName.isPresent()) {
      // Constructor calls on an uninitialized 'this' (super/this calls) are left untouched
      if (!(opcode == Opcodes.INVOKESPECIAL
              && methodSignature.isConstructor()
              && (this.stack.size() - (Type.getMethodType(methodSignature.descriptor).getArgumentsAndReturnSizes() >>> 2) < 0
                  || this.stack.get(this.stack.size() - (Type.getMethodType(methodSignature.descriptor).getArgumentsAndReturnSizes() >>> 2)) == Opcodes.UNINITIALIZED_THIS))) {
        if (opcode == Opcodes.INVOKESTATIC) {
          super.visitMethodInsn(
              Opcodes.INVOKESTATIC,
              "com/zalviren/cover/agent/InjectedClockRuntime",
              runtimeName.get(),
              signature,
              false);
          return;
        }
        if (methodSignature.isConstructor()) {
          Type methodType = Type.getMethodType(signature);
          Type factoryType =
              Type.getMethodType(Type.getObjectType(owner), methodType.getArgumentTypes());
          super.visitMethodInsn(
              Opcodes.INVOKESTATIC,
              "com/zalviren/cover/agent/InjectedClockRuntime",
              runtimeName.get(),
              factoryType.getDescriptor(),
              false);
          // The factory leaves [u, u, r]. SWAP, POP, SWAP, POP then give [u, r], [r, u] and
          // finally [r], dropping both the NEW and DUP references.
          super.visitInsn(Opcodes.SWAP);
          super.visitInsn(Opcodes.POP);
          super.visitInsn(Opcodes.SWAP);
          super.visitInsn(Opcodes.POP);
          return;
        }
        // The receiver already lies below the arguments, so making the owner type the first
        // parameter consumes it where it sits.
        Type instanceCallType = Type.getMethodType(signature);
        Type[] typeArr =
            Stream.concat(
                    Stream.of(Type.getObjectType(owner)),
                    Arrays.stream(instanceCallType.getArgumentTypes()))
                .toArray(i -> new Type[i]);
        Type staticCallType = Type.getMethodType(instanceCallType.getReturnType(), typeArr);
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            "com/zalviren/cover/agent/InjectedClockRuntime",
            runtimeName.get(),
            staticCallType.getDescriptor(),
            false);
        return;
      }
    }
    super.visitMethodInsn(opcode, owner, methodName, signature, isInterface);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // Leaves room for the factory result, since a no-argument constructor grows the stack from [u,
    // u] to [u, u, r] before the pops.
    super.visitMaxs(maxStack + 1, maxLocals);
  }
}
