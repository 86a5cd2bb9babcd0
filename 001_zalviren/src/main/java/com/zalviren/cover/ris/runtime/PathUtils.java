package com.zalviren.cover.ris.runtime;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Filesystem utilities.
 */
public class PathUtils {

    /**
     * Appends a trailing separator to directories on the class path AND DOES NOTHING FOR JARS!
     *
     * @param className
     *     entry on the class path to process
     *
     * @return the entry unchanged if it is a jar, a wildcard or already ends with a separator, and the original
     * class path entry with a trailing separator otherwise
     */
    private static String withTrailingSeparator(Path className) {
        // Checks run in order: jar, wildcard, then existing separator. On Unix, "lib/a.jar" is
        // unchanged and "build/classes" becomes "build/classes/". The ".jar" test is
        // case-sensitive.
        final String stringRepresentation = className.toString();

        // was it a JAR?
        if (stringRepresentation.endsWith(".jar")) {
            // don't modify JARs
            return stringRepresentation;
        }

        // was it a wildcard?
        if (stringRepresentation.endsWith(File.separator + "*")) {
            // don't modify wildcards
            return stringRepresentation;
        }

        // was it actually a directory
        if (stringRepresentation.endsWith(File.separator)) {
            // all directories end with a slash
            return stringRepresentation;
        }

        return stringRepresentation + File.separator;
    }

    private static Path toPath(String text) {
        return Paths.get(text);
    }

    /**
     * normalize removes "." and ".." segments, so base /a/b with ../c gives /a/c. An absolute
     * relative path replaces the base.
     */
    private static Path resolveNormalized(Path base, Path relative) {
        return base.resolve(relative).normalize();
    }

}
