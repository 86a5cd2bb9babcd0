/*
 * Identifies an index by a base name and a project URI string. Equality and hashing use both
 * fields, and ordering sorts by Project and then by Name, placing nulls first at each level.
 */
package com.zalviren.cover.cache;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Comparator;

public final class IndexKey implements Serializable, Comparable {

  private static final long serialVersionUID = -1877550645840852488L;
  /**
   * Orders by Project first and then by Name, and a null key sorts before any key. For example,
   * ("b", "file:/a/") sorts before ("a", "file:/b/").
   */
  private static final Comparator<IndexKey> COMPARE = Comparator.nullsFirst(Comparator
      .comparing((IndexKey key) -> key.Project, Comparator.nullsFirst(String::compareTo))
      .thenComparing((IndexKey key) -> key.Name, Comparator.nullsFirst(String::compareTo)));
  public String Name;
  public String Project;

  /**
   * Leaves both fields null; such keys are equal to each other and sort first.
   */
  public IndexKey() {}

  /**
   * Project holds the path's URI string, so two keys built from the same path and name are equal.
   */
  public IndexKey(String baseName, Path path) {
    Name = baseName;
    Project = path.toUri().toString();
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final IndexKey other = (IndexKey) obj;

    if (Name == null) {
      if (other.Name != null) {
        return false;
      }
    } else if (!Name.equals(other.Name)) {
      return false;
    }

    if (Project == null) {
      if (other.Project != null) {
        return false;
      }
    } else if (!Project.equals(other.Project)) {
      return false;
    }

    return true;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((Name == null) ? 0 : Name.hashCode());
    result = prime * result + ((Project == null) ? 0 : Project.hashCode());
    return result;
  }

  @Override
  public final int compareTo(final Object obj) {
    return COMPARE.compare(this, (IndexKey) obj);
  }
}
