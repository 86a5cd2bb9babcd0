/*
 * Holds the plugin's settings and persists them to CoverSettingsConfig.xml as an IntelliJ
 * persistent state component. getState hands the platform this object itself, and loadState copies
 * loaded bean values back onto it, so callers keep one live instance. The constructor fills
 * defaults, two of them read from Configuration2 at that moment, and applies the BRIEF inlining
 * preset. applyInliningOption writes the five inline flags and showComments together.
 * setCollectAnalytics also pushes the new value to registered telemetry listeners.
 */
package com.zalviren.intellij.plugin.preferences;

import com.zalviren.cover.events.FuzzTestMode;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The name identifies the component to the platform, and the storage file is where its serialized
 * fields are written.
 */
@State(name = "CoverSettingsConfig", storages = @Storage("CoverSettingsConfig.xml"))
public class CoverSettingsConfig implements PersistentStateComponent<CoverSettingsConfig> {

  /**
   * Public defaults that other code can read; the constructor copies the relevant ones into
   * fields.
   */
  public static final FuzzTestMode DEFAULT_BACKEND = FuzzTestMode.FUZZTEST;
  public static final String DEFAULT_TEST_LOCATION = "src/test/java";
  public static final boolean DEFAULT_SHOW_COVERAGE_GUTTER_ICONS = true;
  public static final boolean DEFAULT_SHOW_COVERAGE_RANGE_HIGHLIGHTER = true;
  /**
   * Each colour is given as red, green and blue components in the 0–255 range.
   */
  public static final Color DEFAULT_NEW_COVERAGE_COLOR = new Color(9, 128, 226);
  public static final Color DEFAULT_EXISTING_COVERAGE_COLOR = new Color(126, 211, 33);
  public static final Color DEFAULT_MISSING_COVERAGE_COLOR = new Color(241, 89, 107);
  public static final Color DEFAULT_UNCOVERED_COVERAGE_COLOR = new Color(165, 165, 165);
  public static final boolean DEFAULT_ENABLE_EXPERIMENTAL_FEATURES = false;
  public static final boolean DEFAULT_COLLECT_ANALYTICS = true;
  public static final TestFrameworkType DEFAULT_TEST_FRAMEWORK = TestFrameworkType.AUTO;
  private static final String DEFAULT_ACTIVE_PROFILE = "";
  private static final boolean DEFAULT_SHOW_WRITE_TESTS_GUTTER_ICONS = true;
  public static final String DEFAULT_ANNOTATE_SUPPRESS_WARNINGS = "";
  public static final String DEFAULT_ALLOWED_JNIS = "";
  public static final InliningOption DEFAULT_INLINING_OPTION = InliningOption.BRIEF;

  // Supported inlining configurations
  public static enum InliningOption {
    BRIEF,
    VERBOSE,
    CUSTOM
  }

  @Transient
  private final List<TelemetrySettingsListener> telemetrySettingsListeners = new ArrayList<>();

  /**
   * Also excluded from serialization; the gutter icon setter iterates it without calling anything
   * on its entries.
   */
  @Transient
  private final List<GutterIconSettingsListener> gutterIconSettingsListeners = new ArrayList<>();

  /**
   * Persisted fields. hostname is never set by the constructor, so it stays null until a setter or
   * loadState supplies it.
   */
  private FuzzTestMode backend;
  private String hostname;
  private String testLocation;
  private boolean showCoverageGutterIcons;
  private boolean showCoverageRangeHighlighter;
  private boolean enableExperimentalFeatures;
  /**
   * Not set directly by the constructor; its starting value comes from the BRIEF preset, which
   * turns comments off.
   */
  private boolean showComments;
  private boolean collectAnalytics;
  private String classNameTemplate;
  private String methodNameTemplate;
  /**
   * These five flags start from the BRIEF preset applied at the end of the constructor, so all are
   * true on a fresh instance.
   */
  private boolean inlineArrangeIntoAct;
  private boolean inlineImmediateValues;
  private boolean inlineChainedMemberAccesses;
  private boolean inlineActIntoAssert;
  private boolean inlineMethodInvocationFromConstructor;
  /**
   * Records which preset is chosen; setting it alone does not change any inline flag, so
   * applyInliningOption must be called for that.
   */
  private CoverSettingsConfig.InliningOption currentInliningOption;
  private TestFrameworkType currentTestFramework;
  private boolean isSpringIntegrationTestsEnabled;
  private String activeProfiles;
  private boolean keepTestsWithoutAssertions;
  private boolean keepNondeterministicTests;
  private boolean keepThrowingTests;
  private boolean keepTestsWithViolations;
  private boolean coverAllEnums;
  private boolean showWriteTestsGutterIcons;
  private String perMethodWarningSuppression;
  private String allowedJNIs;
  private boolean isSandboxingEnabled;

