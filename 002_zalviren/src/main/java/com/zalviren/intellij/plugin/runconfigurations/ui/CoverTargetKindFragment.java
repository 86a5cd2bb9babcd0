/*
 * Builds the run-configuration editor panel where the user picks a coverage target kind in a combo
 * box and fills in the matching package, class, method or prefix field. The four field components
 * sit in fieldComponents at indexes 0 to 3. CoverTargetKindModel uses the same indexes for kinds
 * and for the documents registered with it, so the model reads and writes field text directly. A
 * combo selection goes to the model's setType, whose listener kindChanged switches which fields
 * are visible and signals an editor state change. Resetting from and applying to the configuration
 * are both delegated to the model.
 */
package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.execution.MethodBrowser;
import com.intellij.execution.application.ClassEditorField;
import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.execution.ui.ClassBrowser;
import com.intellij.execution.ui.CommandLinePanel;
import com.intellij.execution.ui.ConfigurationModuleSelector;
import com.intellij.execution.ui.SettingsEditorFragment;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldWithBrowseButton;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.components.fields.ExpandableTextField;
import com.intellij.util.ArrayUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;

public class CoverTargetKindFragment extends SettingsEditorFragment<CoverRunConfiguration, JPanel> {

    /**
     * Holds the selected kind and the field documents; its listener is this fragment's
     * kindChanged.
     */
    private final CoverTargetKindModel kindModel;

    private final ConfigurationModuleSelector moduleSelector;

    /**
     * Items are kind indexes 0 to 3, not labels; the renderer turns each into a display name
     * through CoverTargetKindModel.getKindName.
     */
    private final ComboBox<Integer> kindCombo;

    /**
     * Indexed by kind: 0 package, 1 class, 2 method, 3 prefix; filled by setupField in the
     * constructor.
     */
    private final JComponent[] fieldComponents = new JComponent[4];

    /**
     * Insertion-ordered map from each editor component to the hint that getHint returns for it.
     */
    private final Map<JComponent, String> componentHints = new LinkedHashMap<>();

    public CoverTargetKindFragment(Project project, ConfigurationModuleSelector moduleSelector) {
        super("cover.target.kind",
              null,
              null,
              new JPanel(new GridBagLayout()),
              12,
              null,
              null,
              configuration -> true);

        kindModel = new CoverTargetKindModel(project);
        // The listener is set first because the model calls it without a null check whenever the
        // kind changes.
        kindModel.setListener(this::kindChanged);
        this.moduleSelector = moduleSelector;
        kindCombo = new ComboBox();
        CommandLinePanel.setMinimumWidth(component(), 500);
        component().add(kindCombo, new GridBagConstraints());
        // Filled before the action listener below is attached, so installing the model and
        // restoring the selection does not push a kind into the model.
        kindModel.reloadTestKindModel(kindCombo, moduleSelector.getModule());
        // Every combo action forwards the chosen index. setType ignores an index equal to the
        // current kind, which also ends the loop when kindChanged calls setItem on this combo.
        kindCombo.addActionListener(e -> {
            kindModel.setType(kindCombo.getItem());
        });
        kindCombo.setRenderer(SimpleListCellRenderer.create("", CoverTargetKindModel::getKindName));

        EditorTextFieldWithBrowseButton packageComponent = new EditorTextFieldWithBrowseButton(project, false);
        // prefixes are stored as a single "||"-separated string
        ExpandableTextField prefixField =
                new ExpandableTextField(text -> Arrays.asList(text.split("\\|\\|")), list -> StringUtil.join(list, "||"));
        // The casts below rely on index 1 being a CoverClassBrowser and index 2 a MethodBrowser;
        // index 0 is bound to the package field.
        BrowseModuleValueActionListener<?>[] listeners =
                CoverRunConfigurationSettingsEditor.createBrowsers(project, moduleSelector, packageComponent, this::getClassName);
        // Decides which classes the class field offers, using the class browser's filter.
        JavaCodeFragment.VisibilityChecker visibilityChecker = new VisChecker((CoverClassBrowser)listeners[1]);
        EditorTextField classComponent =
                ClassEditorField.createClassField(project, moduleSelector::getModule, visibilityChecker, listeners[1]);
        EditorTextFieldWithBrowseButton methodComponent =
                new EditorTextFieldWithBrowseButton(project,
                                                    true,
                                                    JavaCodeFragment.VisibilityChecker.EVERYTHING_VISIBLE,
                                                    PlainTextLanguage.INSTANCE.getAssociatedFileType());

        componentHints.put(kindCombo, Messages2.TARGET_KIND_HINT);
        setupField(0, packageComponent, packageComponent.getChildComponent().getDocument(), listeners[0], Messages2.PACKAGE_HINT);
        // No browse listener is passed here because listeners[1] is already attached by
        // createClassField.
        setupField(1, classComponent, classComponent.getDocument(), null, Messages2.CLASS_HINT);
        ((MethodBrowser)listeners[2]).installCompletion(methodComponent.getChildComponent());
        setupField(2, methodComponent, methodComponent.getChildComponent().getDocument(), listeners[2], Messages2.METHOD_HINT);
        setupField(3, prefixField, prefixField.getDocument(), null, Messages2.PREFIX_HINT);
    }


