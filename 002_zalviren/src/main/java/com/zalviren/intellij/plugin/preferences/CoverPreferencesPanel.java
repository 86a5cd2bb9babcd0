/*
 * Builds and drives a Swing settings page for test generation, split into a generation tab and an
 * about tab. The constructor only lays out the components. initialize must follow before any other
 * call: it fetches the shared settings state from the application service, copies it into the
 * controls, fills the combo boxes and wires the listeners. After that, any text edit or checkbox
 * or combo change sets a modified flag. applySettings validates both name templates and writes
 * every control back into the same state object, and discardChanges reloads the controls from it.
 * Nested helpers check name templates with NameTemplate.parse and turn comma-separated field text
 * into hint labels; two of them also implement RunPolicy checks.
 */
package com.zalviren.intellij.plugin.preferences;

import com.zalviren.translator.NameTemplate;
import com.zalviren.translator.NameTemplate.TemplateType;
import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.driver.service.DefaultTestWriter;
import com.zalviren.cover.events.FuzzTestMode;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.intellij.plugin.actions.runpolicy.RunPolicy;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.icons.AllIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.jetbrains.annotations.Nullable;

/**
 * Settings panel for the test generation options.
 */
public final class CoverPreferencesPanel implements ItemListener, DocumentListener {

    /**
     * Fetched once, when the panel is created. Only its error reporter's isInternalAllowed answer
     * is used, to decide whether the usage-statistics checkbox can be edited at all.
     */
    private final TelemetryService telemetryService =
            ApplicationManager.getApplication().getService(TelemetryService.class);
    /**
     * Root container built by createUi and returned by getComponent. scrollToTop walks up from it
     * to find an enclosing scroll pane, and loadSettings copies its background onto the help panes
     * and hint labels.
     */
    private JPanel panel;

    /**
     * Mirrors the analytics flag. loadSettings forces it unchecked and disabled when internal
     * reporting is not allowed, so in that case applySettings always stores false.
     */
    private JCheckBox collectUsageCheckBox;

    /**
     * The class template field and its hint label below; NameTemplateValidator.validate fills the
     * label with an error icon and message, or clears both when the template parses.
     */
    private JTextField classNameField;
    private JLabel classNameHintLabel;
    /**
     * Method template counterpart of the class template pair, validated with
     * TemplateType.MethodName instead of ClassName.
     */
    private JTextField methodNameField;
    private JLabel methodNameHintLabel;
    private JCheckBox showCommentsCheckBox;
    private JCheckBox inlineImmediateValuesCheckBox;
    private JCheckBox inlineChainedAccessesCheckBox;
    private JCheckBox inlineArrangeIntoActCheckBox;
    private JCheckBox inlineActIntoAssertCheckBox;
    private JCheckBox inlineConstructorCheckBox;
    /**
     * Holds the InliningOption presets. It starts with an empty model in createUi and is filled in
     * initialize. Picking any option other than CUSTOM rewrites the six style checkboxes, and
     * clicking any of those checkboxes switches the combo back to CUSTOM.
     */
    private JComboBox<CoverSettingsConfig.InliningOption> inliningOptionCombo;
    private JTextPane classTemplateHelpPane;
    private JTextPane methodTemplateHelpPane;
    /**
     * aboutPane, privacyPane and troubleshootingPane are HTML panes; createUi sets them to a
     * placeholder and initialize sets their formatted text and their click-to-open-browser
     * listeners.
     */
    private JTextPane aboutPane;
    /**
     * Holds display labels, not framework values. TestFrameworkNames converts the stored framework
     * to its label in loadSettings and the label back to a framework in applySettings, so each
     * label has to map back to exactly one framework.
     */
    private JComboBox<String> testFrameworkCombo;

    private JCheckBox springIntegrationCheckBox;
    /**
     * Comma-separated profile names. Its own document listener, added in initialize, rewrites
     * activeProfilesHintLabel on every change to the text.
     */
    private JTextField activeProfilesField;
    private JTextPane activeProfilesHelpPane;
    private JLabel activeProfilesHintLabel;

    /**
     * These four keep checkboxes and coverAllEnumsCheckBox each map one to one onto a settings
     * flag in loadSettings and applySettings. Apart from the panel-wide modified tracking, they
     * have no listeners.
     */
    private JCheckBox keepWithoutAssertionsCheckBox;
    private JCheckBox keepNondeterministicCheckBox;
    private JCheckBox keepThrowingCheckBox;
    private JCheckBox keepViolationsCheckBox;
    private JCheckBox coverAllEnumsCheckBox;

    private JTextPane privacyPane;
    /**
     * Comma-separated warning names; suppressWarningsHintLabel is recomputed from this text on
     * every change by SuppressWarningsHintUpdater.
     */
    private JTextField suppressWarningsField;
    private JTextPane suppressWarningsHelpPane;
    private JLabel suppressWarningsHintLabel;
    /**
     * Enabled only while sandboxing is on. loadSettings and the sandbox checkbox listener both
     * keep that pairing.
     */
    private JTextField allowedJNIsField;
    private JCheckBox sandboxCheckBox;
    private JTextPane troubleshootingPane;

    /**
     * State object returned by the settings service in initialize, and null until then.
     * applySettings and the preset combo's listener both write into this same reference.
     */
    private CoverSettingsConfig settings;
    /**
     * Set by the panel-wide listener callbacks and cleared only by discardChanges; isModified
     * reports it.
     */
    private boolean modified = false;

    /**
     * Only builds the component tree. settings stays null and no listeners exist until initialize
     * runs, so initialize must be called before applySettings or discardChanges.
     */
    CoverPreferencesPanel() {
        createUi();
    }

    /**
     * Walks the component tree depth first. It attaches this panel as document listener to every
     * JTextField and as item listener to every JCheckBox and JComboBox, so an edit anywhere sets
     * modified. Other kinds, such as the JTextPane help panes, get no listener. Calling it twice
     * would register the panel twice on each control.
     */
    private void registerListeners(final JComponent component) {
        if (component instanceof JTextField) {
            ((JTextField) component).getDocument().addDocumentListener(this);
        }
        if (component instanceof JCheckBox) {
            ((JCheckBox) component).addItemListener(this);
        }
        if (component instanceof JComboBox) {
            ((JComboBox) component).addItemListener(this);
        }
        // Recursion also reaches nested panels and the inner parts of combo boxes; only the type
        // checks above decide what gets a listener, and children that are not JComponent are
        // skipped.
        for (final Component child : component.getComponents()) {
            if (child instanceof JComponent) {
                registerListeners((JComponent) child);
            }
        }
    }

