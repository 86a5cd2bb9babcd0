package com.zalviren.cover.preparation;

import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.logging.LogSupport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Optional;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;

/**
 * Static helper that cannot be instantiated.
 */
public final class JUnitVersionFinder {

    private static final Logger logger = LogSupport.getLogger(JUnitVersionFinder.class);

    private JUnitVersionFinder() {
        // hide default constructor
    }

    /**
     * Reflectively calls the static junit.runner.Version.id() as seen by the given loader. Any
     * reflective failure yields null, which findJUnitVersion turns into an empty Optional.
     */
    private static String getJUnit4Version(final ClassLoader loader) {
        try {
            final Class<?> versionClass = loader.loadClass("junit.runner.Version");
            final Method id = versionClass.getMethod("id");
            return (String) id.invoke(null);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            final String message = Messages.exceptions_failed_to_get_junit4_version;
            return null;
        }
    }

    /**
     * Empty for a malformed URL, a connection that cannot be opened, an unreadable manifest, or a
     * manifest without Specification-Version.
     */
    private static Optional<String> readManifestVersion(String manifestUrlContents) {
        // Try to open a connection using the specified URL
        URL manifestUrl;
        try {
            manifestUrl = new URL(manifestUrlContents);
        } catch (MalformedURLException e) {
            final String message = Messages.exceptions_failed_to_get_junit5_version;
            return Optional.empty();
        }
        URLConnection connection;
        try {
            connection = manifestUrl.openConnection();
        } catch (IOException e) {
            final String message = Messages.exceptions_failed_to_get_junit5_version;
            return Optional.empty();
        }
        // Disable caches to get fresh data for the connection
        connection.setUseCaches(false);

        // Read the MANIFEST from the open connection
        Manifest manifest;
        try (InputStream is = connection.getInputStream()) {
            manifest = new Manifest(is);
        } catch (IOException e) {
            final String message = Messages.exceptions_failed_to_get_junit5_version;
            return Optional.empty();
        }
        String version = manifest.getMainAttributes().getValue("Specification-Version");
        return Optional.ofNullable(version);
    }

    /**
     * Names of every entry in the jar at the URL's path. If the jar cannot be opened, the set is
     * returned empty.
     */
    private static Collection<String> listJarEntries(final URL classpathEntry) {
        // This assumes (perhaps unwisely?) that the URL is pointing to a JAR file
        Collection<String> entryNames = new HashSet<>();
        try (ZipFile jar = new ZipFile(classpathEntry.getPath())) {
            // Detect entryNames
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                entryNames.add(entries.nextElement().getName());
            }
        } catch (IOException ioException) {
            final String message = Messages.junit_version_finder_cannot_open_jar;
        }
        return entryNames;
    }

    private static Optional<String> readPomVersion(
            ClassLoader loader,
            String pomPath) {
        // A pom absent from the loader gives empty. The stream is closed by try-with-resources
        // either way.
        try (InputStream pomIn = loader.getResourceAsStream(pomPath)) {
            if (pomIn == null) {
                return Optional.empty();
            }
            return parseModel(pomIn, pomPath)
                    .flatMap(JUnitVersionFinder::findJupiterVersion);
        } catch (IOException e) {
            final String message = Messages.junit_version_finder_cannot_read_resource;
            return Optional.empty();
        }
    }

    private static Optional<Model> parseModel(
            InputStream pomIn,
            String pomPath) {
        try {
            return Optional
                    .of(new MavenXpp3Reader()
                        .read(pomIn));
        } catch (IOException | XmlPullParserException e) {
            final String message = Messages.junit_version_finder_cannot_create_maven_model;
            return Optional.empty();
        }
    }

    /**
     * Version of the first dependency whose artifactId contains "junit-jupiter".
     */
    private static Optional<String> findJupiterVersion(Model pom) {
        return pom
                .getDependencies()
                .stream()
                .filter(x -> x.getArtifactId().contains("junit-jupiter"))
                .findFirst()
                .map(Dependency::getVersion);
    }

    /**
     * Determines from the supplied URL[] collection, which junit version is in use.
     * Looks for JUnit 5 first, falls back to JUnit 4 if unavailable
     */
    public static Optional<String> findJUnitVersion(URL[] urls) {
        // Try to create a URL classloader using the supplied URL[]
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            URL assertions;
            Optional<String> result;
            // Without an assertions class there is no JUnit 5
            if ((assertions = loader.getResource("org/junit/jupiter/api/Assertions.class")) == null) {
                result = Optional.empty(); // Give up
            } else {
                // Otherwise, read the manifest of the jar holding the assertions class
                Optional<String> manifestVersion = readManifestVersion(assertions
                        .toString()
                        .replace(
                                "!/org/junit/jupiter/api/Assertions.class",
                                "!/META-INF/MANIFEST.MF"));
                if (manifestVersion.isPresent()) {
                    result = manifestVersion; // We're done!
                } else {
                    // No nice Manifest, look for backdoor POM access instead
                    // If this was a URLClassLoader, extract the URLs from it
                    Collection<String> pomVersions = !(loader instanceof URLClassLoader)
                            ? Collections.<String>emptySet() // We couldn't find a version this way
                            : Arrays
                            .stream(loader.getURLs())
                            // Filter non-jar entries
                            .filter(classpathEntry -> classpathEntry.getPath().contains(".jar"))
                            .collect(Collectors.toSet())
                            .stream()
                            // Get jar entries (package names) per classpath entry (jar file)
                            .flatMap(
                                    classpathEntry -> listJarEntries(classpathEntry)
                                    .stream()
                                    // We only care about maven jars
                                    .filter(entry -> entry.contains("maven"))
                                    // Limit ourselves to pom files
                                    .filter(entry -> entry.contains("pom.xml"))
                                    .map(
                                            entry -> readPomVersion(
                                                    loader,
                                                    entry
                                            )
                                    )
                                    // Filter missed expectations
                                    .filter(Optional::isPresent)
                                    .map(Optional::get)
                            )
                            .collect(Collectors.toSet());
                    // pomVersions is a hash set, so when several poms give different versions,
                    // which one is returned has no defined order.
                    if (pomVersions.size() > 0) {
                        result = pomVersions.stream().findFirst();
                    } else {
                        // No pom found either, assume JUnit 5 is supposed to be present, and use the default version string
                        logger.warn(Messages.junit_version_finder_use_junit5_default, "5.0.0");
                        // With Assertions present, some version is always returned, so the JUnit 4
                        // fallback below is reached only when Assertions is absent.
                        result = Optional.of("5.0.0");
                    }
                }
            }
            if (result.isPresent()) {
                return result;
            }
            // Fall back to JUnit 4
            return Optional.ofNullable(getJUnit4Version(loader));
        } catch (IOException e) {
            final String message = Messages.exceptions_failed_to_get_junit4_version;
            return Optional.empty();
        }
    }

}
