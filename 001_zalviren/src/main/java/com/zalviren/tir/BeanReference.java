/*
 * Pairs a type descriptor with an optional bean name. TypeTerms renders the type as a descriptor
 * for JSON and as a class name for text.
 */
package com.zalviren.tir;

import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class BeanReference {

  public final TypeDescriptor2 type;
  /**
   * Null when there is no name; toJson then stores a null beanName, and toString prints only the
   * type name.
   */
  @Nullable public final String beanName;

  public BeanReference(TypeDescriptor2 type, @Nullable String beanName) {
    this.type = type;
    this.beanName = beanName;
  }

  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("type", TypeTerms.getDescriptor(this.type));
    result.put("beanName", this.beanName);
    return result;
  }

  @Override
  public String toString() {
    String typeName = TypeTerms.getClassName(type);
    if (beanName != null) {
      return typeName + " " + beanName;
    }
    return typeName;
  }
}
