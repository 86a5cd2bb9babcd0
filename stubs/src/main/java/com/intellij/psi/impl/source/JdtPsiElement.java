/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): PSI elements that
 * wrap the shaded Eclipse JDT's syntax nodes, one kind of element for each kind of node the
 * plug-in asks about.
 */
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.tree.IElementType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ChildPropertyDescriptor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclaration;
import java.util.ArrayList;
import java.util.List;

/** An element of a Java file, wrapping one syntax node. */
public class JdtPsiElement implements PsiElement {
  private final JdtPsiFile file;
  ASTNode node;

  JdtPsiElement(JdtPsiFile file, ASTNode node) {
    this.file = file;
    this.node = node;
  }

  /** The element kind for a node. */
  static JdtPsiElement create(JdtPsiFile file, ASTNode n) {
    if (n instanceof AbstractTypeDeclaration) {
      return new JClass(file, n);
    } else if (n instanceof AnonymousClassDeclaration) {
      return new JAnonymousClass(file, n);
    } else if (n instanceof MethodDeclaration) {
      return new JMethod(file, n);
    } else if (n instanceof Block && n.getParent() instanceof MethodDeclaration) {
      return new JCodeBlock(file, n);
    } else if (n instanceof EmptyStatement) {
      return new JEmptyStatement(file, n);
    } else if (n instanceof Statement) {
      return new JStatement(file, n);
    } else if (n instanceof SimpleName && n.getLocationInParent().getId().equals("name")) {
      return new JIdentifier(file, n);
    } else if (n instanceof Name) {
      return new JReference(file, n);
    } else if (n instanceof MethodInvocation) {
      return new JMethodCall(file, n);
    } else if (n instanceof Annotation) {
      return new JAnnotation(file, n);
    } else if (n instanceof Expression) {
      return new JExpression(file, n);
    } else if (n instanceof Type) {
      return new JTypeElement(file, n);
    } else if (n instanceof VariableDeclaration) {
      return new JVariable(file, n);
    }
    return new JdtPsiElement(file, n);
  }

  JdtPsiFile file() {
    return file;
  }

  JdtPsiElement wrap(ASTNode n) {
    return file().wrap(n);
  }

  @Override
  public Project getProject() {
    return file().getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return file();
  }

  @Override
  public PsiElement getParent() {
    ASTNode p = node.getParent();
    return p == null ? file() : wrap(p);
  }

  /** The child nodes in source order. */
  List<ASTNode> childNodes() {
    List<ASTNode> result = new ArrayList<>();
    for (Object o : node.structuralPropertiesForType()) {
      StructuralPropertyDescriptor d = (StructuralPropertyDescriptor) o;
      if (d instanceof ChildPropertyDescriptor) {
        ASTNode c = (ASTNode) node.getStructuralProperty(d);
        if (c != null) {
          result.add(c);
        }
      } else if (d instanceof ChildListPropertyDescriptor) {
        for (Object c : (List<?>) node.getStructuralProperty(d)) {
          result.add((ASTNode) c);
        }
      }
    }
    result.sort((a, b) -> Integer.compare(a.getStartPosition(), b.getStartPosition()));
    return result;
  }

  @Override
  public PsiElement[] getChildren() {
    return childNodes().stream().map(this::wrap).toArray(PsiElement[]::new);
  }

  @Override
  public PsiElement getFirstChild() {
    List<ASTNode> c = childNodes();
    return c.isEmpty() ? null : wrap(c.get(0));
  }

  @Override
  public PsiElement getNextSibling() {
    return sibling(1);
  }

  @Override
  public PsiElement getPrevSibling() {
    return sibling(-1);
  }

  private PsiElement sibling(int step) {
    if (node.getParent() == null) {
      return null;
    }
    List<ASTNode> s = wrap(node.getParent()).childNodes();
    int i = s.indexOf(node) + step;
    return i >= 0 && i < s.size() ? wrap(s.get(i)) : null;
  }

  @Override
  public String getText() {
    return file().source().substring(node.getStartPosition(), node.getStartPosition() + node.getLength());
  }

  @Override
  public int getTextOffset() {
    return node.getStartPosition();
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(node.getStartPosition(), node.getStartPosition() + node.getLength());
  }

  @Override
  public boolean isValid() {
    return file().isValid();
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + (node == null ? "" : node.getClass().getSimpleName());
  }

  /** Modifiers of a declaration: the written ones and those the language implies. */
  static final class JModifierList extends JdtPsiElement implements PsiModifierList {
    private final JdtPsiElement owner;

    JModifierList(JdtPsiElement owner) {
      super(owner.file(), owner.node);
      this.owner = owner;
    }

