package com.zalviren.intellij.plugin.ui.gutter;

import com.intellij.openapi.util.IconLoader;

import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * All the gutter icons for Diffblue cover.
 *
 * <p>These icons come in pairs of dark and light versions, picked by the supplied dark flag.
 */
public class GutterIcons {
  /**
   * Loaded once when the class loads and shared by every instance. Only the dark flag varies
   * between instances.
   */
  private static final Icon writeTestsLightIcon =
      IconLoader.findIcon("/icons/writeTestsLight.svg", GutterIcons.class.getClassLoader());
  private static final Icon writeTestsDarkIcon =
      IconLoader.findIcon("/icons/writeTestsDark.svg", GutterIcons.class.getClassLoader());
  private static final Icon untestableLightIcon =
      IconLoader.findIcon("/icons/untestableLight.svg", GutterIcons.class.getClassLoader());
  private static final Icon untestableDarkIcon =
      IconLoader.findIcon("/icons/untestableDark.svg", GutterIcons.class.getClassLoader());
  private static final Icon untestableByDesignLightIcon =
      IconLoader.findIcon("/icons/untestableByDesignLight.svg", GutterIcons.class.getClassLoader());
  private static final Icon untestableByDesignDarkIcon =
      IconLoader.findIcon("/icons/untestableByDesignDark.svg", GutterIcons.class.getClassLoader());
  private static final Icon testabilityPendingLightIcon =
      IconLoader.findIcon("/icons/testabilityPendingLight.svg", GutterIcons.class.getClassLoader());
  private static final Icon testabilityPendingDarkIcon =
      IconLoader.findIcon("/icons/testabilityPendingDark.svg", GutterIcons.class.getClassLoader());
  private static final Icon writingTestsLightIcon =
      IconLoader.findIcon("/icons/writingTestsLight.svg", GutterIcons.class.getClassLoader());
  private static final Icon writingTestsDarkIcon =
      IconLoader.findIcon("/icons/writingTestsDark.svg", GutterIcons.class.getClassLoader());

  /**
   * Public and not tied to a theme: the same icon is used under both themes.
   */
  public static final Icon partialTestIcon =
      IconLoader.findIcon("/icons/partialTest.svg", GutterIcons.class.getClassLoader());

  /**
   * Evaluated on every pick rather than cached, so each call reflects the current theme.
   */
  private final Supplier<Boolean> darkCheck;

  /**
   * @param darkCheck supplies a boolean flag indicating if gutter icons must be rendered using a
   *     dark or light version.
   */
  public GutterIcons(final Supplier<Boolean> darkCheck) {
    this.darkCheck = darkCheck;
  }

  /**
   * Returns darkIcon when darkCheck gives true, and lightIcon otherwise.
   */
  private Icon pick(final Icon darkIcon, final Icon lightIcon) {
    return darkCheck.get() ? darkIcon : lightIcon;
  }

  /**
   * @return an icon rendered as "pending" based on the dark flag supplied when {@link GutterIcons}
   *     instance was configured.
   */
  public Icon pendingIcon() {
    return pick(testabilityPendingDarkIcon, testabilityPendingLightIcon);
  }

  /**
   * @return an icon rendered as "testable" based on the dark flag supplied when {@link GutterIcons}
   *     instance was configured.
   */
  public Icon testableIcon() {
    // The testable state uses the write-tests artwork, because testable markers are the ones
    // offering write-tests actions.
    return pick(writeTestsDarkIcon, writeTestsLightIcon);
  }

  /**
   * @return an icon rendered as "untestable" based on the dark flag supplied when {@link
   *     GutterIcons} instance was configured.
   */
  public Icon untestableIcon() {
    return pick(untestableDarkIcon, untestableLightIcon);
  }

  /**
   * @return an icon rendered as "untestable by Design" based on the dark flag supplied when {@link
   *     GutterIcons} instance was configured.
   */
  public Icon untestableByDesignIcon() {
    return pick(untestableByDesignDarkIcon, untestableByDesignLightIcon);
  }

  /**
   * @return an icon rendered as "writing tests" based on the dark flag supplied when {@link
   *     GutterIcons} instance was configured.
   */
  public Icon writingTestsIcon() {
    // Pairs with the WRITING_TESTS constant in GutterIconType.
    return pick(writingTestsDarkIcon, writingTestsLightIcon);
  }
}
