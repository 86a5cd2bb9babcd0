package com.zalviren.cover.ris.runtime.text;

import com.zalviren.cover.ris.runtime.errors.ClassIoException;
import com.zalviren.cover.ris.runtime.errors.ClassNotFoundFailure;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Able to read the content of a class within a JAR.
 *
 * <p>This class buffers potentially expensive to recreate objects, for efficiency.
 *
 * <p>This class is <i>not</i> threadsafe. It should be freed after usage.
 */
public final class JarClassReader implements AutoCloseable {
    /**
     * A loader with a null parent delegates only to the bootstrap loader. It stands in for a null
     * class loader, which has no getResource method.
     */
    private static final ClassLoader bootLoader = new ClassLoader(null) {};

    // Cache of traversed jar files. This maps a path of a jar (as represented
    // by a JAR URL string) to the nested Zip file that represents said path.
    //
    private final ObjectMap<String, ZipFile> zipFiles;
    
    // Opened zip files that need cleaning up.
    private final ObjectList<ZipFile> openedZips;

    @Nullable
    private static URL findResource(@Nullable ClassLoader classLoader, String path) {
        // A null loader means the bootstrap class path.
        if (classLoader == null) {
            return bootLoader.getResource(path);
        }

        return classLoader.getResource(path);
    }

    public static boolean hasResource(@Nullable ClassLoader classLoader, String name) {
        if (findResource(classLoader, name) != null) {
            return true;
        }

        return false;
    }

    public JarClassReader() {
        this.zipFiles = new ObjectMap<>();
        this.openedZips = new ObjectList<>();
    }

    /**
     * Reads a class using a reader that keeps track of buffers of content
     * to optimise reads from nested jar files.
     *
     * @param parent
     *        The class loader to be used as the initial class loader to find
     *        the class file.
     *
     * @param className
     *        Name of the class to load, e.g.
     *        "java/lang/String" (not "java.lang.String").
     *
     * @return A class reader for the class file.
     */
    public final ClassReader readClass(@Nullable ClassLoader parent, String className) {
        try {
            String path = className + ".class";

            // A missing resource is reported as ClassNotFoundFailure; I/O errors become
            // ClassIoException.
            URL url = findResource(parent, path);
            if (url == null) {
                throw new ClassNotFoundFailure(parent, className);
            }

            InputStream input;
            // Non-jar URLs, such as a plain directory, are read directly through the same loader.
            if (!"jar".equals(url.getProtocol())) {
                if (parent == null) {
                    input = bootLoader.getResourceAsStream(path);
                } else {
                    input = parent.getResourceAsStream(path);
                }
                if (input == null) {
                    throw new ClassNotFoundFailure(parent, className);
                }
            } else { // Load from jar file.
                JarPath jarPath = JarPath.parse(url);

                // The last part is the class file; the parts before it name
                // the (possibly nested) jars that contain it.
                //
                int parts = jarPath.getPartCount();
                assert parts >= 2 : String.format("Expected parts >= 2 but got %d", parts);

                // This open operation will find nested jars within the path at
                // the jar file level.
                ZipFile jar = openZip(jarPath, parts - 1);
                // The last part names the class entry inside the innermost jar.
                ZipEntry entry = getEntry(jarPath, jar, parts - 1);

                // Earlier entries of the classfile jar path are archives containing our
                // classfile. We extract them from the archive they're included in and
                // return a new zip file. In the end we return the contents of this class
                // file.
                //
                input = jar.getInputStream(entry);
            }

            try {
                return new ClassReader(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new ClassIoException(parent, className, e);
        }
    }

    /**
     * Opens a zip file nested within another, by going through components of
     * the JAR path up to count.
     *
     * @param jarPath
     *        Path to the jar file, or an existing resource within the jar file
     *        that hints at its actual location (e.g. !/BOOT-INF/classes).
     *
     * @param count
     *        Number of jars to traverse in the JarPath. Must be above 0 and
     *        less than the number of parts in JarPath.
     *
     * @return A produced zip file that's been cached. It will be closed with
     *         everything else when the AutoClosable is freed.
     */
    @SneakyThrows
    private ZipFile openZip(JarPath jarPath, int count) {
        // For the path "/a.jar!/lib/b.jar!/c/D.class", count 2 opens "/a.jar" from disk. It then
        // extracts "lib/b.jar" into a temp file and opens that.
        assert count > 0 : String.format("Expected count >= 1 but got %d", count);
        assert count < jarPath.getPartCount() : String.format(
            "Expected count < path.getPartCount() but count = %d and " + "path.getPartCount() = %d",
            count, jarPath.getPartCount());

        // Find the nested path in our cache.
        String jar = jarPath.getPrefix(count);

        // A cache hit avoids opening or extracting the same jar again.
        ZipFile file = zipFiles.get(jar);
        if (file != null) {
            return file;
        }

        // Open the jar file from disk (or, intermediately, from a resource path that's in a parent jar).
        if (count == 1) {
            // The first prefix is a plain file path, already URL-decoded.
            file = new ZipFile(new File(jar));
        } else {
            ZipFile parentZip = openZip(jarPath, count - 1);
            ZipEntry entries = getEntry(jarPath, parentZip, count - 1);

            try (InputStream entryInput = parentZip.getInputStream(entries)) {
                file = copyToZip(entryInput);
            }
        }

        // Each jar is both cached and tracked, so close can release it.
        zipFiles.put(jar, file);
        openedZips.add(file);
        return file;
    }

    /**
     * Copy the content of a zip file onto the disk, and then open it with
     * a ZipFile object.
     *
     * @param input
     *        Content of a JAR/zip file.
     *
     * @return The output zip file. The input will have been persisted as a temp
     *         file and then opened with ZipFile for random access by the
     *         caller.
     */
    @SneakyThrows
    private static ZipFile copyToZip(InputStream input) {
        File out = ValueFormatter.createTempFile("cra-", ".zip");
        // The output stream is closed before ZipFile opens the file, so all bytes are written
        // first.
        try (FileOutputStream output = new FileOutputStream(out)) {
            ValueFormatter.copyStream(input, output);
        }

        // OPEN_DELETE removes the temp file at the latest when the ZipFile is closed.
        return new ZipFile(out, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
    }

    /**
     * Retrieve an entry within an existing zip file.
     *
     * @param path
     *        Path to the file in the zip.
     *
     * @param jar
     *        An open zip file that we're looking in.
     *
     * @param number
     *        Index of the path part that names the entry.
     *
     * @return The entry within the open zip file, or an error is thrown.
     */
    private static ZipEntry getEntry(JarPath path, ZipFile jar, int number) {
        // Parts after the first have their leading slash removed, which matches zip entry names.
        String name = path.getPart(number);
        final ZipEntry entry = jar.getEntry(name);

        if (entry == null) {
            GrowableCharBuffer builder = new GrowableCharBuffer();

            builder.append("Entry '");
            builder.append(name);
            builder.append("' not found in '");
            builder.append(path.getPrefix(number));
            builder.append("' when trying to read '");
            builder.append(path);
            builder.append("'");
            // AssertionError is thrown even when assertions are disabled.
            throw new AssertionError(builder.toString());
        }
        return entry;
    }

    /**
     * Closes and deletes any jars that were copied out and created as a
     * temporary resource.
     */
    @Override
    @SneakyThrows
    public final void close() {
        // The cache is cleared first, so closed zips are never returned by it again.
        zipFiles.clear();

        // Lombok's SneakyThrows rethrows IOException from close unchecked, without wrapping it.
        for (ZipFile file : openedZips) {
            file.close();
        }
    }
}
