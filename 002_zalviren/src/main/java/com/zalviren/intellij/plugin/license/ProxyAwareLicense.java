/*
 * Wraps another license manager and passes every call straight through, except start. start reads
 * the IDE's HTTP proxy settings and, when a proxy applies, calls configureProxy on the delegate in
 * place of start. Because close is forwarded too, closing the wrapper in try-with-resources also
 * closes the delegate.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.intellij.util.net.HttpConfigurable;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class ProxyAwareLicense implements LicenseManager2 {
  /**
   * Every forwarded call goes to this single delegate, and the wrapper keeps no other state.
   */
  private final LicenseManager2 delegate;

  public ProxyAwareLicense(LicenseManager2 delegate) {
    this.delegate = delegate;
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public void start() {
    // The settings are read at each start call, so changes made in the IDE between starts are
    // picked up.
    final HttpConfigurable proxy = HttpConfigurable.getInstance();
    // A proxy applies only when proxy use is on, the host is not blank and the port is positive.
    // For example, host set but port 0 takes the delegate.start() branch.
    if (proxy.USE_HTTP_PROXY
        && !StringUtils.isBlank(proxy.PROXY_HOST)
        && proxy.PROXY_PORT > 0) {

      // Stands in for delegate.start() when a proxy applies, passing the IDE's proxy login and
      // plain password.
      this.delegate.configureProxy(
          proxy.PROXY_HOST, proxy.PROXY_PORT, proxy.getProxyLogin(), proxy.getPlainProxyPassword());
    } else {
      // With no applicable proxy, the delegate starts normally.
      this.delegate.start();
    }
  }

  /**
   * Explicit proxy settings from callers bypass the IDE settings and reach the delegate unchanged.
   */
  @Override
  public void configureProxy(String host, int port, @Nullable String username, @Nullable String password) {
    this.delegate.configureProxy(host, port, username, password);
  }

  @Override
  public void setLicenseKey(String key) {
    this.delegate.setLicenseKey(key);
  }

  @Override
  public void refresh() {
    this.delegate.refresh();
  }

  @Override
  public void validate() {
    this.delegate.validate();
  }


  @Override
  public void reset() {
    this.delegate.reset();
  }

  @Override
  public LicenseStatus getStatus() {
    return this.delegate.getStatus();
  }

  @Override
  public boolean hasRemaining(LicenseFeature2 feature) {
    return this.delegate.hasRemaining(feature);
  }

  @Override
  public Optional<Integer> getUsage(LicenseFeature2 feature) {
    return this.delegate.getUsage(feature);
  }

  @Override
  public Optional<Integer> getBudget(LicenseFeature2 feature) {
    return this.delegate.getBudget(feature);
  }

  @Override
  public boolean isEnabled(LicenseFeature2 feature) {
    return this.delegate.isEnabled(feature);
  }

  @Override
  public void addUsage(LicenseFeature2 feature, int value) {
    this.delegate.addUsage(feature, value);
  }

  @Override
  public Feature2 getFeatureLicense(LicenseFeature2 feature) {
    return this.delegate.getFeatureLicense(feature);
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    return this.delegate.getLicenseInfo();
  }

  @Override
  public void activateCommunity(@Nullable String key) {
    this.delegate.activateCommunity(key);
  }

  @Override
  public void consume(LicenseFeature2 feature) {
    this.delegate.consume(feature);
  }

  @Override
  public void release(LicenseFeature2 feature) {
    this.delegate.release(feature);
  }

  @Override
  public void activateWithRestart(String key) {
    this.delegate.activateWithRestart(key);
  }

  @Override
  public void reactivate(String key) {
    this.delegate.reactivate(key);
  }

  @Override
  public Optional<Integer> getRemaining(LicenseFeature2 feature) {
    return this.delegate.getRemaining(feature);
  }

  @Override
  public void onEvent(String category, int code, String message, String messageId) {
    this.delegate.onEvent(category, code, message, messageId);
  }

  @Override
  public void setServerUrl(String url) {
    this.delegate.setServerUrl(url);
  }

  @Override
  public void setAppId(String appId) {
    this.delegate.setAppId(appId);
  }

  @Override
  public void setHardwareId(@Nullable String hardwareId) {
    this.delegate.setHardwareId(hardwareId);
  }
}
