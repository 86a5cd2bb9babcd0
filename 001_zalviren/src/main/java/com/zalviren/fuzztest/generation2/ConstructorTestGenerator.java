package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The scenario of the methods not worth a test of their own (ScenarioStrategy.TRIVIAL): one test
 * makes an object of the class as the engine finds it made and calls each of the methods on it.
 */
@CallsUserCodeProtected
public class ConstructorTestGenerator extends AbstractArrangeGenerator {

  @CallsUserCodeUnprotected
  ConstructorTestGenerator(
      MethodGroup methodGroup, @Nullable Class<?> limitationType, FuzzSession session) {
    super(methodGroup, limitationType, session);
  }

  @Override
  @CallsUserCodeUnprotected
  final List<Tir> generate(List<ArgumentFlags> flags, FuzzContext context, Attribute attribute) {
    final ClassTypeTerm classScope = flags.get(0).getDefiningType();
    final String limitationName = classScope.getRawClass().getName();
    final Tir constructor = arrangeConstructor(
        context, limitationName, findValue(flags.get(0), context, classScope).value);
    return Collections.singletonList(
        arrangeCalls(constructor, flags, context, limitationName));
  }

  @Override
  public String getKind() {
    return "CoN";
  }
}
