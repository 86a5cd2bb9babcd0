/*
 * Turns the -D options in a command line into the system properties map and keeps keys in the
 * order first seen. A later duplicate key replaces the earlier value but keeps its position.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Sets the facts {@link CommonsFacts#SPECIFIED_SYSTEM_PROPERTIES} from the specified command line
 * arguments.
 */
public final class SystemPropertiesParser extends FactDetector {
  private final String commandLine;

  public SystemPropertiesParser(final String commandLine) {
    super(builder().provides(CommonsFacts.SPECIFIED_SYSTEM_PROPERTIES));
    // A null command line is treated as empty, which finds no -D and stores an empty map.
    this.commandLine = null != commandLine ? commandLine : "";
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    Map<String, String> properties = new LinkedHashMap<>();
    final int firstSysProperty = commandLine.indexOf("-D");
    if (0 <= firstSysProperty) {
      // Splitting the tail at each "-D" gives one key=value chunk per option. For example, "x
      // -Da=1 -Db='c d'" yields "", "a=1 " and "b='c d'", and the empty first chunk loads nothing.
      final String[] sysPropertyStrings = commandLine.substring(firstSysProperty).split("-D");
      for (final String sysPropertyString : sysPropertyStrings) {
        // Properties.load parses the "key=value" pair and processes properties-file escapes.
        final Properties sysProp = new Properties();
        // A chunk that Properties cannot load is skipped, and entries already collected stay in
        // place.
        try {
          sysProp.load(new StringReader(sysPropertyString.trim()));
          sysProp.forEach(
              (key, value) -> {
                String castedValue = StringEscapeUtils.unescapeXSI(value.toString());
                // After shell-style unescaping, a value that starts with a quote loses its first
                // and last characters, so 'c d' becomes c d.
                if (castedValue.length() > 1
                    && (castedValue.charAt(0) == '\'' || castedValue.charAt(0) == '"')) {
                  castedValue = castedValue.substring(1, castedValue.length() - 1);
                }
                properties.put(key.toString(), castedValue);
              });
        } catch (Exception ignored) {
          // Invalid format.
        }
      }
    }
    CommonsFacts.SPECIFIED_SYSTEM_PROPERTIES.setValue(store, properties);
  }
}
