/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.AnimatedIcon (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/** An icon that shows its frames in turn. */
public class AnimatedIcon implements Icon {
  public static final String ANIMATION_IN_RENDERER_ALLOWED = "AnimatedIcon.animationInRendererAllowed";
  private final int delay;
  private final Icon[] frames;

  public AnimatedIcon(int delay, Icon... frames) {
    this.delay = delay;
    this.frames = frames;
  }

  private Icon current() {
    return frames[(int) ((System.currentTimeMillis() / Math.max(1, delay)) % frames.length)];
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    current().paintIcon(c, g, x, y);
  }

  @Override
  public int getIconWidth() {
    return frames[0].getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return frames[0].getIconHeight();
  }

  /** The host's spinner. */
  public static final class Default extends AnimatedIcon {
    public static final AnimatedIcon INSTANCE = new Default();

    private Default() {
      super(125, com.intellij.icons.AllIcons.Process.Step_1, com.intellij.icons.AllIcons.Process.Step_2);
    }
  }
}
