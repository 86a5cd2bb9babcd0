/*
 * Opens a trace directory as a TraceSource, which resolves members and exposes the class loader it
 * uses.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.TraceLoadingMessage;
import com.zalviren.cover.ris.runtime.store.TraceRepository;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;

public interface TraceSource {
    Logger LOG = LogConfig.getLoggerFor(TraceSource.class);
    NullValue findMember(Member member);

    /**
     * A non-empty repository at traceRoot is read by TraceRuntimeResolver, anything else by
     * TraceFileSource. A BaseException is logged at debug level and rethrown unchanged. An
     * IOException is wrapped in a BaseException carrying a TraceLoadingMessage.
     */
    static TraceSource open(Path traceRoot, ClassLoader clazzLoader) {
        try {
            if (TraceRepository.isNonEmptyRepository(traceRoot)) {
                return new TraceRuntimeResolver(traceRoot, clazzLoader);
            }
            return new TraceFileSource(traceRoot, clazzLoader);
        } catch (BaseException e) {
            LOG.debug("", e);
            throw e;
        } catch (IOException e) {
            LOG.debug("Failed loading trace", e);
            throw new BaseException(new TraceLoadingMessage(traceRoot, e));
        }
    }

    ClassLoader getClassLoader();
}
