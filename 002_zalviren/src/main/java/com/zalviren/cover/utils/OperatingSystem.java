package com.zalviren.cover.utils;

/** Provides information about the current operating system */
public final class OperatingSystem {
  /**
   * Read and lowercased once, when the class loads.
   */
  private static String osName = System.getProperty("os.name").toLowerCase();

  /** Whether we are running on Windows */
  public static final boolean isWindows() {
    return (osName.indexOf("win") >= 0);
  }

  /** Whether this is a 64-bit operating system */
  public static final boolean is64Bit() {
    // This is the JVM's own bitness, "32" or "64". os.arch is used only when it is absent.
    String vmBitness = System.getProperty("sun.arch.data.model");
    if (vmBitness != null) {
      return vmBitness.equals("64");
    }
    String osArch = System.getProperty("os.arch", "no arch").toLowerCase();
    return osArch.equals("x86_64") || osArch.equals("amd64") || osArch.equals("aarch64");
  }
}
