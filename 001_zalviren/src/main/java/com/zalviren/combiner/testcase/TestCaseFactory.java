/*
 * Produces a `TestCase` from a parsed compilation unit together with the rewrite used to edit it.
 */
package com.zalviren.combiner.testcase;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public interface TestCaseFactory {
  TestCase getTestCase(CompilationUnit compilationUnit, ASTRewrite editor);
}
