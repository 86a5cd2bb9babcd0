/*
 * Lists the methods a source type declares, reading its Java source with the JDT parser and
 * keeping parsed TypeDeclarations in typeDeclarations across calls. On a cache miss,
 * listMethodNames guesses source files from the name, parses those that exist with bindings
 * resolved, caches every type found and looks again. Names come back in declaration order, with
 * constructors as "<init>". An unknown type raises NoSuchElementException and an empty name raises
 * IllegalArgumentException.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FileASTRequestor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ITypeBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

public final class SourceMethodLister {
  final static class UnitCollector extends FileASTRequestor {
    /**
     * Units in the order the parser reports them; the set collapses duplicates.
     */
    public Set<CompilationUnit> units = new LinkedHashSet<>();

    private UnitCollector() {}

    @Override
    public final void acceptAST(final String sourceFilePath, final CompilationUnit ast) {
      this.units.add(ast);
    }
  }

  private String[] sourcepath;
  private String[] classpath;
  private ASTParser parser;

  /**
   * Top-level types are keyed by their dotted qualified name and member types by their binary
   * name, so a.b.Outer$Inner finds the member type Inner.
   */
  private Map<String, TypeDeclaration> typeDeclarations;

  private final static String[] EMPTY = new String[0];

  private void cacheMemberTypes(final TypeDeclaration type) {
    for (final TypeDeclaration member : type.getTypes()) {
      final ITypeBinding binding;

      // Members without a resolvable binding are not stored, but their own members are still
      // searched.
      if ((binding = member.resolveBinding()) != null && binding.getBinaryName() != null) {
        this.typeDeclarations.put(binding.getBinaryName(), member);
      }
      cacheMemberTypes(member);
    }
  }

  public final List<String> listMethodNames(final String qualifiedName) {
    final TypeDeclaration declaringClass;

    if ((declaringClass = this.typeDeclarations.get(qualifiedName)) == null) {
      final int innerClassIndex;
      final String rootClassPart;

      if (qualifiedName.isEmpty()) {
        throw new IllegalArgumentException();
      } else if ((innerClassIndex = qualifiedName.indexOf("$")) == -1) {
        rootClassPart = qualifiedName;
      } else {
        rootClassPart = qualifiedName.substring(0, innerClassIndex);
      }

      // One candidate relative source path per prefix of the dotted name
      final String[] chunks = rootClassPart.split("\\.");
      final List<String> possiblePaths = new ArrayList<>(chunks.length);
      final StringBuilder keptPath = new StringBuilder(chunks[0]);

      possiblePaths.add(chunks[0] + ".java");

      for (int i = 1; i < chunks.length; i++) {
        possiblePaths.add(
          keptPath.append('/').append(chunks[i]).toString() + ".java"
        );
      }

      final String[] sourcefiles =
        Arrays.stream(this.sourcepath)
        .map((sourceRoot) -> Paths.get(sourceRoot))
        .flatMap((rootSourcePath) -> possiblePaths.stream().map((relativePath) -> rootSourcePath.resolve(relativePath)))
        .filter((fullPath) -> Files.exists(fullPath))
        .map(Path::toString)
        .toArray((size) -> new String[size]);

      // Configured on every miss because ASTParser resets its settings after createASTs; without
      // bindings resolveBinding returns null and nothing would be cached.
      this.parser.setKind(ASTParser.K_COMPILATION_UNIT);
      this.parser.setResolveBindings(true);
      this.parser.setEnvironment(this.classpath, this.sourcepath, null, false);

      final UnitCollector collector = new UnitCollector();
      // No encodings, binding keys or progress monitor are passed; if no file was found nothing is
      // parsed and the lookup below throws.
      this.parser.createASTs(sourcefiles, null, EMPTY, collector, null);

      for (final CompilationUnit unit : collector.units) {
        final List<?> types;

        if ((types = unit.types()) != null) {
          for (final Object element : types) {
            if (!(element instanceof TypeDeclaration)) {
              continue;
            }
            final TypeDeclaration type = (TypeDeclaration) element;
            final ITypeBinding resolvedType;

            if ((resolvedType = type.resolveBinding()) != null) {
              typeDeclarations.put(resolvedType.getQualifiedName(), type);
            }
            cacheMemberTypes(type);
          }
        }
      }

      final TypeDeclaration resolvedType;
      if ((resolvedType = this.typeDeclarations.get(qualifiedName)) != null) {
        // getMethods keeps body order and leaves out nested types' methods, which are reached
        // through their own cache entries.
        return Arrays.stream(resolvedType.getMethods())
          .map((method) -> {
            return method.isConstructor() 
              ? "<init>"
              : method.getName().getIdentifier();
          })
          .collect(Collectors.toList());
      } else {
        throw new NoSuchElementException();
      }
    }

    return Arrays.stream(declaringClass.getMethods())
      .map((method) -> {
        return method.isConstructor() 
            ? "<init>"
            : method.getName().getIdentifier();
      })
      .collect(Collectors.toList());
    }
}
