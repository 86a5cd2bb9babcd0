package com.zalviren.combiner.collector;

import com.zalviren.combiner.combination.CombinerFactory;
import com.zalviren.combiner.combination.TestCaseCombiner;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.combiner.common.QualifiedNames;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects test cases with the JDT combiner: one {@link TestCaseCombiner} per test class, started
 * from the source the environment holds for it.
 */
public class JdtCollector implements AstCollector<MethodDeclaration> {

  private final CombinerEnvironment environment;

  private final CombinerFactory combiners;

  private final JavaParser parser = new JavaParser();

  private final Map<String, TestCaseCombiner> testClasses = new LinkedHashMap<>();

  public JdtCollector(final CombinerEnvironment environment) {
    this.environment = environment;
    this.combiners = new CombinerFactory(environment.getMethodOrder());
  }

  /**
   * The test case is built once into a unit of its own, which names its test class; its nodes are
   * then copied into the unit of that class.
   */
  @Override
  public String collect(final String methodName, final TestCaseFactory factory) {
    final CompilationUnit scratch =
        parser.parse(ASTParser.K_COMPILATION_UNIT, "", CompilationUnit.class);
    final TestCase test = factory.getTestCase(scratch, ASTRewrite.create(scratch.getAST()));
    final String testClassName =
        QualifiedNames.qualify(
            test.getPackage() == null ? null : test.getPackage().getName().getFullyQualifiedName(),
            test.getType().getName().getIdentifier());
    final TestCaseCombiner combiner =
        testClasses.computeIfAbsent(
            testClassName,
            name -> combiners.createCombiner(environment.existingSource(name)));
    combiner.combine((unit, rewrite) -> copyOf(test, unit.getAST()), methodName);
    return combiner.getSource();
  }

  @Override
  public Map<String, String> getSources() {
    final Map<String, String> sources = new LinkedHashMap<>();
    testClasses.forEach((name, combiner) -> sources.put(name, combiner.getSource()));
    return sources;
  }

  // The test case with its nodes copied into the given AST.
  private static TestCase copyOf(final TestCase test, final AST ast) {
    final PackageDeclaration pkg =
        test.getPackage() == null
            ? null
            : (PackageDeclaration) ASTNode.copySubtree(ast, test.getPackage());
    final List<ImportDeclaration> imports = new ArrayList<>();
    for (ImportDeclaration imp : test.getImports()) {
      imports.add((ImportDeclaration) ASTNode.copySubtree(ast, imp));
    }
    final TypeDeclaration type = (TypeDeclaration) ASTNode.copySubtree(ast, test.getType());
    return new TestCase() {
      @Override
      public PackageDeclaration getPackage() {
        return pkg;
      }

      @Override
      public List<ImportDeclaration> getImports() {
        return imports;
      }

      @Override
      public TypeDeclaration getType() {
        return type;
      }
    };
  }
}
