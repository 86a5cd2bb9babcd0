package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.verify.Bucketer;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.VerifyStep;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.utils.TirRewriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

/**
 * The Target Intermediate Representation (TIR) is an object model describing, step-by-step, an
 * execution of a method under test, together with the act steps and the class information.
 *
 * <p>The Dependency Injection (DI) attribute may be set after construction and is not included in
 * the structure hash.
 */
public class Tir implements DeclaredFields {
  /** The class information like: fields, field annotations and class annotations if present. */
  private final GenerationContext classInfo;

  /**
   * Contextual information describing dependency injection.
   */
  private Attribute diAttribute;
  /** Hash computed from the method under test and the number of steps. */
  private int structureHash;

  /** An object wrapping the steps. */
  private final StepBlock stepList;
  /** The act steps, see {@link Tir#getActSteps()} and {@link Tir#setAct(ActStep)}. */
  private List<ActStep> actSteps;

  /** A mapping of type descriptors to type terms for generation. */
  @Deprecated private final ClassLoaderProvider typeFactory;
  /** The type term of the thing under test. */
  private ArgumentFlags mutType;
  /** Gives a reason why we will be unable to generate code for this input, if one exists. */
  private Optional<BaseMessage> incompletenessReason = Optional.empty();
  /** State of the invariance of the system when the assertions for this TIR were made. */
  private boolean invarianceAsserted;
  /** Is the TIR to be marked as a skeleton? */
  private boolean skeleton;

  /**
   * Constructor. Creates a new TIR.
   *
   * @param classInfo depiction of the test class
   * @param diAttribute top level dependency injection attribute
   * @param steps list of steps in trace order
   * @param actSteps the act steps, all contained in the steps list
   * @param mutType type of the method under test
   * @param typeFactory a mapping of type descriptors to type terms for generation
   * @param incompletenessReason explanation if the TIR is not complete (i.e. will not generate
   *     code)
   * @param invarianceAsserted was the invariance of the system asserted when the assertions for
   *     this TIR were made?
   * @param skeleton is the TIR a skeleton test?
   */
  public Tir(
      GenerationContext classInfo,
      Attribute diAttribute,
      List<Step> steps,
      List<ActStep> actSteps,
      ArgumentFlags mutType,
      ClassLoaderProvider typeFactory,
      Optional<BaseMessage> incompletenessReason,
      boolean invarianceAsserted,
      boolean skeleton) {
    // These checks run only with assertions enabled. validate() enforces the same rules by
    // throwing exceptions.
    assert actSteps != null : "Act sections must not be null";
    assert !actSteps.isEmpty()
        : "There must at least one act step. Non-deterministic act steps may have been removed.";
    assert !actSteps.stream().anyMatch(Objects::isNull) : "No act steps should be null";
    assert steps.containsAll(actSteps) : "Act steps must be contained in the steps";

    this.diAttribute = diAttribute;
    this.classInfo = classInfo;
    // A null steps list fails immediately, while null actSteps is only caught by assertions or
    // validate().
    this.stepList = new StepBlock(Objects.requireNonNull(steps, "steps"));
    this.actSteps = actSteps;
    this.typeFactory = Objects.requireNonNull(typeFactory, "typeFactory");
    this.mutType = mutType;
    this.incompletenessReason = incompletenessReason;
    // computeHash reads stepList and mutType, so both must be assigned before this call. The hash
    // is fixed here; later calls to setAct or setSkeleton do not recompute it.
    this.structureHash = computeHash();
    this.invarianceAsserted = invarianceAsserted;
    this.skeleton = skeleton;
  }

  private int computeHash() {
    int steps = this.stepList.size();
    // A null mutType, as left by the deprecated constructor, passes a null key to the bucketer.
    String legacyTypeString = Optional.ofNullable(this.mutType)
        .map(ArgumentFlags::toTypeToken)
        .map(Environment::getKey)
        .orElse(null);
    return Bucketer.computeBucket(legacyTypeString, 10, 5, steps, false);
  }

  /**
   * Creates a new empty TIR.
   *
   * @param typeFactory mapping of type descriptors to type terms
   */
  @Deprecated
  public Tir(ClassLoaderProvider typeFactory) {
    // This leaves actSteps and mutType null. The act getters and validate() fail until setAct is
    // called. The flags stay false and incompletenessReason stays empty.
    this.classInfo = new GenerationContext();
    this.stepList = new StepBlock();
    this.actSteps = null;
    this.typeFactory = typeFactory;
    this.mutType = null;
    this.structureHash = computeHash();
    this.diAttribute = new EmptyAttribute();
  }

