/*
 * Keeps the selected coverage target kind and moves the target between the editor's text documents
 * and a CoverRunConfiguration. Kind indexes 0 to 3 map through kindNames to the package, class,
 * method and prefix scopes, and also pick the document slot that holds that kind's text. reset
 * reads the scope and selected elements from the configuration, selects the kind and fills the
 * documents. apply reads the documents back into the selected elements and the scope. Each kind
 * change is reported to a single listener with the old and new index, so setListener and the
 * setFieldDocument calls must come before reset, setType or apply.
 */
package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunSettings;
import com.intellij.execution.JUnitBundle;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang.StringUtils;

public class CoverTargetKindModel {

    /**
     * A kind's position in this list is its index in the combo, the field arrays and setType.
     */
    private static final List<String> kindNames = Arrays.asList(CoverRunSettings.PACKAGE_SCOPE, CoverRunSettings.CLASS_SCOPE, CoverRunSettings.METHOD_SCOPE, CoverRunSettings.PREFIX_SCOPE);

    private final Project project;
    /**
     * -1 means no kind has been chosen yet; applyTo then leaves the configuration unchanged.
     */
    private int kindIndex = -1;
    private BiConsumer<Integer, Integer> listener;
    /**
     * Each slot holds either a Swing PlainDocument or an IntelliJ Document; the accessors below
     * handle both.
     */
    private final Object[] fieldDocuments = new Object[4];

    public CoverTargetKindModel(Project project) {
        this.project = project;
    }

    /**
     * Returns false without notifying when index already equals the current kind. An index outside
     * 0 to 3 falls back to class (1), so an unknown scope name, which indexOf turns into -1,
     * selects class. The new index is stored before the listener runs, so a listener that sets the
     * same kind again gets false and no second event.
     */
    public boolean setType(int index) {
        if (index == kindIndex) {
            return false;
        }
        int oldValue = kindIndex;
        if (index < 0 || index >= kindNames.size()) {
            index = 1;
        }
        kindIndex = index;
        fireTypeChanged(oldValue, index);
        return true;
    }


    private void setScopeType(String type) {
        setType(kindNames.indexOf(type));
    }


    private void fireTypeChanged(int oldValue, int newValue) {
        // Requires setListener to have been called; there is no null check.
        listener.accept(oldValue, newValue);
    }

    public void setListener(BiConsumer<Integer, Integer> listener) {
        this.listener = listener;
    }

    public void setFieldDocument(int field, Object fieldDocument) {
        fieldDocuments[field] = fieldDocument;
    }

    public void apply(Module module, CoverRunConfiguration configuration) {
        // Captured before applyTo changes the target.
        boolean generatedName = configuration.isGeneratedName();
        applyTo(configuration, module);
        // If the name was generated and JavaExecutionUtil.isNewName does not treat the current
        // name as new, the name is generated again so it follows the new target.
        if (generatedName && !JavaExecutionUtil.isNewName(configuration.getName())) {
            configuration.setGeneratedName();// reapply generated name
        }
    }

    private void applyTo(CoverRunConfiguration configuration, Module module) {
        // Builds the selected elements from the current kind's field. Example: class a.B with
        // method m in method kind gives [a.B.m], and prefix text a.||b. gives the parts a. and b.
        List<String> target = new ArrayList<>();
        String parsedKind;
        switch (getScopeObject()) {
            case CoverRunSettings.PACKAGE_SCOPE:
                target.add(getTextValueAt(0));
                parsedKind = CoverRunSettings.PACKAGE_SCOPE;
                break;
            case CoverRunSettings.CLASS_SCOPE:
                target.add(getTextValueAt(1));
                parsedKind = CoverRunSettings.CLASS_SCOPE;
                break;
            case CoverRunSettings.METHOD_SCOPE:
                target.add(getTextValueAt(1) + "." + getTextValueAt(2));
                parsedKind = CoverRunSettings.METHOD_SCOPE;
                break;
            case CoverRunSettings.PREFIX_SCOPE:
                target.addAll(StringUtil.split(getTextValueAt(3), "||"));
                parsedKind = CoverRunSettings.PREFIX_SCOPE;
                break;
            // An unknown kind returns before the configuration is touched.
            default:
                return;
        }
        configuration.setSelectedElements(target);
        configuration.setScope(parsedKind);
    }

    private String getScopeObject() {
        // Gives Unknown for an out-of-range index so that applyTo falls into its default branch.
        if (kindIndex < 0 || kindIndex >= kindNames.size()) {
            return "Unknown";
        }
        return kindNames.get(kindIndex);
    }

    private String getTextValueAt(int field) {
        return getDocumentText(field, fieldDocuments);
    }

