/*
 * An ASM analysis value that records the set of provenances a stack or local slot may come from,
 * plus whether it occupies two slots. EMPTY, with no provenances, stands for top (unknown). The
 * public constructors reject empty sets, so only EMPTY is top. merge is the join: top absorbs
 * everything, values of different widths also join to top, and otherwise the sets are unioned and
 * capped through AnalysisState.limitProvenances. Equality and hashing look only at the provenance
 * set.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ProvenanceValue implements Value {

  /**
   * Printed as "(top)"; merging anything with it yields EMPTY again.
   */
  public static final ProvenanceValue EMPTY = new ProvenanceValue();

  public final boolean doubleWord;

  public final Set<Provenance> provenances;

  private ProvenanceValue() {
    doubleWord = false;
    provenances = Collections.emptySet();
  }

  public ProvenanceValue(boolean doubleWord, Set<Provenance> provenances) {
    if (provenances.isEmpty()) {
      throw new IllegalArgumentException("Provenance sets cannot be empty");
    }
    this.doubleWord = doubleWord;
    // The stored set is an unmodifiable view, so later changes to the caller's set would still
    // show through.
    this.provenances = Collections.unmodifiableSet(provenances);
  }

  public ProvenanceValue(boolean doubleWord, Provenance... provenances) {
    this(doubleWord, Arrays.stream(provenances)
        .collect(CollectorUtils.toSet()));
  }

  public ProvenanceValue(Type type, Provenance... provenances) {
    // Only long and double types have size 2; method types are never treated as double-word.
    this((type.getSort() != Type.METHOD) && (type.getSize() == 2), provenances);
  }

  public ProvenanceValue(Type type, Stream<? extends Provenance> provenances) {
    this((type.getSort() != Type.METHOD) && (type.getSize() == 2),
        provenances.collect(CollectorUtils.toSet()));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // doubleWord is ignored here, so two values with equal sets but different widths compare
    // equal.
    if (!(obj instanceof ProvenanceValue)) {
      return false;
    }
    ProvenanceValue other = (ProvenanceValue) obj;
    return provenances.equals(other.provenances);
  }

  @Override
  public int hashCode() {
    return Objects.hash(provenances);
  }

  private boolean isEmpty() {
    return provenances.isEmpty();
  }

  @Override
  public String toString() {
    return isEmpty() ? "(top)" :
        provenances.stream().map(Object::toString).collect(Collectors.joining("|"));
  }

  @Override
  public int getSize() {
    // Matches ASM's slot accounting: long and double take two local or stack slots.
    if (this.doubleWord) {
      return 2;
    } else {
      return 1;
    }
  }

  public ProvenanceValue merge(ProvenanceValue value) {
    // Joining with unknown, or joining one-slot with two-slot values, loses all provenance
    // information.
    if (isEmpty() || value.isEmpty() || (doubleWord != value.doubleWord)) {
      return ProvenanceValue.EMPTY;
    }
    // Merging a value with itself returns it unchanged, without copying the set.
    if (this == value) {
      return this;
    }

    Set<Provenance> combined = Stream
        .concat(provenances.stream(), value.provenances.stream())
        .collect(CollectorUtils.toSet());
    // For example, {a,b} merged with {b,c} gives {a,b,c}. Two disjoint 10-element sets give 20
    // entries, which are cut to 18 plus NoValue.INSTANCE.
    return new ProvenanceValue(doubleWord, AnalysisState.limitProvenances(combined));
  }
}
