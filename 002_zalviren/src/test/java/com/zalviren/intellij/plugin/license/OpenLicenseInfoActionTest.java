package com.zalviren.intellij.plugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.ui.DialogWrapper;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence information action, with the host stand-in playing the IDE and the licence server
 * stand-in holding no licence: the dialog it opens shows the status the licence manager reports.
 */
class OpenLicenseInfoActionTest {

  @Test
  void showsThatNoLicenceIsLinked(@TempDir Path dir) throws Exception {
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    try {
      PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
      host.openProject(dir.resolve("project"), Collections.emptyList());
      host.perform("Cover.LicenseInfo", null);

      List<DialogWrapper> open = DialogWrapper.openDialogs();
      DialogWrapper dialog = open.get(open.size() - 1);
      assertTrue(dialog instanceof LicenseInfoDialog, String.valueOf(dialog));
      List<String> texts = new ArrayList<>();
      labels(dialog.getContentPanel(), texts);
      assertTrue(texts.contains("There is no license linked to your product"), texts.toString());
      host.exit();
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  private static void labels(Component c, List<String> texts) {
    if (c instanceof JLabel) {
      texts.add(((JLabel) c).getText());
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        labels(child, texts);
      }
    }
  }
}
