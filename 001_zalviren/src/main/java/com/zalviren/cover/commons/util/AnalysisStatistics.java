package com.zalviren.cover.commons.util;

import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.message.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Statistics of one analysis: the reason it failed, if it did, and the time series measured while
 * it ran. The summary is the JSON form the client reads back (terminationReason, timings).
 */
public class AnalysisStatistics {

  /**
   * Null while the analysis has not failed.
   */
  @Nullable
  private BaseMessage failureReason;

  private List<TimeSeriesView> messages = Collections.emptyList();

  public void setFailureReason(BaseMessage failureReason) {
    this.failureReason = failureReason;
  }

  public void setMessages(List<? extends TimeSeriesView> messages) {
    this.messages = new ArrayList<>(messages);
  }

  /**
   * The JSON form: "terminationReason" (the failure reason's JSON, left out on success) and
   * "timings" (one object per time series, always present).
   */
  public JSONObject summary() {
    JSONObject result = new JSONObject();
    if (failureReason != null) {
      result.put("terminationReason", failureReason.jsonOf());
    }
    JSONArray timings = new JSONArray();
    for (TimeSeriesView series : messages) {
      timings.add(series.toJson());
    }
    result.put("timings", timings);
    return result;
  }

  /**
   * Reads what {@link #summary()} writes.
   *
   * @throws ParseException when the payload is not JSON
   */
  public static AnalysisStatistics fromJson(String payload) throws ParseException {
    JSONObject json = (JSONObject) new JSONParser().parse(payload);
    AnalysisStatistics result = new AnalysisStatistics();
    String reason = (String) json.get("terminationReason");
    if (reason != null) {
      result.setFailureReason(BaseMessage.fromJson(reason));
    }
    List<TimeSeriesView> timings = new ArrayList<>();
    for (Object timing : (JSONArray) json.get("timings")) {
      timings.add(TimingReader.read((JSONObject) timing));
    }
    result.messages = timings;
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnalysisStatistics that = (AnalysisStatistics) o;
    return Objects.equals(failureReason, that.failureReason)
        && Objects.equals(messages, that.messages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(failureReason, messages);
  }

  @Override
  public String toString() {
    return String.format("terminates with %s, with timings: %s",
        failureReason != null ? failureReason.getClass().getSimpleName() : "success", messages);
  }
}
