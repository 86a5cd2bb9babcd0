package com.zalviren.combiner.source;

import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;

/**
 * Renames a class in its source text.
 */
public final class ClassRenamer {

  private ClassRenamer() {
  }

  /**
   * The source with every simple name that names the class (its declaration, constructors and
   * references) changed to the new name.
   *
   * @throws BadLocationException when the edits do not fit the text
   */
  public static String renameClass(String source, String oldName, String newName)
      throws BadLocationException {
    CompilationUnit unit =
        new JavaParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
    ASTRewrite rewrite = ASTRewrite.create(unit.getAST());
    unit.accept(new ASTVisitor() {
      @Override
      public boolean visit(SimpleName name) {
        if (name.getIdentifier().equals(oldName)) {
          rewrite.set(name, SimpleName.IDENTIFIER_PROPERTY, newName, null);
        }
        return false;
      }
    });
    Document document = new Document(source);
    rewrite.rewriteAST(document, null).apply(document);
    return document.get();
  }
}
