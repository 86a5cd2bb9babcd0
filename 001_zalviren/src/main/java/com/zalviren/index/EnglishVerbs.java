/*
 * Loads a word list from the classpath resource english_verbs.txt once, when the class
 * initializes, and answers whether a given word is in it. Each line of the resource becomes one
 * entry exactly as read, with no trimming or case change.
 */
package com.zalviren.index;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;

import com.zalviren.cover.logging.LogSupport;

import org.slf4j.Logger;

public class EnglishVerbs {
    private static final Logger log = LogSupport.getLogger(EnglishVerbs.class);
    private static Set<String> verbs = new LinkedHashSet<>();

    static {
        // Failures are logged, not thrown, so class initialization still succeeds. The set then
        // stays empty or holds only the lines read before the error, and lookups for the missing
        // words return false.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openVerbsResource(),
                Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                verbs.add(line);
            }
        } catch (FileNotFoundException e) {
            log.error("Cannot find the english verbs file 'english_verbs.txt'. The observer-detection algorithm may not produce correct result.");
        } catch (IOException e) {
            log.error("Reading of verbs file 'english_verbs.txt' has FAILED. The observer-detection algorithm may not produce correct result.");
        }
    }

    public static boolean isEnglishVerb(String word) {
        // Matching is exact and case-sensitive.
        return verbs.contains(word);
    }

    private static InputStream openVerbsResource() throws FileNotFoundException {
        InputStream stream = EnglishVerbs.class.getResourceAsStream("english_verbs.txt");
        if (stream == null) {
            throw new FileNotFoundException("english_verbs.txt");
        }
        return stream;
    }

    private EnglishVerbs() {

    }
}
