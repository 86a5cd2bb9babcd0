/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A named, counted event with string segmentation, recorded into the session that made it.
 */
public class Event {

  private final String key;
  private final long timestamp = System.currentTimeMillis();
  private final Consumer<Event> recorder;
  private int count = 1;
  private Map<String, String> segmentation = new HashMap<>();

  public Event(String key, Consumer<Event> recorder) {
    this.key = key;
    this.recorder = recorder;
  }

  public Event setCount(int count) {
    this.count = count;
    return this;
  }

  public Event setSegmentation(Map<String, String> segmentation) {
    this.segmentation = new HashMap<>(segmentation);
    return this;
  }

  /**
   * An event needs a key and a positive count.
   */
  public boolean isInvalid() {
    return key == null || key.isEmpty() || count < 1;
  }

  public void endAndRecord() {
    recorder.accept(this);
  }

  /**
   * The event as the JSON object the server's "events" parameter takes.
   */
  public String toJson() {
    StringBuilder json = new StringBuilder("{\"key\":").append(quote(key))
        .append(",\"count\":").append(count)
        .append(",\"timestamp\":").append(timestamp)
        .append(",\"segmentation\":{");
    String separator = "";
    for (Map.Entry<String, String> entry : segmentation.entrySet()) {
      json.append(separator).append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
      separator = ",";
    }
    return json.append("}}").toString();
  }

  private static String quote(String text) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        quoted.append('\\').append(c);
      } else if (c < 0x20) {
        quoted.append(String.format("\\u%04x", (int) c));
      } else {
        quoted.append(c);
      }
    }
    return quoted.append('"').toString();
  }
}
