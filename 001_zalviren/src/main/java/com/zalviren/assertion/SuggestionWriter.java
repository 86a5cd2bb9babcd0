package com.zalviren.assertion;

import com.zalviren.assertion.instrument.LocalVariableRecorder.Sized;
import com.zalviren.assertion.scope.LocalVariable;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.engine.ClassInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Writes, for each recorded local variable, the JUnit assertion that checks its recorded value: a
 * literal's value, an enum constant, a collection's, map's or array's size at the line, or else the
 * class of an object whose class the test's package can name, or that it is not null.
 */
public final class SuggestionWriter {

  private SuggestionWriter() {}

  /**
   * @param values the recorded values, in the order of the variables.
   * @param loader the loader of the test's classes, for the variables' declared types.
   * @param locals the variables recorded.
   * @param index the class index that tells which classes the test's package can name.
   * @param packageName the test's package.
   */
  public static SuggestionResults write(Object[] values, ClassLoader loader,
                                        List<LocalVariable> locals, ClassInfoIndex index,
                                        String packageName) {
    List<String> results = new ArrayList<>();
    for (int i = 0; i < locals.size(); i++) {
      results.add(assertionFor(locals.get(i), values[i], loader, index, packageName));
    }
    return SuggestionResults.withResults(results);
  }

  private static String assertionFor(LocalVariable local, @Nullable Object recorded,
                                     ClassLoader loader, ClassInfoIndex index, String packageName) {
    String name = local.getName();
    Object value = recorded instanceof Sized ? ((Sized) recorded).value : recorded;
    if (value == null) {
      return "assertNull(" + name + ");";
    }
    Class<?> declared = declaredType(local, loader);
    // assertTrue takes a boolean: a Boolean in a variable of a wider type is compared as a literal
    if (value instanceof Boolean && (declared == null || declared == Boolean.class)) {
      return ((Boolean) value ? "assertTrue(" : "assertFalse(") + name + ");";
    }
    // java.lang's numbers are the boxed primitives, which have literals
    if (value instanceof String || value instanceof Character || value instanceof Boolean
        || value instanceof Number && value.getClass().getPackageName().equals("java.lang")) {
      return "assertEquals(" + ValueFormatter.describeLiteral(value) + ", " + name + ");";
    }
    boolean nameable = value.getClass().getCanonicalName() != null
        && index.isAccessibleClass(value.getClass(), packageName);
    if (value instanceof Enum && nameable) {
      return "assertEquals(" + value.getClass().getCanonicalName() + "." + ((Enum<?>) value).name()
          + ", " + name + ");";
    }
    if (local.getDescriptor().startsWith("[")) {
      return "assertEquals(" + ((Sized) recorded).size + ", " + name + ".length);";
    }
    if (declared != null
        && (Collection.class.isAssignableFrom(declared) || Map.class.isAssignableFrom(declared))) {
      return "assertEquals(" + ((Sized) recorded).size + ", " + name + ".size());";
    }
    if (nameable && value.getClass() != declared) {
      return "assertTrue(" + name + " instanceof " + value.getClass().getCanonicalName() + ");";
    }
    return "assertNotNull(" + name + ");";
  }

  /** The class of an object-typed variable, null for a primitive or a class the loader lacks. */
  @Nullable
  private static Class<?> declaredType(LocalVariable local, ClassLoader loader) {
    String descriptor = local.getDescriptor();
    if (!descriptor.startsWith("L")) {
      return null;
    }
    try {
      return Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'),
          false, loader);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }
}
