package com.zalviren.combiner.rewrite;

import com.zalviren.combiner.ordering.ImportPositionFinder;
import com.zalviren.combiner.ordering.PositionFinder;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IExtendedModifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/**
 * Holds static AST rewriting helpers used to merge generated tests into an existing compilation
 * unit. It also carries an id and a duration in nanoseconds.
 */
public class RewriteUtils
{
    private RewriteUtils()
    {
    }

    private static final String INSERTED_NODE =
        RewriteUtils.class.getName() + ".inserted";

    /**
     * Returns the node queued in the rewrite for a listed node, or the listed node itself.
     */
    private static ASTNode anchorOf(final ASTNode listed)
    {
        final Object inserted = listed.getProperty(INSERTED_NODE);
        return inserted instanceof ASTNode ? (ASTNode)inserted : listed;
    }

    /**
     * Gets the programmatic identifier of a name. The value is either the
     * simple's identifier, if it is a single name or, regardless of how many
     * qualifiers it has, the simple name of the last qualifier.
     * @param name The name to retrieve the identifier of.
     * @return The identifier as described above for the specified name.
     */
    private static String identifierOf(final Name name)
    {
        // Name has only the simple and qualified subtypes, so the cast is always valid. For
        // example, "a.b.C" yields "C".
        return name instanceof SimpleName ?
                ((SimpleName)name).getIdentifier() :
                ((QualifiedName)name).getName().getIdentifier();
    }

    /**
     * Inserts node into the list rewrite, positioned by the finder against nodeList. original goes
     * into nodeList while node goes into the rewrite. The two differ when node is a placeholder,
     * whose key the finder cannot read.
     */
    private static <T extends ASTNode> void insertInOrder(
        final PositionFinder<T> finder,
        final ListRewrite rewrite,
        final @Nullable TextEditGroup editGroup,
        final T original,
        final T node,
        final List<T> nodeList,
        final Function<T, String> keyFunc)
    {
        /*
         * Insert after the predecessor the finder reports, otherwise at the
         * front. The local node list is updated alongside the rewrite so that
         * later insertions are positioned against the nodes added before.
         */
        original.setProperty(INSERTED_NODE, node);
        final Optional<T> predecessor;
        // The predecessor is taken from nodeList, so the rewrite anchors on it, or on the node
        // queued for it by an earlier call.
        if ((predecessor = finder.findPredecessor(original, nodeList, keyFunc))
            .isPresent())
        {
            final ASTNode position = predecessor.get();
            // indexOf relies on ASTNode identity equality, so the predecessor must be the same
            // instance held in nodeList.
            nodeList.add(nodeList.indexOf(position) + 1, original);
            rewrite.insertAfter(node, anchorOf(position), editGroup);
        }
        else if (nodeList.isEmpty())
        {
            // An empty list has no element to insert before.
            rewrite.insertFirst(node, editGroup);
            // No first so 'existing' is first position
            nodeList.add(0, original);
        }
        else
        {
            rewrite.insertBefore(node, anchorOf(nodeList.get(0)), editGroup);
            // There's at least one existing thing, but this is now the first
            nodeList.add(0, original);
        }
    }

