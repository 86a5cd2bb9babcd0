/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.Presentation (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** How an action shows: text, icon, visible, enabled. */
public class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean visible = true;
  private boolean enabled = true;

  public Presentation() {
  }

  public Presentation(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setEnabledAndVisible(boolean value) {
    this.enabled = value;
    this.visible = value;
  }

  public Presentation clone() {
    Presentation p = new Presentation(text);
    p.description = description;
    p.icon = icon;
    p.visible = visible;
    p.enabled = enabled;
    return p;
  }
}