    public JComponent[] getAllComponents() {
        // Returns the four field components followed by the kind combo, five entries in all.
        return ArrayUtil.append(fieldComponents, kindCombo);
    }

    /**
     * Adds the component to the grid stretched to fill its cell, records it under its kind index
     * and hint, binds the browse listener if one is given, and registers the document so the model
     * can read and write the text. A component passed with a listener must be a
     * ComponentWithBrowseButton, or the cast fails.
     */
    private <T extends JComponent> void setupField(int field,
                                                   JComponent component,
                                                   @Nullable Object document,
                                                   @Nullable BrowseModuleValueActionListener<T> listener,
                                                   @Nls String hint) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        component().add(component, gc);
        fieldComponents[field] = component;
        componentHints.put(component, hint);
        if (listener != null) {
            listener.setField((ComponentWithBrowseButton)component);
        }
        if (document != null) {
            kindModel.setFieldDocument(field, document);
        }
    }


    @Override
    public @Nullable String getHint(@Nullable JComponent component) {
        if (component == null) {
            return null;
        }

        // Components that were never registered also give null.
        return componentHints.get(component);
    }

    /**
     * Called by the model after it has stored the new index. Only the field for that index stays
     * visible, except that method kind also shows the class field, since a method target is built
     * from both. Example: switching from class (1) to prefix (3) while the prefix field is empty
     * copies the class text, say a.B, into the prefix field.
     */
    private void kindChanged(int oldIndex, int index) {
        // Keeps the combo in line when the change came from reset rather than from the user.
        kindCombo.setItem(index);
        Arrays.stream(fieldComponents).forEach(e -> e.setVisible(false));
        fieldComponents[index].setVisible(true);
        if (2 == index) {
            fieldComponents[1].setVisible(true);
        }
        if (3 == index && (oldIndex == 1 || oldIndex == 2)
            && StringUtil.isEmpty(((TextAccessor)fieldComponents[3]).getText())) {
            ((TextAccessor)fieldComponents[3]).setText(getClassName());
        }
        fireEditorStateChanged();
    }

    /**
     * Text of the class field at index 1; also handed to the browser factory in the constructor.
     */
    private String getClassName() {
        return ((TextAccessor)fieldComponents[1]).getText();
    }

    @Override
    protected void resetEditorFrom(CoverRunConfiguration coverRunConfiguration) {
        // The model fills the field documents and selects the stored kind, which runs kindChanged
        // to update visibility.
        kindModel.reset(coverRunConfiguration);
    }

    @Override
    protected void applyEditorTo(CoverRunConfiguration coverRunConfiguration) {
        // Uses the module currently chosen in the module selector.
        kindModel.apply(moduleSelector.getModule(), coverRunConfiguration);
    }

    /**
     * Visibility rule for the class field's completion, backed by the class browser's filter and
     * class lookup.
     */
    private static class VisChecker implements JavaCodeFragment.VisibilityChecker {
        private CoverClassBrowser browser;

        public VisChecker(CoverClassBrowser browser) {
            this.browser = browser;
        }

        @Override
        public Visibility isDeclarationVisible(PsiElement declaration, PsiElement place) {
            try {
                if (declaration instanceof PsiClass) {
                    // A class is visible when the filter accepts it, or when the browser resolves
                    // its qualified name and the place has a parent element. Any other
                    // declaration, and any class when the browser has no filter, is hidden.
                    if (browser.getFilter().isAccepted((PsiClass)declaration) ||
                        (browser.findClass(((PsiClass)declaration).getQualifiedName()) != null && place.getParent() != null)) {
                        return Visibility.VISIBLE;
                    }
                }
            } catch (ClassBrowser.NoFilterException e) {
                return Visibility.NOT_VISIBLE;
            }
            return Visibility.NOT_VISIBLE;
        }
    }
}
