/*
 * Rewrites each constant-size NewArray step whose following steps store into slots 0, 1, 2 and so
 * on in order, filling every slot, so that fewer steps remain. inlineArrayFills gathers those
 * stores and looks for a dominant value: the most common immediate for primitive elements, or null
 * for reference elements. That value counts only if it fills at least 80% of the slots. With a
 * dominant value, the stores holding it are dropped, and an Arrays.fill call is added first unless
 * the value is the element default. Without one, replaceRun swaps the array and its stores for a
 * single ArrayLiteral. The step list is edited in place while it is walked.
 */
package com.zalviren.translator;

import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.ReferenceVisitors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Transforms runs of `ArrayStore` steps into either `ArrayLiteral` steps or `Arrays.fill` calls
 */
public final class ArrayFillOptimizer {
	/**
	 * Share of a run's stores that one value must reach, compared with >=, to count as dominant.
	 * For example, 4 of 5 stores gives 0.8 and passes.
	 */
	private static double dominanceThreshold = 0.8;
	
	/**
	 * Gives the immediate's raw value cast to Integer, or null for any other kind of step. Null
	 * tells callers that the size or index is not a known constant.
	 */
	private static Integer constantInteger(Step step) {
		if (step instanceof ImmediateExpression) {
			return (Integer) ((ImmediateExpression) step).getRawValue();
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the literal from the store values in slot order, then puts it in the array's place,
	 * both in the step list and in each reference to the array.
	 */
	private static void replaceRun(Tir tir, NewArray array, int i, List<ArrayStore> stores) {
		final List<Step> steps = tir.getStepList().getSteps();
		List<Step> elements = new ArrayList<>();
		for (ArrayStore store : stores) {
			elements.add(store.getValue());
		}
		final ArrayLiteral array_literal = new ArrayLiteral(array.getType(), elements);
		int insertionPoint;
		// An empty run has no last store, so the literal goes at the array's own index i before
		// the array step is removed.
		if (stores.size() == 0) {
			insertionPoint = i;
		} else {
			// We want to insert the array *after* the last store:
			ArrayStore last = stores.get(stores.size() - 1);
			// Placing the literal after the last store keeps it after the immediate value steps
			// that sit between the stores.
			insertionPoint = steps.indexOf(last) + 1;
		}
		steps.add(insertionPoint, array_literal);
		steps.remove(array);
		// Each reference whose child is the old array is mapped to the literal, so later steps
		// that used the array now point at the literal.
		ReferenceVisitors.acceptAll(tir, (parent, child) -> child == array ? array_literal : null);
		steps.removeAll(stores);
	}
	
	/**
	 * Returns the subset's shared immediate when the subset is at least the threshold share of all
	 * stores, else null. For example, 4 of 5 gives 0.8 and passes, while 3 of 5 gives 0.6 and
	 * fails. Callers pass subsets whose values are all equal, so the first one stands for all.
	 */
	private static ImmediateExpression dominantConstant(List<ArrayStore> subset,
														List<ArrayStore> stores) {
		if (subset.isEmpty()) {
			return null;
		}
		double percentage = subset.size() * 1.0;
		percentage /= stores.size();
		if (percentage >= dominanceThreshold) {
			return (ImmediateExpression) subset.get(0).getValue();
		}
		return null;
	}
	
	public final void inlineArrayFills(Tir tir) {
		final List<Step> steps = tir.getStepList().getSteps();
		Integer arraySize;
		NewArray array;
		// steps.size() is re-read on each pass because the rewrites below add and remove steps in
		// this same list.
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i) instanceof NewArray &&
					(arraySize = constantInteger((array = (NewArray) steps.get(i)).getSize())) != null) {
				// Collect the stores that follow the new array in index order, skipping immediate values.
				int zeroIndex = i + 1;
				List<ArrayStore> toRemove = new ArrayList<>();
				ArrayStore curr;
				for (int index = zeroIndex; index < steps.size(); index++) {
					// Immediate steps between stores are passed over, so value steps placed among
					// the stores do not end the run.
					if (steps.get(index) instanceof ImmediateExpression) {
						continue;
					}
					Step indexExpression;
					// A step joins the run only if it stores into this same array at the next
					// expected slot, which is toRemove.size(). The indexes must therefore read 0,
					// 1, 2 with no gaps or repeats, and any other step ends the run.
					if (steps.get(index) instanceof ArrayStore &&
							(curr = (ArrayStore) steps.get(index)).getArray() == array &&
							Objects.equals(constantInteger(indexExpression = curr.getIndex()),
									toRemove.size())) {
						toRemove.add(curr);
					} else {
						break;
					}
				}
				// Only a run that fills every slot exactly once is rewritten. A size-3 array with
				// stores to slots 0 and 1 followed by some other step is left as is.
				if (toRemove.size() == arraySize) {
					// We want to evaluate whether to re-write the array fill at all.
					// To do this, we want to compute the most commonly occurring value in the
					// fill.
					// If a single value makes up at least 80% of the stores, it is the dominant constant.
					
					ImmediateExpression largest_constant;
					// Optimisation - don't need to check for 'most common element' in the case of
					// empty arrays.
					if (toRemove.size() == 0) {
						// A zero-size array has no stores and no dominant value, so replaceRun
						// below turns it into an empty literal.
						largest_constant = null;
					}
					// Else if the array elements are primitive-typed...
					else if (TypeTerms.isPrimitive(
							TypeTerms.getElementType(toRemove.get(0).getArray().getType()))) {
						// Stores with immediate values are grouped by raw value and the largest
						// group is taken. At most one group can reach 80%, so how a tie for
						// largest is broken never changes the result.
						Optional<List<ArrayStore>> subset_with_more_elements =
								toRemove.stream().filter(x -> x.getValue() instanceof ImmediateExpression)
										.collect(Collectors.groupingBy(
												curr_store -> ((ImmediateExpression) curr_store.getValue())
														.getRawValue()))
										.values().stream()
										.max(Comparator.comparing(List<ArrayStore>::size));
						if (subset_with_more_elements.isPresent()) {
							List<ArrayStore> largest_constant_list =
									subset_with_more_elements.get();
							largest_constant = dominantConstant(largest_constant_list, toRemove);
						} else {
							// Reached when no store in the run holds an immediate value.
							largest_constant = null;
						}
					}
					// Else the array elements are reference-typed...
					else {
						// For reference elements only null is counted, the value every slot of a
						// new reference array already holds.
						List<ArrayStore> only_null_parameters =
								toRemove.stream().filter(x -> x.getValue() instanceof ImmediateExpression)
										.filter(x -> ((ImmediateExpression) x.getValue()).getRawValue()
												== null)
										.collect(Collectors.toList());
						largest_constant = dominantConstant(only_null_parameters, toRemove);
					}
					if (largest_constant != null) {
						Object constant_value = largest_constant.getRawValue();
						TypeDescriptor2 constant_type = largest_constant.getType();
						// Set when the dominant value equals the element type's default (zero of
						// the matching box type, false, or null), which the new array already
						// holds, so no fill call is needed.
						boolean dominant_constant_is_empty_array = false;
						if (!TypeTerms.isPrimitive(constant_type)) {
							if (constant_value == null) {
								dominant_constant_is_empty_array = true;
							}
						} else {
							if (constant_value.getClass().equals(Long.class)) {
								if (((Long) constant_value) == (long) 0) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Integer.class)) {
								if (((Integer) constant_value) == 0) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Short.class)) {
								if (((Short) constant_value) == (short) 0) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Byte.class)) {
								if (((Byte) constant_value) == (byte) 0) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Double.class)) {
								if (((Double) constant_value).equals(0.0)) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Float.class)) {
								if (((Float) constant_value).equals((float) 0.0)) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Character.class)) {
								if (((Character) constant_value) == (char) 0) {
									dominant_constant_is_empty_array = true;
								}
							} else if (constant_value.getClass().equals(Boolean.class)) {
								if (!((Boolean) constant_value)) {
									dominant_constant_is_empty_array = true;
								}
							} else {
								// A primitive-typed value boxed as any other class stops the
								// rewrite with a RuntimeException.
								throw new RuntimeException(
										"Unexpected class of primitive-typed value: " +
												constant_value.getClass());
							}
						}
						
						if (!dominant_constant_is_empty_array) {
							// The dominant constant is not the default value, so insert a call to
							// Arrays.fill with it right after the new array.
							int insertionPoint = i + 1;
							ClassTypeTerm ctt_Arrays = new ClassTypeTerm(Arrays.class);
							
							// A call to the static method,
							//     void java.util.Arrays.fill(obj[] a, obj val);
							// Where `obj` is the array component type.
							TypeDescriptor2 array_type_descr;
							// Primitive arrays look up fill with their own array and element
							// types. Reference arrays use Object[] and Object, the parameters of
							// the reference overload.
							if (TypeTerms.isPrimitive(TypeTerms.getElementType(array.getType()))) {
								array_type_descr = array.getType();
							} else {
								array_type_descr = new ArrayTypeTerm(TypeTerms.objectType);
							}
							
							List<TypeDescriptor2> classes = new ArrayList<>();
							classes.add(array_type_descr);
							classes.add(TypeTerms.getElementType(array_type_descr));
							
							ArgumentFlags arg_flags = ArgumentFlags
									.lookup(ctt_Arrays, "fill", classes, Collections.emptyList());
							List<Step> args = new ArrayList<>();
							args.add(array);
							ImmediateExpression imm_expr = new ImmediateExpression(
									largest_constant.getType(),
									largest_constant.getRawValue());
							args.add(imm_expr);
							StaticMethodExpression fill_call_expr =
									new StaticMethodExpression(arg_flags, args);
							// Both steps are inserted at i + 1, so the immediate ends up at i + 1
							// and the call at i + 2. The value step thus sits right after the
							// array and before the call that reads it.
							tir.getStepList().getSteps().add(insertionPoint, fill_call_expr);
							tir.getStepList().getSteps().add(insertionPoint, imm_expr);
						}
						
						// Remove the stores of the run that hold the dominant constant.
						Object dominant_value = largest_constant.getRawValue();
						// Every store whose immediate equals the dominant value is dropped,
						// including null stores for reference arrays; the other stores stay and
						// overwrite their filled slots. For example, stores 7, 7, 7, 7, 3 into a
						// size-5 int array become one fill with 7 plus the single store of 3.
						List<ArrayStore> arg_assigns_to_remove = toRemove.stream().filter(
								x -> x.getValue() instanceof ImmediateExpression
										&& Objects.equals(((ImmediateExpression) x.getValue()).getRawValue(),
										dominant_value)).collect(Collectors.toList());
						tir.getStepList().getSteps().removeAll(arg_assigns_to_remove);
					} else {
						// Without a dominant value, the whole run becomes an ArrayLiteral.
						replaceRun(tir, array, i, toRemove);
					}
				}
			}
		}
	}
}
