/*
 * Stands for a shadowed object by its identity hash code and builds a text dump of it.
 * instanceInvocations returns an Iterable whose every iterator is a fresh SingleInvocationIterator
 * started from null, so iterating it yields nothing. toString walks that Iterable and a second one
 * backed by InvocationIterator, also started from null, and prints both counts as 0 between begin
 * and end markers.
 */
package com.zalviren.cover.ris.runtime.shadow;

import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;

import java.util.Iterator;

public final class ShadowObject {

  /** Identity hash code of the shadowed object. */
  public final int identityHash;

  /** Shared placeholder stored in a shadow field until the real shadow is made. */
  public static final ShadowObject DUMMY = new ShadowObject(ShadowObject.class);

  /**
   * Only the hash is kept, not a reference to the instance.
   */
  public ShadowObject(Object instance) {
    this.identityHash = System.identityHashCode(instance);

  }

  public final Iterable<Invocation2> instanceInvocations() {
    return new Iterable<Invocation2>() {
      @Override
      public Iterator<Invocation2> iterator() {
        return new SingleInvocationIterator(null);
      }
    };
  }

  // ===========================================================================
  // toString
  // ===========================================================================

  @Override
  public final String toString() {
    GrowableCharBuffer buffer = new GrowableCharBuffer(1024);
    buffer.append("== begin shadow ==");
    // The hash follows in hex, e.g. an identityHash of 255 prints as "OID: xff".
    buffer.append("\nOID: x");
    buffer.append(Integer.toHexString(identityHash));
    buffer.append("\nInstance methods: ");
    buffer.append(0);
    for (Invocation2 invocation : instanceInvocations()) {
      buffer.append("\n  ");
      buffer.append(invocation);
    }
    buffer.append("\nInvocations returning: ");

    buffer.append(0);

    for (Invocation2 invocation : new Iterable<Invocation2>() {
      @Override
      public Iterator<Invocation2> iterator() {
        return new InvocationIterator(null);
      }
    }) {
      buffer.append("\n  ");
      buffer.append(invocation);
    }

    buffer.append("\n== end shadow ==");
    return buffer.toString();
  }
}
