/*
 * Models the JVM binary arithmetic, bitwise, shift and compare opcodes, one enum constant per
 * opcode, for symbolic analysis. Each constant's apply folds two boxed constants the way the JVM
 * would. buildAbstractValue splits each operand's provenances into constants and non-constants. It
 * folds every constant pair through apply and wraps every other pair in a BinaryOpValue that
 * records this operation, charging one budget unit for each item it produces. provenances
 * delegates to buildAbstractValue, while effects always returns the empty set.
 */
package com.zalviren.symbolic.opcodes;

import com.zalviren.analysis.constraints.AnalysisState;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.analysis.symbolic.constraints.provenance.BinaryOpValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;

/** All arithmetic operator opcodes. */
public enum ArithmeticOp implements Operation, BiFunction<Object, Object, Object> {
  /**
   * Integer arithmetic wraps on overflow as it does on the JVM, so IADD on Integer.MAX_VALUE and 1
   * folds to Integer.MIN_VALUE. Both operands must be boxed Integer values, or the cast throws
   * ClassCastException.
   */
  IADD(Opcodes.IADD) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) + ((Integer) j);
    }
  },
  ISUB(Opcodes.ISUB) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) - ((Integer) j);
    }
  },
  IMUL(Opcodes.IMUL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) * ((Integer) j);
    }
  },
  IDIV(Opcodes.IDIV) {
    @Override
    public final Object apply(Object i, Object j) {
      // In Java, integer division by zero throws ArithmeticException, so a zero divisor yields
      // null here instead. Otherwise the quotient truncates toward zero, so -7 / 2 gives -3.
      if ((Integer) j == 0) {
        return null;
      }
      return ((Integer) i) / ((Integer) j);
    }
  },
  IREM(Opcodes.IREM) {
    @Override
    public final Object apply(Object i, Object j) {
      // Uses the same zero-divisor guard as IDIV. The remainder keeps the sign of the dividend, so
      // -7 % 2 gives -1.
      if ((Integer) j == 0) {
        return null;
      }
      return ((Integer) i) % ((Integer) j);
    }
  },
  IOR(Opcodes.IOR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) | ((Integer) j);
    }
  },
  IAND(Opcodes.IAND) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) & ((Integer) j);
    }
  },
  IXOR(Opcodes.IXOR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) ^ ((Integer) j);
    }
  },
  /**
   * Java masks an int shift count to its low five bits, as the JVM does, so 1 << 33 folds to 2.
   */
  ISHL(Opcodes.ISHL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) << ((Integer) j);
    }
  },
  ISHR(Opcodes.ISHR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) >> ((Integer) j);
    }
  },
  IUSHR(Opcodes.IUSHR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Integer) i) >>> ((Integer) j);
    }
  },
  LADD(Opcodes.LADD) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) + ((Long) j);
    }
  },
  LSUB(Opcodes.LSUB) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) - ((Long) j);
    }
  },
  LMUL(Opcodes.LMUL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) * ((Long) j);
    }
  },
  LDIV(Opcodes.LDIV) {
    @Override
    public final Object apply(Object i, Object j) {
      // Long division by zero also throws, so a zero divisor yields null, as in IDIV.
      if ((Long) j == 0) {
        return null;
      }
      return ((Long) i) / ((Long) j);
    }
  },
  LREM(Opcodes.LREM) {
    @Override
    public final Object apply(Object i, Object j) {
      if ((Long) j == 0) {
        return null;
      }
      return ((Long) i) % ((Long) j);
    }
  },
  LOR(Opcodes.LOR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) | ((Long) j);
    }
  },
  LAND(Opcodes.LAND) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) & ((Long) j);
    }
  },
  LXOR(Opcodes.LXOR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) ^ ((Long) j);
    }
  },
  /**
   * The shift count is cast to Integer rather than Long because the JVM shift count for a long is
   * an int. Java masks it to six bits, so 1L << 65 gives 2L.
   */
  LSHL(Opcodes.LSHL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) << ((Integer) j);
    }
  },
  LSHR(Opcodes.LSHR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) >> ((Integer) j);
    }
  },
  LUSHR(Opcodes.LUSHR) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Long) i) >>> ((Integer) j);
    }
  },
  FADD(Opcodes.FADD) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Float) i) + ((Float) j);
    }
  },
  FSUB(Opcodes.FSUB) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Float) i) - ((Float) j);
    }
  },
  FMUL(Opcodes.FMUL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Float) i) * ((Float) j);
    }
  },
  /**
   * Float division needs no zero guard, because IEEE arithmetic gives Infinity or NaN: 1f / 0f
   * folds to Infinity and 0f / 0f folds to NaN.
   */
  FDIV(Opcodes.FDIV) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Float) i) / ((Float) j);
    }
  },
  /**
   * A float remainder by zero is NaN rather than an exception.
   */
  FREM(Opcodes.FREM) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Float) i) % ((Float) j);
    }
  },
  DADD(Opcodes.DADD) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Double) i) + ((Double) j);
    }
  },
  DSUB(Opcodes.DSUB) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Double) i) - ((Double) j);
    }
  },
  DMUL(Opcodes.DMUL) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Double) i) * ((Double) j);
    }
  },
  DDIV(Opcodes.DDIV) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Double) i) / ((Double) j);
    }
  },
  DREM(Opcodes.DREM) {
    @Override
    public final Object apply(Object i, Object j) {
      return ((Double) i) % ((Double) j);
    }
  },
  /**
   * The five compare opcodes fold nothing: apply returns null for any operands instead of a -1, 0
   * or 1 result.
   */
  LCMP(Opcodes.LCMP) {
    @Override
    public final Object apply(Object i, Object j) {
      return null;
    }
  },
  FCMPL(Opcodes.FCMPL) {
    @Override
    public final Object apply(Object i, Object j) {
      return null;
    }
  },
  FCMPG(Opcodes.FCMPG) {
    @Override
    public final Object apply(Object i, Object j) {
      return null;
    }
  },
  DCMPL(Opcodes.DCMPL) {
    @Override
    public final Object apply(Object i, Object j) {
      return null;
    }
  },
  DCMPG(Opcodes.DCMPG) {
    @Override
    public final Object apply(Object i, Object j) {
      return null;
    }
  };

  /**
   * Holds the JVM opcode for this constant. getOpcodes reports it, and buildAbstractValue checks
   * it to tell the compare opcodes from operations that produce a value.
   */
  public final int opcode;

  ArithmeticOp(int opcode) {
    this.opcode = opcode;
  }

  @SuppressWarnings("unchecked")
  public ProvenanceValue buildAbstractValue(ProvenanceValue a, ProvenanceValue b, Budget budget) {
    // LinkedHashSets keep insertion order and drop duplicates, so equal constants or provenances
    // on one side are paired only once and output order follows operand order.
    Set<Provenance> leftNonConstants = new LinkedHashSet<>();
    Set<Provenance> rightNonConstants = new LinkedHashSet<>();
    Set<Object> leftConstants = new LinkedHashSet<>();
    Set<Object> rightConstants = new LinkedHashSet<>();

    // Whether a left provenance is a ConstantExpression decides whether its pairs can be folded.
    for (Provenance leftProvenance : a.provenances) {
      if (leftProvenance instanceof ConstantExpression) {
        leftConstants.add(((ConstantExpression) leftProvenance).value);
      } else {
        leftNonConstants.add(leftProvenance);
      }
    }

    for (Provenance rightProvenance : b.provenances) {
      if (rightProvenance instanceof ConstantExpression) {
        rightConstants.add(((ConstantExpression) rightProvenance).value);
      } else {
        rightNonConstants.add(rightProvenance);
      }
    }

    // Pairs of constants are evaluated directly; any pair with a non-constant stays symbolic.
    Set<Provenance> results =
        leftConstants.stream()
            .flatMap(
                leftConstant ->
                    rightConstants.stream()
                        .map(rightConstant -> this.apply(leftConstant, rightConstant)))
            .map(ConstantExpression::new)
            .peek(constant -> budget.consume())
            .collect(CollectorUtils.toLinkedHashSet());

    // Each non-constant left provenance is paired with every right provenance, constant or not, so
    // the step below only needs constant-left, non-constant-right pairs. For IADD with a = {2, x}
    // and b = {3, y}, folding gives 5, this step gives x+3 and x+y, and the next gives 2+y,
    // charging four units in all.
    leftNonConstants.stream()
        .flatMap(
            leftProvenance ->
                b.provenances.stream()
                    .map(rightProvenance -> new BinaryOpValue(leftProvenance, rightProvenance, this)))
        .peek(value -> budget.consume())
        .forEach(results::add);

    // The raw left constant is re-wrapped in a new ConstantExpression. Budget is charged in peek
    // before each add, so a value already in results still costs a unit; for example, folding {1,
    // 2} + {2, 1} gives 3 twice but keeps it once.
    leftConstants.stream()
        .flatMap(
            leftConstant ->
                rightNonConstants.stream()
                    .map(
                        rightProvenance -> new BinaryOpValue(new ConstantExpression(leftConstant), rightProvenance, this)))
        .peek(value -> budget.consume())
        .forEach(results::add);
    // The word size comes from the left operand, since a long shift has a long left and an int
    // right; comparisons always yield a single-word int. The combined set is passed through the
    // provenance limit.
    return new ProvenanceValue(
        a.doubleWord && (opcode < Opcodes.LCMP || opcode > Opcodes.DCMPG),
        AnalysisState.limitProvenances(results));
  }

  /**
   * The instruction node is not used; the result depends only on the two operand values.
   */
  @Override
  public ProvenanceValue provenances(
      AbstractInsnNode node, ProvenanceValue a, ProvenanceValue b, Budget budget) {
    return buildAbstractValue(a, b, budget);
  }

  /**
   * The immutable empty set from Collections.emptySet is returned, so callers cannot add to it.
   */
  @Override
  public Set<Effect> effects(
      AbstractInsnNode node, ProvenanceValue a, ProvenanceValue b, Budget budget) {
    return Collections.emptySet();
  }

  /**
   * A new one-element array is built on every call.
   */
  @Override
  public int[] getOpcodes() {
    return new int[] {this.opcode};
  }
}
