/*
 * Orders class names as follows: names starting with the prefix come first, ascending; then names
 * starting with java, descending; then all others, ascending.
 */
package com.zalviren.cover.remote_ai.client.imports;

import java.util.Comparator;

final class ImportOrderComparator implements Comparator<String> {

  private final String prefix;

  public ImportOrderComparator(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public final int compare(String a, String b) {
    if (a.startsWith(prefix)) {
      if (!b.startsWith(prefix))
        return -1;
    } else if (a.startsWith("java")) {
      if (b.startsWith(prefix))
        return 1;
      // The order is reversed here, so java.util.List sorts before java.awt.List.
      if (b.startsWith("java"))
        return b.compareTo(a);
      return -1;
    } else if (b.startsWith(prefix))
      return 1;
    else if (b.startsWith("java"))
      return 1;
    return a.compareTo(b);
  }
}
