/*
 * Reports a repository class for which only part of the related details could be found: the data
 * class, its id class, the getter for the data id and the save method. Only the repository name is
 * required. The other four values may be null and are restored by Jackson from properties of the
 * same names. getMessage names just the repository, so the optional details travel only as data
 * fields.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Member;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Incomplete information found for the repository class. */
public class IncompleteRepositoryInformationMessage extends LimitationMessage {
  /**
   * This is the only value getMessage uses, and unlike the four fields below it carries no null
   * marker.
   */
  public final ClassName repositoryClassName;
  @Nullable public final ClassName dataClassName;
  @Nullable public final ClassName idClassName;
  @Nullable public final Member dataIdGetter;
  @Nullable public final Member saveDataMethod;

  /** Constructor used by Jackson. */
  @JsonCreator
  public IncompleteRepositoryInformationMessage(
      @JsonProperty("repositoryClassName") ClassName repositoryClassName,
      @Nullable @JsonProperty("dataClassName") ClassName dataClassName,
      @Nullable @JsonProperty("idClassName") ClassName idClassName,
      @Nullable @JsonProperty("dataIdGetter") Member dataIdGetter,
      @Nullable @JsonProperty("saveDataMethod") Member saveDataMethod) {
    this.repositoryClassName = repositoryClassName;
    this.dataClassName = dataClassName;
    this.idClassName = idClassName;
    this.dataIdGetter = dataIdGetter;
    this.saveDataMethod = saveDataMethod;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Incomplete information about repository: " + repositoryClassName;
  }

  @TestingOnly
  static List<IncompleteRepositoryInformationMessage> createTestInstances() {
    // The samples span a missing data class, a fully populated record and one with every optional
    // detail null. Members are parsed from strings of the form class, dot, method, then a colon
    // and a JVM descriptor. For example, save takes a MyExample and returns a MyExampleId.
    return Arrays.asList(
        // Data class is unknown
        new IncompleteRepositoryInformationMessage(
            ClassName.parse("com.example.MyExampleRepository"),
            null,
            ClassName.parse("com.example.MyExampleId"),
            null,
            Member.parse(
                "com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")),
        // Valid example
        new IncompleteRepositoryInformationMessage(
            ClassName.parse("com.example.MyExampleRepository"),
            ClassName.parse("com.example.MyExample"),
            ClassName.parse("com.example.MyExampleId"),
            Member.parse("com.example.MyExample.getId:()Lcom/example/MyExampleId;"),
            Member.parse(
                "com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")),
        // All little details are unknown
        new IncompleteRepositoryInformationMessage(
            ClassName.parse("com.example.MyExampleRepository"), null, null, null, null));
  }
}
