/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.daemon.LineMarkerInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.function.Function;
import javax.swing.Icon;

/** A gutter marker on an element. */
public class LineMarkerInfo<T extends PsiElement> {
  private final T element;
  private final TextRange range;
  private final Icon icon;
  private final Function<? super T, String> tooltipProvider;

  public LineMarkerInfo(T element, TextRange range, Icon icon, Function<? super T, String> tooltipProvider) {
    this.element = element;
    this.range = range;
    this.icon = icon;
    this.tooltipProvider = tooltipProvider;
  }

  public T getElement() {
    return element;
  }

  public TextRange getRange() {
    return range;
  }

  public Icon getIcon() {
    return icon;
  }

  public String getLineMarkerTooltip() {
    return tooltipProvider == null ? null : tooltipProvider.apply(element);
  }

  /** The renderer the editor draws the marker with. */
  public GutterIconRenderer createGutterRenderer() {
    return new LineMarkerGutterIconRenderer<>(this);
  }

  /** The plain renderer of a marker. */
  public static class LineMarkerGutterIconRenderer<T extends PsiElement> extends GutterIconRenderer {
    private final LineMarkerInfo<T> info;

    public LineMarkerGutterIconRenderer(LineMarkerInfo<T> info) {
      this.info = info;
    }

    public LineMarkerInfo<T> getLineMarkerInfo() {
      return info;
    }

    @Override
    public Icon getIcon() {
      return info.getIcon();
    }

    @Override
    public String getTooltipText() {
      return info.getLineMarkerTooltip();
    }

    @Override
    public AnAction getClickAction() {
      return null;
    }
  }
}
