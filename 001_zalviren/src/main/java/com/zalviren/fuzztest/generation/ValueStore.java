/*
 * Keeps one recording per request context for the generators to look up. storeValues ignores a
 * null recording or one with no strings, patterns, integers, floats or doubles, no null test found
 * and no failed null checks. Any other recording replaces what was stored for that context.
 * getValues returns null for a context that never received an informative recording.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.Tir;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Stores values recorded at runtime, keyed by the context of the request they belong to. */
public class ValueStore {

  private static final Logger log = LogSupport.getLogger(ValueStore.class);

  private Map<Tir, Runtime.RecordedValues> valuesByContext = new LinkedHashMap<>();

  public final Runtime.RecordedValues getValues(Tir context) {
    return valuesByContext.get(context);
  }

  public final void storeValues(
      ValueRequest request, @Nullable Runtime.RecordedValues recordedValues) {
    // Only values that carry some information are kept.
    if (recordedValues == null
        || (recordedValues.stringValues == null || recordedValues.stringValues.isEmpty())
            && (recordedValues.patternValues == null || recordedValues.patternValues.isEmpty())
            && (recordedValues.intValues == null || recordedValues.intValues.isEmpty())
            && (recordedValues.floatValues == null || recordedValues.floatValues.isEmpty())
            && (recordedValues.doubleValues == null || recordedValues.doubleValues.isEmpty())
            && !recordedValues.nullTestFound
            && (recordedValues.failedNullChecks == null
                || recordedValues.failedNullChecks.isEmpty())) {
      return;
    }
    // A later informative recording for the same context overwrites the earlier one, while an
    // uninformative one leaves the earlier entry in place.
    valuesByContext.put(request.getContext(), recordedValues);
  }
}
