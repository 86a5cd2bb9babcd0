/*
 * Builds the table that tells the method visitor which library calls to redirect to static wrapper
 * methods of RuntimeWrappers. A static initializer first walks the supertypes of a fixed list of
 * JDK classes and interfaces, noting for each reached type which listed roots are that type or
 * inherit from it. buildWrapperMap then reflects over the wrapper methods and derives from each
 * name and signature the call it stands for. It maps that call to the wrapper, entering an
 * instance-method wrapper once for every listed root inheriting its receiver type, so calls made
 * through those subtypes match too. Calling buildWrapperMap triggers class initialization, so
 * hierarchy is filled before it is read.
 */
package com.zalviren.cover.f.readwrite;

import com.zalviren.cover.agent.readwrite.RuntimeWrappers;
import com.zalviren.cover.agent.readwrite.TakesCallingClass;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractQueue;
import java.util.AbstractSequentialList;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.atomic.AtomicStampedReference;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * This considers methods in RuntimeWrappers, requiring the TakesCallingClass annotation if the last
 * argument is the calling class.
 */
public class WrapperRegistry {
  /**
   * Internal name of RuntimeWrappers, used as the owner of every wrapper key so the visitor can
   * pass it to INVOKESTATIC.
   */
  private static final String wrapperOwner =
      com.zalviren.cover.agent.readwrite.RuntimeWrappers.class.getName().replace('.', '/');
  /**
   * Maps a type's binary name to the names of registered roots that are it or its subtypes, in
   * registration order; after registering ArrayList, the sets for ArrayList, List, Collection,
   * Iterable and Object all contain java.util.ArrayList.
   */
  private static final Map<String, Collection<String>> hierarchy = new LinkedHashMap<>();

