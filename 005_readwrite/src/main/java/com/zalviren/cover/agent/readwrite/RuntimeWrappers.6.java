package com.zalviren.cover.agent.readwrite;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;

/**
 * Static wrappers for library methods that record virtual reads, writes and aliases on the
 * receiver before delegating to the original method.
 */
public final class RuntimeWrappers {

    /**
     * The bulk operations below all follow one rule: record a single read of the map on the
     * calling thread, then delegate. With a low enough parallelismThreshold the library may run
     * the transformer and reducer on other threads, but the record is still made once, here. An
     * empty map yields basis for the primitive reductions.
     */
    public static <K, V, U> double concurrenthashmap$reduceToDouble(
            ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleBiFunction<? super K, ? super V> transformer,
            double basis, DoubleBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongBiFunction<? super K, ? super V> transformer,
            long basis, LongBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntBiFunction<? super K, ? super V> transformer,
            int basis, IntBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachKey(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super K> action) {
        Runtime.recordVirtualRead(map);
        map.forEachKey(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachKey(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> transformer,
            Consumer<? super U> action) {
        Runtime.recordVirtualRead(map);
        map.forEachKey(parallelismThreshold, transformer, action);
    }

    /**
     * Returns null when the function returns null for every key, which is always the case for an
     * empty map.
     */
    public static <K, V, U> U concurrenthashmap$searchKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> searchFunction) {
        Runtime.recordVirtualRead(map);
        return map.searchKeys(parallelismThreshold, searchFunction);
    }

    /**
     * Returns null for an empty map.
     */
    public static <K, V> K concurrenthashmap$reduceKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, BiFunction<? super K, ? super K, ? extends K> reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceKeys(parallelismThreshold, reducer);
    }

    public static <K, V, U> U concurrenthashmap$reduceKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceKeys(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceKeysToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<? super K> transformer, double basis,
            DoubleBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceKeysToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<? super K> transformer, long basis,
            LongBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceKeysToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<? super K> transformer, int basis,
            IntBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachValue(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super V> action) {
        Runtime.recordVirtualRead(map);
        map.forEachValue(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachValue(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> transformer,
            Consumer<? super U> action) {
        Runtime.recordVirtualRead(map);
        map.forEachValue(parallelismThreshold, transformer, action);
    }

    public static <K, V, U> U concurrenthashmap$searchValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> searchFunction) {
        Runtime.recordVirtualRead(map);
        return map.searchValues(parallelismThreshold, searchFunction);
    }

    public static <K, V> V concurrenthashmap$reduceValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, BiFunction<? super V, ? super V, ? extends V> reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceValues(parallelismThreshold, reducer);
    }

    public static <K, V, U> U concurrenthashmap$reduceValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceValues(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceValuesToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<? super V> transformer, double basis,
            DoubleBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceValuesToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<? super V> transformer, long basis,
            LongBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceValuesToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<? super V> transformer, int basis,
            IntBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachEntry(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super Map.Entry<K, V>> action) {
        Runtime.recordVirtualRead(map);
        map.forEachEntry(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachEntry(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> transformer,
            Consumer<? super U> action) {
        Runtime.recordVirtualRead(map);
        map.forEachEntry(parallelismThreshold, transformer, action);
    }

    public static <K, V, U> U concurrenthashmap$searchEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> searchFunction) {
        Runtime.recordVirtualRead(map);
        return map.searchEntries(parallelismThreshold, searchFunction);
    }

    public static <K, V> Map.Entry<K, V> concurrenthashmap$reduceEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold,
            BiFunction<Map.Entry<K, V>, Map.Entry<K, V>, ? extends Map.Entry<K, V>> reducer) {
        Runtime.recordVirtualRead(map);
        // Only this entry overload aliases its result to the map, because the result is a
        // Map.Entry built from the map's keys and values. The overload below returns the
        // transformer's U and records no alias. With an empty map the result is null.
        return Runtime.recordVirtualAlias(map.reduceEntries(parallelismThreshold, reducer), map);
    }

    public static <K, V, U> U concurrenthashmap$reduceEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceEntries(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceEntriesToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<Map.Entry<K, V>> transformer, double basis,
            DoubleBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceEntriesToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceEntriesToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<Map.Entry<K, V>> transformer, long basis,
            LongBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceEntriesToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceEntriesToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<Map.Entry<K, V>> transformer, int basis,
            IntBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        return map.reduceEntriesToInt(parallelismThreshold, transformer, basis, reducer);
    }

    /**
     * No access is recorded here. This returns the map the view is backed by and does not look at
     * its contents.
     */
    public static <K, V> ConcurrentHashMap<K, V> keysetview$getMap(ConcurrentHashMap.KeySetView<K, V> view) {
        return view.getMap();
    }

    /**
     * The read is recorded on the view, not on the map behind it. getMappedValue returns null when
     * the view was not created with a default value for additions.
     */
    public static <K, V> V keysetview$getMappedValue(ConcurrentHashMap.KeySetView<K, V> view) {
        Runtime.recordVirtualRead(view);
        return view.getMappedValue();
    }

    public static <K, V> String keysetview$toString(ConcurrentHashMap.KeySetView<K, V> view) {
        Runtime.recordVirtualRead(view);
        return view.toString();
    }

    /**
     * Views returned from a ConcurrentNavigableMap are backed by it, so changes through the view
     * change the map and the other way round. That is why each result is aliased to the source
     * map. The same holds for the head, sub, tail and key-set views below.
     */
    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$descendingMap(ConcurrentNavigableMap<K, V> map) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.descendingMap(), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$headMap(ConcurrentNavigableMap<K, V> map, K toKey) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.headMap(toKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$headMap(ConcurrentNavigableMap<K, V> map, K toKey, boolean inclusive) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.headMap(toKey, inclusive), map);
    }

    public static <K, V> NavigableSet<K> ConcurrentNavigableMap$keySet(ConcurrentNavigableMap<K, V> map) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.keySet(), map);
    }

