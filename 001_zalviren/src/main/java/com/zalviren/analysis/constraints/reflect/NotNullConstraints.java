/*
 * Constrains an argument only to be non-null: generate always returns a single AnyValueNode.any()
 * whatever the budget, loader or instance constraints, and describe reports "Not null".
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tree.visitor.AnyValueNode;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class NotNullConstraints implements ConstraintSource {

  @Override
  public final List<Node2> generate(Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    return Collections.singletonList(AnyValueNode.any());
  }

  @Override
  public final List<String> describe() {
    return Collections.singletonList("Not null");
  }
}
