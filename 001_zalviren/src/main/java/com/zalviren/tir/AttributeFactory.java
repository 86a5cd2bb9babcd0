/*
 * Operations on Attribute values: turn one into a Lifecycle with a description, check whether it
 * is valid, and read one from JSON with classes resolved through a ClassLoaderProvider. It can
 * also transform one for a class type term, given a type-assignability predicate.
 */
package com.zalviren.tir;

import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Optional;
import java.util.function.Predicate;

import org.json.simple.JSONObject;

public interface AttributeFactory {

  Lifecycle attributeFor(Attribute attribute, String description);

  boolean isValid(Attribute attribute);

  Optional<Attribute> fromJson(JSONObject json, ClassLoaderProvider classLoaderProvider);

  Attribute transform(
      ClassTypeTerm classUT,
      Attribute attribute,
      Predicate<TypeDescriptor2> isAssignableFromTypeFilterFunction);
}
