/*
 * Unchecked error for a class whose file could not be found, naming the class and its loader in
 * the message.
 */
package com.zalviren.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import javax.annotation.Nullable;

public final class ClassNotFoundFailure extends RuntimeException {

  private ClassKey key;

  public ClassNotFoundFailure(@Nullable final ClassLoader loader, final String name) {
    this.key = ClassKey.resolve(name, loader);
    // With assertions enabled this fails whenever resolve moved up to a parent loader, so the
    // loader passed must be one whose parent cannot find the class file.
    assert this.key.loader == loader :
        new StringBuilder().append("expected '").append(loader).append("' instead of '").append(this.key.loader).append("'").toString();
  }

  public ClassNotFoundFailure(final ClassKey key) {
    this.key = key;
  }

  /**
   * Built afresh from the key on each call.
   */
  @Override
  public final String getMessage() {
    final GrowableCharBuffer builder = new GrowableCharBuffer();
    builder.append("Class '");
    builder.append(ValueFormatter.toBinaryName(this.key.name));
    builder.append("' not found in loader '");
    builder.append(this.key.loader);
    builder.append("'");
    return builder.toString();
  }
}
