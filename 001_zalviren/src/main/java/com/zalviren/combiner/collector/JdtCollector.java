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
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.lang.reflect.Field;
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
   * then copied into the unit of that class, with the string placeholders (comments, blank lines)
   * it was built with made again by that unit's rewrite.
   */
  @Override
  public String collect(final String methodName, final TestCaseFactory factory) {
    final CompilationUnit scratch =
        parser.parse(ASTParser.K_COMPILATION_UNIT, "", CompilationUnit.class);
    final ScratchRewrite built = new ScratchRewrite(scratch.getAST());
    final TestCase test = factory.getTestCase(scratch, built);
    final String testClassName =
        QualifiedNames.qualify(
            test.getPackage() == null ? null : test.getPackage().getName().getFullyQualifiedName(),
            test.getType().getName().getIdentifier());
    final TestCaseCombiner combiner =
        testClasses.computeIfAbsent(
            testClassName,
            name -> combiners.createCombiner(environment.existingSource(name)));
    combiner.combine((unit, rewrite) -> copyOf(test, built, rewrite), methodName);
    return combiner.getSource();
  }

  @Override
  public Map<String, String> getSources() {
    final Map<String, String> sources = new LinkedHashMap<>();
    testClasses.forEach((name, combiner) -> sources.put(name, combiner.getSource()));
    return sources;
  }

  // The test case with its nodes copied into the AST of the given rewrite.
  private static TestCase copyOf(
      final TestCase test, final ScratchRewrite built, final ASTRewrite rewrite) {
    final PackageDeclaration pkg =
        test.getPackage() == null ? null : built.copy(test.getPackage(), rewrite);
    final List<ImportDeclaration> imports = new ArrayList<>();
    for (ImportDeclaration imp : test.getImports()) {
      imports.add(built.copy(imp, rewrite));
    }
    final TypeDeclaration type = built.copy(test.getType(), rewrite);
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

  /**
   * The rewrite a test case is built with, which knows the code of the string placeholders it made.
   */
  private static final class ScratchRewrite extends ASTRewrite {

    private static final String STRING_DATA = "StringPlaceholderData";

    ScratchRewrite(final AST ast) {
      super(ast);
    }

    /**
     * A copy of the node in the AST of the target rewrite; a copy alone would leave each string
     * placeholder empty, so the target makes it again with the same code.
     */
    @SuppressWarnings("unchecked")
    <T extends ASTNode> T copy(final T node, final ASTRewrite target) {
      final T copy = (T) ASTNode.copySubtree(target.getAST(), node);
      final List<ASTNode> originals = preorder(node);
      final List<ASTNode> copies = preorder(copy);
      for (int i = 0; i < originals.size(); i++) {
        final String code = codeOf(getNodeStore().getPlaceholderData(originals.get(i)));
        if (code != null) {
          replace(copies.get(i),
              target.createStringPlaceholder(code, originals.get(i).getNodeType()));
        }
      }
      return copy;
    }

    // The code of a string placeholder's data (JDT keeps it in the public field "code" of a class
    // it does not export); null for other nodes.
    private static String codeOf(final Object placeholder) {
      if (placeholder == null || !placeholder.getClass().getSimpleName().equals(STRING_DATA)) {
        return null;
      }
      try {
        final Field code = placeholder.getClass().getField("code");
        code.setAccessible(true);
        return (String) code.get(placeholder);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    private static List<ASTNode> preorder(final ASTNode root) {
      final List<ASTNode> nodes = new ArrayList<>();
      root.accept(new ASTVisitor(true) {
        @Override
        public boolean preVisit2(final ASTNode node) {
          nodes.add(node);
          return true;
        }
      });
      return nodes;
    }

    @SuppressWarnings("unchecked")
    private static void replace(final ASTNode node, final ASTNode replacement) {
      final StructuralPropertyDescriptor location = node.getLocationInParent();
      if (location.isChildListProperty()) {
        final List<ASTNode> siblings =
            (List<ASTNode>) node.getParent().getStructuralProperty(location);
        siblings.set(siblings.indexOf(node), replacement);
      } else {
        node.getParent().setStructuralProperty(location, replacement);
      }
    }
  }
}
