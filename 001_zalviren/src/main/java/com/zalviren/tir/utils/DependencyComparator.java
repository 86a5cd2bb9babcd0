package com.zalviren.tir.utils;

import com.zalviren.tir.expression.step.Step;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * Compares two statements based on their relative dependencies, or based on their original
 * placement in the statement list if dependencies are equal.
 */
final class DependencyComparator implements Comparator<Step> {
        // map of a node to the nodes it depends on
        private Map<? extends Step, ? extends Set<? extends Step>> dependencies;
        // map of a node to its original position in the statement list
        private Map<? extends Step, Integer> positions;

        /**
         * Both maps are kept by reference, not copied. Each key of dependencies maps to the steps
         * that key depends on.
         */
        DependencyComparator(
                Map<? extends Step, ? extends Set<? extends Step>> dependencies,
                Map<? extends Step, Integer> positions) {

            this.dependencies = dependencies;
            this.positions = positions;
        }

        @Override
        public final int compare(Step first, Step second) {
            // if the first is a dependency of the second
            Set<? extends Step> firstDependentsSet = dependencies.get(second);
            // Only set membership is checked. Callers must pass the transitive closure for
            // indirect dependencies to order correctly.
            if (firstDependentsSet != null && firstDependentsSet.contains(first)) {
                return -1;
            }

            // if the second is a dependency of the first
            Set<? extends Step> secondDependentsSet = dependencies.get(first);
            if (secondDependentsSet != null && secondDependentsSet.contains(second)) {
                return 1;
            }

            // order by original location in the statement list
            int firstPosition = positions.get(first);
            int secondPosition = positions.get(second);
            if (firstPosition < secondPosition) {
                return -1;
            }
            if (firstPosition > secondPosition) {
                return 1;
            }
            // Equal positions with no dependency between them compare equal, so PriorityQueue may
            // poll those steps in either order.
            return 0;
        }
    }
