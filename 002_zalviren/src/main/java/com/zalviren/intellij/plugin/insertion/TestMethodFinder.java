package com.zalviren.intellij.plugin.insertion;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.core.PsiTreeComparator;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.github.difflib.patch.Patch;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Finds a previously existing method that is equivalent to the test method that Test Generation
 * wishes to insert.
 */
public class TestMethodFinder {
    private Logger logger = LogConfig.getLoggerFor(TestMethodFinder.class);
    private final ProjectRunner runner;

    public TestMethodFinder(ProjectRunner runner) {
        this.runner = runner;
    }

    /**
     * Scans the specified file for test methods that are equivalent to the newly generated test
     * code (based on the method body).
     *
     * @param file        a file in which to look for test methods
     * @param newTestCode a test code fragment containing the new test method
     * @return an {@link Optional} containing the test method that is equivalent to the new test
     * method, {@code Optional.empty()} if no equivalent method was found, or no methods at all, or
     * the test code could not be applied.
     */
    final Optional<PsiMethod> findDuplicateByBody(PsiFile file, TestCode newTestCode) {
        return findDuplicate(file, newTestCode, this::findMethodByBody);
    }

    /**
     * Scans the specified file for test methods that are equivalent to the newly generated test
     * code (based on the method statements).
     *
     * @param file        a file in which to look for test methods
     * @param newTestCode a test code fragment containing the new test method
     * @return an {@link Optional} containing the test method that is equivalent to the new test
     * method, {@code Optional.empty()} if no equivalent method was found, or no methods at all, or
     * the test code could not be applied.
     */
    final Optional<PsiMethod> findDuplicateByStatements(PsiFile file, TestCode newTestCode) {
        return findDuplicate(file, newTestCode, this::findMethodByStatements);
    }

