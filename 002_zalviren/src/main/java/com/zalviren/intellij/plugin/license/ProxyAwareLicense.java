package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.license.core.LicenseFeature2;
import com.zalviren.cover.license.core.LicenseInfo2;
import com.zalviren.cover.license.core.LicenseManager2;
import com.zalviren.cover.license.core.LicenseStatus;
import com.intellij.util.net.HttpConfigurable;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * License manager wrapper that applies the IDE's HTTP proxy settings during init. Every other
 * method passes straight to the delegate.
 */
public final class ProxyAwareLicense implements LicenseManager2 {
  private final LicenseManager2 delegate;

  public ProxyAwareLicense(LicenseManager2 delegate) {
    this.delegate = delegate;
  }

  @Override
  public void close() {
    // Closing the wrapper closes the delegate, so callers using try-with-resources release both.
    delegate.close();
  }

  @Override
  public void init() {
    final HttpConfigurable proxy = HttpConfigurable.getInstance();
    // The proxy is used only when it is enabled, the host is non-blank and the port is positive.
    // With the proxy enabled and port 0, the plain init runs instead.
    if (proxy.USE_HTTP_PROXY
        && !StringUtils.isBlank(proxy.PROXY_HOST)
        && proxy.PROXY_PORT > 0) {

      // Stands in for delegate.init() when a proxy applies, passing the IDE's proxy login and
      // plain password.
      this.delegate.activateWithProxy(
          proxy.PROXY_HOST, proxy.PROXY_PORT, proxy.getProxyLogin(), proxy.getPlainProxyPassword());
    } else {
      this.delegate.init();
    }
  }

  @Override
  public void activateWithProxy(String host, int port, String username, String password) {
    this.delegate.activateWithProxy(host, port, username, password);
  }

  @Override
  public void activate(String key) {
    this.delegate.activate(key);
  }

  @Override
  public void sync() {
    this.delegate.sync();
  }

  @Override
  public void unlock() {
    this.delegate.unlock();
  }


  @Override
  public void clearVerification() {
    this.delegate.clearVerification();
  }

  @Override
  public LicenseStatus getStatus() {
    return this.delegate.getStatus();
  }

  @Override
  public boolean hasFeature(LicenseFeature2 feature) {
    return this.delegate.hasFeature(feature);
  }

  @Override
  public Optional<Integer> getUsage(LicenseFeature2 feature) {
    return this.delegate.getUsage(feature);
  }

  @Override
  public Optional<Integer> getLimit(LicenseFeature2 feature) {
    return this.delegate.getLimit(feature);
  }

  @Override
  public boolean isEnabled(LicenseFeature2 feature) {
    return this.delegate.isEnabled(feature);
  }

  @Override
  public void setFeatureValue(LicenseFeature2 feature, int value) {
    this.delegate.setFeatureValue(feature, value);
  }

  @Override
  public Feature2 getFeature(LicenseFeature2 feature) {
    return this.delegate.getFeature(feature);
  }

  @Override
  public LicenseInfo2 getLicenseInfo() {
    return this.delegate.getLicenseInfo();
  }

  @Override
  public void activateCommunity(@Nullable String key) {
    this.delegate.activateCommunity(key);
  }

  @Override
  public void ensureFeature(LicenseFeature2 feature) {
    this.delegate.ensureFeature(feature);
  }

  @Override
  public void resetFeature(LicenseFeature2 feature) {
    this.delegate.resetFeature(feature);
  }

  @Override
  public void activateWithRestart(String key) {
    this.delegate.activateWithRestart(key);
  }

  @Override
  public void reactivate(String key) {
    this.delegate.reactivate(key);
  }
}
