/*
 * Turns link descriptions that carry one of three fixed prefixes into IDE actions: jumping to a
 * method, jumping to a class, or opening the plugin settings. handleHyperlink matches the prefix
 * on the calling thread and returns at once. The lookup runs later on a pooled thread inside a
 * read action, and any navigation or dialog is posted back to the UI thread with invokeLater.
 * Links with no matching prefix fall through to the superclass, which opens them as URLs. All five
 * collaborators are fixed at construction and no other state is kept.
 */
package com.zalviren.intellij.plugin.ui;

import com.zalviren.cover.commons.reflect.MethodIds;
import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfigurable;
import com.zalviren.intellij.plugin.refactor.dependency.DependencyMatcher;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A delegating implementation of the {@link NotificationListener.UrlOpeningListener} that tries to interpret otherwise default
 * hyperlink interactions as Cover specific actions like navigating to classes or methods or user settings for example.
 */
public final class HyperlinkHandler extends NotificationListener.UrlOpeningListener {
  /**
   * Either of these may be null; each background lookup then ends quietly, though handleHyperlink
   * has already reported the link as handled.
   */
  @Nullable private final Project              project;
  @Nullable private final JavaPsiFacade        psiFacade;
  /**
   * Maps a found class to the file that holds it; a null result stops navigation.
   */
  private final           Function<PsiClass,
                                     VirtualFile>fileLookup;
  /**
   * Supplies the Document that turns a PSI text offset into a zero-based line number.
   */
  private final FileDocumentManager documentManager;
  private final DependencyMatcher   dependencyMatcher;

  public HyperlinkHandler(final boolean expireNotification,
                          @Nullable final Project project,
                          @Nullable final JavaPsiFacade psiFacade,
                          final Function<PsiClass, VirtualFile> fileLookup,
                          final FileDocumentManager documentManager,
                          final DependencyMatcher dependencyMatcher) {
    super(expireNotification);
    this.project = project;
    this.psiFacade = psiFacade;
    this.fileLookup = fileLookup;
    this.documentManager = documentManager;
    this.dependencyMatcher = dependencyMatcher;
  }

  @Override
  protected void hyperlinkActivated(final Notification notification, final HyperlinkEvent e) {
    // Only unrecognised links reach the superclass, so a link handled here is never also opened as
    // a URL.
    if (!handleHyperlink(e)) {
      super.hyperlinkActivated(notification, e);
    }
  }

