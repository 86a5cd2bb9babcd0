/*
 * Persistence annotation names, each held as a ClassName built from a package and a simple name;
 * only the first three are public.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;

/**
 * Class names of persistence annotations.
 */
public final class JpaAnnotations {

  public static final ClassName ENTITY = new ClassName("javax.persistence", "Entity");
  /**
   * Unlike the other names here, this one lies in the Spring Data MongoDB mapping package rather
   * than javax.persistence.
   */
  public static final ClassName DOCUMENT = new ClassName(
      "org.springframework.data.mongodb.core.mapping", "Document");
  public static final ClassName EMBEDDABLE = new ClassName("javax.persistence", "Embeddable");

  @SuppressWarnings("unused")
  private static final ClassName MAPPED_SUPERCLASS = new ClassName("javax.persistence", "MappedSuperclass");
  @SuppressWarnings("unused")
  private static final ClassName GENERATED_VALUE = new ClassName("javax.persistence", "GeneratedValue");

}
