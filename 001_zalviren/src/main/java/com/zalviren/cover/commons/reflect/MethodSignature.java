package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.intellij.lang.annotations.Language;

/**
 * The type JBMC signature class.
 *
 * <p>JBMC signature is a string containing a fully qualified reference to a class, method and a
 * descriptor. In an example {@code TestClass.testMethod:(Ljava/lang/String;)V}
 */
public class MethodSignature implements Comparable {

  // A numbered inner class marker followed by a non-digit character.
  private static final Pattern INNER_CLASS_MARKER = Pattern.compile("\\$\\d+\\D");
  // A numbered inner class marker at the very end of the name.
  private static final Pattern TRAILING_SYNTHETIC_INNER_CLASS_MARKER = Pattern.compile("\\$\\d+$");

  /**
   * Parse method signature.
   *
   * @param signatureSpec JBMC signature string
   * @return the method signature object
   */
  public static MethodSignature parse(String signatureSpec) {

    // The class and method are split at the last '.' before the first ':'. For example,
    // "a.b.C.m:(I)V" gives class "a.b.C", method "m" and descriptor "(I)V". A '.' anywhere after
    // the ':' is rejected.
    int descriptorStart;
    if ((descriptorStart = signatureSpec.indexOf(':')) == -1
        || descriptorStart == signatureSpec.length() - 1) {
      throw new IllegalArgumentException(
          String.format("'%s': illegal JBMC method signature", signatureSpec));
    }

    // add one for separator from class name
    String methodDescriptorString = signatureSpec.substring(descriptorStart + 1);
    // This check runs only when assertions are enabled; otherwise any text after the ':' is taken
    // as the descriptor.
    assert methodDescriptorString.startsWith("(")
        : String.format("'%s': descriptor should start with '('", signatureSpec);

    int argNameStart;
    if ((argNameStart = signatureSpec.lastIndexOf('.')) == -1 || argNameStart >= descriptorStart) {
      throw new IllegalArgumentException(
          String.format("'%s': illegal JBMC method signature", signatureSpec));
    }
    // For a constructor the method part is "<init>", as in "a.b.C.<init>:()V".
    String methodName = signatureSpec.substring(argNameStart + 1, descriptorStart);
    String classNameString = signatureSpec.substring(0, argNameStart);

    return new MethodSignature(classNameString, methodName, methodDescriptorString);
  }

  /**
   * Jackson reads the JSON keys "className", "methodName" and "descriptor" through this factory;
   * the constructor's null and '/' checks still apply.
   */
  @JsonCreator
  public static MethodSignature of(
      @JsonProperty("className") String className,
      @JsonProperty("methodName") String methodName,
      @JsonProperty("descriptor") String descriptor) {
    return new MethodSignature(className, methodName, descriptor);
  }

  /**
   * Creates a MethodSignature with the given class name and nameAndDescriptor.
   *
   * @param className the name of the class containing the method
   * @param nameAndDescriptor the nameAndDescriptor
   * @return the created MethodSignature
   */
  public static MethodSignature forNameAndDescriptor(
      String className, NameAndDescriptor nameAndDescriptor) {
    return new MethodSignature(className, nameAndDescriptor.name, nameAndDescriptor.descriptor);
  }

  /**
   * Gets a {@link MethodSignature} for a member function on a class targeted by reflection. To
   * target a constructor pass in {@code <init>} as {@code methodName}.
   *
   * @param declaringClass The declaring class of the member function
   * @param methodName The name of the method
   * @param argumentTypes The types of the formal arguments of the method
   * @return The {@link MethodSignature} corresponding to the member
   * @throws IllegalArgumentException if the method or constructor could not be found
   */
  public static MethodSignature fromMember(
      Class<?> declaringClass, String methodName, Class<?>... argumentTypes) {
    Executable executable;
    try {
      // "<init>" selects a constructor. Both lookups see only members declared in this class
      // itself, never inherited ones.
      if ("<init>".equals(methodName)) {
        executable = declaringClass.getDeclaredConstructor(argumentTypes);
      } else {
        executable = declaringClass.getDeclaredMethod(methodName, argumentTypes);
      }
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("Method or constructor not found", e);
    }
    return fromExecutable(executable);
  }