    /**
     * Performs a diff/merge operation against the imports provided and the
     * imports present in the source compilation unit. This operation will
     * handle duplicate imports and modify AST rewrite to do the part
     * insertions.
     *
     * @param rewrite The rewrite to add at the original AST.
     * @param toFix The AST to insert into.
     * @param originalImports The imports to add.
     * @param grouping The edit group to apply rewrites to; may be null to
     *                 signal that no grouping should be done.
     * @return The list of imports that could not be added.
     */
    public static List<ImportDeclaration> addImports(
        final ASTRewrite rewrite,
        final CompilationUnit toFix,
        final List<ImportDeclaration> originalImports,
        final @Nullable TextEditGroup grouping)
    {
        // Reads the rewritten list, so imports queued by earlier rewrites count as already
        // present.
        @SuppressWarnings("unchecked") final List<ImportDeclaration> imports
            = rewrite.getListRewrite(
            toFix, CompilationUnit.IMPORTS_PROPERTY).getRewrittenList();
        // Statics and non-statics are split because a static and a non-static import of the same
        // simple name do not conflict. insertInOrder grows these lists, so later imports in this
        // call are checked and ordered against earlier ones.
        final List<ImportDeclaration> nonStatics = imports.stream()
            .filter(i -> !i.isStatic()).collect(Collectors.toList());
        final List<ImportDeclaration> statics =
            imports.stream().filter(ImportDeclaration::isStatic)
                .collect(Collectors.toList());
        final List<ImportDeclaration> skipped = new ArrayList<>();
        final PackageDeclaration pkg = toFix.getPackage();
        final ListRewrite listRewrite = rewrite.getListRewrite(
            toFix, CompilationUnit.IMPORTS_PROPERTY);
        for (final ImportDeclaration imp: originalImports)
        {
            // Drops imports of types in the unit's own package, which need none. For example,
            // "com.x.Foo" is dropped in package "com.x". These are not reported in the skipped
            // list.
            if (pkg != null && imp.getName() instanceof QualifiedName &&
                ((QualifiedName)imp.getName())
                    .getQualifier()
                    .toString()
                    .equals(pkg.getName().toString()))
            {
                continue;
            }

            /*
             * If there are no, non-static or static, imports that have the same
             * name but are not the same full path, add the import.
             * Otherwise, skip it and report it back to the caller.
             */
            final Predicate<ImportDeclaration> nameEquivalent = input ->
            {
                final Name existing = input.getName();
                final Name toMatch = imp.getName();
                // Conflict means same last identifier but a different full name. For example,
                // "org.junit.Test" versus "org.testng.Test". An identical full name is not a
                // conflict.
                if (identifierOf(existing).equals(identifierOf(toMatch)) &&
                    !existing.getFullyQualifiedName().equals(
                        toMatch.getFullyQualifiedName()))
                    return true;
                else return false;
            };
            List<ImportDeclaration> locallyMutableImportList =
                (imp.isStatic() ? statics : nonStatics);
            if (locallyMutableImportList.stream().anyMatch(nameEquivalent))
            {
                // Conflicting imports are not added and go back to the caller instead.
                skipped.add(imp);
                continue;
            }

            /*
             * Only insert if there's no import with the same name and staticity
             * already imported.
             */
            if (!locallyMutableImportList.stream().anyMatch(key ->
                key.getName().toString().equals(imp.getName().toString()) &&
                    key.isStatic() == imp.isStatic()))
            {
                insertInOrder(new ImportPositionFinder(), listRewrite,
                    grouping, imp, imp, locallyMutableImportList,
                    key -> key.getName().getFullyQualifiedName());
            }
        }
        // Holds only the name conflicts; same-package imports are not included.
        return skipped;
    }

    /**
     * Applies a package declaration by modifying the rewrite to set a new
     * package or replace the existing package.
     *
     * @param rewrite The rewrite to do modification over.
     * @param toFix The type to repair and apply package declaration to.
     * @param pkgName The package to set.
     * @param grouping The edit group; may be null.
     */
    public static void setPackage(
        final ASTRewrite rewrite,
        final CompilationUnit toFix,
        final @Nullable Name pkgName,
        final @Nullable TextEditGroup grouping)
    {
        // A null name leaves the unit's package unchanged.
        if (pkgName == null)
        {
            return;
        }
        final AST ast = toFix.getAST();
        final PackageDeclaration newPkgDecl = ast.newPackageDeclaration();
        // The name is copied into this unit's AST because a node can have only one parent.
        newPkgDecl.setName((Name)ASTNode.copySubtree(ast, pkgName));
        final PackageDeclaration pkgDecl =
            toFix.getPackage();
        // With no package declaration there is nothing to replace, so the property is set instead.
        if (pkgDecl == null)
        {
            rewrite.set(toFix, CompilationUnit.PACKAGE_PROPERTY, newPkgDecl,
                grouping);
        }
        else
        {
            rewrite.replace(pkgDecl, newPkgDecl, grouping);
        }
    }

