/*
 * Holds the options for one test extraction, built with the nested Builder: get one from
 * builder(), chain setters, then call build(), which copies each builder field into a public final
 * field. Defaults are SpringMode.NONE, flag off, an empty profile list, a limit of 5, extraction
 * enabled, an empty collection and a 5 second timeout. The profile list and the collection are
 * stored as given, not copied.
 */
package com.zalviren.cover.ris.extract;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class ExtractionOptions {
  /**
   * NONE makes TestPrinter skip loading a Spring proxy and skip the recorded-context and
   * Spring-bean checks, which leaves its proxy null.
   */
  public final SpringMode springMode;

  /**
   * Passed to MockabilityRule.createDefaultRules when TestPrinter builds the predicate for the
   * tested class.
   */
  public final boolean flag;

  public final List<String> profiles;

  /**
   * Upper bound on the entry points TestPrinter processes for one target; with the default 5 and 8
   * selected entry points, only the first 5 are kept.
   */
  public final int limit;

  /**
   * When false, TestPrinter leaves SpringObjectStep out of its step pipeline.
   */
  public final boolean extractionEnabled;

  public final boolean traceOnly;

  public final boolean strict;

  /**
   * Handed to MockabilityRule.createDefaultRules as its last argument.
   */
  public final Collection<String> collection;

  public final Duration timeout;

  private ExtractionOptions(Builder builder) {
    this.springMode = builder.springMode;
    this.flag = builder.flag;
    this.profiles = builder.profiles;
    this.limit = builder.limit;
    this.extractionEnabled = builder.extractionEnabled;
    this.traceOnly = false;
    this.strict = false;
    this.collection = builder.collection;
    this.timeout = builder.timeout;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SpringMode springMode = SpringMode.NONE;

    private boolean flag = false;

    private List<String> profiles = new ArrayList<>();

    private int limit = 5;

    private boolean extractionEnabled = true;

    private boolean traceOnly = false;

    private boolean strict = false;

    private Collection<String> collection = new ArrayList<>();

    private Duration timeout = Duration.ofSeconds(5);

    private Builder() {}

    public Builder springMode(SpringMode springMode) {
      // With assertions enabled, switching back to NONE fails once a non-empty profile list is
      // set.
      assert (springMode != SpringMode.NONE
            || this.profiles.isEmpty())
          : "You cannot request non-Spring tests and at the same time provide Spring profiles";
      this.springMode = springMode;
      return this;
    }

    public Builder withFlag(boolean flag) {
      this.flag = flag;
      return this;
    }

    public Builder profiles(List<String> profiles) {
      Objects.requireNonNull(profiles);
      assert (this.springMode != SpringMode.NONE
            || this.profiles.isEmpty())
          : "You cannot request non-Spring tests and at the same time provide Spring profiles";
      this.profiles = profiles;
      return this;
    }

    /**
     * Inverted: passing true turns extraction off.
     */
    public Builder withoutExtraction(boolean withoutExtraction) {
      this.extractionEnabled = !withoutExtraction;
      return this;
    }

    public Builder withCollection(Collection<String> collection) {
      Objects.requireNonNull(collection);
      this.collection = collection;
      return this;
    }

    public Builder timeout(Duration timeout) {
      Objects.requireNonNull(timeout);
      this.timeout = timeout;
      return this;
    }

    public ExtractionOptions build() {
      return new ExtractionOptions(this);
    }
  }
}