  /**
   * Tries to handle the given hyper link event by performing Cover specific actions
   * like opening IDE windows in the context of classes and methods.
   * @param event the event to handle
   * @return true if the handler recognized the event and performed an action, false, if not.
   */
  public boolean handleHyperlink(final HyperlinkEvent event) {
    // The return value depends only on the prefix: true means a task was scheduled, not that the
    // target was found or opened.
    final String description = event.getDescription();
    if (isMethodReference(description)) {
      runInBackground(() -> {
        // Everything after the prefix is the method id; the class to search is derived from that
        // id, not from a separate part of the link.
        final String reference = description.substring("diffblue-method-reference:".length());
        // The reference is HTML-escaped in the link, so entities such as &amp; must be decoded
        // before comparing with method ids.
        final String methodId  = StringEscapeUtils.unescapeHtml4(reference);

        final String className = MethodIds.getClassName(methodId);
        if (project == null || psiFacade == null) {
          return;
        }

        final PsiClass psiClass = psiFacade.findClass(className, GlobalSearchScope.projectScope(project));
        if (psiClass == null) {
          return;
        }

        final VirtualFile file = fileLookup.apply(psiClass);
        if (file == null) {
          return;
        }

        final Document document = documentManager.getDocument(file);
        if (document == null) {
          return;

        }
        // Search the class and all its nested classes for the referenced method
        final List<PsiClass> list = new ArrayList<>();
        // collectClasses walks depth first, so Outer holding A (which holds A1) and B is searched
        // as Outer, A, A1, B, and the first class with a matching method wins.
        collectClasses(list, psiClass);

        PsiMethod searchMethod = null;
        for (final PsiClass containingClass : list) {
          // Within one class, the first method in getMethods order whose computed id equals the
          // unescaped reference is taken.
          searchMethod =
            Stream.of(containingClass.getMethods()).filter(method -> methodId.equals(new PsiMethodFinder().getMethodId(method))).findFirst()
                  .orElse(null);
          if (searchMethod != null) {
            break;
          }
        }
        // If no class holds a matching method, nothing happens and no message is shown.
        if (searchMethod != null) {
          final int offset = searchMethod.getTextOffset();
          // A negative offset is not a position in the document, so the jump is skipped instead of
          // asking for its line.
          if (offset < 0) {
            return;
          }
          final int lineNumber = document.getLineNumber(offset);
          navigateTo(file, lineNumber);
        }
      });
      return true;
    } else if (isClassReference(description)) {
      runInBackground(() -> {
        // Here the unescaped text itself is the fully qualified name given to findClass, and the
        // project scope means library classes are not found.
        final String className = description.substring("diffblue-class-reference:".length());
        final String fqdn      = StringEscapeUtils.unescapeHtml4(className);
        if (project == null || psiFacade == null) {
          return;
        }
        final PsiClass psiClass = psiFacade.findClass(fqdn, GlobalSearchScope.projectScope(project));
        if (psiClass == null) {
          return;
        }

        final VirtualFile file = fileLookup.apply(psiClass);
        if (file == null) {
          return;
        }

        final Document document = documentManager.getDocument(file);
        if (document == null) {
          return;

        }
        final int offset = psiClass.getTextOffset();
        if (offset < 0) {
          return;
        }
        final int lineNumber = document.getLineNumber(offset);
        navigateTo(file, lineNumber);
      });
      return true;
    } else if (isActionLink(description)) {
      runInBackground(() -> {
        final String actionName = description.substring("diffblue-action:".length());

        // Only change-settings does anything; any other action name is still reported as handled
        // but ignored.
        if ("change-settings".equals(actionName)) {
          // The settings dialog must open on the UI thread, so it is posted there from the pooled
          // thread, with no project passed.
          ApplicationManager.getApplication().invokeLater(
            () -> ShowSettingsUtil.getInstance().showSettingsDialog(null, CoverSettingsConfigurable.class));
        }
      });
      return true;
    }
    return false;
  }

  /**
   * These three prefix checks are tried in order; a null description matches none of them, so
   * handleHyperlink returns false.
   */
  private static boolean isMethodReference(@Nullable final String description) {
    return description != null && description.startsWith("diffblue-method-reference:");
  }

  private static boolean isClassReference(@Nullable final String description) {
    return description != null && description.startsWith("diffblue-class-reference:");
  }

  private static boolean isActionLink(@Nullable final String description) {
    return description != null && description.startsWith("diffblue-action:");
  }

  private void navigateTo(final VirtualFile file, final int lineNumber) {
    if (project == null) {
      return;
    }
    // Opening an editor is UI work, so it is posted with invokeLater; the descriptor targets
    // column zero of the line, and navigate(true) asks for focus.
    ApplicationManager.getApplication().invokeLater(() -> {
      final OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, file, lineNumber, 0);
      if (fileDescriptor.canNavigate()) {
        fileDescriptor.navigate(true);
      }
    });
  }

  private void collectClasses(final List<PsiClass> list, final PsiClass psiClass) {
    // The class goes in before its inner classes, which are added recursively, so nesting at any
    // depth is covered.
    list.add(psiClass);
    for (final PsiClass innerClass : psiClass.getInnerClasses()) {
      collectClasses(list, innerClass);
    }
  }

  private void runInBackground(final Runnable runnable) {
    // PSI may be read off the UI thread only inside a read action, so each task is wrapped in one
    // on a pooled thread, keeping the UI responsive during the search.
    ApplicationManager.getApplication().executeOnPooledThread(
      () -> ApplicationManager.getApplication().runReadAction(runnable));
  }
}
