/*
 * Holds a map from fully qualified class name to ClassInformation, filled once from a
 * gzip-compressed Kryo stream that the defaultInstance supplier opens with
 * EncryptedIndex.openIndex(). The stream holds a version string, then an entry count, then each
 * class name followed by its report.
 */
package com.zalviren.serial;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.function.Suppliers;
import com.zalviren.cover.crypto.EncryptedIndex;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.annotation.WillClose;

import org.slf4j.Logger;

/**
 * Report Cache contains internal class reports
 */
public class ReportCache {

    private static Logger log = LogSupport.getLogger(ReportCache.class);

	private final LinkedHashMap<String, ClassInformation> entries = new LinkedHashMap<>();

    public static final Supplier<ReportCache> defaultInstance = Suppliers.lazy(() -> new ReportCache().load(EncryptedIndex.openIndex()));

	private ReportCache load(@WillClose InputStream stream) {
		try (Input input = new Input(new GZIPInputStream(stream))) {
            Kryo kryo = new Kryo();
            ReportSerializer serializer = new ReportSerializer();

            // The version string is read only to move past it; its value is not checked.
            input.readString(); 		// read version no
            IntStream.range(0, input.readInt()).forEach(
					i -> entries.put(input.readString(),    // FQClassName
                            serializer.readReport(kryo, input)));  // ClassInformation
        } catch (IOException ignored) { }
		return this;
	}

	public final LinkedHashMap<String, ClassInformation> getEntries() {
		// Returns the internal map itself, so callers share and can change the cached entries.
		return entries;
	}
}
