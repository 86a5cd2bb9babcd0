/*
 * Builds, once at class load, the list of native library names that belong to the running JVM, and
 * getForJVM hands that list out. The static block first scans the JDK library folder and strips
 * the OS-specific file naming from each name. Only if that finds nothing does it fall back to
 * hard-coded per-OS lists that depend on the Java specification version.
 */
package com.zalviren.cover.sandboxing;

import com.zalviren.cover.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class SystemJNI {
  private static final Logger logger = LogFactory.getLogger(SystemJNI.class);

  /**
   * Map java specification version to a real version integer. Examples:
   * - older spec versions "1.6" maps to 6
   * - newer versions "9" maps to 9
   */
  private static final int version = toVersion(
    System.getProperty("java.specification.version"));

  /**
   * Set only by the static block below and never null afterwards.
   */
  private static List<String> KNOWN_JNIS = null;
  static {
    String java_runtime = System.getProperty("java.runtime.name");
    switch (java_runtime) {
      case "OpenJDK Runtime Environment":
      case "Java(TM) SE Runtime Environment":
        break;
      default:
        logger.warn("Unknown runtime environment {}, pretending it's OpenJDK",
          java_runtime);
    }

    // Discovery wins whenever it finds at least one library. An empty result, from an unknown OS
    // or an I/O failure, switches to the hard-coded lists.
    List<String> discoveredLibs = discoverJavaNativeLibraries();
    if (!discoveredLibs.isEmpty()) {
      KNOWN_JNIS = discoveredLibs;
    } else {
      KNOWN_JNIS = getOpenJDK();
    }
  }

  /**
   * Turns the spec version into a number: "1.8" loses its "1." prefix and gives 8, and "17" gives
   * 17. A non-numeric value such as "1.x" falls back to 12 with a warning.
   */
  private static int toVersion(String s) {
    try {
      // Initial "1." prefix indicates old numbering, e.g. "1.6"
      return s.startsWith("1.") ?
        Integer.parseInt(s.substring(2)) : Integer.parseInt(s);
    } catch (NumberFormatException e) {
      logger.warn("Unknown OpenJDK version, guessing 12");
      return 12;
    }
  }

  /**
   * Returns a fresh mutable list that the per-OS builders append to. Version 8 adds jpeg and jsdt,
   * while version 11 gets the newer set plus jaas.
   */
  private static List<String> getOpenJDKGeneric() {
    List<String> libs = new ArrayList<>();
    libs.addAll(Arrays.asList("awt", "fontmanager", "nio", "splashscreen",
        "sunec", "java", "instrument", "j2pcsc", "j2pkcs11", "jsound",
        "attach", "zip", "management", "net", "lcms", "unpack", "javalcms"));
    if (version <= 8) {
      libs.addAll(Arrays.asList("jpeg", "jsdt"));
    } else {
      libs.addAll(Arrays.asList("javajpeg", "prefs", "management_agent",
          "management_ext", "prefs", "jimage", "rmi"));
    }
    if (version >= 11) {
      libs.add("jaas");
    }
    return libs;
  }

  /**
   * Extends the generic list. The version ranges overlap, so version 10 receives jaas_unix and
   * jsoundalsa as well as extnet.
   */
  private static List<String> getOpenJDKLinux() {
    List<String> libs = getOpenJDKGeneric();
    libs.addAll(Arrays.asList("jvm", "sctp", "saproc", "j2gss"));
    if (version >= 8) {
      libs.addAll(Arrays.asList("awt_headless","awt_xawt"));
    }
    if (version <= 10) {
      libs.addAll(Arrays.asList("jaas_unix","jsoundalsa"));
    }
    if (version >= 10) {
      libs.add("extnet");
    }
    // 7;9-version specific files
    switch(version) {
      case 7:
        libs.add("mawt");
        break;
      case 9:
        libs.add("jelfshim");
        break;
    }
    return libs;
  }

  /**
   * Version 9 falls in both the <= 9 and >= 9 branches, so it gets sawindbg as well as le and
   * javaaccessbridge. Version 11 and later get saproc and j2gss in place of jaas_nt and jsoundds.
   */
  private static List<String> getOpenJDKWindows() {
    List<String> libs = getOpenJDKGeneric();
    libs.addAll(Arrays.asList("dt_shmem", "w2k_lsa_auth","sunmscapi"));
    if (version <= 9) {
      libs.add("sawindbg");
    }

    if (version >= 9) {
      libs.addAll(Arrays.asList("le", "javaaccessbridge"));
    }
    if (version <= 10) {
      libs.addAll(Arrays.asList("jaas_nt", "jsoundds"));
    } else {
      libs.addAll(Arrays.asList("saproc", "j2gss"));
    }
    return libs;
  }

  /**
   * Unlike the Linux and Windows lists, this one neither starts from the generic list nor depends
   * on the version.
   */
  private static List<String> getOpenJDKMacOS() {
    List<String> libs = new ArrayList<>();
    libs.addAll(Arrays.asList("AppleScriptEngine","attach","awt","awt_lwawt",
        "bci", "dcpr", "decora_sse","deploy","dt_socket", "fontmanager",
        "fxplugins", "glass", "g-lite", "gstreamer-lite", "hprof", "instrument",
        "j2gss", "j2pcsc", "j2pkcs11", "jaas_unix", "java", "java_crw_demo",
        "javafx_font", "javafx_font_t2k", "javafx_iio", "jawt", "jdwp", "jfr",
        "jfxmedia", "jfxmedia_avf", "jfxwebkit", "jpeg", "jsdt", "jsig",
        "jsound", "lcms", "management", "m_image", "net", "nio", "npt", "osx",
        "osxapp", "osxkrb5", "osxui", "prism_common", "prism_es2",
        "prism_sw", "resource", "saproc", "splashscreen", "sunec", "t2k",
        "unpack", "verify", "zip", "extnet", "management_agent",
        "management_ext", "mlib_image", "freetype", "instrument", "jaas",
        "javajpeg", "jimage","osxsecurity","prefs", "rmi"));
    return libs;
  }

  /**
   * Any operating system other than these three gets only the generic list.
   */
  private static List<String> getOpenJDK() {
    String os_name = System.getProperty("os.name");
    if (os_name.startsWith("Linux")) {
      return getOpenJDKLinux();
    } else if (os_name.startsWith("Windows")) {
      return getOpenJDKWindows();
    } else if (os_name.startsWith("Mac OS X")) {
      return getOpenJDKMacOS();
    } else {
      logger.warn("Unknown operating system {}, using only generic JNIs",
        os_name);
      return getOpenJDKGeneric();
    }
  }

  /**
   * The first regex group is the bare library name: libzip.so on Linux gives zip, and net.dll on
   * Windows gives net. An unknown OS returns an empty list.
   */
  private static List<String> discoverJavaNativeLibraries() {
    String os_name = System.getProperty("os.name");
    Pattern libraryPattern;
    if (os_name.startsWith("Linux")) {
      libraryPattern = Pattern.compile("lib(.*)\\.so");
    } else if (os_name.startsWith("Windows")) {
      libraryPattern = Pattern.compile("(.*)\\.dll");
    } else if (os_name.startsWith("Mac OS X")) {
      libraryPattern = Pattern.compile("lib(.*)\\.dylib");
    } else {
      logger.warn("Unknown operating system {}, unable to discover libraries",
        os_name);
      return Collections.emptyList();
    }

    Path java_home = Paths.get(System.getProperty("java.home"));
    Path librariesFolder =
      (os_name.startsWith("Windows")) ? java_home.resolve("bin"):
        java_home.resolve("lib");
    // The walk also descends into subfolders. Only regular files whose whole name matches the
    // pattern are kept.
    try (Stream<Path> walk = Files.walk(librariesFolder)) {
      List<String> libraries =
        walk
          .map(Path::toFile)
          .filter(File::isFile)
          .map(File::getName)
          .map(libraryPattern::matcher)
          .filter(Matcher::matches)
          .map(matcher -> matcher.group(1))
          .collect(Collectors.toList());
      if (libraries.isEmpty()) {
        logger.warn("Failed to discover any libraries in {}", librariesFolder);
      }
      return libraries;
    } catch (IOException e) {
      logger.warn("Failed to discover existing libraries in {}",
        librariesFolder, e);
      return Collections.emptyList();
    }
  }

  /**
   * Returns the shared field itself, not a copy.
   */
  public static Collection<String> getForJVM() {
    return KNOWN_JNIS;
  }
}
