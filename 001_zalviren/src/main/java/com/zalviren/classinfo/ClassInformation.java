/*
 * Holds the facts recorded for one class: checksum, modifiers, constructor visibility, parents,
 * per-method information, a dictionary value and an optional outer class and source file.
 * Instances come only from ClassInformationBuilder, whose build copies the parents into an
 * unmodifiable list and the methods into a new LinkedHashMap. inAppClasspath and refCount stay
 * writable after construction and take part in equals and hashCode, so changing them on an object
 * held in a hash-based set or used as a map key changes its hash. shortHash is derived from the
 * checksum when the object is made and is not compared, hashed or printed.
 */
package com.zalviren.classinfo;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.sandbox.verify.Bucketer;
import com.zalviren.engine.ClassInfoValue;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/** Class information object. */
public final class ClassInformation {
  /**
   * Printed in hexadecimal by toString and the only input to shortHash.
   */
  public final long checksum;
  public final int modifiers;
  public final boolean hasPublicConstructors;
  public final boolean hasPackageConstructors;
  public final boolean annotatedNoRepositoryBean;
  public final Collection<String> parents;
  public final Map<NameAndDescriptor, MethodInformation> methods;
  public final ClassInfoValue dictionary;
  /**
   * Set once in the constructor from the checksum; left out of equals, hashCode and toString.
   */
  public final int shortHash;

  /**
   * Null when no outer class was set; toString then omits it.
   */
  @Nullable public final String outerClass;
  @Nullable public final Path sourceFile;

  /**
   * Both fields are writable after construction and are compared in equals and hashed in hashCode.
   */
  public boolean inAppClasspath;
  public int refCount;

  /**
   * Private, so the builder is the only way in; collections are stored as passed, and the builder
   * does the copying.
   */
  private ClassInformation(
      long checksum,
      int refCount,
      int modifiers, boolean hasPublicConstructors, boolean hasPackageConstructors, boolean inAppClasspath, boolean annotatedNoRepositoryBean,
      @Nullable String outerClass,
      Collection<String> parents,
      Map<NameAndDescriptor, MethodInformation> methods,
      ClassInfoValue dictionary,
      @Nullable Path sourceFile) {
    this.checksum = checksum;
    this.refCount = refCount;
    this.modifiers = modifiers;
    this.hasPublicConstructors = hasPublicConstructors;
    this.hasPackageConstructors = hasPackageConstructors;
    this.inAppClasspath = inAppClasspath;
    this.annotatedNoRepositoryBean = annotatedNoRepositoryBean;
    this.outerClass = outerClass;
    this.parents = parents;
    this.methods = methods;
    this.dictionary = dictionary;
    this.sourceFile = sourceFile;
    // The bucket input is the decimal text of the checksum, so a checksum of 255 is passed as
    // "255" even though toString shows it as "ff".
    shortHash =
            Bucketer.computeBucket(Long.toString(checksum), 5, 0, 1, false);
  }

