/*
 * Runs for each opened project. The static block registers the uninstall listener once, when the
 * class is first loaded. runActivity first lets BrowserFeedbackAction show the browser survey if
 * it is due, and after a showing pushes the survey's start time out of reach. It then asks the
 * telemetry service for a start-up survey and queues its launch for that project.
 */
package com.zalviren.intellij.plugin.telemetry;

import com.zalviren.intellij.plugin.actions.BrowserFeedbackAction;
import com.zalviren.intellij.plugin.telemetry.survey.Survey;
import com.zalviren.intellij.plugin.telemetry.survey.SurveyLauncher;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Optional;

public class TelemetryStartupActivity implements StartupActivity {

	static {
		// Registration happens once per class load, not once per opened project.
		PluginInstaller.addStateListener(new PluginUninstallListener());
	}

	@Override
	public void runActivity(Project project) {
		final TelemetryService telemetryService =
				ApplicationManager.getApplication().getService(TelemetryService.class);
		final BrowserFeedbackAction browserFeedbackAction = new BrowserFeedbackAction();
		// The browser survey is disabled only when showSurveyIfDue reports that it showed the
		// survey.
		if (browserFeedbackAction.showSurveyIfDue(project, telemetryService.getBrowserSurveyPeriodBegin())) {
			telemetryService.disableBrowserSurvey();
		}
		Optional<Survey> surveyOpt = telemetryService.findSurveyToShow(Survey.SurveyTrigger.START_UP);
		if (surveyOpt.isEmpty()) {
			return;
		}
		// The launch is queued through the project's ToolWindowManager instead of running inline;
		// surveyOpt is known to hold a value here.
		ToolWindowManager.getInstance(project)
				.invokeLater(
						() ->
								SurveyLauncher.launch(
										project, surveyOpt.get(), telemetryService, () -> {}));
	}
}
