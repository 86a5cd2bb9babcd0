/*
 * Paints a panel as a rounded rectangle filled with one fixed color, covering the whole component,
 * with cornerRadius used as both arc width and arc height. ResultsPanel draws its pre-formatted
 * blocks with it.
 */
package com.zalviren.intellij.plugin.toolWindow;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/** UI definition for rounding a panel. */
public final class RoundedPanelUI extends BasicPanelUI {

  private final Color background;
  private final int cornerRadius;

  public RoundedPanelUI(Color background, int cornerRadius) {
    this.background = background;
    this.cornerRadius = cornerRadius;
  }

  @Override
  public void paint(final Graphics g, final JComponent c) {
    // The default paint runs first, so the rounded shape is drawn over it.
    super.paint(g, c);
    var graphics2d = ((Graphics2D) g);
    graphics2d.setPaint(background);
    // Paint the rounded panel.
    graphics2d.fill(
        new RoundRectangle2D.Double(0, 0, c.getWidth(), c.getHeight(), cornerRadius,
            cornerRadius));
  }
}
