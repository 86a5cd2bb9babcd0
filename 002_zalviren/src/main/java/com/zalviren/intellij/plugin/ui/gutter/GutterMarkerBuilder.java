/*
 * Collects the parts of a gutter marker through chained setters, then turns them into a
 * TestabilityLineMarker in build. The marker gets write-tests actions only when the state is
 * testable and a target was resolved. The setters can be called in any order, but build reads the
 * element, the state and the actions provider together.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.function.Function;

import com.zalviren.intellij.plugin.core.JvmTarget;

public final class GutterMarkerBuilder {
  private PsiElement element;
  private GutterIconInfo state;
  private Function<JvmTarget, List<AnAction>> actionsProvider;
  /**
   * Stays null when the owner resolved to no target, and build then attaches no actions.
   */
  private JvmTarget testTarget = null;

  public final GutterMarkerBuilder withElement(final PsiElement element) {
    this.element = element;
    return this;
  }

  public final GutterMarkerBuilder withTestTarget(final JvmTarget testTarget) {
    this.testTarget = testTarget;
    return this;
  }

  public final GutterMarkerBuilder withState(final GutterIconInfo state) {
    this.state = state;
    return this;
  }

  public final GutterMarkerBuilder withActions(
      final Function<JvmTarget, List<AnAction>> actionsProvider) {
    this.actionsProvider = actionsProvider;
    return this;
  }

  public final TestabilityLineMarker build() {
    final TestabilityLineMarker marker = new TestabilityLineMarker(this.element, this.state);

    // Compares Icon objects by identity. A TESTABLE state yields the same shared static icon as
    // GutterIconType.TESTABLE for the current theme, so only testable states pass. The actions
    // provider must be set whenever this holds.
    if (this.testTarget != null
        && this.state.getIconType().icon() == GutterIconType.TESTABLE.icon()) {
      final List<AnAction> actions = this.actionsProvider.apply(this.testTarget);
      marker.setActions(actions);
    }

    return marker;
  }
}
