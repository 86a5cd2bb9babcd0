/*
 * Runs a Java executable with -XshowSettings:properties and pulls the java.vm.name and
 * sun.arch.data.model values out of its printed settings. Each readProperties call starts a fresh
 * process, reads its output to the end, then kills it and waits for it to exit.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ServiceStartupIOMessage;
import com.zalviren.cover.utils.ShellFamily;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JvmSettingsReader {
  private final Path javaPath;

  /**
   * Leading whitespace and spaces around = are allowed, and group 1 keeps the rest of the line,
   * including any trailing spaces.
   */
  private static Pattern vmNamePattern = Pattern.compile("\\s*java\\.vm\\.name\\s*=\\s*(.*)");
  private static Pattern dataModelPattern =
      Pattern.compile("\\s*sun\\.arch\\.data\\.model\\s*=\\s*(.*)");

  private JvmSettingsReader(Path path) {
    this.javaPath = path;
  }

  public static JvmSettingsReader forPath(Path path) {
    return new JvmSettingsReader(path);
  }

  public final Map<String, String> readProperties() {
    List<String> args = new LinkedList<>();
    // A null path falls back to a bare "java" command, which is then looked up by name.
    args.add(javaPath != null ? javaPath.toString() : "java");
    args.add("-XshowSettings:properties");
    // Merging the error stream into standard output lets the settings listing be read from one
    // stream, whichever stream the JVM prints it to.
    ProcessBuilder processBuilder =
        ShellFamily.ofSystem().rawProcessBuilder(args).redirectErrorStream(true);
    Process process = null;
    try {
      process = processBuilder.start();
      BufferedReader output =
          new BufferedReader(
              new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
      String str;
      Matcher matcher = null;
      Map<String, String> result = new LinkedHashMap<>();
      while ((str = output.readLine()) != null) {
        // look for java.vm.name property
        matcher = vmNamePattern.matcher(str);
        // A later matching line overwrites an earlier value. A property that never appears is
        // simply absent, so the map may be empty.
        if (matcher.matches()) {
          result.put("java.vm.name", matcher.group(1));
        }
        // look for sun.arch.data.model property
        matcher = dataModelPattern.matcher(str);
        if (matcher.matches()) {
          result.put("sun.arch.data.model", matcher.group(1));
        }
      }
      return result;
    } catch (IOException e) {
      // Start or read failures become BaseException, which Jvm64BitDetector stores as its fact
      // error.
      throw new BaseException(new ServiceStartupIOMessage("jvmService", e));
    } finally {
      try {
        if (process != null) {
          process.destroyForcibly().waitFor();
        }
      } catch (InterruptedException ignored) {
      }
    }
  }
}
