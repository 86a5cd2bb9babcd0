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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Serializes each event and queues it for one static dispatcher thread, which writes to the
 * ByteSink passed to attach. Events can queue before the sink exists. The queue holds 1000,
 * and beyond that append blocks.
 */
public class RemoteLogAppender extends UnsynchronizedAppenderBase {

  private static final PreSerializationTransformer<ILoggingEvent> transformer = new LoggingEventPreSerializationTransformer();

  private static CompletableFuture<ByteSink> serviceFuture = new CompletableFuture<>();
  private final static BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(1000);
  private static Thread dispatcherThread = new DispatcherThread();
  @Nullable private static String RemoteLogService;

  public RemoteLogAppender() {
    // Starts the shared static thread once. Later instances, as a logging reconfiguration makes,
    // share it, since Thread.start throws on a second call.
    if (dispatcherThread.getState() == Thread.State.NEW) {
      dispatcherThread.start();
    }
  }

  /**
   * Completing the future releases the dispatcher, which waits until then. Only the first
   * completion takes effect. The host becomes a thread-name prefix, so "h" gives "h-service:main".
   */
  public static void attach(ByteSink serviceSink, String serviceHost) {
    serviceFuture.complete(serviceSink);
    RemoteLogService = serviceHost + "-service:";
  }

  @Nullable
  private static byte[] serialize(ILoggingEvent event) {

    // Copy the event, with its arguments turned into strings, and serialize the copy.
    final LoggingEvent clonedEvent = new LoggingEvent();
    clonedEvent.setLoggerName(event.getLoggerName());
    clonedEvent.setLoggerContextRemoteView(event.getLoggerContextVO());
    // Before attach runs, the prefix reads "null".
    clonedEvent.setThreadName(RemoteLogService + event.getThreadName());
    clonedEvent.setLevel(event.getLevel());
    clonedEvent.setMessage(event.getMessage());
    // Arguments are turned into strings so their own types need not be serializable. A throwing
    // toString is replaced by a placeholder.
    clonedEvent.setArgumentArray(stringifyArguments(event.getArgumentArray()));
    if (event.getMarkerList() != null) {
      event.getMarkerList().forEach(clonedEvent::addMarker);
    }
    clonedEvent.setMDCPropertyMap(event.getMDCPropertyMap());
    clonedEvent.setTimeStamp(event.getTimeStamp());
    // Any IThrowableProxy other than ThrowableProxy fails this cast.
    clonedEvent.setThrowableProxy((ThrowableProxy)event.getThrowableProxy());

    if (event.hasCallerData()) {
      clonedEvent.setCallerData(event.getCallerData());
    }

    final var serializedEvent = transformer.transform(clonedEvent);
    final var outputStream = new ByteArrayOutputStream();
    try(
      final var oos = new ObjectOutputStream(outputStream)) {
      oos.writeObject(serializedEvent);
    } catch(IOException e) {
      // Events that cannot be serialized are dropped.
      return null;
    }

    return outputStream.toByteArray();
  }

  @Nullable
  private static String[] stringifyArguments(@Nullable final Object[] arguments) {
    if (arguments == null) {
      return null;
    }

    final String[] availableNows = new String[arguments.length];
    for (int i = 0; i < availableNows.length; ++i) {
      try {
        availableNows[i] = arguments[i] == null ? "null" : arguments[i].toString();
      } catch (Exception e) {
        availableNows[i] = "[FAILED toString()]";
      }
    }

    return availableNows;
  }

  @Override
  protected void append(@Nullable final Object eventObject)
  {
    final var event = (ILoggingEvent) eventObject;
    if (event == null) return;

    final var serializedEvent = serialize(event);
    if (serializedEvent == null) return;
    try {
      queue.put(serializedEvent);
    }
    catch (InterruptedException e) {
      // An interrupt while waiting for queue space drops the event.
      return;
    }
  }

  static final class DispatcherThread extends Thread {
    public DispatcherThread() {
      setName("Service log dispatcher");
      // A daemon, so waiting for a sink or for events does not keep the JVM from exiting.
      setDaemon(true);
    }

    /**
     * After an interrupt the thread drains the queue. It keeps writing while events arrive within
     * 500 ms and stops at the first empty 500 ms wait. If the future fails or the wait is
     * interrupted, nothing is sent.
     */
    public final void run() {
      final var sink = getSink();
      if(sink == null) return;

      var earlyExit = false;
      while (true) {
        final byte[] eventSerialized;
        try {
          if(earlyExit) {
            if((eventSerialized = queue.poll(500, TimeUnit.MILLISECONDS)) == null) {
              break;
            }
          } else {
            eventSerialized = queue.take();
          }
        } catch (InterruptedException e) {
          earlyExit = true;
          continue;
        }

        try {
          sink.write(eventSerialized);
        } catch(RuntimeException e) {
          // Failures to write are ignored; dispatching goes on with the next event.
        }
      }
    }

    private static ByteSink getSink() {
      try {
        return serviceFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        return null;
      }
    }
  }
}
