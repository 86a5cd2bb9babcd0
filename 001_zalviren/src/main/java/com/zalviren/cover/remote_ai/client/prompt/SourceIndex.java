/*
 * Finds the Java source file for a class under the configured working directory, parses it once
 * and caches the resulting compilation unit under every class or enum it declares. The lookup
 * methods go through loadSource first. They then locate the wanted type by walking nested
 * declarations and, for methods, match an ASM descriptor against the declared parameter types.
 * Returned declarations are copies made into a caller-supplied AST and trimmed there, so those
 * trims never edit the cached units.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Resolves class paths to source code file paths and loads them into ASTs.
 */
public class SourceIndex {
  private static final Logger log = LogSupport.getLogger(SourceIndex.class);

  /**
   * Cache for compilation units.
   */
  private final Map<ClassName, CompilationUnit> unitsByType = new LinkedHashMap<>();

  /**
   * Supplies the path that loadSource matches as a trailing path against each file under the
   * working directory.
   */
  private final ClassInfoIndex classPaths;
  private final Configuration configuration;

  public SourceIndex(ClassInfoIndex classPaths, Configuration configuration) {
    this.classPaths = classPaths;
    this.configuration = configuration;
  }

  /** Ensure sources for class is loaded */
  public final boolean loadSource(ClassName binaryClassName) {
    // A hit returns at once, but misses are not recorded, so a class without sources triggers a
    // fresh directory walk on every call.
    if (unitsByType.containsKey(binaryClassName)) return true;
    try {
      Path javaFilePath = classPaths.locateClassFile(binaryClassName.getBinaryClassName());

      StringBuilder sb = new StringBuilder();
      Path path = configuration.getWorkingDirectory();
      Consumer<List> onSuccess =
          (collection) -> sb.append(collection.stream().collect(Collectors.joining("\n")));
      // The anonymous visitor can only use effectively final locals, so the match flag is an
      // AtomicBoolean and the text goes into a shared StringBuilder.
      AtomicBoolean didMatch = new AtomicBoolean(false);
      // The walk stops at the first file whose absolute path ends with the located path;
      // Path.endsWith compares whole name elements, so a/B matches /w/a/B but not /w/xa/B.
      Files.walkFileTree(
          path,
          new SimpleFileVisitor() {
            @Override
            public FileVisitResult visitFile(Object file, BasicFileAttributes attribs)
                throws IOException {
              Objects.requireNonNull(file);
              Objects.requireNonNull(attribs);

              Path filePath = ((Path) file).toAbsolutePath();
              if (filePath.endsWith(javaFilePath)) {
                List contents = Files.readAllLines((Path) file);
                onSuccess.accept(contents);
                didMatch.set(true);
                return FileVisitResult.TERMINATE;
              } else {
                return FileVisitResult.CONTINUE;
              }
            }
          });
      boolean didFindFile = didMatch.get();
      if (!didFindFile) {
        log.debug("Failed to find source code for " + binaryClassName);
        return false;
      }
      String blob = sb.toString();
      // A parse failure lands in the catch below and makes the load report false.
      CompilationUnit unit = new JavaParser().parse(8, blob, CompilationUnit.class);
      // Load out every declaration and store them in this index as well

      Set<ClassName> detectedTypes = new TypeCollector(unit).collect();
      // Every type the file declares, nested ones included, maps to this one unit, so a later
      // request for a sibling or inner type is served from the cache without another walk.
      detectedTypes.forEach(type -> unitsByType.put(type, unit));
      return true;
    } catch (Exception ex) {
      // Any failure from walking, reading or parsing is logged at debug level and reported as
      // false instead of propagating.
      log.debug("Failed to find source code for " + binaryClassName, ex);
      return false;
    }
  }

  public final Optional<CompilationUnit> findUnit(ClassName className) {
    loadSource(className);
    // The load result is ignored here; the Optional is empty when loading failed or when the
    // parsed file declares no type equal to className.
    return Optional.ofNullable(unitsByType.get(className));
  }