  /**
   * Parts are joined with "; ". Each flag appears only when true, and the modifiers are spelled
   * out by Modifier.toString, so a value of 17 prints as "public final".
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Class information: ");

    builder.append("checksum=").append(Long.toHexString(checksum));
    builder.append("; refcount=").append(refCount);
    builder.append("; ").append(Modifier.toString(modifiers));

    if (hasPublicConstructors) {
      builder.append("; has public constructors");
    }
    if (hasPackageConstructors) {
      builder.append("; has package-visible constructors");
    }
    if (inAppClasspath) {
      builder.append("; is in app classpath");
    }
    if (annotatedNoRepositoryBean) {
      builder.append("; is annotated NoRepositoryBean");
    }

    if (outerClass != null) {
      builder.append("; outer class=").append(outerClass);
    }

    builder.append("; parents=").append(parents);
    builder.append("; methods=").append(methods);
    builder.append("; dictionary=").append(dictionary);
    if (sourceFile != null) {
      builder.append("; sourceFile=").append(sourceFile);
    }

    return builder.toString();
  }

  /**
   * Compares every field except shortHash.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassInformation)) {
      return false;
    }
    ClassInformation other = (ClassInformation) o;
    return refCount == other.refCount
        && checksum == other.checksum
        && modifiers == other.modifiers
        && hasPublicConstructors == other.hasPublicConstructors
        && hasPackageConstructors == other.hasPackageConstructors
        && inAppClasspath == other.inAppClasspath
        && annotatedNoRepositoryBean == other.annotatedNoRepositoryBean
        && Objects.equals(outerClass, other.outerClass)
        && Objects.equals(parents, other.parents)
        && Objects.equals(methods, other.methods)
        && Objects.equals(dictionary, other.dictionary)
        && Objects.equals(sourceFile, other.sourceFile);
  }

  /**
   * Hashes the same fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        checksum,
        refCount,
        modifiers,
        hasPublicConstructors,
        hasPackageConstructors,
        inAppClasspath,
        annotatedNoRepositoryBean,
        outerClass,
        parents,
        methods,
        dictionary,
        sourceFile);
  }

  /** Builder class for {@link ClassInformation} class. */
  public static final class ClassInformationBuilder {
    private long checksum;
    private int refCount;
    private int modifiers;
    private boolean hasPublicConstructors;
    private boolean hasPackageConstructors;
    private boolean inAppClasspath;
    private boolean annotatedNoRepositoryBean;
    @Nullable private String outerClass;
    /**
     * Unset numbers are 0 and unset flags false; parents, methods and dictionary default to empty
     * values, while outerClass and sourceFile stay null.
     */
    private Collection<String> parents = Collections.emptyList();
    private Map<NameAndDescriptor, MethodInformation> methods = Collections.emptyMap();
    private ClassInfoValue dictionary = ClassInfoValue.empty();
    @Nullable private Path sourceFile;

    public ClassInformationBuilder setRefCount(int refCount) {
      this.refCount = refCount;
      return this;
    }

    public ClassInformationBuilder setChecksum(long checksum) {
      this.checksum = checksum;
      return this;
    }

    public ClassInformationBuilder setModifiers(int modifiers) {
      this.modifiers = modifiers;
      return this;
    }

    public ClassInformationBuilder setHasPublicConstructors(boolean hasPublicConstructors) {
      this.hasPublicConstructors = hasPublicConstructors;
      return this;
    }

    public ClassInformationBuilder setHasPackageConstructors(boolean hasPackageConstructors) {
      this.hasPackageConstructors = hasPackageConstructors;
      return this;
    }

    public ClassInformationBuilder setInAppClasspath(boolean inAppClasspath) {
      this.inAppClasspath = inAppClasspath;
      return this;
    }

    public ClassInformationBuilder setAnnotatedNoRepositoryBean(boolean annotatedNoRepositoryBean) {
      this.annotatedNoRepositoryBean = annotatedNoRepositoryBean;
      return this;
    }

    public ClassInformationBuilder setOuterClass(@Nullable String outerClass) {
      this.outerClass = outerClass;
      return this;
    }

    public ClassInformationBuilder setParents(Collection<String> parents) {
      this.parents = parents;
      return this;
    }

    public ClassInformationBuilder setMethods(Map<NameAndDescriptor, MethodInformation> methods) {
      this.methods = methods;
      return this;
    }

    public ClassInformationBuilder setDictionary(ClassInfoValue dictionary) {
      this.dictionary = dictionary;
      return this;
    }

    public ClassInformationBuilder setSourceFile(@Nullable Path sourceFile) {
      this.sourceFile = sourceFile;
      return this;
    }

    /**
     * Copying here means later changes to the caller's parents or methods collections do not reach
     * the built object. The copied methods map stays mutable, while the MethodInformation values
     * and the dictionary are shared, not copied. A null parents or methods value throws a
     * NullPointerException from the copy constructors. Each call makes fresh copies, so one
     * builder can produce several objects.
     */
    public ClassInformation build() {
      return new ClassInformation(
          checksum,
          refCount,
          modifiers,
          hasPublicConstructors,
          hasPackageConstructors,
          inAppClasspath,
          annotatedNoRepositoryBean,
          outerClass,
          Collections.unmodifiableList(new ArrayList<>(parents)),
          new LinkedHashMap<>(methods),
          dictionary,
          sourceFile);
    }
  }
}