    private int flags() {
      return owner.node instanceof BodyDeclaration ? ((BodyDeclaration) owner.node).getModifiers()
          : owner.node instanceof SingleVariableDeclaration ? ((SingleVariableDeclaration) owner.node).getModifiers() : 0;
    }

    @Override
    public PsiElement getParent() {
      return owner;
    }

    @Override
    public boolean hasExplicitModifier(String name) {
      int f = flags();
      switch (name) {
        case PsiModifier.PUBLIC: return Modifier.isPublic(f);
        case PsiModifier.PROTECTED: return Modifier.isProtected(f);
        case PsiModifier.PRIVATE: return Modifier.isPrivate(f);
        case PsiModifier.STATIC: return Modifier.isStatic(f);
        case PsiModifier.ABSTRACT: return Modifier.isAbstract(f);
        case PsiModifier.FINAL: return Modifier.isFinal(f);
        case PsiModifier.NATIVE: return Modifier.isNative(f);
        case PsiModifier.SYNCHRONIZED: return Modifier.isSynchronized(f);
        case PsiModifier.DEFAULT: return Modifier.isDefault(f);
        case PsiModifier.PACKAGE_LOCAL: return !Modifier.isPublic(f) && !Modifier.isProtected(f) && !Modifier.isPrivate(f);
        default: return false;
      }
    }

    @Override
    public boolean hasModifierProperty(String name) {
      boolean inInterface = owner.node.getParent() instanceof TypeDeclaration
          && ((TypeDeclaration) owner.node.getParent()).isInterface();
      if (inInterface && owner.node instanceof BodyDeclaration) {
        int f = flags();
        if (PsiModifier.PUBLIC.equals(name)) {
          return !Modifier.isPrivate(f);
        }
        if (PsiModifier.PACKAGE_LOCAL.equals(name)) {
          return false;
        }
        if (PsiModifier.ABSTRACT.equals(name) && owner.node instanceof MethodDeclaration) {
          return ((MethodDeclaration) owner.node).getBody() == null && !Modifier.isStatic(f);
        }
      }
      return hasExplicitModifier(name);
    }

    @Override
    public PsiAnnotation[] getAnnotations() {
      List<PsiAnnotation> result = new ArrayList<>();
      if (owner.node instanceof BodyDeclaration) {
        for (Object m : ((BodyDeclaration) owner.node).modifiers()) {
          if (m instanceof Annotation) {
            result.add((PsiAnnotation) wrap((Annotation) m));
          }
        }
      }
      return result.toArray(new PsiAnnotation[0]);
    }

    /**
     * The annotation with the name, as the file's imports resolve it: written qualified, imported
     * by name, or written simple in the same package, in java.lang or in a package imported whole.
     */
    @Override
    public PsiAnnotation findAnnotation(String qualifiedName) {
      int dot = qualifiedName.lastIndexOf('.');
      String simple = qualifiedName.substring(dot + 1);
      String pkg = dot < 0 ? "" : qualifiedName.substring(0, dot);
      for (PsiAnnotation a : getAnnotations()) {
        String n = a.getQualifiedName();
        if (qualifiedName.equals(n) || simple.equals(n) && ((JAnnotation) a).seesPackage(pkg)) {
          return a;
        }
      }
      return null;
    }
  }

  /** A declaration that has modifiers. */
  abstract static class JMember extends JdtPsiElement {
    JMember(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    public PsiModifierList getModifierList() {
      return new JModifierList(this);
    }

    public boolean hasModifierProperty(String name) {
      return getModifierList().hasModifierProperty(name);
    }

    /** The nearest enclosing class, named or anonymous. */
    public PsiClass getContainingClass() {
      for (ASTNode p = node.getParent(); p != null; p = p.getParent()) {
        if (p instanceof AbstractTypeDeclaration || p instanceof AnonymousClassDeclaration) {
          return (PsiClass) wrap(p);
        }
      }
      return null;
    }
  }

