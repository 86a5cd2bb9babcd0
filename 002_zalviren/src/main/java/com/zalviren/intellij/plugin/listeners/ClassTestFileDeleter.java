/*
 * Deletes compiled .class files under module excluded roots when a class or package is renamed or
 * moved, matching them against the simple names of the classes the listener was built with. The
 * constructor reduces each PsiClass to its JVM name after the last dot, and both refactoring
 * callbacks run the same pass. findTestFiles walks every module's excluded roots through
 * collectLeafFiles and keeps names ending in .class. filterByClassNames keeps those whose base
 * name equals a stored name ignoring case, and each match is deleted in its own write command.
 */
package com.zalviren.intellij.plugin.listeners;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ClassUtil;
import com.intellij.refactoring.listeners.RefactoringElementListener;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ClassTestFileDeleter implements RefactoringElementListener {

  private static final Logger logger = LogConfig.getLoggerFor(ClassTestFileDeleter.class);
  /**
   * Group 1 is everything before a trailing ".class", e.g. "a.Foo.class" gives "a.Foo"; the suffix
   * check itself is case-sensitive.
   */
  private static final Pattern classFilePattern = Pattern.compile("(.*)\\.class$");

  private final Collection<String> classNames;

  public ClassTestFileDeleter(final Collection<PsiClass> classes) {
    // Names are fixed here, e.g. "com.x.Outer$Inner" becomes "Outer$Inner", which matches
    // "Outer$Inner.class"; classes with no JVM name are dropped and repeated names collapse into
    // one.
    this.classNames = classes.stream()
        .map(ClassUtil::getJVMClassName)
        .filter(Objects::nonNull)
        .map(s -> s.substring(s.lastIndexOf('.') + 1))
        .collect(CollectorUtils.toLinkedSet());
  }

  @Override
  public void elementRenamed(final PsiElement element) {
    deleteStaleTestFiles(element);
  }

  @Override
  public void elementMoved(PsiElement newElement) {
    deleteStaleTestFiles(newElement);
  }

  private void deleteStaleTestFiles(final PsiElement element) {
    final Collection<VirtualFile> staleTestVirtualFiles =
        filterByClassNames(findTestFiles(element), classNames);

    // Each file gets its own write command, so a failed delete is logged and the remaining files
    // are still attempted.
    for (final VirtualFile file : staleTestVirtualFiles) {
      new ProjectRunner(element.getProject()).runWriteInCommand(() -> {
        try {
          file.delete(null);
        } catch (final IOException e) {
          // A stale class file left behind is reported in the user log; the rename goes on.
          logger.warn(MessageFormat.format(Messages2.FAILED_TO_DELETE_FILE, file.getPath()), e);
        }
      });
    }
  }

  private Collection<VirtualFile> filterByClassNames(
      final Collection<VirtualFile> testFiles,
      final Collection<String> classNames) {
    // A file is kept if any stored name, lowercased, equals its lowercased base name, so
    // "FOO.class" matches class Foo. The whole-name fallback only applies to names without the
    // suffix, and findTestFiles has already removed those.
    return testFiles.stream()
        .filter(file -> classNames.stream().map(String::toLowerCase).anyMatch(className -> {
          final String filename = file.getName();
          final Matcher matcher = classFilePattern.matcher(filename);
          final String nameWithoutExtension = matcher.matches() ? matcher.group(1) : filename;

          return className.equals(nameWithoutExtension.toLowerCase());
        }))
        .collect(CollectorUtils.toLinkedSet());
  }

  private Collection<VirtualFile> findTestFiles(final PsiElement element) {
    // Collects the class files found under the excluded roots of every module.
    final Module[] modules = ModuleManager.getInstance(element.getProject()).getModules();

    // A set, so a file reached through two overlapping roots is returned once, in first-found
    // order.
    final Set<VirtualFile> testFiles = new LinkedHashSet<>();
    for (final Module module : modules) {
      final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
      for (final VirtualFile excludedRoot : moduleRootManager.getExcludeRoots()) {
        testFiles.addAll(collectLeafFiles(excludedRoot));
      }
    }

    return testFiles.stream()
        .filter(file -> classFilePattern.matcher(file.getName()).matches())
        .collect(CollectorUtils.toLinkedSet());
  }

  private Collection<VirtualFile> collectLeafFiles(final VirtualFile directory) {
    final VirtualFile[] children = directory.getChildren();
    // A leaf is a childless entry with an extension; a childless entry without one falls to the
    // loop over zero children and contributes nothing.
    if (children.length == 0 && directory.getExtension() != null) {
      return Collections.singleton(directory);
    } else {
      final Set<VirtualFile> leafFiles = new LinkedHashSet<>();
      for (final VirtualFile child : children) {
        leafFiles.addAll(collectLeafFiles(child));
      }
      return leafFiles;
    }
  }
}
