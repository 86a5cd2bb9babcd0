package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * The rule that createDefaultRules adds last: excluded and unmockable types are not mocked;
 * unsafe types (or types that need a mock) are, strictly or not.
 */
public class UnsafeTypeRule implements MockabilityRule {

  private boolean strictMode;
  private Class<?> targetClass;
  private ClassFilter typeChecker;

  public UnsafeTypeRule() {}

  /**
   * typeChecker is set only here, so decide needs an instance built with this constructor.
   */
  public UnsafeTypeRule(boolean strictMode, Class<?> targetClass) {
    this.typeChecker = new ClassFilter();
    this.strictMode = strictMode;
    this.targetClass = targetClass;
  }

  /**
   * Exclusion and unmockability are checked first and give NO in every mode. After that, strict
   * mode lets the unsafe/needs-mock result decide through of, unless the target class is relaxed.
   * Outside strict mode, unsafe gives YES and anything else gives MAYBE.
   */
  @Override
  public Decision decide(TypeDescriptor2 type) {
    Bound typeBound = type.toRuntimeType();
    if (typeChecker.isExcluded(typeBound.getRawClass()) || typeChecker.isUnmockable(typeBound.getRawClass())) {
      return Decision.NO;
    }
    boolean isUnsafe = typeChecker.isUnsafe(typeBound) || typeChecker.needsMock(typeBound);
    if (strictMode && !typeChecker.isRelaxed(targetClass)) {
      return Decision.of(isUnsafe);
    } else if (isUnsafe) {
      return Decision.YES;
    } else {
      return Decision.MAYBE;
    }
  }
}
