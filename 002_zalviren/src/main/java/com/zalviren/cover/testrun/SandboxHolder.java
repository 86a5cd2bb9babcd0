/*
 * Creates up to two sandboxes lazily from one factory and closes whichever were created.
 */
package com.zalviren.cover.testrun;

import java.util.function.Supplier;

public final class SandboxHolder implements AutoCloseable {

  private final Supplier<TestSandbox> factory;
  private TestSandbox sandbox;
  private TestSandbox secondSandbox;

  public SandboxHolder(Supplier<TestSandbox> factory) {
    this.sandbox = null;
    this.secondSandbox = null;
    this.factory = factory;
  }

  /**
   * The factory is called only on the first request; later calls return the same sandbox, distinct
   * from the second one.
   */
  public final TestSandbox getSandbox() {
    if (sandbox == null) {
      sandbox = factory.get();
    }
    return sandbox;
  }

  public final TestSandbox getSecondSandbox() {
    if (secondSandbox == null) {
      secondSandbox = factory.get();
    }
    return secondSandbox;
  }

  @Override
  public final void close() {
    // Slots never requested stay null and are skipped.
    if (sandbox != null) sandbox.close();
    if (secondSandbox != null) secondSandbox.close();
  }
}
