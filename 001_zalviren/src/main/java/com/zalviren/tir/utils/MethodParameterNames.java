/*
 * Recovers source parameter names of a method or constructor by reading its declaring class's
 * bytecode with ASM. getParameterNames loads the class file as a resource, MethodNameFinder picks
 * the method whose name and descriptor match, and its LocalVariableCollector maps
 * local-variable-table slots to parameter positions. The result is null unless every parameter
 * gets a name; a missing class file, an unmatched method, a gap in the table or any exception all
 * yield null. The owner and filters fields are only stored by the constructor.
 */
package com.zalviren.tir.utils;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class MethodParameterNames {
  @Nullable
  public final ProvenanceValue owner;

  public final Set<Effect> filters;

  public MethodParameterNames(
      final ProvenanceValue owner, final Set<Effect> filters) {
    this.owner = owner;
    this.filters = filters;
  }

  public static @Nullable List<String> getParameterNames(final Executable executable) {
    // locate the class file resource
    final Class<?> clazz = executable.getDeclaringClass();
    // The package is stripped because getResourceAsStream resolves a relative name against the
    // class's own package; a.b.Foo becomes Foo.class, and a nested a.b.Outer$In keeps its binary
    // name as Outer$In.class.
    String className = clazz.getName();
    final int lastDot = className.lastIndexOf('.');
    if (lastDot != -1) {
      className = className.substring(lastDot + 1);
    }

    final String resourceName = className + ".class";

    // read the body with ASM
    try (final InputStream stream = clazz.getResourceAsStream(resourceName)) {
      if (stream == null) {
        return null;
      }

      final ClassReader reader = new ClassReader(stream);
      final MethodNameFinder method =
          new MethodNameFinder(executable);
      // Flags of 0 parse everything, including the debug attributes that carry the local variable
      // table.
      reader.accept(method, 0);

      return method.getNames();

    } catch (final Exception ex) {
      // ignored; no names are available
    }

    // Reached after any exception, including the RuntimeExceptions thrown for duplicate visits, so
    // those also become a null result.
    return null;
  }

  /** Visits a class file, finds the LVT of the executable, and determines how to name parameters. */
  static final class MethodNameFinder extends ClassVisitor {
    private final Executable executable;
    private final String methodDescriptor;
    private final String methodName;
    private LocalVariableCollector collector = null;

    public MethodNameFinder(final Executable executable) {
      super(Opcodes.ASM9);
      this.executable = executable;
      // Class files name constructors <init>, and Type builds the same JVM descriptor form the
      // class file holds, such as (ILjava/lang/String;)V for void m(int, String).
      this.methodName =
          (executable instanceof Constructor) ? "<init>" : executable.getName();
      this.methodDescriptor =
          (executable instanceof Constructor)
              ? Type.getConstructorDescriptor((Constructor<?>) executable)
              : Type.getMethodDescriptor((Method) executable);
    }

    @Override
    public final MethodVisitor visitMethod(
        final int access,
        final String name,
        final String descriptor,
        final String signature,
        final String[] exceptions) {

      // Returning null makes ASM skip the body of every other method.
      if (!name.equals(this.methodName) || !descriptor.equals(this.methodDescriptor)) {
        return null;
      }

      if (this.collector != null) {
        throw new RuntimeException("Visited same executable twice?");
      }

      this.collector = new LocalVariableCollector();
      return this.collector;
    }

    @Nullable
    public final List<String> getNames() {
      if (this.collector == null) {
        return null;
      }
      return this.collector.toNameList();
    }

    final class LocalVariableCollector extends MethodVisitor {
      private MethodNameFinder outer;
      private ArrayList<String> names = new ArrayList<>();
      private Map<Integer, Integer> slotToIndex = new LinkedHashMap<>();

      public LocalVariableCollector() {
        super(Opcodes.ASM9);
        this.outer = MethodNameFinder.this;

        // One null placeholder per parameter lets names be set by position and lets toNameList
        // detect any parameter the table never named.
        for (final Class<?> ignored : this.outer.executable.getParameterTypes()) {
          this.names.add(null);
        }
        this.mapSlots();
      }

      // maps the slots in the LVT to their indices.
      private void mapSlots() {
        // Example for an instance method (long a, int b): this takes slot 0, a starts at slot 1
        // and spans two slots, so b sits at slot 3, giving {1:0, 3:1}.
        int currentSlot = 0;
        final boolean isStatic = (this.outer.executable.getModifiers() & Modifier.STATIC) != 0;

        // non-static methods implicitly have this in their first slot.
        if (!isStatic) {
          currentSlot = 1;
        }

        int currentIndex = 0;
        for (final Class<?> parameterType : this.outer.executable.getParameterTypes()) {
          this.slotToIndex.put(currentSlot, currentIndex);
          final boolean requiresTwoSlots =
              parameterType == long.class || parameterType == double.class;

          currentSlot += requiresTwoSlots ? 2 : 1;
          ++currentIndex;
        }
      }

      @Override
      public final void visitLocalVariable(
          final String name,
          final String descriptor,
          final String signature,
          final Label start,
          final Label end,
          final int index) {

        // Entries are matched by slot only; locals whose slot is not a parameter's first slot are
        // ignored.
        final Integer position = this.slotToIndex.get(index);
        if (position == null) {
          // not a parameter
          return;
        }

        if (this.names.get(position) != null) {
          throw new RuntimeException("Visited same LVT entry twice?");
        }

        this.names.set(position, name);
      }

      @Nullable
      public final List<String> toNameList() {
        // Any unnamed parameter, as when the class carries no local variable table, makes the
        // whole result null; otherwise the collector's own list is returned.
        for (final String name : this.names) {
          if (name == null) {
            return null;
          }
        }
        return this.names;
      }
    }
  }
}
