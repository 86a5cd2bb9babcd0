/*
 * Builds a Swing panel that reports a license's state from a LicenseContext. The constructor first
 * calls $$$setupUI$$$, which lays out a twelve-row, two-column grid of captions and value labels
 * with "--" placeholders and bundled texts. It then fills in the feature icons, the product name,
 * the key, the owner and the usage line. An ABSENT status stops after the icons with a fixed
 * message. INVALID and EXPIRED put a notice in the usage row, and VALID shows either counters or
 * an offline message. Offline mode, read from the acknowledgements map, changes the upgrade text,
 * the product name and the usage line.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.license.limit.ConsumptionLimit;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.links.ProjectHyperlinkListener;
import com.intellij.openapi.util.IconLoader;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.StartupUiUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

class LicenseStatusPanel {

    /**
     * Public so callers can embed the panel; it is created in $$$setupUI$$$, so it exists only
     * once the constructor has run.
     */
    public JPanel rootPanel;
    private JLabel licenseNameLabel;
    private JLabel licenseKeyLabel;
    private JLabel registeredToLabel;
    private JLabel usageCounterLabel;
    private JLabel batchModeLabel;
    private JLabel pluginAvailableLabel;
    private JLabel cliAvailableLabel;
    private JLabel jsonReportsLabel;
    private JLabel allowMultipleClassesLabel;
    private JTextPane upgradeRequestPane;

    /**
     * The four icon paths are resolved through this class's own class loader by the two icon
     * fields below.
     */
    private static String noDarkIconPath = "icons/feature_no_dark.svg";
    private static String noLightIconPath = "icons/feature_no_light.svg";
    private static String yesDarkIconPath = "icons/feature_yes_dark.svg";
    private static String yesLightIconPath = "icons/feature_yes_light.svg";
    /**
     * Picked once, when the class initializes, according to whether the Darcula theme is active at
     * that moment; panels built after a theme change still get the icon chosen then.
     */
    private static Icon yesIcon = IconLoader.findIcon(
        StartupUiUtil.isUnderDarcula() ? yesDarkIconPath : yesLightIconPath, LicenseStatusPanel.class.getClassLoader());
    private static Icon noIcon = IconLoader.findIcon(StartupUiUtil.isUnderDarcula() ? noDarkIconPath : noLightIconPath,
        LicenseStatusPanel.class.getClassLoader());

    /**
     * $$$setupUI$$$ must run first, because every label and the text pane stay null until it
     * creates them.
     */
    public LicenseStatusPanel(LicenseContext context) {
        $$$setupUI$$$();
        // Boolean.TRUE.equals treats a missing OFFLINE_MODE entry as false; when the entry is
        // true, the HTML loaded from the bundle during setup is replaced.
        if (Boolean.TRUE.equals(context.acknowledgements.get(LicenseFeature2.OFFLINE_MODE))) {
            upgradeRequestPane.setText(Messages2.UPGRADE_REQUEST_HTML_OFFLINE_MODE);
        }
        // Hyperlink handling is installed after the pane's text is final.
        ProjectHyperlinkListener.install(upgradeRequestPane, null);
        TestGenerationSupport.applyDarculaStyle(upgradeRequestPane);

        // The icons are set before the ABSENT check, so a panel with no license still shows a yes
        // or no mark on every feature row.
        setFeatureIcon(context, LicenseFeature2.PLUGIN_AVAILABLE, this.pluginAvailableLabel);
        setFeatureIcon(context, LicenseFeature2.PLUGIN_ALLOW_MULTIPLE_CLASSES, this.allowMultipleClassesLabel);
        setFeatureIcon(context, LicenseFeature2.CLI_AVAILABLE, this.cliAvailableLabel);
        setFeatureIcon(context, LicenseFeature2.BATCH_MODE, this.batchModeLabel);
        setFeatureIcon(context, LicenseFeature2.JSON_REPORTS, this.jsonReportsLabel);
        // the JSON reports feature is always hidden
        this.jsonReportsLabel.setVisible(false);

        // Returning here leaves key, registered-to and usage at their "--" placeholders, and
        // context.product is never read on this path.
        if (LicenseStatus.ABSENT == context.licenseStatus) {
            this.licenseNameLabel.setText("There is no license linked to your product");
            return;
        }

        // Every status other than ABSENT needs a non-null context.product from this point on.
        String productName = context.product.getLabel();
        if (Boolean.TRUE.equals(context.acknowledgements.get(LicenseFeature2.OFFLINE_MODE))) {
            productName = productName + ' ' + Messages2.OFFLINE_MODE_SUFFIX;
        }

        this.licenseNameLabel.setText(productName);
        this.licenseKeyLabel.setText(context.product.getKey());
        // The owner is followed by the edition in angle brackets, so an owner o with an edition e
        // shows as "o <e>".
        this.registeredToLabel.setText(MessageFormat.format("{0} <{1}>", context.product.getOwner(),
            context.product.getEdition()));

        // INVALID and EXPIRED return straight after writing their notice. VALID goes on to the
        // counter. Any other status leaves the usage row at "--".
        switch (context.licenseStatus) {
            case INVALID:
                this.usageCounterLabel.setText("This license is currently invalid");
                return;

            case EXPIRED:
                this.usageCounterLabel.setText("This license has expired");
                return;

            case VALID:
                assert context.licenseStatus == LicenseStatus.VALID :
                    String.format("Expected valid license state but got %s", context.licenseStatus.toString());

                // When offline, a fixed message takes the place of the counters. When online with
                // null settings, neither branch runs and the usage row keeps "--".
                if (Boolean.TRUE.equals(context.acknowledgements.get(LicenseFeature2.OFFLINE_MODE))) {
                    this.usageCounterLabel.setText(Messages2.USAGE_COUNTER_VALID_OFFLINE);
                } else if (context.settings != null) {
                    // getType() must return a ConsumptionLimit, or this cast throws
                    // ClassCastException.
                    ConsumptionLimit usage = (ConsumptionLimit) context.settings.getType();
                    // The arguments are the used amount, the budget and the reset time, formatted
                    // in the system default time zone with MEDIUM style, and they fill the bundle
                    // pattern in that order.
                    this.usageCounterLabel.setText(MessageFormat.format(
                        Messages2.USAGE_COUNTER_VALID,
                        usage.getUsed(),
                        usage.getBudget(),
                        usage.formatResetTime(ZoneId.systemDefault(),
                        FormatStyle.MEDIUM)));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only an acknowledgement that is the Boolean.TRUE instance gets the yes icon; a missing entry
     * (null) or FALSE gets the no icon.
     */
    private static void setFeatureIcon(LicenseContext context, LicenseFeature2 feature, JLabel licenseFeatureName) {
        Boolean valueOrNull = context.acknowledgements.get(feature);
        if (Boolean.TRUE == valueOrNull) {
            licenseFeatureName.setIcon(yesIcon);
        } else {
            licenseFeatureName.setIcon(noIcon);
        }
    }

    /**
     * Builds the components and the grid layout of the panel.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        // Twelve rows and two columns with 15-pixel insets, the default horizontal gap and an
        // 8-pixel vertical gap. Column 0 holds the bold captions for rows 0 to 4. Column 1 holds
        // name, key, registered-to and usage in rows 0 to 3, the plugin title in row 4, and the
        // plugin features in rows 5 and 6. It also holds the CLI title in row 7, the CLI, batch
        // and JSON rows in 8 to 10, and the upgrade pane in row 11.
        rootPanel.setLayout(new GridLayoutManager(12, 2, new Insets(15, 15, 15, 15), -1, 8, false, false));
        registeredToLabel = new JLabel();
        registeredToLabel.setText("--");
        // The preferred size of 150 by -1 asks for 150 pixels of width and leaves the height to
        // the label; the value labels in rows 0 to 2 share this setting.
        rootPanel.add(registeredToLabel, new GridConstraints(2, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, new Dimension(150, -1), null));
        licenseKeyLabel = new JLabel();
        licenseKeyLabel.setText("--");
        rootPanel.add(licenseKeyLabel, new GridConstraints(1, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, new Dimension(150, -1), null));
        licenseNameLabel = new JLabel();
        licenseNameLabel.setText("--");
        rootPanel.add(licenseNameLabel, new GridConstraints(0, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, new Dimension(150, -1), null));
        final JLabel label1 = new JLabel();
        {
            // A null name and a size of -1 keep the current family and size, and only the style
            // changes, to bold; a null result leaves the default font in place.
            final Font customFont = $$$getFont$$$(null, Font.BOLD, -1, label1.getFont());
            if (customFont != null) {
                label1.setFont(customFont);
            }
            // The caption comes from the plugin's messages bundle, and any '&' in it marks the
            // mnemonic; a missing key makes getString throw MissingResourceException.
            setLabelTextWithMnemonic(label1, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_label_type"));
        }
        rootPanel.add(label1, new GridConstraints(0, 0, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        final JLabel label2 = new JLabel();
        {
            final Font customFont = $$$getFont$$$(null, Font.BOLD, -1, label2.getFont());
            if (customFont != null) {
                label2.setFont(customFont);
            }
            setLabelTextWithMnemonic(label2, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_label_key"));
        }
        rootPanel.add(label2, new GridConstraints(1, 0, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        final JLabel label3 = new JLabel();
        {
            final Font customFont = $$$getFont$$$(null, Font.BOLD, -1, label3.getFont());
            if (customFont != null) {
                label3.setFont(customFont);
            }
            setLabelTextWithMnemonic(label3, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_label_registered_to"));
        }
        rootPanel.add(label3, new GridConstraints(2, 0, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        pluginAvailableLabel = new JLabel();
        setLabelTextWithMnemonic(pluginAvailableLabel, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_plugin_available"));
        // The trailing 1 is the GridConstraints indent, which sets the feature rows one step in
        // under their title rows.
        rootPanel.add(pluginAvailableLabel, new GridConstraints(5, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null, 1));
        upgradeRequestPane = new JTextPane();
        // Swing renders the pane as HTML; it is read-only and transparent, so it looks like a
        // label that can hold links.
        upgradeRequestPane.setContentType("text/html");
        upgradeRequestPane.setEditable(false);
        upgradeRequestPane.setOpaque(false);
        upgradeRequestPane.setText(ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_upgrade_request_html"));
        // This property makes the HTML use the component's own font and foreground rather than the
        // HTML defaults, so the pane matches the labels around it.
        upgradeRequestPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        // Row 11 is the only one whose vertical policy is WANT_GROW, so spare height goes to the
        // upgrade pane.
        rootPanel.add(upgradeRequestPane, new GridConstraints(11, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_WANT_GROW,
            null, null, null));
        final JLabel label4 = new JLabel();
        {
            final Font customFont = $$$getFont$$$(null, Font.BOLD, -1, label4.getFont());
            if (customFont != null) {
                label4.setFont(customFont);
            }
            setLabelTextWithMnemonic(label4, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_label_usage_counter"));
        }
        rootPanel.add(label4, new GridConstraints(3, 0, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        usageCounterLabel = new JLabel();
        usageCounterLabel.setEnabled(true);
        usageCounterLabel.setText("--");
        usageCounterLabel.setVisible(true);
        // Unlike the other value labels, the usage label is centered and fills both directions, so
        // a long counter text can use the whole cell.
        rootPanel.add(usageCounterLabel, new GridConstraints(3, 1, 1, 1,
            GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        jsonReportsLabel = new JLabel();
        setLabelTextWithMnemonic(jsonReportsLabel, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_json_reports"));
        // Row 10 is laid out like the other features, but the constructor always hides this label
        // afterwards.
        rootPanel.add(jsonReportsLabel, new GridConstraints(10, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null, 1));
        final JLabel label5 = new JLabel();
        {
            // A style of -1 keeps the current style, so the two group titles stay plain; the call
            // only rebuilds the same font as a FontUIResource.
            final Font customFont = $$$getFont$$$(null, -1, -1, label5.getFont());
            if (customFont != null) {
                label5.setFont(customFont);
            }
            setLabelTextWithMnemonic(label5, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_cli_title"));
        }
        rootPanel.add(label5, new GridConstraints(7, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        final JLabel label6 = new JLabel();
        {
            final Font customFont = $$$getFont$$$(null, -1, -1, label6.getFont());
            if (customFont != null) {
                label6.setFont(customFont);
            }
            setLabelTextWithMnemonic(label6, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_plugin_title"));
        }
        rootPanel.add(label6, new GridConstraints(4, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        final JLabel label7 = new JLabel();
        {
            final Font customFont = $$$getFont$$$(null, Font.BOLD, -1, label7.getFont());
            if (customFont != null) {
                label7.setFont(customFont);
            }
            setLabelTextWithMnemonic(label7, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_label_feature_list"));
        }
        rootPanel.add(label7, new GridConstraints(4, 0, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));
        batchModeLabel = new JLabel();
        setLabelTextWithMnemonic(batchModeLabel, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_batch_mode"));
        rootPanel.add(batchModeLabel, new GridConstraints(9, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null, 1));
        allowMultipleClassesLabel = new JLabel();
        setLabelTextWithMnemonic(allowMultipleClassesLabel, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_plugin_allow_multiple_classes"));
        rootPanel.add(allowMultipleClassesLabel, new GridConstraints(6, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null, 1));
        cliAvailableLabel = new JLabel();
        setLabelTextWithMnemonic(cliAvailableLabel, ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages").getString("license_status_feature_cli_available"));
        rootPanel.add(cliAvailableLabel, new GridConstraints(8, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null, 1));
        // Only the four captions in rows 0 to 3 are tied to their value labels; the feature-list
        // caption and the group titles are not.
        label1.setLabelFor(licenseNameLabel);
        label2.setLabelFor(licenseKeyLabel);
        label3.setLabelFor(registeredToLabel);
        label4.setLabelFor(usageCounterLabel);
    }

    /**
     * @noinspection ALL
     */
    private static Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        // A null current font gives null, and every caller checks for that before calling setFont.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            // A requested font name is used only if a test font with that name can display both
            // 'a' and '1'; otherwise the current font's name is kept. Every call in this class
            // passes null, so the current name is always used.
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // Negative style or size values mean that the current font's style or size is kept.
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        // On macOS a plain Font is built from the family, style and size; on other systems a
        // StyleContext supplies the font.
        Font fontWithFallback = isMac
                ? new Font(font.getFamily(), font.getStyle(), font.getSize())
                : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        // Wrapping the font as a FontUIResource marks it as a look-and-feel default, so a later UI
        // update may replace it like any other default font.
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

    /**
     * Set label's text, setting it's mnemonic as well. A character in the label's text preceded by an
     * ampersand (&amp;) is interpreted as a keyboard mnemonic. The mnemonic is set to the character
     * after the ampersand. To display an ampersand without setting a mnemonic, use two ampersands (&amp;&amp;).
     */
    private static void setLabelTextWithMnemonic(JLabel label, String text) {
        StringBuffer newText = new StringBuffer();
        boolean isMnemonicSet = false;
        char mnemonic = 0;
        int mnemonicIndex = -1;
        int i = 0;
        // One pass copies every character except the '&' markers. For example, "Li&cense" gives
        // the text "License" with mnemonic 'c' at index 2, and "A&&B" gives "A&B" with no
        // mnemonic. A trailing lone '&' is dropped.
        while (i < text.length()) {
            char current = text.charAt(i);
            if (current == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                // Only the first single '&' sets the mnemonic. A later single '&' is still
                // removed, but the character after it is copied as plain text.
                if (!isMnemonicSet && (text.charAt(i) != '&')) {
                    isMnemonicSet = true;
                    mnemonic = text.charAt(i);
                    // The index is measured in the stripped output rather than the input, so it
                    // lines up with the text the label actually shows.
                    mnemonicIndex = newText.length();
                }
            }
            newText.append(text.charAt(i));
            i++;
        }

        label.setText(newText.toString());
        if (isMnemonicSet) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

}
