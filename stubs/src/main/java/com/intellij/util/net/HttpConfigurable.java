/*
 * Stand-in for the IntelliJ platform's com.intellij.util.net.HttpConfigurable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.net;

/** The host's proxy settings (system properties host.proxy.host/port/login/password). */
public class HttpConfigurable {
  public boolean USE_HTTP_PROXY = System.getProperty("host.proxy.host") != null;
  public String PROXY_HOST = System.getProperty("host.proxy.host", "");
  public int PROXY_PORT = Integer.getInteger("host.proxy.port", 0);

  public static HttpConfigurable getInstance() {
    return new HttpConfigurable();
  }

  public String getProxyLogin() {
    return System.getProperty("host.proxy.login");
  }

  public String getPlainProxyPassword() {
    return System.getProperty("host.proxy.password");
  }
}
