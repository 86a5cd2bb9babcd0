package com.zalviren.cover.agent.readwrite;

import java.util.AbstractList;
import java.util.AbstractQueue;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public final class RuntimeWrappers {

  // -----------------------------
  // Wrapper functions for Iterator
  // -----------------------------
  
  public static <T> void iterator$remove(final Iterator<T> iterator) {
    // The write is recorded against the iterator, not the collection behind it. Tying the two
    // together depends on the alias registered when the iterator was handed out.
    Runtime.recordVirtualWrite(iterator);
    iterator.remove();
  }

  // -------------------------------
  // Wrapper functions for ListIterator
  // -------------------------------

  public static <T> void listiterator$add(final ListIterator<T> listIterator,
                                          final T t) {
    // Adding through a ListIterator inserts into the backing list. Here the write is logged only
    // on the iterator object.
    Runtime.recordVirtualWrite(listIterator);
    listIterator.add(t);
  }

  /**
   * Only the cursor position is queried and no element is touched, so no access is recorded.
   */
  public static <T> boolean listiterator$hasPrevious(final ListIterator<T> iterator) {
    return iterator.hasPrevious();
  }

  public static <T> int listiterator$nextIndex(final ListIterator<T> listIterator) {
    return listIterator.nextIndex();
  }

  /**
   * previous() throws NoSuchElementException at the start of the list. The read is logged before
   * that can happen.
   */
  public static <T> T listiterator$previous(final ListIterator<T> listIterator) {
    Runtime.recordVirtualRead(listIterator);
    return listIterator.previous();
  }

  public static <T> int listiterator$previousIndex(final ListIterator<T> listIterator) {
    return listIterator.previousIndex();
  }

  public static <T> void listiterator$set(final ListIterator<T> listIterator,
                                          final T t) {
    Runtime.recordVirtualWrite(listIterator);
    listIterator.set(t);
  }

  // ---------------------------------
  // Wrapper functions for Collection
  // ---------------------------------
  public static <T> boolean collection$add(final Collection<T> collection,
                                        final T t) {
    Runtime.recordVirtualWrite(collection);
    return collection.add(t);
  }

  public static <T> boolean collection$addAll(final Collection<T> collection1,
                                          final Collection<? extends T> collection2) {
    // The source is recorded before the target, read then write. If both arguments are the same
    // collection, as in c.addAll(c), that object gets a read followed by a write.
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.addAll(collection2);
  }

  public static <T> void collection$clear(final Collection<T> collection) {
    Runtime.recordVirtualWrite(collection);
    collection.clear();
  }

  public static <T> boolean collection$contains(final Collection<T> collection,
                                                final T t) {
    Runtime.recordVirtualRead(collection);
    return collection.contains(t);
  }

  public static <T> boolean collection$containsAll(final Collection<T> collection1,
                                                   final Collection<? extends T>
                                                           collection2) {
    Runtime.recordVirtualRead(collection1);
    Runtime.recordVirtualRead(collection2);
    return collection1.containsAll(collection2);
  }

  public static <T> boolean collection$equals(final Collection<T> collection,
                                              final Object o) {
    Runtime.recordVirtualRead(collection);
    // o may be any object, not only a collection, and is recorded as read because equals inspects
    // it.
    Runtime.recordVirtualRead(o);

    return collection.equals(o);
  }

  public static <T> int collection$hashCode(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);

    return collection.hashCode();
  }

  public static <T> boolean collection$isEmpty(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.isEmpty();
  }

  public static <T> Stream<T> collection$parallelStream(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.parallelStream();
  }

  public static <T> boolean collection$remove(final Collection<T> collection,
                                              final T t) {
    // This counts as a write even when t is absent and remove returns false, so an unchanged
    // collection still shows a write.
    Runtime.recordVirtualWrite(collection);
    return collection.remove(t);

  }

  public static <T> boolean collection$removeAll(final Collection<T> collection1,
                                                 final Collection<? extends T>
                                                         collection2) {
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.removeAll(collection2);
  }

  public static <T> boolean collection$removeIf(final Collection<T> collection,
                                                final Predicate<? super T> predicate) {
    // Recorded as a write whether or not the predicate matches anything.
    Runtime.recordVirtualWrite(collection);
    return collection.removeIf(predicate);
  }

  public static <T> boolean collection$retainAll(final Collection<T> collection1,
                                                 final Collection<? extends T>
                                                         collection2) {
    // Like removeAll, the argument is read first and the receiver is written afterward.
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.retainAll(collection2);
  }

  public static <T> int collection$size(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.size();
  }

  public static <T> Spliterator<T> collection$spliterator(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.spliterator();
  }

  public static <T> Stream<T> collection$stream(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.stream();
  }

  public static <T> Object[] collection$toArray(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.toArray();
  }

  public static <T> Object[] collection$toArray(final Collection<T> collection,
                                                final T[] t_array) {
    // If t_array is large enough, the library fills it in place and returns it. Otherwise it
    // returns a new array of the same runtime type. Only the collection's read is recorded.
    Runtime.recordVirtualRead(collection);
    return collection.toArray(t_array);
  }

  // ---------------------------
  // Wrapper functions for List
  // ---------------------------

  public static <T> void list$add(final List<T> list,
                                  final int index, final T t) {
    Runtime.recordVirtualWrite(list);
    list.add(index, t);
  }

  public static <T> boolean list$addAll(final List<T> list,
                                        final int index,
                                        final Collection<? extends T> collection) {
    // Here the write is logged before the read, the opposite of collection$addAll. Both come
    // before the call, which throws if index is outside 0..size.
    Runtime.recordVirtualWrite(list);
    Runtime.recordVirtualRead(collection);

    return list.addAll(index, collection);
  }

  public static <T> T list$get(final List<T> list, final int index) {
    Runtime.recordVirtualRead(list);
    return list.get(index);
  }

  public static <T> int list$indexOf(final List<T> list,
                                     final T t) {
    Runtime.recordVirtualRead(list);
    return list.indexOf(t);
  }

  public static <T> int list$lastIndexOf(final List<T> list,
                                         final T t) {
    Runtime.recordVirtualRead(list);
    return list.lastIndexOf(t);
  }

  public static <T> ListIterator<T> list$listIterator(List<T> list) {
    Runtime.recordVirtualRead(list);
    // The iterator is a live view whose add, set and remove change list. It is registered as an
    // alias of list for that reason.
    return Runtime.recordVirtualAlias(list.listIterator(), list);
  }

  public static <T> ListIterator<T> list$listIterator(final List<T> list,
                                                      final int index) {
    // Valid indexes run from 0 to size inclusive. The read is logged even when listIterator(index)
    // then throws.
    Runtime.recordVirtualRead(list);
    return Runtime.recordVirtualAlias(list.listIterator(index), list);
  }

  public static <T> T list$remove(final List<T> list, final int index) {
    Runtime.recordVirtualWrite(list);
    return list.remove(index);
  }

  public static <T> void list$replaceAll(final List<T> list,
                                         final UnaryOperator<T> unaryOperator) {
    // Recorded as a write even on an empty list, where replaceAll and sort change nothing.
    Runtime.recordVirtualWrite(list);
    list.replaceAll(unaryOperator);
  }

  public static <T> T list$set(final List<T> list,
                               final int index, final T t) {
    Runtime.recordVirtualWrite(list);
    return list.set(index, t);
  }

  public static <T> void list$sort(final List<T> list,
                                   final Comparator<? super T> comparator) {
    Runtime.recordVirtualWrite(list);
    list.sort(comparator);
  }

  public static <T> List<T> list$subList(List<T> list, int startIndex, int endIndex) {
    Runtime.recordVirtualRead(list);
    // subList returns a view backed by list. For example, on a list of size 4, subList(1, 3) holds
    // elements 1 and 2, and clearing it removes them from list. That is why the view is aliased to
    // list.
    return Runtime.recordVirtualAlias(list.subList(startIndex, endIndex), list);
  }

  // -------------------------------
  // Wrapper functions for AbstractList
  // -------------------------------
  public static <T> String abstractlist$toString(final AbstractList<T> abstractColl) {
    Runtime.recordVirtualRead(abstractColl);
    return abstractColl.toString();
  }

  // ----------------------------
  // Wrapper functions for ArrayList
  // ----------------------------
  public static <T> Object arraylist$clone(final ArrayList<T> arrayList) {
    Runtime.recordVirtualRead(arrayList);
    // A clone has its own storage but shares element references. It is returned without an alias
    // because changes to it do not reach arrayList.
    return arrayList.clone();
  }

  public static <T> void arraylist$ensureCapacity(final ArrayList<T> arrayList,
                                                  final int minCapacity) {
    // Capacity affects only internal storage, not contents, so no access is recorded. The same
    // holds for trimToSize and the Vector capacity methods.
    arrayList.ensureCapacity(minCapacity);
  }

  public static <T> void arraylist$trimToSize(final ArrayList<T> arrayList) {
    arrayList.trimToSize();
  }

  // -------------------------
  // Wrapper functions for Vector
  // -------------------------

  public static <T> void vector$addElement(final Vector<T> vector, final T t) {
    Runtime.recordVirtualWrite(vector);
    vector.addElement(t);
  }

  public static <T> int vector$capacity(final Vector<T> vector) {
    return vector.capacity();
  }

  public static <T> Object vector$clone(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.clone();
  }

  public static <T> void vector$copyInto(final Vector<T> vector, final Object[] anArray) {
    Runtime.recordVirtualRead(vector);
    // anArray receives the elements, and copyInto throws if it is too small. Only the vector's
    // read is recorded.
    vector.copyInto(anArray);
  }

  public static <T> T vector$elementAt(final Vector<T> vector, final int index) {
    Runtime.recordVirtualRead(vector);
    return vector.elementAt(index);
  }

  public static <T> Enumeration<T> vector$elements(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);

    return vector.elements();
  }

  public static <T> void vector$ensureCapacity(final Vector<T> vector, final int minCapacity) {
    vector.ensureCapacity(minCapacity);
  }

  public static <T> T vector$firstElement(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.firstElement();
  }

  public static <T> int vector$indexOf(final Vector<T> vector, final T t, final int startIndex) {
    Runtime.recordVirtualRead(vector);
    // The search starts at startIndex and moves forward. It returns -1 if t is not found from
    // there on.
    return vector.indexOf(t, startIndex);
  }

  public static <T> void vector$insertElementAt(final Vector<T> vector,
                                                final T t, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.insertElementAt(t, index);
  }

  public static <T> T vector$lastElement(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.lastElement();
  }

  public static <T> int vector$lastIndexOf(final Vector<T> vector,
                                           final T t, final int index) {
    Runtime.recordVirtualRead(vector);
    // The search runs backward starting at index. For example, in [a, b, a], lastIndexOf(a, 1)
    // returns 0.
    return vector.lastIndexOf(t, index);
  }

  public static <T> void vector$removeAllElements(final Vector<T> vector) {
    Runtime.recordVirtualWrite(vector);
    vector.removeAllElements();
  }

  public static <T> boolean vector$removeElement(final Vector<T> vector, final Object obj) {
    Runtime.recordVirtualWrite(vector);
    return vector.removeElement(obj);
  }

  public static <T> void vector$removeElementAt(final Vector<T> vector, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.removeElementAt(index);
  }

  public static <T> void vector$setElementAt(final Vector<T> vector,
                                             final T t, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.setElementAt(t, index);
  }

  public static <T> void vector$setSize(final Vector<T> vector, final int newSize) {
    // setSize either pads with nulls or drops trailing elements. Both count as a write.
    Runtime.recordVirtualWrite(vector);
    vector.setSize(newSize);
  }

  public static <T> String vector$toString(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.toString();
  }

  public static <T> void vector$trimToSize(final Vector<T> vector) {
    vector.trimToSize();
  }

  // ----------------------------
  // Wrapper functions for Stack
  // ----------------------------

  public static <T> boolean stack$empty(final Stack<T> stack) {
    Runtime.recordVirtualRead(stack);
    return stack.empty();
  }

  public static <T> T stack$peek(final Stack<T> stack) {
    Runtime.recordVirtualRead(stack);
    return stack.peek();
  }

  public static <T> T stack$pop(final Stack<T> stack) {
    Runtime.recordVirtualWrite(stack);
    return stack.pop();
  }

  public static <T> T stack$push(final Stack<T> stack, final T item) {
    Runtime.recordVirtualWrite(stack);
    return stack.push(item);
  }

  public static <T> int stack$search(final Stack<T> stack, final Object obj) {
    Runtime.recordVirtualRead(stack);
    // The result is a 1-based distance from the top, or -1 if absent. For example, after pushing
    // a, b, c, search(a) is 3.
    return stack.search(obj);
  }

