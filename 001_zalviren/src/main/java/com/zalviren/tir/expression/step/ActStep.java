package com.zalviren.tir.expression.step;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.util.TirUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A call of a method or constructor: the steps a test can act on. Its type is the return type of
 * the method; the receiver is null for static methods and constructors.
 */
public abstract class ActStep extends Step {
  protected ArgumentFlags method;
  @Nullable protected Step receiver;
  protected final List<Step> arguments;

  protected ActStep(StepKind kind, ArgumentFlags method, @Nullable Step receiver,
      List<Step> arguments) {
    super(kind, method.getReturnType());
    this.method = method;
    this.receiver = receiver;
    this.arguments = arguments;
  }

  /** The called method, with the type it is called through. */
  public final ArgumentFlags getMethod() {
    return this.method;
  }

  /** The type of the method under test when this step is the act. */
  public final ArgumentFlags getMutType() {
    return this.method;
  }

  public final ArgumentFlags getInvocation() {
    return this.method;
  }

  /** Replaces the called method: its type arguments or the type it is called through. */
  public final void setFlags(ArgumentFlags method) {
    this.method = method;
  }

  public final Environment getEnvironment() {
    return this.method.toTypeToken();
  }

  @Nullable
  public final Step getReceiver() {
    return this.receiver;
  }

  public void setReceiver(@Nullable Step receiver) {
    this.receiver = receiver;
  }

  @Nullable
  public final Step getTarget() {
    return this.receiver;
  }

  public final void setTarget(@Nullable Step target) {
    this.receiver = target;
  }

  public final List<Step> getArguments() {
    return this.arguments;
  }

  protected final String receiverString() {
    return this.receiver == null ? "null" : this.receiver.describe();
  }

  protected final String argumentsString() {
    return this.arguments.stream()
        .map(argument -> argument == null ? "null" : argument.describe())
        .collect(Collectors.joining(", "));
  }

  @Override
  public boolean localEquals(Object other) {
    return super.localEquals(other) && this.method.equals(((ActStep) other).method);
  }

  @Override
  public int localHashCode() {
    return Objects.hash(super.localHashCode(), this.method);
  }

  @Override
  public boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && TirUtils.equalOrBothNull(this.receiver, ((ActStep) other).receiver, checker)
        && this.arguments.size() == ((ActStep) other).arguments.size()
        && TirUtils.equalLists(this.arguments, ((ActStep) other).arguments, checker);
  }

  @Override
  public int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth),
        this.receiver == null ? 0 : this.receiver.hashCodeDepth(depth - 1),
        TirUtils.hashList(this.arguments, depth - 1));
  }
}
