/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring;


/**
 * Settings of the client: the server address, the application, the machine's identity and an
 * optional HTTP proxy.
 */
public final class LicenseSpringConfiguration {
  /** Default address of the licence server: this machine. */
  public static final String DEFAULT_SERVER_URL = "http://localhost:8089";

  private final ClientConfigurationBuilder settings;

  private LicenseSpringConfiguration(ClientConfigurationBuilder settings) {
    this.settings = settings;
  }

  public static ClientConfigurationBuilder builder() {
    return new ClientConfigurationBuilder();
  }

  public String getServerUrl() {
    return settings.serverUrl;
  }

  /** Collects the settings; build() freezes them. */
  public static final class ClientConfigurationBuilder {
    private String serverUrl = DEFAULT_SERVER_URL;
    private String appName;
    private IdentityProvider identityProvider;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPass;

    public ClientConfigurationBuilder serverUrl(String serverUrl) {
      this.serverUrl = serverUrl;
      return this;
    }

    public ClientConfigurationBuilder appName(String appName) {
      this.appName = appName;
      return this;
    }

    public ClientConfigurationBuilder identityProvider(IdentityProvider identityProvider) {
      this.identityProvider = identityProvider;
      return this;
    }

    public ClientConfigurationBuilder proxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
      return this;
    }

    public ClientConfigurationBuilder proxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
      return this;
    }

    public ClientConfigurationBuilder proxyUser(String proxyUser) {
      this.proxyUser = proxyUser;
      return this;
    }

    public ClientConfigurationBuilder proxyPass(String proxyPass) {
      this.proxyPass = proxyPass;
      return this;
    }

    public LicenseSpringConfiguration build() {
      return new LicenseSpringConfiguration(this);
    }
  }
}