// ----------------------------
// Wrapper functions for Queue
// ----------------------------

  public static <T> T queue$element(final Queue<T> queue) {
    Runtime.recordVirtualRead(queue);
    // element() throws on an empty queue where peek() returns null. Both are recorded as reads.
    return queue.element();
  }

  public static <T> boolean queue$offer(final Queue<T> queue, final T t) {
    Runtime.recordVirtualWrite(queue);
    return queue.offer(t);
  }

  public static <T> T queue$peek(final Queue<T> queue) {
    Runtime.recordVirtualRead(queue);
    return queue.peek();
  }

  public static <T> T queue$poll(final Queue<T> queue) {
    Runtime.recordVirtualWrite(queue);
    // poll returns null on an empty queue, yet a write is still recorded. The same applies to the
    // other poll methods.
    return queue.poll();
  }

  public static <T> T queue$remove(final Queue<T> queue) {
    Runtime.recordVirtualWrite(queue);
    return queue.remove();
  }

  // ----------------------------------
  // Wrapper functions for AbstractQueue
  // ----------------------------------
  public static <T> String abstractmap$toString(final AbstractQueue<T> queue) {
    Runtime.recordVirtualRead(queue);
    return queue.toString();
  }


  // --------------------------------
  // Wrapper functions for PriorityQueue
  // --------------------------------

  public static <T> Comparator<? super T> priorityqueue$comparator(final PriorityQueue<T>
                                                                           queue) {
    // The comparator is set when the queue is built and is not element state, so no access is
    // recorded. The result is null under natural ordering.
    return queue.comparator();
  }


