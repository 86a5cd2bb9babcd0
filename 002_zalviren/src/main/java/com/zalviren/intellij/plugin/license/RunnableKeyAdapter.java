/*
 * A KeyAdapter that runs its action on every key release and ignores the event's details; key
 * presses and typed keys do nothing.
 */
package com.zalviren.intellij.plugin.license;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class RunnableKeyAdapter extends KeyAdapter {

  private final Runnable action;

  RunnableKeyAdapter(Runnable action) {
    this.action = action;
  }

  @Override
  public final void keyReleased(KeyEvent e) {
    action.run();
  }
}
