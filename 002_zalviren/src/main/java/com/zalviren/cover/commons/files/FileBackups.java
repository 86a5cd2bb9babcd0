package com.zalviren.cover.commons.files;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Backup for multiple files.
 */
public final class FileBackups {

    /**
     * Keys are absolute paths. TreeMap keeps them in path order, so equals does not depend on the
     * order of registration.
     */
    private final Map<Path, FileBackup> entries = new TreeMap<>();

    /**
     * Registers the {@link Path} for backup. Makes a backup of current file state.
     * Must only happen <strong>exactly once</strong> per file per lifecycle to avoid double or stale files
     * compromising backup.
     *
     * @param originalFile File to back up.
     * @return {@code false} if a backup of a newly registered file could not be made, {@code true} otherwise
     * (including when the file was already registered).
     */
    public final boolean register(final Path originalFile) {
        // Keyed by absolute path, so relative and absolute spellings of one file register once,
        // and the first backup is never replaced by a later file state.
        if (!entries.containsKey(originalFile.toAbsolutePath())) {
            // Register a new backup of the original file.
            final FileBackup entry = FileBackup.create(originalFile);
            entries.put(originalFile.toAbsolutePath(), entry);
            // The NoOp entry stays registered, so a later call for the same file returns true
            // without retrying the copy.
            if (entry instanceof FileBackup.NoOp) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final FileBackups that = (FileBackups) other;
        return entries.equals(that.entries);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(entries);
    }
}
