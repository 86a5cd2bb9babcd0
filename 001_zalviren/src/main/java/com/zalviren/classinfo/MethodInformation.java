/*
 * Holds the facts recorded for one method: modifiers, testability, the fields it returns, sets or
 * adds to, observer and synthetic flags, called methods and source line numbers. Instances come
 * only from MethodInformationBuilder. testability, emptyBody and locallyTrivialConstructor stay
 * writable after construction. equals and hashCode cover every field except synthetic.
 */
package com.zalviren.classinfo;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.analysis.testability.MethodTestability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Method information object. */
public class MethodInformation {
  public final int modifiers;
  public final Optional<String> factoryFor;
  public final boolean observer;
  public final boolean synthetic;
  public boolean emptyBody;
  public final Optional<String> getterFor;
  public final Optional<String> setterFor;
  public final Optional<String> adderFor;
  public final Set<MethodSignature> calledMethods;
  /**
   * Null when no line number was ever added; otherwise kept in the order added, repeats included.
   */
  private List<Integer> lineNumbers;
  public MethodTestability testability;
  public boolean locallyTrivialConstructor;

  /**
   * Stores references as passed; the built object keeps the builder's line list itself, so line
   * numbers added to the builder afterwards also show up here.
   */
  private MethodInformation(
            int modifiers,
            MethodTestability testability,
            Optional<String> factoryFor,
            boolean observer,
            boolean synthetic,
            boolean locallyTrivialConstructor,
            boolean emptyBody,
            Optional<String> getterFor,
            Optional<String> setterFor,
            Optional<String> adderFor,
            Set<MethodSignature> calledMethods,
            List<Integer> lineNumbers) {
    this.modifiers = modifiers;
    this.testability = testability;
    this.factoryFor = factoryFor;
    this.observer = observer;
    this.synthetic = synthetic;
    this.locallyTrivialConstructor = locallyTrivialConstructor;
    this.emptyBody = emptyBody;
    this.getterFor = getterFor;
    this.setterFor = setterFor;
    this.adderFor = adderFor;
    this.calledMethods = calledMethods;
    this.lineNumbers = lineNumbers;
  }

  /**
   * Modifiers are printed as the raw number, the synthetic flag is not printed, and a null line
   * list prints as "null".
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Method information: ");
    builder.append("modifiers=").append(modifiers);

    builder.append("; testability=").append(testability);

    if (factoryFor.isPresent()) {
      builder.append("; is factory for ").append(factoryFor.get());
    }
    if (observer) {
      builder.append("; is observer");
    }
    if (locallyTrivialConstructor) {
      builder.append("; is locally trivial constructor");
    }
    if (emptyBody) {
      builder.append("; has empty body");
    }
    if (getterFor.isPresent()) {
      builder.append("; is getter for ").append(getterFor.get());
    }
    if (setterFor.isPresent()) {
      builder.append("; is setter for ").append(setterFor.get());
    }
    if (adderFor.isPresent()) {
      builder.append("; is adder for ").append(adderFor.get());
    }

    builder.append("; called methods=").append(calledMethods);
    builder.append("; line numbers=").append(lineNumbers);

    return builder.toString();
  }

  /**
   * synthetic is not compared, so two objects that differ only in that flag are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MethodInformation)) {
      return false;
    }
    MethodInformation other = (MethodInformation) o;
    return modifiers == other.modifiers
        && Objects.equals(testability, other.testability)
        && Objects.equals(factoryFor, other.factoryFor)
        && observer == other.observer
        && locallyTrivialConstructor == other.locallyTrivialConstructor
        && emptyBody == other.emptyBody
        && Objects.equals(getterFor, other.getterFor)
        && Objects.equals(setterFor, other.setterFor)
        && Objects.equals(adderFor, other.adderFor)
        && Objects.equals(calledMethods, other.calledMethods)
        && Objects.equals(lineNumbers, other.lineNumbers);
  }

  /**
   * Hashes exactly the fields that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        modifiers,
        testability,
        factoryFor,
        observer,
        locallyTrivialConstructor,
        emptyBody,
        getterFor,
        setterFor,
        adderFor,
        calledMethods,
        lineNumbers);
  }

  /** Builder for {@link MethodInformation}. */
  public static final class MethodInformationBuilder {
    private int modifiers;
    /**
     * When unset, testability is ShouldBeTested, the Optional fields are empty, called methods is
     * an empty set and the flags are false.
     */
    private MethodTestability testability = MethodTestability.ShouldBeTested;
    private Optional<String> factoryFor = Optional.empty();
    private boolean observer;
    private boolean synthetic;
    private boolean locallyTrivialConstructor;
    private boolean emptyBody;
    private Optional<String> getterFor = Optional.empty();
    private Optional<String> setterFor = Optional.empty();
    private Optional<String> adderFor = Optional.empty();
    private Set<MethodSignature> calledMethods = Collections.emptySet();
    /**
     * Stays null until the first addLineNumber call.
     */
    private List<Integer> lineNumbers;

    public MethodInformationBuilder setModifiers(int modifiers) {
      this.modifiers = modifiers;
      return this;
    }

    public MethodInformationBuilder setTestability(MethodTestability testability) {
      this.testability = testability;
      return this;
    }

    public MethodInformationBuilder setFactoryFor(Optional<String> factoryFor) {
      this.factoryFor = factoryFor;
      return this;
    }

    public MethodInformationBuilder setObserver(boolean observer) {
      this.observer = observer;
      return this;
    }

    public MethodInformationBuilder setSynthetic(boolean synthetic) {
      this.synthetic = synthetic;
      return this;
    }

    public MethodInformationBuilder setLocallyTrivialConstructor(boolean locallyTrivialConstructor) {
      this.locallyTrivialConstructor = locallyTrivialConstructor;
      return this;
    }

    public MethodInformationBuilder setEmptyBody(boolean emptyBody) {
      this.emptyBody = emptyBody;
      return this;
    }

    public MethodInformationBuilder setGetterFor(Optional<String> getterFor) {
      this.getterFor = getterFor;
      return this;
    }

    public MethodInformationBuilder setSetterFor(Optional<String> setterFor) {
      this.setterFor = setterFor;
      return this;
    }

    public MethodInformationBuilder setAdderFor(Optional<String> adderFor) {
      this.adderFor = adderFor;
      return this;
    }

    public MethodInformationBuilder setCalledMethods(Set<MethodSignature> calledMethods) {
      this.calledMethods = calledMethods;
      return this;
    }

    /**
     * Creates the list on first use and does not return the builder, so it cannot be chained;
     * adding 10, 12 and 10 gives [10, 12, 10].
     */
    public void addLineNumber(int lineNumber) {
      if (lineNumbers == null) {
        lineNumbers = new ArrayList<>();
      }
      lineNumbers.add(lineNumber);
    }

    /**
     * Passes the current values and the line list as they are, without copying.
     */
    public MethodInformation build() {
      return new MethodInformation(
          modifiers,
          testability,
          factoryFor,
          observer,
          synthetic,
          locallyTrivialConstructor,
          emptyBody,
          getterFor,
          setterFor,
          adderFor,
          calledMethods,
          lineNumbers);
    }
  }
}
