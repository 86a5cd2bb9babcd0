package com.zalviren.cover.combination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.combiner.combination.PackageMismatchException;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.cover.api.ErrorReporter;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.cover.results.TestClassResult;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.tir2jdt.JdtTestGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CombinationTaskTest {

  /** Records what the task reports. */
  static final class Reports implements ErrorReporter {
    final List<String> warnings = new ArrayList<>();
    final List<TestClassResult> results = new ArrayList<>();

    @Override
    public void reportWarning(String title, String content) {
      warnings.add(title);
    }

    @Override
    public void reportError(String title, String message) {
      warnings.add(title);
    }

    @Override
    public void reportResult(TestClassResult result) {
      results.add(result);
    }

    String lastSource() {
      return results.get(results.size() - 1).getSource();
    }
  }

  /**
   * A generated test whose translation yields the given test class source, built with nodes of the
   * unit it is combined into (as the TIR translator does).
   */
  private static GeneratedTest generated(String method, String testSource) {
    JdtTestGenerator generator =
        new JdtTestGenerator("com.example", "CalcTest", (unit, rewrite) -> parsed(testSource, unit.getAST()));
    return new GeneratedTest("com.example.Calc", method, generator, Map.of("method", method));
  }

  private static TestCase parsed(String source, AST ast) {
    CompilationUnit cu = new JavaParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
    List<ImportDeclaration> imports = new ArrayList<>();
    for (Object imp : cu.imports()) {
      imports.add((ImportDeclaration) ASTNode.copySubtree(ast, (ImportDeclaration) imp));
    }
    PackageDeclaration pkg =
        cu.getPackage() == null ? null : (PackageDeclaration) ASTNode.copySubtree(ast, cu.getPackage());
    TypeDeclaration type = (TypeDeclaration) ASTNode.copySubtree(ast, (ASTNode) cu.types().get(0));
    return new TestCase() {
      public PackageDeclaration getPackage() {
        return pkg;
      }

      public List<ImportDeclaration> getImports() {
        return imports;
      }

      public TypeDeclaration getType() {
        return type;
      }
    };
  }

  private static String testClass(String imports, String body) {
    return "package com.example;\n" + imports + "public class CalcTest {\n" + body + "}\n";
  }

  private static final String JUNIT = "import org.junit.Test;\nimport static org.junit.Assert.assertEquals;\n";

  private static Reports run(Map<String, String> existing, GeneratedTest... tests) throws Exception {
    Reports reports = new Reports();
    new CombinationTask(List.of(tests), reports, null, new CombinerEnvironment(existing)).run();
    return reports;
  }

  @Test
  void generatedTestsAreCombinedIntoOneTestClass() throws Exception {
    GeneratedTest sub =
        generated("sub(II)I", testClass(JUNIT, "@Test public void testSub() { assertEquals(1, new Calc().sub(3, 2)); }\n"));
    GeneratedTest add =
        generated("add(II)I", testClass(JUNIT, "@Test public void testAdd() { assertEquals(5, new Calc().add(3, 2)); }\n"));
    Reports reports = new Reports();
    CombinationTask task = new CombinationTask(List.of(sub, add), reports, null, new CombinerEnvironment(Map.of()));

    task.run();

    assertEquals(List.of(sub, add), task.getGeneratedTests());
    assertEquals(2, reports.results.size());
    TestClassResult last = reports.results.get(1);
    assertEquals("com.example.CalcTest", last.getTestClassName());
    assertEquals("com.example.Calc.add(II)I", last.getMethodName());
    assertEquals(
        "package com.example;\n"
            + "\n"
            + "import static org.junit.Assert.assertEquals;\n"
            + "import org.junit.Test;\n"
            + "\n"
            + "public class CalcTest {\n"
            + "  @Test\n"
            + "  public void testAdd() {\n"
            + "    assertEquals(5, new Calc().add(3, 2));\n"
            + "  }\n"
            + "\n"
            + "  @Test\n"
            + "  public void testSub() {\n"
            + "    assertEquals(1, new Calc().sub(3, 2));\n"
            + "  }\n"
            + "}\n",
        last.getSource());
  }

  @Test
  void testsMergeIntoTheExistingTestClassAndKeepTheirNamesApart() throws Exception {
    String existing =
        testClass(JUNIT, "@Test public void testMul() { Calc c = new Calc(); assertEquals(6, c.mul(3, 2)); }\n");
    GeneratedTest mul =
        generated("mul(II)I", testClass(JUNIT, "@Test public void testMul() { Calc c = new Calc(); assertEquals(0, c.mul(3, 0)); }\n"));
    GeneratedTest add =
        generated("add(II)I", testClass(JUNIT, "@Test public void testAdd() { assertEquals(5, new Calc().add(3, 2)); }\n"));

    Reports reports = run(Map.of("com.example.CalcTest", existing), mul, add);

    assertEquals(
        "package com.example;\n"
            + "import org.junit.Test;\n"
            + "import static org.junit.Assert.assertEquals;\n"
            + "public class CalcTest {\n"
            + "  @Test\n"
            + "  public void testAdd() {\n"
            + "    assertEquals(5, new Calc().add(3, 2));\n"
            + "  }\n"
            + "\n"
            + "  @Test public void testMul() { Calc c = new Calc(); assertEquals(6, c.mul(3, 2)); }\n"
            + "\n"
            + "  @Test\n"
            + "  public void testMul2() {\n"
            + "    Calc c = new Calc();\n"
            + "    assertEquals(0, c.mul(3, 0));\n"
            + "  }\n"
            + "}\n",
        reports.lastSource());
  }

  @Test
  void assertionOnlyTestsOfOneNameShareOneMethod() throws Exception {
    GeneratedTest first =
        generated("add(II)I", testClass(JUNIT, "@Test public void testAdd() { assertEquals(5, new Calc().add(3, 2)); }\n"));
    GeneratedTest second =
        generated("add(II)I", testClass(JUNIT, "@Test public void testAdd() { assertEquals(0, new Calc().add(0, 0)); }\n"));

    String source = run(Map.of(), first, second).lastSource();

    assertTrue(
        source.contains(
            "  public void testAdd() {\n"
                + "    assertEquals(5, new Calc().add(3, 2));\n"
                + "    assertEquals(0, new Calc().add(0, 0));\n"
                + "  }\n"),
        source);
    assertEquals(1, source.split("void testAdd").length - 1, source);
  }

  @Test
  void importThatClashesIsWrittenOutInFull() throws Exception {
    String existing = testClass("import java.util.List;\n", "");
    GeneratedTest test =
        generated(
            "add(II)I",
            testClass(
                "import java.awt.List;\n",
                "public void testAdd() { List l = new List(); l.add(\"a\"); }\n"));

    String source = run(Map.of("com.example.CalcTest", existing), test).lastSource();

    assertTrue(source.contains("java.awt.List l = new java.awt.List();"), source);
    assertTrue(source.contains("import java.util.List;"), source);
    assertTrue(!source.contains("import java.awt.List;"), source);
  }

  @Test
  void testOfAnotherPackageIsReportedAndLeftOut() throws Exception {
    String existing = "package com.other;\npublic class CalcTest {\n}\n";
    GeneratedTest test =
        generated("add(II)I", testClass(JUNIT, "@Test public void testAdd() { assertEquals(5, new Calc().add(3, 2)); }\n"));
    Reports reports = new Reports();
    CombinationTask task =
        new CombinationTask(List.of(test), reports, null,
            new CombinerEnvironment(Map.of("com.example.CalcTest", existing)));

    task.run();

    assertEquals(List.of(), task.getGeneratedTests());
    TestClassResult result = reports.results.get(0);
    assertNull(result.getSource());
    PackageMismatchException error = assertInstanceOf(PackageMismatchException.class, result.getError());
    assertEquals("com.example", error.getCutPackage());
    assertEquals("com.other", error.getTestClassPackage());
  }

  @Test
  void testWithoutGeneratorStopsTheTaskAndNoTestsGiveAWarning() throws Exception {
    GeneratedTest broken = new GeneratedTest("com.example.Calc", "add(II)I", null, Map.of());
    CombinationTask task =
        new CombinationTask(List.of(broken), new Reports(), null, new CombinerEnvironment(Map.of()));

    CombinationException error = assertThrows(CombinationException.class, task::run);
    assertInstanceOf(IllegalArgumentException.class, error.getCause());

    Reports reports = run(Map.of());
    assertEquals(List.of(Messages.warnings_no_tests_generated_title), reports.warnings);
    assertEquals(List.of(), reports.results);
  }
}
