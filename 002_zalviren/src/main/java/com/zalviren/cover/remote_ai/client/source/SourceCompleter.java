/*
 * Completes a generated test class given as source text. It parses from the first import onward,
 * sets the package, and makes each method of the first type declare a thrown exception. It then
 * adds imports for referenced types that no import covers, and finally rewrites JUnit imports to
 * the framework the configuration enables. Candidate imports come from a MemberMatcher and are
 * ranked against the unit's package prefix. As a TypeClassifier it marks two Spring REST client
 * types as YES and every other type as MAYBE.
 */
package com.zalviren.cover.remote_ai.client.source;

import com.zalviren.classpath.MemberMatcher;
import com.zalviren.combiner.parser.SourceParser;
import com.zalviren.cover.commons.adt.TriState;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.types.classify.TypeClassifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.model.read.ClassInfoReader;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SourceCompleter implements TypeClassifier {

  public static void setPackage(CompilationUnit unit, String packageName) {
    // An empty name leaves the unit in the default package, and an existing package declaration is
    // never replaced.
    if (packageName.isEmpty() || unit.getPackage() != null) {
      return;
    }
    PackageDeclaration decl = unit.getAST().newPackageDeclaration();
    decl.setName(unit.getAST().newName(packageName));
    unit.setPackage(decl);
  }

  static String simpleName(Type original) {
    Type type = original;
    // Array dimensions are stripped first and type arguments dropped next, so List<String>[]
    // reduces to List before ClassName gives its simple name.
    while (type.isArrayType()) {
      type = ((ArrayType) type).getElementType();
    }
    if (type.isParameterizedType()) {
      return simpleName(((ParameterizedType) type).getType());
    }
    return ClassName.parse(type.toString()).getSimpleClassName();
  }

  static void migrateJunitImports(CompilationUnit unit, Configuration configuration) {
    // This is the unit's live import list, so the removeAll and addAll below change the unit
    // itself.
    List<ImportDeclaration> imports = unit.imports();
    Set<ImportDeclaration> toRemove = new LinkedHashSet<>();
    Set<ImportDeclaration> toAdd = new LinkedHashSet<>();
    // JUnit 4 settings are tested first, so if a JUnit 4 feature and Jupiter are both enabled,
    // imports move to JUnit 4. With none of the three enabled, both sets stay empty and nothing
    // changes.
    if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12)
        || configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_13)) {
      for (ImportDeclaration anImport : imports) {
        migrateImport(unit, anImport, "org.junit.jupiter.api.Test", "org.junit.Test", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.jupiter.api.Assertions", "org.junit.Assert", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.jupiter.api.BeforeAll", "org.junit.BeforeClass", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.jupiter.api.BeforeEach", "org.junit.Before", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.jupiter.api.AfterAll", "org.junit.AfterClass", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.jupiter.api.AfterEach", "org.junit.After", toRemove, toAdd);
      }
    } else if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {
      for (ImportDeclaration anImport : imports) {
        migrateImport(unit, anImport, "org.junit.Test", "org.junit.jupiter.api.Test", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.Assert", "org.junit.jupiter.api.Assertions", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.BeforeClass", "org.junit.jupiter.api.BeforeAll", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.Before", "org.junit.jupiter.api.BeforeEach", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.AfterClass", "org.junit.jupiter.api.AfterAll", toRemove, toAdd);
        migrateImport(unit, anImport, "org.junit.After", "org.junit.jupiter.api.AfterEach", toRemove, toAdd);
      }
    }
    // Changes are collected in the loop and applied afterwards so the list is not modified while
    // iterated. New imports go to the end of the list, not to the removed ones' positions.
    imports.removeAll(toRemove);
    imports.addAll(toAdd);
  }

  static void migrateImport(CompilationUnit unit, ImportDeclaration anImport, String oldName,
      String newName, Set<ImportDeclaration> toRemove, Set<ImportDeclaration> toAdd) {
    // Only an exact full-name match counts, so org.junit.Test does not match org.junit.TestName,
    // and the replace then yields newName as a whole.
    if (anImport.getName().getFullyQualifiedName().equals(oldName)) {
      toRemove.add(anImport);
      ImportDeclaration newImport = newImport(unit, anImport.getName().getFullyQualifiedName().replace(oldName, newName));
      // The static flag is carried over, so a static import of the old class stays static.
      newImport.setStatic(anImport.isStatic());
      toAdd.add(newImport);
    }
  }

  private static ImportDeclaration newImport(CompilationUnit unit, String s) {
    ImportDeclaration decl = unit.getAST().newImportDeclaration();
    decl.setName(unit.getAST().newName(s));
    return decl;
  }

  @Override
  public TriState classifyType(ClassInfoReader reader) {
    String type = TypeInfoFactory.getTypeName(reader);

    // Only these two exact names give YES; other Spring types fall through to MAYBE.
    if (type.equals("org.springframework.boot.web.client.RestTemplateBuilder")
        || type.equals("org.springframework.web.client.RestTemplate")) {
      return TriState.YES;
    }

    return TriState.MAYBE;
  }

  public static String completeSource(
      String src, String packageName, Configuration configuration, MemberMatcher matcher) {
    // Text before the first "import " is discarded. src must contain it, since indexOf would
    // return -1 and substring would throw StringIndexOutOfBoundsException.
    CompilationUnit unit = new SourceParser()
        .parse(
            8,
            src.substring(src.indexOf("import ")),
            CompilationUnit.class);

    // Any package line before the first import was cut off above, so the package comes from
    // packageName.
    setPackage(unit, packageName);

    AST ast = unit.getAST();
    // Only the first type in the unit is handled, and it must be a TypeDeclaration for the cast.
    // Methods that already declare exceptions keep their list.
    for (MethodDeclaration mtd : ((TypeDeclaration) unit.types().get(0)).getMethods()) {
      if (mtd.thrownExceptionTypes().isEmpty()) {
        mtd.thrownExceptionTypes().add(ast.newSimpleType(ast.newName("Exception")));
      }
    }

    List<ImportDeclaration> imports = unit.imports();

    // A type counts as missing when no import name ends with its simple name. The match is a plain
    // suffix, so an import of com.x.MyList also covers List, while an on-demand import named
    // java.util does not. The linked set keeps first-seen order and drops duplicates.
    Set<String> missing =
        new TypeReferences((TypeDeclaration) unit.types().get(0))
            .getTypes().stream()
            .map(SourceCompleter::simpleName)
            .filter(
                s -> imports.stream().noneMatch(i -> i.getName().getFullyQualifiedName().endsWith(s)))
            .collect(Subscription.toLinkedSet());

    // The first two package segments, e.g. com.example.app gives com.example, are used to rank
    // candidates. A unit in the default package gives an empty prefix.
    String unitPackage =
        unit.getPackage() == null ? "" : unit.getPackage().getName().getFullyQualifiedName();
    String packagePrefix =
        Stream.of(unitPackage.split("\\."))
            .limit(2)
            .collect(Collectors.joining("."));

    // For each missing name only the top-ranked candidate is used, and com.sun and sun classes are
    // never candidates.
    for (String missingSimpleName : missing) {
      Optional<String> fullName =
          matcher.findMatching(name -> name.endsWith("." + missingSimpleName)).stream()
              .filter(name -> !name.startsWith("com.sun."))
              .filter(name -> !name.startsWith("sun."))
              .sorted(new PackageComparator(packagePrefix))
              .findFirst();

      // No import is added when the best match is in the unit's own package or under java.lang,
      // e.g. com.example.app.Foo for a unit in com.example.app. No lower-ranked candidate is tried
      // then.
      if (fullName.isPresent()
          && !fullName
              .get()
              .equals(unitPackage + "." + missingSimpleName)
          && !fullName.get().startsWith("java.lang.")) {
        imports.add(newImport(unit, fullName.get()));
      }
    }
    // Migration runs after resolution, so imports added above are also mapped to the configured
    // JUnit version.
    migrateJunitImports(unit, configuration);

    // Returns the modified AST printed back to text, not the original src.
    return unit.toString();
  }
}
