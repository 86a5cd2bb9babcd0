package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.ris.extract.TestDocument;

/** One arrange step: StepRunner runs the steps in turn on the same test document. */
public abstract class ArrangeBase {

  /** Adjusts the document from the recorded run. */
  public abstract void execute(TestDocument document);
}
