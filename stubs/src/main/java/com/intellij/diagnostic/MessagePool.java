/*
 * Stand-in for the IntelliJ platform's com.intellij.diagnostic.MessagePool (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The errors the host logged. */
public class MessagePool {
  private static final MessagePool INSTANCE = new MessagePool();
  private final List<AbstractMessage> errors = new CopyOnWriteArrayList<>();
  private final List<MessagePoolListener> listeners = new CopyOnWriteArrayList<>();

  public static MessagePool getInstance() {
    return INSTANCE;
  }

  public void addIdeFatalMessage(IdeaLoggingEvent event) {
    errors.add(new AbstractMessage(event));
    listeners.forEach(MessagePoolListener::newEntryAdded);
  }

  public List<AbstractMessage> getFatalErrors(boolean includeReadMessages, boolean includeSubmittedMessages) {
    List<AbstractMessage> result = new ArrayList<>();
    for (AbstractMessage m : errors) {
      if ((includeReadMessages || !m.isRead()) && (includeSubmittedMessages || !m.isSubmitted())) {
        result.add(m);
      }
    }
    return result;
  }

  public void addListener(MessagePoolListener listener) {
    listeners.add(listener);
  }

  public void removeListener(MessagePoolListener listener) {
    listeners.remove(listener);
  }

  public void clearErrors() {
    errors.clear();
    listeners.forEach(MessagePoolListener::poolCleared);
  }
}
