package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A method (or constructor) of a class, as the plug-in and client side name it: a
 * {@link MethodSignature} with factories that give a Member.
 */
public class Member extends MethodSignature {

  /** A class name part made only of digits: the javac name of an anonymous class, as in a.B$1. */
  private static final Pattern ANONYMOUS_PART = Pattern.compile("\\d+");

  /** How much of the class a name shows, see {@link #getName(NameStyle)}. */
  public enum NameStyle {
    FULLY_QUALIFIED(Qualification.FULLY_QUALIFIED),
    SIMPLY_QUALIFIED(Qualification.SIMPLY_QUALIFIED),
    UNQUALIFIED(Qualification.UNQUALIFIED);

    private final Qualification qualification;

    NameStyle(Qualification qualification) {
      this.qualification = qualification;
    }
  }

  /** The method's name ("&lt;init&gt;" for a constructor), the same as {@link #methodName}. */
  @JsonIgnore public final String name;

  protected Member(String className, String methodName, String descriptor) {
    super(className, methodName, descriptor);
    this.name = methodName;
  }

  /**
   * Every method and constructor of a class, as {@link MethodSignature#allOf(Class)} finds them.
   */
  public static List<Member> forClass(Class<?> clazz) {
    return MethodSignature.allOf(clazz).stream()
        .map(s -> new Member(s.className, s.methodName, s.descriptor))
        .collect(Collectors.toList());
  }

  /** The method named methodName with the given descriptor in the class className. */
  public static Member of(String className, String methodName, String descriptor) {
    return new Member(className, methodName, descriptor);
  }

  /** Reads the "package.Class.method:descriptor" form that {@link MethodSignature#parse} reads. */
  public static Member parse(String signatureSpec) {
    MethodSignature signature = MethodSignature.parse(signatureSpec);
    return new Member(signature.className, signature.methodName, signature.descriptor);
  }

  /** The name in the given style, as {@link #format(Qualification)} writes it, e.g. "m(int)". */
  public String getName(NameStyle style) {
    return format(style.qualification);
  }

  /** The name shown to the user: simple class name, method and argument types, e.g. "C.m(int)". */
  public String toDisplayString() {
    return format(Qualification.SIMPLY_QUALIFIED);
  }

  /** The id that {@link MethodIds} reads back: "package.Class.method:descriptor". */
  public String toMethodId() {
    return toSignatureString();
  }

  /** The full "package.Class.method:descriptor" text of this member. */
  public String descriptor() {
    return toSignatureString();
  }

  /** The member as messages name it: its "package.Class.method:descriptor" text. */
  public String describe() {
    return toSignatureString();
  }

  /** Whether the declaring class is itself anonymous (its last name part is a number, as a.B$1). */
  @JsonIgnore
  public boolean isAnonymousClass() {
    final String[] parts = className.split("\\$");
    return parts.length > 1 && ANONYMOUS_PART.matcher(parts[parts.length - 1]).matches();
  }

  /** Whether the declaring class lies inside an anonymous class, e.g. a.B$1$C. */
  @JsonIgnore
  public boolean isInAnonymousClass() {
    final String[] parts = className.split("\\$");
    for (int i = 1; i < parts.length - 1; i++) {
      if (ANONYMOUS_PART.matcher(parts[i]).matches()) {
        return true;
      }
    }
    return false;
  }
}
