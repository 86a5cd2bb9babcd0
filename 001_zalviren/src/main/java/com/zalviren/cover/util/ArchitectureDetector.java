package com.zalviren.cover.util;

public final class ArchitectureDetector {

  static {
    System.getProperty("os.name").toLowerCase();
  }


  // Uses sun.arch.data.model where the JVM defines it, otherwise falls back to checking os.arch.
  public static final boolean is64BitJvm() {
    String archDataModel = System.getProperty("sun.arch.data.model");
    if (archDataModel != null) {
      return archDataModel.equals("64");
    }
    // Lowercased so the match ignores case. Without os.arch, the default fails all three tests and
    // the result is false.
    String arch = System.getProperty("os.arch", "no arch").toLowerCase();
    return arch.equals("x86_64") || arch.equals("amd64") || arch.equals("aarch64");
  }



}