    public static <K, V> NavigableSet<K> ConcurrentNavigableMap$navigableKeySet(ConcurrentNavigableMap<K, V> map) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.navigableKeySet(), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$subMap(ConcurrentNavigableMap<K, V> map, K fromKey, K toKey) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.subMap(fromKey, toKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$subMap(ConcurrentNavigableMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.subMap(fromKey, fromInclusive, toKey, toInclusive), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$tailMap(ConcurrentNavigableMap<K, V> map, K fromKey) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.tailMap(fromKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$tailMap(ConcurrentNavigableMap<K, V> map, K fromKey, boolean inclusive) {
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.tailMap(fromKey, inclusive), map);
    }

    /**
     * The clone is recorded only as a read of the source and is not aliased to it, because
     * ConcurrentSkipListMap.clone returns a separate shallow copy. Later changes to either map do
     * not reach the other, but the keys and values themselves stay shared.
     */
    public static <K, V> ConcurrentSkipListMap<K, V> concurrentskiplistmap$clone(ConcurrentSkipListMap<K, V> map) {
        Runtime.recordVirtualRead(map);
        return map.clone();
    }

    /**
     * Every access is recorded before delegating. It is logged even when the call then blocks,
     * times out, or throws InterruptedException, or throws NullPointerException for a null
     * element.
     */
    public static <T> void blockingqueue$put(BlockingQueue<T> q, T t) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        q.put(t);
    }

    public static <T> boolean blockingqueue$offer(BlockingQueue<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.offer(t, timeout, unit);
    }

    /**
     * Removing operations (take and both poll forms) are recorded as writes, not reads, because
     * they change the queue's contents. A timed poll is still recorded as a write when it times
     * out and returns null.
     */
    public static <T> T blockingqueue$take(BlockingQueue<T> q) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.take();
    }

    public static <T> T blockingqueue$poll(BlockingQueue<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.poll(timeout, unit);
    }

    /**
     * Capacity and waiting-consumer queries record nothing, and neither does the comparator getter
     * below.
     */
    public static <T> int blockingqueue$remainingCapacity(BlockingQueue<T> q) {
        return q.remainingCapacity();
    }

