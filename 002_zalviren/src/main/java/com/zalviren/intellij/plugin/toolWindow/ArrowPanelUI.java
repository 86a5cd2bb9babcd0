package com.zalviren.intellij.plugin.toolWindow;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * UI definition for rounding the border of a panel, then allowing an arrow to stick out of the left
 * border.
 */
public final class ArrowPanelUI extends BasicPanelUI {
  private final Color background;
  private final int cornerRadius;

  public ArrowPanelUI(Color background, int cornerRadius) {
    this.background = background;
    this.cornerRadius = cornerRadius;
  }

  /**
   * Fills a rounded body offset 10 pixels to the right and a triangle in that strip.
   */
  @Override
  public void paint(final Graphics g, final JComponent c) {
    super.paint(g, c);
    var graphics2d = ((Graphics2D) g);
    graphics2d.setPaint(background);
    // Paint the rounded panel.
    graphics2d.fill(
        new RoundRectangle2D.Double(10, 0, c.getWidth() - 10, c.getHeight(), cornerRadius,
            cornerRadius));
    // Paint the arrow
    final var poly = new Polygon();
    // The triangle's base is at x=10 from y 15 to 27, with its tip at (0, 21), 6 pixels below the
    // top edge of the base.
    poly.addPoint(10, 15);
    poly.addPoint(0, 21);
    poly.addPoint(10, 27);
    graphics2d.fill(poly);
  }
}
