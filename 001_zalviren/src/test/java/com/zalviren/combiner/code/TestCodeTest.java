package com.zalviren.combiner.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.Member;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class TestCodeTest {

  @Test
  void patchTurnsTheCurrentTestFileIntoTheCombinedClass() throws Exception {
    String current = "package p;\n\nclass FooTest {\n  @Test\n  void testA() {\n  }\n}\n";
    String combined = "package p;\n\nclass FooTest {\n  @Test\n  void testA() {\n  }\n\n"
        + "  @Test\n  void testB() {\n    assertEquals(2, new Foo().b());\n  }\n}\n";
    TestCode code = new TestCode(combined, Collections.singletonList(Member.of("p.Foo", "b", "()I")));

    List<String> patched = code.createPatch(current).applyTo(Arrays.asList(current.split("\n", -1)));

    assertEquals(Arrays.asList(combined.split("\n", -1)), patched);
  }
}