  static {
    // Bootstrap with interesting root of hierarchy
    registerHierarchy(Object.class);
    /* <editor-fold defaultstate="collapsed" desc="java.lang">  */
    registerHierarchy(Appendable.class);
    registerHierarchy(CharSequence.class);
    registerHierarchy(Cloneable.class);
    registerHierarchy(Iterable.class);
    registerHierarchy(Pattern.class);
    registerHierarchy(Readable.class);
    registerHierarchy(String.class);
    registerHierarchy(StringBuffer.class);
    registerHierarchy(StringBuilder.class);
    registerHierarchy(StringWriter.class);
    registerHierarchy(ThreadLocal.class);
    registerHierarchy(Writer.class);
    /* </editor-fold> */
    /* <editor-fold defaultstate="collapsed" desc="java.util">  */
    registerHierarchy(Iterator.class);
    registerHierarchy(ListIterator.class);
    registerHierarchy(Collection.class);
    {
      registerHierarchy(List.class);
      registerHierarchy(AbstractList.class);
      registerHierarchy(AbstractSequentialList.class);
      registerHierarchy(ArrayList.class);
      registerHierarchy(Vector.class);
      registerHierarchy(Stack.class);
    }
    {
      registerHierarchy(Queue.class);
      registerHierarchy(AbstractQueue.class);
      registerHierarchy(PriorityQueue.class);
      {
        registerHierarchy(Deque.class);
        registerHierarchy(ArrayDeque.class);
        // LinkedList is all the above
        registerHierarchy(LinkedList.class);
      }
    }

    {
      registerHierarchy(Set.class);
      registerHierarchy(AbstractSet.class);
      {
        registerHierarchy(SortedSet.class);
        registerHierarchy(NavigableSet.class);
        registerHierarchy(TreeSet.class);
      }
      registerHierarchy(EnumSet.class);
      registerHierarchy(HashSet.class);
      registerHierarchy(LinkedHashSet.class);
    }
    {
      registerHierarchy(Map.class);
      registerHierarchy(Map.Entry.class);
      {
        registerHierarchy(SortedMap.class);
        registerHierarchy(NavigableMap.class);
      }
      registerHierarchy(AbstractMap.class);
      registerHierarchy(EnumMap.class);
      registerHierarchy(HashMap.class);
      registerHierarchy(LinkedHashMap.class);
      registerHierarchy(TreeMap.class);
      registerHierarchy(IdentityHashMap.class);
      registerHierarchy(WeakHashMap.class);
    }
    {
      registerHierarchy(Dictionary.class);
      registerHierarchy(Hashtable.class);
    }
    registerHierarchy(BitSet.class);
    {
      // Nested classes are keyed by their binary name as Class.getName returns it, such as
      // java.util.Base64$Decoder.
      registerHierarchy(Base64.Decoder.class);
      registerHierarchy(Base64.Encoder.class);
    }
    /* </editor-fold> */
    /* <editor-fold defaultstate="collapsed" desc="java.util.concurrent">  */
    {
      registerHierarchy(ConcurrentMap.class);
      registerHierarchy(ConcurrentLinkedDeque.class);
      registerHierarchy(ConcurrentLinkedQueue.class);
      registerHierarchy(ConcurrentSkipListSet.class);
      registerHierarchy(CopyOnWriteArrayList.class);
      registerHierarchy(CopyOnWriteArraySet.class);
      registerHierarchy(ConcurrentHashMap.class);
      // Also a nested class, keyed as java.util.concurrent.ConcurrentHashMap$KeySetView.
      registerHierarchy(ConcurrentHashMap.KeySetView.class);
    }

    {
      // ConcurrentMap is already registered above; registering it again adds nothing, because its
      // own set already holds it and the walk stops at the first type.
      registerHierarchy(ConcurrentMap.class);
      // From ConcurrentMap
      registerHierarchy(ConcurrentNavigableMap.class);
      {
        // From ConcurrentNavigableMap
        registerHierarchy(ConcurrentSkipListMap.class);
      }
    }

    {
      registerHierarchy(BlockingQueue.class);
      {
        registerHierarchy(BlockingDeque.class);
        registerHierarchy(TransferQueue.class);
        // From BlockingQueue
        registerHierarchy(ArrayBlockingQueue.class);
        registerHierarchy(DelayQueue.class);
        {
          registerHierarchy(LinkedBlockingQueue.class);
          registerHierarchy(LinkedBlockingDeque.class);
          registerHierarchy(LinkedTransferQueue.class);
        }
        registerHierarchy(PriorityBlockingQueue.class);
        registerHierarchy(SynchronousQueue.class);
      }
    }
    /* </editor-fold> */
    /* <editor-fold defaultstate="collapsed" desc="java.util.concurrent.atomic">  */
    registerHierarchy(AtomicBoolean.class);
    registerHierarchy(AtomicInteger.class);
    registerHierarchy(AtomicIntegerArray.class);
    registerHierarchy(AtomicIntegerFieldUpdater.class);
    registerHierarchy(AtomicLong.class);
    registerHierarchy(AtomicLongArray.class);
    registerHierarchy(AtomicLongFieldUpdater.class);
    registerHierarchy(AtomicReference.class);
    registerHierarchy(AtomicReferenceArray.class);
    registerHierarchy(AtomicReferenceFieldUpdater.class);
    registerHierarchy(AtomicMarkableReference.class);
    registerHierarchy(AtomicStampedReference.class);
    registerHierarchy(DoubleAccumulator.class);
    registerHierarchy(LongAccumulator.class);
    registerHierarchy(DoubleAdder.class);
    registerHierarchy(LongAdder.class);
    /* </editor-fold> */
  }

  /**
   * Breadth-first walk from rootClass up through superclasses and interfaces, adding rootClass's
   * name to the set of each type reached. A type whose set already held this root is not expanded
   * again, which prunes interfaces reached by several paths. Branches end at Object and at
   * interfaces without superinterfaces, since getSuperclass returns null for both.
   */
  private static void registerHierarchy(Class<?> rootClass) {
    final Queue<Class<?>> work = new ArrayDeque<>();
    work.add(rootClass);
    while (!work.isEmpty()) {
      final Class<?> nextClass = work.poll();
      if (hierarchy.computeIfAbsent(nextClass.getName(), k -> new LinkedHashSet<>())
          .add(rootClass.getName())) {
        if (nextClass.getSuperclass() != null) {
          work.add(nextClass.getSuperclass());
        }
        // Interfaces come in the order ReflectionUtils sorts them; a null result is treated as no
        // interfaces.
        final List<Class<?>> interfaces = ReflectionUtils.getInterfacesSorted(nextClass);
        if (interfaces != null) {
          work.addAll(interfaces);
        }
      }
    }
  }

