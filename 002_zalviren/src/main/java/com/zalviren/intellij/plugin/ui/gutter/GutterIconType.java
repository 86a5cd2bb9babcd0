package com.zalviren.intellij.plugin.ui.gutter;

import com.intellij.util.ui.StartupUiUtil;

import com.zalviren.assertion.generator.runner.GeneratorUtils;

import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * Define icons in IntelliJ Idea gutter summarizing Diffblue Cover's testability information about a
 * portion of source code that can "live" in Gutter ({@link
 * TestabilityMarkerProvider#getLineMarkerInfo(com.intellij.psi.PsiElement)}).
 */
public enum GutterIconType {
  /**
   * Each constant holds its own GutterIcons. The theme check runs on every icon() call, so
   * switching between dark and light is reflected without a restart.
   */
  TESTABLE(new GutterIcons(StartupUiUtil::isUnderDarcula)::testableIcon),
  INFORMATION_PENDING(new GutterIcons(StartupUiUtil::isUnderDarcula)::pendingIcon),
  UNTESTABLE(new GutterIcons(StartupUiUtil::isUnderDarcula)::untestableIcon),
  UNTESTABLE_BY_DESIGN(new GutterIcons(StartupUiUtil::isUnderDarcula)::untestableByDesignIcon),
  WRITING_TESTS(new GutterIcons(StartupUiUtil::isUnderDarcula)::writingTestsIcon);

  private final Supplier<Icon> iconProvider;

  GutterIconType(final Supplier<Icon> iconProvider) {
    this.iconProvider = iconProvider;
  }

  /**
   * @return icon that must be shown next the line of code when an entity from a source code
   *     (represented by a {@link com.intellij.psi.PsiElement}) has a particular Diffblue Cover
   *     testability message.
   */
  public final Icon icon() {
    // findIcon can yield null for a missing resource, so the result is checked here rather than
    // passed on to the gutter.
    return GeneratorUtils.requireNonNull(iconProvider.get());
  }
}
