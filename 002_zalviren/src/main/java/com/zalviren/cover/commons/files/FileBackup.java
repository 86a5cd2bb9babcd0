package com.zalviren.cover.commons.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

/**
 * Backup for a single file.
 */
public interface FileBackup {
    /**
     * Factory method; returns a {@link FileBackup} that knows how to restore file at {@code filePath}.
     *
     * If {@code filePath} does not exist, returned {@link FileBackup}
     * will delete a file at {@code filePath} if such a file exists.
     *
     * Otherwise, a copy of existing file at {@code filePath} is made and returned {@link FileBackup}
     * will restore from that copy.
     *
     * If filesystem imposes problems preventing a copy to be made, a {@link NoOp} will be returned.
     *
     * @param filePath The file to make a {@link FileBackup} of.
     * @return The object that allows to restore the file.
     */
    static FileBackup create(final Path filePath) {
        // Existence is checked once, now. A missing file becomes DeleteFile, so a file created
        // later is deleted on restore. A failed copy becomes NoOp, whose restore always reports
        // false.
        if (filePath.toFile()
                .exists()) {
            final Optional<FileBackup> existingBackup = TempCopy.backup(filePath);
            return existingBackup.orElse(new NoOp());
        }
        return new DeleteFile();
    }

    /**
     * Restores the state of file from the backup.
     *
     * @param toRestore Path of the file to restore.
     * @return A flag noting if a restoration was successful or not.
     */
    boolean restore(Path toRestore);

    /**
     * Restores from an existing file copy. The backup itself is a copy of the file
     * at a temporary path and it simply overwrites the state of the file to restore.
     */
    final class TempCopy implements FileBackup {
        private File copy;

        /**
         * Instances come only from backup, which returns one only after copy has been filled.
         */
        private TempCopy() {
        }

        /**
         * Convenience static method; returns a {@link TempCopy} if successful,
         * {@link Optional#empty()} otherwise.
         *
         * @param path Path to backup
         * @return A new backup if successful, {@link Optional#empty()} otherwise.
         */
        static Optional<FileBackup> backup(final Path path) {
            final TempCopy toReturn = new TempCopy();
            final Path fileName = path.getFileName();
            // getFileName is null for a root path such as "/", which has no name to base the
            // temporary file on.
            if (fileName == null) {
                return Optional.empty();
            }
            final String fileNameAsString = fileName.toString();
            // For report.txt the temporary file is named like Savedreport<digits>.txt; a name
            // without an extension gets the suffix ".".
            try {
                // Save original file contents.
                toReturn.copy = File.createTempFile(
                        "Saved" + FilenameUtils.getBaseName(fileNameAsString),
                        "." + FilenameUtils.getExtension(fileNameAsString)
                );
                // REPLACE_EXISTING is required because createTempFile has already created the
                // empty target file.
                Files.copy(path.toAbsolutePath(), toReturn.copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException e) {
                return Optional.empty();
            }
            // Marked only after a successful copy. The copy disappears when the JVM exits, so
            // restore only works within this run.
            toReturn.copy.deleteOnExit();
            return Optional.of(toReturn);
        }

        @Override
        public final boolean restore(final Path toRestore) {
            try {
                // Overwrites toRestore, which does not have to be the path the copy was taken
                // from.
                Files.copy(copy.toPath(), toRestore, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Just deletes the file; the backup contains no content, it simply represents
     * a case where a file did not exist and thus should be deleted.
     */
    final class DeleteFile implements FileBackup {
        @Override
        public final boolean restore(final Path toRestore) {
            // A missing file counts as restored, so restoring twice succeeds both times.
            if (!toRestore.toFile()
                    .exists()) {
                // There is simply no file to delete, operation successful.
                return true;
            }
            try {
                Files.delete(toRestore);
            } catch (final IOException deleteException) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // All instances are equal, so they share one hash.
            return 0;
        }

        @Override
        public final boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            // All instances of this class are equal.
            return true;
        }
    }

    /**
     * Represents a case where a backup could not be made; restoring always fails.
     */
    final class NoOp implements FileBackup {
        @Override
        public final boolean restore(final Path toRestore) {
            return false;
        }
    }
}
