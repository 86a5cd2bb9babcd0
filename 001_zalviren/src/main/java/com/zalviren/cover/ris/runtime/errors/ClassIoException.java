/*
 * Unchecked wrapper for an IOException met while reading a class file, naming the class and its
 * loader in the message.
 */
package com.zalviren.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

public final class ClassIoException extends UncheckedIOException {

  private ClassKey key;

  public ClassIoException(@Nullable final ClassLoader loader,
      final String name, final IOException cause) {
    // The key goes through ClassKey.resolve, so the reported loader may be an ancestor of the one
    // passed in.
    this(ClassKey.resolve(name, loader), cause );
  }

  public ClassIoException(final ClassKey key, final IOException cause) {
    super(cause);

    this.key = key;
  }

  /**
   * The message names only class and loader; the underlying error stays reachable through
   * getCause.
   */
  @Override
  public final String getMessage() {
    final GrowableCharBuffer builder = new GrowableCharBuffer();
    builder.append("I/O error while reading class '");
    builder.append(ValueFormatter.toBinaryName(this.key.name));
    builder.append("' from loader '");
    builder.append(this.key.loader);
    builder.append("'");
    return builder.toString();
  }
}
