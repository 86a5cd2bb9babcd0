/*
 * Generates one test per method group by asking a remote AI service, using a FuzzSession to
 * enumerate targets and to supply the index reader, the configuration and the user class loader.
 * analyze fuzzes the methods under the temporarily relaxed sandbox policy and wraps the results in
 * RemoteAiIterator. Each tryAdvance takes the next result's target, builds and sends a request,
 * and converts the response into a single TestCase. Any exception inside that exchange is handed
 * to the consumer as an ErrorResult instead of being thrown, so iteration continues with the next
 * target.
 */
package com.zalviren.cover.analysis.dummy;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.openai.OpenAiClient;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;
import com.zalviren.cover.sandbox.execution.TemporarilyRelaxPolicy;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.typeresolve.TypeResolver;
import com.zalviren.tir.types.Bound;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Generate tests using the remote AI service.
 */
public class RemoteAiAnalyzer implements AnalysisEngine {

    private final RemoteAiClient remoteClient = new OpenAiClient();
    private final FuzzSession generator;
    /**
     * Built once from the session's index reader and configuration, then passed to every
     * buildRequest call.
     */
    private final SourceIndex requestBuilder;

    static {
        LogSupport.getLogger(RemoteAiAnalyzer.class);
    }

    public RemoteAiAnalyzer(Configuration configuration) {
        generator = FuzzSession.create(configuration, "");
        // requestBuilder reads from generator, so generator must be assigned first.
        requestBuilder = new SourceIndex(generator.getIndexReader(), configuration);
    }

    @Override
    public final ResultSpliterator analyze(MethodsUnderTest methodsUnderTest) {
        UserCodeSecurityManager.INSTANCE.getPolicy()
            .configure(generator.getSettings().getConfiguration());
        List<FuzzResult> scenarios;
        try (TemporarilyRelaxPolicy ignored =
                     new TemporarilyRelaxPolicy(generator.isSandboxDisabled())) {
            // The iterator later uses only the target of each fuzz result.
            scenarios = generator.fuzz(methodsUnderTest.methods);
        }
        return new RemoteAiIterator(scenarios.iterator());
    }

    @Override
    public void close() {
        generator.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    final class RemoteAiIterator extends ResultSpliterator {
        private final Iterator<FuzzResult> scenarios;

        RemoteAiIterator(Iterator<FuzzResult> scenarios) {
            this.scenarios = scenarios;
        }

        @Override
        public final boolean tryAdvance(Consumer<? super AnalysisResult> action) {
            if (!scenarios.hasNext()) {
                return false;
            }
            WatchdogTimer.stop();
            // The target is taken before the try so the catch blocks can attribute an error to it;
            // a failure in scenarios.next itself is not caught.
            MethodGroup target = scenarios.next().getTarget();
            try {
                // Construct the remote AI request:
                RemoteAiRequest request = remoteClient
                    .buildRequest(target, generator.getSettings().getConfiguration(),
                        generator.getIndexReader(), requestBuilder);
                // Then invoke the remote service.
                RemoteAiResponse response = remoteClient.send(request);
                // The class under test comes from the user class loader (below); a type variable
                // that no argument binds is known by its first bound.
                TypeResolver typeResolver = new TypeResolver() {
                    @Override
                    public Bound resolveVariable(TypeVariable<?> variable, Set<Type> visited) {
                        // getBounds always returns at least one entry, Object when none is
                        // declared, so index 0 exists; for example, T extends Number &
                        // Comparable<T> resolves through Number.
                        return resolve(variable.getBounds()[0], visited);
                    }
                };
                TestCase testCase = remoteClient
                    .convertResponse(generator.getSettings().getConfiguration(),
                        generator.getIndexReader(),
                        new ClassLoaderProvider(generator.getUserClassLoader()), typeResolver, target,
                        response);
                // The consumer gets a result with exactly one test case, a fresh ExecutionSummary
                // and no messages.
                action.accept(new AnalysisResult.SuccessResult(target, new ExecutionSummary(),
                        Collections.singletonList(testCase), Collections.emptyList()));
            } catch (BaseException ex) {
                // A BaseException keeps its own message, while any other exception is wrapped in
                // UnexpectedMessage; in both cases tryAdvance still returns true.
                action.accept(new AnalysisResult.ErrorResult(target, new ExecutionSummary(),
                        ex.getBaseMessage(), Collections.emptyList()));
            } catch (Exception ex) {
                action.accept(new AnalysisResult.ErrorResult(target, new ExecutionSummary(),
                        new UnexpectedMessage("Remote AI request failed", ex),
                        Collections.emptyList()));
            }
            return true;
        }

        @Override
        public final void close() {
            // intentional no-op
        }
    }
}
