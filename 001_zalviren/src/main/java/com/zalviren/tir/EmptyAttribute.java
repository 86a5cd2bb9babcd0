/*
 * Attribute that holds nothing: it accepts no type descriptor, has no bean references, and
 * serializes to a JSON object whose only key, attributeKind, is "Empty".
 */
package com.zalviren.tir;

import java.util.Collections;
import java.util.List;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import org.json.simple.JSONObject;

public final class EmptyAttribute implements Attribute {

  @Override
  public final boolean accepts(TypeDescriptor2 typeDescriptor) {
    return false;
  }

  @Override
  public final List<BeanReference> getElements() {
    return Collections.emptyList();
  }

  @Override
  public final JSONObject toJson() {
    final JSONObject empty = new JSONObject();
    empty.put("attributeKind", "Empty");
    return empty;
  }
}
