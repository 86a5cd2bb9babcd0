/*
 * Reports a patch file that could not be used, holding its path and the error behind it, with
 * Jackson binding both from the file and cause properties.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class PatchFileMessage extends EnvironmentMessage{
    public final Path file;

    public PatchFileMessage(@JsonProperty("file") Path file, @JsonProperty("cause") Throwable error){
        this.file = file;
        initCause(error);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The path prints as stored, without being resolved to an absolute form, so a relative
        // path stays relative in the text.
        return "Invalid patch file: " + file;
    }

    @TestingOnly
    static List<PatchFileMessage> createTestInstances(){
        return Collections.singletonList(
            new PatchFileMessage(
                Paths.get("path/to/trace/file").toAbsolutePath(),
                new IOException("File not found")));
    }
}