  /**
   * Gets a single method signature from an {@link Executable}.
   *
   * @param executable the {@link Executable} from which to extract the method signature
   * @return the corresponding {@link MethodSignature}
   */
  public static MethodSignature fromExecutable(Executable executable) {
    String methodName;
    Type asmMethodType;
    // Constructors are always named "<init>". The class name comes from Class.getName, which uses
    // dots and '$' for nested classes (e.g. "a.b.Outer$Inner"), so the constructor's no-'/' rule
    // holds.
    if (executable instanceof Method) {
      methodName = executable.getName();
      asmMethodType = Type.getType((Method) executable);
    } else if (executable instanceof Constructor) {
      methodName = "<init>";
      asmMethodType = Type.getType((Constructor) executable);
    } else {
      throw new AssertionError("Executable is not Method or Constructor!");
    }
    String declaringClassName = executable.getDeclaringClass().getName();
    return new MethodSignature(declaringClassName, methodName, asmMethodType.getDescriptor());
  }

  /**
   * Finds the method in {@code classToSearch} that matches the regular expression {@code
   * methodRegex}.
   *
   * <p>If multiple methods match either the implementation has a case not handled or the method
   * description is underspecified, both cases are invalid.
   *
   * @param classToSearch the class to search for methods, test cases and constructors in.
   * @param methodRegex regular expression identifying a single method name and description.
   * @return {@link MethodSignature}
   * @throws IllegalArgumentException if no matching or multiple methods match please see details.
   */
  public static MethodSignature findOne(
      Class<?> classToSearch, @Language("RegExp") final String methodRegex) {
    // The regex is matched with find() against toSignatureString, so it may hit any substring. For
    // example, "foo" matches both "a.B.foo:(I)V" and "a.B.foobar:()V". Exactly one match is
    // required.
    final Pattern methodPattern = Pattern.compile(methodRegex);
    final List<MethodSignature> matches = search(classToSearch, methodPattern);

    // is multiple match?
    if (matches.size() > 1) {
      final String listing = describeAll(matches);
      throw new IllegalArgumentException(
          String.format(
              "%d methods/constructors declared/inherited in class '%s' contain the regular expression '%s',"
                  + " but only one was expected:%n%s",
              matches.size(), classToSearch.getName(), methodRegex, listing));
    }

    // is no match?
    if (matches.isEmpty()) {
      throw new IllegalArgumentException(
          String.format(
              "No methods/constructors declared/inherited in class '%s' contain the regular expression '%s'",
              classToSearch.getName(), methodRegex));
    }

    // otherwise a unique match was found
    return matches.stream().findFirst().get();
  }

  /**
   * Find all of the {@link MethodSignature}s for a class.
   *
   * @param classToSearch The class to search for methods.
   * @return A collection of {@link MethodSignature} matching the regex.
   */
  public static Collection<MethodSignature> allOf(Class<?> classToSearch) {
    // An empty regex finds a match in every string, so every searched member is returned.
    final String regex = "";
    return findAll(classToSearch, regex);
  }

  /**
   * Find all of the {@link MethodSignature}s for a class and method.
   *
   * @param classToSearch The class to search for methods.
   * @param methodRegex regular expression identifying a method name and optionally description.
   * @return A collection of {@link MethodSignature} matching the regex.
   */
  public static List<MethodSignature> findAll(
      Class<?> classToSearch, @Language("RegExp") final String methodRegex) {
    final Pattern methodPattern = Pattern.compile(methodRegex);
    return search(classToSearch, methodPattern).stream().collect(Collectors.toList());
  }

