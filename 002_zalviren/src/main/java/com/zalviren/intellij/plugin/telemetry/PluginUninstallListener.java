/*
 * Reacts to plugin state changes from the IDE. Installs are ignored, and so are uninstalls of
 * other plugins. When this plugin is uninstalled, it records an uninstall event through the
 * application-level TelemetryService. It then asks that service for a survey tied to the uninstall
 * trigger, and if one is found it queues that survey to open later against an open project.
 */
package com.zalviren.intellij.plugin.telemetry;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.survey.Survey;
import com.zalviren.intellij.plugin.telemetry.survey.SurveyLauncher;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

public final class PluginUninstallListener implements PluginStateListener {

	@Override
	public final void install(IdeaPluginDescriptor ideaPluginDescriptor) {
		// NOOP
	}

	@Override
	public final void uninstall(IdeaPluginDescriptor ideaPluginDescriptor) {
		// Uninstall events arrive for every plugin, so the id string comparison limits the work to
		// this plugin only.
		if (!PluginInfo.PLUGIN_ID.equals(ideaPluginDescriptor.getPluginId().getIdString())) {
			return;
		}
		final Application app = ApplicationManager.getApplication();
		final TelemetryService telemetryService = app.getService(TelemetryService.class);
		AnalyticsSink analytics =
				telemetryService.getAnalytics();
		analytics.record(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.uninstall"));
		// Takes any open project that is not disposed, in no set order; when none is open this is
		// null, and the null is passed on to the survey launcher.
		final Project activeProject =
				Arrays.stream(ProjectManager.getInstance().getOpenProjects())
						.filter(((Predicate<Project>) ComponentManager::isDisposed).negate())
						.findAny()
						.orElse(null);
		final Optional<Survey> surveyOpt =
				telemetryService.findSurveyToShow(Survey.SurveyTrigger.UNINSTALL);

		// The survey UI is queued with invokeLater instead of running inside the listener
		// callback; an empty runnable is passed as the launcher's last argument.
		surveyOpt.ifPresent(
				survey ->
						app.invokeLater(
								() ->
										SurveyLauncher.launch(
												activeProject, survey, telemetryService, () -> {})));
	}
}
