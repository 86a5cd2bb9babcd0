package com.zalviren.cover.remote_ai.client.imports;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.zalviren.cover.commons.stream.CollectorUtils.toSet;

/**
 * Utility for fixing imports within the source of a Java source file.
 */
public class ImportRewriter implements MockabilityRule {

  /**
   * Ensures the provided CU has a package declaration
   *
   * @param cUnit The compilation unit
   * @param packageName The package name
   */
  public static void ensurePackage(CompilationUnit cUnit, String packageName) {
    // Add package if missing
    if (!packageName.isEmpty() && cUnit.getPackage() == null) {
      // An empty packageName leaves the unit without a package. An existing declaration is kept
      // even if it names a different package.
      PackageDeclaration pkgDecl = cUnit.getAST().newPackageDeclaration();
      pkgDecl.setName(cUnit.getAST().newName(packageName));
      cUnit.setPackage(pkgDecl);
    }
  }

  /**
   * Extract the simple name given any recursive type (arrays, parametrized types)
   * and returns the simple class name for the innermost class type e.g.
   *
   * java.util.List<java.lang.String>[] -> List
   *
   * @param t The type
   * @return The simple class name
   */
  static String getSimpleTypeName(Type t) {
    // Strips array and parameterized wrappers until a plain type remains. Any other type, such as
    // a primitive, is named from its source text.
    while (true) {
      if (t.isArrayType())
        t = ((ArrayType)t).getElementType();
      else if (t.isParameterizedType())
        t = ((ParameterizedType)t).getType();
      else {
        String typeName = t.toString();
        return ClassName.fromQualifiedName(typeName).getSimpleClassName();
      }
    }
  }

