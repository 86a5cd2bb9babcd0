/*
 * Wraps a multimap of member-level dependency edges, from a source member to its targets, and
 * answers lookups against it. A MemberInfo query is first turned into a Member through its
 * signature. It therefore matches only when that conversion yields a Member equal to a stored key
 * or value.
 */
package com.zalviren.dependency.common;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.tir.types.info.model.MemberInfo;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to analyze member level dependency edges.
 */
public class DependencyMap {

    private Multimap<Member, Member> dependencyMap;

    public DependencyMap() {
    }

    /**
     * Returns the named group "version" only when the whole string matches, else null. The pattern
     * must define a group with that name, or Matcher.group throws IllegalArgumentException.
     */
    private static String matchVersion(Pattern p, String s) {
        final Matcher matcher = p.matcher(s);
        if (matcher.matches()) {
            return matcher.group("version");
        } else {
            return null;
        }
    }

    public DependencyMap(Multimap<Member, Member> dependencyMap) {
        this.dependencyMap = dependencyMap;
    }

    public boolean hasDependency(MemberInfo query) {
        Member dependency = Member.fromSignature(query.getSignature());
        return dependencyMap.containsKey(dependency);
    }

    public boolean hasKey(Member query) {
        return dependencyMap.containsKey(query);
    }

    public boolean hasTarget(MemberInfo query) {
        Member dependency = Member.fromSignature(query.getSignature());
        return dependencyMap.containsValue(dependency);
    }

    public Collection<Member> getTargets(Member dependency) {
        // Guava's Multimap.get returns an empty collection view for an unknown key, never null.
        return dependencyMap.get(dependency);
    }
}
