package com.zalviren.cover.ris.trace.print;

import com.zalviren.cover.commons.reflect.FieldRef;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.commons.text.LazyFormat;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.cover.ris.runtime.store.HitsFileReader;
import com.zalviren.cover.ris.runtime.store.MemberFileReader;
import com.zalviren.cover.ris.runtime.store.Trace;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A static index of the members in a trace and how often they are used.
 */
public class TraceIndex {
    private static final Logger LOGGER = LogConfig.getLoggerFor(TraceIndex.class);
    private final Map<Integer, MemberIdentifier> members = new LinkedHashMap<>();
    private final Map<Integer, Member> methods = new LinkedHashMap<>();
    private final Map<Integer, FieldRef> fields = new LinkedHashMap<>();
    private final Map<Integer, Integer> hitCounts = new LinkedHashMap<>();

    /**
     * Reads the member file and then the hits file. Both readers are closed by try-with-resources,
     * even when reading fails.
     */
    public TraceIndex(Trace trace) {
        try (MemberFileReader memberReader = trace.newMemberReader()) {
            for (MemberIdentifier m : memberReader) {
                // When a later member reuses an index, the put below replaces the earlier entry in
                // members.
                if (members.containsKey(m.index)) {
                    LOGGER.warn("Duplicate member index {}, replacing earlier member",
                            LazyFormat.format("%08x", m.index));
                }
                members.put(m.index, m);
                // Every kind that is not a field, not just plain methods, goes into the methods
                // map.
                if (m.kind.isField()) {
                    FieldRef f = new FieldRef(m.className, m.name);
                    fields.put(m.index, f);
                } else {
                    Member method = Member.of(m.className, m.name, m.descriptor);
                    methods.put(m.index, method);
                }
            }
        }

        try (HitsFileReader hits = trace.newHitsReader()) {
            for (HitsFileReader.Record hit: hits) {
                // A repeated index keeps only the last count read. Counts are not summed.
                hitCounts.put(hit.index, hit.count);
            }
        }
    }

    /**
     * Counts distinct indices, so duplicates in the member file count once.
     */
    public final int memberCount() {
        return members.size();
    }

    /**
     * Lookup a unified ID from a numeric ID.
     * @param index Numeric ID
     * @return Corresponding unified ID, or null.
     */
    @Nullable
    public final MemberIdentifier getMember(int index) {
        return members.get(index);
    }

    /**
     * Lookup a method from a numeric ID.
     * @param index Numeric ID
     * @return Corresponding method, or null.
     */
    @Nullable
    public final Member getMethod(int index) {
        return methods.get(index);
    }

    /**
     * Lookup a field from a numeric ID.
     * @param index Numeric ID
     * @return Corresponding field, or null.
     */
    @Nullable
    public final FieldRef getField(int index) {
        return fields.get(index);
    }

    /**
     * Find out how many times this member appeared in a trace.
     * @param index Numeric ID
     * @return The number of hits recorded for the member, or 0.
     */
    public final int getHitCount(int index) {
        // Members that are absent from the hits file report 0 rather than null.
        return hitCounts.getOrDefault(index, 0);
    }

    /**
     * Return all members (including both fields and methods) in the trace.
     * @return Unified method and field names.
     */
    public final Collection<MemberIdentifier> getMembers() {
        // This is a view of the map in member-file order, not a copy.
        return members.values();
    }

    /**
     * Return all methods in the trace.
     * @return Method names.
     */
    public final Collection<Member> getMethods() {
        return methods.values();
    }

    /**
     * Return all fields in the trace.
     * @return Field names.
     */
    public final Collection<FieldRef> getFields() {
        return fields.values();
    }

    /**
     * Field indices, and indices with no member entry, drop out through the null filter. Order
     * follows the hits file.
     */
    public final Set<Member> executedMethods() {
        // Methods with a positive hit count
        return hitCounts.entrySet().stream()
                .filter(x -> x.getValue() > 0)
                .map(x -> methods.get(x.getKey()))
                .filter(Objects::nonNull)
                .collect(Subscription.toLinkedSet());
    }
}
