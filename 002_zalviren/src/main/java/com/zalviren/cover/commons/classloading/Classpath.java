package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.commons.ImmutableCopyOnWrite;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

/**
 * A Classpath is a sequence of classpath entries in the order that they occur in the list of entries to a class
 * loader. The entries may be either filesystem paths to directories of class files, or to jar files. It is a
 * convenience wrapper around <code>Path[]</code> and implements the <code>Iterable&lt;Path&gt;</code> interface.
 * <p>
 * The classpath is immutable: a new copy is returned on each update.
 * <p>
 * The classpath consists of two sets of entries:
 * 1. The fullEntries are the usual elements of a classpath.
 * 2. The code under test entries are the parts of the codebase that build up or specify the application
 * under test.
 * <p>
 * Note: the entries are all absolute paths and normalized.
 */
@ImmutableCopyOnWrite
public class Classpath implements Iterable<Path> {

    private static final Logger logger = LogConfig.getLoggerFor(Classpath.class);
    private final List<Path> fullEntries;
    private final Set<Path> codeUnderTestEntries;

    /**
     * All instances are built here. Full entries keep their first occurrence when duplicates are
     * dropped. The invariant is checked last, so an instance whose code-under-test entries are
     * missing from the full list is never returned.
     */
    private Classpath(final Stream<Path> entries, final Stream<Path> codeUnderTest) {
        this.fullEntries = Collections.unmodifiableList(
                entries
                        .distinct()
                        .collect(Collectors.toList())
        );
        this.codeUnderTestEntries = Collections.unmodifiableSet(
                codeUnderTest.collect(Subscription.toLinkedSet())
        );
        assertInvariant();
    }

    /**
     * Constructor used by Jackson to deserialize.
     */
    @JsonCreator
    @ConstructorProperties({"fullEntries", "codeUnderTestEntries"})
    private Classpath(
            @JsonProperty("fullEntries") final List<String> fullEntries,
            @JsonProperty("codeUnderTestEntries") final List<String> codeUnderTestEntries) {
        // Expects the file URI strings written by the getters below; a string that is not a valid
        // URI makes URI.create throw IllegalArgumentException.
        this(fullEntries.stream()
                        .map(URI::create)
                        .map(Paths::get),
                codeUnderTestEntries.stream()
                        .map(URI::create)
                        .map(Paths::get));
    }

    /**
     * Used to serialize.
     *
     * @return list of normalized absolute paths
     */
    @JsonProperty("fullEntries")
    public List<String> getFullEntries() {
        return fullEntries.stream()
                .map(Path::toAbsolutePath)
                .map(Path::toUri)
                .map(URI::toString)
                .collect(Collectors.toList());
    }

    /**
     * Used to serialize.
     *
     * @return list of normalized absolute paths
     */
    @JsonProperty("codeUnderTestEntries")
    public List<String> getCodeUnderTestEntries() {
        return codeUnderTestEntries.stream()
                .map(Path::toAbsolutePath)
                .map(Path::toUri)
                .map(URI::toString)
                .collect(Collectors.toList());
    }

    public static Classpath buildClasspath() {
        // Starts empty; entries are added only through the with* methods, each returning a new
        // instance.
        return new Classpath(Stream.empty(), Stream.empty());
    }

    /**
     * Parses the contents of the system classpath.
     *
     * @return a Classpath instance representing the system classpath
     */
    public static Classpath systemClasspath() {
        // The system property is parsed like any other classpath string, trailing wildcards
        // included.
        final String systemClasspathEntries = System.getProperty("java.class.path");

        return parseClasspath(systemClasspathEntries);
    }

    public static Classpath parseClasspath(final String classpathWithPathSeparators) {
        List<String> temp = Arrays.asList(classpathWithPathSeparators.split(File.pathSeparator));

        // split returns [""] for the empty string.
        if (classpathWithPathSeparators.isEmpty()) {
            temp = Collections.emptyList();
        }

        // Every parsed entry becomes both a full entry and a code-under-test entry.
        return Classpath.buildClasspath().withEntries(temp);
    }

