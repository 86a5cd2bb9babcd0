/*
 * Supplies a java.util.Properties value loaded from a classpath resource found next to the
 * requesting class. accepts checks at generation time that the resource can be found and parsed.
 * buildRule emits code that loads the origin class by name, opens the resource through
 * Class.getResourceAsStream, loads the stream and closes it. The method signatures are captured
 * once statically and resolved through the class-loader context at build time.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class PropertiesResourceGenerator extends CustomInputRule {

  private static final Logger log = LogSupport.getLogger(PropertiesResourceGenerator.class);

  private static final Marker marker = LogSupport.getVerboseMarker();

  /**
   * Signatures only. Each one is resolved to a callable handle through the class-loader context
   * when a rule is built.
   */
  private static final MethodSignature getResourceStreamMethod;

  private static final MethodSignature loadMethod;

  private static final MethodSignature closeMethod;

  static {
    // These are standard-library members, so a NoSuchMethodException here means a broken runtime
    // and becomes an AssertionError.
    try {
      getResourceStreamMethod =
          MethodSignature.fromExecutable(
              Class.class.getMethod("getResourceAsStream", String.class));
      loadMethod =
          MethodSignature.fromExecutable(
              Properties.class.getMethod("load", InputStream.class));
      closeMethod =
          MethodSignature.fromExecutable(Closeable.class.getMethod("close"));
    } catch (NoSuchMethodException e) {
      throw new AssertionError("Standard library method not found", e);
    }
  }

  /**
   * Passed to Class.getResourceAsStream, so a name without a leading slash resolves against the
   * origin class's package.
   */
  private final String resourceName;

  protected PropertiesResourceGenerator(
      ClassLoaderProvider context,
      Predicate<ValueRequest> predicate,
      @Nullable Path inputFolder,
      String displayName,
      String propertiesName) {
    super(context, predicate, inputFolder, displayName);
    this.resourceName = propertiesName;
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    return type.equals(PropertiesFileGenerator.propertiesType);
  }

  @Override
  public final boolean accepts(ValueRequest request, Path inputFolder) {
    // The inherited filter is checked first, so the resource is only opened for requests that
    // already qualify.
    if (!super.accepts(request, inputFolder)) {
      return false;
    }
    ClassTypeTerm origin = request.getOrigin();
    // A missing resource yields a null stream, which load() rejects with a NullPointerException
    try (InputStream inputStream =
        origin.getRawClass().getResourceAsStream(resourceName)) {
      // Parsing the whole resource here ensures the rule is offered only when the later generated
      // load would succeed.
      new Properties().load(inputStream);
      log.info(marker, "Found properties resource: {}", resourceName);
      return true;
    } catch (IOException | NullPointerException ioe) {
      // A parse failure or an absent resource is logged and rejects the request instead of
      // throwing.
      log.info(marker, "Unable to read properties resource: {}", resourceName, ioe);
      return false;
    }
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    TestTirBuilder tb = TestTirBuilder.create(context);
    // The no-arg Properties constructor ("()V") is resolved through the context rather than by
    // reflection on this runtime's class.
    ActStep propertiesStep =
        tb.construct(
                ArgumentFlags.fromTypeToken(
                    context.resolveConstructor(
                        context.resolveClass(Properties.class.getName()),
                        "()V",
                        Collections.emptyList())),
                new Step[0]);
    // Only the origin class name is embedded; the generated code looks the class up again with
    // Class.forName.
    Step originClassStep =
        tb.immediate(request.getOrigin().getRawClass().getName());
    // TypeHelper finds the one-String-argument overload of Class.forName.
    MethodSignature forNameMethod =
        MethodSignature.fromExecutable(
            TypeHelper.findMethod(Class.class, "forName", String.class));
    ActStep classStep =
        tb.invokeStatic(
                ArgumentFlags.fromTypeToken(
                    context.resolveMethod(
                        context.resolveClass(forNameMethod.className),
                        forNameMethod.methodName,
                        forNameMethod.descriptor,
                        Collections.emptyList())),
                originClassStep);
    // Calls getResourceAsStream on the loaded class, so the emitted code resolves the resource the
    // same way accepts did.
    ActStep propertiesStreamStep =
        tb.invokeInstance(
                ArgumentFlags.fromTypeToken(
                    context.resolveMethod(
                        context.resolveClass(getResourceStreamMethod.className),
                        getResourceStreamMethod.methodName,
                        getResourceStreamMethod.descriptor,
                        Collections.emptyList())),
                classStep,
                new Step[] {tb.immediate(resourceName)});
    // Loads the stream into the Properties object. It has to come before the close below, which
    // reuses the same stream step.
    tb.invokeInstance(
            ArgumentFlags.fromTypeToken(
                context.resolveMethod(
                    context.resolveClass(loadMethod.className),
                    loadMethod.methodName,
                    loadMethod.descriptor,
                    Collections.emptyList())),
            propertiesStep,
            new Step[] {propertiesStreamStep});
    tb.invokeInstance(
            ArgumentFlags.fromTypeToken(
                context.resolveMethod(
                    context.resolveClass(closeMethod.className),
                    closeMethod.methodName,
                    closeMethod.descriptor,
                    Collections.emptyList())),
            propertiesStreamStep,
            new Step[0]);
    // The block's value is the Properties step, not the stream.
    return tb.buildBlockResult(propertiesStep);
  }

  @Override
  public String toString() {
    return String.format(
        "%s properties-resource type==%s && %s => %s",
        name, PropertiesFileGenerator.propertiesType, filter, resourceName);
  }
}
