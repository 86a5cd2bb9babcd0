package com.zalviren.intellij.plugin.toolWindow;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Builds the GridBagConstraints of one cell of the results panel; what is not set keeps the
 * GridBagConstraints default.
 */
final class GridConstraintsBuilder {

  private final GridBagConstraints constraints = new GridBagConstraints();

  GridConstraintsBuilder grid(final int x, final int y) {
    constraints.gridx = x;
    constraints.gridy = y;
    return this;
  }

  GridConstraintsBuilder gridWidth(final int width) {
    constraints.gridwidth = width;
    return this;
  }

  GridConstraintsBuilder weight(final double x, final double y) {
    constraints.weightx = x;
    constraints.weighty = y;
    return this;
  }

  GridConstraintsBuilder insets(final int top, final int left, final int bottom, final int right) {
    constraints.insets = new Insets(top, left, bottom, right);
    return this;
  }

  GridConstraintsBuilder anchor(final int anchor) {
    constraints.anchor = anchor;
    return this;
  }

  GridConstraintsBuilder fill(final int fill) {
    constraints.fill = fill;
    return this;
  }

  GridConstraintsBuilder ipad(final int x, final int y) {
    constraints.ipadx = x;
    constraints.ipady = y;
    return this;
  }

  GridBagConstraints build() {
    return (GridBagConstraints) constraints.clone();
  }
}
