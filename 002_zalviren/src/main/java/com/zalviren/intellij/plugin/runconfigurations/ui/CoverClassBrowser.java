/*
 * A class chooser whose result is the package of the chosen class, written into the package field.
 * Class lookups go through the shared module selector. getFilter needs a selected module that
 * exists. It searches that module plus its dependencies, and NonTestClassFilter then drops every
 * class that sits in a test source directory.
 */
package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.insertion.ModuleFinder;
import com.zalviren.intellij.plugin.insertion.TestDirectoryLocator;
import com.zalviren.intellij.plugin.insertion.TestRootMatcher;
import com.intellij.execution.JUnitBundle;
import com.intellij.execution.testframework.SourceScope;
import com.intellij.execution.ui.ClassBrowser;
import com.intellij.execution.ui.ConfigurationModuleSelector;
import com.intellij.ide.util.ClassFilter;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.ex.MessagesEx;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.EditorTextFieldWithBrowseButton;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class CoverClassBrowser extends ClassBrowser {
    /**
     * Shared with the other browsers of the run configuration, so class lookups follow the module
     * currently selected.
     */
    private final ConfigurationModuleSelector moduleSelector;
    private final EditorTextFieldWithBrowseButton packageField;

    /**
     * Constructor.
     *
     * @param project        The IntelliJ project we are working on.
     * @param moduleSelector The module selector.
     * @param packageField   The package field.
     */
    CoverClassBrowser(Project project, ConfigurationModuleSelector moduleSelector,
                      EditorTextFieldWithBrowseButton packageField) {
        super(project, Messages2.CLASS_BROWSER_TITLE);
        this.moduleSelector = moduleSelector;
        this.packageField = packageField;
    }

    @Override
    protected void onClassChosen(PsiClass pc) {
        // Keeps only the package part, so com.example.Foo becomes com.example. requireNonNull
        // throws for a class that has no qualified name.
        packageField
                .setText(StringUtil.getPackageName(Objects.requireNonNull(pc.getQualifiedName())));
    }

    @Override
    protected PsiClass findClass(String className) {
        return moduleSelector.findClass(className);
    }

    @Override
    protected ClassFilter.ClassFilterWithScope getFilter() throws NoFilterException {
        Module module = moduleSelector.getModule();
        // Without a module there is nothing to search. An empty name means no module was chosen;
        // otherwise the named module does not exist in the project. The NoFilterException carries
        // the matching message and dialog title.
        if (module == null) {
            Project project = moduleSelector.getProject();
            String name = moduleSelector.getModuleName();
            throw new NoFilterException(new MessagesEx.MessageInfo(project,
                    name.isEmpty() ? JUnitBundle.message("no.module.selected.error.message")
                            : JUnitBundle
                            .message("module.does.not.exists", name, project.getName()),
                    JUnitBundle.message("cannot.browse.test.inheritors.dialog.title")));
        }

        // The search covers the module and its dependencies, not only the module's own classes.
        SourceScope scope = SourceScope.modulesWithDependencies(module);
        GlobalSearchScope globalSearchScope = scope.getGlobalSearchScope();
        return new NonTestClassFilter(module.getProject(), globalSearchScope);
    }

    /**
     * Filtering only classes in the production part of a module.
     */
    private static class NonTestClassFilter implements ClassFilter.ClassFilterWithScope {
        private Project project;
        private GlobalSearchScope scope;
        /**
         * Decides whether a class file lies in a test source directory, using the two lookup
         * functions built in the constructor.
         */
        private TestRootMatcher testClassChecker;

        public NonTestClassFilter(Project project, GlobalSearchScope scope) {
            this.project = project;
            this.scope = scope;
            // ModuleFinder wraps ModuleUtil's possibly-null module in an Optional, so a file with
            // no module becomes empty.
            ModuleFinder moduleFinder = (file, fileProject) -> Optional
                    .ofNullable(ModuleUtil.findModuleForFile(file, fileProject));
            // Each module's test source directory is resolved on demand through a new
            // TestDirectoryLocator for this project.
            Function<Module, Optional<com.intellij.psi.PsiDirectory>> testSourceFinder =
                    (module) -> new TestDirectoryLocator(project)
                            .findTestSourceDirectory(ModuleRootManager.getInstance(module));
            testClassChecker = new TestRootMatcher(testSourceFinder, moduleFinder);
        }

        @Override
        public boolean isAccepted(PsiClass aClass) {
            VirtualFile virtualFile = PsiUtilCore.getVirtualFile(aClass);
            // A class with no backing file, such as one not found on disk, is rejected.
            if (virtualFile == null) {
                return false;
            }
            // A class in a test directory is rejected, so only production classes can be chosen.
            if (testClassChecker.isUnderTestDirectory(aClass, project, virtualFile)) {
                return false;
            }
            return true;
        }

        @Override
        public GlobalSearchScope getScope() {
            return scope;
        }
    }
}