  /**
   * Visits RuntimeWrappers methods in the order getMethodsSorted gives. A name static$$Owner$$name
   * stands for a static method, a name Type$name for an instance method whose receiver is the
   * first parameter, and any other name gets no entry.
   */
  public static Map<MemberKey, MemberKey> buildWrapperMap(boolean removeTainted) {
    final Map<MemberKey, MemberKey> wrapperMap = new LinkedHashMap<>();
    for (final Method wrapper : ReflectionUtils.getMethodsSorted(com.zalviren.cover.agent.readwrite.RuntimeWrappers.class)) {
      final TakesCallingClass takesCallingClassAnnotation =
          wrapper.getAnnotation(TakesCallingClass.class);
      // With the annotation, the last parameter is the calling class, which the visitor pushes
      // itself, so it is left out of the wrapped descriptor and carried on the wrapper key.
      final boolean takesCallingClass = takesCallingClassAnnotation != null;
      final Class<?>[] parameterTypes = wrapper.getParameterTypes();
      final MemberKey wrapped;
      if (wrapper.getName().startsWith("static$$")) {
        // Example: static$$a__B$$m splits into static, a__B and m, giving owner a.B and name m.
        final String[] segments = wrapper.getName().split("\\$\\$");
        assert segments.length == 3 : "Bad wrapper method name";
        final String descriptor;
        if (takesCallingClass) {
          // Drops the trailing calling class: a wrapper (String, Class) returning int yields the
          // wrapped descriptor (Ljava/lang/String;)I.
          final Type[] paramDescTypes =
              Stream.of(parameterTypes)
                  .limit(parameterTypes.length - 1)
                  .map(Type::getType)
                  .toArray(Type[]::new);
          descriptor =
              Type.getMethodDescriptor(Type.getType(wrapper.getReturnType()), paramDescTypes);
        } else {
          // Without the annotation the wrapped static method has exactly the wrapper's descriptor.
          descriptor = Type.getMethodDescriptor(wrapper);
        }
        wrapped = new MemberKey(segments[1].replace("__", "."), segments[2], descriptor, true, false);
      } else if (wrapper.getName().contains("$")) {
        // Example: List$add splits into List and add; only segments[1] is used, since the owner
        // comes from the first parameter type.
        final String[] segments = wrapper.getName().split("\\$");
        assert segments.length == 2 : "Bad wrapper method name";
        assert wrapper.getParameterCount() > 0
            : "Instance method wrapper needs at least receiver argument";
        final Type returnType = Type.getType(wrapper.getReturnType());
        // skip(1) drops the receiver, which is the call's target, not one of its arguments.
        final Stream<Class<?>> paramOptions = Arrays.stream(parameterTypes).skip(1);
        final Stream<Class<?>> paramStream;
        // After skip(1), limit(length - 2) also drops the last parameter: for a wrapper (List,
        // Object, Class) returning boolean only Object remains, giving (Ljava/lang/Object;)Z.
        if (takesCallingClass) {
          // Drop the trailing calling class
          paramStream = paramOptions.limit(parameterTypes.length - 2);
        } else {
          paramStream = paramOptions;
        }
        final Type[] paramTypes = paramStream.map(Type::getType).toArray(Type[]::new);
        // Owner is the receiver parameter's binary name; isStatic false sends this key through the
        // expansion over inheritors below.
        wrapped =
            new MemberKey(
                wrapper.getParameterTypes()[0].getName(),
                segments[1],
                Type.getMethodDescriptor(returnType, paramTypes),
                false,
                false);
      } else {
        wrapped = null;
      }
      // The wrapper itself is always static; its last flag carries takesCallingClass, which the
      // visitor reads as fromInterface to decide whether to push the calling class.
      final MemberKey wrapperKey =
          new MemberKey(
              wrapperOwner,
              wrapper.getName(),
              Type.getMethodDescriptor(wrapper),
              true,
              takesCallingClass);
      if (wrapped != null) {
        if (wrapped.isStatic) {
          // Static calls match one owner only; the visitor builds its lookup key with isStatic
          // true only for INVOKESTATIC.
          wrapperMap.put(wrapped, wrapperKey);
        } else {
          // One entry per registered root inheriting the receiver type, so a wrapper whose
          // receiver is List also covers calls on ArrayList or LinkedList. The receiver type must
          // be a key of hierarchy, that is, a registered root or one of its supertypes.
          for (final String inheritorName : hierarchy.get(wrapped.owner)) {
            wrapperMap.put(
                new MemberKey(
                    inheritorName,
                    wrapped.name,
                    wrapped.descriptor,
                    wrapped.isStatic,
                    wrapped.fromInterface),
                wrapperKey);
          }
        }
      }
    }

    return wrapperMap;
  }

  /**
   * Returns a read-only view of the entry's value, which must be a Collection or the cast throws
   * ClassCastException.
   */
  private static Collection unmodifiableValuesOf(Map.Entry entry) {
    return Collections.unmodifiableCollection(((Collection) entry.getValue()));
  }
}
