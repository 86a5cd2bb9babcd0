package com.zalviren.intellij.plugin.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.zalviren.intellij.plugin.messages.Messages2;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings service that plugin.xml registers keeps what is set across a restart of the host
 * stand-in, and tells its telemetry listeners.
 */
class CoverSettingsConfigTest {

  @Test
  void settingsPersistAcrossRestarts(@TempDir Path config) throws Exception {
    PluginHost first = new PluginHost(new HostApplication(config), getClass().getClassLoader());
    CoverSettingsConfig settings = ApplicationManager.getApplication().getService(CoverSettingsConfig.class);
    List<Boolean> told = new ArrayList<>();
    settings.addTelemetryListener(told::add);
    settings.setCurrentTestFramework(TestFrameworkNames.frameworkForLabel("JUnit 5"));
    settings.setClassNameTemplate("${CLASS_NAME}GeneratedTest");
    settings.setCollectAnalytics(false);
    settings.setShowWriteTestsGutterIcons(false);
    settings.applyInliningOption(CoverSettingsConfig.InliningOption.VERBOSE);
    first.exit();

    new PluginHost(new HostApplication(config), getClass().getClassLoader());
    CoverSettingsConfig loaded = ApplicationManager.getApplication().getService(CoverSettingsConfig.class);
    assertEquals(List.of(false), told);
    assertEquals(TestFrameworkType.JUNIT5, loaded.getCurrentTestFramework());
    assertEquals("${CLASS_NAME}GeneratedTest", loaded.getClassNameTemplate());
    assertFalse(loaded.isCollectAnalytics());
    assertFalse(loaded.isShowWriteTestsGutterIcons());
    assertFalse(loaded.isInlineArrangeIntoAct());
    assertEquals("JUnit 5", TestFrameworkNames.labelForFramework(loaded.getCurrentTestFramework()));
  }

  @Test
  void inliningPresetsAndFrameworkLabels() {
    CoverSettingsConfig settings = new CoverSettingsConfig();
    assertTrue(settings.isInlineArrangeIntoAct() && !settings.isShowComments());
    settings.applyInliningOption(CoverSettingsConfig.InliningOption.VERBOSE);
    assertFalse(settings.isInlineArrangeIntoAct() || settings.isInlineActIntoAssert());
    assertTrue(settings.isShowComments());
    // CUSTOM leaves the flags as the user set them.
    settings.setInlineActIntoAssert(true);
    settings.applyInliningOption(CoverSettingsConfig.InliningOption.CUSTOM);
    assertTrue(settings.isInlineActIntoAssert());
    assertEquals(Messages2.CUSTOM_INLINING_LABEL, CoverSettingsConfig.inliningOptionLabel(null));

    assertEquals(List.of("JUnit 4", "JUnit 5", "Auto-Detect"), TestFrameworkNames.getFrameworkLabels());
    assertEquals(TestFrameworkType.AUTO, TestFrameworkNames.frameworkForLabel("Auto-Detect"));
    assertNull(TestFrameworkNames.frameworkForLabel("TestNG"));
  }
}
