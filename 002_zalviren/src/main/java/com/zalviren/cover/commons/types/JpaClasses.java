/*
 * Holds shared ClassName constants for the JPA entity and embeddable annotations and the Spring
 * Data MongoDB document annotation, built once when the class initializes.
 */
package com.zalviren.cover.commons.types;

import com.zalviren.cover.commons.reflect.ClassName;

/** Class to consolidate all of the JPA ClassNames */
public final class JpaClasses {

  // Annotations
  public static final ClassName entity = new ClassName("javax.persistence", "Entity");
  public static final ClassName document =
      new ClassName("org.springframework.data.mongodb.core.mapping", "Document");
  public static final ClassName embeddable = new ClassName("javax.persistence", "Embeddable");

  static {
    new ClassName("javax.persistence", "MappedSuperclass");
    new ClassName("javax.persistence", "GeneratedValue");
  }
}