  @Override
  @Nullable
  public CoverSettingsConfig getState() {
    // Returning this rather than a copy means the platform serializes whatever values the fields
    // hold at save time.
    return this;
  }

  /**
   * Field defaults come first, then the preset call, which sets the inline flags and showComments
   * that are not assigned above.
   */
  public CoverSettingsConfig() {
    this.backend = DEFAULT_BACKEND;
    this.testLocation = DEFAULT_TEST_LOCATION;
    this.showCoverageGutterIcons = DEFAULT_SHOW_COVERAGE_GUTTER_ICONS;
    this.showCoverageRangeHighlighter = DEFAULT_SHOW_COVERAGE_RANGE_HIGHLIGHTER;
    this.enableExperimentalFeatures = DEFAULT_ENABLE_EXPERIMENTAL_FEATURES;
    this.collectAnalytics = DEFAULT_COLLECT_ANALYTICS;
    this.classNameTemplate = "${CLASS_NAME}Test";
    this.methodNameTemplate = "test${INNER_CLASS_NAME}${METHOD_NAME}";
    this.currentTestFramework = DEFAULT_TEST_FRAMEWORK;
    // These two defaults are read from Configuration2 when the object is constructed.
    this.isSpringIntegrationTestsEnabled = Configuration2.springIntegrationTestsEnabled;
    this.currentInliningOption = DEFAULT_INLINING_OPTION;
    this.activeProfiles = DEFAULT_ACTIVE_PROFILE;
    this.keepTestsWithoutAssertions = true;
    this.keepNondeterministicTests = true;
    this.keepThrowingTests = true;
    this.keepTestsWithViolations = true;
    this.coverAllEnums = true;
    this.showWriteTestsGutterIcons = DEFAULT_SHOW_WRITE_TESTS_GUTTER_ICONS;
    this.perMethodWarningSuppression = DEFAULT_ANNOTATE_SUPPRESS_WARNINGS;
    this.allowedJNIs = DEFAULT_ALLOWED_JNIS;
    this.isSandboxingEnabled = Configuration2.enableSandboxing;
    // applyInliningOption is final, so a subclass cannot change what runs here during
    // construction.
    applyInliningOption(DEFAULT_INLINING_OPTION);
  }

  public boolean getShowCoverageGutterIcons() {
    return showCoverageGutterIcons;
  }

  public void setShowCoverageGutterIcons(final boolean showCoverageGutterIcons) {
    this.showCoverageGutterIcons = showCoverageGutterIcons;
  }

  public boolean getShowCoverageRangeHighlighter() {
    return showCoverageRangeHighlighter;
  }

  public void setShowCoverageRangeHighlighter(final boolean showCoverageRangeHighlighter) {
    this.showCoverageRangeHighlighter = showCoverageRangeHighlighter;
  }

  public FuzzTestMode getBackend() {
    return backend;
  }

