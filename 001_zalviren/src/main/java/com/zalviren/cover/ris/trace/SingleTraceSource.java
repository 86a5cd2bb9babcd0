/*
 * Loads one trace when constructed and answers every resolve call with that model, whatever
 * signature is asked for.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.TraceLoadingMessage;

import java.io.IOException;
import java.nio.file.Path;

public final class SingleTraceSource implements TraceReader {
    private final ClassLoader loader;
    private final SpringContextModel source;

    public SingleTraceSource(Path trace, ClassLoader loader) {
        this.loader = loader;
        try {
            this.source = SpringContextModel.load(trace, loader);
        } catch (IOException e) {
            // A load failure is wrapped in a BaseException carrying the trace path, so
            // construction fails rather than leaving the model unset.
            throw new BaseException(new TraceLoadingMessage(trace, e));
        }
    }

    @Override
    public final SpringContextModel resolve(MethodSignature key) {
        return this.source;
    }

    @Override
    public final ClassLoader getClassLoader() {
        return this.loader;
    }
}
