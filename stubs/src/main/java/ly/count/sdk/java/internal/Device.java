/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk.java.internal;

/**
 * What the SDK reports about this device and application, one per process.
 */
public final class Device {

  public static final Device dev = new Device();

  private String appVersion;

  private Device() {}

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getAppVersion() {
    return appVersion;
  }
}
