package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.filter.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * Metadata dumped with the traces. The agent instruments this class like a target: a call of one
 * of its methods is recorded on the tape with its arguments, and the trace loader reads the calls
 * back by method name. The bodies are empty, the record is the point.
 */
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

  /**
   * Records the interfaces of the proxy classes that the transformer has seen since the last
   * call. Not recorded itself.
   */
  public static void update() {
    String[][] pending = ShadowTransformer.getInstance().classInfoSource.takeRecordedInterfaces();
    for (String[] entry : pending) {
      String[] interfaces = new String[entry.length - 1];
      System.arraycopy(entry, 1, interfaces, 0, interfaces.length);
      proxyInterfaces(entry[0], interfaces);
    }
  }

  /** A static field of a class, set by its static initializer to an object. */
  public static void staticFinalField(String className, String fieldName, Object value) {}

  public static void currentWorkingDirectory(String directory) {}

  /** The interfaces (internal names) that a proxy class implements. */
  public static void proxyInterfaces(String proxyClass, String[] interfaces) {}

  /** An object made without running a constructor, and its class. */
  public static void newObjectNoInit(Object object, Class<?> type) {}

  /** A Spring context that finished its refresh. */
  public static void springContextRefresh(String name, Object context) {}

  /**
   * A Spring bean: its name, class, instance, AOP target, scope, the bean it came from, its
   * dependencies and its context.
   */
  public static void springBean(String name, Class<?> type, Object bean, Object aopTarget,
      int scope, Object source, Object[] dependencies, Object context) {}

  /** A property source of a Spring bean. */
  public static void springPropertySource(Object bean, String name, String description) {}

  /** A Spring property placeholder and the value it was resolved to. */
  public static void springPropertyPlaceholder(String placeholder, String value) {}

  /** The outcome of a Spring property condition. */
  public static void springOnPropertyCondition(String outcome) {}

  public static void systemProperty(String key, String value) {}

  public static void systemEnvironmentVariable(String key, String value) {}
}
