package com.zalviren.intellij.plugin.ui.gutter;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import java.util.Collections;
import java.util.List;

/**
 * The testability marker of one method or class: the icon and reason of its {@link
 * GutterIconInfo}, and the write-tests actions that {@link GutterMarkerBuilder} attaches, which
 * {@link TestabilityGutterIconRenderer} offers on click and in the popup menu.
 */
public final class TestabilityLineMarker extends LineMarkerInfo<PsiElement> {

  private final GutterIconInfo state;
  private List<AnAction> actions = Collections.emptyList();

  public TestabilityLineMarker(final PsiElement element, final GutterIconInfo state) {
    super(element, element.getTextRange(), state.getIcon(), e -> state.getReason());
    this.state = state;
  }

  public GutterIconInfo getState() {
    return state;
  }

  public void setActions(final List<AnAction> actions) {
    this.actions = actions;
  }

  public List<AnAction> getActions() {
    return actions;
  }

  @Override
  public GutterIconRenderer createGutterRenderer() {
    return new TestabilityGutterIconRenderer(this, actions);
  }
}
