/*
 * Holds shared analysis data: one sorted name-to-filter map and several lists, all public and
 * mutable. It also provides two static helpers. One caps provenance sets so merged sets stay
 * bounded. The other is a class-node filter that skips classes whose internal name is in the java
 * package.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.hierarchy.CallbackSpec;
import com.zalviren.mapping.MappedTarget;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.fuzztest.mockmvc2.CookieParameter;
import com.zalviren.ast.matching.ModelAttribute2;
import com.zalviren.ast.matching.NodeFinder;
import com.zalviren.ast.matching.StreamFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public class AnalysisState {

  /**
   * Sets of up to 18 entries pass through unchanged. Larger sets keep 18 entries, in iteration
   * order, and gain NoValue.INSTANCE. For example, 25 provenances become 18 plus that one.
   */
  public static Set<Provenance> limitProvenances(Set<Provenance> provenances) {
    // The same set object is returned, not a copy, when it has 18 or fewer entries.
    if (provenances.size() < 19) {
      return provenances;
    }
    Set<Provenance> limited = provenances.stream()
        .limit(18L)
        .collect(CollectorUtils.toSet());
    // If NoValue.INSTANCE already happened to be among the 18 kept, the result stays at 18 entries
    // instead of 19.
    limited.add(NoValue.INSTANCE);
    return limited;
  }

  /**
   * TreeMap keeps class names in sorted order whatever the insertion order.
   */
  public Map<String, StreamFilter> classesByName = new TreeMap<>();

  public List<MappedTarget> analyses = new ArrayList<>();

  public List<CallbackSpec> rules = new ArrayList<>();

  public List<CookieParameter> visitors = new ArrayList<>();

  public List<NodeFinder> checks = new ArrayList<>();

  public List<ModelAttribute2> predicates = new ArrayList<>();

  public static Predicate<InnerClassNode2> isNotJavaClass() {
    // Internal names use slashes, so "java/lang/String" is excluded while "javax/swing/JButton"
    // passes, since its prefix is not "java/".
    return classNode -> !classNode.name.startsWith("java/");
  }
}
