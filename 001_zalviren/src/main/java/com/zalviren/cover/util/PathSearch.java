/*
 * Pairs a Step model with an enabled flag in public mutable fields, and adds static helpers that
 * split a path-list string on the platform path separator and look for files in those directories.
 * The search checks directories in list order and, inside each directory, names in list order, and
 * stops at the first path that exists.
 */
package com.zalviren.cover.util;

import com.zalviren.tir.expression.step.Step;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class PathSearch  {


    public Step model;

    public boolean enabled;

    public PathSearch(
            Step model,
            boolean enabled)
    {
        this.model = model;
        this.enabled = enabled;
    }

    /**
     * Leaves model null and enabled false.
     */
    public PathSearch()
    {
    }

    /**
     * @return the first existing path formed by resolving "dot" followed by a name from filesToTry
     *     against a directory of pathList, or empty if none exists.
     */
    private static Optional findExistingPath(List<String> filesToTry, String pathList) {
        // With pathList "/a:/b" on Unix and names ["x","y"], the paths probed are /a/dotx,
        // /a/doty, /b/dotx and /b/doty, and the stream stops at the first one that exists. An
        // empty pathList splits to one empty string, which Paths.get treats as the current
        // directory.
        return Stream.of(pathList.split(File.pathSeparator))
                .map(Paths::get)
                .flatMap(
                        path -> {
                            return filesToTry.stream()
                                    .map(
                                            filename -> {
                                                return path.resolve(
                                                        new StringBuilder("dot").append(filename).toString());
                                            });
                        })
                .filter(Files::exists)
                .findFirst();
    }

    /**
     * File.pathSeparator is ":" or ";", and neither character has a special meaning when split
     * reads it as a regular expression.
     */
    private static Stream splitPathList(String string) {
        return Stream.of(string.split(File.pathSeparator));
    }

    private static Path toPath(String path) {
        return Paths.get(path);
    }

}
