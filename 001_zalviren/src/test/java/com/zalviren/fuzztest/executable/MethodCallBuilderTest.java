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
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls of a method built from the values its branches compare its arguments with. */
class MethodCallBuilderTest {
  @TempDir Path tmp;

  @Test
  void aCallGetsTheConstantItsBranchComparesWith() throws Exception {
    List<Object> arguments = firstArguments("Gate",
        "public static int pick(int x) { if (x == 42) { return 1; } return x + 2; }", int.class);

    assertTrue(arguments.stream().anyMatch(argument ->
        Integer.valueOf(42).equals(((ImmediateExpression) argument).getValue())),
        String.valueOf(arguments));
  }

  @Test
  void aCallGetsTheClassItsBranchComparesWith() throws Exception {
    List<Object> arguments = firstArguments("Kind",
        "public static int pick(Class<?> c) { if (c == String.class) { return 1; } return 0; }",
        Class.class);

    // the argument is Class.forName of the class the branch names
    assertTrue(arguments.stream().anyMatch(argument -> argument instanceof ActStep
        && "java.lang.String".equals(((ImmediateExpression) ((ActStep) argument)
            .getArguments().get(0)).getValue())),
        String.valueOf(arguments));
  }

  /** The first argument of each call of s.NAME's static pick(TYPE) that the builder offers. */
  private List<Object> firstArguments(String name, String members, Class<?> type)
      throws Exception {
    Path src = Files.writeString(tmp.resolve(name + ".java"),
        "package s; public class " + name + " { " + members + " }");
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.toString(),
        src.toString());
    try (URLClassLoader classes = new URLClassLoader(new URL[] {tmp.toUri().toURL()},
            getClass().getClassLoader());
        ClasspathIndexImpl index = new ClasspathIndexImpl(
            Classpath.parseClasspath(tmp.toString()), new MethodSpecification(), new ReportCache(),
            true)) {
      Class<?> owner = classes.loadClass("s." + name);
      List<RankedValue> values = new MethodCallBuilder(new ClassLoaderProvider(classes),
          (t, request) -> Collections.emptyList(), index, 0).findValues(
          ArgumentFlags.ofDeclaringClass(owner.getMethod("pick", type)),
          ObjectRequest.builder(3, new ClassTypeTerm(owner)).build());
      return values.stream()
          .map(value -> (Object) ((ActStep) value.value.getResult()).getArguments().get(0))
          .collect(Collectors.toList());
    }
  }
}
