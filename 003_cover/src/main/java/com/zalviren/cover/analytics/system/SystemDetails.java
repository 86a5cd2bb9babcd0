/*
 * Reads host details through the OSHI library, from one shared SystemInfo, and returns them as
 * strings.
 */
package com.zalviren.cover.analytics.system;

import java.util.HashMap;
import java.util.Map;

import oshi.SystemInfo;

/**
 * Utility class to gather system properties.
 */
public final class SystemDetails {

  private static final SystemInfo systemInfo = new SystemInfo();

  /**
   * Returns a new mutable map with three fixed cover- keys: the OS description, the CPU name and
   * the total RAM in bytes as decimal text.
   */
  public static Map<String, String> collectProperties() {
    final Map<String, String> props = new HashMap<>();
    props.put("cover-operating-system", operatingSystem());
    props.put("cover-cpu", cpuName());
    props.put("cover-ram-bytes", ramBytes());
    return props;
  }

  public static String cpuName() {
    return systemInfo.getHardware().getProcessor().getProcessorIdentifier().getName();
  }

  public static String ramBytes() {
    return String.valueOf(systemInfo.getHardware().getMemory().getTotal());
  }

  public static String operatingSystem() {
    return systemInfo.getOperatingSystem().toString();
  }
}
