/*
 * Reports temporary files that were created but left on disk. Their paths are held as a list that
 * Jackson fills through the annotated constructor and that getMessage joins into a single line of
 * text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TemporaryFilesCreatedButNotDeletedMessage extends EnvironmentMessage {

    public List<Path> temporaryFiles;

    /**
     * The samples cover an empty list and two absolute paths, so both the bare text and the joined
     * text are exercised.
     */
    @TestingOnly
    public static List<TemporaryFilesCreatedButNotDeletedMessage> createTestInstances() {
        return Arrays.asList(
                new TemporaryFilesCreatedButNotDeletedMessage(Collections.emptyList()),
                new TemporaryFilesCreatedButNotDeletedMessage(Arrays.asList(
                        Paths.get("first").toAbsolutePath(),
                        Paths.get("second").toAbsolutePath()))
        );
    }

    @JsonCreator
    public TemporaryFilesCreatedButNotDeletedMessage(@JsonProperty("temporaryFiles") final List<Path> temporaryFiles) {
        this.temporaryFiles = temporaryFiles;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Joins the paths with ", " in list order, so /w/first and /w/second give "/w/first,
        // /w/second"; an empty list leaves nothing after the colon, and a null list throws here.
        final String paths = temporaryFiles.stream().map(Path::toString).collect(Collectors.joining(", "));
        return "The following temporary files were created but not deleted: " + paths;
    }
}
