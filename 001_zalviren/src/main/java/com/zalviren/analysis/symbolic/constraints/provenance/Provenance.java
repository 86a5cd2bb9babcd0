package com.zalviren.analysis.symbolic.constraints.provenance;

/**
 * Where a value of the analysed bytecode may come from: a constant, a field read, or no value
 * at all. Provenances are kept in sets and used as map keys, so every kind has value equality.
 */
public interface Provenance {
}