// ----------------------------
// Wrapper functions for Deque
// ----------------------------

  public static <T> void deque$addFirst(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    deque.addFirst(t);
  }

  public static <T> void deque$addLast(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    deque.addLast(t);
  }

  public static <T> Iterator<T> deque$descendingIterator(Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    // The descending iterator's remove changes the deque, so it is aliased to deque.
    return Runtime.recordVirtualAlias(deque.descendingIterator(), deque);
  }

  public static <T> T deque$getFirst(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.getFirst();
  }

  public static <T> T deque$getLast(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.getLast();
  }

  public static <T> boolean deque$offerFirst(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    return deque.offerFirst(t);
  }

  public static <T> boolean deque$offerLast(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    return deque.offerLast(t);
  }

  public static <T> T deque$peekFirst(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.peekFirst();
  }

  public static <T> T deque$peekLast(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.peekLast();
  }

  public static <T> T deque$pollFirst(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.pollFirst();
  }

  public static <T> T deque$pollLast(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.pollLast();
  }

  public static <T> T deque$pop(final Deque<T> deque) {
    // pop and push work on the head, like removeFirst and addFirst. pop throws on an empty deque
    // after the write is logged.
    Runtime.recordVirtualWrite(deque);
    return deque.pop();
  }

  public static <T> void deque$push(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    deque.push(t);
  }

  public static <T> T deque$removeFirst(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeFirst();
  }

  public static <T> boolean deque$removeFirstOccurrence(final Deque<T> deque,
                                                        final Object o) {
    Runtime.recordVirtualWrite(deque);
    // This is recorded as a write even when o is absent and the deque stays unchanged.
    return deque.removeFirstOccurrence(o);
  }

  public static <T> T deque$removeLast(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeLast();
  }

  public static <T> boolean deque$removeLastOccurrence(final Deque<T> deque,
                                                       final Object o) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeLastOccurrence(o);
  }