  /** A named class, interface, enum or record. */
  static class JClass extends JMember implements PsiClass {
    JClass(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    List<?> bodyDeclarations() {
      return node instanceof AbstractTypeDeclaration ? ((AbstractTypeDeclaration) node).bodyDeclarations()
          : ((AnonymousClassDeclaration) node).bodyDeclarations();
    }

    @Override
    public String getName() {
      return ((AbstractTypeDeclaration) node).getName().getIdentifier();
    }

    /** Package, enclosing classes and name; null for local classes. */
    @Override
    public String getQualifiedName() {
      ASTNode p = node.getParent();
      if (p instanceof CompilationUnit) {
        String pkg = file().getPackageName();
        return pkg.isEmpty() ? getName() : pkg + "." + getName();
      }
      if (p instanceof AbstractTypeDeclaration) {
        String outer = ((PsiClass) wrap(p)).getQualifiedName();
        return outer == null ? null : outer + "." + getName();
      }
      return null;
    }

    @Override
    public PsiMethod[] getMethods() {
      return bodyDeclarations().stream().filter(d -> d instanceof MethodDeclaration)
          .map(d -> (PsiMethod) wrap((ASTNode) d)).toArray(PsiMethod[]::new);
    }

    @Override
    public PsiMethod[] getConstructors() {
      return java.util.Arrays.stream(getMethods()).filter(PsiMethod::isConstructor).toArray(PsiMethod[]::new);
    }

    @Override
    public PsiClass[] getInnerClasses() {
      return bodyDeclarations().stream().filter(d -> d instanceof AbstractTypeDeclaration)
          .map(d -> (PsiClass) wrap((ASTNode) d)).toArray(PsiClass[]::new);
    }

    @Override
    public boolean isInterface() {
      return node instanceof TypeDeclaration && ((TypeDeclaration) node).isInterface();
    }

    @Override
    public boolean isEnum() {
      return node instanceof EnumDeclaration;
    }

    @Override
    public boolean isAnnotationType() {
      return node instanceof com.zalviren.shaded.org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
    }

    @Override
    public PsiMethod[] findMethodsByName(String name, boolean checkBases) {
      return java.util.Arrays.stream(getMethods()).filter(m -> m.getName().equals(name)).toArray(PsiMethod[]::new);
    }

    /** Whether the class is declared in a method body. */
    public boolean isLocal() {
      return node.getParent() instanceof TypeDeclarationStatement;
    }

    @Override
    public String toString() {
      return "PsiClass:" + getName();
    }
  }

  /** An anonymous class body. */
  static final class JAnonymousClass extends JClass implements PsiAnonymousClass {
    JAnonymousClass(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public String getName() {
      return null;
    }

    @Override
    public String getQualifiedName() {
      return null;
    }

    @Override
    public boolean hasModifierProperty(String name) {
      return PsiModifier.FINAL.equals(name);
    }

    @Override
    public String toString() {
      return "PsiAnonymousClass";
    }
  }

  /** A method or constructor. */
  static final class JMethod extends JMember implements PsiMethod {
    JMethod(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    private MethodDeclaration decl() {
      return (MethodDeclaration) node;
    }

    @Override
    public String getName() {
      return decl().getName().getIdentifier();
    }

    @Override
    public PsiCodeBlock getBody() {
      return decl().getBody() == null ? null : (PsiCodeBlock) wrap(decl().getBody());
    }

    @Override
    public PsiParameterList getParameterList() {
      MethodDeclaration d = decl();
      return new PsiParameterList() {
        @Override
        public int getParametersCount() {
          return d.parameters().size();
        }

        @Override
        public Project getProject() {
          return JMethod.this.getProject();
        }

        @Override
        public PsiFile getContainingFile() {
          return JMethod.this.getContainingFile();
        }

        @Override
        public PsiElement getParent() {
          return JMethod.this;
        }

        @Override
        public PsiElement[] getChildren() {
          return ((List<?>) d.parameters()).stream().map(p -> wrap((ASTNode) p)).toArray(PsiElement[]::new);
        }

        @Override
        public PsiElement getFirstChild() {
          PsiElement[] c = getChildren();
          return c.length == 0 ? null : c[0];
        }

        @Override
        public int getTextOffset() {
          return d.getName().getStartPosition();
        }

        @Override
        public boolean isValid() {
          return JMethod.this.isValid();
        }

        @Override
        public PsiManager getManager() {
          return JMethod.this.getManager();
        }
      };
    }

    @Override
    public boolean isConstructor() {
      return decl().isConstructor();
    }

    @Override
    public PsiIdentifier getNameIdentifier() {
      return (PsiIdentifier) wrap(decl().getName());
    }

    @Override
    public int getTextOffset() {
      return decl().getName().getStartPosition();
    }

    /** The method's JVM descriptor from its written types (simple names as written). */
    public String getSignatureText() {
      StringBuilder b = new StringBuilder(getName()).append('(');
      for (Object p : decl().parameters()) {
        b.append(((SingleVariableDeclaration) p).getType()).append(((SingleVariableDeclaration) p).isVarargs() ? "..." : "");
        b.append(',');
      }
      if (b.charAt(b.length() - 1) == ',') {
        b.setLength(b.length() - 1);
      }
      return b.append(')').toString();
    }

    @Override
    public String toString() {
      return "PsiMethod:" + getName();
    }
  }

