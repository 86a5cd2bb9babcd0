package com.zalviren.tir2jdt;

import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * One generated test on its way from the test model to Java: names the test class it belongs to
 * and builds the test case (package, imports, test class with the test method) into the unit it is
 * combined into. The translation itself is handed in, e.g. a TIR test's
 * {@code translator.JavaConverter::convert}.
 */
public class JdtTestGenerator {

  private final String testPackage;

  private final String testClassName;

  private final TestCaseFactory translation;

  public JdtTestGenerator(
      final String testPackage, final String testClassName, final TestCaseFactory translation) {
    this.testPackage = testPackage;
    this.testClassName = testClassName;
    this.translation = translation;
  }

  public String getTestPackage() {
    return testPackage;
  }

  public String getTestClassName() {
    return testClassName;
  }

  /**
   * Builds the test case into the unit, with nodes of the unit's AST.
   */
  public TestCase build(final CompilationUnit unit, final ASTRewrite rewrite) {
    return translation.getTestCase(unit, rewrite);
  }
}
