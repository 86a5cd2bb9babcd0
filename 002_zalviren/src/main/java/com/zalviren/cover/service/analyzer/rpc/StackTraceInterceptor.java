/*
 * Wraps every server call. When a call closes with an UNKNOWN status that has no description but
 * has a cause, the client receives the cause's message and printed stack trace as the description.
 * Every other status, and every response message, passes through unchanged.
 */
package com.zalviren.cover.service.analyzer.rpc;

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
  public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    return next.startCall(
        new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {

          @Override
          public final void sendMessage(RespT message) {
            super.sendMessage(message);
          }

          @Override
          public final void close(Status status, Metadata trailers) {
            // Only this undescribed case is rewritten, so any status that already has a
            // description keeps it.
            if (status.getCode() == Status.Code.UNKNOWN
                && status.getDescription() == null
                && status.getCause() != null) {
              final Throwable cause = status.getCause();
              final StringWriter writer = new StringWriter();
              cause.printStackTrace(new PrintWriter(writer));
              // augmentDescription appends the trace on a new line after the cause's message.
              status =
                  Status.UNKNOWN
                      .withDescription(cause.getMessage())
                      .augmentDescription(writer.toString());
            }
            super.close(status, trailers);
          }
        },
        headers);
  }
}
