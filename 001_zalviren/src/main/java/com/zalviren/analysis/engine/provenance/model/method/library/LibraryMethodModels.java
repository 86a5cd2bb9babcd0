package com.zalviren.analysis.engine.provenance.model.method.library;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ArgumentList;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.constraints.MethodCallConstraint;
import com.zalviren.tir.utils.AnyMatchSupport;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The library method models the symbolic analysis uses in place of a call's generic value and
 * effects.
 */
public final class LibraryMethodModels {

  /** Tried in order; the first model that matches a method describes it. */
  private static final List<LibraryMethodModel> MODELS =
      Collections.singletonList(new AnyMatchSupport());

  private LibraryMethodModels() {}

  private static Optional<LibraryMethodModel> find(MethodSignature signature) {
    return MODELS.stream().filter(model -> model.matches(signature)).findFirst();
  }

  /**
   * The effects of a call of a modelled method; one budget unit is consumed when a model applies.
   *
   * @return the effects, or empty when no model describes the method
   */
  public static Optional<Set<Effect>> findEffects(
      MethodSignature signature, List<? extends ProvenanceValue> arguments, Budget budget) {
    return find(signature).map(model -> {
      budget.consume();
      return model.effects(arguments);
    });
  }

  /**
   * The value of a call of a modelled method; one budget unit is consumed when a model applies.
   *
   * @return the value, or empty when no model describes the method
   */
  public static Optional<ProvenanceValue> findProvenances(
      MethodSignature signature, List<? extends ProvenanceValue> arguments, Budget budget) {
    return find(signature).map(model -> {
      budget.consume();
      return model.evaluate(arguments);
    });
  }

  /**
   * The effects of a library method that runs the functions it is given: one call of the target
   * method per function value (an {@link ArgumentList}) among the arguments, passing what the
   * function captured. The handle kind is not kept with the function, so the calls are recorded as
   * instance calls.
   */
  public static Set<Effect> argumentEffects(List<? extends ProvenanceValue> arguments) {
    Set<Effect> effects = new LinkedHashSet<>();
    for (ProvenanceValue argument : arguments) {
      for (Provenance provenance : argument.provenances) {
        if (provenance instanceof ArgumentList) {
          ArgumentList function = (ArgumentList) provenance;
          effects.add(new MethodCallConstraint(function.method, false, function.arguments));
        }
      }
    }
    return effects;
  }
}
