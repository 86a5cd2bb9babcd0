package com.zalviren.callgraph;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.cover.commons.graph.TopologicalSorter;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.serial.ReportCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.time.StopWatch;

/**
 * A class that constructs the callee graph for a given class. Implement the {@link Listener}
 * interface to receive callbacks about the MethodInformation of each called class. Register
 * listeners by calling {@link #addListener(Listener)}. To build the callee graph, call {@link
 * #walk(String)} for each class of interest in a report.
 *
 * <p>This class internally maintains a visited set to ensure it never processes the same class more
 * than once (and to prevent infinite recursion for classes that contain reference loops). It also
 * includes an internal "stack" that the items to visit are added to. Eventually though, every entry
 * added will be processed and popped off: if it is a parent of a class that needs to be walked,
 * then that class name is added to the list to process. Otherwise, if all parents of a class have
 * already been walked, then the walker will notify its listeners to let them process that type.
 *
 */
public class CallGraphWalker implements ReleasableCloseable {
    private final ReportCache context;
    private final Function<String, ClassInformation> cacheLookup;
    private final BiConsumer<String, ClassInformation> cacheStore;
    private final Function<String, ClassInformation> loader;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Holds classes whose listeners have been notified, plus those seeded from the context. Calls
     * to them are never expanded again.
     */
    private final Set<String> visited = new LinkedHashSet<>();

    static {
        LogSupport.getLogger(CallGraphWalker.class);
    }

    /** An interface for classes interested in notifications about information about callees. */
    public interface Listener {
        /**
         * Called per method of a resolved class. Callees holds only called methods whose class is
         * cached and which that class lists.
         */
        void onResolved(
                MethodSignature calledMethod,
                MethodInformation calledMethodInfo,
                Map<MethodSignature, MethodInformation> callees);
    }

    /**
     * Create a walker. The classes already present in the given context count as visited.
     *
     * @param context the caching context
     * @param cacheLookup a function to use to locate cached class information
     * @param cacheStore a consumer to store new computed class information in a cache
     * @param loader a loading function to build class information if it is not cached
     */
    public CallGraphWalker(
            ReportCache context,
            Function<String, ClassInformation> cacheLookup,
            BiConsumer<String, ClassInformation> cacheStore,
            Function<String, ClassInformation> loader) {
        this.context = context;
        this.cacheLookup = cacheLookup;
        this.cacheStore = cacheStore;
        this.loader = loader;
        // Seeding here means classes already in the context are never walked.
        seedVisited();
    }

    @Override
    public int releaseAll() {
        // Returns the size before clearing, then reseeds, so context classes stay visited after a
        // release.
        int size = visited.size();
        visited.clear();
        seedVisited();
        return size;
    }

