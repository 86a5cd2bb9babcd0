/*
 * Delegates analysis to an AnalyzerService and streams back its results. The constructor
 * configures the service once with the class name, the advice path and the current log level.
 * analyze opens one analysis request per call. The returned AnalyzerIterator pulls results for
 * that request id one at a time and parses each with AnalysisResultParser, until an unresolved
 * result ends the stream. Closing the iterator closes the request, and closing the analyzer shuts
 * down its executor.
 */
package com.zalviren.cover.analysis.dummy;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.AnalysisServiceConnectionMessage;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ServiceAnalyzer implements AnalysisEngine {
    private static final Logger logger = LogSupport.getLogger(ServiceAnalyzer.class);

    private final AnalyzerService analyzerService;

    private final Supplier<ClassLoader> classLoaderSupplier;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public ServiceAnalyzer(Configuration configuration,
                           String adviceFilepath,
                           @Nullable String className,
                           AnalyzerService analyzerService,
                           Supplier<ClassLoader> supplier) {
        this.analyzerService = analyzerService;
        this.classLoaderSupplier = supplier;
        // Pass the settings, including the current log level, to the analyzer service.
        AnnotationFinder af = new AnnotationFinder(configuration);
        af.overrideValue = className;
        af.tag = adviceFilepath;
        LogLevel logLevel = LogSupport.getCurrentLevel();
        // When there is no current level, the name of TRACE is sent instead.
        af.label = logLevel != null ? logLevel.name() : LogLevel.TRACE.name();
        this.analyzerService.configure(af);
    }

    @Override
    public final ResultSpliterator analyze(MethodsUnderTest methodsUnderTest) {
        try {
            // The request is opened inside the iterator's constructor, so a connection failure
            // surfaces here; any exception, including a BaseException, is rewrapped with
            // AnalysisServiceConnectionMessage.
            return new AnalyzerIterator(methodsUnderTest);
        } catch (Exception ex) {
            throw new BaseException(new AnalysisServiceConnectionMessage(ex));
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    final class AnalyzerIterator extends ResultSpliterator {
        /**
         * Identifies this iterator's request in every nextAnalysisResult call and in
         * closeAnalysisRequest.
         */
        private final int analyzerId;

        public AnalyzerIterator(MethodsUnderTest methodsUnderTest) {
            this.analyzerId =
                    analyzerService.newAnalysisRequest(methodsUnderTest.methods);
        }

        @Override
        public final boolean tryAdvance(Consumer<? super AnalysisResult> action) {
            try {
                Candidates analyzerResult = analyzerService.nextAnalysisResult(analyzerId);
                assert analyzerResult != null : "Analyzer result expected to be non-null";
                Optional<AnalysisResult> analysisResult =
                        AnalysisResultParser.parseResult(classLoaderSupplier, analyzerResult);
                // An empty Optional means the service returned an unresolved result, which ends
                // the iteration.
                if (!analysisResult.isPresent()) {
                    return false;
                }
                action.accept(analysisResult.get());
                return true;
            } catch (BaseException be) {
                throw be;
            } catch (Exception ex) {
                if (ex instanceof AnalyzerServiceException) {
                    throw (AnalyzerServiceException) ex;
                }
                throw new AnalyzerServiceException(
                    "Getting next analysis result failed due to exception", ex);

            }
        }

        @Override
        public final void close() {
            // Exceptions from the service are swallowed, so close completes without throwing even
            // when releasing the request fails.
            try {
                analyzerService.closeAnalysisRequest(analyzerId);
            } catch (Exception ex) {
                // Failures on closing the request are ignored.
            }
        }
    }

}
