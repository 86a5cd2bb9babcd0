/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): a source file's
 * PSI, parsed by the shaded Eclipse JDT; its elements wrap the JDT syntax nodes.
 */
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NodeFinder;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/** A Java source file (or, for other files, a plain file without children). */
public class JdtPsiFile extends JdtPsiElement implements PsiJavaFile {
  private final JdtPsiFiles files;
  private final VirtualFile file;
  private final long stamp;
  private final String text;
  private final Map<ASTNode, JdtPsiElement> wrappers = new IdentityHashMap<>();

  JdtPsiFile(JdtPsiFiles files, VirtualFile file) {
    super(null, null);
    this.files = files;
    this.file = file;
    this.stamp = file.getTimeStamp();
    String t;
    try {
      t = file.contentsAsString();
    } catch (IOException e) {
      t = "";
    }
    this.text = t;
    if (file.getName().endsWith(".java")) {
      ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
      parser.setKind(ASTParser.K_COMPILATION_UNIT);
      Map<String, String> options = JavaCore.getOptions();
      JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), options);
      parser.setCompilerOptions(options);
      parser.setSource(text.toCharArray());
      // Bindings let the host name types as the JVM does; the class path is the project's.
      parser.setResolveBindings(true);
      parser.setBindingsRecovery(true);
      parser.setUnitName(file.getName());
      parser.setEnvironment(files.classPathEntries(), files.sourcePathEntries(), null, true);
      this.node = parser.createAST(null);
      wrappers.put(node, this);
    }
  }

  long getStamp() {
    return stamp;
  }

  JdtPsiFiles files() {
    return files;
  }

  String source() {
    return text;
  }

  /** The one wrapper of a syntax node of this file. */
  JdtPsiElement wrap(ASTNode n) {
    if (n == null) {
      return null;
    }
    return wrappers.computeIfAbsent(n, k -> JdtPsiElement.create(this, k));
  }

  @Override
  public JdtPsiFile file() {
    return this;
  }

  @Override
  public Project getProject() {
    return files.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public PsiElement getParent() {
    return getContainingDirectory();
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, text.length());
  }

  @Override
  public Language getLanguage() {
    return node == null ? PlainTextLanguage.INSTANCE : JavaLanguage.INSTANCE;
  }

  @Override
  public boolean isValid() {
    return file.exists() && file.getTimeStamp() == stamp;
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return file;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public FileType getFileType() {
    return file.getFileType();
  }

  /** The smallest element at the offset. */
  @Override
  public PsiElement findElementAt(int offset) {
    if (node == null || offset < 0 || offset >= text.length()) {
      return null;
    }
    ASTNode n = NodeFinder.perform(node, offset, 0);
    return n == null ? null : wrap(n);
  }

  @Override
  public PsiDirectory getContainingDirectory() {
    return files.findDirectory(file.getParent());
  }

  @Override
  public PsiClass[] getClasses() {
    if (node == null) {
      return new PsiClass[0];
    }
    return ((java.util.List<?>) ((CompilationUnit) node).types()).stream()
        .map(t -> (PsiClass) wrap((AbstractTypeDeclaration) t)).toArray(PsiClass[]::new);
  }

  @Override
  public String getPackageName() {
    if (node == null || ((CompilationUnit) node).getPackage() == null) {
      return "";
    }
    return ((CompilationUnit) node).getPackage().getName().getFullyQualifiedName();
  }

  @Override
  public String toString() {
    return "PsiJavaFile:" + getName();
  }
}