  /** A method body. */
  static final class JCodeBlock extends JdtPsiElement implements PsiCodeBlock {
    JCodeBlock(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public PsiStatement[] getStatements() {
      return ((List<?>) ((Block) node).statements()).stream().map(s -> (PsiStatement) wrap((ASTNode) s))
          .toArray(PsiStatement[]::new);
    }
  }

  /** A statement. */
  static class JStatement extends JdtPsiElement implements PsiStatement {
    JStatement(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }
  }

  /** An empty statement. */
  static final class JEmptyStatement extends JStatement implements PsiEmptyStatement {
    JEmptyStatement(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }
  }

  /** An expression. */
  static class JExpression extends JdtPsiElement implements PsiExpression {
    JExpression(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }
  }

  /** A method call. */
  static final class JMethodCall extends JExpression implements PsiMethodCallExpression {
    JMethodCall(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public PsiJavaCodeReferenceElement getMethodExpression() {
      return new JReference((JdtPsiFile) getContainingFile(), ((MethodInvocation) node).getName());
    }

    @Override
    public PsiExpressionList getArgumentList() {
      MethodInvocation call = (MethodInvocation) node;
      JdtPsiElement self = this;
      return new PsiExpressionList() {
        @Override
        public PsiExpression[] getExpressions() {
          return ((List<?>) call.arguments()).stream().map(a -> (PsiExpression) wrap((ASTNode) a))
              .toArray(PsiExpression[]::new);
        }

        @Override
        public Project getProject() {
          return self.getProject();
        }

        @Override
        public PsiFile getContainingFile() {
          return self.getContainingFile();
        }

        @Override
        public PsiElement getParent() {
          return self;
        }

        @Override
        public PsiElement[] getChildren() {
          return getExpressions();
        }

        @Override
        public PsiElement getFirstChild() {
          PsiExpression[] e = getExpressions();
          return e.length == 0 ? null : e[0];
        }

        @Override
        public int getTextOffset() {
          return call.getName().getStartPosition();
        }

        @Override
        public boolean isValid() {
          return self.isValid();
        }

        @Override
        public PsiManager getManager() {
          return self.getManager();
        }
      };
    }
  }

  /** The name of a declaration. */
  static final class JIdentifier extends JdtPsiElement implements PsiIdentifier {
    JIdentifier(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public IElementType getTokenType() {
      return JavaTokenType.IDENTIFIER;
    }
  }

  /** A name that refers to a class, package or member. */
  static final class JReference extends JdtPsiElement implements PsiJavaCodeReferenceElement {
    JReference(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public String getQualifiedName() {
      return ((Name) node).getFullyQualifiedName();
    }

    @Override
    public String getReferenceName() {
      Name n = (Name) node;
      return n.isSimpleName() ? ((SimpleName) n).getIdentifier()
          : ((com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName) n).getName().getIdentifier();
    }
  }

  /** An annotation. */
  static final class JAnnotation extends JdtPsiElement implements PsiAnnotation {
    JAnnotation(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    /** The name through the file's imports by name; else as written. */
    @Override
    public String getQualifiedName() {
      String written = ((Annotation) node).getTypeName().getFullyQualifiedName();
      String first = written.split("\\.")[0];
      for (ImportDeclaration i : imports()) {
        String name = i.getName().getFullyQualifiedName();
        if (!i.isOnDemand() && !i.isStatic() && name.endsWith("." + first)) {
          return name + written.substring(first.length());
        }
      }
      return written;
    }

    /** Whether the file sees the package's classes by their simple names. */
    boolean seesPackage(String pkg) {
      return pkg.equals(file().getPackageName()) || pkg.equals("java.lang")
          || imports().stream().anyMatch(i -> i.isOnDemand() && !i.isStatic()
              && i.getName().getFullyQualifiedName().equals(pkg));
    }

    private List<ImportDeclaration> imports() {
      List<ImportDeclaration> result = new ArrayList<>();
      for (Object i : ((CompilationUnit) node.getRoot()).imports()) {
        result.add((ImportDeclaration) i);
      }
      return result;
    }
  }

  /** A written type. */
  static final class JTypeElement extends JdtPsiElement implements PsiTypeElement {
    JTypeElement(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }
  }

  /** A parameter or variable. */
  static final class JVariable extends JMember implements PsiVariable {
    JVariable(JdtPsiFile file, ASTNode node) {
      super(file, node);
    }

    @Override
    public String getName() {
      return ((VariableDeclaration) node).getName().getIdentifier();
    }
  }
}
