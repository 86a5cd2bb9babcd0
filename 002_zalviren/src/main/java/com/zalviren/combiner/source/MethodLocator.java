package com.zalviren.combiner.source;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IMethodBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Finds the method of a source file that a line of the file lies in.
 */
public final class MethodLocator {

  private MethodLocator() {
  }

  /**
   * The binding of the innermost method declared around the line (1-based), resolved against the
   * class path; null when the line lies in no method.
   */
  public static IMethodBinding findEnclosingMethod(Path file, int line, Classpath classpath)
      throws IOException {
    ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
    Map<String, String> options = JavaCore.getOptions();
    JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), options);
    parser.setCompilerOptions(options);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    parser.setSource(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).toCharArray());
    parser.setUnitName(String.valueOf(file.getFileName()));
    parser.setEnvironment(classpath.toStrings(), null, null, true);
    parser.setResolveBindings(true);
    parser.setBindingsRecovery(true);
    CompilationUnit unit = (CompilationUnit) parser.createAST(null);
    IMethodBinding[] found = new IMethodBinding[1];
    unit.accept(new ASTVisitor() {
      @Override
      public boolean visit(MethodDeclaration method) {
        int start = unit.getLineNumber(method.getStartPosition());
        int end = unit.getLineNumber(method.getStartPosition() + method.getLength() - 1);
        if (start <= line && line <= end) {
          found[0] = method.resolveBinding();
        }
        return true;
      }
    });
    return found[0];
  }

  /**
   * The method's name and erased parameter types, e.g. "add(int,java.util.List)".
   */
  public static String describeSignature(IMethodBinding method) {
    return Arrays.stream(method.getParameterTypes())
        .map(type -> type.getErasure().getQualifiedName())
        .collect(Collectors.joining(",", method.getName() + "(", ")"));
  }
}
