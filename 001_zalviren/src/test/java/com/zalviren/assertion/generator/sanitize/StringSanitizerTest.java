package com.zalviren.assertion.generator.sanitize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.utils.AnyValueMatcher;

import org.junit.jupiter.api.Test;

class StringSanitizerTest {

  private static Tir callWith(String argument) {
    TestTirBuilder builder =
        TestTirBuilder.create(new ClassLoaderProvider(StringSanitizerTest.class.getClassLoader()));
    return builder.act(builder.invokeStatic(
        java.util.Objects.class, "toString", "(Ljava/lang/Object;)Ljava/lang/String;", builder.immediate(argument)));
  }

  @Test
  void aMachineValueIsReadFromItsPropertyAndAnIdentityStringDropsTheCall() {
    System.setProperty("zalviren.sanitize.marker", "machine-7f3a9");
    StringSanitizer sanitizer = StringSanitizer.create();

    Tir cleaned = sanitizer.transform(callWith("id=machine-7f3a9;"));
    // The act's argument is now String.join("", "id=", System.getProperty(name), ";").
    Step argument = AnyValueMatcher.collectChildren(cleaned.getActSteps().get(0)).get(0);
    assertTrue(argument instanceof StaticMethodExpression, argument::describe);
    assertTrue(cleaned.getStepList().getSteps().stream().anyMatch(step -> step.toString().contains("getProperty")));

    Tir original = callWith("java.lang.Object@1b2c3d");
    Tir dropped = sanitizer.transform(original);
    assertSame(original, dropped);
    assertTrue(dropped.getIncompletenessReason().isPresent());
  }
}