    /**
     * Copies every persisted value from settings into the controls and resets the hint labels and
     * help-pane backgrounds. When the panel-wide listeners are already registered, as during
     * discardChanges, each setText and setSelected here fires them and sets modified, so the
     * caller has to clear the flag afterwards.
     */
    private void loadSettings() {

        showCommentsCheckBox.setSelected(settings.isShowComments());
        // Analytics gate. When internal reporting is allowed, the box mirrors the stored flag;
        // otherwise it is unchecked and disabled, whatever the stored flag says.
        if (telemetryService.getErrorReporter().isInternalAllowed()) {
            collectUsageCheckBox.setSelected(settings.isCollectAnalytics());
        } else {
            collectUsageCheckBox.setSelected(false);
            collectUsageCheckBox.setEnabled(false);
        }
        classNameField.setText(settings.getClassNameTemplate());
        methodNameField.setText(settings.getMethodNameTemplate());
        inlineArrangeIntoActCheckBox.setSelected(settings.isInlineArrangeIntoAct());
        inlineActIntoAssertCheckBox.setSelected(settings.isInlineActIntoAssert());
        inliningOptionCombo.setSelectedItem(settings.getCurrentInliningOption());
        inlineConstructorCheckBox.setSelected(settings.isInlineMethodInvocationFromConstructor());
        inlineChainedAccessesCheckBox.setSelected(settings.isInlineChainedMemberAccesses());
        inlineImmediateValuesCheckBox.setSelected(settings.isInlineImmediateValues());

        // The stored framework is shown through its label; applySettings reverses this with
        // frameworkForLabel.
        testFrameworkCombo.setSelectedItem(TestFrameworkNames.labelForFramework(settings.getCurrentTestFramework()));
        methodTemplateHelpPane.setBackground(panel.getBackground());
        classTemplateHelpPane.setBackground(panel.getBackground());
        activeProfilesHelpPane.setBackground(panel.getBackground());
        activeProfilesHintLabel.setBackground(panel.getBackground());
        // The hint starts at the empty-profile message. The setText on the field two lines below
        // fires the field's hint listener when one is attached, replacing the message with one
        // built from the loaded profiles.
        activeProfilesHintLabel.setText(Messages2.ACTIVE_PROFILES_EMPTY_HINT);
        springIntegrationCheckBox.setSelected(settings.isSpringIntegrationTestsEnabled());
        activeProfilesField.setText(settings.getActiveProfiles());

        keepWithoutAssertionsCheckBox.setSelected(settings.isKeepTestsWithoutAssertions());
        keepNondeterministicCheckBox.setSelected(settings.isKeepNondeterministicTests());
        keepThrowingCheckBox.setSelected(settings.isKeepThrowingTests());
        keepViolationsCheckBox.setSelected(settings.isKeepTestsWithViolations());
        coverAllEnumsCheckBox.setSelected(settings.isCoverAllEnums());

        suppressWarningsHelpPane.setBackground(panel.getBackground());
        suppressWarningsHintLabel.setBackground(panel.getBackground());
        // Same order as for the profiles hint: the label is reset first, and then setText on the
        // field lets an attached hint listener recompute it.
        suppressWarningsHintLabel.setText(Messages2.SUPPRESS_WARNINGS_EMPTY_HINT);
        suppressWarningsField.setText(settings.getPerMethodWarningSuppression());

        allowedJNIsField.setText(settings.getAllowedJNIs());
        // The field's enabled state follows the stored sandboxing flag, matching the rule the
        // sandbox checkbox listener keeps while the page is open.
        allowedJNIsField.setEnabled(settings.isSandboxingEnabled());
        sandboxCheckBox.setSelected(settings.isSandboxingEnabled());
    }

