/*
 * A method chooser for the Cover run configuration. It reads the class name from the supplier and
 * looks the class up through the module selector under modal progress. It then lists that class's
 * own methods, except private and abstract ones, and returns the chosen method's descriptor from
 * PsiMethodFinder as the field text. A blank class name, an unresolved class, a cancelled dialog
 * or no selection all return null. The first two also show an information dialog.
 */
package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.MethodBrowser;
import com.intellij.execution.MethodListDlg;
import com.intellij.execution.ui.ConfigurationModuleSelector;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.function.Supplier;

/**
 * This is a UI component to help IDEA users browse a {@link PsiMethod}
 * to hand it over to the cover-run configuration.
 *
 */
public class CoverMethodBrowser extends MethodBrowser {

    /**
     * Used only to turn the selected method into the descriptor string stored by the
     * configuration.
     */
    private final PsiMethodFinder methodNameBuilder = new PsiMethodFinder();

    private final ConfigurationModuleSelector moduleSelector;

    /**
     * Queried on every getClassName call, so the browser always sees the class name as it
     * currently reads.
     */
    private final Supplier<String> classNameSupplier;

    public CoverMethodBrowser(Project project,
                              ConfigurationModuleSelector moduleSelector,
                              Supplier<String> classNameSupplier) {
        super(project);
        this.moduleSelector = moduleSelector;
        this.classNameSupplier = classNameSupplier;
    }

    @Override
    protected String getClassName() {
        return classNameSupplier.get();
    }

    @Override
    protected ConfigurationModuleSelector getModuleSelector() {
        return moduleSelector;
    }

    @Override
    protected Condition<PsiMethod> getFilter(PsiClass testClass) {
        return new MutMethodFilter(testClass);
    }

    @Override
    protected String showDialog() {
        String className = getClassName();
        // trim makes a name made only of spaces count as blank.
        if (className.trim().length() == 0) {
            Messages.showMessageDialog(getField(), ExecutionBundle
                            .message("set.class.name.message"),
                    ExecutionBundle.message("cannot.browse.method.dialog.title"),
                    Messages.getInformationIcon());
            return null;
        }
        final PsiClass testClass = getTestClass(className);

        if (testClass == null) {
            Messages.showMessageDialog(getField(),
                    ExecutionBundle.message("class.does.not.exists.error.message", className),
                    ExecutionBundle.message("cannot.browse.method.dialog.title"),
                    Messages.getInformationIcon());
            return null;
        }

        MethodListDlg dlg = newMethodListDlg(testClass);
        if (dlg.showAndGet()) {
            final PsiMethod selectedMethod = dlg.getSelected();
            if (selectedMethod == null) {
                return null;
            }
            return methodNameBuilder.getMethodDescriptor(selectedMethod);
        } else {
            return null;
        }
    }

    private PsiClass getTestClass(String className) {
        ConfigurationModuleSelector moduleSelector = getModuleSelector();
        // The class lookup runs under a modal progress with a title, and the call returns the
        // found class or null.
        return ActionUtil.underModalProgress(getProject(),
                ExecutionBundle.message("browse.method.dialog.looking.for.class"),
                () -> moduleSelector.findClass(className));
    }

    private MethodListDlg newMethodListDlg(PsiClass testClass) {
        // getFilter restricts the dialog's list to methods accepted by MutMethodFilter for this
        // class.
        MethodListDlg dlg = new MethodListDlg(testClass, getFilter(testClass), getField());
        dlg.setTitle(Messages2.METHOD_LIST_DIALOG_TITLE);
        return dlg;
    }

    /**
     * Filter to remove {@code private} and {@code abstract} methods from the list to chose.
     */
    private static class MutMethodFilter implements Condition<PsiMethod> {

        private PsiClass containingClass;

        public MutMethodFilter(PsiClass containingClass) {
            this.containingClass = containingClass;
        }

        @Override
        public boolean value(PsiMethod method) {
            // Comparing the declaring class excludes inherited methods, so only methods written in
            // the selected class are offered.
            if (!method.getContainingClass().equals(containingClass)) {
                return false;
            }
            // Private and abstract methods are excluded; every other method declared in the class
            // is accepted.
            if (method.hasModifierProperty(PsiModifier.PRIVATE) || method
                    .hasModifierProperty(PsiModifier.ABSTRACT)) {
                return false;
            }
            return true;
        }
    }
}
