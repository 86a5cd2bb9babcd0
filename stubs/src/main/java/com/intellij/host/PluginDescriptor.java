/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): what a plug-in's
 * META-INF/plugin.xml registers, read with the JDK's XML parser.
 */
package com.intellij.host;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A plug-in's registrations: extensions by kind (with their attributes), actions by id. */
public class PluginDescriptor implements IdeaPluginDescriptor {
  private final String id;
  private final String name;
  private final String version;
  private final ClassLoader loader;
  private final Path path;
  private final List<Map<String, String>> extensions = new ArrayList<>();
  private final Map<String, Map<String, String>> actions = new LinkedHashMap<>();

  public PluginDescriptor(URL pluginXml, ClassLoader loader) throws Exception {
    this.loader = loader;
    path = folderOf(pluginXml);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    Document doc;
    try (InputStream in = pluginXml.openStream()) {
      doc = f.newDocumentBuilder().parse(in);
    }
    Element root = doc.getDocumentElement();
    id = text(root, "id");
    name = text(root, "name");
    version = text(root, "version");
    NodeList ext = root.getElementsByTagName("extensions");
    for (int i = 0; i < ext.getLength(); i++) {
      for (Node n = ext.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          Map<String, String> a = attributes((Element) n);
          a.put("#kind", ((Element) n).getTagName());
          extensions.add(a);
        }
      }
    }
    NodeList acts = root.getElementsByTagName("action");
    for (int i = 0; i < acts.getLength(); i++) {
      Map<String, String> a = attributes((Element) acts.item(i));
      actions.put(a.get("id"), a);
    }
  }

  private static String text(Element root, String tag) {
    NodeList l = root.getElementsByTagName(tag);
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }

  private static Map<String, String> attributes(Element e) {
    Map<String, String> a = new LinkedHashMap<>();
    for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node n = e.getAttributes().item(i);
      a.put(n.getNodeName(), n.getNodeValue());
    }
    return a;
  }

  /** The extensions of one kind (e.g. "applicationService"), in the order written. */
  public List<Map<String, String>> extensions(String kind) {
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> e : extensions) {
      if (kind.equals(e.get("#kind"))) {
        result.add(e);
      }
    }
    return result;
  }

  /** The actions by id, each with its attributes (class, text). */
  public Map<String, Map<String, String>> actions() {
    return actions;
  }

  @Override
  public PluginId getPluginId() {
    return PluginId.getId(id);
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Path getPluginPath() {
    return path;
  }

  /** The plug-in's folder (or jar root): where its META-INF/plugin.xml lies. */
  private static Path folderOf(URL pluginXml) throws Exception {
    if ("jar".equals(pluginXml.getProtocol())) {
      String jar = pluginXml.toExternalForm();
      java.net.URI uri = java.net.URI.create(jar.substring(0, jar.indexOf("!/")));
      try {
        return java.nio.file.FileSystems.getFileSystem(uri).getPath("/");
      } catch (java.nio.file.FileSystemNotFoundException e) {
        return java.nio.file.FileSystems.newFileSystem(uri, java.util.Map.of()).getPath("/");
      }
    }
    return java.nio.file.Paths.get(pluginXml.toURI()).getParent().getParent();
  }

  @Override
  public ClassLoader getPluginClassLoader() {
    return loader;
  }
}
