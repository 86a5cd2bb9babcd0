package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.agent.readwrite.RuntimeWrappers;
import com.zalviren.cover.agent.readwrite.TakesCallingClass;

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
import java.util.Objects;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Type;

/**
 * Maps methods that need to be instrumented for read-write behaviours to their wrappers in
 * {@link RuntimeWrappers}.
 * <p>
 * A wrapper for a static method is named {@code static$$className$$methodName}, where
 * {@code className} uses {@code __} in place of {@code .}. A wrapper for an instance method is
 * named {@code prefix$methodName} and takes the receiver as its first parameter. Wrappers
 * annotated with {@link TakesCallingClass} take an extra last parameter for the calling class.
 * <p>
 * Since instance methods are reached through virtual dispatch, an instance method wrapper is
 * registered for every known subclass of the class which declares the method.
 */
public class RuntimeWrapperInstrumentation {
  /**
   * A class for identifying a method. For a method {@code int m(boolean, Set<?>)} declared in class
   * {@code ClassName}, this will have {@code className == "ClassName"} {@code methodName == "m"},
   * {@code descriptor == "(ZLjava/util/Set;)I"}, {@code isStatic == false} if it's an instance
   * method and {@code true} if it's static.
   * The {@code takesFinalCallingClassParameter} field will be {@code true} iff the method takes an
   * extra last parameter for the calling class.
   */
  public static class MethodIdentifier implements Comparable<MethodIdentifier> {
    public final boolean isStatic;
    public final String className;
    public final String methodName;
    public final String descriptor;
    public final boolean takesFinalCallingClassParameter;