    /**
     * Turns the new test code into a throwaway Java file, parses it, and passes its single method
     * and the classes of the target file to methodFinder. Returns empty if the target is not a
     * Java file, the patch fails, or the text does not parse as Java.
     */
    private Optional<PsiMethod> findDuplicate(
            PsiFile file,
            TestCode newTestCode,
            BiFunction<PsiMethod, PsiClass[], Optional<PsiMethod>> methodFinder) {
        if (!(file instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        // The patch is built against an empty document, so it carries the complete generated test
        // class rather than a diff against the target file.
        final Document document = EditorFactory.getInstance().createDocument("");
        final Patch<String> methodPatch = newTestCode.createPatch(document.getText());
        // A patch failure is returned as a value from the command instead of being thrown out of
        // it.
        final Optional<PatchApplyException> errorOnPatch = this.runner.computeInCommand(() -> {
            try {
                final PatchApplier patchApplier = new PatchApplier(file.getProject());
                patchApplier.applyDeltas(methodPatch, document);
            } catch (final PatchApplyException ex) {
                return Optional.of(ex);
            }
            return Optional.empty();
        });
        // When the patch fails there is nothing to compare, so no duplicate is reported.
        if (errorOnPatch.isPresent()) {
            errorOnPatch.get();
            return Optional.empty();
        }
        final PsiFileFactory fileFactory = PsiFileFactory.getInstance(file.getProject());
        // The file name only guides the parser; this file is not saved anywhere.
        final PsiFile newTestFile = fileFactory
                .createFileFromText("Dummy.java", JavaLanguage.INSTANCE, document.getText());
        if (!(newTestFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        final PsiClass[] testClasses = ((PsiJavaFile) newTestFile).getClasses();
        // Exactly one class is expected; if assertions are disabled and there are more, only the
        // first is compared. It is the combined test class, so only its methods that the file
        // lacks are new.
        assert testClasses.length == 1 : "single test class expected";
        final PsiClass[] classes = ((PsiJavaFile) file).getClasses();
        return Arrays.stream(testClasses[0].getMethods())
                .filter(method -> Arrays.stream(classes)
                        .allMatch(c -> c.findMethodsByName(method.getName(), false).length == 0))
                .map(method -> methodFinder.apply(method, classes))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * @param newTestMethod the test method of interest
     * @param classes       classes to look in for a duplicate of {@code newTestMethod}
     *
     * @return an assertions-only method from {@code classes} that shares a statement with
     * {@code newTestMethod}, or Optional.empty if there are none.
     */
    private Optional<PsiMethod> findMethodByStatements(
            PsiMethod newTestMethod, PsiClass[] classes) {
        final PsiCodeBlock newTestBody = newTestMethod.getBody();
        if (newTestBody == null) {
            return Optional.empty();
        }
        // A new test that is not assertions-only is never matched here; only body equality can
        // match it.
        if (!isAssertionsOnly(newTestMethod)) {
            return Optional.empty();
        }
        // One structurally equal statement between the two methods is enough. Classes and methods
        // are searched in declaration order, and the first match wins.
        for (final PsiClass testClass : classes) {
            for (final PsiMethod method : testClass.getMethods()) {
                // Both sides must be assertions-only. The null-body check matters because a method
                // without a body still counts as assertions-only.
                if (method == null || !isAssertionsOnly(method) || method.getBody() == null) {
                    continue;
                }
                for (final PsiStatement assertionStatement : method.getBody().getStatements()) {
                    for (final PsiStatement currentStatement : newTestBody.getStatements()) {
                        if (PsiTreeComparator.isStructurallyEqual(assertionStatement, currentStatement)) {
                            return Optional.of(method);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * @param newTestMethod the test method of interest
     * @param classes       classes to look in for a duplicate of {@code newTestMethod}
     *
     * @return a method from {@code classes} whose body is equivalent to the body of
     * {@code newTestMethod}, or Optional.empty if there are none.
     */
    private Optional<PsiMethod> findMethodByBody(PsiMethod newTestMethod, PsiClass[] classes) {
        if (newTestMethod.getBody() == null) {
            return Optional.empty();
        }
        // Returns the first method, in class and declaration order, whose whole body is
        // structurally equal to the new one.
        for (PsiClass testClass : classes) {
            try {
                for (final PsiMethod method : testClass.getMethods()) {
                    if (method.getBody() != null && PsiTreeComparator.isStructurallyEqual(
                            method.getBody(), newTestMethod.getBody())) {
                        return Optional.of(method);
                    }
                }
            } catch (final Exception ex) {
                // skip classes that cannot be scanned
            }
        }
        return Optional.empty();
    }

    /**
     * True when every statement is either empty or made only of an assert-prefixed call and its
     * semicolon. For example, "assertEquals(1, x);" passes and "int x = f();" fails. An empty body
     * also passes.
     */
    private boolean isAssertionsOnly(final PsiMethod method) {
        // With no body there is nothing to contradict, so it counts as assertions-only; callers
        // check for a null body separately.
        if (method.getBody() == null) {
            return true;
        }
        return Arrays
                .asList(method.getBody().getStatements())
                .stream()
                .allMatch(statement -> {
                    if (statement instanceof PsiEmptyStatement) {
                        return true;
                    }
                    // Only direct children are checked, so an assert nested inside an if statement
                    // fails because the if keyword and parentheses are children too.
                    final Stream<PsiElement> elements = Arrays.stream(statement.getChildren());
                    return elements
                            .allMatch(element -> {
                                final boolean isAssert =
                                        element instanceof PsiMethodCallExpression
                                                && ((PsiMethodCallExpression) element)
                                                .getMethodExpression()
                                                .getReferenceName() != null
                                                && ((PsiMethodCallExpression) element)
                                                .getMethodExpression()
                                                .getReferenceName()
                                                .startsWith("assert");
                                final boolean isSemicolon =
                                        element instanceof PsiJavaToken
                                                && ((PsiJavaToken) element)
                                                .getTokenType() == JavaTokenType.SEMICOLON;
                                return isAssert || isSemicolon;
                            });
                });
    }
}
