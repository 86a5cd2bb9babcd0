package com.zalviren.intellij.plugin.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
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
}
