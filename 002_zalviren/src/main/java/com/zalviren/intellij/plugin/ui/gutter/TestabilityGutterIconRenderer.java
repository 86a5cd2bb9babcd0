/*
 * Gutter icon renderer that puts the marker's actions behind the icon. A left click runs the first
 * action, and the context menu lists all of them.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

final class TestabilityGutterIconRenderer
    extends LineMarkerInfo.LineMarkerGutterIconRenderer<PsiElement> {

  private final List<AnAction> actions;

  public TestabilityGutterIconRenderer(
      final LineMarkerInfo<PsiElement> info, final @Nullable List<AnAction> actions) {
    super(info);
    // A null list becomes an empty one, so the methods below need no null checks.
    this.actions = actions == null ? Collections.emptyList() : actions;
  }

  @Override
  public final AnAction getClickAction() {
    if (this.actions.isEmpty()) {
      return super.getClickAction();
    }

    // List order matters here: TestabilityMarkerProvider puts WriteTestsGutterAction first, so a
    // click starts test writing.
    return this.actions.get(0);
  }

  @Override
  public @Nullable ActionGroup getPopupMenuActions() {
    DefaultActionGroup group = new DefaultActionGroup("DiffblueGutterMenu", true);

    if (!actions.isEmpty()) {
      group.addSeparator("Diffblue Cover:");
      group.addSeparator();
      group.addAll(actions);
    } else {
      // With no actions, the menu shows only the tooltip text, as a separator label.
      group.addSeparator(this.getTooltipText());
    }

    return group;
  }
}
