/*
 * A FuzzResult whose createTargets and createErrorTargets both throw a BaseException carrying the
 * message given at construction, so any attempt to build its targets reports that message.
 * Subclasses may override createErrorTargets, which is not final.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.TargetGroup;

/**
 * A scenario that fails with its message on any attempt to create its targets.
 */
@DoesNotCallUserCode
public class ErrorScenario extends FuzzResult {
  /**
   * Kept unchanged and rethrown inside a new BaseException on every target-creation call.
   */
  private final BaseMessage message;

  @DoesNotCallUserCode
  public ErrorScenario(MethodGroup target, BaseMessage message) {
    super(target);
    this.message = message;
  }

  @Override
  public final String getKind() {
    return "SeF";
  }

  @Override
  @DoesNotCallUserCode
  public TargetGroup createTargets() {
    throw new BaseException(this.message);
  }

  @Override
  @DoesNotCallUserCode
  public TargetGroup createErrorTargets() {
    throw new BaseException(this.message);
  }
}
