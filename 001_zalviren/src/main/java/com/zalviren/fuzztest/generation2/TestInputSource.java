package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.tir.Tir;

import java.util.List;

/**
 * Source of test inputs for a replacement pair.
 */
public interface TestInputSource {

	/**
	 * Generate inputs for a specific replacement
	 * @param replacement the replacement pair
	 * @param max count passed by the caller
	 * @return a list of inputs
	 */
	List<Tir> generateInputs(ReplacementPair replacement, int max);
}
