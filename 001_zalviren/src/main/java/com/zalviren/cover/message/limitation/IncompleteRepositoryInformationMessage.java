/*
 * Records what could be worked out about a repository type. The repository class is passed in
 * every sample, while the data class, id class, id getter and save method are each nullable and
 * stay null when not known. Only the repository class reaches getMessage; the other fields travel
 * with the message through their JSON properties.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Not enough information about a repository could be inferred
 */
public class IncompleteRepositoryInformationMessage extends LimitationMessage {

	/**
	 * getMessage prints this field, so a null here would show as null in the text.
	 */
	public final ClassName repositoryClassName;
	/**
	 * Each nullable field below marks one piece of information that may be missing; null means it
	 * was not inferred.
	 */
	@Nullable
	public final ClassName dataClassName;
	@Nullable
	public final ClassName idClassName;
	@Nullable
	public final MethodSignature dataIdGetter;
	@Nullable
	public final MethodSignature saveDataMethod;

	@JsonCreator
	public IncompleteRepositoryInformationMessage(
			@JsonProperty("repositoryClassName") ClassName repositoryClassName,
			@Nullable @JsonProperty("dataClassName") ClassName dataClassName,
			@Nullable @JsonProperty("idClassName") ClassName idClassName,
			@Nullable @JsonProperty("dataIdGetter") MethodSignature dataIdGetter,
			@Nullable @JsonProperty("saveDataMethod") MethodSignature saveDataMethod) {
		this.repositoryClassName = repositoryClassName;
		this.dataClassName = dataClassName;
		this.idClassName = idClassName;
		this.dataIdGetter = dataIdGetter;
		this.saveDataMethod = saveDataMethod;
	}

	@Override
	@JsonIgnore
	public String getMessage() {
		// The nullable details are left out of the text, so anything that needs them must read the
		// fields directly.
		return "Incomplete information about repository: " + repositoryClassName;
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<IncompleteRepositoryInformationMessage> createTestInstances() {
		// Three samples: partial information, everything known, and only the repository class. The
		// signatures use the form class.method:(descriptor) with JVM type descriptors, where an
		// object type is written as L, the slash-separated name and a semicolon.
		return Arrays.asList(
				new IncompleteRepositoryInformationMessage(
						ClassName.fromQualifiedName("com.example.MyExampleRepository"),
						null,
						ClassName.fromQualifiedName("com.example.MyExampleId"),
						null,
						MethodSignature.parse("com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")),
				new IncompleteRepositoryInformationMessage(
						ClassName.fromQualifiedName("com.example.MyExampleRepository"),
						ClassName.fromQualifiedName("com.example.MyExample"),
						ClassName.fromQualifiedName("com.example.MyExampleId"),
						MethodSignature.parse("com.example.MyExample.getId:()Lcom/example/MyExampleId;"),
						MethodSignature.parse("com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")),
				new IncompleteRepositoryInformationMessage(
						ClassName.fromQualifiedName("com.example.MyExampleRepository"),
						null,
						null,
						null,
						null));
	}
}
