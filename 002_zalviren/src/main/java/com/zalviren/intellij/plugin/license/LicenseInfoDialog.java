/*
 * Shows a non-modal, fixed-size window with license information. showDialog picks a parent window
 * and runs a status task through the progress manager to build a LicenseContext. Only on success
 * does it open the dialog, whose center is a LicenseStatusPanel for that context and whose only
 * button is OK. Failures go to an error notification instead, and unexpected exceptions are first
 * wrapped in a BaseException.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.util.ui.JBUI;

import java.awt.Window;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JComponent;

final class LicenseInfoDialog extends DialogWrapper {
	private final LicenseContext licenseContext;

	/**
	 * Private so that callers go through showDialog, which supplies a context that has already
	 * been loaded.
	 */
	private LicenseInfoDialog(final Window parentWindow, final @Nullable Project project, final LicenseContext licenseContext) {
		super(parentWindow, true);

		this.licenseContext = licenseContext;

		// Non-modal, so the IDE stays usable while the window is open.
		setModal(false);
		setResizable(false);        // override parent
		setSize(500, 400);          // override parent
		setTitle(Messages2.LICENSE_INFO_TITLE);

		init();
	}

	@Override
	protected final DialogStyle getStyle() {
		return GeneratorUtils.requireNonNull(DialogStyle.COMPACT);
	}

	@Override
	protected final JComponent createSouthPanel() {
		JComponent southPanel = super.createSouthPanel();
		southPanel.setBorder(JBUI.Borders.empty(8, 12));
		return southPanel;
	}

	@Override
	protected final JComponent createCenterPanel() {
		return new LicenseStatusPanel(licenseContext).rootPanel;
	}

	@Override
	protected final Action[] createActions() {
		return new Action[]{getOKAction()};
	}

	public static void showDialog(@Nullable final Project project) {
		// When no parent window is suggested for the project, which may be null, any visible frame
		// is used instead.
		Window parentWindow = WindowManagerEx.getInstanceEx().suggestParentWindow(project);
		if (parentWindow == null) {
			parentWindow = WindowManagerEx.getInstanceEx().findVisibleFrame();
		}

		ProgressManager progressManager = ProgressManager.getInstance();
		LicenseContext licenseContext;

		try {
			licenseContext = progressManager.run(new LicenseStatusTask(project));
		} catch (BaseException cabycException) {
			showError(project, cabycException);
			return;
		} catch (Exception e) {
			showError(project, new BaseException(new UnexpectedMessage(Messages2.LICENSE_STATUS_ERROR, e)));
			return;
		}

		new LicenseInfoDialog(parentWindow, project, licenseContext).show();
	}

	/**
	 * Formats the exception's message twice, as a plain summary and as HTML details, and passes
	 * both with the exception to the notifier.
	 */
	private static void showError(final Project project, final BaseException cabycException) {
		ExceptionFormatter formatter = ExceptionFormatter.getInstance();
		final String summary = formatter.formatMessage(cabycException.getBaseMessage());
		final String details = formatter.formatPluginDetailHtml(cabycException.getBaseMessage());
		new ErrorNotifier(project).reportError(summary, details, cabycException);
	}

	@Nullable
	@Override
	public final JComponent getPreferredFocusedComponent() {
		// Returns the focus target field inherited from DialogWrapper.
		return myPreferredFocusedComponent;
	}
}
