/*
 * Describes a Spring @Value placeholder that could not be resolved, with the property sources that
 * were expected and those that actually exist. getSources merges the two, labelling each candidate
 * by whether it also appears in the actual set. Unlike its neighbours it extends
 * EnvironmentMessage rather than LimitationMessage.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.environment.EnvironmentMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("WeakerAccess") /* API Class */ public class SpringValueLookupMessage extends EnvironmentMessage
{
  public final String message;
  public final List<String> sourcesCandidate;
  public final Set<String> sourcesActual;

  public SpringValueLookupMessage(
      @JsonProperty("message") String message,
      @JsonProperty("sourcesCandidate") List<String> sourcesCandidate,
      @JsonProperty("sourcesActual") Collection<String> actualSources)
  {
    this.message = message;
    this.sourcesCandidate = sourcesCandidate;
    // Copying into a LinkedHashSet drops duplicate names, keeps first-seen order and gives fast
    // contains checks for getSources; a null collection throws NullPointerException here.
    sourcesActual = new LinkedHashSet<>(actualSources);
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Spring @Value annotation can't be resolved: " + message;
  }

  @JsonIgnore
  public List<String> getSources()
  {
    // Output follows candidate order and ignores actual sources that are not candidates. Example:
    // candidates [application-xxx.properties] with the same actual set gives
    // "application-xxx.properties (doesn't contain the required variables)"; with an empty actual
    // set it gives "application-xxx.properties (file missing)".
    return sourcesCandidate.stream()
        .map(
            source ->
                String.format(
                    "%s (%s)",
                    source,
                    sourcesActual.contains(source)
                        ? "doesn't contain the required variables"
                        : "file missing"))
        .collect(Collectors.toList());
  }

  static List<SpringValueLookupMessage> createTestInstances()
  {
    return Arrays.asList(
        new SpringValueLookupMessage(
            "Can't find Spring value",
            Collections.singletonList("application-xxx.properties"),
            Collections.singletonList("application-xxx.properties")),
        new SpringValueLookupMessage(
            "Can't find Spring value",
            Collections.singletonList("application-xxx.properties"),
            Collections.emptyList()),
        new SpringValueLookupMessage(
            "Can't find Spring value",
            Arrays.asList("application-xxx.properties", "application-yyy.properties"),
            Collections.emptyList()),
        new SpringValueLookupMessage(
            "Can't find Spring value", Collections.emptyList(), Collections.emptyList()));
  }
}
