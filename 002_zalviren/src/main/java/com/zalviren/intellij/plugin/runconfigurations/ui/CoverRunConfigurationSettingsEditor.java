package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.application.options.ModulesCombo;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.RunConfigurationExtension;
import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.execution.configuration.RunConfigurationExtensionsManager;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl;
import com.intellij.execution.ui.CommandLinePanel;
import com.intellij.execution.ui.CommonJavaFragments;
import com.intellij.execution.ui.CommonParameterFragments;
import com.intellij.execution.ui.ConfigurationModuleSelector;
import com.intellij.execution.ui.FragmentedSettingsUtil;
import com.intellij.execution.ui.RunConfigurationEditorFragment;
import com.intellij.execution.ui.RunConfigurationFragmentedEditor;
import com.intellij.execution.ui.SettingsEditorFragment;
import com.intellij.ide.util.PackageChooserDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiPackage;
import com.intellij.ui.EditorTextFieldWithBrowseButton;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.util.ui.JBUI;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JLabel;

/**
 * Builds the editor from fragments in this order: a bold title, the before-run group, module
 * classpath, target kind, environment variables and VM options.
 */
public class CoverRunConfigurationSettingsEditor
        extends RunConfigurationFragmentedEditor<CoverRunConfiguration> {

    public CoverRunConfigurationSettingsEditor(CoverRunConfiguration configuration) {
        // extensionsManager is a static field, so it is initialised during class initialisation.
        // It is already set here even though it is declared further down.
        super(configuration, extensionsManager);
    }

    @Override
    protected List<SettingsEditorFragment<CoverRunConfiguration, ?>> createRunFragments() {
        List<SettingsEditorFragment<CoverRunConfiguration, ?>> fragments = new ArrayList<>();
        String name = Messages2.RUN_CONFIGURATION_TITLE;
        JLabel titleLabel = new JLabel(name);
        titleLabel.setFont(JBUI.Fonts.label().deriveFont(Font.BOLD));
        // The title fragment has no id-based name or group, and priority -1. Its reset and apply
        // actions do nothing, and it is always visible. It only displays the label and never reads
        // or writes the configuration.
        fragments.add(new SettingsEditorFragment<CoverRunConfiguration, JLabel>(
                "coverRunConfigTitle",
                null,
                null,
                titleLabel,
                -1,
                (configuration, component) -> {
                },
                (configuration, component) -> {
                },
                configuration -> true));

        fragments.addAll(createGroup());

        SettingsEditorFragment<CoverRunConfiguration, ModulesCombo> classpathFragment =
                CommonJavaFragments.moduleClasspath();
        fragments.add(classpathFragment);
        // The selector is bound to the classpath combo created just above. The target-kind
        // fragment therefore resolves classes in whichever module is chosen there, so this must
        // come after classpathFragment.
        ConfigurationModuleSelector moduleSelector =
                new ConfigurationModuleSelector(getProject(), classpathFragment.component());
        fragments.add(new CoverTargetKindFragment(getProject(), moduleSelector));
        fragments.add(CommonParameterFragments.createEnvParameters());
        String group = ExecutionBundle.message("group.java.options");
        RawCommandLineEditor field = new RawCommandLineEditor();
        // 400 is a minimum width in pixels, which keeps the VM options field from collapsing.
        CommandLinePanel.setMinimumWidth(field, 400);
        CommonParameterFragments.setMonospaced(field.getTextField());
        String defaultText = ExecutionBundle.message("run.configuration.java.vm.parameters.empty.text");
        field.getEditorField().getAccessibleContext().setAccessibleName(defaultText);
        field.getEditorField().getEmptyText().setText(defaultText);
        FragmentedSettingsUtil.setupPlaceholderVisibility(field.getEditorField());
        // Priority 15. The fragment starts visible only when VM parameters are already set. Apply
        // writes null while it is hidden, so removing the fragment clears the stored parameters.
        SettingsEditorFragment<CoverRunConfiguration, RawCommandLineEditor> vmFragment =
                new SettingsEditorFragment<>("vmParameters",
                ExecutionBundle.message("run.configuration.java.vm.parameters.name"),
                group,
                field,
                15,
                (configuration, component) -> component.setText(configuration.getJvmArgs()),
                (configuration, component)
                        -> configuration.setJvmArgs(component.isVisible() ? component.getText() : null),
                configuration -> StringUtil.isNotEmpty(configuration.getJvmArgs()));

        vmFragment.setHint(Messages2.VM_PARAMETERS_HINT);
        vmFragment.setActionHint(ExecutionBundle.message("specify.vm.options.for.running.the.application"));
        // Points the fragment's focus and editing at the inner text field rather than the wrapper
        // component.
        vmFragment.setEditorGetter(editor -> editor.getEditorField());

        fragments.add(vmFragment);

        return fragments;
    }

    /**
     * Generic so it can be reused by any run configuration type. The lambdas cast the settings
     * object to RunnerAndConfigurationSettingsImpl, so any other settings implementation would
     * throw ClassCastException.
     */
    public static <S extends RunConfigurationBase<?>> List<SettingsEditorFragment<S,
            ?>> createGroup() {
        List<SettingsEditorFragment<S, ?>> fragments = new ArrayList<>();
        // Priority 100 places the "edit settings before launch" tag after the other before-run
        // options.
        SettingsEditorFragment<S, ?> editFragment = RunConfigurationEditorFragment
                .createSettingsTag("before.launch.editSettings",
                        ExecutionBundle.message("run.configuration.before.run.edit.settings"),
                        ExecutionBundle.message("run.configuration.before.run.group"),
                        s -> ((RunnerAndConfigurationSettingsImpl) s).isEditBeforeRun(),
                        (s, c) -> ((RunnerAndConfigurationSettingsImpl) s).setEditBeforeRun(c),
                        100);
        editFragment.setActionHint(ExecutionBundle.message(
                "open.the.settings.for.this.run.debug.configuration.each.time.it.is.run"));
        fragments.add(editFragment);
        return fragments;
    }

    /**
     * One manager instance is shared by all editors of this class.
     */
    private static final ExtensionsManager extensionsManager = new ExtensionsManager();

    public static class ExtensionsManager extends RunConfigurationExtensionsManager {

        /**
         * The private constructor means the static field above is the only instance.
         */
        private ExtensionsManager() {
            super(RunConfigurationExtension.EP_NAME);
        }
    }

    /**
     * <p>Creating browsers.</p>
     * The indexes of the {@link BrowseModuleValueActionListener}s are:
     * <ul>
     *     <li>{@link PackageChooserActionListener}</li>
     *     <li>{@link CoverClassBrowser}</li>
     *     <li>{@link CoverMethodBrowser}</li>
     *     <li>null</li>
     * </ul>
     *
     * @param project         The IntelliJ project we are working on.
     * @param moduleSelector  The module selector for the run config.
     * @param packageField    The field showing the package name of the given target class.
     * @param classNameSupplier The supplier of the class selected by the class browser.
     * @return The implementations of the {@link BrowseModuleValueActionListener}s.
     */
    public static BrowseModuleValueActionListener[] createBrowsers(Project project,
                                                                   ConfigurationModuleSelector moduleSelector,
                                                                   EditorTextFieldWithBrowseButton packageField,
                                                                   Supplier<String> classNameSupplier) {
        // Callers pick a browser by array position, so this order must match the indexes listed
        // above. The fourth slot is deliberately null.
        return new BrowseModuleValueActionListener[] {
            new PackageChooserActionListener(project),
            new CoverClassBrowser(project, moduleSelector, packageField),
            new CoverMethodBrowser(
                    project, moduleSelector, classNameSupplier),
            null
        };
    }

    /**
     * The action to open a {@link PackageChooserDialog} to be able to select a package
     * out of the project {@link PsiPackage}
     * hierarchy to provide as a {@code test target} for the run configuration.
     */
    private static class PackageChooserActionListener extends BrowseModuleValueActionListener {
        /**
         * Constructor.
         *
         * @param project The IntelliJ project we are working on.
         */
        PackageChooserActionListener(Project project) {
            super(project);
        }

        /**
         * Popup the package chooser dialog and return the user's choice.
         *
         * @return the package path chosen, null if the user didn't make a choice.
         */
        @Override
        protected String showDialog() {
            PackageChooserDialog chooser =
                    new PackageChooserDialog(Messages2.PACKAGE_CHOOSER_TITLE, getProject());
            chooser.show();
            PsiPackage aPackage = chooser.getSelectedPackage();
            if (aPackage != null) {
                return aPackage.getQualifiedName();
            } else {
                return null;
            }
        }
    }
}
