package com.zalviren.intellij.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.openapi.ui.DialogWrapper;
import com.zalviren.intellij.plugin.ui.WelcomeDialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help actions of the plug-in's menu open their addresses in the browser, which the host
 * stand-in's browser launcher records; the welcome dialog opens on the first start and the notes
 * of what is new on the first start of a new version.
 */
class HelpActionsTest {

  @Test
  void helpActionsOpenTheirAddresses(@TempDir Path dir) throws Exception {
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());
    List<String> opened = BrowserLauncher.getInstance().opened();
    int before = opened.size();
    host.perform("Cover.ViewDocumentation", null);
    host.perform("Cover.CommunityForum", null);
    host.perform("Cover.Feedback", null);
    assertEquals(List.of(
        "https://docs.vendor.example/getting-started/intellij-plugin/"
            + "?utm_source=intellij&utm_medium=menu&utm_campaign=plugin",
        "https://forum.vendor.example?utm_source=intellij&utm_medium=menu&utm_campaign=plugin",
        "https://survey.vendor.example/feedback"), opened.subList(before, opened.size()));
    host.exit();
  }

  @Test
  void welcomeOnFirstStartAndWhatsNewOnANewVersion(@TempDir Path dir) throws Exception {
    Path config = dir.resolve("config");
    PluginHost first = new PluginHost(new HostApplication(config), getClass().getClassLoader());
    int dialogs = DialogWrapper.openDialogs().size();
    first.openProject(dir, Collections.emptyList());
    assertTrue(DialogWrapper.openDialogs().subList(dialogs, DialogWrapper.openDialogs().size()).stream()
        .anyMatch(d -> d instanceof WelcomeDialog));
    first.exit();

    // the next start is on another version than the one the user saw last
    Path check = config.resolve("CoverInstallationCheck.xml");
    Files.writeString(check, Files.readString(check).replace("1.0-SNAPSHOT", "0.9-SNAPSHOT"));
    List<String> opened = BrowserLauncher.getInstance().opened();
    int before = opened.size();
    PluginHost next = new PluginHost(new HostApplication(config), getClass().getClassLoader());
    next.openProject(dir, Collections.emptyList());
    assertEquals(List.of("https://docs.vendor.example/whats-new/1-0"), opened.subList(before, opened.size()));
    next.exit();
  }
}
