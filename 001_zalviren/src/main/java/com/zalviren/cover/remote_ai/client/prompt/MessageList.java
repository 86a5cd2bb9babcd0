/*
 * Renders a list of invocation results as text, with each result's toString on its own line.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.assertion.generator.core.MethodInvoker;

import java.util.List;
import java.util.stream.Collectors;

public final class MessageList {
  private final List<MethodInvoker.Result> messages;

  MessageList(List<MethodInvoker.Result> messages) {
    this.messages = messages;
  }

  @Override
  public final String toString() {
    // An empty list renders as an empty string, and no trailing newline is added.
    return messages.stream().map(Object::toString).collect(Collectors.joining("\n"));
  }
}
