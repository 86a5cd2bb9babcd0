/*
 * Application-level persistent service that holds the plugin's telemetry state: an id, the last
 * use time, when the browser survey period begins, when each survey was shown, and whether tests
 * were generated. The IDE saves and restores this state through getState and loadState, using the
 * State class and the nested converters for the date and map fields. getAnalytics builds one
 * analytics sink lazily from bundled properties under a mutex, and hands out a no-op sink while
 * the settings flag is off; a settings listener keeps that flag current. findSurveyToShow checks
 * the license and picks the first eligible survey, and submitSurvey and cancelSurvey store the
 * shown times that later lookups read.
 */
package com.zalviren.intellij.plugin.telemetry;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.AnalyticsSinks;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.licensing.SessionIdProvider;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.reporting.ErrorReporter;
import com.zalviren.intellij.plugin.telemetry.reporting.FatalErrorReporter;
import com.zalviren.intellij.plugin.telemetry.reporting.NoOpErrorReporter;
import com.zalviren.intellij.plugin.telemetry.reporting.SentryErrorReporter;
import com.zalviren.intellij.plugin.telemetry.survey.GenericSurvey;
import com.zalviren.intellij.plugin.telemetry.survey.NoUseSurvey;
import com.zalviren.intellij.plugin.telemetry.survey.SignUpSurvey;
import com.zalviren.intellij.plugin.telemetry.survey.Survey;
import com.zalviren.intellij.plugin.telemetry.survey.SurveyResult;
import com.intellij.diagnostic.MessagePool;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.OptionTag;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Service for the telemetry gathered from the plugin. */
@com.intellij.openapi.components.State(
		name = "Telemetry",
		storages = {@Storage("CoverTelemetryId.xml")},
		reloadable = false)
