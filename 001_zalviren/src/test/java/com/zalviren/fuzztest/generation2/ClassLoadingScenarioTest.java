package com.zalviren.fuzztest.generation2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.fuzztest.runner.TargetGroup;
import com.zalviren.tir.Tir;
import com.zalviren.tir.quality.SkeletonQuality;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * What the fuzz session gives for a class whose static initialiser fails: no fuzzed tests, the
 * load failure as its reason, and as error target a skeleton test whose act calls the method.
 * A scenario with fallbacks reports its first sub's reason and takes the first error target.
 */
class ClassLoadingScenarioTest {

  static class Broken {
    static final int LIMIT = Integer.parseInt("none");

    int twice(int value) {
      return 2 * value;
    }
  }

  @Test
  void classThatFailsToLoadGetsASkeletonTestOfTheMethod() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    MethodGroup group =
        new MethodGroup(MethodSignature.fromMember(Broken.class, "twice", int.class));
    LinkageError loadFailure = assertThrows(ExceptionInInitializerError.class,
        () -> Class.forName(Broken.class.getName(), true, loader));
    BaseMessage reason =
        LimitationExceptionUtil.diagnoseClassLoadingException(loadFailure, Collections.emptyList());
    ClassLoadingScenario scenario = new ClassLoadingScenario(group, loader, null, reason);

    assertSame(reason, assertThrows(BaseException.class, scenario::createTargets).getBaseMessage());
    TargetGroup errorTargets = scenario.createErrorTargets();
    assertEquals(1, errorTargets.getTargets().size());
    Tir skeleton = errorTargets.getTargets().get(0).tir;
    assertEquals(Broken.class.getDeclaredMethod("twice", int.class),
        skeleton.getActStep().getMethod().getExecutable());

    BaseMessage earlier = new TrivialConstructorMessage();
    FallbackTestGenerator fallback = new FallbackTestGenerator(group,
        Configuration.buildConfiguration(Paths.get("."), Classpath.parseClasspath("")));
    fallback.addSub(new ErrorScenario(group, earlier));
    fallback.addSub(scenario);
    assertSame(earlier, assertThrows(BaseException.class, fallback::createTargets).getBaseMessage());
    assertSame(scenario, fallback.createErrorTargets().getOwner());
  }

  @Test
  void fallbackWhoseSubsGiveNoErrorTargetsFailsWithAMessage() {
    MethodGroup group =
        new MethodGroup(MethodSignature.fromMember(Broken.class, "twice", int.class));
    FallbackTestGenerator fallback = new FallbackTestGenerator(group,
        Configuration.buildConfiguration(Paths.get("."), Classpath.parseClasspath("")));
    fallback.addSub(new ErrorScenario(group, new TrivialConstructorMessage()) {
      @Override
      public TargetGroup createErrorTargets() {
        return new TargetGroup(Collections.emptyList(), this, new SkeletonQuality());
      }
    });
    assertNotNull(assertThrows(BaseException.class, fallback::createErrorTargets).getBaseMessage());
  }
}
