/*
 * Lets try-with-resources dispose a modifiable root model on exit, skipping the call when it is
 * already disposed.
 */
package com.zalviren.intellij.plugin.insertion;

import com.intellij.openapi.roots.ModifiableRootModel;

public final class RootModelDisposer implements AutoCloseable {

  public final ModifiableRootModel rootModel;

  public RootModelDisposer(final ModifiableRootModel rootModel) {
    this.rootModel = rootModel;
  }

  @Override
  public final void close() {
    if (!this.rootModel.isDisposed()) {
      this.rootModel.dispose();
    }
  }
}
