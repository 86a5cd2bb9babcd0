package com.zalviren.fuzztest.mockmvc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassNotAccessibleMessage;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.InstanceCache;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ArgumentFactoryTest {

  /** A parameter type that a controller of another package cannot name. */
  private static class Hidden {}

  @Test
  void aControllerParameterGetsItsBuiltinRuleOrFailsWhenTheControllerCannotNameItsType()
      throws Exception {
    ClassLoaderProvider loader = new ClassLoaderProvider(getClass().getClassLoader());
    // the class index of the test's class path, with an empty report cache in place of the hidden
    // default
    ClassInfoIndex index = new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        return new ClasspathIndexImpl(classpath, spec, new ReportCache(), true);
      }
    }.indexAsync(getClass().getPackage().getName(), Classpath.systemClasspath(),
        new MethodSpecification()).get();
    ClassTypeTerm controller = new ClassTypeTerm(String.class);

    // a Path parameter is the built-in rule's temporary test file, its steps added to the test
    TestTirBuilder builder = TestTirBuilder.create(loader);
    Step path = ArgumentFactory.resolve(new ClassTypeTerm(Path.class), builder, null, controller,
        index);
    assertEquals(Path.class, path.getType().getOptionalRawClass().get());
    assertTrue(path instanceof ActStep);
    assertTrue(builder.getSteps().contains(path));

    // a type that the controller's package cannot name fails with the limitation, not a value
    BaseException failure = assertThrows(BaseException.class, () -> ArgumentFactory.resolve(
        new ClassTypeTerm(Hidden.class), TestTirBuilder.create(loader), null, controller, index));
    ClassNotAccessibleMessage message = (ClassNotAccessibleMessage) failure.getBaseMessage();
    assertEquals("java.lang", message.targetPackage);
  }
}
