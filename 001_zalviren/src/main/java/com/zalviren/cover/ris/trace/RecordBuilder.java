/*
 * Turns tape records into trace events. As a ProgressTracker it receives one callback per record.
 * Each method call or field write is resolved against the TraceIndex, its recorded values are
 * converted to tags, and the event is added to the Trace together with its caller sequence. Object
 * ids, plain values and class names are interned for the builder's lifetime, so equal inputs yield
 * one shared tag instance and tags can be compared by reference.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.output.text.ProgressTracker;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.trace.tape.ArrayRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ClassRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectIdRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

class RecordBuilder extends ProgressTracker {
    private final Trace trace;
    private final TraceIndex tape;
    /**
     * Interning caches: each plain value, class name and object id maps to a single tag, and
     * resolvedMethods keeps each proxy signature's rewritten form so the rewrite happens only
     * once.
     */
    private final Map<Object, ObjectValue> objects;
    private final Map<String, ClassValue> classes;
    private final Map<Integer, UnknownTag> unknowns;
    private final Map<MethodSignature, MethodSignature> resolvedMethods;

    public RecordBuilder(Trace trace, TraceIndex tape) {
        this.trace = trace;
        this.tape = tape;
        this.objects = new LinkedHashMap<>();
        this.classes = new LinkedHashMap<>();
        this.unknowns = new LinkedHashMap<>();
        this.resolvedMethods = new LinkedHashMap<>();
        // Pre-seeding the null key makes a recorded null map to SpringContextModel.NULL_VALUE
        // instead of a new ObjectValue; LinkedHashMap accepts null keys.
        this.objects.put(null, SpringContextModel.NULL_VALUE);
    }

    @Override
    public final void onStart(long tapeSize) {
        super.onStart(tapeSize);
        // A builder is meant for a single tape: at start, nothing may have been traced yet and no
        // object id may have been seen.
        assert this.trace.size() == 0 : String.format("Expected 0 invocations but got %d", this.trace.size());
        assert this.unknowns.isEmpty() : String.format("Expected empty map of unknowns but got map with %d elements", this.unknowns.size());
    }

    @Override
    public final void onFinish() {
        // ignored
    }

    @Override
    public final void onMethodInvocation(
            int tid,
            long sequenceNumber,
            long callerSequence,
            int methodID,
            int flags,
            TapeValue recordedReturn,
            @Nullable ObjectIdRecord recordedTarget,
            TapeValue[] recordedArgs
    ) {
        MethodSignature method = this.tape.method(methodID);
        // An unknown id fails at once, with the id shown as eight hex digits.
        if (method == null) {
            throw new IllegalArgumentException(String.format("Unknown method id %08x", methodID));
        }

        // A class name containing "$$" is treated as a proxy, and its signature is rewritten
        // through ReflectionUtils.stripProxySuffix. The result is cached per original signature.
        if (method.className.contains("$$")) {
            method = this.resolvedMethods.computeIfAbsent(method, this::remapMethod);
        }

        // The member is looked up by the original id even after remapping, and its kind decides
        // which event type is built.
        TraceMember member = this.tape.entry(methodID);
        assert member != null : "Expected non-null memberId";
        assert member.kind.isExecutable() : "Method invocation needs to call a method: " + member;
        Tag[] arguments = this.convertArgs(recordedArgs);
        Invocation2 invocation;
        switch (member.kind) {
            case METHOD:
            case CLINIT:
                Tag result = this.convertValue(recordedReturn);
                // A target is kept only for non-static members that recorded one; otherwise it
                // stays null, which makes the event static.
                Tag target = !member.isStatic && recordedTarget != null
                        ? this.convertValue(recordedTarget)
                        : null;
                invocation = new InstanceInvocation(0, 0, 0, tid, sequenceNumber, method, target, arguments, result, flags);
                break;
            case CTOR:
                // A constructor must have recorded the created object's id, and that id becomes
                // the hash that names the new object.
                assert recordedTarget != null : "Constructor '" + method.className + method.descriptor + "' called but no OID recorded";
                invocation = new ConstructorInvocation(0, 0, 0, tid, sequenceNumber, method, arguments, recordedTarget.id, flags);
                break;
            // Any other executable kind is rejected with an AssertionError.
            default:
                throw new AssertionError("Unhandled record kind: " + member.kind);
        }

        // The caller sequence is stored next to the event, and Trace.getReturnValue returns it
        // later.
        this.trace.add(invocation, callerSequence);
    }

    private MethodSignature remapMethod(MethodSignature signature) {
        return MethodSignature.of(
                ReflectionUtils.stripProxySuffix(signature.className),
                signature.methodName,
                signature.descriptor);
    }

    private ClassValue remapClass(String name) {
        return new ClassValue(ReflectionUtils.stripProxySuffix(name));
    }

    @Override
    public final void onFieldAssignment(
            int threadId,
            long sequenceNumber,
            long callerSequence,
            int fieldID,
            @Nullable ObjectIdRecord recordedTarget,
            TapeValue recordedValue
    ) {
        // Field ids resolve the same way method ids do: an unknown id fails immediately, and the
        // member kind must be a field.
        FieldReference field = this.tape.field(fieldID);
        if (field == null) {
            throw new IllegalArgumentException(String.format("Unknown field index %08x", fieldID));
        }

        TraceMember member = this.tape.entry(fieldID);
        assert member != null : "Expected non-null memberId";
        assert member.kind.isField() : "Field assignment records need to be associated with fields: " + member;

        // Same rule as for calls: static members, or records without a target, yield a null
        // target.
        Tag target = !member.isStatic && recordedTarget != null
                ? this.convertValue(recordedTarget)
                : null;

        Tag value = this.convertValue(recordedValue);

        FieldAssignment assignment = new FieldAssignment(0, 0, 0, threadId, sequenceNumber, field, target, value);
        this.trace.add(assignment, callerSequence);
    }

    private Tag[] convertArgs(TapeValue[] variables) {
        Tag[] arguments = new Tag[variables.length];
        for (int i = 0; i < variables.length; i++) {
            arguments[i] = this.convertValue(variables[i]);
        }
        return arguments;
    }

    /**
     * Object ids become one UnknownTag per id, plain values one ObjectValue per value as judged by
     * that value's equals, and arrays convert each element recursively into a new, uninterned
     * ArrayValue. Anything else must be a ClassRecord; two records carrying id 7 therefore yield
     * the same UnknownTag.
     */
    private Tag convertValue(TapeValue tapeValue) {
        if (tapeValue instanceof ObjectIdRecord) {
            int index = ((ObjectIdRecord) tapeValue).id;
            return this.unknowns.computeIfAbsent(index, UnknownTag::new);
        } else if (tapeValue instanceof ObjectRecord) {
            Object value = ((ObjectRecord) tapeValue).value;
            return this.objects.computeIfAbsent(value, ObjectValue::new);
        } else if (tapeValue instanceof ArrayRecord) {
            Tag[] arguments = this.convertArgs(((ArrayRecord) tapeValue).elements);
            return new ArrayValue(((ArrayRecord) tapeValue).trueLength, arguments);
        }
        assert tapeValue instanceof ClassRecord :
                String.format("Expected tapeValue to be of type TapeClass but got %s", tapeValue.getClass().getName());
        String className = ((ClassRecord) tapeValue).className;
        // Classes are interned under the recorded name but stored with the proxy suffix stripped,
        // so a proxy name and its stripped name map to two equal ClassValue instances.
        return this.classes.computeIfAbsent(className, this::remapClass);
    }
}
