/*
 * Reports that a startup component of a named service could not be found, optionally with where it
 * was expected. The Component enum names the missing part and supplies the wording for getMessage,
 * and a null expectedPath drops the location from the text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ServiceStartupComponentUnavailableMessage extends EnvironmentMessage
    implements NonSerializableException {

  /**
   * Each constant passes its label to the constructor; getMessage shows that label, not the
   * constant name.
   */
  public enum Component {
    SERVICE("service itself"),
    LAUNCHER("launcher"),
    ISOLATION_LAYER("isolation layer");

    private final String userFriendlyLabel;

    Component(String userFriendlyLabel) {
      this.userFriendlyLabel = userFriendlyLabel;
    }

    public final String getUserFriendlyLabel() {
      return this.userFriendlyLabel;
    }
  }

  public final String service;
  public final Component component;
  /**
   * Null when no location is known; the message then leaves the location out.
   */
  @Nullable
  public final String expectedPath;

  public ServiceStartupComponentUnavailableMessage(
      String service,
      Component component,
      @Nullable String expectedPath) {
    this.service = service;
    this.component = component;
    this.expectedPath = expectedPath;
  }

  /**
   * Example: service "test", LAUNCHER and a null path give "Failed to start up test: component
   * launcher not found"; SERVICE with /expected/path gives "component service itself not found in
   * /expected/path".
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    // The component is shown by getUserFriendlyLabel(), for example "launcher".
    return String.format(
        "Failed to start up %s: component %s not found%s",
        service, component.getUserFriendlyLabel(), expectedPath == null ? "" : " in " + expectedPath);
  }

  /**
   * The three instances use each Component once and hit both the null and non-null expectedPath
   * branches.
   */
  @TestingOnly
  static List<ServiceStartupComponentUnavailableMessage> createTestInstances() {
    return Arrays.asList(
        new ServiceStartupComponentUnavailableMessage(
            "test",
            Component.LAUNCHER,
            null),
        new ServiceStartupComponentUnavailableMessage(
            "test",
            Component.SERVICE,
            "/expected/path"),
        new ServiceStartupComponentUnavailableMessage(
            "test",
            Component.ISOLATION_LAYER,
            "/expected/path"));
  }
}