    /**
     * Looks for a type matching the predicate and returns any match.
     *
     * @param toFix The compilation unit to look for a matching type in.
     * @param rewrite The rewrite holding the current list of types.
     * @param namePredicate The predicate a type has to match.
     * @return A matching type declaration, or null if there is none.
     */
    public static TypeDeclaration findType(
        final CompilationUnit toFix,
        final ASTRewrite rewrite,
        final Predicate<TypeDeclaration> namePredicate)
    {
        // Uses the rewritten list, so types inserted through this rewrite are found too. Returns
        // null, not an empty Optional, when nothing matches.
        @SuppressWarnings("unchecked") final List<TypeDeclaration> types =
            rewrite.getListRewrite(toFix, CompilationUnit.TYPES_PROPERTY)
                .getRewrittenList();
        return types.stream()
            .filter(namePredicate)
            .findAny()
            .orElse(null);
    }

    /**
     * Renames placed by appending 2, 3, … until no method in otherMethods shares the name. For
     * example, with "foo" and "foo2" taken, "foo3" is chosen. If placed itself is in otherMethods,
     * its own name counts as taken.
     */
    public static void uniquifyMethodName(
        final @Nullable ASTRewrite rewrite,
        final @Nullable TextEditGroup editGroup,
        final MethodDeclaration placed,
        final List<MethodDeclaration> otherMethods)
    {
        final Predicate<String> hasExistinMethod = input ->
            otherMethods.stream().map(MethodDeclaration::getName)
                .map(SimpleName::getIdentifier).anyMatch(input::equals);

        final SimpleName prev = placed.getName();
        String ident = prev.getIdentifier();
        final String baseName = ident;
        int addon = 2;
        while (hasExistinMethod.test(ident))
        {
            ident = baseName + addon;
            ++addon;
        }

        if (!ident.equals(baseName))
        {
            final AST ast = placed.getAST();
            final SimpleName newName = ast.newSimpleName(ident);
            // Without a rewrite the node is renamed in place, which only suits a tree not tracked
            // by a rewrite.
            if (rewrite != null)
            {
                rewrite.replace(prev, newName, editGroup);
            } else
            {
                placed.setName(newName);
            }
        }
    }

