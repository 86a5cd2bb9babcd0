/*
 * Orders generation tasks by depth first, then by the position index of the variable when the
 * first task's variable is a NumberedStep, and otherwise treats them as equal. Depths 1 and 2 give
 * a negative result; equal depths with indices 4 and 2 give a positive one.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.tir.model.step.NumberedStep;

import java.util.Comparator;

public final class TaskComparator implements Comparator {
    public final int compare(GenerationTask x, GenerationTask y) {
        int compare;
        if ((compare = GenerationTask.compareDepth(x, y)) != 0) {
            return compare;
        } else {
            return x.getVariable() instanceof NumberedStep ?
                    Integer.compare(x.getVariable().getPosition().getIndex(),
                            y.getVariable().getPosition().getIndex()) : 0;
        }
    }

    @Override
    public final int compare(Object first, Object second) {
        // The comparator is raw, so this overload casts both arguments, and an object that is not
        // a GenerationTask throws ClassCastException.
        return this.compare((GenerationTask) first, (GenerationTask) second);
    }
}
