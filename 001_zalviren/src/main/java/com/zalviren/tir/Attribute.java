/*
 * Declares an attribute: which type descriptors it accepts, its bean references, and its JSON
 * form.
 */
package com.zalviren.tir;

import java.util.List;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import org.json.simple.JSONObject;

public interface Attribute {

  boolean accepts(TypeDescriptor2 typeDescriptor);

  List<BeanReference> getElements();

  JSONObject toJson();
}
