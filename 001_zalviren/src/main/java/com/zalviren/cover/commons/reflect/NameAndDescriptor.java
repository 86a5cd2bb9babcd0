package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Executable;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A simplified method signature consisting of a method's name and its *normalized* descriptor.
 *
 * <p>When there is a need to represent a method from a particular class providing a class name, JBMC
 * signature object is more preferred instead.
 */
public final class NameAndDescriptor implements Comparable, Predicate<MethodSignature> {

  /** Creates an instance from a name and a descriptor. */
  public static NameAndDescriptor create(String name, String descriptor) {
    return new NameAndDescriptor(name, descriptor);
  }

  /**
   * Gets name and descriptor object from executable.
   *
   * @param executable reference to constructor or method.
   * @return {@link NameAndDescriptor} object
   */
  public static NameAndDescriptor fromExecutable(Executable executable) {
    // Going through MethodSignature makes constructors come out named "<init>".
    return MethodSignature.fromExecutable(executable).toNameAndDescriptor();
  }

  /** No-argument constructor. */
  public static final NameAndDescriptor CONSTRUCTOR;

  /** equals(Object) method. */
  public static final NameAndDescriptor EQUALS;

  /** hashCode() method. */
  public static final NameAndDescriptor HASH_CODE;

  static {
    // no-argument constructor
    CONSTRUCTOR = create("<init>", "()V");

    // method name for static initialiser
    create("<clinit>", "()V");

    // define hashCode() and equals() signatures.
    EQUALS = create("equals", "(Ljava/lang/Object;)Z");
    HASH_CODE = create("hashCode", "()I");
  }

  /**
   * Pattern that splits a text to name and descriptor. The group 1 captures name and group 2
   * captures the descriptor.
   */
  private static final Pattern MIDDOT_WITH_DESCRIPTOR_REGEX = Pattern.compile("(<init>|\\w*):(\\(.*)");

  /** Method name */
  public final String name;
  /** Method descriptor */
  public final String descriptor;
  /** Method's normalized descriptor */
  private final String normalizedDescriptor;

  /**
   * Private constructor. Use {@link #create(String, String)} instead.
   *
   * @param name name of the method.
   * @param descriptor Descriptor as String.
   */
  private NameAndDescriptor(String name, String descriptor) {
    // This constructor runs inside the static block above, before the later static fields are set,
    // so it must not read them.
    this.name = Objects.requireNonNull(name);
    this.descriptor = Objects.requireNonNull(descriptor);
    this.normalizedDescriptor = ClassNames.getArgumentsDescriptor(descriptor);
  }

  @Override
  public final int hashCode() {
    // Uses the normalized descriptor, as equals does. toString prints the raw descriptor, so two
    // equal instances can print differently.
    return Objects.hash(this.name, this.normalizedDescriptor);
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof NameAndDescriptor)) {
      return false;
    }
    NameAndDescriptor other = (NameAndDescriptor) obj;

    return Objects.equals(this.name, other.name)
        && Objects.equals(this.normalizedDescriptor, other.normalizedDescriptor);
  }

  @Override
  public final String toString() {
    return this.name + this.descriptor;
  }

  /**
   * Matches given signature. Note: It does not match the class name, thus constructor and static
   * initializer may match
   *
   * @param other method signature.
   * @return true if it matches.
   */
  public final boolean matches(MethodSignature other) {
    // The class name is ignored, so CONSTRUCTOR matches the no-argument constructor of every
    // class. The other descriptor is normalized again on each call.
    return this.name.equals(other.methodName)
        && this.normalizedDescriptor.equals(ClassNames.getArgumentsDescriptor(other.descriptor));
  }
  /**
   * Bind to signature
   *
   * @param className class name
   * @return {MethodSignature}
   */
  public final MethodSignature withClassName(String className) {
    // className must use dots, not '/', or the MethodSignature assertion fails when assertions are
    // enabled.
    return MethodSignature.of(className, this.name, this.descriptor);
  }

  /**
   * Test if the nameAndDescriptor is for constructor
   *
   * @return true if is it constructor
   */
  public final boolean isConstructor() {
    return "<init>".equals(this.name);
  }

  /**
   * Test if the nameAndDescriptor is for static initializer
   *
   * @return true if is it static initializer
   */
  public final boolean isStaticInitializer() {
    return "<clinit>".equals(this.name);
  }

  @Override
  public final int compareTo(Object o) {
    // Throws ClassCastException for anything but a NameAndDescriptor. Orders by the same fields as
    // equals.
    NameAndDescriptor other = (NameAndDescriptor) o;
    int compare = name.compareTo(other.name);
    if (compare != 0) {
      return compare;
    }
    return normalizedDescriptor.compareTo(other.normalizedDescriptor);
  }

  /**
   * Evaluate this predicate on the given argument.
   *
   * @param methodSignature the input argument
   * @return {@code true} if the input argument matches the predicate, otherwise {@code false}
   */
  @Override
  public final boolean test(MethodSignature methodSignature) {
    // As a Predicate, an instance such as EQUALS can be passed straight to a stream filter over
    // MethodSignatures.
    return this.matches(methodSignature);
  }
}
