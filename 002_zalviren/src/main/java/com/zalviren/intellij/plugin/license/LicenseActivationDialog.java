/*
 * Shows a project-modal dialog where the user enters a license key, an optional email and an
 * offline flag, then either activates a paid license or chooses the community edition. The
 * constructor builds the Swing layout, wires the listeners and loads any stored key through a
 * progress task, and only then calls init. Both buttons pass the key, email and offline choice to
 * an activation task. Its callbacks either report the resulting status or show offline
 * instructions. The shared licenseStatus field drives doValidate: fetching or activating sets it,
 * while each key event resets it to ABSENT, and the dialog's open and cancel events go to
 * analytics.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.links.ProjectHyperlinkListener;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.IconLoader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

class LicenseActivationDialog extends DialogWrapper {
	/**
	 * Accepts only letters, digits and hyphens, and because of the star it also accepts the empty
	 * string, so "ABCD-1234" and "" enable the activate button while "AB CD" or "AB.CD" disable
	 * it.
	 */
	private static Pattern licenseKeyPattern = Pattern.compile("^[a-zA-Z0-9-]*$");    // formatter prevents punctuation, etc. but they can be pasted in so we need to check for them too

	private static final String BUNDLE = "com/zalviren/intellij/plugin/i18n/messages";

	/**
	 * Tells the activation task whether the user asked to activate a paid key or to continue with
	 * the community edition; each button passes one of these constants.
	 */
	public enum ActivationChoice {
		PAID_LICENSE,
		COMMUNITY_EDITION,
	}

	private JPanel panel;
	private JFormattedTextField keyField;
	private JButton activateButton;
	private JButton communityButton;
	private JLabel logoLabel;
	private JTextPane headerPane;
	private JCheckBox offlineCheckBox;
	private JTextField emailField;
	private JTextPane privacyPane;

	private final ProgressManager progressManager;
	private final Project project;

	/**
	 * Last known status of the key: ABSENT until the fetch callback or an activation result
	 * replaces it, reset to ABSENT on every key event, and read by doValidate to choose which
	 * error to show.
	 */
	private LicenseStatus licenseStatus;

	/**
	 * Taken from the application telemetry service; it records the open and cancel events and is
	 * handed to the activation task.
	 */
	private AnalyticsSink analytics;

	LicenseActivationDialog(Project project) {
		super(project, null, true, IdeModalityType.PROJECT, false);

		// Must run first, because every component field used below is created there and would
		// otherwise still be null.
		setupUi();

		progressManager = ProgressManager.getInstance();
		// Starting as ABSENT means doValidate reports no error before any status is known.
		licenseStatus = LicenseStatus.ABSENT;

		TelemetryService telemetryService = (TelemetryService) ApplicationManager.getApplication().getService(TelemetryService.class);
		analytics = telemetryService.getAnalytics();
		this.project = project;

		new ErrorNotifier(project);

		// Both buttons run the same activation path and differ only in the choice they pass on.
		activateButton.addActionListener(event -> startActivation(ActivationChoice.PAID_LICENSE));
		communityButton.addActionListener(event -> startActivation(ActivationChoice.COMMUNITY_EDITION));


		logoLabel.setIcon(IconLoader.findIcon("/icons/diffblueLogomark.svg", LicenseActivationDialog.class.getClassLoader()));

		keyField.setFormatterFactory(new LicenseKeyFormatterFactory());

		// default text for email field if needed
		emailField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent focusEvent) {
				super.focusGained(focusEvent);
				// Clears the field on focus only while it still holds the placeholder, so text the
				// user typed is kept.
				if (emailField.getText().equals(Messages2.EMAIL_PLACEHOLDER)) {
					emailField.setText("");
				}
			}

			@Override
			public void focusLost(final FocusEvent focusEvent) {
				super.focusLost(focusEvent);
				// Puts the placeholder back when the user leaves the field empty; startActivation
				// later turns this placeholder back into an empty email.
				if (emailField.getText().isEmpty()) {
					emailField.setText(Messages2.EMAIL_PLACEHOLDER);
				}
			}
		});

		// Both HTML panes get the hyperlink listener so links in their bundle text respond to
		// clicks, and both get the dark theme styling.
		ProjectHyperlinkListener.install(headerPane, project);
		TestGenerationSupport.applyDarculaStyle(headerPane);
		ProjectHyperlinkListener.install(privacyPane, project);
		TestGenerationSupport.applyDarculaStyle(privacyPane);
		setResizable(false);

		final JRootPane rootPane = getRootPane();
		// The default button is set only when a root pane exists, so Enter triggers activation
		// once that button is enabled.
		if (rootPane != null) {
			rootPane.setDefaultButton(activateButton);
		}

		String key = null;
		try {
			// Loads any stored key synchronously through the progress manager; the task may also
			// report a status through the callback, which then sets licenseStatus before the
			// dialog is shown.
			key = progressManager.run(new FetchLicenseKeyTask(project, status -> setLicenseStatus(status)));
		} catch (Throwable throwable) {
			ExceptionReporter.reportError(project, Messages2.LICENSE_KEY_LOAD_ERROR, throwable);
		}

		// Prefills the field only when a key was found; the activate button, created disabled in
		// setupUi, stays disabled until a key event runs validateKey.
		if (key != null) {
			keyField.setValue(key);
		}

		// Each key event checks the text against the pattern again and clears any earlier server
		// status.
		keyField.addKeyListener(new RunnableKeyAdapter(() -> validateKey()));

		// Comes last because DialogWrapper's init asks createCenterPanel for the panel built by
		// setupUi.
		init();    // register handlers
	}

	/**
	 * Builds the Swing components of the dialog.
	 */
	private void setupUi() {
		// The outer panel is held at 550 by 500 by giving it the same minimum, preferred and
		// maximum size; its single column stacks logo, title, HTML header, key field and controls
		// panel in rows 0 to 4.
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setAlignmentX(1.0F);
		panel.setAlignmentY(1.0F);
		panel.setInheritsPopupMenu(true);
		panel.setMaximumSize(new Dimension(550, 500));
		panel.setMinimumSize(new Dimension(550, 500));
		panel.setPreferredSize(new Dimension(550, 500));

		logoLabel = new JLabel();
		logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		logoLabel.setText(" ");
		GridBagConstraints logoConstraints = new GridBagConstraints();
		logoConstraints.gridx = 0;
		logoConstraints.gridy = 0;
		logoConstraints.fill = GridBagConstraints.HORIZONTAL;
		logoConstraints.insets = new Insets(0, 0, 15, 0);
		panel.add(logoLabel, logoConstraints);

		JLabel titleLabel = new JLabel();
		// With a null name and negative size the label keeps its own font name, style and size,
		// re-created through deriveFont; null comes back only when the label has no font, and the
		// default is then left alone.
		Font titleFont = deriveFont(null, -1, -1, titleLabel.getFont());
		if (titleFont != null) {
			titleLabel.setFont(titleFont);
		}
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		setLabelTextWithMnemonic(titleLabel, ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_title"));
		GridBagConstraints titleConstraints = new GridBagConstraints();
		titleConstraints.gridx = 0;
		titleConstraints.gridy = 1;
		titleConstraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(titleLabel, titleConstraints);

		headerPane = new JTextPane();
		headerPane.setContentType("text/html");
		headerPane.setEditable(false);
		headerPane.setOpaque(false);
		headerPane.setPreferredSize(new Dimension(420, 120));
		headerPane.setText(ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_text"));
		headerPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		GridBagConstraints headerConstraints = new GridBagConstraints();
		headerConstraints.gridx = 0;
		headerConstraints.gridy = 2;
		headerConstraints.fill = GridBagConstraints.BOTH;
		headerConstraints.insets = new Insets(0, 0, 30, 0);
		panel.add(headerPane, headerConstraints);

		keyField = new JFormattedTextField();
		// A size of 20 enlarges the key text: a 13 point source font becomes a 20 point font with
		// the same name and style.
		Font keyFont = deriveFont(null, -1, 20, keyField.getFont());
		if (keyFont != null) {
			keyField.setFont(keyFont);
		}
		keyField.setHorizontalAlignment(SwingConstants.CENTER);
		keyField.setPreferredSize(new Dimension(49, 45));
		GridBagConstraints keyConstraints = new GridBagConstraints();
		keyConstraints.gridx = 0;
		keyConstraints.gridy = 3;
		keyConstraints.fill = GridBagConstraints.HORIZONTAL;
		keyConstraints.insets = new Insets(0, 0, 10, 0);
		panel.add(keyField, keyConstraints);

		// Nested grid with the activate button and offline checkbox on row 0, the two separators
		// around the "or" label on row 1, the email field across four columns on row 2, and the
		// community button beside the privacy pane on row 3.
		JPanel controlsPanel = new JPanel();
		controlsPanel.setLayout(new GridBagLayout());
		GridBagConstraints controlsConstraints = new GridBagConstraints();
		controlsConstraints.gridx = 0;
		controlsConstraints.gridy = 4;
		controlsConstraints.fill = GridBagConstraints.BOTH;
		panel.add(controlsPanel, controlsConstraints);

		activateButton = new JButton();
		activateButton.setAlignmentY(0.0F);
		// Stays disabled until validateKey finds the whole key text matching the pattern.
		activateButton.setEnabled(false);
		activateButton.setHorizontalAlignment(SwingConstants.CENTER);
		activateButton.setPreferredSize(new Dimension(220, 38));
		setButtonTextWithMnemonic(activateButton, ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_activate"));
		GridBagConstraints activateConstraints = new GridBagConstraints();
		activateConstraints.gridx = 0;
		activateConstraints.gridy = 0;
		activateConstraints.fill = GridBagConstraints.BOTH;
		activateConstraints.insets = new Insets(0, 0, 10, 10);
		controlsPanel.add(activateButton, activateConstraints);

		emailField = new JTextField();
		emailField.setEditable(true);
		Font emailFont = deriveFont(null, -1, -1, emailField.getFont());
		if (emailFont != null) {
			emailField.setFont(emailFont);
		}
		emailField.setHorizontalAlignment(SwingConstants.CENTER);
		emailField.setPreferredSize(new Dimension(450, 45));
		emailField.setText(ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_email"));
		emailField.setToolTipText(ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_email"));
		GridBagConstraints emailConstraints = new GridBagConstraints();
		emailConstraints.gridx = 0;
		emailConstraints.gridy = 2;
		emailConstraints.gridwidth = 4;
		emailConstraints.weightx = 1.0;
		emailConstraints.fill = GridBagConstraints.HORIZONTAL;
		emailConstraints.insets = new Insets(10, 0, 10, 0);
		controlsPanel.add(emailField, emailConstraints);

		offlineCheckBox = new JCheckBox();
		offlineCheckBox.setText("Activate Offline");
		GridBagConstraints offlineConstraints = new GridBagConstraints();
		offlineConstraints.gridx = 2;
		offlineConstraints.gridy = 0;
		offlineConstraints.gridwidth = 2;
		offlineConstraints.weighty = 1.0;
		offlineConstraints.fill = GridBagConstraints.VERTICAL;
		offlineConstraints.insets = new Insets(0, 0, 10, 0);
		controlsPanel.add(offlineCheckBox, offlineConstraints);

		JLabel orLabel = new JLabel();
		orLabel.setText("or");
		GridBagConstraints orConstraints = new GridBagConstraints();
		orConstraints.gridx = 1;
		orConstraints.gridy = 1;
		controlsPanel.add(orLabel, orConstraints);

		JSeparator rightSeparator = new JSeparator();
		GridBagConstraints rightSeparatorConstraints = new GridBagConstraints();
		rightSeparatorConstraints.gridx = 2;
		rightSeparatorConstraints.gridy = 1;
		rightSeparatorConstraints.gridwidth = 2;
		rightSeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		controlsPanel.add(rightSeparator, rightSeparatorConstraints);

		JSeparator leftSeparator = new JSeparator();
		GridBagConstraints leftSeparatorConstraints = new GridBagConstraints();
		leftSeparatorConstraints.gridx = 0;
		leftSeparatorConstraints.gridy = 1;
		leftSeparatorConstraints.weighty = 2.0;
		leftSeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		controlsPanel.add(leftSeparator, leftSeparatorConstraints);

		privacyPane = new JTextPane();
		privacyPane.setContentType("text/html");
		privacyPane.setEditable(false);
		Font privacyFont = deriveFont(null, -1, -1, privacyPane.getFont());
		if (privacyFont != null) {
			privacyPane.setFont(privacyFont);
		}
		privacyPane.setOpaque(false);
		privacyPane.setPreferredSize(new Dimension(100, 20));
		privacyPane.setText(ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_privacy_policy"));
		privacyPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		GridBagConstraints privacyConstraints = new GridBagConstraints();
		privacyConstraints.gridx = 3;
		privacyConstraints.gridy = 3;
		controlsPanel.add(privacyPane, privacyConstraints);

		communityButton = new JButton();
		communityButton.setPreferredSize(new Dimension(300, 38));
		setButtonTextWithMnemonic(communityButton, ResourceBundle.getBundle(BUNDLE).getString("label_license_activation_use_community"));
		GridBagConstraints communityConstraints = new GridBagConstraints();
		communityConstraints.gridx = 0;
		communityConstraints.gridy = 3;
		communityConstraints.gridwidth = 3;
		communityConstraints.weightx = 1.0;
		communityConstraints.anchor = GridBagConstraints.WEST;
		controlsPanel.add(communityButton, communityConstraints);
	}

	/**
	 * Create the main configuration UI panel for the pane
	 */
	@Nullable
	@Override
	protected JComponent createCenterPanel() {
		return panel;      // the built SWING dialog
	}


	/**
	 * Maps the stored status to an error shown next to the key field: INVALID and EXPIRED give
	 * their messages, while VALID, ABSENT and any other status return null, which means no error.
	 */
	@Nullable
	@Override
	protected ValidationInfo doValidate() {
		String key = null;

		switch (licenseStatus) {
			case VALID:
				break;      // no validation required
			case INVALID:
				key = Messages2.INVALID_LICENSE_KEY;
				break;
			case EXPIRED:
				key = Messages2.EXPIRED_LICENSE_KEY;
				break;

			case ABSENT:
				// no license specific validation available
			default:
				break;
		}

		return key == null ? null : new ValidationInfo(key, keyField);
	}

	@Override
	protected boolean postponeValidation() {

		return false;      // validate immediately
	}


	/**
	 * Resets the status to ABSENT so an earlier server error disappears once the key is edited,
	 * then enables activation only if the whole text matches the pattern, which an empty field
	 * also does.
	 */
	private void validateKey() {
		licenseStatus = LicenseStatus.ABSENT;    // we only do any in-depth validation when we get to the server
		activateButton.setEnabled(licenseKeyPattern.matcher(keyField.getText()).matches());
	}

	/**
	 * Reads the key, offline flag and email at click time and runs the activation task through the
	 * progress manager, with an error reporter for activation failures; the task reports back
	 * through onLicenseResult and may call showOfflineInstructions.
	 */
	private void startActivation(ActivationChoice type) {
		ExceptionReporter reporter = new ExceptionReporter(project, Messages2.LICENSE_ACTIVATION_ERROR);
		// A field still showing the placeholder is sent as an empty email, so the placeholder text
		// is never passed on as an address.
		final String email = emailField.getText().equals(Messages2.EMAIL_PLACEHOLDER) ? "" : emailField.getText();

		progressManager.run(new ActivateLicenseTask(project, keyField.getText(), analytics, this::onLicenseResult, this::showOfflineInstructions, type, reporter, offlineCheckBox.isSelected(), email));
	}

	/**
	 * Stores the result so doValidate shows the matching error for INVALID or EXPIRED; only VALID
	 * shows the success message and closes the dialog with OK_EXIT_CODE, and any other result
	 * leaves it open.
	 */
	private void onLicenseResult(LicenseStatus validationResult) {
		licenseStatus = validationResult;

		if (LicenseStatus.VALID == validationResult) {
			// The message title is chosen by whether the offline checkbox is ticked when the
			// result arrives.
			final String message = (offlineCheckBox.isSelected()) ? Messages2.OFFLINE_ACTIVATION_TITLE : Messages2.ONLINE_ACTIVATION_TITLE;
			Messages.showInfoMessage(panel, Messages2.ACTIVATION_SUCCESS_MESSAGE, message);
			close(OK_EXIT_CODE);
		}
	}

	/**
	 * Builds the path of the activation request file inside the offline directory and the path of
	 * the activation file, then passes them as the first and second format arguments of the
	 * instructions text. The result is shown both as a modal message and as an info notification.
	 */
	private void showOfflineInstructions() {
		final Path exactOfflineDir = GeneratorUtils.offlineDirectory();
		final Path offlineRequestPath = exactOfflineDir.resolve("ls_activation.req");
		final Path exactActivationFile = GeneratorUtils.activationFile();

		final String message = MessageFormat.format(Messages2.OFFLINE_ACTIVATION_INSTRUCTIONS, offlineRequestPath, exactActivationFile);

		final String title = Messages2.OFFLINE_ACTIVATION_INSTRUCTIONS_TITLE;

		Messages.showInfoMessage(panel, message, title);
		new ErrorNotifier(project).notifyInfo(title, message, new NotificationAction[0]);
	}

	private void setLicenseStatus(LicenseStatus licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	@Override
	public void show() {
		// Records the open event and then shows the dialog only if the peer has a window; with no
		// window the event is still recorded but nothing appears.
		analytics.record(GeneratorUtils.createMessageFromPairs("License Key Screen Open", new String[0]));
		if (null != getPeer().getWindow()) {
			super.show();
		}
	}

	@Override
	public void doCancelAction() {
		// Only cancel records a close event; a successful activation closes through
		// close(OK_EXIT_CODE) and records nothing here.
		analytics.record(GeneratorUtils.createMessageFromPairs("License Key Screen Closed", new String[0]));
		super.doCancelAction();
	}


	/**
	 * Returns the font for a non html based component that displays the desired font if possible.
	 * The default font of such components is often "Dialog", a font that doesn't render glyphs like
	 * "→" properly. This method replaces the default Dialog font with the system font.
	 *
	 * @param baseName      the name of the font before deriving for the current UI
	 * @param style         ignored; the style of {@code defaultSource} is used
	 * @param size          the font size the font should be after deriving
	 * @param defaultSource the font to use for unspecified settings and for the fallback
	 * @return the derived font that is able to display the intended content
	 */
	private static Font deriveFont(String baseName, int style, int size, final Font defaultSource) {
		// A missing source font gives null, and each caller then keeps the component's current
		// font.
		if (defaultSource == null) {
			return null;
		}
		final String defaultBaseName = defaultSource.getName();

		// A given name is used only if a plain 10 point font of that name can render 'a' and '1';
		// a null or unusable name falls back to the source font's name, and a negative size keeps
		// the source size, so (null, -1, -1, Dialog 13) yields Dialog 13 in the source style.
		baseName = (baseName == null || !isValidFont(new Font(baseName, Font.PLAIN, 10))) ? defaultBaseName : baseName;
		size = size < 0 ? defaultSource.getSize() : size;

		final Font derivedFont = new Font(baseName, defaultSource.getStyle(), size);
		// The OS name is read with an empty default, so a missing property counts as not macOS.
		final boolean isMacOs = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");

		// On macOS the font is rebuilt directly from its family, while elsewhere StyleContext
		// supplies a font with the same family, style and size.
		final Font finalFont = isMacOs ?
				new Font(derivedFont.getFamily(), derivedFont.getStyle(), derivedFont.getSize()) :
				(new StyleContext()).getFont(derivedFont.getFamily(), derivedFont.getStyle(), derivedFont.getSize());
		// Wrapped as a FontUIResource unless it already is one, so a later look-and-feel update
		// treats it as a default font and may replace it.
		return finalFont instanceof FontUIResource ? finalFont : new FontUIResource(finalFont);
	}

	/**
	 * Checks that the font can render basic letters and digits.
	 */
	private static boolean isValidFont(final Font font) {
		return font.canDisplay('a') && font.canDisplay('1');
	}

	/**
	 * Sets the text of {@code label} to {@code text}, using the character
	 * following the first single '&' as the mnemonic.  Two '&'s can be
	 * used to get a single '&' in the label.
	 *
	 * @param label the label to set mnemonics on
	 * @param text  based on {@code text}, in which the '&' acts as the mnemonic marker
	 */
	private static void setLabelTextWithMnemonic(final JLabel label, final String text) {
		final StringBuffer labelText = new StringBuffer();
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		boolean isFoundMnemonic = false;
		// Walks the text once: a '&' is skipped and the character after it is appended, and the
		// first such character that is not itself '&' becomes the mnemonic at its position in the
		// output. "&&Save &As" becomes "&Save As" with mnemonic 'A' at index 6.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				// A '&' at the very end has no following character, so the loop stops without
				// appending it and "Ok&" becomes "Ok".
				if (i == text.length()) {
					break;
				}
				if (!isFoundMnemonic && text.charAt(i) != '&') {
					isFoundMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = labelText.length();
				}
			}
			labelText.append(text.charAt(i));
		}
		label.setText(labelText.toString());
		if (isFoundMnemonic) {
			label.setDisplayedMnemonic(mnemonic);
			label.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * Parses the text exactly like setLabelTextWithMnemonic but applies it to a button, so
	 * "&Activate" becomes "Activate" with mnemonic 'A' at index 0.
	 */
	private static void setButtonTextWithMnemonic(final AbstractButton button, final String text) {
		final StringBuffer buttonText = new StringBuffer();
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		boolean isFoundMnemonic = false;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) {
					break;
				}
				if (!isFoundMnemonic && text.charAt(i) != '&') {
					isFoundMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = buttonText.length();
				}
			}
			buttonText.append(text.charAt(i));
		}
		button.setText(buttonText.toString());
		// Without any marker the button's mnemonic settings are left unchanged.
		if (isFoundMnemonic) {
			button.setMnemonic(mnemonic);
			button.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}
}