    /**
     * drainTo changes both collections, so both are recorded as written before the transfer. This
     * happens even if no elements move.
     */
    public static <T> int blockingqueue$drainTo(BlockingQueue<T> q, Collection<? super T> c) {
        Runtime.recordVirtualWrite(q);
        Runtime.recordVirtualWrite(c);
        return q.drainTo(c);
    }

    /**
     * maxElements caps the transfer: with 10 queued and maxElements 3, the result is 3 and 7 stay
     * in the queue.
     */
    public static <T> int blockingqueue$drainTo(BlockingQueue<T> q, Collection<? super T> c, int maxElements) {
        Runtime.recordVirtualWrite(q);
        Runtime.recordVirtualWrite(c);
        return q.drainTo(c, maxElements);
    }

    public static <T> void blockingdeque$putFirst(BlockingDeque<T> q, T t) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        q.putFirst(t);
    }

    public static <T> void blockingdeque$putLast(BlockingDeque<T> q, T t) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        q.putLast(t);
    }

    public static <T> boolean blockingdeque$offerFirst(BlockingDeque<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.offerFirst(t, timeout, unit);
    }

    public static <T> boolean blockingdeque$offerLast(BlockingDeque<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.offerLast(t, timeout, unit);
    }

    public static <T> T blockingdeque$takeFirst(BlockingDeque<T> q) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.takeFirst();
    }

    public static <T> T blockingdeque$takeLast(BlockingDeque<T> q) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.takeLast();
    }

    public static <T> T blockingdeque$pollFirst(BlockingDeque<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.pollFirst(timeout, unit);
    }

    public static <T> T blockingdeque$pollLast(BlockingDeque<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.pollLast(timeout, unit);
    }

    public static <T> int transferqueue$getWaitingConsumerCount(TransferQueue<T> q) {
        return q.getWaitingConsumerCount();
    }

    public static <T> boolean transferqueue$hasWaitingConsumer(TransferQueue<T> q) {
        return q.hasWaitingConsumer();
    }

    public static <T> void transferqueue$transfer(TransferQueue<T> q, T t) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        q.transfer(t);
    }

    /**
     * Recorded as a write even when no consumer is waiting and the call returns false without
     * enqueuing.
     */
    public static <T> boolean transferqueue$tryTransfer(TransferQueue<T> q, T t) {
        Runtime.recordVirtualWrite(q);
        return q.tryTransfer(t);
    }

    public static <T> boolean transferqueue$tryTransfer(TransferQueue<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.tryTransfer(t, timeout, unit);
    }

    /**
     * peek does not remove, so it is the one DelayQueue call recorded as a read. It can return an
     * element whose delay has not yet expired, or null when the queue is empty.
     */
    public static <T extends Delayed> T delayqueue$peek(DelayQueue<T> q) {
        Runtime.recordVirtualRead(q);
        return q.peek();
    }

    public static <T extends Delayed> void delayqueue$put(DelayQueue<T> q, T delayed) {
        Runtime.recordVirtualWrite(q);
        q.put(delayed);
    }

    public static <T extends Delayed> boolean delayqueue$offer(DelayQueue<T> q, T o) {
        Runtime.recordVirtualWrite(q);
        return q.offer(o);
    }

    public static <T extends Delayed> T delayqueue$take(DelayQueue<T> q) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.take();
    }

    public static <T extends Delayed> boolean delayqueue$add(DelayQueue<T> q, T o) {
        Runtime.recordVirtualWrite(q);
        return q.add(o);
    }

    /**
     * DelayQueue is unbounded, so this offer never blocks and the library ignores timeout and
     * unit.
     */
    public static <T extends Delayed> boolean delayqueue$offer(DelayQueue<T> q, T o, long timeout, TimeUnit unit) {
        Runtime.recordVirtualWrite(q);
        return q.offer(o, timeout, unit);
    }

    public static <T extends Delayed> T delayqueue$poll(DelayQueue<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        Runtime.recordVirtualWrite(q);
        return q.poll(timeout, unit);
    }

    /**
     * Returns null when no element's delay has expired, yet it is still recorded as a write.
     */
    public static <T extends Delayed> T delayqueue$poll(DelayQueue<T> q) {
        Runtime.recordVirtualWrite(q);
        return q.poll();
    }

    public static <T> Comparator<? super T> priorityblockingqueue$comparator(PriorityBlockingQueue<T> q) {
        return q.comparator();
    }

    /**
     * Recorded as a write whatever the outcome: a failed compare leaves the value unchanged but is
     * still logged. The same applies to weakCompareAndSet below, which may also fail spuriously.
     */
    public static boolean atomicboolean$compareAndSet(AtomicBoolean b, boolean expect, boolean update) {
        Runtime.recordVirtualWrite(b);
        return b.compareAndSet(expect, update);
    }

    public static boolean atomicboolean$get(AtomicBoolean b) {
        Runtime.recordVirtualRead(b);
        return b.get();
    }

    public static boolean atomicboolean$getAndSet(AtomicBoolean b, boolean newValue) {
        Runtime.recordVirtualWrite(b);
        return b.getAndSet(newValue);
    }

    public static void atomicboolean$lazySet(AtomicBoolean b, boolean newValue) {
        Runtime.recordVirtualWrite(b);
        b.lazySet(newValue);
    }

    public static void atomicboolean$set(AtomicBoolean b, boolean newValue) {
        Runtime.recordVirtualWrite(b);
        b.set(newValue);
    }

    public static String atomicboolean$toString(AtomicBoolean b) {
        Runtime.recordVirtualRead(b);
        return b.toString();
    }

    public static boolean atomicboolean$weakCompareAndSet(AtomicBoolean b, boolean expect, boolean update) {
        Runtime.recordVirtualWrite(b);
        return b.weakCompareAndSet(expect, update);
    }

    /**
     * Under contention the accumulator may be applied more than once, so it should have no side
     * effects. The write is recorded once per call.
     */
    public static int atomicinteger$accumulateAndGet(AtomicInteger i, int x, IntBinaryOperator accumulatorFunction) {
        Runtime.recordVirtualWrite(i);
        return i.accumulateAndGet(x, accumulatorFunction);
    }

    /**
     * Overflow wraps: with Integer.MAX_VALUE held, addAndGet(1) stores and returns
     * Integer.MIN_VALUE.
     */
    public static int atomicinteger$addAndGet(AtomicInteger i, int delta) {
        Runtime.recordVirtualWrite(i);
        return i.addAndGet(delta);
    }

    public static boolean atomicinteger$compareAndSet(AtomicInteger i, int expect, int update) {
        Runtime.recordVirtualWrite(i);
        return i.compareAndSet(expect, update);
    }

    /**
     * Returns the new value, so from 5 this returns 4. getAndDecrement below returns the old value
     * 5 and leaves 4.
     */
    public static int atomicinteger$decrementAndGet(AtomicInteger i) {
        Runtime.recordVirtualWrite(i);
        return i.decrementAndGet();
    }

    /**
     * Numeric conversions read the current value once and are recorded as reads, like get.
     */
    public static double atomicinteger$doubleValue(AtomicInteger i) {
        Runtime.recordVirtualRead(i);
        return i.doubleValue();
    }

    public static float atomicinteger$floatValue(AtomicInteger i) {
        Runtime.recordVirtualRead(i);
        return i.floatValue();
    }

    public static int atomicinteger$get(AtomicInteger i) {
        Runtime.recordVirtualRead(i);
        return i.get();
    }

    public static int atomicinteger$getAndAccumulate(AtomicInteger i, int x, IntBinaryOperator accumulatorFunction) {
        Runtime.recordVirtualWrite(i);
        return i.getAndAccumulate(x, accumulatorFunction);
    }

    public static int atomicinteger$getAndAdd(AtomicInteger i, int delta) {
        Runtime.recordVirtualWrite(i);
        return i.getAndAdd(delta);
    }

    public static int atomicinteger$getAndDecrement(AtomicInteger i) {
        Runtime.recordVirtualWrite(i);
        return i.getAndDecrement();
    }
}
