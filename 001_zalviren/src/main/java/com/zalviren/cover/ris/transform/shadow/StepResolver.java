/*
 * Contract that gives a step graph node a type bound and gives a call the typed environment of its
 * target executable.
 */
package com.zalviren.cover.ris.transform.shadow;

import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;

public interface StepResolver {
    Bound resolveType(Node2 node);
    Environment resolveExecutable(Call call);
}