    /**
     * Inserts a test method into declaringType, ordered by methodPositionFinder by method name.
     * When ignoreJavaDocs is false, the method is inserted as the raw testCode text, which keeps
     * its comments and layout. testCode must then be non-null.
     */
    public static void insertTestMethod(
        final ASTRewrite rewrite,
        final @Nullable TextEditGroup group,
        final TypeDeclaration declaringType,
        final List<MethodDeclaration> otherMethods,
        final MethodDeclaration currentTest,
        final @Nullable String testCode, // may be null if ignoreJavaDocs
        final boolean ignoreJavaDocs,
        final PositionFinder<MethodDeclaration> methodPositionFinder)
    {
        final MethodDeclaration replacement;
        if (ignoreJavaDocs)
        {
            replacement = currentTest;
        }
        else
        {
            if (testCode == null)
            {
                throw new RuntimeException(
                    "insertTestMethod's newMethodSrc must be non-null if " +
                        "skipComments is not set");
            }
            replacement = (MethodDeclaration)rewrite.createStringPlaceholder(
                testCode,
                ASTNode.METHOD_DECLARATION);
        }
        final ListRewrite bodyDeclarationRewrite =
            rewrite.getListRewrite(
                declaringType,
                TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
        // currentTest is used for ordering because a string placeholder has no parsed name.
        // otherMethods grows by currentTest.
        insertInOrder(
            methodPositionFinder,
            bodyDeclarationRewrite,
            group,
            currentTest,
            replacement,
            otherMethods,
            m -> m.getName().getIdentifier());
    }

    public static void renameReferences(
        final List<ImportDeclaration> imports,
        final ASTRewrite rewrite,
        final ASTNode rootNode)
    {
        // Every import must have a qualified name, otherwise the cast fails. Each one is applied
        // to rootNode with its last segment and its full name.
        imports.forEach(imported ->
        {
            final SimpleName args =
                ((QualifiedName)imported.getName())
                    .getName();
            final Name argValue = imported.getName();
            rootNode.accept(new QualifiedNameRenamer(rewrite, args, argValue));
        });
    }

    public static boolean hasField(
        final TypeDeclaration toFix,
        final ASTRewrite rewrite,
        final String name)
    {
        // Checks the rewritten body, so fields queued for insertion count as present. Every
        // fragment of "int a, b;" is checked.
        @SuppressWarnings("unchecked") final List<BodyDeclaration> bodyDecls =
            rewrite.getListRewrite(
                toFix, TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
                .getRewrittenList();
        return bodyDecls.stream()
            .filter(decl -> decl instanceof FieldDeclaration)
            .map(decl -> (FieldDeclaration)decl)
            .flatMap(
                field ->
                {
                    @SuppressWarnings("unchecked") final List<VariableDeclarationFragment> fragments =
                        field.fragments();
                    return fragments.stream();
                }
            )
            .map(VariableDeclaration::getName)
            .map(SimpleName::getIdentifier)
            .anyMatch(name::equals);
    }

    /**
     * Copies into targetType the variables of addedType's fields that it lacks. For example,
     * source "int a, b;" against a target holding a gives "int b;".
     */
    @SuppressWarnings("unchecked")
    public static void copyMissingFields(
        final ASTRewrite rewrite,
        final TypeDeclaration targetType,
        final TypeDeclaration addedType)
    {
        ListRewrite fieldWriter;
        FieldDeclaration added = null;
        for (final FieldDeclaration declaration : addedType.getFields())
        {
            final List<VariableDeclarationFragment> newDeclFragments =
                ((List<VariableDeclarationFragment>)declaration.fragments())
                    .stream()
                    .filter(
                        n ->
                            !hasField(
                                targetType,
                                rewrite,
                                n.getName().toString()))
                    .map(
                        n ->
                            (VariableDeclarationFragment)ASTNode.copySubtree(
                                targetType.getAST(),
                                n))
                    .collect(Collectors.toList());
            if (newDeclFragments.isEmpty())
            {
                continue;
            }

            // The whole declaration is copied to keep its modifiers, type and Javadoc. Only the
            // missing fragments are put back.
            final FieldDeclaration copy = (FieldDeclaration)ASTNode.copySubtree(
                targetType.getAST(),
                declaration);
            copy.fragments().clear();
            copy.fragments().addAll(newDeclFragments);

            fieldWriter = rewrite.getListRewrite(
                targetType,
                TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
            // The first copy goes to the top of the body and each later one after the previous
            // copy, keeping source order.
            if (added == null)
            {
                /*
                 * Insert at the beginning from the top-most field.
                 */
                fieldWriter.insertFirst(copy, null);
            }
            else
            {
                fieldWriter.insertAfter(copy, added, null);
            }
            added = copy;
        }
    }

    private static Stream<Annotation> annotationStream(
        final List<IExtendedModifier> modifiers)
    {
        return modifiers.stream()
            .filter(IExtendedModifier::isAnnotation)
            .map(Annotation.class::cast);
    }

    public static Stream<Annotation> annotationsOf(
        final TypeDeclaration declaration)
    {
        @SuppressWarnings("unchecked") final List<IExtendedModifier> sourceModifiers =
            declaration.modifiers();
        return annotationStream(sourceModifiers);
    }

    public static Map<String, Annotation> indexByTypeName(
        final Stream<Annotation> annotations)
    {
        return annotations.collect(
            CollectorUtils.toMap(
                annotation -> annotation.getTypeName().getFullyQualifiedName(),
                annotation -> annotation));
    }

    public interface AnnotationCombiner
    {
        /**
         * Invoked to signal that two annotations, the `source` and `matched`
         * annotations, are matching type-wise.
         *
         * @param source The source annotation being considered for merging.
         * @param matched The matching, i.e. same FQN, declared annotation the
         *                source compares against.
         */
        void combine(Annotation source, Annotation matched);
    }

    /**
     * Removes every annotation in the rewritten modifiers for which couldMatch(source name, found
     * name) holds, and returns their type names. Keyword modifiers are left untouched.
     */
    private static List<Name> removeMatchingAnnotations(
        final ListRewrite rewrite,
        final Annotation source,
        final BiPredicate<String, String> couldMatch)
        {
            final List<Name> removedAnnotationTypes = new ArrayList<>();
            final String srcTypeName =
                source.getTypeName().getFullyQualifiedName();
            @SuppressWarnings("unchecked") final List<IExtendedModifier>
                rewritten = rewrite.getRewrittenList();
            for (final IExtendedModifier modifier : rewritten)
            {
                if (modifier instanceof Annotation)
                {
                    final Annotation foundAnnotation = (Annotation)modifier;
                    final Name foundTypeName = foundAnnotation.getTypeName();
                    if (couldMatch.test(
                        srcTypeName,
                        foundTypeName.getFullyQualifiedName()))
                    {
                        removedAnnotationTypes.add(foundTypeName);
                        rewrite.remove(foundAnnotation, null);
                    }
                }
            }
            return removedAnnotationTypes;
        }

    /**
     * Copies the annotations of the source test that the target type lacks and
     * hands annotations present on both to the combiner.
     *
     * @param rewrite The rewrite to modify.
     * @param targetType The type, possibly already containing annotations, to
     *                   apply changes to.
     * @param sourceTest The test to copy annotations from.
     * @param couldMatch The predicate to determine mergeable annotations from.
     * @param combiner The logic to use to merge two matching annotations or
     *                 null if no merging is to be done (just copying).
     * @return The type names of annotations removed from the target type, and
     *             of source annotations not copied, because they could
     *             conflict.
     */
    public static List<Name> mergeAnnotations(
        final ASTRewrite rewrite,
        final TypeDeclaration targetType,
        final TypeDeclaration sourceTest,
        final BiPredicate<String, String> couldMatch,
        final AnnotationCombiner combiner)
    {
        // Collects the type names reported back to the caller: target annotations removed, plus
        // source annotations not copied.
        final List<Name> previouslyMatching = new ArrayList<>();
        final ListRewrite annotationList = rewrite.getListRewrite(
            targetType,
            TypeDeclaration.MODIFIERS2_PROPERTY);
        @SuppressWarnings("unchecked") final List<IExtendedModifier> targetModifiers =
            annotationList.getRewrittenList();
        // The index is built once from the rewritten modifiers before any copying, so copies made
        // in this loop are not in it.
        final Map<String, Annotation> targetAnnotations =
            indexByTypeName(annotationStream(targetModifiers));
        final AST astContext = targetType.getAST();
        ASTNode insertionPt = null;
        for (final Annotation sourceAnnotation : annotationsOf(sourceTest)
            .collect(Collectors.toList()))
        {
            final Annotation existing =
                targetAnnotations.get(
                    sourceAnnotation.getTypeName().getFullyQualifiedName());
            // Exact type-name match goes to the combiner. A null combiner means matched
            // annotations are neither copied nor merged.
            if (existing == null)
            {
                if (annotationStream(targetModifiers).noneMatch(other ->
                {
                    final String otherTypeName =
                        other.getTypeName().getFullyQualifiedName();
                    // Here the target's name is passed first. removeMatchingAnnotations passes the
                    // source name first, so a non-symmetric predicate behaves differently in the
                    // two places.
                    return couldMatch.test(
                        otherTypeName,
                        sourceAnnotation.getTypeName().getFullyQualifiedName());
                }))
                {
                    final ASTNode copy =
                        ASTNode.copySubtree(astContext, sourceAnnotation);
                    // Copies are placed at the head of the modifiers, in source order.
                    if (insertionPt == null)
                    {
                        annotationList.insertFirst(copy, null);
                    }
                    else
                    {
                        annotationList.insertAfter(copy, insertionPt, null);
                    }
                    insertionPt = copy;
                    final List<Name> replacedAnnotationTypes =
                        removeMatchingAnnotations(
                            annotationList,
                            sourceAnnotation, couldMatch);
                    previouslyMatching.addAll(replacedAnnotationTypes);
                }
                else
                {
                    // A similar but not identical annotation already exists, so the source one is
                    // not copied and its name is reported.
                    previouslyMatching.add(sourceAnnotation.getTypeName());
                }
            } else if (combiner != null)
            {
                combiner.combine(sourceAnnotation, existing);
            }
        }
        return previouslyMatching;
    }

    /**
     * True when every statement is empty or is a call whose name starts with "assert", such as
     * assertEquals or Assert.assertTrue. An empty body also counts. The method must have a body.
     */
    public static boolean hasOnlyAssertions(final MethodDeclaration method)
    {
        final List<?> statements =
            method.getBody().statements();
        return statements.stream()
            .allMatch(
                s ->
                    s instanceof EmptyStatement ||
                        s instanceof ExpressionStatement &&
                            ((ExpressionStatement)s).getExpression() instanceof
                                MethodInvocation &&
                            ((MethodInvocation)((ExpressionStatement)s)
                                .getExpression())
                                .getName()
                                .getIdentifier()
                                .startsWith("assert"));
    }

    /**
     * Appends source's statements to the end of target's body, leaving out bare semicolons.
     */
    public static void copyStatements(
        final ASTRewrite rewrite,
        final MethodDeclaration source,
        final MethodDeclaration target)
    {
        final ListRewrite body =
            rewrite.getListRewrite(
                target.getBody(),
                Block.STATEMENTS_PROPERTY);
        source.getBody().statements().stream()
            .filter(s -> !(s instanceof EmptyStatement))
            .forEach(
                s ->
                {
                    final ASTNode toInsert = (ASTNode)s;
                    // The anchor is the last statement of target's rewritten list, so copied
                    // statements keep their order.
                    final List<?> originalStatements =
                        body.getRewrittenList();
                    if (originalStatements.isEmpty())
                    {
                        body.insertFirst(toInsert, null);
                    }
                    else
                    {
                        body.insertAfter(
                            toInsert,
                            (ASTNode)
                                originalStatements.get(
                                    originalStatements.size() - 1),
                            null);
                    }
                });
    }

    private String id;
    private long duration;

    /**
     * duration is in nanoseconds, as durationIn and toString assume.
     */
    public RewriteUtils(final String id, final long duration)
    {
        super();
        this.id = id;
        this.duration = duration;
    }

    public String getId()
    {
        return id;
    }

    public long getDuration()
    {
        return duration;
    }

    public long durationIn(final TimeUnit unit)
    {
        // Conversion truncates. For example, 1,999,999 ns in MILLISECONDS is 1.
        return unit.convert(getDuration(), TimeUnit.NANOSECONDS);
    }

    /**
     * JSONObject is a raw map, hence the unchecked warning. duration is written in nanoseconds.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJson()
    {
        final JSONObject metrics = new JSONObject();
        metrics.put("id", id);
        metrics.put("duration", duration);
        return metrics;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, duration);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final RewriteUtils other = (RewriteUtils)obj;
        if (id.equals(other.id) && duration == other.duration)
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        // Shows milliseconds, unlike toJson which shows nanoseconds.
        return String.format(
            "{id=%s,duration=%d}",
            id,
            durationIn(TimeUnit.MILLISECONDS));
    }
}
