package com.zalviren.translator;

/**
 * Texts for the comments that head a generated test method, handed in through
 * {@link TestClassGenerator.TestOptions#metaInfo}: the explanation written under a message's
 * "TODO: Complete this test" and the summary written under a quality rating.
 */
public interface ProtoConverters {
  /** The explanation written, one comment line per line, under "TODO: Complete this test". */
  String getExplanation();

  /** The rating summary written, one comment line per line, under the quality rating. */
  String getSummary();
}
