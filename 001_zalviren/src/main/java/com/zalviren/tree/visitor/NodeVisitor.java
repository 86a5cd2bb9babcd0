package com.zalviren.tree.visitor;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldReference;

import java.util.List;
import java.util.Map;

/**
 * A visitor with methods to manipulate different types of nodes in a tree.
 *
 * @param <T> return type
 * @param <A> argument type
 */
public interface NodeVisitor<T, A> {
    /**
     * Returns the value from a visit of a simple object within a value tree.
     *
     * @param value object to visit, possibly null
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitObject(Object value, A argument);

    /**
     * Returns the value from a visit of a boolean within a value tree.
     *
     * @param value boolean to visit
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitBoolean(boolean value, A argument);

    /**
     * Returns the value from a visit of a collection within a tree.
     *
     * @param nodes collection to visit
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitCollection(List<Node2> nodes, A argument);

    /**
     * Returns the value from a visit of a sequence of items within a tree.
     *
     * @param nodes collection to visit
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitSequence(List<Node2> nodes, A argument);

    /**
     * Returns the value from a visit of a list of provenance/node pairs within a tree.
     *
     * @param nodes A list of provenance/node pairs.
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitPairs(List<Pair<Provenance, Node2>> nodes, A argument);

    /**
     * Returns the value from a visit of a named reference within a tree.
     *
     * @param name parameter name to visit
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitName(String name, A argument);

    /**
     * Returns the value from a visit of a named map of children within a tree.
     *
     * @param name parameter name to visit
     * @param children set of children provided with the name
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitMap(String name, Map<String, Node2> children, A argument);

    /**
     * Returns the value from a visit of an indexed name within a value tree.
     *
     * @param name parameter name to visit
     * @param index index of the name
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitIndexedName(String name, int index, A argument);

    /**
     * Returns the value from a visit of a reflected member
     * within a value tree.
     *
     * @param value field reference to visit
     * @param argument additional argument to be supplied with the visit
     * @return result a result based on an input value tree
     */
    T visitReflectMember(FieldReference value, A argument);
}
