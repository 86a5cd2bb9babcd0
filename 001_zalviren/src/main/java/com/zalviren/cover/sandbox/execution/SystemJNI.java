/*
 * Builds, once at class initialization, the list of native library base names that the running JVM
 * ships, which getForJVM returns. The static block first derives a major Java version from
 * java.specification.version. It then scans the Java home for files whose names match the
 * platform's library naming pattern. If that finds nothing, it falls back to hand-written per-OS
 * lists whose entries depend on that version. Unknown versions, runtimes and operating systems
 * only produce warnings and never stop initialization.
 */
package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.logging.LogSupport;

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
  private static final Logger logger = LogSupport.getLogger(SystemJNI.class);

  /**
   * The major Java version read by the static lists below; the static block assigns it before
   * either discovery or the fallback lists run.
   */
  private static final int version;
  private static List<String> KNOWN_JNIS;
  static {
    final String apiVersion = System.getProperty("java.specification.version");

    int majorVersion;
    try {
      // Java 8 and below use 1.x version numbering
      if (apiVersion.startsWith("1.")) {
        // For "1.8" the text after "1." is parsed, giving 8, while "17" takes the other branch and
        // gives 17.
        majorVersion = Integer.parseInt(apiVersion.substring(2));
      } else {
        // Java 9 and above use x version numbering
        majorVersion = Integer.parseInt(apiVersion);
      }
    } catch (NumberFormatException versionFormat) {
      logger.warn("Unknown OpenJDK version, guessing 12");
      // Try to work for Java 12
      majorVersion = 12;
    }
    version = majorVersion;

    final String jreType = System.getProperty("java.runtime.name");
    // The switch only decides whether to warn; known names and any other runtime are handled the
    // same way afterwards.
    switch (jreType) {
      case "OpenJDK Runtime Environment":
      case "Java(TM) SE Runtime Environment": // Oracle Java
        break;
      default:
        logger.warn("Unknown runtime environment {}, pretending it's OpenJDK", jreType);
        break;
    }

    // An empty result covers an unknown OS, a failed walk and a walk that matched nothing, so each
    // of these falls back to the static listing.
    final List<String> discoveredLibraries = discoverJavaNativeLibraries();
    if (!discoveredLibraries.isEmpty()) {
      KNOWN_JNIS = discoveredLibraries;
    } else {
      // Fallback to a static listing
      KNOWN_JNIS = getOpenJDK();
    }
  }

  /**
   * These names are common to every platform, and the Linux and Windows lists extend this list.
   * Version 8 and below add jpeg and jsdt, later versions add the javajpeg, prefs and jimage
   * group, and version 11 and above also add jaas.
   */
  private static List<String> getOpenJDKGeneric() {
    List<String> jnis = new ArrayList<>();
    jnis.addAll(Arrays.asList(
        "awt",
        "fontmanager",
        "nio",
        "splashscreen",
        "sunec",
        "java",
        "instrument",
        "j2pcsc",
        "j2pkcs11",
        "jsound",
        "attach",
        "zip",
        "management",
        "net",
        "lcms",
        "unpack",
        "javalcms"
    ));
    if (version <= 8) {
      jnis.addAll(Arrays.asList(
          "jpeg",
          "jsdt"
      ));
    } else {
      jnis.addAll(Arrays.asList(
          "javajpeg",
          "prefs",
          "management_agent",
          "management_ext",
          "prefs",
          "jimage",
          "rmi"
      ));
    }
    if (version >= 11) {
      jnis.add("jaas");
    }

    return jnis;
  }

  /**
   * On version 11 this adds awt_headless, awt_xawt and extnet. It adds neither the pair for
   * version 10 and below nor the version 7 or version 9 entries from the switch.
   */
  private static List<String> getOpenJDKLinux() {
    List<String> jnis = getOpenJDKGeneric();
    jnis.addAll(Arrays.asList(
        "jvm",
        "sctp",
        "saproc",
        "j2gss"
    ));

    if (version >= 8) {
      jnis.addAll(Arrays.asList(
          "awt_headless",
          "awt_xawt"
      ));
    }
    if (version <= 10) {
      jnis.addAll(Arrays.asList(
          "jaas_unix",
          "jsoundalsa"
      ));
    }
    if (version >= 10) {
      jnis.add("extnet");
    }
    switch (version) {
      case 7:
        jnis.add("mawt");
        break;
      case 9:
        jnis.add("jelfshim");
        break;
    }

    return jnis;
  }

  /**
   * Version 10 is the boundary that swaps jaas_nt and jsoundds for saproc and j2gss. Version 9 is
   * the only one that gets both sawindbg and the le and javaaccessbridge pair.
   */
  private static List<String> getOpenJDKWindows() {
    List<String> jnis = getOpenJDKGeneric();
    jnis.addAll(Arrays.asList(
        "dt_shmem",
        "w2k_lsa_auth",
        "sunmscapi"
    ));
    if (version <= 9) {
      jnis.add("sawindbg");
    }
    if (version >= 9) {
      jnis.addAll(Arrays.asList(
          "le",
          "javaaccessbridge"
      ));
    }
    if (version <= 10) {
      jnis.addAll(Arrays.asList(
          "jaas_nt",
          "jsoundds"
      ));
    } else {
      jnis.addAll(Arrays.asList(
          "saproc",
          "j2gss"
      ));
    }

    return jnis;
  }

  /**
   * The macOS list is fixed and never consults version, so every Java release gets the same names.
   */
  private static List<String> getOpenJDKMacOS() {
    ArrayList<String> jnis = new ArrayList<>();
    jnis.addAll(Arrays.asList(
        "AppleScriptEngine",
        "attach",
        "awt",
        "awt_lwawt",
        "bci",
        "dcpr",
        "decora_sse",
        "deploy",
        "dt_socket",
        "fontmanager",
        "fxplugins",
        "glass",
        "g-lite",
        "gstreamer-lite",
        "hprof",
        "instrument",
        "j2gss",
        "j2pcsc",
        "j2pkcs11",
        "jaas_unix",
        "java",
        "java_crw_demo",
        "javafx_font",
        "javafx_font_t2k",
        "javafx_iio",
        "jawt",
        "jdwp",
        "jfr",
        "jfxmedia",
        "jfxmedia_avf",
        "jfxwebkit",
        "jpeg",
        "jsdt",
        "jsig",
        "jsound",
        "lcms",
        "management",
        "m_image",
        "net",
        "nio",
        "npt",
        "osx",
        "osxapp",
        "osxkrb5",
        "osxui",
        "prism_common",
        "prism_es2",
        "prism_sw",
        "resource",
        "saproc",
        "splashscreen",
        "sunec",
        "t2k",
        "unpack",
        "verify",
        "zip",
        "extnet",
        "management_agent",
        "management_ext",
        "mlib_image",
        "freetype",
        "instrument",
        "jaas",
        "javajpeg",
        "jimage",
        "osxsecurity",
        "prefs",
        "rmi"
    ));
    return jnis;
  }

  /**
   * The OS is matched by a prefix of os.name in the same order as in discovery; any other OS gets
   * only the generic list.
   */
  private static List<String> getOpenJDK() {
    final String osName = System.getProperty("os.name");
    if (osName.startsWith("Linux")) {
      return getOpenJDKLinux();
    } else if (osName.startsWith("Windows")) {
      return getOpenJDKWindows();
    } else if (osName.startsWith("Mac OS X")) {
      return getOpenJDKMacOS();
    } else {
      logger.warn("Unknown operating system {}, using only generic JNIs", osName);
      return getOpenJDKGeneric();
    }
  }

  private static List<String> discoverJavaNativeLibraries() {
    final Pattern libraryPattern;
    final String osName = System.getProperty("os.name");
    if (osName.startsWith("Linux")) {
      // The capture group keeps the base name, so libzip.so yields zip, and on Windows, where the
      // name has no lib prefix, zip.dll also yields zip.
      libraryPattern = Pattern.compile("lib(.*)\\.so");
    } else if (osName.startsWith("Windows")) {
      libraryPattern = Pattern.compile("(.*)\\.dll");
    } else if (osName.startsWith("Mac OS X")) {
      libraryPattern = Pattern.compile("lib(.*)\\.dylib");
    } else {
      logger.warn("Unknown operating system {}, unable to discover libraries", osName);
      return Collections.emptyList();
    }

    final Path java_home = Paths.get(System.getProperty("java.home"));

    final Path walkRoot;
    // On Windows the scan starts at bin under java.home and elsewhere at lib, and Files.walk also
    // descends into every subdirectory.
    if (osName.startsWith("Windows")) {
      walkRoot = java_home.resolve("bin");
    } else {
      walkRoot = java_home.resolve("lib");
    }

    try (Stream<Path> walk = Files.walk(walkRoot)) {
      // Only regular files count, and matches() needs the whole name to fit the pattern, so a
      // versioned name like libfoo.so.1 is skipped.
      List<String> paths = walk
          .map(Path::toFile)
          .filter(File::isFile)
          .map(File::getName)
          .map(libraryPattern::matcher)
          .filter(Matcher::matches)
          .map(library -> library.group(1))
          .collect(Collectors.toList());

      if (paths.isEmpty()) {
        logger.warn("Failed to discover any libraries in {}", walkRoot);
      }

      // An empty list is returned as is, so the static block falls back to the hand-written lists.
      return paths;
    } catch (IOException ignored) {
      // A failed walk is logged along with its exception and reported as an empty list.
      logger.warn("Failed to discover existing libraries in {}", walkRoot, ignored);
      return Collections.emptyList();
    }
  }

  /**
   * Returns the list built at class initialization itself rather than a copy, so every caller
   * shares the same instance.
   */
  public static Collection<String> getForJVM() {
    return KNOWN_JNIS;
  }
}
