package com.zalviren.analysis.engine.provenance.model.method.library;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.symbolic.constraints.Effect;

import java.util.List;
import java.util.Set;

/**
 * What the symbolic analysis knows about a library method whose code it does not analyse: the
 * value a call gives and the effects it has, from the values of its arguments (the receiver
 * first for an instance method).
 */
public interface LibraryMethodModel {

  /**
   * @param signature the called method
   * @return whether this model describes it
   */
  boolean matches(MethodSignature signature);

  /**
   * @param arguments the values of the call's arguments
   * @return the value the call gives
   */
  ProvenanceValue evaluate(List<? extends ProvenanceValue> arguments);

  /**
   * @param arguments the values of the call's arguments
   * @return the effects of the call
   */
  Set<Effect> effects(List<? extends ProvenanceValue> arguments);
}