// --------------------------------
// Wrapper functions for ArrayDeque
// --------------------------------

  public static <T> String arraydeque$toString(final ArrayDeque<T> arrayDeque) {
    Runtime.recordVirtualRead(arrayDeque);
    return arrayDeque.toString();
  }

  public static <T> ArrayDeque<T> arraydeque$clone(final ArrayDeque<T> arrayDeque) {
    Runtime.recordVirtualRead(arrayDeque);
    return arrayDeque.clone();
  }

// --------------------------------
// Wrapper functions for LinkedList
// --------------------------------

  public static <T> Object linkedlist$clone(final LinkedList<T> arrayList) {
    Runtime.recordVirtualRead(arrayList);
    return arrayList.clone();
  }

  // ----------------------------------
  // Wrapper functions for AbstractSet
  // ----------------------------------
  public static <T> String abstractmap$toString(final AbstractSet<T> set) {
    Runtime.recordVirtualRead(set);
    return set.toString();
  }

  // ----------------------------------
  // Wrapper functions for SortedSet
  // ----------------------------------

  public static <T> Comparator<? super T> sortedset$comparator(final SortedSet<T> sortedSet) {
    // Like the PriorityQueue comparator, this is fixed at construction and records nothing. It is
    // null for natural ordering.
    return sortedSet.comparator();
  }

  public static <T> T sortedset$first(final SortedSet<T> sortedSet) {
    Runtime.recordVirtualRead(sortedSet);
    return sortedSet.first();
  }

  public static <T> SortedSet<T> sortedset$headSet(final SortedSet<T> sortedSet,
                                                   final T t) {
    Runtime.recordVirtualRead(sortedSet);
    // headSet holds the elements strictly below t. For example, {1, 2, 3, 4}.headSet(3) is {1, 2}.
    // The view is backed by sortedSet, and adding an element outside its range throws.
    return Runtime.recordVirtualAlias(sortedSet.headSet(t), sortedSet);
  }

  public static <T> T sortedset$last(final SortedSet<T> sortedSet) {
    Runtime.recordVirtualRead(sortedSet);
    return sortedSet.last();
  }

  public static <T> SortedSet<T> sortedset$subSet(final SortedSet<T> sortedSet, final T fromElement, final T toElement) {
    Runtime.recordVirtualRead(sortedSet);
    // The range is half-open. For example, subSet(2, 4) of {1, 2, 3, 4} is {2, 3}.
    return Runtime.recordVirtualAlias(sortedSet.subSet(fromElement, toElement), sortedSet);
  }

  public static <T> SortedSet<T> sortedset$tailSet(final SortedSet<T> sortedSet, final T fromElement) {
    Runtime.recordVirtualRead(sortedSet);
    // tailSet includes fromElement itself. For example, tailSet(3) of {1, 2, 3, 4} is {3, 4}.
    return Runtime.recordVirtualAlias(sortedSet.tailSet(fromElement), sortedSet);
  }

  // ----------------------------------
  // Wrapper functions for NavigableSet
  // ----------------------------------


  public static <T> T navigableset$ceiling(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    // ceiling and floor include e itself, while higher and lower exclude it. Each returns null
    // when no such element exists.
    return navigableSet.ceiling(e);
  }

  public static <T> Iterator<T> navigableset$descendingIterator(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.descendingIterator(), navigableSet);
  }

  public static <T> NavigableSet<T> navigableset$descendingSet(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualRead(navigableSet);
    // The descending set is a reversed view of the same elements, so a write through it changes
    // navigableSet.
    return Runtime.recordVirtualAlias(navigableSet.descendingSet(), navigableSet);
  }

  public static <T> T navigableset$floor(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.floor(e);
  }

  public static <T> NavigableSet<T> navigableset$headSet(final NavigableSet<T> navigableSet, final T toElement, final boolean inclusive) {
    Runtime.recordVirtualRead(navigableSet);
    // The inclusive flag decides whether toElement is in the view. For example, headSet(3, true)
    // of {1, 2, 3, 4} is {1, 2, 3}.
    return Runtime.recordVirtualAlias(navigableSet.headSet(toElement, inclusive), navigableSet);
  }

  public static <T> T navigableset$higher(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.higher(e);
  }

  public static <T> T navigableset$lower(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.lower(e);
  }

  public static <T> T navigableset$pollFirst(final NavigableSet<T> navigableSet) {
    // pollFirst returns null on an empty set. The write is still recorded.
    Runtime.recordVirtualWrite(navigableSet);
    return navigableSet.pollFirst();
  }

  public static <T> T navigableset$pollLast(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualWrite(navigableSet);
    return navigableSet.pollLast();
  }

  public static <T> NavigableSet<T> navigableset$subSet(final NavigableSet<T> navigableSet, final T fromElement, final boolean fromInclusive, final T toElement, final boolean toInclusive) {
    Runtime.recordVirtualRead(navigableSet);
    // Each bound has its own flag. For example, subSet(1, false, 4, true) of {1, 2, 3, 4} is {2,
    // 3, 4}.
    return Runtime.recordVirtualAlias(navigableSet.subSet(fromElement, fromInclusive, toElement, toInclusive), navigableSet);
  }

  public static <T> NavigableSet<T> navigableset$tailSet(final NavigableSet<T> navigableSet, final T fromElement, final boolean inclusive) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.tailSet(fromElement, inclusive), navigableSet);
  }

  // ----------------------------------
  // Wrapper functions for TreeSet
  // ----------------------------------
  public static <T> Object treeset$clone(final TreeSet<T> set) {
    Runtime.recordVirtualRead(set);
    return set.clone();
  }

  // ----------------------------------
  // Wrapper functions for EnumSet
  // ----------------------------------
  public static <T extends Enum<T>> EnumSet<T> enumset$clone(final EnumSet<T> set) {
    Runtime.recordVirtualRead(set);
    return set.clone();
  }

  // ----------------------------------
  // Wrapper functions for HashSet
  // ----------------------------------
  public static <T extends Enum<T>> Object hashset$clone(final HashSet<T> hashSet) {
    Runtime.recordVirtualRead(hashSet);
    return hashSet.clone();
  }

  // -----------------------------
  // Wrapper functions for Map
  // -----------------------------

  public static <K, V> void map$clear(final Map<K, V> map) {
    Runtime.recordVirtualWrite(map);
    map.clear();
  }

  public static <K, V> V map$compute(Map<K, V> map, K key, BiFunction<? super K, ? super V,
          ? extends V> remappingFunction) {
    // All compute variants are recorded as writes, even when the map ends up unchanged. For
    // example, computeIfAbsent on a key that is already present leaves the map as it was.
    Runtime.recordVirtualWrite(map);
    return map.compute(key, remappingFunction);
  }

  public static <K, V> V map$computeIfAbsent(final Map<K, V> map,
                                             K key,
                                             Function<? super K, ? extends V>
                                                        mappingFunction) {
    Runtime.recordVirtualWrite(map);
    return map.computeIfAbsent(key, mappingFunction);
  }

  public static <K, V> V map$computeIfPresent(final Map<K, V> map,
                                              K key,
                                              BiFunction<? super K, ? super V,
                                                      ? extends V>
                                                      remappingFunction) {

    Runtime.recordVirtualWrite(map);
    // When key is absent, the function is not called and the map is left as it was. The write is
    // still recorded.
    return map.computeIfPresent(key, remappingFunction);
  }

  public static <K, V> boolean map$containsKey(final Map<K, V> map, final K key) {
    Runtime.recordVirtualRead(map);
    return map.containsKey(key);
  }

  public static <K, V> boolean map$containsValue(final Map<K, V> map, final V value) {
    Runtime.recordVirtualRead(map);
    return map.containsValue(value);
  }

  public static <K, V> Set<Map.Entry<K, V>> map$entrySet(final Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    // The entry set is backed by map. Removing an entry, or calling setValue on one, changes map,
    // so the set is aliased to it.
    return Runtime.recordVirtualAlias(map.entrySet(), map);
  }

  public static <K, V> boolean map$equals(final Map<K, V> map1, final Object o) {
    Runtime.recordVirtualRead(map1);
    // o is recorded as read whatever its type, because equals compares its mappings.
    Runtime.recordVirtualRead(o);
    return map1.equals(o);
  }

  public static <K, V> void map$forEach(final Map<K, V> map,
                                        final BiConsumer<? super K, ? super V> action) {
    Runtime.recordVirtualRead(map);
    // Only the map's read is recorded. Calls made inside action are not part of this record.
    map.forEach(action);
  }

  public static <K, V> V map$get(final Map<K, V> map, final K key) {
    Runtime.recordVirtualRead(map);
    return map.get(key);
  }

  public static <K, V> V map$getOrDefault(final Map<K, V> map,
                                          final K key, final V defaultValue) {
    Runtime.recordVirtualRead(map);
    return map.getOrDefault(key, defaultValue);
  }

  public static <K, V> int map$hashCode(final Map<K, V> map) {
    return map.hashCode();
  }

  public static <K, V> boolean map$isEmpty(final Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return map.isEmpty();
  }

  public static <K, V> Set<K> map$keySet(Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    // The key set is backed by map. Removing a key from it removes the mapping, so it is aliased
    // to map.
    return Runtime.recordVirtualAlias(map.keySet(), map);
  }

}