  public void setBackend(final FuzzTestMode backend) {
    this.backend = backend;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public String getTestLocation() {
    return testLocation;
  }

  public void setTestLocation(final String testLocation) {
    this.testLocation = testLocation;
  }

  public boolean isShowComments() {
    return showComments;
  }

  public void setShowComments(final boolean showComments) {
    this.showComments = showComments;
  }

  public boolean isEnableExperimentalFeatures() {
    return enableExperimentalFeatures;
  }

  public void setEnableExperimentalFeatures(final boolean enableExperimentalFeatures) {
    this.enableExperimentalFeatures = enableExperimentalFeatures;
  }

  public boolean isCollectAnalytics() {
    return collectAnalytics;
  }

  public void setCollectAnalytics(final boolean collectAnalytics) {
    this.collectAnalytics = collectAnalytics;
    // Listeners run after the field is updated, so any that read isCollectAnalytics see the new
    // value; they are called even when the value is unchanged.
    telemetrySettingsListeners.forEach(c -> c.onTelemetryEnabled(collectAnalytics));
  }

  public String getClassNameTemplate() {
    return classNameTemplate;
  }

  public void setClassNameTemplate(final String classNameTemplate) {
    this.classNameTemplate = classNameTemplate;
  }

  public String getMethodNameTemplate() {
    return methodNameTemplate;
  }

  public void setMethodNameTemplate(final String methodNameTemplate) {
    this.methodNameTemplate = methodNameTemplate;
  }

  public boolean isInlineImmediateValues() {
    return inlineImmediateValues;
  }

  public void setInlineImmediateValues(final boolean inlineImmediateValues) {
    this.inlineImmediateValues = inlineImmediateValues;
  }

  public boolean isInlineChainedMemberAccesses() {
    return inlineChainedMemberAccesses;
  }

  public void setInlineChainedMemberAccesses(final boolean inlineChainedMemberAccesses) {
    this.inlineChainedMemberAccesses = inlineChainedMemberAccesses;
  }

  public boolean isInlineArrangeIntoAct() {
    return inlineArrangeIntoAct;
  }

  public void setInlineArrangeIntoAct(final boolean inlineArrangeIntoAct) {
    this.inlineArrangeIntoAct = inlineArrangeIntoAct;
  }

  public boolean isInlineActIntoAssert() {
    return inlineActIntoAssert;
  }

  public void setInlineActIntoAssert(final boolean inlineActIntoAssert) {
    this.inlineActIntoAssert = inlineActIntoAssert;
  }

  public boolean isInlineMethodInvocationFromConstructor() {
    return inlineMethodInvocationFromConstructor;
  }

  public void setInlineMethodInvocationFromConstructor(
      final boolean inlineMethodInvocationFromConstructor) {
    this.inlineMethodInvocationFromConstructor = inlineMethodInvocationFromConstructor;
  }

  public CoverSettingsConfig.InliningOption getCurrentInliningOption() {
    return currentInliningOption;
  }

  public void setCurrentInliningOption(final InliningOption currentInliningOption) {
    this.currentInliningOption = currentInliningOption;
  }

  /**
   * BRIEF turns all five inline flags on and comments off; VERBOSE turns off arrange-into-act and
   * act-into-assert, keeps the other three on, and shows comments. currentInliningOption is not
   * touched, and a null argument throws NullPointerException in the switch.
   */
  public final void applyInliningOption(final InliningOption inliningOption) {
    switch (inliningOption) {
      case BRIEF:
        setInlineArrangeIntoAct(true);
        setInlineChainedMemberAccesses(true);
        setInlineImmediateValues(true);
        setInlineActIntoAssert(true);
        setInlineMethodInvocationFromConstructor(true);
        setShowComments(false);
        break;
      case VERBOSE:
        setInlineArrangeIntoAct(false);
        setInlineChainedMemberAccesses(true);
        setInlineImmediateValues(true);
        setInlineActIntoAssert(false);
        setInlineMethodInvocationFromConstructor(true);
        setShowComments(true);
        break;
      default:
        // For 'Custom' preset, do not apply any values, as the user has
        // complete control over inlining options
        break;
    }
  }

  /**
   * Anything other than BRIEF or VERBOSE, including CUSTOM and null, gets the custom label.
   */
  public static String inliningOptionLabel(final InliningOption inliningOption) {
    if (inliningOption == InliningOption.BRIEF) {
      return Messages2.BRIEF_INLINING_LABEL;
    } else if (inliningOption == InliningOption.VERBOSE) {
      return Messages2.VERBOSE_INLINING_LABEL;
    }
    return Messages2.CUSTOM_INLINING_LABEL;
  }

  public TestFrameworkType getCurrentTestFramework() {
    return currentTestFramework;
  }

  public void setCurrentTestFramework(final TestFrameworkType testFramework) {
    this.currentTestFramework = testFramework;
  }

  /**
   * There is no way to remove a listener, so it receives every later analytics change.
   */
  public final void addTelemetryListener(final TelemetrySettingsListener listener) {
    telemetrySettingsListeners.add(listener);
  }

  public boolean isSpringIntegrationTestsEnabled() {
    return isSpringIntegrationTestsEnabled;
  }

  public boolean isKeepTestsWithoutAssertions() {
    return keepTestsWithoutAssertions;
  }

  public void setKeepTestsWithoutAssertions(boolean keepTestsWithoutAssertions) {
    this.keepTestsWithoutAssertions = keepTestsWithoutAssertions;
  }

  public boolean isKeepNondeterministicTests() {
    return keepNondeterministicTests;
  }

  public void setKeepNondeterministicTests(boolean keepNondeterministicTests) {
    this.keepNondeterministicTests = keepNondeterministicTests;
  }

  public boolean isKeepThrowingTests() {
    return keepThrowingTests;
  }

  public void setKeepThrowingTests(boolean keepThrowingTests) {
    this.keepThrowingTests = keepThrowingTests;
  }

  public boolean isKeepTestsWithViolations() {
    return keepTestsWithViolations;
  }

  public void setKeepTestsWithViolations(boolean keepTestsWithViolations) {
    this.keepTestsWithViolations = keepTestsWithViolations;
  }

  public boolean isCoverAllEnums() {
    return coverAllEnums;
  }

  public void setCoverAllEnums(boolean coverAllEnums) {
    this.coverAllEnums = coverAllEnums;
  }

  public boolean isShowWriteTestsGutterIcons() {
    return showWriteTestsGutterIcons;
  }

  public void setShowWriteTestsGutterIcons(boolean showWriteTestsGutterIcons) {
    this.showWriteTestsGutterIcons = showWriteTestsGutterIcons;
    // Gutter icon listeners define no callback, so nothing is notified.
    gutterIconSettingsListeners.forEach(listener -> { });
  }

  public void setSpringIntegrationTestsEnabled(boolean isSpringIntegrationTestsEnabled) {
    this.isSpringIntegrationTestsEnabled = isSpringIntegrationTestsEnabled;
  }


  public String getActiveProfiles() {
    return activeProfiles;
  }

  public void setActiveProfiles(String activeProfiles) {
    this.activeProfiles = activeProfiles;
  }

  public String getPerMethodWarningSuppression() {
    return perMethodWarningSuppression;
  }

  public void setPerMethodWarningSuppression(String perMethodWarningSuppression) {
    this.perMethodWarningSuppression = perMethodWarningSuppression;
  }

  public String getAllowedJNIs() {
    return allowedJNIs;
  }

  public void setAllowedJNIs(String allowedJNIs) {
    this.allowedJNIs = allowedJNIs;
  }

  public boolean isSandboxingEnabled() {
    return isSandboxingEnabled;
  }

  /**
   * Writes the same field as setSandboxingEnabled below, so either setter has the same effect.
   */
  public void setSendBoxingEnabled(final boolean isSandboxingEnabled) {
    this.isSandboxingEnabled = isSandboxingEnabled;
  }

  public void setSandboxingEnabled(final boolean isSandboxingEnabled) {
    this.isSandboxingEnabled = isSandboxingEnabled;
  }

  @Override
  public void loadState(final CoverSettingsConfig state) {
    // Copies the loaded values into this instance instead of replacing it, so existing references
    // to the component see the restored settings.
    XmlSerializerUtil.copyBean(state, this);
  }
}
