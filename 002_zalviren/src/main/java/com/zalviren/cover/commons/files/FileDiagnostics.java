package com.zalviren.cover.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for diagnostics (the rule asserting that an observed string matches its expected
 * value is {@link StringValueRule}).
 */
public class FileDiagnostics {

    /**
     * Describe the contents of the file at the given path.
     *
     * @param path Path of the file to describe.
     * @return A (possibly multiline) string describing the contents of the file.
     */
    public static String describeFile(final Path path) {
        // Start with the file path.
        String result = MessageFormat.format("File {0}", path);
        // A read failure still returns the header plus the exception text; this method never
        // throws IOException.
        try {
            // Append all the lines in the file, with line numbers.
            final List<String> lines = Files.readAllLines(path);
            // MessageFormat formats the count with the default locale's grouping, e.g. 1234 lines
            // can appear as "1,234 lines".
            result += MessageFormat.format(", {0} lines:", lines.size());
            // Line numbers are 1-based and padded to four characters, so the first line reads "
            // 1: text".
            for (int line = 0; line < lines.size(); line++) {
                result += MessageFormat.format(
                        "\n{0}: {1}",
                        String.format("%4d", line + 1),
                        lines.get(line)
                );
            }
        } catch (final IOException exception) {
            result += MessageFormat.format(
                    "\nCouldn't read contents due to IOException: {0}",
                    exception
            );
        }
        return result;
    }

    /**
     * Resolve {@code path} into an absolute path forming part of the given {@code projectRoot} when necessary. If
     * {@code path} is absolute then it is considered &quot;outside&quot; of {@code projectRoot} and is returned
     * unchanged.
     * If {@code path} is a relative path then it is considered to be within {@code projectRoot} and the resolved
     * absolute path is returned.
     * This can be used to resolve path arguments given by the user.
     *
     * @param projectRoot Absolute path to the root of the project.
     * @param path        Path to resolve.
     * @return An absolute path forming part of {@code projectRoot}, which might just be the resolved
     * {@code path} itself.
     */
    public static Path resolvePath(final Path projectRoot, final Path path) {
        // With root /work/app, "../lib/a.jar" becomes /work/lib/a.jar. An absolute path such as
        // /opt/x is returned exactly as given, without normalization.
        final Path absoluteProjectRoot = projectRoot.toAbsolutePath();
        // If the path is absolute then it's already used as the resolved value. This allows
        // users to reference files outside of the project root.
        return path.isAbsolute() ? path : absoluteProjectRoot
                .resolve(path)
                // Normalize the resulting path. This allows users to use something like `..` to reference
                // files outside of the project root that also don't appear to be absolute paths.
                .normalize();
    }

    /**
     * List the filesystem attributes for a given path.
     *
     * @param filePath Path to the file.
     * @return A list of strings describing the file.
     */
    public static List<String> attributes(final Path filePath) {
        final List<String> result = new ArrayList<>();
        // Any read failure, including a missing file, yields one line carrying the exception
        // message instead of throwing.
        try {
            final BasicFileAttributes attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
            // The kind checks are independent, so none of these lines may appear before the four
            // fixed entries.
            if (attributes.isDirectory()) {
                result.add("- directory");
            }
            if (attributes.isRegularFile()) {
                result.add("- regular file");
            }
            if (attributes.isSymbolicLink()) {
                result.add("- symbolic link");
            }
            result.add("- created: " + attributes.creationTime());
            result.add("- last modified: " + attributes.lastModifiedTime());
            result.add("- last accessed: " + attributes.lastAccessTime());
            result.add("- size: " + attributes.size());
        } catch (final IOException exception) {
            result.add("- attributes could not be read: " + exception.getMessage());
        }
        return result;
    }

}
