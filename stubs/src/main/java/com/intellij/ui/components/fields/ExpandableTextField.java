/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.components.fields.ExpandableTextField (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.components.fields;

import com.intellij.ui.TextAccessor;
import com.intellij.util.ui.StatusText;
import java.util.List;
import java.util.function.Function;
import javax.swing.JTextField;

/** A one-line text field whose text stands for a list (split and joined by the given functions). */
public class ExpandableTextField extends JTextField implements TextAccessor {
  private final Function<String, List<String>> parser;
  private final Function<List<String>, String> joiner;
  private final StatusText emptyText = new StatusText();

  public ExpandableTextField() {
    this(s -> List.of(s), l -> String.join(" ", l));
  }

  public ExpandableTextField(Function<String, List<String>> parser, Function<List<String>, String> joiner) {
    this.parser = parser;
    this.joiner = joiner;
  }

  public List<String> getItems() {
    return parser.apply(getText());
  }

  public void setItems(List<String> items) {
    setText(joiner.apply(items));
  }

  public StatusText getEmptyText() {
    return emptyText;
  }
}
