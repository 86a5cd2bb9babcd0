package com.zalviren.intellij.plugin.ui;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.ui.BrowserHyperlinkListener;

import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.event.HyperlinkEvent;

import com.zalviren.intellij.plugin.refactor.dependency.DependencyMatcher;

/**
 * A delegating implementation of the {@link BrowserHyperlinkListener} that tries to interpret otherwise default
 * hyperlink interactions as Cover specific actions like navigating to classes or methods or user settings for example.
 */
public final class DelegatingHyperlinkListener extends BrowserHyperlinkListener {
  /**
   * Cover-specific links are tried here first; anything it does not recognise falls back to the
   * browser behaviour of the superclass.
   */
  private final HyperlinkHandler delegate;

  public DelegatingHyperlinkListener(boolean expireNotification,
                                     @Nullable Project project,
                                     @Nullable JavaPsiFacade psiFacade,
                                     Function<PsiClass, VirtualFile> fileLookup,
                                     FileDocumentManager documentManager,
                                     DependencyMatcher dependencyMatcher) {
    delegate = new HyperlinkHandler(false, project, psiFacade, fileLookup, documentManager, dependencyMatcher);
  }

  @Override
  protected void hyperlinkActivated(final HyperlinkEvent e) {
    // handleHyperlink returns true as soon as it recognises the link prefix, before the navigation
    // work runs, so recognised links never open a browser.
    if (!delegate.handleHyperlink(e)) {
      super.hyperlinkActivated(e);
    }
  }
}
