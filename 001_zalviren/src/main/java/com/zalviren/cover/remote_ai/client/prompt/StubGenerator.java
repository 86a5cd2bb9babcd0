/*
 * Produces Java source text for one class, starting from an empty compilation unit. The class
 * declaration comes from SourceIndex when its sources can be found; otherwise it is built from the
 * class's access flags. Then one declaration is added for each requested method of that class:
 * from source with its body emptied, or synthesized from the descriptor and access flags. With a
 * null SourceIndex, everything is synthesized.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.remote_ai.client.imports.ImportRewriter;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Generates Java stub source for a class and a selection of its methods, preferring the
 * declarations found in the project sources when available.
 */
public final class StubGenerator {
  private final ClassInfoIndex classLookup;
  /**
   * May be null, in which case both source lookups below are skipped.
   */
  @Nullable private final SourceIndex sourceFinder;

  public StubGenerator(
      ClassInfoIndex classLookup, @Nullable SourceIndex sourceFinder) {
    this.classLookup = classLookup;
    this.sourceFinder = sourceFinder;
  }

  /** Generates a file containing a single stub class based on the provided ClassName. */
  public final String generateStub(ClassName className, Set<MethodSignature> methods) {
    // Parsing an empty string yields a unit with no types, which supplies the AST that every new
    // node must belong to.
    CompilationUnit ast = new JavaParser().parse(8, "", CompilationUnit.class);

    // A class in the default package gets no package declaration.
    if (!className.getPackageName().isEmpty()) {
      ImportRewriter.ensurePackage(ast, className.getPackageName());
    }

    AST owner = ast.getAST();
    Optional<AbstractTypeDeclaration> source =
        sourceFinder == null ? Optional.empty() : sourceFinder.findTypeDeclaration(owner, className);
    AbstractTypeDeclaration classDeclaration;
    if (source.isPresent()) {
      classDeclaration = source.get();
    } else {
      classDeclaration = owner.newTypeDeclaration();
      int flags = classLookup.getClassAccess(className.getBinaryClassName());
      // The INTERFACE bit of the class access flags decides the kind, and the remaining bits
      // become modifiers.
      boolean isInterface = (flags & Modifier.INTERFACE) != 0;
      ((TypeDeclaration) classDeclaration).setInterface(isInterface);
      AstHelper.addModifiers(owner, classDeclaration.modifiers(), flags);
      classDeclaration.setName(owner.newSimpleName(className.getSimpleClassName()));
    }
    ast.types().add(classDeclaration);

    // Only signatures whose class name equals this class's binary name are used; others in the set
    // are ignored.
    methods.stream()
        .filter(m -> m.getClassName().equals(className.getBinaryClassName()))
        .forEach(
            methodSignature -> {
              // Bodies are left out by passing false, so a source-backed method keeps an empty
              // statement block.
              Optional<MethodDeclaration> source2 =
                  sourceFinder == null
                      ? Optional.empty()
                      : sourceFinder.findMethodDeclaration(owner, methodSignature, false);
              if (source2.isPresent()) {
                classDeclaration.bodyDeclarations().add(source2.get());
                return;
              }
              List bodyDeclarations = classDeclaration.bodyDeclarations();
              int flags =
                  classLookup
                      .getMethodAccess(methodSignature); // flags for this method, from classLookup
              Method asmMethod =
                  new Method(
                      methodSignature.getMethodName(), methodSignature.getDescriptor());
              MethodDeclaration methodDeclaration = owner.newMethodDeclaration();
              if (methodSignature.isConstructor()) {
                // A constructor takes the signature's simple class name as its source name.
                methodDeclaration.setName(owner.newSimpleName(methodSignature.getSimpleClassName()));
              } else {
                methodDeclaration.setName(owner.newSimpleName(methodSignature.getMethodName()));
              }
              methodDeclaration.setConstructor(methodSignature.isConstructor());
              AstHelper.addModifiers(owner, methodDeclaration.modifiers(), flags);
              Stream.of(asmMethod.getArgumentTypes())
                  .forEach(
                      p -> {
                        SingleVariableDeclaration param = owner.newSingleVariableDeclaration();
                        param.setType(AstHelper.toAstType(owner, p));
                        // A descriptor carries no parameter names, so each parameter gets the
                        // placeholder name x followed by its position.
                        param.setName(owner.newSimpleName("x" + methodDeclaration.parameters().size()));
                        methodDeclaration.parameters().add(param);
                      });
              // Constructors and void methods keep JDT's default void return type; skipping them
              // also avoids toAstType, which returns null for void.
              if (!methodSignature.isConstructor() && !Type.VOID_TYPE.equals(asmMethod.getReturnType())) {
                methodDeclaration.setReturnType2(AstHelper.toAstType(owner, asmMethod.getReturnType()));
              }
              // Synthesized methods get no body, so they print as declarations ending in a
              // semicolon.
              bodyDeclarations.add(methodDeclaration);
            });
    return ast.toString();
  }
}