  public final StepBlock getStepList() {
    return this.stepList;
  }

  public final Attribute getDiAttribute() {
    return this.diAttribute;
  }

  public final void setDiAttribute(Attribute attribute) {
    this.diAttribute = attribute;
  }

  /**
   * Replaces the whole act list with this single step and makes mutType follow it.
   */
  public final void setAct(ActStep newAct) {
    assert newAct != null : "Act step must not be null";
    assert stepList.getSteps().contains(newAct) : "Act step must be contained in the steps";
    // An equals() ActStep may already exist within actSteps so we do not replace or mutate
    // but create a new list anyway
    this.actSteps = Collections.singletonList(newAct);

    this.mutType = newAct.getMutType();
  }

  /**
   * Use this when exactly one act step is required. getActStep accepts several and returns the
   * first.
   */
  public final ActStep getSingleAct() {
    assert actSteps.size() == 1 : "Exactly one act section expected";
    return actSteps.get(0);
  }

  public final ActStep getActStep() {
    assert !actSteps.isEmpty() : "At least one act section expected";
    return actSteps.get(0);
  }

  public final List<ActStep> getActSteps() {
    return this.actSteps;
  }

  public final ActStep getLastActStep() {
    assert !this.actSteps.isEmpty() : "Non-empty act section expected";
    return this.actSteps.get(this.actSteps.size() - 1);
  }

  /**
   * Returns the list position of the first step equal to the last act step, or -1 if it is absent.
   * validate() checks containment before relying on this.
   */
  public final int getActIndex() {
    assert !this.actSteps.isEmpty() : "Non empty act sections expected";
    return this.stepList.getSteps().indexOf(getLastActStep());
  }

  /**
   * Determines if this Tir has a {@link VerifyStep}.
   */
  public final boolean hasVerifyStep() {
    return stepList.getSteps().stream()
        .anyMatch(so -> so instanceof VerifyStep);
  }

  public final Snapshot getSnapshot() {
    return Snapshot.of(this.stepList, this.actSteps);
  }

  public final GenerationContext getClassInfo() {
    return this.classInfo;
  }

  @Override
  public final SortedSet<FieldDeclaration2> getDeclarations() {
    return this.classInfo.getDeclarations();
  }

  public final List<Annotation2> getClassAnnotations() {
    return this.classInfo.getClassAnnotations();
  }

  @Deprecated
  public final Environment getLegacyType() {
    return this.mutType.toTypeToken();
  }

  public final ArgumentFlags getMutType() {
    return this.mutType;
  }

  @Deprecated
  public final ClassLoaderProvider getTypeFactory() {
    return this.typeFactory;
  }

  /**
   * Returns a builder that can be used to build a TIR based on the given TIR.
   *
   * @return an incomplete builder that can be used to incrementally build a TIR
   */
  public final TestTirBuilder toBuilder() {
    return TestTirBuilder.createAtStart(this.typeFactory, this);
  }

  public Optional<BaseMessage> getIncompletenessReason() {
    return this.incompletenessReason;
  }

  /**
   * Mutates this TIR and returns it; no copy is made.
   */
  public Tir withIncompletenessReason(BaseMessage reason) {
    this.incompletenessReason = Optional.of(reason);
    return this;
  }

  public final void setIncompletenessReason(Optional<BaseMessage> incompletenessReason) {
    this.incompletenessReason = incompletenessReason;
  }

  public final boolean isInvarianceAsserted() {
    return invarianceAsserted;
  }

  public final void setInvarianceAsserted(boolean invarianceAsserted) {
    this.invarianceAsserted = invarianceAsserted;
  }

  public final boolean isSkeleton() {
    return skeleton;
  }

  public final void setSkeleton(boolean skeleton) {
    this.skeleton = skeleton;
  }

  /**
   * Returns a new TIR with a recomputed hash. The skeleton flag is reset to false, and the other
   * fields are shared with this TIR.
   */
  public final Tir withSteps(List<Step> stepList) {
    return new Tir(
        this.classInfo,
        this.diAttribute,
        stepList,
        this.actSteps,
        this.mutType,
        this.typeFactory,
        this.incompletenessReason,
        this.invarianceAsserted,
        false);
  }

  /**
   * Like withSteps, the skeleton flag is reset to false. The new act steps must all appear in the
   * current steps.
   */
  public final Tir withActSteps(List<ActStep> newActSteps) {
    return new Tir(
        this.classInfo,
        this.diAttribute,
        this.stepList.getSteps(),
        newActSteps,
        this.mutType,
        this.typeFactory,
        this.incompletenessReason,
        this.invarianceAsserted,
        false);
  }

