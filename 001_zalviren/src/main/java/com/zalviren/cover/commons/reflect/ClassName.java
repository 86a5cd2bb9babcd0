package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class ClassName {
  private final String packageName;
  private final String className;
  /**
   * Null for a top-level class. Not final because fromClass and nestedClass set it after
   * construction.
   */
  @Nullable private ClassName enclosingClassName;

  public ClassName(String packageName, String className) {
    this.packageName = packageName;
    this.className = className;
  }

  @JsonCreator
  public ClassName(
      @JsonProperty("packageName") String packageName,
      @JsonProperty("enclosingClassName") @Nullable ClassName enclosingClassName,
      @JsonProperty("className") String className) {
    this.packageName = packageName;
    this.enclosingClassName = enclosingClassName;
    this.className = className;
  }

  /**
   * @return The package name of the class, which specifies the namespace in which the class is
   *     declared. For example, for `java.lang.String`, the package name is `java.lang`.
   */
  public String getPackageName() {
    return packageName;
  }

  /**
   * @return The simple class name without any package or enclosing class qualifiers. For example,
   *     for `java.lang.String`, the class name is `String`.
   */
  public String getClassName() {
    return className;
  }

  /**
   * @return fully qualified class name, without generic parameters. For example,
   *     `java.util.Map<java.lang.String, java.util.List<?>>` will return the class name for {@code
   *     java.util.Map}
   */
  @JsonIgnore
  public String getQualifiedClassName() {
    if (enclosingClassName == null) {
      // A class in the default package gets its bare name, not a leading ".".
      if ("".equals(packageName)) {
        return className;
      }
      return packageName + "." + className;
    }
    // Recurses to the outermost class and joins with '.', e.g. a.b.Outer.Inner.
    return enclosingClassName.getQualifiedClassName() + "." + className;
  }

  /**
   * @return Simple name of class set by considering enclosing class name if any. E.g., for
   *     `mypackage.MyEnclosingTestClass$Nested`, the simple name is `MyEnclosingTestClass.Nested`,
   *     with a `.` between instead a `$`.
   */
  @JsonIgnore
  public String getSimpleClassName() {
    if (enclosingClassName == null) {
      return className;
    }
    return enclosingClassName.getSimpleClassName() + "." + className;
  }

  /**
   * @return Full class name with `.` in package names and `$` for nested classes.
   */
  @JsonIgnore
  public String getBinaryClassName() {
    if (enclosingClassName == null) {
      if ("".equals(packageName)) {
        return className;
      }
      return packageName + "." + className;
    }
    // Joins nesting levels with '$', e.g. a.b.Outer$Inner.
    return enclosingClassName.getBinaryClassName() + '$' + className;
  }

  /**
   * @return Simple name of class as fully qualified name but with `$` for nested classes.
   */
  @JsonIgnore
  public String getBinarySimpleClassName() {
    if (enclosingClassName == null) {
      return className;
    }
    return enclosingClassName.getBinarySimpleClassName() + '$' + className;
  }

  /**
   * @return The name of the enclosing class if the class is a nested or inner class. For example,
   *     if `OuterClass.InnerClass`, the enclosing class name would be `OuterClass`.
   */
  @Nullable
  public ClassName getEnclosingClassName() {
    return enclosingClassName;
  }

  @JsonIgnore
  public ClassName getOutermostClassName() {
    ClassName outermost = this;
    // Walks the enclosing chain until it reaches a top-level class, which may be this one.
    while (outermost.getEnclosingClassName() != null) {
      outermost = outermost.getEnclosingClassName();
    }
    return outermost;
  }

  /**
   * Creates a ClassName instance from a Class.
   *
   * @param clazz The Class to convert.
   * @return The ClassName instance.
   */
  public static ClassName fromClass(Class<?> clazz) {
    // Anonymous classes have an empty simple name. Each enclosing class is converted recursively.
    ClassName result = new ClassName(ClassNames.getPackageName(clazz), clazz.getSimpleName());
    Class<?> enclosing = clazz.getEnclosingClass();
    if (enclosing != null) {
      result.enclosingClassName = fromClass(enclosing);
    }
    return result;
  }

  /**
   * Creates a ClassName representing a class nested inside this one.
   *
   * @param simpleClassName The simple name of the nested class.
   * @return A ClassName instance representing the nested class.
   */
  public final ClassName nestedClass(String simpleClassName) {
    // A nested class always shares this class's package.
    ClassName nested = new ClassName(packageName, simpleClassName);
    nested.enclosingClassName = this;
    return nested;
  }

  @Override
  public int hashCode() {
    // The enclosing class is left out. That still keeps equal objects hashing equal, since equals
    // checks every field hashed here.
    return Objects.hash(packageName, className);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (this == o) {
      return true;
    }

    if (getClass() != o.getClass()) {
      return false;
    }

    final ClassName that = (ClassName) o;

    // The enclosing classes are compared recursively, so every nesting level must match.
    boolean enclosingEqual =
        (this.enclosingClassName == null)
            ? (that.enclosingClassName == null)
            : this.enclosingClassName.equals(that.enclosingClassName);

    return this.className.equals(that.className)
        && this.packageName.equals(that.packageName)
        && enclosingEqual;
  }

  @Override
  public String toString() {
    return getBinaryClassName();
  }

  public final Object toJson() {
    JSONObject jo = new JSONObject();
    jo.put("packageName", packageName);
    // The key is omitted for top-level classes. fromJsonObject treats a missing key as top level.
    if (enclosingClassName != null) {
      jo.put("enclosingClassName", enclosingClassName.toJson());
    }
    jo.put("className", className);
    return jo;
  }

  /**
   * Creates a ClassName instance from a JSON object.
   *
   * @param json The JSON object to convert.
   * @return The ClassName instance.
   */
  public static ClassName fromJsonObject(Object json) {
    // Any input that is not a JSONObject, including null, yields null. Missing keys are caught
    // only when assertions are enabled.
    if (json instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) json;
      assert jsonObject.containsKey("packageName") : "Should have package name in JSON";
      assert jsonObject.containsKey("className") : "Should have class name in JSON";
      if (jsonObject.containsKey("enclosingClassName")) {
        return new ClassName(
            (String) jsonObject.get("packageName"),
            fromJsonObject(jsonObject.get("enclosingClassName")),
            (String) jsonObject.get("className"));
      }
      return new ClassName(
          (String) jsonObject.get("packageName"), (String) jsonObject.get("className"));
    }
    return null;
  }

  /**
   * @see ClassNames#toInternalName
   */
  @JsonIgnore
  public String getTypeDescriptor() {
    if (enclosingClassName == null) {
      return "L" + ClassNames.toInternalName(getQualifiedClassName()) + ';';
    }
    // Strips the enclosing descriptor's trailing ';' and appends '$' and this name, e.g.
    // "La/b/Outer;" becomes "La/b/Outer$Inner;".
    String enclosingDescriptor = enclosingClassName.getTypeDescriptor();
    int index = enclosingDescriptor.lastIndexOf(';');
    assert index == (enclosingDescriptor.length() - 1)
        : "type descriptor of enclosing class should end with semicolon";
    return enclosingDescriptor.substring(0, index) + '$' + className + ';';
  }

  public static ClassName fromDescriptor(String descriptor) {
    // Only object descriptors of the form "L...;" are accepted.
    if (!descriptor.startsWith("L") || !descriptor.endsWith(";")) {
      throw new IllegalArgumentException("Invalid descriptor format: " + descriptor);
    }

    // The last '$' splits off the innermost level, and the rest recurses. "La/Outer$Mid$In;" gives
    // enclosing "La/Outer$Mid;" and name "In". Any '$' is read as nesting.
    int dollarIndex = descriptor.lastIndexOf('$');
    if (dollarIndex == -1) {
      int lastSlash = descriptor.lastIndexOf('/');
      // With no slash, the package substring is empty and the name starts at index 1: "LFoo;"
      // gives package "" and name "Foo". For "La/b/C;", lastSlash is 4, so the package is "a/b"
      // dotted and the name is "C".
      int packageEnd = Math.max(1, lastSlash);

      String packageName = ClassNames.toDottedName(descriptor.substring(1, packageEnd));
      String className =
          descriptor.substring(
              lastSlash == -1 ? packageEnd : packageEnd + 1, descriptor.length() - 1);

      return new ClassName(packageName, className);
    } else {
      ClassName enclosingClass = fromDescriptor(descriptor.substring(0, dollarIndex) + ";");
      String nestedClassName = descriptor.substring(dollarIndex + 1, descriptor.length() - 1);
      // The nested class takes the enclosing class's package.
      return new ClassName(enclosingClass.packageName, enclosingClass, nestedClassName);
    }
  }

  /**
   * Create a ClassName object from a qualified classname
   *
   * @param qualifiedClassName the fully qualified classname
   * @return a {@link ClassName} object
   */
  public static ClassName fromQualifiedName(String qualifiedClassName) {
    // Goes through the descriptor form, so a '$' in the qualified name becomes a nesting level.
    return fromDescriptor("L" + ClassNames.toInternalName(qualifiedClassName) + ";");
  }
}
