/*
 * Holds the outcome of one execution, a nullable termination reason plus a list of timings, and
 * converts it to a JSON object and back. toJson writes the reason only when one is set, and it
 * always writes a timings array. The String fromJson parses the payload and passes the object to
 * the private fromJson, which rebuilds the reason through BaseMessage and each timing through
 * TimingReader. An absent reason means success, both in getTerminationReason and in toString.
 */
package com.zalviren.cover.commons.util;

import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.message.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.Lombok;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Outcome of an execution: an optional termination reason and the captured timings, convertible
 * to and from JSON.
 * <br/><br/>
 * <p>
 * By default ExecutionSummary is successful, and has no timings. ExecutionSummary success or
 * failure status is determined by {@link #getTerminationReason()} being present.
 */
public class ExecutionSummary {

  @Nullable
  private BaseMessage terminationReason;
  /**
   * Defaults to an immutable empty list, so callers must install a list with setTimings rather
   * than add to the default; the setter stores the given list itself.
   */
  private List<Timing> timings = Collections.emptyList();

  /** Predicate that accepts only the first element seen for each key. */
  public static <T> Predicate<T> distinctBy(Function<? super T, ?> keyExtractor) {
    // The set lives inside the returned predicate, so one predicate serves a single pass: keys
    // from every earlier call stay in it and are rejected later. For keys a, b, a the results are
    // true, true, false.
    LinkedHashSet<Object> seen = new LinkedHashSet<>();
    return element -> seen.add(keyExtractor.apply(element));
  }

  public Optional<BaseMessage> getTerminationReason() {
    return Optional.ofNullable(terminationReason);
  }

  public void setTerminationReason(BaseMessage terminationReason) {
    this.terminationReason = terminationReason;
  }

  public List<Timing> getTimings() {
    return timings;
  }

  public void setTimings(List<Timing> timings) {
    this.timings = timings;
  }

  @Override
  public String toString() {
    return String.format("terminates with %s, with timings: %s",
        terminationReason != null ? terminationReason.getClass().getSimpleName() : "success",
        timings);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance never equals an ExecutionSummary.
    if (o == null || getClass() != o.getClass()) return false;
    ExecutionSummary that = (ExecutionSummary) o;
    return Objects.equals(terminationReason, that.terminationReason)
        && Objects.equals(timings, that.timings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(terminationReason, timings);
  }

  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    if (terminationReason != null) result.put("terminationReason", terminationReason.jsonOf());
    JSONArray array = new JSONArray();
    for (Timing timing : timings) {
      array.add(timing.toJson());
    }
    result.put("timings", array);
    return result;
  }

  private static ExecutionSummary fromJson(JSONObject json) {
    ExecutionSummary result = new ExecutionSummary();
    // A missing key yields null, which leaves the rebuilt summary successful.
    String reason = (String) json.get("terminationReason");
    if (reason != null) result.setTerminationReason(BaseMessage.fromJson(reason));
    JSONArray timings = (JSONArray) json.get("timings");
    List<Timing> timingList = new ArrayList<>();
    for (Object timing : timings) {
      timingList.add(TimingReader.read((JSONObject) timing));
    }
    result.setTimings(timingList);
    return result;
  }

  public static ExecutionSummary fromJson(String payload) {
    final JSONParser parser = new JSONParser();
    try {
      // A payload that parses to anything but a JSON object fails this cast with a
      // ClassCastException, which the catch below does not handle.
      return fromJson((JSONObject) parser.parse(payload));
    } catch (ParseException e) {
      // sneakyThrow rethrows the checked ParseException undeclared and unwrapped, so callers
      // receive the parser's own exception.
      throw Lombok.sneakyThrow(e);
    }
  }
}
