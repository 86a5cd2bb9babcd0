/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.SimpleListCellRenderer (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import java.util.function.Function;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** A list cell renderer showing a text for each value. */
public final class SimpleListCellRenderer {
  private SimpleListCellRenderer() {
  }

  @SuppressWarnings("unchecked")
  public static <T> ListCellRenderer<T> create(String nullValue, Function<? super T, String> text) {
    DefaultListCellRenderer r = new DefaultListCellRenderer() {
      @Override
      public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
          boolean selected, boolean focus) {
        return super.getListCellRendererComponent(list, value == null ? nullValue : text.apply((T) value), index,
            selected, focus);
      }
    };
    return (ListCellRenderer<T>) (ListCellRenderer<?>) r;
  }
}
