package com.zalviren.cover.logging;

import ch.qos.logback.classic.net.LoggingEventPreSerializationTransformer;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.PreSerializationTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/** Serializes log events and forwards them to a service on a background thread. */
public class RemoteLogAppender extends UnsynchronizedAppenderBase {

  /**
   * All state here is static, so every instance shares one queue, one dispatcher and one service.
   */
  private static final PreSerializationTransformer<ILoggingEvent> serializer =
      new LoggingEventPreSerializationTransformer();
  private static CompletableFuture<ByteSink> serviceFuture = new CompletableFuture<>();
  /**
   * The queue holds at most 1000 events. Until attachService is called the dispatcher takes
   * nothing, so the 1001st append blocks the logging thread.
   */
  private static final BlockingQueue<byte[]> pendingQueue = new LinkedBlockingQueue<>(1000);
  private static Thread dispatcher = new Dispatcher();
  @Nullable private static String servicePrefix;

  public RemoteLogAppender() {
    // Later instances, as a logging reconfiguration makes, share the dispatcher started by the
    // first, since Thread.start throws on a second call.
    if (dispatcher.getState() == Thread.State.NEW) {
      dispatcher.start();
    }
  }

  /**
   * Completing the future releases the dispatcher. Later calls do not replace the service, because
   * a completed future ignores complete, but they do overwrite the prefix.
   */
  public static void attachService(ByteSink service, String instrumentationsId) {
    serviceFuture.complete(service);
    servicePrefix = instrumentationsId + "-service:";
  }

  @Nullable
  private static byte[] serialize(ILoggingEvent event) {
    // Copy the event into a logback LoggingEvent so that it can be serialized.
    LoggingEvent serializationReadyEvent = new LoggingEvent();
    serializationReadyEvent.setLoggerName(event.getLoggerName());
    serializationReadyEvent.setLoggerContextRemoteView(event.getLoggerContextVO());
    // The prefix is read when the event is serialized, not when attachService runs.
    serializationReadyEvent.setThreadName(servicePrefix + event.getThreadName());
    serializationReadyEvent.setLevel(event.getLevel());
    serializationReadyEvent.setMessage(event.getMessage());
    // arguments are converted to strings, as they may not be serializable
    serializationReadyEvent.setArgumentArray(stringifyArguments(event.getArgumentArray()));
    serializationReadyEvent.setMarker(event.getMarker());
    serializationReadyEvent.setMDCPropertyMap(event.getMDCPropertyMap());
    serializationReadyEvent.setTimeStamp(event.getTimeStamp());
    serializationReadyEvent.setThrowableProxy((ThrowableProxy) event.getThrowableProxy());
    // Caller data is copied only if already computed, so serializing never triggers the stack walk
    // needed to compute it.
    if (event.hasCallerData()) {
      serializationReadyEvent.setCallerData(event.getCallerData());
    }

    // Turns the event into logback's serializable value form. Non-serializable pieces would
    // otherwise make writeObject fail.
    Serializable bundle = serializer.transform(serializationReadyEvent);

    // The service expects a byte array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
      oos.writeObject(bundle);
    } catch (IOException e) {
      // serialization failed, drop the event.
      return null;
    }

    return baos.toByteArray();
  }

  /** Converts the arguments to strings so that they can be serialized. */
  @Nullable
  private static String[] stringifyArguments(@Nullable Object[] arguments) {
    if (arguments == null) {
      return null;
    }
    String[] argumentsAsStrings = new String[arguments.length];
    for (int i = 0; i < argumentsAsStrings.length; i++) {
      try {
        // Null elements become the text "null" rather than a null entry.
        argumentsAsStrings[i] = arguments[i] == null ? "null" : arguments[i].toString();
      } catch (Exception e) {
        // toString may throw
        argumentsAsStrings[i] = "[FAILED toString()]";
      }
    }
    return argumentsAsStrings;
  }

  @Override
  protected void append(@Nullable Object event) {
    ILoggingEvent logEvent = (ILoggingEvent) event;
    if (logEvent == null) {
      return;
    }

    byte[] serialized = serialize(logEvent);
    // A null result means serialization failed, and the event is silently dropped.
    if (serialized != null) {
      try {
        // Blocks while the queue is full.
        pendingQueue.put(serialized);
      } catch (InterruptedException e) {
        // interrupted, the event is dropped.
      }
    }
  }

  /**
   * This is started from the appender constructor and never stopped from shown code except by
   * interruption.
   */
  static final class Dispatcher extends Thread {
    public Dispatcher() {
      setName("Service log dispatcher");
      // A daemon, so waiting for a sink or for events does not keep the JVM from exiting.
      setDaemon(true);
    }

    @Override
    public final void run() {
      ByteSink service;
      try {
        // Blocks until attachService. An interruption here ends the thread and leaves any queued
        // events unsent.
        service = serviceFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        return;
      }

      // Once interrupted, the thread drains the queue. It exits after 500 ms pass with no new
      // message, so messages queued during the drain still go out.
      boolean closing = false;
      while (true) {
        try {
          byte[] message;
          if (closing) {
            // after an interruption, send what is left and stop once the queue stays empty
            message = pendingQueue.poll(500, TimeUnit.MILLISECONDS);
            if (message == null) {
              return;
            }
          } else {
            // block waiting to pick up the log messages from the queue
            message = pendingQueue.take();
          }

          // A RuntimeException from send loses only this message. The loop keeps going.
          service.send(message);
        } catch (RuntimeException e) {
          // ignore failures of the service and carry on
        } catch (InterruptedException interruptedException) {
          closing = true;
        }
      }
    }
  }
}
