package com.zalviren.fuzztest.executable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls of a method built from the values its branches compare its arguments with. */
class MethodCallBuilderTest {
  @TempDir Path tmp;

  @Test
  void aCallGetsTheConstantItsBranchComparesWith() throws Exception {
    Path src = Files.writeString(tmp.resolve("Gate.java"), "package s; public class Gate {"
        + " public static int pick(int x) { if (x == 42) { return 1; } return x + 2; } }");
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.toString(),
        src.toString());
    try (URLClassLoader classes = new URLClassLoader(new URL[] {tmp.toUri().toURL()},
            getClass().getClassLoader());
        ClasspathIndexImpl index = new ClasspathIndexImpl(
            Classpath.parseClasspath(tmp.toString()), new MethodSpecification(), new ReportCache(),
            true)) {
      ClassLoaderProvider loader = new ClassLoaderProvider(classes);
      Class<?> gate = classes.loadClass("s.Gate");
      MethodCallBuilder calls = new MethodCallBuilder(loader,
          (type, request) -> Collections.emptyList(), index, 0);

      List<RankedValue> values = calls.findValues(
          ArgumentFlags.ofDeclaringClass(gate.getMethod("pick", int.class)),
          ObjectRequest.builder(3, new ClassTypeTerm(gate)).build());

      assertTrue(values.stream()
          .map(value -> ((ActStep) value.value.getResult()).getArguments().get(0))
          .anyMatch(argument -> Integer.valueOf(42).equals(((ImmediateExpression) argument).getValue())),
          String.valueOf(values));
    }
  }
}
