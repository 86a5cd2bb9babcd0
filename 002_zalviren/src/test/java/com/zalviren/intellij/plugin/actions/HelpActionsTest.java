package com.zalviren.intellij.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.ide.browsers.BrowserLauncher;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help actions of the plug-in's menu open their addresses in the browser, which the host
 * stand-in's browser launcher records.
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
}