  /**
   * Gets a collection of methods matching a regular expression.
   *
   * @param classToSearch The class to search for methods, test cases and constructors in
   * @param methodPattern regular expression identifying a method name and optionally description.
   * @return A list of distinct {@link MethodSignature}s.
   */
  private static List<MethodSignature> search(Class<?> classToSearch, Pattern methodPattern) {

    // getDeclaredMethods includes private methods but not inherited ones. getConstructors returns
    // only public constructors. getMethods returns public methods, inherited ones included. A
    // public method declared here appears twice; distinct() keeps the first one, using equals on
    // class, name and normalized descriptor. Inherited methods carry their declaring class, not
    // classToSearch.
    Stream<Executable> streamOfMethods = Stream.of(classToSearch.getDeclaredMethods());
    Stream<Executable> streamOfConstructors = Stream.of(classToSearch.getConstructors());
    Stream<Executable> streamOfInheritedMethods = Stream.of(classToSearch.getMethods());

    return Stream.concat(
            Stream.concat(streamOfMethods, streamOfConstructors), streamOfInheritedMethods)
        .map(MethodSignature::fromExecutable)
        .filter(methodSignature -> methodPattern.matcher(methodSignature.toSignatureString()).find())
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Describe a list of methods.
   *
   * @param methods a list of MethodSignature.
   * @return the signature strings of the methods, separated by commas.
   */
  public static String describeAll(final List<? extends MethodSignature> methods) {
    return methods.stream()
        .map(MethodSignature::toSignatureString)
        .collect(Collectors.joining(", "));
  }

  public enum Qualification {
    FULLY_QUALIFIED,
    SIMPLY_QUALIFIED,
    UNQUALIFIED
  }

  /** the name of the class containing the method */
  @JsonIgnore public final String className;
  /** the name of the method */
  @JsonIgnore public final String methodName;
  /** method descriptor */
  @JsonIgnore public final String descriptor;
  /** normalized method descriptor, used for equality and ordering */
  @JsonIgnore private final String normalizedDescriptor;

  /** Private constructor. */
  protected MethodSignature(String className, String methodName, String descriptor) {
    // Class names must be in dotted form, not the '/' form used inside descriptors. The assertion
    // runs only with assertions enabled. The normalized descriptor is computed once and drives
    // equals, hashCode and ordering, so two signatures whose descriptors normalize alike are equal
    // even if toSignatureString differs.
    assert !className.contains("/") : "class name must not contain '/', but got " + className;
    this.className = Objects.requireNonNull(className);
    this.methodName = Objects.requireNonNull(methodName);
    this.descriptor = Objects.requireNonNull(descriptor);
    this.normalizedDescriptor = ClassNames.getArgumentsDescriptor(descriptor);
  }

  /** Getter for className. */
  public String getClassName() {
    return this.className;
  }

  /** Getter for simple class name. */
  @JsonIgnore
  public String getSimpleClassName() {
    return ClassNames.getSimpleName(className);
  }

  /** Getter for methodName. */
  public String getMethodName() {
    return this.methodName;
  }

  /** Getter for descriptor. */
  public String getDescriptor() {
    return this.descriptor;
  }

  /**
   * Pretty print the descriptor, i.e. {@code (C1, Map)}
   *
   * @return the pretty descriptor.
   */
  @JsonIgnore
  public String getPrettyDescriptor() {
    // Only the argument types are shown; the return type is dropped. For example,
    // "(Ljava/lang/String;I)V" becomes the simple names of java.lang.String and int, joined by ",
    // " inside parentheses.
    Type type = Type.getMethodType(this.descriptor);
    return "("
        + Stream.of(type.getArgumentTypes())
            .map(t -> ClassNames.getSimpleName(t.getClassName()))
            .collect(Collectors.joining(", "))
        + ")";
  }

  @JsonIgnore
  public final boolean isConstructor() {
    return "<init>".equals(methodName);
  }

  /**
   * Must use the same three fields as equals and compareSignatures.
   */
  @Override
  public int hashCode() {
    return Objects.hash(this.className, this.methodName, normalizedDescriptor);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MethodSignature)) {
      return false;
    }
    MethodSignature oth = (MethodSignature) obj;
    return Objects.equals(this.className, oth.className)
        && Objects.equals(this.methodName, oth.methodName)
        && Objects.equals(this.normalizedDescriptor, oth.normalizedDescriptor);
  }

  /**
   * Compare class name, method name and normalized descriptor, in that order.
   *
   * @param oth the other method signature
   * @return integer code of lexicographical order.
   */
  public final int compareSignatures(MethodSignature oth) {
    // Uses the same fields as equals, so compareTo returns 0 exactly for equal signatures.
    int compare = this.className.compareTo(oth.className);
    if (compare != 0) {
      return compare;
    }
    compare = this.methodName.compareTo(oth.methodName);
    if (compare != 0) {
      return compare;
    }
    return this.normalizedDescriptor.compareTo(oth.normalizedDescriptor);
  }

  @JsonIgnore
  public Class<?> getClass(ClassLoader classLoader) {
    try {
      // Passing false for initialize means looking a class up never runs its static initializer.
      return Class.forName(className, false, classLoader);
    } catch (ClassNotFoundException e) {
      throw new ReflectionException(String.format("Class '%s' not found", className), e);
    }
  }

  /**
   * Resolves method signature into class and method instances
   *
   * @return Executable
   */
  public final Executable resolve(ClassLoader classLoader) {
    Class<?> klass = getClass(classLoader);
    // Argument types are loaded through the same class loader as the class. A constructor must be
    // declared in this class itself. Load failures are rethrown as ReflectionException, with the
    // raw descriptor in the message.
    Type[] argTypes = Type.getArgumentTypes(descriptor);
    Class<?>[] argClasses = new Class<?>[argTypes.length];

    try {
      for (int i = 0; i < argTypes.length; i++) {
        argClasses[i] = ReflectionUtils2.asmTypeToClass(argTypes[i], classLoader);
      }

      if (methodName.equals("<init>")) {
        return klass.getDeclaredConstructor(argClasses);
      } else {
        return ReflectionUtils2.findMethod(klass, methodName, argClasses);
      }
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new ReflectionException(
          String.format(
              "Cannot load method '%s%s' from declaring class '%s'",
              methodName, this.descriptor, this.className),
          e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return String.format(
        "class '%s', method '%s', descriptor '%s'", className, methodName, descriptor);
  }

  /**
   * FULLY_QUALIFIED prefixes the full class name and SIMPLY_QUALIFIED the simple one. UNQUALIFIED
   * adds no class part for methods but uses the simple class name as a constructor's name. A
   * constructor shows no "<init>". A null q adds no class part at all, so a constructor prints
   * only its argument list.
   */
  public final String format(Qualification q) {
    StringBuilder builder = new StringBuilder();
    if (q == Qualification.FULLY_QUALIFIED) {
      builder.append(this.className);
    } else if (q == Qualification.SIMPLY_QUALIFIED) {
      builder.append(this.getSimpleClassName());
    }

    if (this.isConstructor()) {
      if (q == Qualification.UNQUALIFIED) {
        builder.append(this.getSimpleClassName());
      }
    } else {
      // The dot is added only when a class part is present, so an UNQUALIFIED method prints as
      // "m(...)".
      if (builder.length() != 0) {
        builder.append(".");
      }
      builder.append(this.methodName);
    }

    builder.append(this.getPrettyDescriptor());

    return builder.toString();
  }

  /**
   * Pretty print the method signature.
   *
   * @return pretty print string
   */
  public String toSignatureString() {
    // This is the same "class.method:descriptor" form that parse accepts. search also matches its
    // regex against this text.
    return className + "." + methodName + ":" + descriptor;
  }

  /**
   * Gets package name.
   *
   * @return the package name
   */
  @JsonIgnore
  public String getPackage() {
    return ClassNames.getPackageName(className);
  }

  public final NameAndDescriptor toNameAndDescriptor() {
    return NameAndDescriptor.create(methodName, descriptor);
  }

  /**
   * Get the method's ClassName split into package and class part.
   *
   * @return the class name instance
   */
  @JsonIgnore
  public ClassName getClassNameAsClassName() {
    // The package and the dot after it are cut off. For example, with package "a.b", the name
    // "a.b.C" leaves "C".
    if (!getPackage().isEmpty()) {
      return new ClassName(
          getPackage(), this.className.substring(1 + getPackage().length()) /* remove dot */);
    } else {
      return new ClassName("", this.className);
    }
  }

  @Override
  public int compareTo(Object o) {
    // A raw Comparable: an argument that is not a MethodSignature throws ClassCastException, and
    // null throws NullPointerException.
    return compareSignatures((MethodSignature) o);
  }
}
