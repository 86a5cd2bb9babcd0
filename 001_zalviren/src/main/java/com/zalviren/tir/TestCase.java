package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.quality.ExpectedQuality;
import com.zalviren.tir.quality.NoSpringUnitTestQuality;
import com.zalviren.tir.quality.Quality;
import com.zalviren.tir.quality.RemoteAiTestQuality;
import com.zalviren.tir.quality.SkeletonQuality;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/** Represents a test case, consisting of a TIR and a quality rating. */
public final class TestCase {

  /** TIR model of the test case body. */
  public final Tir tir;
  /** the test case's quality rating. */
  public final Quality qualityRating;

  /**
   * Instantiates a new TestCase.
   *
   * @param tir the {@link Tir}
   * @param qualityRating the {@link Quality}
   */
  public TestCase(Tir tir, @Nullable Quality qualityRating) {
    this.tir = tir;
    // qualityRating is null when the JSON carries no 'qualityRating' object.
    this.qualityRating = qualityRating;
  }

  public final Tir getTir() {
    return tir;
  }

  @Override
  public final String toString() {
    return "TestCase{" + "tir=" + tir + ", qualityRating=" + qualityRating + '}';
  }

  /**
   * Only the TIR takes part in hashCode and equals, so two cases that differ only in rating are
   * equal. The two methods must stay consistent.
   */
  @Override
  public final int hashCode() {
    return Objects.hash(tir);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TestCase other = (TestCase) obj;
    return this.tir.equals(other.tir);
  }

  /**
   * Parses one TestCase from the specified JSONObject.
   *
   * @param testCase the JSONObject to be parsed
   * @param tirJsonParser the {@link TirJsonParser}
   * @return a {@link TestCase}
   * @throws IOException if the reason of the quality rating cannot be deserialized
   */
  public static TestCase fromJson(JSONObject testCase, TirJsonParser tirJsonParser)
      throws IOException {
    Tir tir = tirJsonParser.parseTir(((JSONObject) testCase.get("tir")));
    Quality qualityRating = null;
    JSONObject qualityRatingObject = ((JSONObject) testCase.get("qualityRating"));

    if (qualityRatingObject != null) {
      // When 'qualityRating' is present, 'quality' is required. Any unrecognised value maps to
      // ExpectedQuality.
      qualityRating =
          qualityRatingObject.get("quality").equals("noSpringUnitTest")
              ? new NoSpringUnitTestQuality(
                  BaseMessage.fromJson((String) qualityRatingObject.get("reason")))
              : qualityRatingObject.get("quality").equals("skeleton")
                  ? new SkeletonQuality()
                  : qualityRatingObject.get("quality").equals("remoteAiTest")
                      ? new RemoteAiTestQuality()
                      : new ExpectedQuality();
    }
    return new TestCase(tir, qualityRating);
  }
}
