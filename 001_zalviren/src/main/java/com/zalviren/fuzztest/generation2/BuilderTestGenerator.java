package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The scenario of a class's builder methods (ScenarioStrategy.BUILDER): one test makes the object
 * by the builder method (one of the group's callable without an object, else the one the index
 * finds for the class) and calls each of the methods on it.
 */
@CallsUserCodeProtected
public class BuilderTestGenerator extends AbstractArrangeGenerator {

  @CallsUserCodeUnprotected
  BuilderTestGenerator(
      MethodGroup methodGroup, @Nullable Class<?> limitationType, FuzzSession session) {
    super(methodGroup, limitationType, session);
  }

  @Override
  @CallsUserCodeUnprotected
  final List<Tir> generate(List<ArgumentFlags> flags, FuzzContext context, Attribute attribute) {
    final ClassTypeTerm classScope = flags.get(0).getDefiningType();
    final String limitationName = classScope.getRawClass().getName();
    final List<ArgumentFlags> builders = resolveCandidates(flags, classScope);
    if (builders.isEmpty()) {
      throw new BaseException(
          new ClassInstantiationMessage(ClassName.fromClass(classScope.getRawClass())));
    }
    final ArgumentFlags builderMethod = builders.get(0);
    final TestCaseBuilder arrangement = new TestCaseBuilder(typeFactory);
    final Tir built = arrangeConstructor(context, limitationName,
        arrangement.getTestBuilder().buildBlockResult(arrangement.createStep(builderMethod,
            arrangement.createReceiver(builderMethod), arrangement.createArguments(builderMethod))));
    return Collections.singletonList(arrangeCalls(built,
        flags.stream().filter(method -> !method.equals(builderMethod)).collect(Collectors.toList()),
        context, limitationName));
  }

  @Override
  public String getKind() {
    return "BuL";
  }
}
