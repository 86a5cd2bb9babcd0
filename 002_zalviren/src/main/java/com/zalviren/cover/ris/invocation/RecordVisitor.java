/*
 * Replays trace-tape callbacks into invocation and field-assignment records added to an
 * InvocationTable. Tape values are mapped into shared MemberOrigin instances: objects by id,
 * immediates by value and classes by name are each cached, so the same id or value always yields
 * the same instance across records. Method and field ids are resolved through the TraceIndex, and
 * methods of classes whose names contain "$$" are replaced by a cached renamed Member. visitBegin
 * expects a fresh table and an empty object cache, so one visitor serves one trace.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.FieldRef;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.member.MemberResolver;
import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.cover.ris.runtime.store.tape.TapeArray;
import com.zalviren.cover.ris.runtime.store.tape.TapeClass;
import com.zalviren.cover.ris.runtime.store.tape.TapeImmediate;
import com.zalviren.cover.ris.runtime.store.tape.TapeObject;
import com.zalviren.cover.ris.runtime.store.tape.TapeValue;
import com.zalviren.cover.ris.trace.print.ProgressVisitor;
import com.zalviren.cover.ris.trace.print.TraceIndex;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

class RecordVisitor extends ProgressVisitor {
  /** The table to store the resulting record into. */
  private final InvocationTable tape;

  /** The index used to lookup fields and methods referenced by the tape instructions. */
  private final TraceIndex index;

  /** All {@link TapeImmediate} values found in the execution trace. */
  private final Map<Object, ImmediateValue> immediates;

  /** All {@link Class} value found in the exection trace. */
  private final Map<String, ClassValue> classes;

  /** All the object which we don't know how they are created as stored here. */
  private final Map<Integer, UnknownMember> objects;

  /** Methods of classes with $$ in the class name, mapped to their renamed form. */
  private final Map<Member, Member> renamedMethods;

  public RecordVisitor(InvocationTable tape, TraceIndex index) {
    this.tape = tape;
    this.index = index;

    this.immediates = new LinkedHashMap<>();
    this.classes = new LinkedHashMap<>();
    this.objects = new LinkedHashMap<>();
    this.renamedMethods = new LinkedHashMap<>();

    // Seeds the cache so a null immediate resolves to NullValue.INSTANCE instead of a new
    // ImmediateValue(null); LinkedHashMap accepts the null key.
    this.immediates.put(null, NullValue.INSTANCE);
  }

  @Override
  public void visitBegin(long timestamp) {
    super.visitBegin(timestamp);
    // Under assertions, reusing a visitor or table from an earlier trace fails here.
    assert tape.invocationCount() == 0
        : String.format("Expected 0 invocations but got %d", tape.invocationCount());
    assert objects.isEmpty()
        : String.format(
            "Expected empty map of unknowns but got map with %d elements", objects.size());
  }

  public void visitEnd() {
    // no-op
  }

  public void visitInvoke(
      int id,
      long timestamp,
      long timestampBefore,
      int methodId,
      int modifiers,
      TapeValue result,
      @Nullable TapeObject receiver,
      TapeValue[] arguments) {
    // An id the index cannot resolve aborts the visit with the id shown as eight hex digits.
    Member method_ = index.getMethod(methodId);
    if (method_ == null) {
      throw new IllegalArgumentException(String.format("Unknown method id %08x", methodId));
    }
    Member target = method_;

    // Each such method is renamed once; later calls reuse the cached Member.
    if (target.className.contains("$$")) {
      target = renamedMethods.computeIfAbsent(target, this::renameMethod);
    }
    MemberIdentifier memberId = index.getMember(methodId);
    assert memberId != null : "Expected non-null memberId";
    assert memberId.kind.isExecutable() :
        "Method invocation needs to call a method: " + memberId;

    InvocationRecord record;
    // Arguments are converted first, so new objects among them enter the cache before the result
    // and receiver.
    MemberOrigin[] values = toValues(arguments);
    switch (memberId.kind) {
      case CTOR:
        {
          // The constructor's receiver supplies only the object id; it is not passed through
          // toValue, so it is not added to the object cache here.
          assert receiver != null
              : "Constructor '" + target.className + target.descriptor
                  + "' called but no OID recorded";
          record =
              new ConstructorRecord(
                  0, 0, 0, id, timestamp, target, values, receiver.oid, modifiers);
          break;
        }
      case METHOD:
      case CLINIT:
        {
          MemberOrigin value = toValue(result);
          // Static members and calls without a recorded receiver get a null receiver, which makes
          // the record a static call.
          MemberOrigin target_ =
              !memberId.isStatic && receiver != null ? toValue(receiver) : null;
          record =
              new MethodRecord(
                  0, 0, 0, id, timestamp, target, target_, values, value, modifiers);
          break;
        }
      default:
        // Only CTOR, METHOD and CLINIT kinds can form invocation records.
        throw new AssertionError("Unhandled record kind: " + memberId.kind);
    }
    // The record is stored together with the timestamp taken before the call.
    tape.add(record, timestampBefore);
  }

  private Member renameMethod(Member key) {
    String name = key.className;
    // Only the class name changes; method name and descriptor are kept.
    name = MemberResolver.canonicalName(name);
    return Member.of(name, key.name, key.descriptor);
  }

  private ClassValue toClassValue(String className) {
    return new ClassValue(MemberResolver.canonicalName(className));
  }

  public void visitPutField(
      int id,
      long timestamp,
      long timestampBefore,
      int fieldId,
      @Nullable TapeObject receiver,
      TapeValue value) {
    FieldRef fieldRef = index.getField(fieldId);
    if (fieldRef == null) {
      throw new IllegalArgumentException(String.format("Unknown field index %08x", fieldId));
    }
    MemberIdentifier memberId = index.getMember(fieldId);
    assert memberId != null : "Expected non-null memberId";
    assert memberId.kind.isField()
        : "Field assignment records need to be associated with fields: " + memberId;

    // As for methods, a static field or missing receiver leaves the assignment without a receiver.
    MemberOrigin value1 = !memberId.isStatic && receiver != null ? toValue(receiver) : null;
    MemberOrigin value2 = toValue(value);
    FieldAssignment event = new FieldAssignment(0, 0, 0, id, timestamp, fieldRef, value1, value2);
    tape.add(event, timestampBefore);
  }

  private MemberOrigin[] toValues(TapeValue[] elements) {
    MemberOrigin[] rc = new MemberOrigin[elements.length];
    for (int i = 0; i < elements.length; i++) {
      rc[i] = toValue(elements[i]);
    }
    return rc;
  }

  /**
   * Maps a {@link TapeValue} into a {@link MemberOrigin} while also registering the found value.
   */
  private MemberOrigin toValue(TapeValue value) {
    // The first sighting of an object id creates an UnknownMember for it; later sightings return
    // that same instance.
    if (value instanceof TapeObject) {
      return objects.computeIfAbsent(((TapeObject) value).oid, UnknownMember::new);
    } else if (value instanceof TapeImmediate) {
      return immediates.computeIfAbsent(((TapeImmediate) value).value, ImmediateValue::new);
    } else if (value instanceof TapeArray) {
      // Arrays are not cached: each occurrence builds a new ArrayValue, though its elements go
      // through the caches.
      MemberOrigin[] content = toValues(((TapeArray) value).elements);
      return new ArrayValue(((TapeArray) value).trueLength, content);
    }
    // Any other tape value must be a TapeClass; with assertions off, another type fails at the
    // cast below with ClassCastException.
    assert value instanceof TapeClass
        : String.format(
            "Expected tapeValue to be of type TapeClass but got %s", value.getClass().getName());
    return classes.computeIfAbsent(((TapeClass) value).className, this::toClassValue);
  }
}
