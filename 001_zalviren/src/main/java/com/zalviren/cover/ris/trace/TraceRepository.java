/*
 * Finds which recorded trace in a repository called a given method and loads that trace's context
 * model. The constructor lists the traces, reverses the list, and keeps a window that starts at
 * the selected trace and holds at most the repository's trace limit. resolve scans that window in
 * order, reading each trace's called-method set through a cache of ten sets, and opens the first
 * trace that contains the signature. Only the most recently opened model is kept.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.TraceLoadingMessage;
import com.zalviren.cover.message.limitation.MethodNotInTraceMessage;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;

class TraceRepository implements TraceReader {
    private static final Logger logger = LogSupport.getLogger(TraceRepository.class);
    private final ClassLoader loader;
    private final TraceRoot repository;
    private final List<RecordingDirectory> traces;
    /**
     * Computes the set of called methods for a trace; the path-based constructor uses
     * computeMethods for this.
     */
    private final Function<RecordingDirectory, Set<MethodSignature>> traceLookup;
    private final Map<RecordingDirectory, Set<MethodSignature>> lookupCache;
    /**
     * currentTrace and currentSource together hold the single loaded model, and both change only
     * after a successful load.
     */
    private RecordingDirectory currentTrace;
    private SpringContextModel currentSource;

    TraceRepository(Path repositoryPath, ClassLoader loader) {
        this(openRoot(repositoryPath), loader, TraceRepository::computeMethods);
    }

    private TraceRepository(TraceRoot repository, ClassLoader loader,
                            Function<RecordingDirectory, Set<MethodSignature>> traceLookup) {
        this.repository = repository;
        this.loader = loader;
        this.traceLookup = traceLookup;
        try {
            List<RecordingDirectory> traces = this.repository.listTraces();

            // An empty listing raises FileNotFoundException, which the catch below wraps in a
            // BaseException naming the repository root.
            if (traces.isEmpty()) {
                throw new FileNotFoundException(String.format("Zero execution traces found in repository '%s'.", this.repository.getRoot()));
            }

            // Reverse the listing order before locating the selected trace
            Collections.reverse(traces);

            RecordingDirectory selectedTrace = this.repository.openSelectedTrace();
            // indexOf relies on RecordingDirectory.equals, and a selected trace that is missing
            // from the listing fails the same way as an empty one.
            int index = traces.indexOf(selectedTrace);
            if (index < 0) {
                throw new FileNotFoundException(String.format("Could not find the specified trace directory '%s'.", selectedTrace));
            }
            // The window is clamped to the list's end: with 20 traces, the selected trace at index
            // 15 and a limit of 10, endIndex 25 becomes 20, leaving the five traces at indices 15
            // to 19.
            int endIndex = index + this.repository.getTraceLimit();
            if (endIndex > traces.size()) {
                endIndex = traces.size();
            }
            // subList is a view of the reversed list, not a copy.
            this.traces = traces.subList(index, endIndex);
        } catch (IOException e) {
            throw new BaseException(new TraceLoadingMessage(repository.getRoot(), e));
        }

        // The map is insertion-ordered and computeIfAbsent hits do not reorder it, so eviction
        // removes the set that was added earliest rather than the one used least recently.
        this.lookupCache = new LinkedHashMap<RecordingDirectory, Set<MethodSignature>>() {
            @Override
            protected final boolean removeEldestEntry(Map.Entry<RecordingDirectory, Set<MethodSignature>> eldest) {
                // keep the method signatures of at most ten traces at any one time.
                return this.size() > 10;
            }
        };

        this.traces.get(0);
        this.traces.size();
    }

    /**
     * The checked IOException has to be handled in a static helper, because the delegating
     * constructor call must be the first statement and cannot sit inside a try block.
     */
    private static TraceRoot openRoot(Path repositoryPath) {
        TraceRoot repository;
        try {
            repository = new TraceRoot(repositoryPath);
        } catch (IOException e) {
            throw new BaseException(new TraceLoadingMessage(repositoryPath, e));
        }
        return repository;
    }

    @Override
    public final ClassLoader getClassLoader() {
        return this.loader;
    }

    @Override
    public final SpringContextModel resolve(MethodSignature signature) {
        for (RecordingDirectory trace : this.traces) {
            // Traces are tried in window order, so when several contain the signature, the one
            // nearest the selected trace wins.
            Set<MethodSignature> methods = this.lookupCache.computeIfAbsent(trace, this.traceLookup);
            if (methods.contains(signature)) {
                return this.openTrace(trace);
            }
        }
        this.repository.getRoot();
        // Reached only when no trace in the window called the method.
        throw new BaseException(new MethodNotInTraceMessage());
    }

    private SpringContextModel openTrace(RecordingDirectory trace) {
        // Loads only when a different trace is asked for. Asking again for the current trace
        // returns the same model. The trace becomes current only once its model has loaded.
        if (this.currentTrace == null || !this.currentTrace.equals(trace)) {
            try {
                this.currentSource = SpringContextModel.load(trace.getRoot(), this.loader);
                this.currentTrace = trace;
            } catch (IOException e) {
                throw new BaseException(new TraceLoadingMessage(trace.getRoot(), e));
            }
        }
        return this.currentSource;
    }

    /**
     * Each call opens a new TraceIndex for the trace and wraps any IOException in a BaseException
     * naming that trace's root.
     */
    private static Set<MethodSignature> computeMethods(RecordingDirectory t) {
        try {
            TraceIndex tape = new TraceIndex(t);
            return tape.calledMethods();
        } catch (IOException e) {
            throw new BaseException(new TraceLoadingMessage(t.getRoot(), e));
        }
    }
}
