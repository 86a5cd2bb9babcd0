/*
 * Builds one CachingAnalysis per classpath and method specification for InstanceCache, handing
 * each the shared AnalyzerClient and the caching flags. Each analysis answers testability and
 * factory-method queries by asking the AnalyzerClient first and keeping the answer per key in its
 * own MemoizingMap. When the client call fails with ExecutionException or InterruptedException,
 * the superclass's own lookup supplies the answer instead. Testability caching is forced on, so
 * only method caching depends on the constructor's arguments.
 */
package com.zalviren.cover.service.analyzer.bridge;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.client.AnalyzerClient;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.InstanceCache;
import com.zalviren.engine.MemoizingMap;
import com.zalviren.serial.ReportCache;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Factory creating caching analysis objects.
 */
public final class CachingAnalysisFactory extends InstanceCache {

    private final AnalyzerClient source;
    /**
     * Copied into every CachingAnalysis that createInstance builds, so it decides which path
     * testabilityMessage takes.
     */
    private final boolean cacheTestability;
    private final boolean cacheMethods;

    /**
     * Constructor to specify how to cache.
     *
     * @param source Where to collect data from.
     * @param cacheTestabilityInformation Ignored; testability information is always cached.
     * @param cacheMethodInformation Does this cache method information.
     */
    public CachingAnalysisFactory(AnalyzerClient source,
                                  boolean cacheTestabilityInformation,
                                  boolean cacheMethodInformation) {
        this.source = source;
        this.cacheTestability = true;
        this.cacheMethods = cacheMethodInformation;
    }

    @Override
    protected final ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        // Each new instance starts with empty memo maps, so answers kept for one classpath and
        // specification are never reused for another.
        return new CachingAnalysis(classpath, spec, source, cacheTestability, cacheMethods);
    }

    /**
     * An inner class, so its source and flags come from the constructor call in createInstance
     * rather than from the outer fields.
     */
    final class CachingAnalysis extends ClasspathIndexImpl {

        private final AnalyzerClient source;
        private final MemoizingMap<MethodSignature, Optional<TestabilityMessage>>
                                                    testabilityCache = new MemoizingMap<>();
        private final boolean cacheTestability;
        private final MemoizingMap<String, Set<MethodSignature>>
                                                     methodsCache = new MemoizingMap<>();
        private final boolean cacheMethods;

        public CachingAnalysis(Classpath classpath, MethodSpecification spec,
                               AnalyzerClient source,
                               boolean cacheTestability, boolean cacheMethods) {
            super(classpath, spec, ReportCache.defaultInstance.get(), true);
            this.source = source;
            this.cacheTestability = cacheTestability;
            this.cacheMethods = cacheMethods;
        }

        @Override
        public final Optional<TestabilityMessage> testabilityMessage(MethodSignature methodSig) {
            if (cacheTestability) {
                // For a signature, the lambda's result is the client's answer, or the superclass
                // lookup when the client call fails; either way the failure does not reach the
                // caller.
                return testabilityCache.getOrCompute(methodSig, sig -> {
                    try {
                        return source.findMessage(sig);
                    } catch (ExecutionException | InterruptedException e) {
                        // The local lookup reads files, so the interrupt is restored after it.
                        Optional<TestabilityMessage> local = super.testabilityMessage(sig);
                        if (e instanceof InterruptedException) {
                            // Catching InterruptedException clears the thread's interrupt flag, so
                            // it is set again here for callers further up the stack to see.
                            Thread.currentThread().interrupt();
                        }
                        return local;
                    }
                });
            } else {
                // Without caching, every call goes straight to the superclass lookup and the
                // AnalyzerClient is never asked.
                return super.testabilityMessage(methodSig);
            }
        }

        @Override
        public final Set<MethodSignature> factoryMethodsOf(String identifier) {
            if (cacheMethods) {
                // Keyed by the identifier string, so the same identifier reuses the set held in
                // the map.
                return methodsCache.getOrCompute(identifier, ( id ) -> {
                    try {
                        return source.findMethods(id);
                    } catch ( ExecutionException | InterruptedException e) {
                        // As in testabilityMessage, the local lookup runs before the interrupt
                        // flag is restored.
                        Set<MethodSignature> local = super.factoryMethodsOf(id);
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        return local;
                    }
                });
            } else {
                // With method caching off, the AnalyzerClient is never asked and each call repeats
                // the superclass lookup.
                return super.factoryMethodsOf(identifier);
            }
        }
    }
}
