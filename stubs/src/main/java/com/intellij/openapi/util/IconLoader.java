/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.IconLoader (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads icons from the class path. */
public final class IconLoader {
  private IconLoader() {
  }

  /** The icon at the path, or null when there is none; SVG art is shown as a blank square. */
  public static Icon findIcon(String path, ClassLoader loader) {
    String p = path.startsWith("/") ? path.substring(1) : path;
    URL url = loader.getResource(p);
    if (url == null) {
      return null;
    }
    if (p.endsWith(".svg")) {
      return new ResourceIcon(url, 16, 16);
    }
    return new ImageIcon(url);
  }

  public static Icon getIcon(String path, Class<?> c) {
    Icon icon = findIcon(path, c.getClassLoader());
    if (icon == null) {
      throw new IllegalStateException("no icon " + path);
    }
    return icon;
  }

  /** An icon from a resource, painted as an empty square of its size. */
  public static final class ResourceIcon implements Icon {
    private final URL url;
    private final int width;
    private final int height;

    ResourceIcon(URL url, int width, int height) {
      this.url = url;
      this.width = width;
      this.height = height;
    }

    public URL getUrl() {
      return url;
    }

    @Override
    public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return width;
    }

    @Override
    public int getIconHeight() {
      return height;
    }

    @Override
    public String toString() {
      return url.getPath();
    }
  }
}
