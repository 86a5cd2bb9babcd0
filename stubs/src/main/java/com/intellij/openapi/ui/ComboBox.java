/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.ComboBox (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

/** A combo box. */
public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(E[] items) {
    super(items);
  }

  @SuppressWarnings("unchecked")
  public E getItem() {
    return (E) getSelectedItem();
  }

  public void setItem(E item) {
    setSelectedItem(item);
  }
}
