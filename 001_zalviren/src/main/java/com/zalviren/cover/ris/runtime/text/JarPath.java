package com.zalviren.cover.ris.runtime.text;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Represents a path to a resource in a JAR file.
 *
 * <p>Parsing one of these paths is not recursive, so it is simpler than using
 * the standard FileSystem API to try to parse URLs that might be inside many
 * nested jars.
 */
public final class JarPath {
    /**
     * Path is the decoded text after "file:". Separators holds the index of every '!' in it.
     */
    private final String path;
    private final int[] separators;

    /**
     * Parse a URL into a more manipulable JarPath object.
     *
     * @param url
     *        A URL that must use the jar protocol.
     *
     * @return The parsed path.
     */
    public static JarPath parse(URL url) {
        // For a jar URL, getPath looks like "file:/a.jar!/c/D.class".
        String raw = url.getPath();

        assert "jar".equals(url.getProtocol()) : String.format("Expected jar protocol but got %s", url.getProtocol());
        assert raw.startsWith("file:") : String.format("Expected path that starts with \"file:\" but got %s", raw);

        String value = raw.substring("file:".length());

        try {
            // URLDecoder turns "%20" and also '+' into a space, so a literal '+' is escaped first
            // to keep it a '+'.
            value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            // Every Java platform must support UTF-8, so this branch is unreachable.
            throw new AssertionError("Unreachable");
        }

        // BOOT-INF/classes is merged into the class path that follows it, so that directory and
        // the class form one part.
        value = ValueFormatter.replaceFirst(value, "BOOT-INF/classes!", "BOOT-INF/classes");

        // Two passes: the first counts the '!' characters so the array can be allocated at exactly
        // that size.
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '!') {
                count++;
            }
        }

        int[] separators = new int[count];
        int index = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '!') {
                separators[index++] = i;
            }
        }

        return new JarPath(value, separators);
    }

    private JarPath(String path, int[] separators) {
        // Checked only when assertions are enabled.
        assert separators.length > 0 : "Jar URLs should have at least one '!' separator";

        this.path = path;
        this.separators = separators;
    }

    /**
     * Retrieves one part of the resource path.
     *
     * <p>You can use getPartCount to find how many parts exist within a given
     * resource path for a jar file.
     *
     * <p>If you pass in an index of getPartCount or more, there will be no
     * protection or additional clamping. The index will instead go out of
     * range.
     *
     * @param index
     *        Which portion of the resource path to retrieve, between 0 and
     *        getPartCount() - 1 inclusive.
     *
     * @return The part of the path, without a leading slash after the first
     *         part.
     */
    public final String getPart(int index) {
        assert index >= 0 : String.format("Expected index >= 0 but got %d", index);
        assert index <= separators.length
            : String.format(
                "Expected index <= separators.length but index = %d and " + " separators.length = %d",
                index, separators.length);

        // For "/a.jar!/lib/b.jar!/c/D.class" the separators are {6, 17}. Parts are "/a.jar",
        // "lib/b.jar" and "c/D.class".
        int start = (index == 0) ? 0 : (separators[index - 1] + 1);
        int end = (index == separators.length) ? path.length() : separators[index];

        // Skip through slashes, if after.
        if (index > 0 && path.charAt(start) == '/') {
            start++;
        }

        return path.substring(start, end);
    }

    /**
     * Returns a prefix for the jar path, up to a given index.
     *
     * @param count
     *        How many parts we want to put into the prefix (e.g. 1 would give a
     *        prefix just of the first part).
     *
     * @return The prefix made of the first count parts.
     *
     * @see #getPartCount() A maximum index to avoid going out of range.
     */
    public final String getPrefix(int count) {
        // Keeps the '!' separators and the leading slashes. For example, getPrefix(2) on the path
        // above is "/a.jar!/lib/b.jar".
        assert count > 0 : String.format("Expected count >= 1 but got %d", count);
        assert count <= separators.length + 1
            : String.format(
                "Expected count <= separators.length + 1 but count = %d and" + " separators.length = %d",
                count, separators.length);

        int end = (count == separators.length + 1) ? path.length() : separators[count - 1];

        return path.substring(0, end);
    }

    /**
     * Returns number of parts we know about for this JarPath object.
     *
     * <p>This can be used to navigate each part of the resource path within the
     * JAR file.
     *
     * @return The number of parts in this file, optionally in nested JAR files.
     *
     * @see #getPart(int) A maximum index to avoid going out of range.
     */
    public final int getPartCount() {
        // There is one more part than there are separators.
        return separators.length + 1;
    }

    /**
     * Takes the path and converts it back to a string.
     *
     * @return The path associated with this jar.
     */
    @Override
    public final String toString() {
        return path;
    }
}
