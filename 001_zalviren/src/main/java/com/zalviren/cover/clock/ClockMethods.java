/*
 * Holds a fixed table from MethodSignature to runtime method name. The table is read once at class
 * initialization from the YAML stream returned by EncryptedResourceReader.openResource().
 * findRuntimeName looks up a signature, and invokeRuntimeMethod calls the matching method on
 * InjectedClockRuntime through reflection.
 */
package com.zalviren.cover.clock;

import com.zalviren.cover.agent.InjectedClockRuntime;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.instrument.EncryptedResourceReader;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public final class ClockMethods {
  private static final Map<MethodSignature, String> methodRuntimeNames = loadRuntimeNames();

  private static Map<MethodSignature, String> loadRuntimeNames() {
    // An IOException while opening or reading is rethrown as IllegalStateException. Because this
    // runs in a static initializer, ClockMethods then fails to initialize, and later uses of the
    // class fail too.
    try {
      try (InputStream openResource = EncryptedResourceReader.openResource()) {
        // Each YAML key is parsed with MethodSignature.parse, so lookups compare parsed
        // signatures. The finished map is wrapped read-only.
        return Collections.unmodifiableMap(
            ((Map<String, String>) new Yaml().load(openResource))
                .entrySet().stream()
                    .collect(
                        CollectorUtils.toMap(
                            entry -> MethodSignature.parse((String) entry.getKey()),
                            Map.Entry::getValue)));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Failed to load resource", e);
    }
  }

  public static Optional<String> findRuntimeName(MethodSignature methodSignature) {
    return Optional.ofNullable((String) methodRuntimeNames.get(methodSignature));
  }

  public static Optional<Object> invokeRuntimeMethod(MethodSignature methodSignature) {
    return findRuntimeName(methodSignature)
        .map(
            runtimeName -> {
              try {
                // getMethod with no parameter types finds only a public no-argument method, and
                // invoke(null) needs that method to be static. A void method returns null, which
                // Optional.map turns into an empty result.
                return InjectedClockRuntime.class.getMethod(runtimeName).invoke(null);
              } catch (NoSuchMethodException
                  | IllegalAccessException
                  | InvocationTargetException e) {
                throw new BaseException(
                    new UnexpectedMessage(
                        MessageFormat.format(
                            "Failed to find method: {0}.{1}()",
                            InjectedClockRuntime.class.getName(), runtimeName),
                        e));
              }
            });
  }
}