    /**
     * Finishes setup after construction: it fills the HTML panes, loads settings, registers
     * listeners, fills the combos and schedules a scroll to the top. loadSettings runs before
     * registerListeners, so the first load leaves modified false. The template, hint and sandbox
     * listeners are added after loading, so they do not react to the initial values. Running it a
     * second time would add every listener again.
     */
    public void initialize() {
        // With this client property the HTML pane renders with the component's own font and
        // foreground instead of the HTML kit defaults, so the font chosen by deriveFont in
        // createUi is the one used.
        aboutPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // MessageFormat fills the about message's placeholders with the plugin version followed by
        // two fixed page locations, in that order.
        aboutPane.setText(MessageFormat.format(Messages2.ABOUT, PluginInfo.getVersion(),
                "https://docs.vendor.example/licenses/eula/",
                "https://docs.vendor.example/getting-started/cover-intellij-plugin/"));
        // Only ACTIVATED events, that is clicks, open the browser; hover ENTERED and EXITED events
        // are ignored. getDescription gives the raw href text, which is available even when no URL
        // object could be built from it.
        aboutPane.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                TestGenerationSupport.openInBrowser(e.getDescription(), null);
            }
        });
        privacyPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        privacyPane.setText(MessageFormat.format(Messages2.PRIVACY_NOTICE,
                "https://docs.vendor.example/privacy-notice/"));
        // Same click-only handling as the about pane: the link's description text is handed to
        // openInBrowser.
        privacyPane.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                TestGenerationSupport.openInBrowser(e.getDescription(), null);
            }
        });

        // The returned state object is kept, not copied here; every later read and write of
        // settings in this panel goes through this reference.
        settings = ApplicationManager.getApplication().getService(CoverSettingsConfig.class).getState();
        loadSettings();
        // Registered only after loadSettings, so copying the initial values into the controls does
        // not mark the page as modified.
        registerListeners(panel);
        // This listener comes on top of the panel-wide one. Every insert, removal or attribute
        // change in the class template revalidates it, so the hint label shows the parse error
        // while the user types. The loaded value is not validated until the first edit or
        // applySettings.
        classNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.ClassName, classNameField, classNameHintLabel);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.ClassName, classNameField, classNameHintLabel);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.ClassName, classNameField, classNameHintLabel);
            }
        });

        // Same live validation for the method template, passing TemplateType.MethodName to the
        // parser.
        methodNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.MethodName, methodNameField, methodNameHintLabel);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.MethodName, methodNameField, methodNameHintLabel);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                validateNameField(TemplateType.MethodName, methodNameField, methodNameHintLabel);
            }
        });

        // Rebuilds the profiles hint from the whole current text on each change, so the hint
        // follows whatever splitCommaList makes of the text.
        activeProfilesField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                ActiveProfilesHintUpdater.updateHint(activeProfilesField, activeProfilesHintLabel);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                ActiveProfilesHintUpdater.updateHint(activeProfilesField, activeProfilesHintLabel);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                ActiveProfilesHintUpdater.updateHint(activeProfilesField, activeProfilesHintLabel);
            }
        });

        // Fills the preset combo in enum declaration order. The action listener below is attached
        // only after the items, so adding them does not apply any preset.
        Arrays.stream(CoverSettingsConfig.InliningOption.values()).forEach(inliningOptionCombo::addItem);
        // On a concrete preset, applyInliningOption writes that preset's flags into settings, and
        // the six checkboxes are then read back from settings. CUSTOM and null are left alone, so
        // choosing CUSTOM keeps whatever the user ticked. setSelected fires no ActionEvent, so
        // these updates do not trigger the checkbox listeners that select CUSTOM.
        inliningOptionCombo.addActionListener(e -> {
            CoverSettingsConfig.InliningOption selectedOption =
                    (CoverSettingsConfig.InliningOption) inliningOptionCombo.getSelectedItem();
            if (selectedOption != null
                    && !selectedOption.equals(CoverSettingsConfig.InliningOption.CUSTOM)) {
                settings.applyInliningOption(selectedOption);
                inlineImmediateValuesCheckBox.setSelected(settings.isInlineImmediateValues());
                inlineConstructorCheckBox.setSelected(settings.isInlineMethodInvocationFromConstructor());
                inlineChainedAccessesCheckBox.setSelected(settings.isInlineChainedMemberAccesses());
                inlineArrangeIntoActCheckBox.setSelected(settings.isInlineArrangeIntoAct());
                inlineActIntoAssertCheckBox.setSelected(settings.isInlineActIntoAssert());
                showCommentsCheckBox.setSelected(settings.isShowComments());
            }
        });
        // Wraps a DefaultListCellRenderer, so selection colours, focus and font come from the
        // default rendering. Only the text is replaced: inliningOptionLabel supplies the shown
        // label instead of the enum constant's toString.
        inliningOptionCombo.setRenderer(new ListCellRenderer<CoverSettingsConfig.InliningOption>() {
            private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();

            @Override
            public Component getListCellRendererComponent(JList<? extends CoverSettingsConfig.InliningOption> list,
                                                          CoverSettingsConfig.InliningOption value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                final JLabel listCellRendererComponent =
                        (JLabel)delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                listCellRendererComponent.setText(CoverSettingsConfig.inliningOptionLabel(value));
                return listCellRendererComponent;
            }
        });

        // Action listeners fire when a box is clicked but not on setSelected. A manual tick
        // therefore moves the combo to CUSTOM, which the combo's own listener then skips, while
        // preset-driven updates leave the chosen preset in place.
        inlineImmediateValuesCheckBox.addActionListener(e
                -> inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));
        inlineConstructorCheckBox.addActionListener(e
                -> inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));
        inlineChainedAccessesCheckBox.addActionListener(e
                -> inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));
        inlineArrangeIntoActCheckBox.addActionListener(e
                -> inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));
        inlineActIntoAssertCheckBox.addActionListener(e
                -> inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));

        // showComments belongs to the same preset group, so toggling it also marks the style as
        // CUSTOM.
        showCommentsCheckBox.addActionListener(e ->
                inliningOptionCombo.setSelectedItem(CoverSettingsConfig.InliningOption.CUSTOM));

        // The label list comes from TestFrameworkNames; applySettings maps the chosen label back
        // to a framework value.
        TestFrameworkNames.getFrameworkLabels().forEach(testFrameworkCombo::addItem);
        // Rebuilds the suppress-warnings hint from the current text on every insert, removal or
        // attribute change.
        suppressWarningsField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                SuppressWarningsHintUpdater.updateHint(suppressWarningsField, suppressWarningsHintLabel);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                SuppressWarningsHintUpdater.updateHint(suppressWarningsField, suppressWarningsHintLabel);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                SuppressWarningsHintUpdater.updateHint(suppressWarningsField, suppressWarningsHintLabel);
            }
        });
        troubleshootingPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // Replaces the empty HTML placeholder from createUi with the troubleshooting message,
        // whose single placeholder takes a fixed page location.
        troubleshootingPane.setText(MessageFormat.format(Messages2.SANDBOXING_TROUBLESHOOTING,
                "https://docs.vendor.example/knowledge-base/troubleshooting/working-with-code-r011/"));
        // Same click-only handling as the about pane.
        troubleshootingPane.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                TestGenerationSupport.openInBrowser(e.getDescription(), null);
            }
        });
        // Asks for confirmation when sandboxing is turned off. The listener detaches itself first,
        // because its own setSelected calls would fire another ItemEvent into it, and reattaches
        // at the end. On uncheck, YES keeps it off and disables the JNI field. Any other answer,
        // including closing the dialog, restores the tick and re-enables the field. Turning
        // sandboxing on needs no confirmation.
        sandboxCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                boolean selected = itemEvent.getStateChange() == ItemEvent.SELECTED;
                sandboxCheckBox.removeItemListener(this);
                if (!selected) {
                    String title = "Disable Sandboxing Warning";
                    // Modal dialog with a null parent, so JOptionPane picks a default frame; the
                    // call waits until the user answers or closes it.
                    int confirmation = JOptionPane.showConfirmDialog(null,
                            Messages2.DISABLE_SANDBOXING_WARNING, title,
                            JOptionPane.YES_NO_OPTION);
                    if (confirmation == JOptionPane.YES_OPTION) {
                        allowedJNIsField.setEnabled(false);
                        sandboxCheckBox.setSelected(false);
                    } else {
                        allowedJNIsField.setEnabled(true);
                        sandboxCheckBox.setSelected(true);
                    }
                } else {
                    allowedJNIsField.setEnabled(true);
                    sandboxCheckBox.setSelected(true);
                }
                sandboxCheckBox.addItemListener(this);
            }
        });
        // Deferred with invokeLater, so the scroll happens after the current event has finished,
        // when the panel may already sit inside its scroll pane.
        SwingUtilities.invokeLater(this::scrollToTop);
    }

    /**
     * Resets an enclosing scroll pane's vertical position to 0. It expects the chain panel, then
     * viewport, then JScrollPane. If the panel has no parent, or the grandparent is not a
     * JScrollPane, it returns without doing anything.
     */
    private void scrollToTop() {
        Container viewport = panel.getParent();
        if (viewport == null) {
            return;
        }
        Container scrollPane = viewport.getParent();
        if (!(scrollPane instanceof JScrollPane)) {
            return;
        }
        JScrollBar verticalScrollBar = ((JScrollPane) scrollPane).getVerticalScrollBar();
        verticalScrollBar.setValue(0);
    }

    /**
     * Thin static wrapper over NameTemplateValidator.validate. It returns true only when the
     * template is non-empty and parses, and it updates the label as a side effect either way.
     */
    private static boolean validateNameField(final TemplateType nameKind, final JTextField textField, final JLabel label) {
        return NameTemplateValidator.validate(nameKind, textField, label);
    }

    /**
     * Validates, then writes every control into settings. The method template is checked before
     * the class template, so when the method template fails the class template is not checked and
     * only the method error is raised as ConfigurationException. Nothing is written if either
     * check fails, because all setters come after both checks.
     */
    public void applySettings() throws ConfigurationException {

        if (!validateNameField(TemplateType.MethodName, methodNameField, methodNameHintLabel)) {
            throw new ConfigurationException(Messages2.INVALID_METHOD_NAME_TEMPLATE);
        }


        if (!validateNameField(TemplateType.ClassName, classNameField, classNameHintLabel)) {
            throw new ConfigurationException(Messages2.INVALID_CLASS_NAME_TEMPLATE);
        }
        // The backend is set to FUZZTEST on every apply, regardless of any control on the page.
        settings.setBackend(FuzzTestMode.FUZZTEST);
        settings.setShowComments(showCommentsCheckBox.isSelected());
        settings.setCollectAnalytics(collectUsageCheckBox.isSelected());
        settings.setClassNameTemplate(classNameField.getText());
        settings.setMethodNameTemplate(methodNameField.getText());
        // Cast of the combo's current selection; it is null when nothing is selected.
        settings.setCurrentInliningOption(
                (CoverSettingsConfig.InliningOption) inliningOptionCombo.getSelectedItem());
        settings.setInlineArrangeIntoAct(inlineArrangeIntoActCheckBox.isSelected());
        settings.setInlineActIntoAssert(inlineActIntoAssertCheckBox.isSelected());
        settings.setInlineMethodInvocationFromConstructor(inlineConstructorCheckBox.isSelected());
        settings.setInlineChainedMemberAccesses(inlineChainedAccessesCheckBox.isSelected());
        settings.setInlineImmediateValues(inlineImmediateValuesCheckBox.isSelected());
        // Converts the selected display label back into a framework value; this is the reverse of
        // labelForFramework in loadSettings.
        settings.setCurrentTestFramework(TestFrameworkNames.frameworkForLabel(testFrameworkCombo.getSelectedItem()));
        settings.setSpringIntegrationTestsEnabled(springIntegrationCheckBox.isSelected());
        settings.setActiveProfiles(activeProfilesField.getText());

        settings.setKeepTestsWithoutAssertions(keepWithoutAssertionsCheckBox.isSelected());
        settings.setKeepNondeterministicTests(keepNondeterministicCheckBox.isSelected());
        settings.setKeepThrowingTests(keepThrowingCheckBox.isSelected());
        settings.setKeepTestsWithViolations(keepViolationsCheckBox.isSelected());
        settings.setCoverAllEnums(coverAllEnumsCheckBox.isSelected());
        settings.setPerMethodWarningSuppression(suppressWarningsField.getText());
        settings.setAllowedJNIs(allowedJNIsField.getText());
        // Stores the sandbox checkbox state through setSendBoxingEnabled; loadSettings reads it
        // back through isSandboxingEnabled.
        settings.setSendBoxingEnabled(sandboxCheckBox.isSelected());
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Order matters here: loadSettings fires the registered listeners and sets modified, so the
     * flag must be cleared after it, not before.
     */
    public void discardChanges() {
        loadSettings();
        modified = false;
    }

    /**
     * This and the next three callbacks are the panel-wide tracking attached by registerListeners.
     * Any insertion, removal, attribute change or item state change counts as a modification, even
     * one that restores the previous value.
     */
    @Override
    public void insertUpdate(final DocumentEvent e) {
        modified = true;
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        modified = true;
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
        modified = true;
    }

    /**
     * Item changes on any checkbox or combo box reached by registerListeners end up here,
     * including those made by the preset combo's listener.
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        modified = true;
    }

    /**
     * Returns the root panel built in the constructor, the same instance on every call. Before
     * initialize, it shows only the createUi defaults with no listeners wired.
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Builds the component tree of the generation and about tabs.
     */
    private void createUi() {
        panel = new JPanel();
        // The root is a one-cell grid holding the tabbed pane, so the tabs fill the whole settings
        // area. The 200 by 200 dimension is the preferred-size argument of GridConstraints.
        panel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JTabbedPane tabbedPane1 = new JTabbedPane();
        panel.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, 200), null));
        final JPanel panel1 = new JPanel();
        // The generation tab is an 11-row, one-column grid, and its sections are created in a
        // different order from the one shown. Rows are 0 framework, 1 generation, 2 partial
        // generation, 3 naming, 5 spacer, 6 style, 7 spacer, 8 mocking, 9 suppress warnings and 10
        // sandbox; row 4 holds nothing. To move a section, change its row index, not its place in
        // this method.
        panel1.setLayout(new GridLayoutManager(11, 1, new Insets(0, 0, 0, 0), -1, -1));
        tabbedPane1.addTab(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("preferences_tab_generation"), panel1);
        final JPanel panel2 = new JPanel();
        // Naming section, 7 rows by 2 columns. Row 0 holds the intro text across both columns.
        // Rows 1 to 3 hold the class label and field, its hint and its help. Rows 4 to 6 hold the
        // same for the method template. Labels sit in column 0 and everything else in column 1.
        panel2.setLayout(new GridLayoutManager(7, 2, new Insets(5, 10, 10, 10), -1, -1));
        // GridConstraints takes row, column, row span, column span, anchor, fill, horizontal and
        // vertical size policies, then minimum, preferred and maximum sizes, and optionally an
        // indent; this box goes to row 3 of the tab.
        panel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel2.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_test_naming"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label1 = new JLabel();
        // loadLabelText strips the '&' marker from the bundle text and sets the label mnemonic
        // from it.
        this.loadLabelText(label1, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_class_template"));
        panel2.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Starts empty; NameTemplateValidator.validate fills it once the template is edited or
        // applied.
        classNameHintLabel = new JLabel();
        classNameHintLabel.setText("");
        panel2.add(classNameHintLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        this.loadLabelText(label2, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_method_template"));
        panel2.add(label2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        methodNameHintLabel = new JLabel();
        methodNameHintLabel.setText("");
        panel2.add(methodNameHintLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        classNameField = new JTextField();
        classNameField.setText("");
        panel2.add(classNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        methodNameField = new JTextField();
        methodNameField.setText("");
        panel2.add(methodNameField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        classTemplateHelpPane = new JTextPane();
        classTemplateHelpPane.setEditable(false);
        classTemplateHelpPane.setEnabled(true);
        classTemplateHelpPane.setFocusable(false);
        // deriveFont ignores the style argument of -1 and always keeps the current style. The 11
        // sets the size, so the help text is drawn at 11 points in the pane's own font family. A
        // null result, which happens only for a null current font, leaves the pane's font
        // unchanged.
        Font classTemplateHelpPaneFont = this.deriveFont(null, -1, 11, classTemplateHelpPane.getFont());
        if (classTemplateHelpPaneFont != null) classTemplateHelpPane.setFont(classTemplateHelpPaneFont);
        // Same fixed foreground colour as every other small help pane built in this method.
        classTemplateHelpPane.setForeground(new Color(-8355712));
        classTemplateHelpPane.setMargin(new Insets(0, 4, 0, 0));
        // Non-opaque, non-editable, non-focusable text panes act as wrapped read-only text that
        // tab navigation skips.
        classTemplateHelpPane.setOpaque(false);
        classTemplateHelpPane.setRequestFocusEnabled(false);
        classTemplateHelpPane.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("class_template_help_text"));
        classTemplateHelpPane.setVerifyInputWhenFocusTarget(false);
        panel2.add(classTemplateHelpPane, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        methodTemplateHelpPane = new JTextPane();
        methodTemplateHelpPane.setEditable(false);
        methodTemplateHelpPane.setFocusable(false);
        Font methodTemplateHelpPaneFont = this.deriveFont(null, -1, 11, methodTemplateHelpPane.getFont());
        if (methodTemplateHelpPaneFont != null) methodTemplateHelpPane.setFont(methodTemplateHelpPaneFont);
        methodTemplateHelpPane.setForeground(new Color(-8355712));
        methodTemplateHelpPane.setMargin(new Insets(0, 4, 0, 0));
        methodTemplateHelpPane.setOpaque(false);
        methodTemplateHelpPane.setRequestFocusEnabled(false);
        methodTemplateHelpPane.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("method_template_help_text"));
        methodTemplateHelpPane.setVerifyInputWhenFocusTarget(false);
        panel2.add(methodTemplateHelpPane, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        final JTextPane textPane1 = new JTextPane();
        textPane1.setEditable(false);
        textPane1.setFocusable(false);
        textPane1.setMargin(new Insets(0, 0, 10, 0));
        textPane1.setOpaque(false);
        textPane1.setRequestFocusEnabled(false);
        textPane1.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_test_name_scheme"));
        panel2.add(textPane1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 20), null));
        final JPanel panel3 = new JPanel();
        // Style section, 8 rows by 2 columns. Row 1 holds the preset label and combo. Rows 2 to 7
        // hold the six checkboxes, each spanning both columns, in this order: show comments,
        // arrange into act, act into assert, immediate values, chained accesses, constructor. Row
        // 0 is empty.
        panel3.setLayout(new GridLayoutManager(8, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel3.setVisible(true);
        panel1.add(panel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel3.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_test_style"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        showCommentsCheckBox = new JCheckBox();
        showCommentsCheckBox.setEnabled(true);
        // setLabel sets the same text property as setText; loadButtonText two lines below replaces
        // it with the '&'-stripped text and sets the mnemonic.
        showCommentsCheckBox.setLabel(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_show_comments"));
        // These initial ticks are only createUi defaults; loadSettings overwrites every one of
        // them from settings.
        showCommentsCheckBox.setSelected(true);
        this.loadButtonText(showCommentsCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_show_comments"));
        // The trailing 1 is the GridConstraints indent argument, which shifts the checkbox
        // slightly right within its cell.
        panel3.add(showCommentsCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        inlineImmediateValuesCheckBox = new JCheckBox();
        inlineImmediateValuesCheckBox.setEnabled(true);
        inlineImmediateValuesCheckBox.setSelected(true);
        this.loadButtonText(inlineImmediateValuesCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_inline_constants"));
        panel3.add(inlineImmediateValuesCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        inlineChainedAccessesCheckBox = new JCheckBox();
        inlineChainedAccessesCheckBox.setEnabled(true);
        inlineChainedAccessesCheckBox.setSelected(true);
        this.loadButtonText(inlineChainedAccessesCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_inline_methods"));
        panel3.add(inlineChainedAccessesCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        inlineConstructorCheckBox = new JCheckBox();
        inlineConstructorCheckBox.setEnabled(true);
        this.loadButtonText(inlineConstructorCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_inline_constructors"));
        panel3.add(inlineConstructorCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        inlineArrangeIntoActCheckBox = new JCheckBox();
        inlineArrangeIntoActCheckBox.setEnabled(true);
        inlineArrangeIntoActCheckBox.setSelected(true);
        this.loadButtonText(inlineArrangeIntoActCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_inline_arrange"));
        panel3.add(inlineArrangeIntoActCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        inlineActIntoAssertCheckBox = new JCheckBox();
        inlineActIntoAssertCheckBox.setEnabled(true);
        inlineActIntoAssertCheckBox.setSelected(true);
        this.loadButtonText(inlineActIntoAssertCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_inline_act"));
        panel3.add(inlineActIntoAssertCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        final JLabel label3 = new JLabel();
        this.loadLabelText(label3, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_test_style"));
        panel3.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Created with an empty model; initialize adds the InliningOption values and the custom
        // renderer.
        inliningOptionCombo = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        inliningOptionCombo.setModel(defaultComboBoxModel1);
        panel3.add(inliningOptionCombo, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 2, new Insets(10, 10, 0, 10), -1, -1));
        // Framework row at the top of the tab: label in column 0, combo in column 1; the combo is
        // filled in initialize.
        panel1.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setRequestFocusEnabled(false);
        this.loadLabelText(label4, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_test_framework"));
        panel4.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        testFrameworkCombo = new JComboBox();
        panel4.add(testFrameworkCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        // Two spacers with a fixed height of 5 at rows 5 and 7 put a small gap before and after
        // the style section.
        panel1.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 5), null));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 5), null));
        final JPanel panel5 = new JPanel();
        // Mocking section, 5 rows by 2 columns. Row 1 holds the Spring checkbox across both
        // columns. Row 2 holds the profiles label and field, row 3 the hint and row 4 the help;
        // row 0 is empty.
        panel5.setLayout(new GridLayoutManager(5, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel5.setVisible(true);
        panel1.add(panel5, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel5.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_mocking_options"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        activeProfilesField = new JTextField();
        panel5.add(activeProfilesField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label5 = new JLabel();
        this.loadLabelText(label5, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_spring_active_profiles"));
        panel5.add(label5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        springIntegrationCheckBox = new JCheckBox();
        // The action command and label come from one bundle key, but loadButtonText then sets the
        // displayed text from label_spring_integration_tests, which is what the user sees.
        springIntegrationCheckBox.setActionCommand(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_enable_spring_integration_test_mocking"));
        springIntegrationCheckBox.setEnabled(true);
        springIntegrationCheckBox.setLabel(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_enable_spring_integration_test_mocking"));
        this.loadButtonText(springIntegrationCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_spring_integration_tests"));
        springIntegrationCheckBox.setToolTipText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_spring_integration_tests_tooltip"));
        panel5.add(springIntegrationCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        activeProfilesHintLabel = new JLabel();
        activeProfilesHintLabel.setText("");
        panel5.add(activeProfilesHintLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        activeProfilesHelpPane = new JTextPane();
        activeProfilesHelpPane.setEditable(false);
        activeProfilesHelpPane.setEnabled(true);
        activeProfilesHelpPane.setFocusable(false);
        Font activeProfilesHelpPaneFont = this.deriveFont(null, -1, 11, activeProfilesHelpPane.getFont());
        if (activeProfilesHelpPaneFont != null) activeProfilesHelpPane.setFont(activeProfilesHelpPaneFont);
        activeProfilesHelpPane.setForeground(new Color(-8355712));
        activeProfilesHelpPane.setMargin(new Insets(0, 4, 0, 0));
        activeProfilesHelpPane.setOpaque(false);
        activeProfilesHelpPane.setRequestFocusEnabled(false);
        activeProfilesHelpPane.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("active_profiles_help_text"));
        activeProfilesHelpPane.setVerifyInputWhenFocusTarget(false);
        panel5.add(activeProfilesHelpPane, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        final JPanel panel6 = new JPanel();
        // Generation section, 2 rows by 2 columns: the coverAllEnums checkbox at row 0 and its
        // help text below it, spanning both columns.
        panel6.setLayout(new GridLayoutManager(2, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel1.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel6.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_generation"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        coverAllEnumsCheckBox = new JCheckBox();
        this.loadButtonText(coverAllEnumsCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_cover_all_enums"));
        panel6.add(coverAllEnumsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextPane textPane2 = new JTextPane();
        textPane2.setEditable(false);
        textPane2.setFocusable(false);
        Font textPane2Font = this.deriveFont(null, -1, 11, textPane2.getFont());
        if (textPane2Font != null) textPane2.setFont(textPane2Font);
        textPane2.setForeground(new Color(-8355712));
        // The left margin of 24 indents the help text relative to the checkbox above it; all five
        // checkbox help panes in this method use the same margin.
        textPane2.setMargin(new Insets(1, 24, 0, 0));
        textPane2.setOpaque(false);
        textPane2.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("cover_all_enums_help"));
        panel6.add(textPane2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 15), null));
        final JPanel panel7 = new JPanel();
        // Partial generation section, 8 rows by 2 columns. The four keep checkboxes sit at rows 0,
        // 2, 4 and 6, each followed by its help pane on the next row.
        panel7.setLayout(new GridLayoutManager(8, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel1.add(panel7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel7.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_partial_generation"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JTextPane textPane3 = new JTextPane();
        textPane3.setEditable(false);
        textPane3.setFocusable(false);
        Font textPane3Font = this.deriveFont(null, -1, 11, textPane3.getFont());
        if (textPane3Font != null) textPane3.setFont(textPane3Font);
        textPane3.setForeground(new Color(-8355712));
        textPane3.setMargin(new Insets(1, 24, 0, 0));
        textPane3.setOpaque(false);
        textPane3.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("create_tests_without_assertions_help_text"));
        panel7.add(textPane3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 15), null));
        keepWithoutAssertionsCheckBox = new JCheckBox();
        this.loadButtonText(keepWithoutAssertionsCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_create_tests_without_assertions"));
        panel7.add(keepWithoutAssertionsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        keepNondeterministicCheckBox = new JCheckBox();
        this.loadButtonText(keepNondeterministicCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_create_nondeterministic_tests"));
        panel7.add(keepNondeterministicCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextPane textPane4 = new JTextPane();
        textPane4.setEditable(false);
        textPane4.setFocusable(false);
        Font textPane4Font = this.deriveFont(null, -1, 11, textPane4.getFont());
        if (textPane4Font != null) textPane4.setFont(textPane4Font);
        textPane4.setForeground(new Color(-8355712));
        textPane4.setMargin(new Insets(1, 24, 0, 0));
        textPane4.setOpaque(false);
        textPane4.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("create_nondeterministic_tests_help_text"));
        panel7.add(textPane4, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 15), null));
        keepThrowingCheckBox = new JCheckBox();
        this.loadButtonText(keepThrowingCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_create_throwing_tests"));
        panel7.add(keepThrowingCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextPane textPane5 = new JTextPane();
        textPane5.setEditable(false);
        textPane5.setFocusable(false);
        Font textPane5Font = this.deriveFont(null, -1, 11, textPane5.getFont());
        if (textPane5Font != null) textPane5.setFont(textPane5Font);
        textPane5.setForeground(new Color(-8355712));
        textPane5.setMargin(new Insets(1, 24, 0, 0));
        textPane5.setOpaque(false);
        textPane5.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("create_throwing_tests_help_text"));
        panel7.add(textPane5, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 15), null));
        keepViolationsCheckBox = new JCheckBox();
        this.loadButtonText(keepViolationsCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_create_tests_with_violations"));
        panel7.add(keepViolationsCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextPane textPane6 = new JTextPane();
        textPane6.setEditable(false);
        textPane6.setFocusable(false);
        Font textPane6Font = this.deriveFont(null, -1, 11, textPane6.getFont());
        if (textPane6Font != null) textPane6.setFont(textPane6Font);
        textPane6.setForeground(new Color(-8355712));
        textPane6.setMargin(new Insets(1, 24, 0, 0));
        textPane6.setOpaque(false);
        textPane6.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("create_tests_with_violations_help_text"));
        panel7.add(textPane6, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 15), null));
        final JPanel panel8 = new JPanel();
        // Suppress warnings section, 3 rows by 2 columns: label and field at row 0, then hint at
        // row 1 and help at row 2, both in column 1.
        panel8.setLayout(new GridLayoutManager(3, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel1.add(panel8, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel8.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_annotate_suppress_warnings"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        suppressWarningsField = new JTextField();
        panel8.add(suppressWarningsField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label6 = new JLabel();
        this.loadLabelText(label6, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_annotate_suppress_warnings"));
        panel8.add(label6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        suppressWarningsHelpPane = new JTextPane();
        suppressWarningsHelpPane.setEditable(false);
        suppressWarningsHelpPane.setEnabled(true);
        Font suppressWarningsHelpPaneFont = this.deriveFont(null, -1, 11, suppressWarningsHelpPane.getFont());
        if (suppressWarningsHelpPaneFont != null) suppressWarningsHelpPane.setFont(suppressWarningsHelpPaneFont);
        suppressWarningsHelpPane.setForeground(new Color(-8355712));
        suppressWarningsHelpPane.setMargin(new Insets(0, 4, 0, 0));
        suppressWarningsHelpPane.setOpaque(false);
        suppressWarningsHelpPane.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("annotate_suppress_warnings_help_text"));
        panel8.add(suppressWarningsHelpPane, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        suppressWarningsHintLabel = new JLabel();
        suppressWarningsHintLabel.setText("");
        panel8.add(suppressWarningsHintLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel9 = new JPanel();
        // Sandbox section, 4 rows by 2 columns. Row 0 holds the intro text across both columns.
        // Row 1 holds the sandbox checkbox beside the troubleshooting pane. Row 2 holds the JNI
        // label and field, and row 3 the help.
        panel9.setLayout(new GridLayoutManager(4, 2, new Insets(5, 10, 10, 10), -1, -1));
        panel1.add(panel9, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel9.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_sandbox_options"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label7 = new JLabel();
        this.loadLabelText(label7, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_allowed_JNIs"));
        // Indent of 2 for the JNI label, one step deeper than the checkbox indents elsewhere.
        panel9.add(label7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
        allowedJNIsField = new JTextField();
        allowedJNIsField.setText("");
        panel9.add(allowedJNIsField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextPane textPane7 = new JTextPane();
        textPane7.setEditable(false);
        textPane7.setEnabled(true);
        textPane7.setFocusable(false);
        Font textPane7Font = this.deriveFont(null, -1, 11, textPane7.getFont());
        if (textPane7Font != null) textPane7.setFont(textPane7Font);
        textPane7.setForeground(new Color(-8355712));
        textPane7.setMargin(new Insets(0, 4, 0, 0));
        textPane7.setOpaque(false);
        textPane7.setRequestFocusEnabled(false);
        textPane7.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("allowed_JNIs_help_text"));
        textPane7.setVerifyInputWhenFocusTarget(false);
        panel9.add(textPane7, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        final JTextPane textPane8 = new JTextPane();
        textPane8.setEditable(false);
        textPane8.setFocusable(false);
        textPane8.setMargin(new Insets(0, 0, 10, 0));
        textPane8.setOpaque(false);
        textPane8.setRequestFocusEnabled(false);
        textPane8.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_sandbox_options"));
        panel9.add(textPane8, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 20), null));
        sandboxCheckBox = new JCheckBox();
        this.loadButtonText(sandboxCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_enable_sandboxing"));
        sandboxCheckBox.setToolTipText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_enable_sandboxing"));
        panel9.add(sandboxCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        troubleshootingPane = new JTextPane();
        // The content type has to be set before setText so that the placeholder, and later the
        // troubleshooting message, is parsed as HTML rather than shown as plain text.
        troubleshootingPane.setContentType("text/html");
        troubleshootingPane.setEditable(false);
        Font troubleshootingPaneFont = this.deriveFont(null, -1, 11, troubleshootingPane.getFont());
        if (troubleshootingPaneFont != null) troubleshootingPane.setFont(troubleshootingPaneFont);
        troubleshootingPane.setForeground(new Color(-8355712));
        troubleshootingPane.setMargin(new Insets(0, 4, 0, 0));
        troubleshootingPane.setOpaque(false);
        troubleshootingPane.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
        panel9.add(troubleshootingPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 40), null));
        final JPanel panel10 = new JPanel();
        // About tab. Row 0 holds the about pane across both columns and row 1 the statistics box.
        // Row 2 holds a vertical spacer that takes the spare height, so the content stays at the
        // top.
        panel10.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel10.setMinimumSize(new Dimension(-1, -1));
        panel10.setPreferredSize(new Dimension(-1, -1));
        tabbedPane1.addTab(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("preferences_tab_about"), panel10);
        aboutPane = new JTextPane();
        aboutPane.setContentType("text/html");
        aboutPane.setEditable(false);
        aboutPane.setFocusable(false);
        // A size of -1 keeps the current size, so this call only passes the font through
        // deriveFont's fallback lookup and UIResource wrapping.
        Font aboutPaneFont = this.deriveFont(null, -1, -1, aboutPane.getFont());
        if (aboutPaneFont != null) aboutPane.setFont(aboutPaneFont);
        aboutPane.setMargin(new Insets(10, 10, 10, 10));
        aboutPane.setOpaque(false);
        aboutPane.setRequestFocusEnabled(false);
        aboutPane.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
        aboutPane.setVerifyInputWhenFocusTarget(false);
        panel10.add(aboutPane, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 50), null));
        final Spacer spacer3 = new Spacer();
        panel10.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel11 = new JPanel();
        // Statistics box, 2 rows by 3 columns: the privacy notice at row 0 and the usage checkbox
        // at row 1, both spanning all three columns.
        panel11.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel11.setFocusable(false);
        panel11.setRequestFocusEnabled(false);
        panel11.setVerifyInputWhenFocusTarget(false);
        panel10.add(panel11, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel11.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("title_anonymized_statistics"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        collectUsageCheckBox = new JCheckBox();
        collectUsageCheckBox.setFocusable(true);
        collectUsageCheckBox.setRequestFocusEnabled(true);
        this.loadButtonText(collectUsageCheckBox, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("label_collect_usage_statistics"));
        panel11.add(collectUsageCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 1));
        privacyPane = new JTextPane();
        // HTML pane with no text set here; initialize supplies the formatted privacy notice.
        privacyPane.setContentType("text/html");
        privacyPane.setEditable(false);
        privacyPane.setFocusable(false);
        Font privacyPaneFont = this.deriveFont(null, -1, -1, privacyPane.getFont());
        if (privacyPaneFont != null) privacyPane.setFont(privacyPaneFont);
        privacyPane.setMargin(new Insets(10, 10, 10, 10));
        privacyPane.setOpaque(false);
        privacyPane.setRequestFocusEnabled(false);
        privacyPane.setVerifyInputWhenFocusTarget(false);
        panel11.add(privacyPane, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        // setLabelFor ties each label's mnemonic to its field, so pressing the mnemonic moves
        // focus into the field.
        label1.setLabelFor(classNameField);
        label2.setLabelFor(methodNameField);
        label5.setLabelFor(activeProfilesField);
        label6.setLabelFor(suppressWarningsField);
        label7.setLabelFor(allowedJNIsField);
    }

    /**
     * Builds a UI font of the given size from the current font; the requested font name is
     * only used when it can display letters and digits. The current style is always kept.
     */
    private static Font deriveFont(String fontName, int style, int size, Font currentFont) {
        // A null current font yields null; every caller checks for null and then keeps the
        // component's existing font.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            // A probe font at size 10 is used only to test glyph coverage of the requested name
            // and is then discarded.
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // A negative size means keep the current size: size 11 on a 13-point font gives 11, and
        // size -1 gives 13. The style argument is never read.
        Font font = new Font(resultName, currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        // A missing os.name property falls back to "" and counts as not Mac.
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        // On Mac, a plain Font of the same family, style and size is built. Elsewhere,
        // StyleContext.getFont supplies it from Swing's style-context font lookup.
        Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        // FontUIResource marks the font as look-and-feel supplied, so a later look-and-feel update
        // may replace it; a font that is already a FontUIResource is returned as is.
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

    /**
     * Sets the label text; the character after the first single '&' becomes the mnemonic.
     */
    private static void loadLabelText(JLabel label, String text) {
        // Example: "A&&B&c" is shown as "A&Bc" with mnemonic 'c' at index 3. A double "&&" yields
        // one literal '&', and only the first single '&' sets the mnemonic; later single markers
        // are just dropped.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A trailing '&' ends the loop without being appended, so "Save&" shows "Save"
                // with no mnemonic.
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is the length of the stripped output so far, so it points at the
                    // mnemonic character in the displayed text, not in the raw bundle text.
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        label.setText(result.toString());
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Sets the button text; the character after the first single '&' becomes the mnemonic.
     */
    private static void loadButtonText(AbstractButton button, String text) {
        // Same parsing as loadLabelText: "A&&B&c" becomes "A&Bc" with 'c' at index 3. The only
        // difference is that the mnemonic goes to a button, so the key activates the button rather
        // than focusing a labelled field.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        button.setText(result.toString());
        if (haveMnemonic) {
            // setMnemonic(char) maps a lowercase letter to its uppercase key code, so 'c' and 'C'
            // select the same key.
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * The static validate serves the preferences panel. Instances instead wrap one project's
     * CodeStyleManager for reformatting PSI elements. The two parts share no state.
     */
    public static class NameTemplateValidator {
        /**
         * Empty text is rejected before NameTemplate.parse runs. Returns true only when parse
         * throws no BaseException; other exceptions propagate. The label is updated on every call
         * and cleared on success.
         */
        public static boolean validate(TemplateType kind, JTextField field, JLabel label) {
            final String template = field.getText();
            // Only the zero-length string is caught here; whitespace-only text goes on to
            // NameTemplate.parse.
            if (template.isEmpty()) {
                label.setIcon(AllIcons.General.Error);
                label.setText(Messages2.EMPTY_NAME_TEMPLATE);
                return false;
            }
            try {
                // The parse result is discarded; only whether parse throws matters.
                NameTemplate.parse(template, kind);
                label.setIcon(null);
                label.setText("");
                return true;
            } catch (BaseException e) {
                label.setIcon(AllIcons.General.Error);
                // The exception's message is rendered with formatPluginDetailHtml and shown next
                // to the error icon.
                label.setText(ExceptionFormatter.getInstance().formatPluginDetailHtml(e.getBaseMessage()));
                return false;
            }
        }

        /**
         * Looked up once per project in the constructor and reused for every reformat call.
         */
        private final CodeStyleManager codeStyleManager;

        public NameTemplateValidator(final Project project) {
            codeStyleManager = CodeStyleManager.getInstance(project);
        }

        /**
         * Delegates to CodeStyleManager.reformat, which rewrites the element according to the
         * project's code style; since this changes PSI, IntelliJ expects the caller to hold write
         * access.
         */
        public void reformat(PsiElement newExpr) {
            codeStyleManager.reformat(newExpr);
        }
    }

    /**
     * Update the label that shows how the Active Profiles will be interpreted.
     */
    public static class ActiveProfilesHintUpdater implements RunPolicy {
        /**
         * Splits the text with splitCommaList. A non-empty result is joined by quoteJoin into
         * ACTIVE_PROFILES_HINT's placeholder, and an empty result shows the empty-profile hint.
         */
        public static void updateHint(final JTextField textField, final JLabel hintLabel) {
            final String activeProfiles = textField.getText();
            final List<String> profileList =
                    com.zalviren.cover.driver.service.DefaultTestWriter.splitCommaList(activeProfiles);
            if (!profileList.isEmpty()) {
                final String profileNames = com.zalviren.cover.driver.service.DefaultTestWriter.quoteJoin(profileList);
                hintLabel.setText(MessageFormat.format(Messages2.ACTIVE_PROFILES_HINT, profileNames));
            } else {
                hintLabel.setText(Messages2.ACTIVE_PROFILES_EMPTY_HINT);
            }
        }

        @Override
        public boolean canRun(TargetResolver resolver, CoverRunConfiguration ignored) {
            if (resolver != null) {
                return resolver.getProject().isPresent() && resolver.getModule().isPresent();
            }
            return true;
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        @Override
        public Notification createNotification(TargetResolver resolver, CoverRunConfiguration ignored) {
            return new Notification(Messages2.NOTIFICATION_GROUP_ID,
                    Messages2.MISSING_MODULE_TITLE,
                    Messages2.MISSING_MODULE_CONTENT,
                    NotificationType.ERROR
            );
        }

        @Override
        public void reportTo(final AnalyticsSink sink) {
            // Records a failure analytics message built from one key/value pair, with "Failure" as
            // the key and the missing-module text as the value.
            sink.record(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.write-tests-failure",
                    new String[]{"Failure", Messages2.MISSING_MODULE_FAILURE}));
        }
    }

    /**
     * Update the label that shows which warnings will be suppressed per method.
     */
    public static class SuppressWarningsHintUpdater implements RunPolicy {
        /**
         * Methods checked by canRun. The list must not be null, because canRun calls isEmpty
         * without a null check.
         */
        private final List<Member> testMethods;
        /**
         * Set only by createNotification. reportTo passes whatever this holds, so it expects
         * createNotification to have run first.
         */
        private BaseMessage message;

        /**
         * Splits the text with splitCommaList and picks the message by count. For example, two
         * entries give SUPPRESS_WARNINGS_MULTIPLE_HINT with both quote-joined, one entry gives
         * SUPPRESS_WARNINGS_SINGLE_HINT, and none gives the empty hint.
         */
        public static void updateHint(final JTextField textField, final JLabel hintLabel) {
            final String suppressWarnings = textField.getText();
            final List<String> warnings =
                    DefaultTestWriter.splitCommaList(suppressWarnings);
            if (warnings.size() > 1) {
                hintLabel.setText(MessageFormat.format(Messages2.SUPPRESS_WARNINGS_MULTIPLE_HINT, DefaultTestWriter.quoteJoin(warnings)));
            } else if (warnings.size() == 1) {
                hintLabel.setText(MessageFormat.format(Messages2.SUPPRESS_WARNINGS_SINGLE_HINT, DefaultTestWriter.quoteJoin(warnings)));
            } else {
                hintLabel.setText(Messages2.SUPPRESS_WARNINGS_EMPTY_HINT);
            }
        }

        public SuppressWarningsHintUpdater(List<Member> testMethods) {
            this.testMethods = testMethods;
        }

        @Override
        public boolean canRun(@Nullable TargetResolver target, CoverRunConfiguration configuration) {
            if (!testMethods.isEmpty()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        @Override
        public Notification createNotification(@Nullable TargetResolver target, CoverRunConfiguration configuration) {
            message = new NoMethodsToTestMessage();
            throw new BaseException(message);
        }

        @Override
        public void reportTo(final AnalyticsSink sink) {
            sink.record(GeneratorUtils.failureMessage(message));
        }
    }
}
