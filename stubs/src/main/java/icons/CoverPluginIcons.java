/*
 * The plug-in's icon holder (the host platform looks plug-in icons up in the "icons" package):
 * its art is loaded from /icons/ in the plug-in's resources (blank placeholder art).
 */
package icons;

import com.intellij.openapi.util.IconLoader;
import javax.swing.Icon;

/** The plug-in's icons. */
public final class CoverPluginIcons {
  /** The plug-in's logo, shown beside its completion suggestions. */
  public static final Icon DIFFBLUE_ICON = IconLoader.findIcon("/icons/diffblueLogomark.svg", CoverPluginIcons.class.getClassLoader());

  private CoverPluginIcons() {
  }
}