  /**
   * Finds the specified type in the loaded sources. The declaration is copied and all body
   * declarations except public fields and enum constants are removed.
   *
   * @param ownerAst the AST to copy into
   * @param type which type to find the declaration for
   */
  public final Optional<AbstractTypeDeclaration> findTypeDeclaration(AST ownerAst, ClassName type) {
    if (!loadSource(type)) {
      return Optional.empty();
    }

    CompilationUnit ast = unitsByType.get(type);
    Optional<AbstractTypeDeclaration> typeDecl = findTypeIn(ast, type);
    if (!typeDecl.isPresent()) {
      return Optional.empty();
    }
    // The copy belongs to ownerAst, which JDT requires before the node can join the caller's tree,
    // and it keeps the trim below from touching the cached unit.
    AbstractTypeDeclaration declaration =
        (AbstractTypeDeclaration) ASTNode.copySubtree(ownerAst, typeDecl.get());
    declaration.bodyDeclarations().removeIf((node -> {
      // A member survives only if it is a field or enum constant whose declared modifiers carry
      // the public bit; methods, constructors, nested types and initializers are all dropped.
      // Reflection's isPublic works on JDT flags because both use the value 1 for public.
      if ((node instanceof FieldDeclaration || node instanceof EnumConstantDeclaration) && java.lang.reflect.Modifier.isPublic(((BodyDeclaration) node).getModifiers())) {
        return false;
      } else {
        return true;
      }
    }));
    return Optional.of(declaration);
  }

  /**
   * Finds the specified method in the loaded sources. The declaration is copied and, unless
   * includeBody is set, its body cleared for inspection by the client.
   */
  public final Optional<MethodDeclaration> findMethodDeclaration(
      AST ast, MethodSignature signature, boolean includeBody) {
    ClassName targetClass = ClassName.fromQualifiedName(signature.getClassName());
    if (!loadSource(targetClass)) {
      return Optional.empty();
    }
    CompilationUnit unit = unitsByType.get(targetClass);
    Optional<AbstractTypeDeclaration> typeDecl = findTypeIn(unit, targetClass);
    if (!typeDecl.isPresent()) {
      return Optional.empty();
    }

    // Only the type's direct members are searched, so methods declared in nested types or
    // supertypes are not found.
    List<BodyDeclaration> declarations = typeDecl.get().bodyDeclarations();
    // The first declaration in source order that matches wins. A declaration matches when the
    // names agree or both are constructors, the parameter counts agree, and every zipped parameter
    // pair matches.
    Optional<MethodDeclaration> matchingDecl =
            declarations.stream()
                .filter(
                    (decl) -> {
                      // Constructors match through the constructor flags on both sides, not by
                      // name. Example: for descriptor (I[Ljava/lang/String;)V and the declaration
                      // foo(int n, String... rest), both counts are 2, int matches INT, and the
                      // varargs String is compared with the array's element type java.lang.String.
                      if (decl instanceof MethodDeclaration
                          && (((MethodDeclaration) decl).getName().getIdentifier().equals(signature.getMethodName())
                              || ((MethodDeclaration) decl).isConstructor() && signature.isConstructor())
                          && ((MethodDeclaration) decl).parameters().size()
                              == new Method(signature.getMethodName(), signature.getDescriptor())
                                  .getArgumentTypes().length
                          && CollectionUtils.zip(
                                  (List<Object>) ((MethodDeclaration) decl).parameters(),
                                  Arrays.asList(
                                      new Method(signature.getMethodName(), signature.getDescriptor())
                                          .getArgumentTypes()))
                              .stream()
                              .allMatch(
                                  p -> {
                                    ASTNode declParameter = (ASTNode) p.first;
                                    Type sigParameter = p.second;
                                    // Only SingleVariableDeclaration parameters can be compared;
                                    // any other node rejects the whole declaration.
                                    if (!(declParameter instanceof SingleVariableDeclaration)) {
                                      return false;
                                    }
                                    com.zalviren.shaded.org.eclipse.jdt.core.dom.Type paramType =
                                        ((SingleVariableDeclaration) declParameter).getType();
                                    // A varargs parameter is declared by its element type while
                                    // the descriptor holds an array, so
                                    // String... is compared as String against the descriptor's
                                    // element type.
                                    if (((SingleVariableDeclaration) declParameter).isVarargs()) {
                                      if (sigParameter.getSort() != Type.ARRAY) {
                                        return false;
                                      } else {
                                        return matchesType(
                                            paramType, sigParameter.getElementType());
                                      }
                                    } else {
                                      return matchesType(paramType, sigParameter);
                                    }
                                  })) {
                        return true;
                      } else {
                        return false;
                      }
                    })
                .map(decl -> ((MethodDeclaration) decl))
                .findFirst();
    if (!matchingDecl.isPresent()) {
      return Optional.empty();
    }
    // Copying into ast lets the caller attach the node and keeps the cached unit's statements
    // intact when the copy's body is cleared.
    MethodDeclaration result =
        (MethodDeclaration) ASTNode.copySubtree(ast, matchingDecl.get());
    // Make sure the statement list is empty; abstract methods have no body
    if (!includeBody && result.getBody() != null) {
      result.getBody().statements().clear();
    }
    return Optional.of(result);
  }

