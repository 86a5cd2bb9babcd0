package com.zalviren.cover.ris.runtime;

import com.zalviren.shaded.org.objectweb.asm.Type;

/** Metadata dumped with the traces. */
public final class Metadata {

  public enum ResourceKind {
    CLASS_PATH_RESOURCE
  };

  static {
    // Checked only with assertions enabled: the literal must match the class's own internal name,
    // so moving or renaming Metadata trips this.
    assert "com/zalviren/cover/ris/runtime/Metadata".equals(Type.getInternalName(Metadata.class))
        : String.format(
            "Expected METADATA_INTERNAL_NAME to be of type Metadata but got %s",
            "com/zalviren/cover/ris/runtime/Metadata");
  }

  /** Allows running the static initializer of this class. */
  public static void initialize() {}
}
