/*
 * Finds which selected trace executed a given member and returns a runtime opened on that trace.
 * The repository's selected traces are read once at construction. findMember scans them in list
 * order, builds each trace's executed-method set on demand, caches it in a size-bounded map, and
 * returns the runtime of the first trace that contains the member. Only one runtime is held at a
 * time, and it is replaced whenever a lookup lands in a different trace. I/O failures while
 * opening the repository, listing traces, indexing a trace or opening its runtime all surface as
 * BaseException with a trace-loading message.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.TraceLoadingMessage;
import com.zalviren.cover.message.limitation.MethodNotInTraceMessage;
import com.zalviren.cover.ris.runtime.store.Trace;
import com.zalviren.cover.ris.runtime.store.TraceRepository;
import com.zalviren.cover.ris.trace.print.TraceIndex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;

class TraceRuntimeResolver implements TraceSource {
    private static final Logger LOG = LogConfig.getLoggerFor(TraceRuntimeResolver.class);
    private final ClassLoader classLoader;
    private final TraceRepository repository;
    private final List<Trace> selectedTraces;
    private Trace currentTrace;
    private NullValue currentRuntime;
    /**
     * Maps a trace to the set of members it executed. The public constructor passes
     * computeMethods, while the private one accepts any function so that indexing can be replaced.
     */
    private final Function<Trace, Set<Member>> methodsByTrace;
    private final Map<Trace, Set<Member>> methodCache;

    TraceRuntimeResolver(Path rootDir, ClassLoader classLoader) {
        this(openRepository(rootDir), classLoader, TraceRuntimeResolver::computeMethods);
    }

    @VisibleForTesting
    private TraceRuntimeResolver(TraceRepository repository, ClassLoader classLoader, Function<Trace, Set<Member>> methodsByTrace) {
        this.repository = repository;
        this.classLoader = classLoader;
        this.methodsByTrace = methodsByTrace;
        try {
            this.selectedTraces = repository.getSelectedTraces();
        } catch (IOException ex) {
            throw new BaseException(new TraceLoadingMessage(repository.getRootDirectory(), ex));
        }
        // Keeps only the most recently inserted traces
        methodCache = new LinkedHashMap<Trace, Set<Member>>() {
            @Override
            protected final boolean removeEldestEntry(final Map.Entry eldest) {
                // Eviction is checked after each insertion, so the map holds at most 10 traces.
                // Because the map keeps insertion order, the trace indexed longest ago is removed
                // first, even if it was looked up recently.
                if (size() > 10) { return true; }
                return false;
            }
        };
        selectedTraces.get(0);
        selectedTraces.size();
    }

    private static TraceRepository openRepository(Path rootDir) {
        try {
            return new TraceRepository(rootDir);
        } catch (IOException ex) {
            throw new BaseException(new TraceLoadingMessage(rootDir, ex));
        }
    }

    @Override
    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final NullValue findMember(Member needle) {
        for (Trace trace : selectedTraces) {
            // computeIfAbsent indexes a trace only on its first lookup, or again after that trace
            // has been evicted.
            final Set<Member> methods = methodCache.computeIfAbsent(trace, methodsByTrace);
            if (methods.contains(needle)) {
                // When several traces executed the same member, the one earliest in the selected
                // list wins.
                return loadRuntime(trace);
            }
        }
        repository.getRootDirectory();
        // Reached only when none of the selected traces executed the member.
        throw new BaseException(new MethodNotInTraceMessage());
    }

    private NullValue loadRuntime(Trace trace) {
        // Lookups that land in the same trace as the previous one reuse the open runtime instead
        // of reopening it. The trace becomes current only once its runtime has opened.
        if (currentTrace == null || !currentTrace.equals(trace)) {
            try {
                currentRuntime = NullValue.open(trace.getPath(), classLoader);
                currentTrace = trace;
            } catch (IOException ex) {
                throw new BaseException(new TraceLoadingMessage(trace.getPath(), ex));
            }
        }
        return currentRuntime;
    }

    /**
     * Builds a trace index and reads its executed methods. An IOException becomes a BaseException
     * naming the trace path.
     */
    private static Set<Member> computeMethods(Trace trace) {
        try {
            final Set<Member> methods = new TraceIndex(trace).executedMethods();
            return methods;
        } catch (IOException ex) {
            throw new BaseException(new TraceLoadingMessage(trace.getPath(), ex));
        }
    }
}
