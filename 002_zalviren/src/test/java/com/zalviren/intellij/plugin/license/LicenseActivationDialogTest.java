package com.zalviren.intellij.plugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.sun.net.httpserver.HttpServer;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Activating a licence from the plug-in, with the host stand-in playing the IDE and the licence
 * server stand-in refusing: the activation action opens the dialog, the key the user enters is
 * sent and refused, the refusal is recorded to the telemetry sink (a local HTTP server here), the
 * licence stays absent, and the error report to the user stops at the message templates that this
 * build does not ship.
 */
class LicenseActivationDialogTest {

  @Test
  void activationIsRefusedByTheServer(@TempDir Path dir) throws Exception {
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    List<String> bodies = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      Path plugin = dir.resolve("plugin");
      Files.createDirectories(plugin.resolve("META-INF"));
      try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
        Files.copy(in, plugin.resolve("META-INF/plugin.xml"));
      }
      Files.writeString(plugin.resolve("META-INF/telemetry.properties"), "backend=cover-reports\n"
          + "api_url=http://localhost:" + server.getAddress().getPort() + "/events\nserver_app_key=local\n");
      ClassLoader loader = new URLClassLoader(new URL[] {plugin.toUri().toURL()}, getClass().getClassLoader());
      PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), loader);
      ApplicationManager.getApplication().getService(CoverSettingsConfig.class).setCollectAnalytics(true);
      host.openProject(dir.resolve("project"), Collections.emptyList());

      // the startup check found no licence, so the activation action is there and opens the dialog
      assertTrue(Dialogs.getActivationNeeded());
      host.perform("Cover.ActivateLicense", null);

      // the user enters a key in the dialog and presses Activate
      LicenseActivationDialog dialog = new LicenseActivationDialog(host.getProject());
      // the e-mail field shows its placeholder (no address), which focusing the field clears
      JTextField email = (JTextField) field(dialog, "emailField");
      for (FocusListener focused : email.getFocusListeners()) {
        focused.focusGained(new FocusEvent(email, FocusEvent.FOCUS_GAINED));
      }
      assertEquals("", email.getText());
      JFormattedTextField key = (JFormattedTextField) field(dialog, "keyField");
      key.setText("ABCD-EFGH-IJKL-MNOP");
      for (KeyListener typed : key.getKeyListeners()) {
        typed.keyReleased(new KeyEvent(key, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_P, 'P'));
      }
      JButton activate = (JButton) field(dialog, "activateButton");
      Throwable shown = assertThrows(Throwable.class, activate::doClick);
      StringBuilder chain = new StringBuilder();
      for (Throwable t = shown; t != null; t = t.getCause()) {
        chain.append(t).append('\n');
      }
      assertTrue(chain.toString().contains("Missing resource"), chain.toString());

      try (LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
        license.start();
        assertEquals(LicenseStatus.ABSENT, license.getStatus());
      }
      host.exit();
      String sent = String.join("\n", bodies);
      assertTrue(sent.contains("License Key Screen Open"), sent);
      assertTrue(sent.contains("License Key Activation Failure"), sent);
      assertTrue(sent.contains("ABCD-EFGH-IJKL-MNOP"), sent);
    } finally {
      server.stop(0);
      System.setProperty("user.home", userHome);
    }
  }

  private static Object field(Object owner, String name) throws ReflectiveOperationException {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
