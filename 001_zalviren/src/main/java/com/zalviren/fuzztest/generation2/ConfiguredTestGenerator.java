package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.List;

/**
 * Spring scenario in the context the user's configuration gives (ScenarioStrategy.SPRING_FRAMEWORK,
 * before SpringFunctionalScenario): the subject is a bean of a test context made from the settings'
 * Spring configuration classes and active profiles, its mockable beans mocked.
 */
@CallsUserCodeProtected
public final class ConfiguredTestGenerator extends AbstractSpringGenerator {

  @CallsUserCodeUnprotected
  public ConfiguredTestGenerator(
      MethodSignature representativeMethod,
      Class<?> originalTestClass,
      FuzzSession session,
      SpringFactories springFactories) {
    super(representativeMethod, originalTestClass, session, springFactories);
  }

  @CallsUserCodeUnprotected
  @Override
  final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags testCase) {
    final ExpressionPredicate predicate = predicateFor();
    final ClassTypeTerm type = overrideType() != null ? overrideType() : testCase.getDeclaringType();
    final BeanSetupRegistry registry =
        BeanSetupRegistry.create(typeFactory.forName(type.getName()), springFactories);
    final SpringMockBeanAttribute attribute = SpringMockBeanAttribute.createMockBeanAttribute(
        registry,
        t -> !TypeTerms.isArrayType(t) && predicate.test(t, !settings.isSpringIntegrationTests()),
        settings.isSpringIntegrationTests(),
        new ClassFilter(),
        type,
        testCase,
        settings.getActiveProfiles(),
        TestGenerationUtils.loadClasses(
            settings.springConfigurationClasses, session.getUserClassLoader()));
    // The engine mocks exactly the types the attribute accepts.
    return Pair.of(
        newEngine(ClassNames.getPackageName(type.getRawClass()), type.getRawClass())
            .setMockingDecider(predicate)
            .setTimeouts(settings.getPerMethodTimeouts())
            .setAgentConfig(testConfig)
            .setFilter(attribute::accepts)
            .build(),
        attribute);
  }

  @CallsUserCodeUnprotected
  @Override
  final List<Tir> generateFor(ArgumentFlags testCase, FuzzContext context, Attribute attribute) {
    final ValueInputSource inputs = ValueInputSource.create(context);
    inputs.setAttribute(attribute);
    final RefinementLoop loop = new RefinementLoop(settings, context, testCase, getDiagnosticSink());
    return loop.refine(
        inputs.generateInputs(ReplacementPair.of(testCase, overrideType()), Integer.MAX_VALUE),
        settings.getFuzzingIterations(),
        false);
  }

  @Override
  public final String getKind() {
    return "SCfG";
  }
}
