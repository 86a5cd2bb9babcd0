/*
 * Decides whether the JVM at the generation context's Java executable is 64-bit by launching it
 * through JvmSettingsReader and inspecting the properties it reports. A 64-bit JVM sets the fact
 * to true, and anything else stores a not-64-bit error. The listener is told the outcome either
 * way.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.JvmArchitectureDetectedMessage;
import com.zalviren.cover.message.environment.JvmNot64BitMessage;

import java.util.Map;

public final class Jvm64BitDetector extends FactDetector {
  private final GenerationContext context;

  public Jvm64BitDetector(GenerationContext context) {
    super(builder().provides(ConfigKeys.DETECTED_JVM_IS_64_BIT));
    this.context = context;
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    try {
      // java.vm.name decides alone when present: a name such as "OpenJDK 64-Bit Server VM"
      // lowercases to contain "64-bit". sun.arch.data.model, which must equal "64", is read only
      // when the name is absent.
      Map<String, String> properties =
          JvmSettingsReader.forPath(this.context.getJavaExecutable()).readProperties();
      // if the jvm is 64 bit then we will have "64-bit" in its name; otherwise fall back to the
      // data model property.
      boolean jvm64Bit =
          properties.containsKey("java.vm.name") && properties.get("java.vm.name") != null
              ? properties.get("java.vm.name").toLowerCase().contains("64-bit")
              : (properties.containsKey("sun.arch.data.model")
                      && properties.get("sun.arch.data.model") != null
                  ? properties.get("sun.arch.data.model").equals("64")
                  : false);
      if (jvm64Bit) {
        ConfigKeys.DETECTED_JVM_IS_64_BIT.setValue(store, true);
      } else {
        ConfigKeys.DETECTED_JVM_IS_64_BIT.setError(store, new BaseException(new JvmNot64BitMessage()));
      }
      listener.onProgressEnd(
          ConfigKeys.DETECTED_JVM_IS_64_BIT, new JvmArchitectureDetectedMessage(ConfigKeys.DETECTED_JVM_IS_64_BIT.isTrue(store)));
    } catch (BaseException e) {
      // A failed launch or read of the JVM surfaces as BaseException and is stored as the fact's
      // error without notifying the listener.
      ConfigKeys.DETECTED_JVM_IS_64_BIT.setError(store, e);
    }
  }
}
