package com.zalviren.assertion.instrument;

import com.zalviren.assertion.scope.LineScope;
import com.zalviren.assertion.scope.LocalVariable;
import com.zalviren.cover.instrument.InMemoryClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

/**
 * A test class whose test method hands the values of the given local variables to {@link
 * LocalVariableRecorder} where the line begins.
 */
public final class LocalVariableInstrumenter {
  private final String className;
  private final byte[] bytes;

  private LocalVariableInstrumenter(String className, byte[] bytes) {
    this.className = className;
    this.bytes = bytes;
  }

  /**
   * Instruments the class file's method; the loader resolves the types the inserted code names.
   */
  public static LocalVariableInstrumenter instrument(String className, File classFile,
                                                     String methodName, LineScope scope,
                                                     LocalVariable[] locals, ClassLoader loader)
      throws IOException, NotFoundException, CannotCompileException {
    ClassPool pool = new ClassPool(true);
    pool.appendClassPath(new LoaderClassPath(loader));
    CtClass type;
    try (InputStream in = Files.newInputStream(classFile.toPath())) {
      type = pool.makeClass(in);
    }
    // ($w) boxes a primitive and leaves a reference as it is; javassist knows the names of the
    // variables live at the line from the method's local variable table.
    String values = Arrays.stream(locals)
        .map(local -> "($w) " + local.getName())
        .collect(Collectors.joining(", "));
    type.getDeclaredMethod(methodName).insertAt(scope.getLine(),
        LocalVariableRecorder.class.getName() + ".record("
            + (locals.length == 0 ? "new Object[0]" : "new Object[] {" + values + "}") + ");");
    return new LocalVariableInstrumenter(className, type.toBytecode());
  }

  /** Defines the instrumented class in the loader, ahead of its copy on the class path. */
  public Class<?> load(InMemoryClassLoader loader) {
    return loader.defineClassFromBytes(className, bytes, false);
  }
}
