package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The dependent service is unable to start up, because a required component could not be found.
 */
public class ServiceStartupComponentUnavailableMessage extends EnvironmentMessage
    implements NonSerializableException {

  /** Which component is unavailable */
  public enum Component {
    /** The service itself */
    SERVICE("service itself"),
    /** The launcher of the service */
    LAUNCHER("launcher"),
    /** The isolation layer of the service */
    ISOLATION_LAYER("isolation layer");

    /**
     * Fixed for each constant and read through getUserFriendlyLabel.
     */
    private final String userFriendlyLabel;

    Component(String userFriendlyLabel) {
      this.userFriendlyLabel = userFriendlyLabel;
    }

    /**
     * Declared final, so no constant can supply its own body for it.
     */
    public final String getUserFriendlyLabel() {
      return userFriendlyLabel;
    }
  }

  public final String service;
  public final Component component;
  /**
   * May be null, as in the LAUNCHER sample.
   */
  @Nullable public final String expectedPath;

  public ServiceStartupComponentUnavailableMessage(
      String service, Component component, @Nullable String expectedPath) {
    this.service = service;
    this.component = component;
    this.expectedPath = expectedPath;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // component is formatted with its user-friendly label, such as "isolation layer".
    return String.format(
        "Failed to start up %s: component %s not found%s",
        service, component.getUserFriendlyLabel(), expectedPath == null ? "" : " in " + expectedPath);
  }

  /**
   * The samples cover all three components, with both a null and a given expectedPath.
   */
  static List<ServiceStartupComponentUnavailableMessage> createTestInstances() {
    return Arrays.asList(
        new ServiceStartupComponentUnavailableMessage("test", Component.LAUNCHER, null),
        new ServiceStartupComponentUnavailableMessage("test", Component.SERVICE, "/expected/path"),
        new ServiceStartupComponentUnavailableMessage("test", Component.ISOLATION_LAYER, "/expected/path"));
  }
}
