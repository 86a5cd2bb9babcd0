/*
 * Builds one error-reporting test case from a single call of the group's representative method,
 * with every type resolved through the class loader given to the constructor. The constructor sets
 * up a FactoryMethodProvider over the target's package, that loader and the class index.
 * createErrorTargets then resolves the method and its class and asks the provider for a call
 * description. A TestCaseBuilder turns that description into a receiver and a statement, and the
 * built test goes into a one-element TargetGroup. Linkage errors during this resolution are
 * rethrown as a BaseException whose message is diagnosed together with the sandbox's recorded
 * violations. createTargets is inherited and throws the scenario's message.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.runner.TargetGroup;
import com.zalviren.tir.quality.ExpectedQuality;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Executable;
import java.util.Collections;

/**
 * An error scenario whose error targets are built by a test case builder from a single call of
 * the representative method.
 */
public final class ClassLoadingScenario extends ErrorScenario {
  /**
   * The same loader resolves the representative method and its class and backs the builder's
   * ClassLoaderProvider, so all three see the same class definitions.
   */
  private final ClassLoader classLoader;
  private final FactoryMethodProvider generator;

  /**
   * @param target of the test case
   * @param classLoader for the current context
   * @param classList for resolving types within the current context
   * @param message to give back
   */
  public ClassLoadingScenario(
      MethodGroup target,
      ClassLoader classLoader,
      ClassInfoIndex classList,
      BaseMessage message) {
    super(target, message);
    this.classLoader = classLoader;
    this.generator = new FactoryMethodProvider(target.getPackage(), classLoader, classList);
  }

  @Override
  @DoesNotCallUserCode
  public final TargetGroup createErrorTargets() {
    try {
      // A new builder is made on each call, so nothing built by an earlier call carries over.
      TestCaseBuilder testBuilder = new TestCaseBuilder(new ClassLoaderProvider(this.classLoader));
      MethodSignature representativeMethod = this.target.getRepresentativeMethod();
      Executable expMethod = representativeMethod.resolve(this.classLoader);
      // The owner term comes from the class the signature loads through this scenario's loader,
      // which keeps it consistent with expMethod.
      ClassTypeTerm ownerTerm = this.generator.forClass(representativeMethod.getClass(this.classLoader));
      ArgumentFlags action = this.generator.resolveCall(ownerTerm, expMethod);
      // The receiver is created from the call description first and then passed to the statement
      // that performs the call.
      testBuilder.createStatement(action, testBuilder.createReceiver(action));
      return new TargetGroup(
          Collections.singletonList(testBuilder.build()), this, new ExpectedQuality());
    } catch (LinkageError e) {
      throw new BaseException(
          LimitationExceptionUtil.diagnoseClassLoadingException(
              e, UserCodeSecurityManager.INSTANCE.getViolations()));
    }
  }
}