  /**
   * {@code validate()} checks that the Tir is valid and throws an InvalidTirException otherwise.
   *
   * <p>Mocking steps may not appear after the last act step, step references must be unique and
   * operands must refer to earlier steps.
   */
  public final void validate() {
    if (this.stepList.getSteps() == null) {
      throw new InvalidTirException(this, "'steps' section may not be null.");
    }
    if (this.actSteps == null || this.actSteps.isEmpty()) {
      throw new InvalidTirException(this, "Act section may not be null or empty.");
    }
    if (!this.stepList.getSteps().containsAll(this.actSteps)) {
      throw new InvalidTirException(
          this, "An act step is not present in the 'steps' section.");
    }
    final Set<StepKind> mockingKinds =
        new LinkedHashSet<>(
            Arrays.asList(
                StepKind.mockClass,
                StepKind.mockInstance,
                StepKind.spyInstance,
                StepKind.mockInstanceMethod,
                StepKind.mockStaticMethod));
    // Only steps after the last act step are checked, so mocking before or between act steps is
    // allowed.
    for (int i = getActIndex() + 1; i < this.stepList.getSteps().size(); i++) {
      final Step step = this.stepList.getSteps().get(i);
      if (mockingKinds.contains(step.getKind())) {
        throw new InvalidTirException(
            this, "Step '" + step.getKind() + "' may not appear after 'act' step.");
      }
    }

    // Checks for dangling reference steps and duplicate references:
    final Set<String> references = new LinkedHashSet<>();
    final Set<Step> visitedSteps = new LinkedHashSet<>();
    for (Step step : this.stepList) {
      if (!references.add(step.getReference())) {
        throw new InvalidTirException(this, "Duplicate step reference " + step.getReference());
      }
      visitedSteps.add(step);
      try {
        // A step-level failure is rethrown with this TIR attached for context.
        step.validate();
      } catch (InvalidTirException e) {
        throw new InvalidTirException(this, e.getMessage());
      }
      for (Step op : step.children()) {
        // Null children are skipped, so missing optional operands are allowed.
        if ((op != null) && !references.contains(op.getReference())) {
          throw new InvalidTirException(
              this,
              "Unknown operand step " + op.getReference() + " in " + step.getReference());
        }
        if ((op != null) && !visitedSteps.contains(op)) {
          throw new InvalidTirException(
              this,
              "Unknown operand step with reference "
                  + op.getReference()
                  + " in step with reference "
                  + step.getReference());
        }
      }
    }

    // Every AssertDoesNotThrow must target one of the act steps, matched by equals.
    for (Step currentStep : this.stepList) {
      if (currentStep instanceof AssertDoesNotThrow) {
        if (!this.actSteps.contains(((AssertDoesNotThrow) currentStep).getTarget())) {
          throw new InvalidTirException(
              this, "The Act step is not the executable in AssertDoesNotThrowStmt step.");
        }
      }
    }
  }

  /**
   * Produces the copy by rewriting the whole TIR with a fresh rewriter state.
   */
  public final Tir deepCopy() {
    TirRewriter.Rewriter state = new TirRewriter.Rewriter();
    return TirRewriter.rewrite(this, state);
  }

  public final int getStructureHash() {
    return this.structureHash;
  }

  @Override
  public String toString() {
    final StringBuilder ret = new StringBuilder();
    final String newline = System.lineSeparator();
    final String indentation = "  ";
    ret.append("== begin tir ==").append(newline);
    if (this.incompletenessReason.isPresent()) {
      BaseMessage message = this.incompletenessReason.get();
      ret.append("Incompleteness reason: ").append(message).append(newline);
    }
    this.classInfo.appendTo(ret, indentation, newline);
    // A null or empty DI attribute is left out of the output.
    if (this.diAttribute != null && !(this.diAttribute instanceof EmptyAttribute)) {
      ret.append("Dependency Injection:").append(this.diAttribute).append(newline);
    }
    if (this.actSteps != null) {
      ret.append("Act:").append(newline);
      ret.append(indentation)
          .append(
              this.actSteps.stream()
                  .map(step -> step.getReference())
                  .collect(Collectors.toList())
                  .toString())
          .append(newline);
    }
    ret.append("Steps:").append(newline);
    ret.append(
        this.stepList.stream()
            .map(Object::toString)
            .collect(Collectors.joining(newline + indentation, indentation, newline)));
    ret.append("== end tir ==");
    return ret.toString();
  }
}
