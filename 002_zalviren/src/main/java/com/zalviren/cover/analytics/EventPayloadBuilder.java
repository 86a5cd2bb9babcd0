/*
 * Builds the JSON properties sent with each analytics event. Product, version and the optional IDE
 * and license details form a base object. The event's tags are then merged in, with a few keys
 * renamed, and a non-zero duration is added in seconds. A successful license activation event
 * replaces the stored license key used by later events.
 */
package com.zalviren.cover.analytics;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

import com.zalviren.cover.analytics.event.AnalyticsEvent;

public final class EventPayloadBuilder {
  private final String product;
  private final String coverVersion;
  private final Optional<String> ideName;
  private final Optional<String> ideVersion;
  /**
   * Not final because buildEvent replaces it after a successful activation.
   */
  private Optional<String> licenseKey;

  public EventPayloadBuilder(
      String product,
      String coverVersion,
      Optional<String> ideName,
      Optional<String> ideVersion,
      Optional<String> licenseKey) {
    this.product = product;
    this.coverVersion = coverVersion;
    this.ideName = ideName;
    this.ideVersion = ideVersion;
    this.licenseKey = licenseKey;
  }

  /**
   * Builds the JSON properties for the given event.
   *
   * @param event the event we wish to serialise
   */
  public final JSONObject buildEvent(AnalyticsEvent event) {
    // The base object is built before the license key is updated. The activation event itself
    // therefore carries the new key through its "License Key" tag, which addProperties copies
    // unchanged, while later events get it from baseJson.
    JSONObject eventJson = baseJson();
    // Remember the license key once activation succeeds.
    if (event.name.equals("License Key Activation Success")) {
      // A missing "License Key" tag clears the stored key to empty. A non-String tag value would
      // fail the cast.
      this.licenseKey = Optional.ofNullable((String) event.tags.get("License Key"));
    }
    addProperties(event.tags, eventJson);
    addDuration(event.duration, eventJson);
    return eventJson;
  }

  /**
   * Maps internal event names to display names. Any other name, such as "Welcome Screen Opened",
   * is returned as is.
   */
  public static String translateEventName(String name) {
    switch (name) {
      case "com.zalviren.cover.load":
        return "Cover Load";
      case "com.zalviren.cover.exit":
        return "Cover Exit";
      case "com.zalviren.cover.uninstall":
        return "Cover Uninstall";
      case "com.zalviren.cover.indexing-start":
        return "Indexing Start";
      case "com.zalviren.cover.indexing-complete":
        return "Indexing Complete";
      case "com.zalviren.cover.indexing-cancelled":
        return "Indexing Cancelled";
      case "com.zalviren.cover.write-tests-start":
        return "Write Tests Start";
      case "com.zalviren.cover.write-tests-complete":
        return "Write Tests Complete";
      case "com.zalviren.cover.write-tests-failure":
        return "Write Tests Failure";
      case "com.zalviren.cover.write-skeleton-tests-complete":
        return "Write Skeleton Tests Complete";
      case "com.zalviren.cover.write-skeleton-tests-failure":
        return "Write Skeleton Tests Failure";
      case "com.zalviren.cover.write-skeleton-tests-start":
        return "Write Skeleton Tests Start";
      case "com.zalviren.cover.environment-detection":
        return "Environment Detection";
      default:
        return name;
    }
  }

  /**
   * Product and version are always set, and each optional value is added only when present.
   */
  public final JSONObject baseJson() {
    JSONObject eventJson = new JSONObject();
    // Indicate to analytics the product being used
    eventJson.put("Product", product);
    eventJson.put("Cover Version", coverVersion);
    if (ideName.isPresent()) {
      eventJson.put("IDE Name", ideName.get());
    }
    if (ideVersion.isPresent()) {
      eventJson.put("IDE Version", ideVersion.get());
    }
    if (licenseKey.isPresent()) {
      eventJson.put("License Key", licenseKey.get());
    }
    return eventJson;
  }

  /**
   * Five tag keys are renamed, and all others are copied under their own name. A tag with the same
   * name as a base key, such as "Product", overwrites it, and with org.json a null value removes
   * the key.
   */
  public final void addProperties(Map<String, Object> tags, JSONObject eventJson) {
    tags.forEach(
        (k, v) -> {
          switch (k) {
            case "TestsGeneratedCount":
              eventJson.put("Tests generated", v);
              break;
            case "IncompleteTestsGeneratedCount":
              eventJson.put("Incomplete tests generated", v);
              break;
            case "SkeletonTestsGeneratedCount":
              eventJson.put("Skeleton tests generated", v);
              break;
            case "MethodsAnalyzed":
              eventJson.put("Methods analyzed", v);
              break;
            case "BuildTool":
              eventJson.put("Build Tool", v);
              break;
            default:
              eventJson.put(k, v);
              break;
          }
        });
  }

  public static void addDuration(Duration duration, JSONObject eventJson) {
    // A zero duration adds no "Duration" key at all.
    if (!duration.isZero()) {
      // Converts to seconds with a fraction: 1500 ms becomes 1.5. Sub-millisecond parts are
      // dropped by toMillis, so a duration of 0.4 ms is reported as 0.0.
      eventJson.put("Duration", duration.toMillis() / 1000D);
    }
  }
}
