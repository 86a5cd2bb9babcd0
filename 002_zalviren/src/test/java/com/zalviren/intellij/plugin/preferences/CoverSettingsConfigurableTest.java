package com.zalviren.intellij.plugin.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.host.SettingsDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.zalviren.intellij.plugin.messages.Messages2;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings page that the plug-in's settings action opens: what the user changes there is
 * applied and kept, and an invalid name template is refused, with the host stand-in playing the
 * IDE.
 */
class CoverSettingsConfigurableTest {

  @Test
  void appliesChangesAndRefusesAnInvalidNameTemplate(@TempDir Path dir) throws Exception {
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());
    host.perform("Cover.OpenSettings", null);
    SettingsDialog dialog = SettingsDialog.last();
    Object panel = field(dialog.getPage(), "settingsPanel");
    CoverSettingsConfig settings = ApplicationManager.getApplication().getService(CoverSettingsConfig.class);

    ((JComboBox<?>) field(panel, "testFrameworkCombo")).setSelectedItem("JUnit 5");
    ((JTextField) field(panel, "classNameField")).setText("${CLASS_NAME}WrittenTest");
    ((JCheckBox) field(panel, "showCommentsCheckBox")).setSelected(!settings.isShowComments());
    boolean comments = !settings.isShowComments();
    ((JCheckBox) field(panel, "collectUsageCheckBox")).setSelected(!settings.isCollectAnalytics());
    boolean telemetry = !settings.isCollectAnalytics();
    assertTrue(dialog.ok());
    assertEquals(TestFrameworkType.JUNIT5, settings.getCurrentTestFramework());
    assertEquals("${CLASS_NAME}WrittenTest", settings.getClassNameTemplate());
    assertEquals(comments, settings.isShowComments());
    assertEquals(telemetry, settings.isCollectAnalytics());

    host.perform("Cover.OpenSettings", null);
    dialog = SettingsDialog.last();
    panel = field(dialog.getPage(), "settingsPanel");
    ((JTextField) field(panel, "classNameField")).setText("");
    assertFalse(dialog.ok());
    assertEquals(Messages2.INVALID_CLASS_NAME_TEMPLATE, dialog.getError());
    assertEquals("${CLASS_NAME}WrittenTest", settings.getClassNameTemplate());
    host.exit();
  }

  private static Object field(Object owner, String name) throws ReflectiveOperationException {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