    /**
     * Obtains the contents of the Java class library classpath.
     *
     * <p>This method returns rt.jar if it exists (JDK 8 and earlier); otherwise it looks for modules
     * (JDK 9 and after), first in the jrt filesystem and then in the jmods directory.
     *
     * <p>If none of these are found, then {@link BaseException} will be thrown.
     *
     * @return a Classpath instance representing the java class library classpath
     * @throws BaseException if no Java class library could be found
     */
    public static Classpath javaClassLibraryClasspath() {
        // Sources are tried in order: rt.jar, then jrt modules, then jmods. Each later source is
        // consulted only when nothing has been found yet.
        final Path javaHome = SystemUtils.getJavaHome()
                .toPath();
        final List<Path> explicitPaths = new ArrayList<>();
        final Path rtPath = javaHome.resolve("lib")
                .resolve("rt.jar");
        if (Files.exists(rtPath)) {
            explicitPaths.add(rtPath);
        }

        if (explicitPaths.isEmpty()) {
            try {
                // getFileSystem throws FileSystemNotFoundException on runtimes without jrt. That
                // exception is caught so the jmods lookup can still run.
                final FileSystem jrtFileSystem = FileSystems.getFileSystem(URI.create("jrt:/"));
                for (final Path path : jrtFileSystem.getRootDirectories()) {
                    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path path, final BasicFileAttributes basicFileAttributes)
                                throws IOException {
                            if (path.getName(path.getNameCount() - 1)
                                    .toString()
                                    .equals("java.base")) {
                                path = path.toAbsolutePath()
                                        .normalize()
                                        .resolve("java.base");
                                explicitPaths.add(path);
                            }
                            return super.visitFile(path, basicFileAttributes);
                        }
                    });
                }
            } catch (final IOException ignored) {
                // Nothing to do here
            } catch (final FileSystemNotFoundException ignored) {
                // Nothing to do here
            }
        }
        final Path modulesPath = javaHome.resolve("jmods");
        // Every file listed in jmods is added, not only java.base.
        if (explicitPaths.isEmpty() && Files.exists(modulesPath)) {
            try (final Stream<Path> paths = Files.list(modulesPath)) {
                paths.forEach(explicitPaths::add);
            } catch (final IOException ignored) {
                // Nothing to do here
            }
        }
        if (explicitPaths.isEmpty()) {
            // Both the rt.jar and jmods locations are reported, so the message shows every place
            // that was searched.
            throw new BaseException(new JdkNotFoundMessage(javaHome, Arrays.asList(rtPath, modulesPath)));
        }
        // Class library entries are never code under test.
        return new Classpath(explicitPaths.stream(), Stream.empty());
    }

    private static Stream<Path> entries(final String entryOrPathWithTrailingWildcard) {
        // A trailing wildcard adds that directory's .jar and .jmod files, without recursion.
        // Files.list gives no ordering guarantee, so the order of expanded jars depends on the
        // filesystem.
        if (entryOrPathWithTrailingWildcard.endsWith(File.separator + "*") || entryOrPathWithTrailingWildcard.equals(
                "*")) {
            final String workingDirWithoutStar = entryOrPathWithTrailingWildcard.substring(0,
                    entryOrPathWithTrailingWildcard.lastIndexOf('*'));
            try (final Stream<Path> jars = Files.list(Paths.get(workingDirWithoutStar)
                    .toAbsolutePath())) {
                // Collected eagerly because the directory listing is closed when the try block
                // exits.
                return jars.filter(p -> {
                            // The extension check ignores case, so A.JAR is included.
                            if (p.toString()
                                    .toLowerCase()
                                    .endsWith(".jar") || p.toString()
                                    .toLowerCase()
                                    .endsWith(".jmod")) {
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toList())
                        .stream();
            } catch (final InvalidPathException | IOException ignored) {
                // An invalid or unlistable directory contributes nothing and raises no error.
                return Stream.empty();
            }
        }
        // Anything else is a single path, even if no such file exists.
        return Classpath.entries(Paths.get(entryOrPathWithTrailingWildcard));
    }

    private static Stream<Path> entries(final Path entry) {
        try {
            // Stored absolute and normalized, so lib/../a.jar and a.jar from the same working
            // directory become one entry.
            return Stream.of(entry.toAbsolutePath()
                    .normalize());
        } catch (final InvalidPathException ignored) {
            // Ignore an invalid path.
            return Stream.empty();
        }
    }

    /**
     * Checks the invariant that code under test entries are always present in the full classpath.
     */
    private void assertInvariant() {
        // Both sides were built through entries(), so they are compared in the same absolute,
        // normalized form.
        final List<Path> missingCodeUnderTest = codeUnderTestEntries.stream()
                .filter(entry -> !fullEntries.contains(entry))
                .collect(Collectors.toList());
        if (missingCodeUnderTest.isEmpty()) {
            return;
        }
        // Thrown as AssertionError whether or not -ea is enabled, with each missing entry on its
        // own line.
        throw new AssertionError(
                missingCodeUnderTest.stream()
                        .map(Path::toString)
                        .collect(Collectors.joining(
                                "\n",
                                "The following entries are defined as part of the application but do not occur on"
                                        + " the full classpath: \n",
                                ""))
        );
    }

    private boolean isEntryToWarnAbout(final Path path) {
        if (!path.toAbsolutePath()
                .toString()
                .contains("org/jetbrains/annotations")) {
            return true;
        }
        return false;
    }

    /**
     * Adds the given entries to the classpath. Paths in <code>classpathEntries</code> may be paths to directories,
     * files, or paths to directories containing jar files (in which case the path must end
     * '/*' or '\*'). Only those entries not currently in the classpath will be added; the
     * order of the classpath and its pre-existing entries will be preserved.
     * <p>
     * The updated classpath is a new instance. Invoking this method on an existing classpath
     * object does not change it's state.
     *
     * @param classpathEntries one or more classpath entries in order of occurrence. These may be concrete
     *                         filesystem paths, or paths to directories containing jar files (denoted using a
     *                         trailing slash and star).
     * @return updated classpath with no duplicate entries
     */
    @CheckReturnValue
    public Classpath withEntries(final String... classpathEntries) {
        // Full entries must be added first; adding code-under-test entries first would break the
        // invariant in the intermediate instance.
        return withFullEntries(classpathEntries)
                .withCodeUnderTestEntries(classpathEntries);
    }

    /**
     * Equivalent to {@link #withEntries(String...)}.
     */
    @CheckReturnValue
    public Classpath withEntries(final List<String> newClasspathEntries) {
        return withFullEntries(newClasspathEntries)
                .withCodeUnderTestEntries(newClasspathEntries);
    }

    /**
     * Equivalent to {@link #withEntries(String...)} but using <code>java.nio.Path</code>
     */
    @CheckReturnValue
    public Classpath withEntries(final Path... newClasspathEntries) {
        return withFullEntries(newClasspathEntries)
                .withCodeUnderTestEntries(newClasspathEntries);
    }

    /**
     * Identical to {@link Classpath#withEntries(String...)} except that this function makes sure to
     * only update the full classpath and not the code under test entries.
     */
    @CheckReturnValue
    public Classpath withFullEntries(final String... classpathEntries) {
        return withFullEntries(Arrays.asList(classpathEntries));
    }

    /**
     * Identical to {@link Classpath#withEntries(List)} except that this function makes sure to
     * only update the full classpath and not the code under test entries.
     */
    @CheckReturnValue
    public Classpath withFullEntries(final List<String> classpathEntries) {
        // Existing entries come first, so a re-added entry keeps its original position when the
        // constructor drops duplicates.
        return new Classpath(
                Stream.concat(
                        this.fullEntries.stream(),
                        classpathEntries.stream()
                                .flatMap(Classpath::entries)),
                this.codeUnderTestEntries.stream());
    }

    /**
     * Identical to {@link Classpath#withEntries(Path...)} except that this function makes sure to
     * only update the full classpath and not the code under test entries.
     */
    @CheckReturnValue
    public Classpath withFullEntries(final Path... classpathEntries) {
        return new Classpath(
                Stream.concat(
                        this.fullEntries.stream(),
                        Stream.of(classpathEntries)
                                .flatMap(Classpath::entries)
                ),
                this.codeUnderTestEntries.stream());
    }

    /**
     * See {@link Classpath#withFullEntries(String...)} for more info.
     *
     * If the given classpathEntries are not found in the full classpath, this
     * operation will fail in {@link #assertInvariant()}.
     */
    @CheckReturnValue
    public Classpath withCodeUnderTestEntries(final String... classpathEntries) {
        return withCodeUnderTestEntries(Arrays.asList(classpathEntries));
    }

    /**
     * See {@link #withCodeUnderTestEntries(String...)} for more info.
     *
     * If the given classpathEntries are not found in the full classpath, this
     * operation will fail in {@link #assertInvariant()}.
     */
    @CheckReturnValue
    public Classpath withCodeUnderTestEntries(final Collection<String> classpathEntries) {
        // New code-under-test entries must already be full entries, or the constructor throws
        // AssertionError.
        return new Classpath(
                this.fullEntries.stream(),
                Stream.concat(
                        this.codeUnderTestEntries.stream(),
                        classpathEntries.stream()
                                .flatMap(Classpath::entries)));
    }

    /**
     * See {@link #withCodeUnderTestEntries(String...)} for more info.
     *
     * If the given classpathEntries are not found in the full classpath, this
     * operation will fail in {@link #assertInvariant()}.
     */
    @CheckReturnValue
    public Classpath withCodeUnderTestEntries(final Path... classpathEntries) {
        return new Classpath(
                this.fullEntries.stream(),
                Stream.concat(
                        this.codeUnderTestEntries.stream(),
                        Stream.of(classpathEntries).flatMap(Classpath::entries)
                )
        );
    }

    @CheckReturnValue
    public Classpath withFilteredPaths(final Predicate<Path> predicate) {
        // The same predicate filters both sets, so a code-under-test entry removed from the full
        // list is removed from its own set too, and the invariant still holds.
        return new Classpath(this.fullEntries.stream().filter(predicate),
                this.codeUnderTestEntries.stream().filter(predicate));
    }

    /**
     * @return number of full classpath entries
     */
    public int size() {
        return this.fullEntries.size();
    }

    /**
     * @return true if there are no full classpath entries
     */
    @JsonIgnore
    public boolean isEmpty() {
        return this.fullEntries.isEmpty();
    }

    public boolean isEntry(final Path entry) {
        // The argument is made absolute but not normalized, so a path containing .. segments may
        // not match a stored entry.
        return this.codeUnderTestEntries.contains(entry.toAbsolutePath())
                        ||
                this.fullEntries.contains(entry.toAbsolutePath());
    }

    public boolean isCodeUnderTest(final Path entry) {
        return this.codeUnderTestEntries.contains(entry.toAbsolutePath());
    }

    public URL[] toUrls() {
        return fullEntries.stream()
                .map(Classpath::pathToUrl)
                .toArray(URL[]::new);
    }

    private static URL pathToUrl(final Path path) {
        try {
            // An existing directory gets a trailing slash in its URL, which URLClassLoader treats
            // as a class directory; other URLs are treated as jar files.
            return path.toUri()
                    .toURL();
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Unable to convert classpath entry to URL", e);
        }
    }

    /**
     * Returns the sequence of classpath entries as an array of <code>Strings</code>. Each string is a path in
     * platform-specific form including the filename extension and therefore suitable for consumption by a
     * classloader.
     *
     * @return a Strings array representing the classpath entries
     */
    public String[] toStrings() {
        return fullEntries.stream()
                .map(Path::toString)
                .toArray(String[]::new);
    }


    public String[] toStringsWithUnderTestSuffix(final String underTestSuffix) {
        return fullEntries.stream()
                .map(path -> {
                    if (this.isCodeUnderTest(path)) {
                        // With suffix "!", the code-under-test entry /work/app/classes becomes
                        // "/work/app/classes!".
                        return path + underTestSuffix;
                    } else {
                        return path.toString();
                    }
                })
                .toArray(String[]::new);
    }

    /**
     * Returns the sequence of classpath entries as an array of <code>Paths</code>.
     *
     * @return a Path array representing the classpath entries
     */

    public Path[] toPaths() {
        // Returns a new array on every call, so changing it does not affect this classpath.
        return fullEntries.toArray(new Path[0]);
    }

    /**
     * Each entry in the returned Iterator represents a classpath entry in a deterministic order.
     *
     * @return an iterator over the classpath entries.
     */
    @Override
    public Iterator<Path> iterator() {
        // The iterator comes from an unmodifiable list, so remove throws
        // UnsupportedOperationException.
        return this.stream()
                .iterator();
    }

    /**
     * Produces a sequential stream of all full entries.
     *
     * @return a stream of the full entries
     */
    public Stream<Path> stream() {
        return this.fullEntries.stream();
    }

    /**
     * @return a string representation of this object
     */
    public String toString() {
        return String.format("Classpath(%d full entries, %d code under test entries)",
                fullEntries.size(), codeUnderTestEntries.size());
    }

    /**
     * @return a string representation of this classpath in classpath format
     */
    public String toClasspathString() {
        // Entries /a.jar and /b are joined as /a.jar:/b on Unix and with ; on Windows.
        return String.join(File.pathSeparator, toStrings());
    }

    /**
     * ObjectMapper is thread-safe once configured, so this one shared instance serves every call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * @return a string representation supporting serialization.
     */
    public String serialize() {
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new BaseException(
                    new UnexpectedMessage("Can't serialize classpath: " + toClasspathString(), e)
            );
        }
    }

    /**
     * Re-creates classpath object from a serialized format.
     */
    public static Classpath deserialize(String json) {
        try {
            return objectMapper.readValue(json, Classpath.class);
        } catch (JsonProcessingException e) {
            throw new BaseException(
                    new UnexpectedMessage("Can't deserialize classpath: " + json, e)
            );
        }
    }

    /**
     * @param rhs the classpath object to compare against
     * @return <code>true</code> if and only if the classpath entries of <code>rhs</code> and these entries
     * are 'identical', i.e. are members of the same classpath entries and occur in the same order
     */
    public boolean equals(final Object rhs) {

        if (this == rhs) {
            return true;
        }

        if (!(rhs instanceof Classpath)) {
            return false;
        }

        final Classpath bo = (Classpath) rhs;

        // List equality depends on order but Set equality does not, so code-under-test entries
        // added in a different order still compare equal.
        return this.fullEntries.equals(bo.fullEntries) &&
                this.codeUnderTestEntries.equals(bo.codeUnderTestEntries);
    }

    public int hashCode() {
        return Objects.hash(this.fullEntries, this.codeUnderTestEntries);
    }

    /**
     * Merged classpath contains each of the entries from the current classpath plus each of the
     * entries from <code>newlyAddedElements</code>.
     *
     * @param newlyAddedElements thrown in at the end of the merged classpath
     * @return the merged classpath
     */
    public Classpath merge(final Classpath newlyAddedElements) {
        // The constructor drops duplicate full entries. Both inputs already satisfy the invariant,
        // so the merged classpath does too.
        return new Classpath(
                Stream.concat(
                        this.fullEntries.stream(),
                        newlyAddedElements.fullEntries.stream()),
                Stream.concat(
                        this.codeUnderTestEntries.stream(),
                        newlyAddedElements.codeUnderTestEntries.stream()
                )
        );
    }
}