    public final void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Walk the callee graph for a given (top-level) class. Note that this method must not be called
     * before all listeners that it uses have been added to the callgraph walker through calls to
     * {@link #addListener(Listener)}.
     *
     * @param topType the top level type to process
     */
    public final void walk(String topType) {
        WatchdogTimer.stop();
        final StopWatch totalTime = StopWatch.createStarted();
        final StopWatch resolveTime = StopWatch.createStarted();
        resolveTime.suspend();
        final StopWatch handleTime = StopWatch.createStarted();
        handleTime.suspend();
        int maxQueueSize = 0;
        int itemsProcessed = 0;
        final Map<String, Set<String>> graph = new LinkedHashMap<>();
        // The head of this list is always the type handled next. expandOnce may replace the whole
        // list with a sort of the graph.
        final List<String> work = new LinkedList<>();
        work.add(topType);

        while (!work.isEmpty()) {
            if (work.size() % 100 == 0 && work.size() != itemsProcessed) {
                itemsProcessed = work.size();
            }
            String type = work.iterator().next();
            // Loads and caches the type and all its ancestors before its calls are examined.
            ClassInformation typeInfo = resolveClosure(type);
            resolveTime.resume();
            boolean deferred = expandOnce(type, typeInfo, work, visited, graph);
            resolveTime.suspend();
            // Listeners are notified only for a type that is not deferred, and only after it is
            // marked visited.
            if (!deferred) {
                work.remove(type);
                resolveTime.resume();
                markResolved(type, visited, graph);
                resolveTime.suspend();
                handleTime.resume();
                notifyListeners(type, typeInfo);
                handleTime.suspend();
            }
            maxQueueSize = Integer.max(maxQueueSize, work.size());
        }
        totalTime.stop();
        resolveTime.stop();
        handleTime.stop();
    }

    /**
     * Adds the not yet visited classes called by the given type to the graph and re-sorts the work
     * list. Returns true if the type has to wait for newly added classes.
     */
    private static boolean expandOnce(
            String type,
            ClassInformation typeInfo,
            List<String> work,
            Set<String> visited,
            Map<String, Set<String>> graph) {
        Set<String> calledClasses =
                typeInfo.methods.values().stream()
                        .flatMap(m -> m.calledMethods.stream().map(mi -> mi.className))
                        .collect(CollectorUtils.toSet());
        // Self-calls and calls to visited classes cannot hold a type back.
        calledClasses.remove(type);
        calledClasses.removeAll(visited);
        // Nothing left to wait for: the type is the list head, so it is removed and resolved at
        // once.
        if (calledClasses.isEmpty()) {
            work.remove(0);
            return false;
        }
        // Replaces any earlier dependency set of the type with only its currently unvisited
        // callees.
        graph.put(type, calledClasses);
        for (String dep : calledClasses) {
            // Each callee gets a node, empty until it is expanded itself, so the sorter sees every
            // vertex.
            if (!graph.containsKey(dep)) {
                graph.put(dep, Collections.emptySet());
            }
        }
        // Size before the rebuild. Growth afterwards means new classes joined the list.
        int workSize = work.size();
        work.clear();
        work.addAll(new TopologicalSorter(graph).sort());
        boolean changedOrder = !type.equals(work.get(0));
        // Deferred only when the type lost the head position and the list grew.
        return changedOrder && workSize < work.size();
    }

    /** Marks the type as visited and removes it from the graph and from all dependency sets. */
    private static void markResolved(
            String type, Set<String> visited, Map<String, Set<String>> graph) {
        // Dropping the type from every dependency set stops it from holding back its dependents on
        // the next sort.
        visited.add(type);
        graph.remove(type);
        for (Set<String> typeDeps : graph.values()) {
            typeDeps.remove(type);
        }
    }

    private void notifyListeners(String type, ClassInformation typeInfo) {
        Map<MethodSignature, Map<MethodSignature, MethodInformation>> calledMethods =
                new LinkedHashMap<>();
        for (Map.Entry<NameAndDescriptor, MethodInformation> entry : typeInfo.methods.entrySet()) {
            // Callees whose class is not cached, or whose class lacks the method, are left out.
            Map<MethodSignature, MethodInformation> mis =
                    entry
                            .getValue()
                            .calledMethods
                            .stream()
                            .filter(m -> cacheLookup.apply(m.className) != null)
                            .filter(
                                    m ->
                                            cacheLookup.apply(m.className).methods.get(
                                                            m.toNameAndDescriptor())
                                                    != null)
                            .collect(
                                    CollectorUtils.toMap(
                                            m -> m,
                                            m ->
                                                    cacheLookup
                                                            .apply(m.className)
                                                            .methods
                                                            .get(m.toNameAndDescriptor())));
            // Keyed by the method rebound to this type's class name, so the sort and the callbacks
            // use full signatures.
            calledMethods.put(entry.getKey().withClassName(type), mis);
        }
        Map<MethodSignature, Set<MethodSignature>> forSorting =
                calledMethods
                        .entrySet()
                        .stream()
                        .collect(
                                CollectorUtils.toMap(
                                        Map.Entry::getKey, (e) -> e.getValue().keySet()));
        // Methods are reported in the sorter's order over this class's call edges, and listeners
        // in registration order.
        for (MethodSignature id : new TopologicalSorter<>(forSorting).sort()) {
            for (Listener listener : listeners) {
                listener.onResolved(id, typeInfo.methods.get(id.toNameAndDescriptor()), calledMethods.get(id));
            }
        }
    }

    /**
     * On a cache hit the stored info is returned and ancestors are not checked. On a miss the type
     * and every uncached ancestor are loaded and stored.
     */
    private ClassInformation resolveClosure(final String type) {
        ClassInformation knownItem = cacheLookup.apply(type);
        if (knownItem == null) {
            knownItem = loader.apply(type);
            Deque<String> order = new LinkedList<>();
            order.addFirst(type);
            Map<String, ClassInformation> temps = new LinkedHashMap<>();
            temps.put(type, knownItem);
            // pop takes from the head while addAll appends, so ancestors are visited
            // breadth-first.
            Deque<String> parentsToResolve = new ArrayDeque<>(knownItem.parents);
            while (!parentsToResolve.isEmpty()) {
                String parent = parentsToResolve.pop();
                // Each ancestor goes in front of those found earlier, so the type itself ends up
                // last.
                order.addFirst(parent);
                // Checking temps first means an ancestor reached by two paths is loaded only once.
                ClassInformation parentInfo = temps.get(parent);
                if (parentInfo == null) {
                    parentInfo = cacheLookup.apply(parent);
                }
                if (parentInfo == null) {
                    parentInfo = loader.apply(parent);
                    temps.put(parent, parentInfo);
                }
                parentsToResolve.addAll(parentInfo.parents);
            }
            // distinct keeps the first occurrence, which is the latest visit of a repeated
            // ancestor.
            order.stream()
                    .distinct()
                    // Only store the elements that were loaded here rather than fetched
                    // from the cache
                    .filter(temps::containsKey)
                    .forEach(name -> cacheStore.accept(name, temps.get(name)));
        }
        return knownItem;
    }

    /**
     * Seed the walker with its initial set of processed classes, based on the initial progress.
     */
    private void seedVisited() {
        // Everything that comes already resolved, can be considered as "visited":
        // we should never try and walk it again.
        visited.addAll(context.getEntries().keySet());
    }
}
