package com.zalviren.cover.commons.reflect;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This holds an URI location and a name of resource. Used when pointing particular resource.
 */
public final class ResourceLocation implements Serializable, Comparable<ResourceLocation> {

  /** Default constructor. */
  public ResourceLocation() {}

  /**
   * Constructor
   *
   * @param type resource type name
   * @param fileName resource local filename
   */
  public ResourceLocation(String type, Path fileName) {
    this(type, fileName, null);
  }

  /**
   * Constructor
   *
   * @param type resource type name
   * @param fileName resource local filename
   * @param pathPrefix (optional) path prefix, not used
   */
  public ResourceLocation(String type, Path fileName, @Nullable String pathPrefix) {
    // toUri always gives an absolute URI, so a relative path is resolved against the current
    // working directory.
    this.name = type;
    this.uri = fileName.toUri().toString();
  }

  /** Data object name */
  private String name;

  /** URI path to resource locally. */
  private String uri;

  /** {@inheritDoc} */
  @Override
  public final int compareTo(ResourceLocation other) {
    return ORDERING.compare(this, other);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (Objects.isNull(obj)) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    ResourceLocation other = (ResourceLocation) obj;
    return Objects.equals(this.name, other.name) && Objects.equals(this.uri, other.uri);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.name, this.uri);
  }

  /**
   * Orders by uri, then name. A null object and null fields both sort first; an instance from the
   * default constructor has both fields null. Uses the same two fields as equals.
   */
  private static final Comparator<ResourceLocation> ORDERING =
      Comparator.nullsFirst(
          Comparator.<ResourceLocation, String>comparing(
                  k -> k.uri, Comparator.nullsFirst(String::compareTo))
              .thenComparing(k -> k.name, Comparator.nullsFirst(String::compareTo)));
}