  /**
   * Rewrites junit imports so they are consistent with the configured
   * Junit version
   *
   * @param cUnit The cunit
   * @param configuration The configuration
   */
  static void rewriteJunitImports(CompilationUnit cUnit, Configuration configuration) {
    // Rewrite imports between org.junit.jupiter.api.* and org.junit.*
    List<ImportDeclaration> importDecls = cUnit.imports();
    // Changes are collected here and applied after the loops, so each import is matched against
    // the original list. Insertion order fixes the order in which replacements are appended.
    Set<ImportDeclaration> toRemove = new LinkedHashSet<>();
    Set<ImportDeclaration> toAdd = new LinkedHashSet<>();

    // If both JUnit 4 and Jupiter are enabled, JUnit 4 wins. If none of the three features is
    // enabled, imports are left unchanged.
    if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12) ||
        configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_13)) {

      // We're targeting Junit4, so ensure we use the old JUnit imports
      for (ImportDeclaration importDecl : importDecls) {
        // Matches only an import whose whole name equals "from". A static member import such as
        // org.junit.jupiter.api.Assertions.assertEquals is not rewritten.
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.Test", "org.junit.Test", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.Assertions", "org.junit.Assert", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.BeforeAll", "org.junit.BeforeClass", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.BeforeEach", "org.junit.Before", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.AfterAll", "org.junit.AfterClass", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.jupiter.api.AfterEach", "org.junit.After", toRemove, toAdd);
      }
    } else if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {

      // We're targeting Junit5, so ensure we use the Jupiter 5 imports
      for (ImportDeclaration importDecl : importDecls) {
        replaceImport(cUnit, importDecl, "org.junit.Test", "org.junit.jupiter.api.Test", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.Assert", "org.junit.jupiter.api.Assertions", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.BeforeClass", "org.junit.jupiter.api.BeforeAll", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.Before", "org.junit.jupiter.api.BeforeEach", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.AfterClass", "org.junit.jupiter.api.AfterAll", toRemove, toAdd);
        replaceImport(cUnit, importDecl, "org.junit.After", "org.junit.jupiter.api.AfterEach", toRemove, toAdd);
      }
    }

    // Remove imports that needs to go and add those the new ones
    importDecls.removeAll(toRemove);
    // Removing first and then appending puts every replacement at the end of the import list.
    importDecls.addAll(toAdd);
  }

  /**
   * Replaces an import
   *
   * @param cUnit The cunit
   * @param importDecl The import
   * @param from From
   * @param to To
   * @param toRemove To remove
   * @param toAdd To add
   */
  static void replaceImport(CompilationUnit cUnit,
                            ImportDeclaration importDecl, String from, String to,
                            Set<ImportDeclaration> toRemove, Set<ImportDeclaration> toAdd) {

    // If we have a matching import replace it
    if (importDecl.getName().getFullyQualifiedName().equals(from)) {
      toRemove.add(importDecl);
      ImportDeclaration newImport =
        newImport(cUnit, importDecl.getName().getFullyQualifiedName().replace(from, to));
      // A static import stays static after replacement, and an on-demand import stays on-demand.
      newImport.setStatic(importDecl.isStatic());
      newImport.setOnDemand(importDecl.isOnDemand());
      toAdd.add(newImport);
    }
  }

  /**
   * Creates a new import decl for a particular FQN
   *
   * @param cUnit The compilation unit
   * @param name The fully qualified name
   * @return The import decl
   */
  private static ImportDeclaration newImport(CompilationUnit cUnit,
                                             String name) {
    ImportDeclaration newImport = cUnit.getAST().newImportDeclaration();
    newImport.setName(cUnit.getAST().newName(name));
    return newImport;
  }

  /**
   * The five listed class names give YES, other JDK-internal names give NO, and everything else
   * gives MAYBE. The match is on the exact class name, so subclasses are not covered.
   */
  @Override
  public Decision decide(TypeDescriptor2 description) {
    Bound bound = description.toRuntimeType();
    boolean isCritical;
    switch (bound.getClassName()) {
      case "java.lang.Runtime":
      case "java.lang.Process":
      case "java.net.InetAddress":
      case "java.io.DataInputStream":
      case "java.io.ObjectInputStream":
        isCritical = true;
        break;
      default:
        isCritical = false;
    }
    if (isCritical) {
      return Decision.YES;
    } else if (ClassNames.isJdkInternalName(bound.getInternalName())) {
      return Decision.NO;
    } else {
      return Decision.MAYBE;
    }
  }

  /**
   * Adds any missing imports for part of the source of a test file.
   * Also, makes sure that the package is present.
   *
   * @param source - the source of a java file
   * @param packageName - name of the intended package the code belongs to
   * @param configuration - the configuration, used to pick the JUnit imports
   * @param classInfoIndex - object which stores information about known classes
   * @return an updated version of source with missing imports filled in
   */
  public static String addMissingImports(String source, String packageName, Configuration configuration, ClassInfoIndex classInfoIndex) {

    // If "import " does not occur, the whole source is parsed. Otherwise everything before the
    // first match is dropped, including any package line, which is why ensurePackage follows.
    int indexOf = source.indexOf("import ");
    String imports = indexOf < 0 ? source : source.substring(indexOf);
    CompilationUnit cUnit;

    // Parse the source from its first import onwards
    cUnit = new JavaParser().parse(AST.JLS8, imports, CompilationUnit.class);
    // An empty packageName leaves the unit in the default package, which gives an empty base.
    ImportRewriter.ensurePackage(cUnit, packageName);

    // Declare "throws Exception" on methods that declare no exceptions
    AST ast = cUnit.getAST();
    // Only methods of the first type declaration are touched, and the source must start its types
    // with a class or interface. A method that already declares any exception keeps its list.
    Stream.of(((TypeDeclaration)cUnit.types().get(0)).getMethods())
          .filter(m -> m.thrownExceptionTypes().isEmpty())
          .forEach(m -> m.thrownExceptionTypes().add(ast.newSimpleType(ast.newName("Exception"))));

    // Collect simple names of the used types that no existing import covers
    List<ImportDeclaration> existingImports = cUnit.imports();
    TypeUsageCollector collector = new TypeUsageCollector((TypeDeclaration)cUnit.types().get(0));
    // The check is a suffix match on the last name segment, so an existing import of
    // com.example.List counts as covering List.
    Set<String> typeNamesToImport =
      collector.collect().stream().map(ImportRewriter::getSimpleTypeName)
       .filter(simpleTypeName ->
                       existingImports.stream()
                               .noneMatch(id -> id.getName().getFullyQualifiedName().endsWith("." + simpleTypeName)))
       .collect(toSet());

    // Uses the first two package segments, e.g. com.example.service.impl gives com.example, so
    // index classes under it win when simple names clash.
    final String unitPackage = cUnit.getPackage() == null
        ? "" : cUnit.getPackage().getName().getFullyQualifiedName();
    final String base = Stream.of(unitPackage.split("\\."))
                              .limit(2)
                              .collect(Collectors.joining("."));
    // For each element in the set let's add in the import declarations
    for (String typeName : typeNamesToImport) {
      // For List, com.example.List sorts before java.util.List, which sorts before java.awt.List.
      // Names under com.sun. and sun. are never picked.
      Optional<String> classOptional = classInfoIndex.findClasses(className -> className.endsWith("." + typeName))
                                                     .stream()
                                                     .filter(name -> !name.startsWith("com.sun.")) // Exclude com.sun
                                                     .filter(name -> !name.startsWith("sun.")) // Exclude sun.
                                                     .sorted(new ImportOrderComparator(base))
/* Import the sorted string first */                  .findFirst();

      // Don't import self
      boolean includeType = false;
      // If no indexed class matches, no import is added. This is how collected variable and method
      // names get dropped.
      if (classOptional.isPresent()) {
        if (!classOptional.get().equals(unitPackage + "." + typeName))
          // Don't import java.lang.* it's pointless
          if (!classOptional.get().equals("java.lang." + typeName))
            includeType = true;
      }
      if (includeType) {
        cUnit.imports().add(newImport(cUnit, classOptional.get()));
      }
    }

    // Finally, rewrite JUnit imports to match the configured JUnit version
    rewriteJunitImports(cUnit, configuration);
    // toString prints the tree through JDT's flattener, so the original formatting is not kept.
    return cUnit.toString();
  }
}