  /**
   * The unit's top-level types are searched by simple name, then each nesting level of the type by
   * its own name.
   */
  private static Optional<AbstractTypeDeclaration> findTypeIn(CompilationUnit ast, ClassName type) {
    List<?> declarations = ast.types();
    Optional<AbstractTypeDeclaration> found = Optional.empty();
    // Example: Outer.Inner looks up Outer among the top-level types, then Inner among Outer's
    // members; if Outer is absent, the loop stops and the result stays empty.
    for (String name : type.getSimpleClassName().split("\\.")) {
      found = declarations.stream()
          .filter(AbstractTypeDeclaration.class::isInstance)
          .map(AbstractTypeDeclaration.class::cast)
          .filter((decl) -> name.equals(decl.getName().getIdentifier()))
          .findFirst();
      if (!found.isPresent()) {
        break;
      }
      declarations = found.get().bodyDeclarations();
    }
    return found;
  }

  /**
   * Sorts are ASM's Type constants. Each primitive keyword must pair with its own sort.
   */
  private static boolean matchesType(com.zalviren.shaded.org.eclipse.jdt.core.dom.Type astType, Type objectWebType) {
    // A source name matches a whole-segment suffix of the dotted class name, so both List and
    // java.util.List match java.util.List.
    if (astType.isSimpleType()
        && objectWebType.getSort() == Type.OBJECT
        && ("." + objectWebType.getClassName().replace('$', '.'))
            .endsWith("." + astType.toString())) {
      // Example: the source type Map.Entry matches java.util.Map$Entry because the $ becomes a
      // dot, while List does not match java.util.ArrayList because the leading dot forces a whole
      // segment.
      return true;
    } else if (astType.isParameterizedType()
        && objectWebType.getSort() == Type.OBJECT
        && matchesType(((ParameterizedType) astType).getType(), objectWebType)) {
      // Type arguments are ignored: List<String> is matched by its raw type alone, since the
      // descriptor carries no arguments.
      return true;
    } else if (astType.isArrayType()
        && objectWebType.getSort() == Type.ARRAY
        && ((ArrayType) astType).getDimensions() == objectWebType.getDimensions()
        && matchesType(((ArrayType) astType).getElementType(), objectWebType.getElementType())) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.BOOLEAN
        && objectWebType.getSort() == Type.BOOLEAN) {
      // Each primitive keyword matches only its own sort; it never matches a boxed class such as
      // java.lang.Integer, and any pairing not covered here yields false.
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.BYTE
        && objectWebType.getSort() == Type.BYTE) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.DOUBLE
        && objectWebType.getSort() == Type.DOUBLE) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.FLOAT
        && objectWebType.getSort() == Type.FLOAT) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.CHAR
        && objectWebType.getSort() == Type.CHAR) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.INT
        && objectWebType.getSort() == Type.INT) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.LONG
        && objectWebType.getSort() == Type.LONG) {
      return true;
    } else if (astType.isPrimitiveType()
        && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.SHORT
        && objectWebType.getSort() == Type.SHORT) {
      return true;
    } else
      return astType.isPrimitiveType()
          && ((PrimitiveType) astType).getPrimitiveTypeCode() == PrimitiveType.VOID
          && objectWebType.getSort() == Type.VOID;
  }
}
