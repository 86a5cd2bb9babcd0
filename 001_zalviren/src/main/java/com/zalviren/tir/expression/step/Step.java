package com.zalviren.tir.expression.step;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.model.step.NumberedStep;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One step of a TIR: an expression or statement of the test, with its kind, its static type and a
 * reference that names its value. Operands are other steps, listed by children().
 */
public abstract class Step implements NumberedStep {
  /** Source of the references; every step gets a fresh one. */
  private static final AtomicLong REFERENCES = new AtomicLong();

  protected final StepKind kind;
  protected TypeDescriptor2 type;
  /** Unique name of the step's value, such as "s12". */
  private String reference;
  /** Name shown for the step in reports; the reference when none is set. */
  private String label;
  /** The number of the reference: the order in which the steps were made. */
  private Position position;

  private boolean used;

  protected Step(StepKind kind, TypeDescriptor2 type) {
    this.kind = kind;
    this.type = type;
    long number = REFERENCES.incrementAndGet();
    this.reference = "s" + number;
    this.position = new Position((int) number);
  }

  @Override
  public final Position getPosition() {
    return position;
  }

  public final StepKind getKind() {
    return this.kind;
  }

  public final TypeDescriptor2 getType() {
    return this.type;
  }

  public final String getReference() {
    return this.reference;
  }

  public final String getLabel() {
    return this.label != null ? this.label : this.reference;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  /**
   * Makes this step stand for the original: it takes over the original's reference, so steps
   * rewritten from the original keep its name and its position. Returns this step.
   */
  public final Step substitute(Step original) {
    this.reference = original.reference;
    this.position = original.position;
    return this;
  }

  /**
   * Marks the step's value as one the test refers to (a built argument, not a literal or mock).
   * Returns this step.
   */
  public final Step markUsed() {
    this.used = true;
    return this;
  }

  /** Whether the step is kept in the test although no other step uses its value (it was marked used). */
  public final boolean isAnchor() {
    return this.used;
  }

  /** The identity of a step is its reference. */
  public final String getIdentity() {
    return this.reference;
  }

  /** The type whose type parameters resolve the generic members called on this step's value. */
  public final TypeDescriptor2 getTypeParameterContext() {
    return this.type;
  }

  /** The operand steps, in order; slots may be null for absent optional operands. */
  public abstract Step[] children();

  public abstract <T> T accept(TirVisitor<T> visitor);

  /** Whether the step's value can be stored in a variable of the test. */
  public boolean isAssignable() {
    return true;
  }

  /** Whether the step is a stubbed call that still runs the real method (no value found for it yet). */
  public boolean isUnsupportedCall() {
    return false;
  }

  /** Whether the step's value is written as a lambda; no step kind of the model is one. */
  public boolean isLambda() {
    return false;
  }

  public boolean hasSideEffects() {
    return true;
  }

  /** Checks that every operand is present. */
  public void validate() {
    for (Step child : children()) {
      if (child == null) {
        throw new InvalidTirException("Operand step must not be null in " + describe());
      }
    }
  }

  /** Compares the step's own state, leaving its operands out. */
  public boolean localEquals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    Step step = (Step) other;
    return this.kind == step.kind && Objects.equals(this.type, step.type);
  }

  public int localHashCode() {
    return Objects.hash(this.kind, this.type);
  }

  /**
   * Structural comparison. This level compares the step's own state; subclasses add their
   * operands, compared through the checker.
   */
  public boolean matches(Object other, EqualityChecker checker) {
    return localEquals(other);
  }

  /** Hash of the step's own state and of its operands down to depth levels. */
  public int hashCodeDepth(int depth) {
    return localHashCode();
  }

  /** How other steps refer to this one in printed form. */
  public String describe() {
    return this.reference;
  }

  /** Starts the printed form of a step: "s3 = ". */
  protected final void appendPrefix(StringBuilder builder) {
    builder.append(this.reference).append(" = ");
  }
}