    public MethodIdentifier(final String className, final String methodName,
                            final String descriptor, final boolean isStatic,
                            final boolean takesFinalCallingClassParameter) {
      // Stored in dotted form, so identifiers built from internal names with slashes compare equal
      // to ones built from Class.getName().
      this.className = Objects.requireNonNull(className).replace('/', '.');
      this.methodName = Objects.requireNonNull(methodName);
      this.descriptor = Objects.requireNonNull(descriptor);
      this.isStatic = isStatic;
      this.takesFinalCallingClassParameter = takesFinalCallingClassParameter;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof MethodIdentifier)) {
        return false;
      }
      MethodIdentifier other = (MethodIdentifier) obj;
      // The calling-class flag is left out of equality, hashing and ordering, so two identifiers
      // differing only in that flag are the same map key.
      return (this.isStatic == other.isStatic)
              && this.className.equals(other.className)
              && this.methodName.equals(other.methodName)
              && this.descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
      return Objects.hash(className, methodName, descriptor, isStatic);
    }

    @Override
    public String toString() {
      return String.format("%s.%s%s [%s]", className, methodName, descriptor,
              isStatic ? "static" : "instance");
    }

    /**
     * Returns a {@link MethodIdentifier} for the same method, but a different class.
     */
    public MethodIdentifier inClass(final String newClassName) {
      return new MethodIdentifier(newClassName, this.methodName, this.descriptor,
              this.isStatic, this.takesFinalCallingClassParameter);
    }

    /**
     * Orders by the same fields equals uses, so sorted collections agree with hash-based ones.
     */
    @Override
    public int compareTo(final MethodIdentifier o) {
      int classCompare = className.compareTo(o.className);
      if (classCompare != 0) {
        return classCompare;
      }
      int methodNameCompare = methodName.compareTo(o.methodName);
      if (methodNameCompare != 0) {
        return methodNameCompare;
      }
      int methodDescriptorCompare = descriptor.compareTo(o.descriptor);
      if (methodDescriptorCompare != 0) {
        return methodDescriptorCompare;
      }
      return Boolean.compare(isStatic, o.isStatic);
    }
  }

  /**
   * Build a map from wrappable method to its wrapper.
   *
   * @param directOnly if this is set, don't inspect the known-child-classes map.
   * @return The map, including any subclasses of used types in {@link RuntimeWrapperInstrumentation#KNOWN_CHILD_MAP}.
   */
  public static Map<MethodIdentifier, MethodIdentifier> makeWrapperMethodMap(boolean directOnly) {
    Map<MethodIdentifier, MethodIdentifier> result = new HashMap<>();
    // getMethods also returns public methods inherited from Object; their names contain no '$', so
    // they give null and are skipped.
    for (final Method method : RuntimeWrappers.class.getMethods()) {
      boolean takesCallingClass = method.getAnnotation(TakesCallingClass.class) != null;
      final MethodIdentifier wrapped = extractWrappedMethodIdentifier(
              method, takesCallingClass);
      // The wrapper keeps its full descriptor, including the receiver and calling-class
      // parameters.
      final MethodIdentifier wrapper = new MethodIdentifier(RUNTIMEWRAPPERS_CLASS,
              method.getName(), Type.getMethodDescriptor(method), true, takesCallingClass);
      // Methods not following the wrapper naming scheme give null and are skipped
      if (wrapped != null) {
        // Instance methods are registered for every known subclass of the declaring class
        if (wrapped.isStatic || directOnly) {
          result.put(wrapped, wrapper);
        } else {
          // The receiver type of every instance wrapper must be a key of KNOWN_CHILD_MAP, or get
          // returns null here. The set includes the class itself, since addParents records each
          // class as its own child.
          for (final String className : KNOWN_CHILD_MAP.get(wrapped.className)) {
            result.put(wrapped.inClass(className), wrapper);
          }
        }
      }
    }
    return result;
  }

  /**
   * Internal form with slashes; the MethodIdentifier constructor turns it back into dots.
   */
  private static final String RUNTIMEWRAPPERS_CLASS = RuntimeWrappers.class.getName().replace('.', '/');

  /**
   * Returns the {@link MethodIdentifier} of the method that the given {@link Method} in {@link RuntimeWrappers} is wrapping,
   * or {@code null} if its name matches neither wrapper naming scheme.
   */
  public static MethodIdentifier extractWrappedMethodIdentifier(final Method method,
                                                                final boolean takesCallingClass) {
    MethodIdentifier wrappedMethod = null;
    final Class<?>[] parameterTypes = method.getParameterTypes();
    // This check must come before the single-'$' check, since static wrapper names also contain
    // '$'.
    if (method.getName().startsWith("static$$")) {
      // static method
      final String[] splitName = method.getName().split("\\$\\$");
      assert splitName.length == 3;
      final String descriptor;
      // The descriptor drops the trailing Class parameter, so a wrapper taking (String, Class) and
      // returning int gives "(Ljava/lang/String;)I". Such a wrapper needs at least one parameter,
      // or limit receives -1 and throws.
      if (takesCallingClass) {
        final Type[] parameters = Stream.of(parameterTypes)
            .limit(parameterTypes.length - 1L)
            .map(Type::getType)
            .toArray(Type[]::new);
        descriptor = Type.getMethodDescriptor(Type.getType(method.getReturnType()), parameters);
      } else {
        descriptor = Type.getMethodDescriptor(method);
      }
      // Wrapped identifiers always carry false for the calling-class flag; only the wrapper
      // records it.
      wrappedMethod = new MethodIdentifier(splitName[1].replace("__", "."),
              splitName[2],
              descriptor, true, false);
    } else if (method.getName().contains("$")) {
      // instance method
      final String[] splitName = method.getName().split("\\$");
      // For example, "prefix$add" gives method name "add". The declaring class comes from the
      // first parameter's type, not from the prefix.
      assert splitName.length == 2;
      assert method.getParameterCount() > 0;
      final Type returnType = Type.getType(method.getReturnType());
      Stream<Class<?>> parameters =  Arrays.stream(parameterTypes).skip(1L);
      if (takesCallingClass) {
        // Skipping one and limiting to length - 2 drops both the receiver and the trailing Class.
        // For example, (List, Object, Class) leaves (Object).
        parameters = parameters.limit(parameterTypes.length - 2L);
      }
      final Type[] args = parameters.map(Type::getType).toArray(Type[]::new);
      // getName gives the binary name, with '$' for nested classes, such as "java.util.Map$Entry".
      wrappedMethod = new MethodIdentifier(method.getParameterTypes()[0].getName(), splitName[1],
              Type.getMethodDescriptor(returnType, args), false, false);
    }
    return wrappedMethod;
  }

  /**
   * Records {@code clazz} as a known child of itself and of each of its superclasses and interfaces.
   */
  private static void addParents(final Class<?> clazz) {
    Queue<Class<?>> toVisit = new ArrayDeque<>();
    toVisit.add(clazz);
    while (!toVisit.isEmpty()) {
      final Class<?> current = toVisit.poll();
      // add returns false once clazz is already recorded for this type, so a type reached twice
      // through shared interfaces is not walked again. Interfaces have no superclass, so they
      // never reach Object.
      if (KNOWN_CHILD_MAP.computeIfAbsent(current.getName(), k -> new HashSet<>()).add(clazz.getName())) {
        if (current.getSuperclass() != null) {
          toVisit.add(current.getSuperclass());
        }
        if (current.getInterfaces() != null) {
          toVisit.addAll(Arrays.asList(current.getInterfaces()));
        }
      }
    }
  }

  /**
   * Must stay above the static block; static initializers run in textual order, and addParents
   * would otherwise find this field null.
   */
  private static final Map<String, Collection<String>> KNOWN_CHILD_MAP = new HashMap<>();

  static {
    // Gives Object a key of its own. Every registered class, but no interface, ends up in Object's
    // set through its superclass chain.
    addParents(Object.class);
    // String and StringBuilder stuff
    addParents(Appendable.class);
    addParents(CharSequence.class);
    addParents(Cloneable.class);
    addParents(Iterable.class);
    addParents(Pattern.class);
    addParents(Readable.class);
    addParents(String.class);
    addParents(StringBuffer.class);
    addParents(StringBuilder.class);
    addParents(StringWriter.class);
    addParents(ThreadLocal.class);
    addParents(Writer.class);
    // Collections stuff
    addParents(Iterator.class);
    addParents(ListIterator.class);
    addParents(Collection.class);
    addParents(List.class);
    addParents(AbstractList.class);
    addParents(AbstractSequentialList.class);
    addParents(ArrayList.class);
    addParents(Vector.class);
    addParents(Stack.class);
    addParents(Queue.class);
    addParents(AbstractQueue.class);
    addParents(PriorityQueue.class);
    addParents(Deque.class);
    addParents(ArrayDeque.class);
    addParents(LinkedList.class);
    addParents(Set.class);
    addParents(AbstractSet.class);
    addParents(SortedSet.class);
    addParents(NavigableSet.class);
    addParents(TreeSet.class);
    addParents(EnumSet.class);
    addParents(HashSet.class);
    addParents(LinkedHashSet.class);
    addParents(Map.class);
    addParents(Map.Entry.class);
    addParents(SortedMap.class);
    addParents(NavigableMap.class);
    addParents(AbstractMap.class);
    addParents(EnumMap.class);
    addParents(HashMap.class);
    addParents(LinkedHashMap.class);
    addParents(TreeMap.class);
    addParents(IdentityHashMap.class);
    addParents(WeakHashMap.class);
    addParents(Dictionary.class);
    addParents(Hashtable.class);
    addParents(BitSet.class);
    addParents(Base64.Decoder.class);
    addParents(Base64.Encoder.class);

    // Parallel
    addParents(ConcurrentMap.class);
    addParents(ConcurrentLinkedDeque.class);
    addParents(ConcurrentLinkedQueue.class);
    addParents(ConcurrentSkipListSet.class);
    addParents(CopyOnWriteArrayList.class);
    addParents(CopyOnWriteArraySet.class);
    addParents(ConcurrentHashMap.class);
    addParents(ConcurrentHashMap.KeySetView.class);
    // A repeated registration changes nothing, because addParents stops as soon as the class is
    // already present.
    addParents(ConcurrentMap.class);
    addParents(ConcurrentNavigableMap.class);
    addParents(ConcurrentSkipListMap.class);
    addParents(BlockingQueue.class);
    addParents(BlockingDeque.class);
    addParents(TransferQueue.class);
    addParents(ArrayBlockingQueue.class);
    addParents(DelayQueue.class);
    addParents(LinkedBlockingQueue.class);
    addParents(LinkedBlockingDeque.class);
    addParents(LinkedTransferQueue.class);
    addParents(PriorityBlockingQueue.class);
    addParents(SynchronousQueue.class);
    addParents(AtomicBoolean.class);
    addParents(AtomicInteger.class);
    addParents(AtomicIntegerArray.class);
    addParents(AtomicIntegerFieldUpdater.class);
    addParents(AtomicLong.class);
    addParents(AtomicLongArray.class);
    addParents(AtomicLongFieldUpdater.class);
    addParents(AtomicReference.class);
    addParents(AtomicReferenceArray.class);
    addParents(AtomicReferenceFieldUpdater.class);
    addParents(AtomicMarkableReference.class);
    addParents(AtomicStampedReference.class);
    addParents(DoubleAccumulator.class);
    addParents(LongAccumulator.class);
    addParents(DoubleAdder.class);
    addParents(LongAdder.class);
  }

  /** @return A deeply unmodifiable map copy of {@link RuntimeWrapperInstrumentation#KNOWN_CHILD_MAP} */
  static Map<String, Collection<String>> getKnownChildMap() {
    // The outer map is newly built, so later keys added to KNOWN_CHILD_MAP do not appear in it.
    // The inner collections are read-only views over the same live sets.
    return Collections.unmodifiableMap(KNOWN_CHILD_MAP.entrySet().stream()
        // First make the inner collections unmodifiable
        .collect(Collectors.toMap(Map.Entry::getKey, e -> Collections.unmodifiableCollection(e.getValue())))
    );
  }
}
