package com.zalviren.cover.launcher;

import java.net.URL;

/**
 * Loads the cover jar for the launcher. {@code java.*} comes from the parent, other platform
 * packages from the parent first; every other class is taken from the cover jar only, so the copy of a class in the launcher's own jar never shadows
 * the one in the cover jar. Its classes are never instrumented.
 */
public class CoverClassLoader extends FilteringClassLoader implements NoInstrumentation {

  static {
    ClassLoader.registerAsParallelCapable();
  }

  public CoverClassLoader(URL[] urls) {
    super(urls, Launcher.class.getClassLoader());
  }

  @Override
  public LoadingPolicy findPolicy(String name) {
    if (name.startsWith("java.")) {
      return LoadingPolicy.DELEGATE_ONLY;
    }
    // Packages that the platform may hold, but a library in the cover jar may too.
    if (name.startsWith("javax.")
        || name.startsWith("jdk.")
        || name.startsWith("sun.")
        || name.startsWith("com.sun.")
        || name.startsWith("org.w3c.")
        || name.startsWith("org.xml.")) {
      return LoadingPolicy.DELEGATE_THEN_LOCAL;
    }
    return LoadingPolicy.LOCAL_ONLY;
  }
}