    /**
     * Reads the whole text of either document type. The slot must have been registered, since a
     * null slot fails on the cast and call below; a BadLocationException is rethrown unchecked.
     */
    private static String getDocumentText(int index, Object[] fieldDocuments) {
        Object document = fieldDocuments[index];
        if (document instanceof PlainDocument) {
            try {
                return ((PlainDocument)document).getText(0, ((PlainDocument)document).getLength());
            } catch (BadLocationException e) {
                throw new RuntimeException(e);
            }
        }
        return ((Document)document).getText();
    }

    public void reset(CoverRunConfiguration configuration) {
        String kind = configuration.getScope();
        List<String> target = new ArrayList<>(configuration.getSelectedElements());
        // Empty selected elements or a blank scope select class kind and leave every field's text
        // as it was.
        if (target.isEmpty() || StringUtils.isBlank(kind)) {
            setScopeType(CoverRunSettings.CLASS_SCOPE);
            target.clear();
            target.add(StringUtils.EMPTY);
        } else {
            String targetText;
            // Several elements are joined with the same || separator that applyTo splits on, so
            // [a., b.] becomes a.||b.
            if (target.size() == 1) {
                targetText = target.get(0);
            } else {
                targetText = String.join("||", target);
            }
            // The kind is set before the fields are written. kindChanged may copy the class text
            // into the prefix field, but for prefix kind the stored text then overwrites it.
            setScopeType(kind);
            // A scope string outside kindNames was turned into class by setScopeType but matches
            // no case here, so no field is written.
            switch (kind) {
                case CoverRunSettings.PACKAGE_SCOPE:
                    setTextValueAt(0, targetText);
                    break;
                case CoverRunSettings.CLASS_SCOPE:
                    setTextValueAt(1, targetText);
                    break;
                case CoverRunSettings.METHOD_SCOPE:
                    // Split at the last dot only when the text contains a dot. Otherwise the whole
                    // text goes into the class field.
                    if (targetText.contains(".")) {
                        // Example: a.B.m puts a.B in the class field and m in the method field;
                        // without a dot the method field keeps its old text.
                        setTextValueAt(1, targetText.substring(0, targetText.lastIndexOf(".")));
                        setTextValueAt(2, targetText.substring(targetText.lastIndexOf(".") + 1));
                    } else {
                        setTextValueAt(1, targetText);
                    }
                    break;
                case CoverRunSettings.PREFIX_SCOPE:
                    setTextValueAt(3, targetText);
                    break;
            }
        }
    }

    private void setTextValueAt(int field, String value) {
        setDocumentText(field, value, fieldDocuments);
    }

    /**
     * Replaces the whole text of the document. A PlainDocument is cleared and then refilled
     * directly. An IntelliJ Document is changed inside a write command action, as the platform
     * requires for document edits.
     */
    private void setDocumentText(int fieldIndex, String value, Object[] fieldDocuments) {
        Object document = fieldDocuments[fieldIndex];
        if (document instanceof PlainDocument) {
            try {
                ((PlainDocument)document).remove(0, ((PlainDocument)document).getLength());
                ((PlainDocument)document).insertString(0, value, null);
            } catch (BadLocationException e) {
                throw new RuntimeException(e);
            }
        } else {
            WriteCommandAction.runWriteCommandAction(project,
                                                     () -> ((Document)document).replaceString(0,
                                                                                              ((Document)document).getTextLength(),
                                                                                              value));
        }
    }

    /**
     * Display label for a kind index, used by the combo renderer. Indexes 0 to 2 take JUnit bundle
     * texts, 3 takes the plugin's own message, and any other index throws
     * IllegalArgumentException.
     */
    public static @NlsContexts.Label String getKindName(int index) {
        switch (index) {
            case 0:
                return (String)GeneratorUtils.cancelObjects(JUnitBundle.message("junit.configuration.kind.all.in.package"));
            case 1:
                return (String)GeneratorUtils.cancelObjects(JUnitBundle.message("junit.configuration.kind.class"));
            case 2:
                return (String)GeneratorUtils.cancelObjects(JUnitBundle.message("junit.configuration.kind.method"));
            case 3:
                return Messages2.PREFIX_KIND_NAME;
            default:
                throw new IllegalArgumentException(String.valueOf(index));
        }
    }

    /**
     * Replaces the combo's model with the four kind indexes and restores the previously selected
     * position. A combo with no selection passes -1, which leaves nothing selected.
     */
    public void reloadTestKindModel(JComboBox<Integer> kindCombo, Module module) {
        int selectedIndex = kindCombo.getSelectedIndex();
        DefaultComboBoxModel<Integer> comboBoxModel = new DefaultComboBoxModel<>();
        comboBoxModel.addElement(0);
        comboBoxModel.addElement(1);
        comboBoxModel.addElement(2);
        comboBoxModel.addElement(3);
        kindCombo.setModel(comboBoxModel);
        kindCombo.setSelectedIndex(selectedIndex);
    }
}