public class TelemetryService
		implements PersistentStateComponent<TelemetryService.State>, Disposable {
	// Keys looked up in the bundled telemetry properties; a missing key yields null from
	// Properties.getProperty, and that null is passed straight into sink creation or the reporter
	// choice.
	public static final String BACKEND_PROPERTY = "backend";
	public static final String API_URL_PROPERTY = "api_url";
	public static final String SERVER_APP_KEY_PROPERTY = "server_app_key";
	private static final Logger logger = LogConfig.getLoggerFor(TelemetryService.class);
	// MessageFormat pattern that joins the major and minor version with a dot, then adds a space
	// and the build string.
	private static final String IDE_VERSION_FORMAT = "{0}.{1} {2}";
	private static final String IDE_VERSION_KEY = "cover-ide-version";
	private static final String PROPERTIES_FILENAME = "META-INF/telemetry.properties";
	private static final String CANCELLED = "Cancel";
	private static final String SUBMITTED = "Submit";
	// Builds the reported survey name, so a survey named Feedback that is submitted is reported as
	// "Feedback - Submit".
	private static final String SURVEY_NAME_FORMAT = "%s - %s";
	/** Unique ID of the user using the plugin. */
	private String telemetryId = UUID.randomUUID().toString();
	// Guards analytics and isTelemetryEnabled, which getAnalytics, setIsTelemetryEnabled and
	// dispose all touch.
	private final Object mutex = new Object();
	/** Analytics we can send information to. */
	private AnalyticsSink analytics;
	/** Whether Telemetry as a concept is enabled in the settings. */
	private boolean isTelemetryEnabled;
	/** Date when the plugin was last used. */
	@Nullable
	private LocalDateTime lastUseDate = LocalDateTime.MIN;
	/** Time after which we can show the browser survey. */
	@Nullable
	private LocalDateTime browserSurveyPeriodBegin = LocalDateTime.now();
	/** Whether the user has generated tests. */
	private boolean hasGeneratedTests = false;
	// Maps a survey's telemetry name or survey name to the time it was shown. The LinkedHashMap
	// keeps insertion order, so the serialized string lists entries in the order they were
	// recorded. loadState replaces the whole instance.
	private Map<String, LocalDateTime> shownForms = new LinkedHashMap<>();
	// findSurveyToShow returns the first eligible survey, so the order in this list is the
	// priority order.
	private final List<Survey> surveys = new ArrayList<>();
	// Added to the MessagePool in initializeComponent and removed again in dispose.
	private final FatalErrorReporter messagePoolListener;

	private TelemetryService(
			FatalErrorReporter messagePoolListener, Survey... initialSurveys) {
		GeneratorUtils.setPhase(Phase.MESSAGING_PHASE);
		CoverSettingsConfig config = ApplicationManager.getApplication().getService(CoverSettingsConfig.class);
		// The setter takes the mutex, so later settings changes switch between the real sink and
		// the no-op sink; the current value is read right after registering.
		config.addTelemetryListener(this::setIsTelemetryEnabled);
		isTelemetryEnabled = config.isCollectAnalytics();
		// With the public constructor, the sign-up survey is checked first, then the no-use
		// survey, then the generic one.
		Collections.addAll(surveys, initialSurveys);
		this.messagePoolListener = messagePoolListener;
	}

	/** Constructs the service. */
	public TelemetryService() {
		this(
				new FatalErrorReporter(), new SignUpSurvey(), new NoUseSurvey(), new GenericSurvey());
	}

	@Override
	public void initializeComponent() {
		PersistentStateComponent.super.initializeComponent();
		// Paired with the removal at the end of dispose.
		MessagePool.getInstance().addListener(messagePoolListener);
	}

	@Override
	public void dispose() {
		// The exit event goes through getAnalytics before the sink is closed. If telemetry is
		// enabled and no sink exists yet, this call creates one, and creation also records a load
		// event, just before the sink is closed.
		getAnalytics().record(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.exit", IDE_VERSION_KEY, getIDEVersion()));
		synchronized (mutex) {
			if (analytics != null) {
				// Close failures are swallowed so that the MessagePool listener below is still
				// removed.
				try {
					analytics.close();
				} catch (Exception exception) {
					// failures while closing the analytics sink are ignored
				}
			}
		}
		MessagePool.getInstance().removeListener(messagePoolListener);
	}

	@Override
	public State getState() {
		// A fresh State is built on each call, but it holds the live shownForms map itself rather
		// than a copy.
		State state = new State();
		state.TelemetryId = telemetryId;
		state.LastUseDate = lastUseDate;
		state.BrowserSurveyPeriodBegin = browserSurveyPeriodBegin;
		// The state never carries a null map.
		if (shownForms == null) {
			state.ShownForms = new LinkedHashMap<>();
		} else {
			state.ShownForms = this.shownForms;
		}
		state.HasGeneratedTests = hasGeneratedTests;
		return state;
	}

	/**
	 * Gets the analytics sink on which events can be recorded. If analytics is disabled, this
	 * sink will be a dummy sink.
	 *
	 * @return object implementing methods for sending analytics messages.
	 */
	public AnalyticsSink getAnalytics() {
		synchronized (mutex) {
			// The flag is checked before the cached sink, so turning telemetry off returns the
			// no-op sink even when a real sink exists. That sink is kept and reused if telemetry
			// is turned back on.
			if (!isTelemetryEnabled) return AnalyticsSinks.NO_OP_SINK;
			if (analytics != null) return analytics;
			String sessionId = SessionIdProvider.getSessionId();
			// Backend, app key and API URL come from the bundled file; if the plugin or the file
			// can't be found, all three are null.
			Properties properties = loadTelemetryProperties();
			analytics =
					AnalyticsSinks.create(
							properties.getProperty(BACKEND_PROPERTY),
							true,
							"com.zalviren.cover.intellij",
							PluginInfo.getVersion(),
							properties.getProperty(SERVER_APP_KEY_PROPERTY),
							properties.getProperty(API_URL_PROPERTY),
							telemetryId,
							ApplicationNamesInfo.getInstance().getFullProductNameWithEdition(),
							ApplicationInfo.getInstance().getFullVersion(),
							sessionId);
		}
		// The load event is recorded only when a sink was just created, because both earlier
		// returns leave before this point. It runs outside the lock.
		analytics.record(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.load"));
		return analytics;
	}

	public ErrorReporter getErrorReporter() {
		// The properties file is read again on every call. A null backend or an unknown value
		// gives a default NoOpErrorReporter. "mixpanel" gives a Sentry reporter that receives the
		// current telemetry flag, and "cover-reports" gives a NoOpErrorReporter built with true.
		String backend = loadTelemetryProperties().getProperty(BACKEND_PROPERTY);
		if (backend == null) {
			return new NoOpErrorReporter();
		}
		switch (backend) {
		case "mixpanel":
			return new SentryErrorReporter(isTelemetryEnabled);
		case "cover-reports":
			return new NoOpErrorReporter(true);
		default:
			return new NoOpErrorReporter();
		}
	}
	
	/**
	 * Gets whether the user has allowed the plugin to record usage information.
	 *
	 * @return true if the user has allowed the plugin to record usage information.
	 */
	public boolean isTelemetryEnabled() {
		return isTelemetryEnabled;
	}

	/**
	 * Loads the telemetry properties bundled with the plugin.
	 *
	 * @return the loaded properties, empty if the plugin cannot be found.
	 */
	private static Properties loadTelemetryProperties() {
		Properties props = new Properties();
		final IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PluginInfo.PLUGIN_ID));
		// If the plugin descriptor is missing, an empty Properties is returned; a read failure is
		// logged, and the props are still returned.
		if (plugin == null) return props;
		// The file is resolved relative to the plugin's install path, not loaded from the
		// classpath.
		Path p = plugin.getPluginPath().resolve(PROPERTIES_FILENAME);
		try (InputStream is = Files.newInputStream(p)) {
			props.load(is);
		} catch (IOException e) {
			logger.error(Messages2.PROPERTIES_LOAD_ERROR, e);
		}
		return props;
	}

	/**
	 * Gets the version of the IDE we're currently running on
	 *
	 * @return human readable version of the version.
	 */
	public static String getIDEVersion() {
		ApplicationInfo appInfo = ApplicationInfo.getInstance();
		return MessageFormat.format(
				IDE_VERSION_FORMAT,
				appInfo.getMajorVersion(),
				appInfo.getMinorVersion(),
				appInfo.getBuild().asString());
	}

	public void setIsTelemetryEnabled(boolean isTelemetryEnabled) {
		synchronized (mutex) {
			this.isTelemetryEnabled = isTelemetryEnabled;
		}
	}

	/** Records the current time as the last use of the plugin. */
	public final void recordUse() {
		lastUseDate = LocalDateTime.now();
	}

	/** Disables the browser-based survey. */
	public final void disableBrowserSurvey() {
		// MAX moves the begin time as late as a LocalDateTime can go.
		browserSurveyPeriodBegin = LocalDateTime.MAX; // disable the browser survey
	}

	final LocalDateTime getBrowserSurveyPeriodBegin() {
		return browserSurveyPeriodBegin;
	}

	/**
	 * Finds the first survey that should be shown for the given trigger.
	 *
	 * @param trigger what caused the survey lookup.
	 * @return The survey which should be shown at the moment.
	 */
	public final Optional<Survey> findSurveyToShow(Survey.SurveyTrigger trigger) {
		// try-with-resources closes the license manager after the stream finishes, including on
		// the return path. If validate or the lookup throws BaseException, the catch falls through
		// to an empty Optional.
		try (LicenseManager2 licenseManager = TestGenerationSupport.getDefaultLicense()) {
			// verify the license before evaluating the surveys
			licenseManager.validate();
			return surveys.stream()
					.filter(
							survey -> {
								LocalDateTime shownTime;
								// A time stored under the telemetry name wins; otherwise the
								// survey name is tried, and MIN stands for never shown.
								if (shownForms.containsKey(survey.getTelemetryName())) {
									shownTime = shownForms.get(survey.getTelemetryName());
								} else {
									shownTime = shownForms.getOrDefault(survey.getSurveyName(), LocalDateTime.MIN);
								}
								// Every survey gets the same lastUseDate, trigger and
								// hasGeneratedTests values; isSurveysDisabled is evaluated again
								// for each survey until one matches.
								return survey.shouldShow(
										lastUseDate,
										shownTime,
										trigger,
										hasGeneratedTests,
										TestGenerationSupport.isSurveysDisabled(licenseManager));
							})
					.findFirst();
		} catch (BaseException ignored) {
			// no survey is shown when the license cannot be verified
		}
		return Optional.empty();
	}

	public final void submitSurvey(
			String name, SurveyResult result, boolean addUserInfo, LocalDateTime dateTime) {
		// The result map must hold an "event" map and a "people" map; both are changed in place by
		// adding a survey-name entry.
		Map<String, Object> msg = result.getResult(addUserInfo);
		Map<String, Object> properties = (Map<String, Object>) msg.get("event");
		properties.put("survey-name", String.format(SURVEY_NAME_FORMAT, name, SUBMITTED));
		AnalyticsEvent event = GeneratorUtils.createMessage("survey-data-event", properties);
		// One sink is fetched and used for both events, data first and then people.
		AnalyticsSink analytics = getAnalytics();
		analytics.record(event);
		Map<String, Object> people = (Map<String, Object>) msg.get("people");
		people.put("survey-name", String.format(SURVEY_NAME_FORMAT, name, SUBMITTED));
		event = GeneratorUtils.createMessage("survey-people-event", people);
		analytics.record(event);
		// The time is keyed by the name passed in, and findSurveyToShow matches that key against a
		// survey's telemetry name or survey name.
		recordShownTime(name, dateTime);
	}

	public final void cancelSurvey(
			String name, SurveyResult result, boolean addUserInfo, LocalDateTime dateTime) {
		// Unlike submitSurvey, only the data event is recorded, with the Cancel suffix, and the
		// people map is not used.
		Map<String, Object> msg = result.getResult(addUserInfo);
		Map<String, Object> properties = (Map<String, Object>) msg.get("event");
		properties.put("survey-name", String.format(SURVEY_NAME_FORMAT, name, CANCELLED));
		AnalyticsEvent event = GeneratorUtils.createMessage("survey-data-event", properties);
		getAnalytics().record(event);
		recordShownTime(name, dateTime);
	}

	private void recordShownTime(String name, LocalDateTime dateTime) {
		shownForms.put(name, dateTime);
	}

	/**
	 * Marks tests as generated. This can be used in the surveys to allow or disallow them to be
	 * shown.
	 */
	public final void markTestsGenerated() {
		hasGeneratedTests = true;
	}

	@Override
	public void loadState(State state) {
		// Stored values replace the fields as they are, except that a null
		// BrowserSurveyPeriodBegin keeps the value set at construction.
		telemetryId = state.TelemetryId;
		lastUseDate = state.LastUseDate;
		if (state.BrowserSurveyPeriodBegin != null) {
			browserSurveyPeriodBegin = state.BrowserSurveyPeriodBegin;
		}
		// A missing map becomes an empty LinkedHashMap, so recordShownTime can always put into it.
		this.shownForms = state.ShownForms == null ? new LinkedHashMap<>() : state.ShownForms;
		hasGeneratedTests = state.HasGeneratedTests;
	}

	static class LocalDateTimeConverter extends Converter<LocalDateTime> {

		@Nullable
		@Override
		public LocalDateTime fromString(@Nullable String value) {
			// Null or empty text decodes to MIN, and toString writes null as empty text, so a null
			// time reads back as MIN.
			if (value == null || value.equals("")) {
				return LocalDateTime.MIN;
			}
			return LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
		}

		@Override
		public String toString(@Nullable LocalDateTime value) {
			if (value == null) {
				return "";
			}
			return value.format(DateTimeFormatter.ISO_DATE_TIME);
		}
	}

	static class MapStringLocalDateTimeConverter
			extends Converter<Map<String, LocalDateTime>> {
		/**
		 * The map is written as key,time; for each entry, with a trailing separator. For example,
		 * entries A and B become "A,<time>;B,<time>;", and String.split drops the trailing empty
		 * piece when reading.
		 */
		private static final String KEY_VALUE_SEPARATOR = ",";
		private static final String ENTRY_SEPARATOR = ";";
		private final LocalDateTimeConverter localDateTimeConverter;

		public MapStringLocalDateTimeConverter() {
			this.localDateTimeConverter = new LocalDateTimeConverter();
		}

		@Nullable
		@Override
		public Map<String, LocalDateTime> fromString(String value) {
			if (value.equals("")) {
				return new LinkedHashMap<>();
			}
			Map<String, LocalDateTime> stringLocalDateTimeMap = new LinkedHashMap<>();
			// Entries that don't split into exactly two parts on the comma are skipped, so a key
			// that contains a comma is lost on reload.
			for (String entry : value.split(ENTRY_SEPARATOR)) {
				String[] parts = entry.split(KEY_VALUE_SEPARATOR);
				if (parts.length == 2) {
					stringLocalDateTimeMap.put(parts[0], localDateTimeConverter.fromString(parts[1]));
				}
			}
			return stringLocalDateTimeMap;
		}

		@Override
		public String toString(@Nullable Map<String, LocalDateTime> value) {
			// A null or empty map is written as empty text, and fromString turns that text back
			// into an empty map.
			if (value == null || value.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, LocalDateTime> entry : value.entrySet()) {
				sb.append(entry.getKey())
						.append(KEY_VALUE_SEPARATOR)
						.append(localDateTimeConverter.toString(entry.getValue()))
						.append(ENTRY_SEPARATOR);
			}
			return sb.toString();
		}
	}

	/** The state to be stored. */
	public static class State {
		/**
		 * The public fields are serialized under these names. The OptionTag converters turn the
		 * dates and the map into the text formats defined above.
		 */
		public String TelemetryId;
		@OptionTag(converter = LocalDateTimeConverter.class)
		public LocalDateTime LastUseDate;
		@OptionTag(converter = LocalDateTimeConverter.class)
		public LocalDateTime BrowserSurveyPeriodBegin;
		@OptionTag(converter = MapStringLocalDateTimeConverter.class)
		public Map<String, LocalDateTime> ShownForms;
		public boolean HasGeneratedTests;
	}
}
