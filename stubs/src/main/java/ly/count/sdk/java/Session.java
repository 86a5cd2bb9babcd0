/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk.java;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ly.count.sdk.Event;
import ly.count.sdk.internal.Log;
import ly.count.sdk.java.internal.Device;

/**
 * A session of the SDK: recorded events wait in it until update or end sends them to the server's
 * "/i" address as one request.
 */
public class Session {

  private final Config config;
  private final List<Event> pending = new ArrayList<>();
  private long beganMillis = -1;

  Session(Config config) {
    this.config = config;
  }

  /**
   * Starts the session; the server hears of it when session consent is given by then.
   */
  public synchronized Session begin() {
    beganMillis = System.currentTimeMillis();
    if (Countly.isActive(Config.Feature.Sessions)) {
      send(Map.of("begin_session", "1"));
    }
    return this;
  }

  /**
   * Sends the events recorded since the last request.
   */
  public synchronized Session update() {
    sendEvents();
    return this;
  }

  /**
   * Sends the waiting events and ends the session with its duration in seconds.
   */
  public synchronized Session end() {
    sendEvents();
    if (beganMillis >= 0 && Countly.isActive(Config.Feature.Sessions)) {
      long seconds = (System.currentTimeMillis() - beganMillis) / 1000;
      send(Map.of("end_session", "1", "session_duration", Long.toString(seconds)));
    }
    beganMillis = -1;
    return this;
  }

  public Event event(String key) {
    return new Event(key, this::record);
  }

  private synchronized void record(Event event) {
    if (Countly.isActive(Config.Feature.Events)) {
      pending.add(event);
    } else {
      Log.w("Event not recorded: no consent for events");
    }
  }

  private void sendEvents() {
    if (pending.isEmpty()) {
      return;
    }
    String events = pending.stream().map(Event::toJson).collect(Collectors.joining(",", "[", "]"));
    pending.clear();
    send(Map.of("events", events));
  }

  private void send(Map<String, String> parameters) {
    Map<String, String> all = new LinkedHashMap<>();
    all.put("app_key", config.getServerAppKey());
    all.put("device_id", config.getCustomDeviceId());
    all.put("app_version", Device.dev.getAppVersion());
    all.put("timestamp", Long.toString(System.currentTimeMillis()));
    all.putAll(parameters);
    String query = all.entrySet().stream()
        .filter(entry -> entry.getValue() != null)
        .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
        .collect(Collectors.joining("&"));
    try {
      HttpURLConnection connection;
      if (config.isUsePOST()) {
        connection = (HttpURLConnection) new URL(config.getServerURL() + "/i").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(query.getBytes(StandardCharsets.UTF_8));
        }
      } else {
        connection = (HttpURLConnection) new URL(config.getServerURL() + "/i?" + query).openConnection();
      }
      int status = connection.getResponseCode();
      connection.disconnect();
      if (status / 100 != 2) {
        Log.e("Countly server answered " + status, null);
      }
    } catch (IOException e) {
      Log.e("Cannot send a request to the Countly server", e);
    }
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }
}
