package com.zalviren.cover.ris.output.text;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.trace.HitsReader;
import com.zalviren.cover.ris.runtime.trace.MemberReader;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A static index of the members of a trace, from its {@code members} file, and of how often the
 * target methods were hit, from its {@code hits} file.
 */
public class TraceIndex {
  private final Map<Integer, TraceMember> members = new LinkedHashMap<>();
  private final Map<Integer, MethodSignature> methods = new LinkedHashMap<>();
  private final Map<Integer, FieldReference> fields = new LinkedHashMap<>();
  private final Map<Integer, Integer> hitCounts = new LinkedHashMap<>();

  /** Reads the members file, then the hits file; a trace without a members file is an error. */
  public TraceIndex(RecordingDirectory trace) throws IOException {
    if (!Files.exists(trace.getRoot().resolve("members"))) {
      throw new NoSuchFileException(trace.getRoot().resolve("members").toString());
    }
    try (MemberReader memberReader = trace.openMemberReader()) {
      for (TraceMember member : memberReader) {
        // A later member with the same id replaces the earlier one.
        members.put(member.id, member);
        // Every kind that is not a field, constructors and class initializers too, is a method.
        if (member.kind.isField()) {
          fields.put(member.id, new FieldReference(member.className, member.methodName));
        } else {
          methods.put(
              member.id, MethodSignature.of(member.className, member.methodName, member.descriptor));
        }
      }
    }

    if (Files.exists(trace.hitsPath())) {
      try (HitsReader hits = trace.openHits()) {
        for (HitsReader.Hit hit : hits) {
          // A repeated id keeps the last count read; counts are not summed.
          hitCounts.put(hit.index, hit.count);
        }
      }
    }
  }

  /** All members, fields and methods, in the order of the members file. */
  public final Collection<TraceMember> entries() {
    return members.values();
  }

  /** The member with this id, or null. */
  @Nullable
  public final TraceMember entry(int id) {
    return members.get(id);
  }

  /** The method with this id, or null for a field or an unknown id. */
  @Nullable
  public final MethodSignature method(int id) {
    return methods.get(id);
  }

  /** The field with this id, or null for a method or an unknown id. */
  @Nullable
  public final FieldReference field(int id) {
    return fields.get(id);
  }

  public final Collection<MethodSignature> methods() {
    return methods.values();
  }

  public final Collection<FieldReference> fields() {
    return fields.values();
  }

  /** How often the member was hit, 0 when the hits file does not name it. */
  public final int callCount(int id) {
    return hitCounts.getOrDefault(id, 0);
  }

  /** The methods hit at least once, in the order of the hits file. */
  public final Set<MethodSignature> calledMethods() {
    Set<MethodSignature> called = new LinkedHashSet<>();
    for (Map.Entry<Integer, Integer> hit : hitCounts.entrySet()) {
      MethodSignature method = methods.get(hit.getKey());
      if (hit.getValue() > 0 && method != null) {
        called.add(method);
      }
    }
    return called;
  }
}
