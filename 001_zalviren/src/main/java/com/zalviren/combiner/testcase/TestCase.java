/*
 * Exposes one test case's package declaration, imports and top-level type as JDT syntax nodes.
 */
package com.zalviren.combiner.testcase;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.List;

public interface TestCase {
  PackageDeclaration getPackage();

  List<ImportDeclaration> getImports();

  TypeDeclaration getType();
}
