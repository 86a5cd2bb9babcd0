/*
 * Holds the header facts of one class file: access flags, superclass, interfaces, enclosing class
 * and method, and the flags from the class's own inner-class entry. ClassHierarchy builds it in
 * readMetadata and walks superName and interfaces to answer supertype and assignability queries.
 */
package com.zalviren.cover.ris.runtime.classfile;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import javax.annotation.Nullable;

public final class ClassMetadata {

  public final int access;

  @Nullable public final String superName;

  public final String[] interfaces;

  @Nullable public final ClassKey enclosingClass;

  @Nullable private String enclosingMethod;

  @Nullable private int innerAccess;

  public ClassMetadata(
      final String className,
      final int access,
      @Nullable final String superName,
      final String[] interfaces,
      @Nullable final ClassKey enclosingClass,
      @Nullable final String enclosingMethod,
      @Nullable final String enclosingMethodDescr,
      @Nullable final String innerClassName,
      final int innerAccess) {
    // A superclass of java/lang/Object is stored as null, so a null superName means either Object
    // or no superclass at all.
    final String superNameCopy = "java/lang/Object".equals(superName) ? null : superName;
    assert className != null : "Expected non-null name";
    assert interfaces != null : "Expected non-null superinterfaces";
    assert !className.isEmpty() : "Expected non-empty name";
    // These asserts require the enclosing method name and descriptor to be both null or both set,
    // and any enclosing method or inner simple name to come with an enclosing class.
    assert ((enclosingMethod == null) ? 1 : 0) == ((enclosingMethodDescr == null) ? 1 : 0) : "Expected both enclosingMethod and enclosingMethodDescr to be null or neither";
    assert (enclosingMethod == null) || (enclosingClass != null) : "Expected null enclosingMethod or non-null enclosingClass";
    assert (innerClassName == null) || (enclosingClass != null) : "Expected null nestedClassName or non-null enclosingClass";

    this.access = access;
    this.superName = superNameCopy;
    this.interfaces = interfaces;
    this.enclosingClass = enclosingClass;
    this.enclosingMethod = enclosingMethod;
    this.innerAccess = innerAccess;
  }

  public final boolean isPublic() {
    if ((this.access & Opcodes.ACC_PUBLIC) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isPrivate() {
    if ((this.access & Opcodes.ACC_PRIVATE) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isInterface() {
    if ((this.access & Opcodes.ACC_INTERFACE) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isAnnotation() {
    if ((this.access & Opcodes.ACC_ANNOTATION) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isTopLevel() {
    if (this.enclosingClass == null) {
      return true;
    }
    return false;
  }

  /**
   * A class that readMetadata gives Object.toString as its enclosing method is therefore never a
   * member class.
   */
  public final boolean isMemberClass() {
    if ((this.enclosingClass != null) && (this.enclosingMethod == null)) {
      return true;
    }
    return false;
  }

  /**
   * These read the flags from the class's own inner-class entry, which stay 0 when the class file
   * has no such entry, so both then return false.
   */
  public final boolean isPublicNested() {
    if ((this.innerAccess & Opcodes.ACC_PUBLIC) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isPrivateNested() {
    if ((this.innerAccess & Opcodes.ACC_PRIVATE) != 0) {
      return true;
    }
    return false;
  }
}
