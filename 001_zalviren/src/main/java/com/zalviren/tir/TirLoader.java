package com.zalviren.tir;

import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads a TIR test case from its JSON text, resolving the classes it names with the given
 * provider.
 */
public final class TirLoader {

  private TirLoader() {}

  /**
   * Parses the test case as the analyzer's results are parsed: with the Spring and Mockito
   * attribute handlers registered before the first step is read.
   *
   * @param tirSource JSON text of one test case ({@code {"tir": ..., "qualityRating": ...}})
   * @param classes resolves the classes of the code under test
   * @throws ParseException if the text is not JSON
   * @throws TirGenerationException if a class that the TIR names cannot be loaded
   */
  public static TestCase load(final String tirSource, final ClassLoaderProvider classes)
      throws IOException, ParseException, TirGenerationException {
    final JSONObject json = (JSONObject) new JSONParser().parse(tirSource);
    final TirJsonParser parser = new TirJsonParser(classes);
    parser.registerDiAttributeHandler(new SpringAttributeFactory(classes.getClassLoader()));
    parser.registerDiAttributeHandler(new MockitoFramework(classes.getClassLoader()));
    try {
      return TestCase.fromJson(json, parser);
    } catch (Exception e) {
      // Class loading lets ClassNotFoundException escape undeclared.
      if (e instanceof ClassNotFoundException) {
        throw new TirGenerationException("Cannot load class " + e.getMessage(), e);
      }
      throw e;
    }
  }
}
