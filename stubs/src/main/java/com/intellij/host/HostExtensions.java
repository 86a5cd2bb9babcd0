/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the extension
 * instances the host created from plugin.xml, found by their class.
 */
package com.intellij.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registered extension instances. */
public final class HostExtensions {
  private static final List<Object> INSTANCES = new CopyOnWriteArrayList<>();

  private HostExtensions() {
  }

  public static void register(Object instance) {
    INSTANCES.add(instance);
  }

  /** The registered instance of the type, or null. */
  public static <T> T find(Class<T> type) {
    for (Object o : INSTANCES) {
      if (type.isInstance(o)) {
        return type.cast(o);
      }
    }
    return null;
  }
}
