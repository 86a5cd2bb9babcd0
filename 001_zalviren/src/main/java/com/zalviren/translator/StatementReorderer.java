package com.zalviren.translator;

import com.zalviren.tir.utils.AnyMatchSupport;
import com.zalviren.tir.Tir;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.List;

public final class StatementReorderer {
	/**
	 * True for empty and single-element lists; e.g. [3, 4, 5] is consecutive, [3, 5] is not.
	 */
	private static boolean isConsecutive(List<Integer> indices) {
		for (int i = 0; i < indices.size() - 1; i++) {
			if (indices.get(i) + 1 != indices.get(i + 1)) {
				return false;
			}
		}
		return true;
	}
	
	public final void reorderStatements(Tir tir) {
		Step first;
		ArrayStore first_store;
		List<Integer> associated_array_stores;
		List<Step> steps;
		for (int i = 0; i < tir.getStepList().getSteps().size(); i++) {
			if ((first = (steps = tir.getStepList().getSteps()).get(i)) instanceof NewArray) {
				// Collect the stores into this array, up to the first other step that
				// references it.
				boolean is_out_of_order = false;
				
				// Index of the new array, followed by the index of each of its ArrayStores.
				associated_array_stores = new ArrayList<>();
				associated_array_stores.add(i);
				// Steps that neither store into nor reference the array are passed over, so
				// unrelated steps may sit between stores.
				for (int j = i + 1; j < steps.size(); j++) {
					if (steps.get(j) instanceof ArrayStore
							&& ((first_store = (ArrayStore) steps.get(j)).getArray() == first)) {
						associated_array_stores.add(j);
					} else if (AnyMatchSupport.countOccurrences(steps.get(j), first, null) > 0) {
						break;
					}
				}
				if (associated_array_stores.size() > 1) {
					// Check if the array stores on the array arg are in order.
					is_out_of_order = !isConsecutive(associated_array_stores);
				}
				
				// Move the earlier entries down so that they sit right before the last store.
				if (is_out_of_order) {
					// Working back from the last store, each earlier entry, including the new
					// array, moves to just before it. E.g. [2, 4, 7] ends with the array at 5 and
					// its stores at 6 and 7.
					int insert_point =
							associated_array_stores.get(associated_array_stores.size() - 1);
					for (int xx = associated_array_stores.size() - 2; xx >= 0 &&
							insert_point > 0; xx--, insert_point--) {
						steps.add(insert_point - 1,
								steps.remove(associated_array_stores.get(xx).intValue()));
					}
					// Revisit this index, since the steps around it were moved.
					i--;
				}
			}
		}
	}
}
