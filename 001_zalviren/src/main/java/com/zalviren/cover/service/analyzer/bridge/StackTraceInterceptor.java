/*
 * Every server call is wrapped here. When a call closes with UNKNOWN status that carries a cause
 * but no description, the status is rewritten to hold the cause's message and printed stack trace,
 * so the client can see them. Every other status passes through unchanged.
 */
package com.zalviren.cover.service.analyzer.bridge;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceInterceptor implements ServerInterceptor {
    @Override
    public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
            @Override
            public final void sendMessage(RespT message) {
                super.sendMessage(message);
            }

            @Override
            public final void close(Status status, Metadata trailers) {
                // Only an UNKNOWN status with a cause and no description is rewritten. A status
                // that already has a description, or has no cause, keeps its text.
                if (status.getCode() == Status.Code.UNKNOWN && status.getDescription() == null && status.getCause() != null) {
                    Throwable exception = status.getCause();
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    // The new description is the exception message followed by the full printed
                    // stack trace. The rebuilt status starts from Status.UNKNOWN, so it does not
                    // carry the cause object.
                    status = Status.UNKNOWN.withDescription(exception.getMessage()).augmentDescription(errors.toString());
                }

                super.close(status, trailers);
            }
        }, headers);
    }
}
