/*
 * Decides whether the write-tests action is shown for one action event, and with which icon. run
 * checks its inputs in order: first a project and a module, then either a multi-element selection
 * made outside an editor, or a single element taken from the event or from the method around the
 * caret. Non-Java elements and elements under a module's test source directory hide the action.
 * Hiding and showing both go through updatePresentation, which hands the values to a
 * PresentationSetter. isInTestDirectory builds a TestRootMatcher on each call from a module lookup
 * and a test-directory locator.
 */
package com.zalviren.intellij.plugin.writetests;

import com.zalviren.intellij.plugin.insertion.ModuleFinder;
import com.zalviren.intellij.plugin.insertion.TestDirectoryLocator;
import com.zalviren.intellij.plugin.insertion.TestRootMatcher;
import com.zalviren.intellij.plugin.ui.gutter.GutterIcons;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.PsiJavaDirectoryImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ui.StartupUiUtil;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Updates the visibility and icon of a write-tests action from the current selection.
 */
final class ActionVisibilityUpdater implements Runnable {
    /**
     * Static, so one GutterIcons serves every updater; it receives the Darcula-theme check as a
     * callback instead of a fixed value.
     */
    private static final GutterIcons gutterIcons = new GutterIcons(StartupUiUtil::isUnderDarcula);

    /**
     * Source of all data read by run and owner of the presentation that gets changed;
     * BaseWriteTestsAction creates one updater per update call.
     */
    private final AnActionEvent event;

    ActionVisibilityUpdater(AnActionEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        // before this action is able to work, user must have
        // * a project
        // * a module
        final Project project = event.getProject();
        if (project == null) {
            updatePresentation(event, false, null);
            return;
        }

        final Module module = event.getData(LangDataKeys.MODULE);
        if (module == null) {
            updatePresentation(event, false, null);
            return;
        }

        // A null editor marks a selection made outside an editor, which chooses the array branch
        // below when an array is present.
        final Editor editor = event.getData(CommonDataKeys.EDITOR);

        final PsiElement[] elementArray = event.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
        // Any one element under a test directory, or unsupported, hides the action. If every
        // element passes, the method returns without touching the presentation, so it keeps what
        // the caller set.
        if (editor == null && elementArray != null) {
            // Elements selected outside an editor
            for (PsiElement element : elementArray) {
                if (isInTestDirectory(event, element, project) || isUnsupportedElement(event, element)) {
                    updatePresentation(event, false, null);
                    return;
                }
            }
            return;
        }

        PsiElement element = event.getData(CommonDataKeys.PSI_ELEMENT);
        // Only used when the event names no element: the caret's enclosing method becomes the
        // element, or null when the caret is outside any method.
        if (element == null && editor != null) {
            // In editor
            int caretOffset = editor.getCaretModel().getOffset();
            final PsiFile psiFile = event.getData(CommonDataKeys.PSI_FILE);
            if (psiFile == null) {
                updatePresentation(event, false, null);
                return;
            }
            PsiElement elementAtCaret = psiFile.findElementAt(caretOffset);
            element = PsiTreeUtil.getParentOfType(elementAtCaret, PsiMethod.class);
        }
        // Other element kinds, such as a token inside a method, are replaced by their enclosing
        // method; one outside any method becomes null.
        if (element != null && !(element instanceof PsiMethod) && !(element instanceof PsiClass)
                && !(element instanceof PsiPackage) && !(element instanceof PsiJavaDirectoryImpl)) {
            element = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        }
        // A null element hides the action only when a selection array exists. With no array, a
        // null element falls through to the visible case.
        if (element == null && elementArray != null) {
            updatePresentation(event, false, null);
            return;
        }
        if (element != null) {
            final boolean inTestDirectory = isInTestDirectory(event, element, project);
            // hidden for non-Java elements and for elements under a test directory
            if (element.getLanguage() != Language.findLanguageByID("JAVA") || inTestDirectory) {
                updatePresentation(event, false, null);
                return;
            }
        }
        // Also reached with a null element and no array, for example a caret outside any method in
        // an editor.
        Icon icon = gutterIcons.testableIcon();
        updatePresentation(event, true, icon);
    }

    private static void updatePresentation(AnActionEvent event, boolean isVisible, @Nullable Icon icon) {
        Presentation presentation = event.getPresentation();
        final PresentationSetter presentationSetter = new PresentationSetter(presentation, isVisible, icon);
        presentationSetter.run();
    }

    // neither a class, method, package nor directory, and not in a Java file
    private static boolean isUnsupportedElement(AnActionEvent e, PsiElement element) {
        // Classes, methods, packages and Java directories are always supported. Other elements are
        // judged by the event's current virtual file, not their own, and a missing file counts as
        // unsupported.
        if (element instanceof PsiClass || element instanceof PsiMethod
                || element instanceof PsiPackage || element instanceof PsiJavaDirectoryImpl) {
            return false;
        }
        final VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
        return file == null || !JavaFileType.INSTANCE.equals(file.getFileType());
    }

    private static boolean isInTestDirectory(AnActionEvent e, PsiElement element, Project project) {
        // Wraps ModuleUtil's nullable result in an Optional, so a file with no module gives an
        // empty result instead of null.
        final ModuleFinder moduleFinder = (file, projectForModuleFind) ->
                Optional.ofNullable(ModuleUtil.findModuleForFile(file, projectForModuleFind));

        // The matcher maps a module to its test source directory through TestDirectoryLocator and
        // the module's ModuleRootManager. A new matcher is built on every call.
        final TestRootMatcher testRootMatcher = new TestRootMatcher(
                module -> new TestDirectoryLocator(project).findTestSourceDirectory(
                        ModuleRootManager.getInstance(module)), moduleFinder);
        return testRootMatcher.isUnderTestDirectory(
                element, project, e.getData(CommonDataKeys.VIRTUAL_FILE));
    }

}
