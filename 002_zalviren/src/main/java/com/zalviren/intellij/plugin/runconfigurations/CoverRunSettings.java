/*
 * Holds the settings of one test-generation run: JVM arguments, whether parent environment
 * variables are passed, extra variables, the selected target names and the scope that says how to
 * read those names. fromXml and writeTo map the fields to and from a JDOM element: a jvm-args
 * child, env-var children with key and value attributes, an include-system-env-vars attribute, a
 * selection-scope child and selected-element children with a key attribute. Setters for the list
 * and the map refill the existing collections in place, while getEnvs hands out a copy and
 * getSelectedElements the live list.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jdom.Element;

public final class CoverRunSettings implements Serializable, Cloneable {
  /**
   * CoverRunConfiguration compares scopes with equals against these constants; a scope read as ""
   * from XML matches none of them.
   */
  public static final String PREFIX_SCOPE = "prefix";
  public static final String PACKAGE_SCOPE = "package";
  public static final String CLASS_SCOPE = "class";
  public static final String METHOD_SCOPE = "method";
  /** The JVM args for the run. Defaults to "" */
  private String jvmArgs;
  /** Should the run inherit environment variables from the parent process? Defaults to true */
  private boolean passParentEnvs;
  /** Environment variables for the run. */
  private final Map<String, String> envs;
  /** Elements selected for test generation. */
  private final List<String> selectedElements;
  /** The scope for the elements (package, class, method, prefix) .. */
  private String selectionScope;

  public CoverRunSettings(
      String jvmArgs,
      boolean passParentEnvs,
      Map<String, String> envs,
      List<String> elements,
      String selectionScope) {
    this.jvmArgs = jvmArgs;
    this.passParentEnvs = passParentEnvs;
    this.envs = envs;
    // Copied so that refilling the list in place never reaches the caller's list.
    this.selectedElements = new ArrayList<>(elements);
    this.selectionScope = selectionScope;
  }

  public static CoverRunSettings fromXml(Element element) {
    String jvmArgs = element.getChildText("jvm-args");
    // getChildText gives null when the child is absent, which becomes an empty string here.
    if (jvmArgs == null) {
      jvmArgs = "";
    }
    Map<String, String> envs = readEntries(element, "env-var");
    // A missing attribute parses as false, whereas the template configuration starts with true.
    boolean passParentEnvs = Boolean.parseBoolean(element.getAttributeValue("include-system-env-vars"));
    String selectionScope = element.getChildText("selection-scope");
    if (selectionScope == null) {
      selectionScope = "";
    }
    // Elements are read in document order, which writeTo preserves when saving.
    List<String> selectedElements = readKeys(element, "selected-element");
    return new CoverRunSettings(
        jvmArgs, passParentEnvs, envs, selectedElements, selectionScope);
  }

  private static Map<String, String> readEntries(Element element, String childName) {
    Map<String, String> map = new LinkedHashMap<>();
    for (Element child : (List<Element>) element.getChildren(childName)) {
      // If a key repeats, the later value replaces the earlier one.
      map.put(child.getAttributeValue("key"), child.getAttributeValue("value"));
    }
    return map;
  }

  private static List<String> readKeys(Element element, String childName) {
    List<String> strings = new ArrayList<>();
    for (Element child : (List<Element>) element.getChildren(childName)) {
      strings.add(child.getAttributeValue("key"));
    }
    return strings;
  }

  /**
   * Writes every field read by fromXml, so saving and loading the same element gives back equal
   * values.
   */
  public final void writeTo(Element element) {
    Element jvmArgsElement = new Element("jvm-args");
    jvmArgsElement.setText(jvmArgs);
    element.addContent(jvmArgsElement);
    element.addContent(entriesToElements(envs, "env-var"));
    element.setAttribute("include-system-env-vars", String.valueOf(passParentEnvs));
    Element selectionScopeElement = new Element("selection-scope");
    selectionScopeElement.setText(selectionScope);
    element.addContent(selectionScopeElement);
    element.addContent(keysToElements(selectedElements, "selected-element"));
  }

  private static List<Element> keysToElements(List<String> keys, String elementName) {
    List<Element> elements = new ArrayList<>();
    for (String key : keys) {
      Element keyElement = new Element(elementName);
      keyElement.setAttribute("key", key);
      elements.add(keyElement);
    }
    return elements;
  }

  private static List<Element> entriesToElements(Map<String, String> map, String elementName) {
    List<Element> elements = new ArrayList<>();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      Element entryElement = new Element(elementName);
      entryElement.setAttribute("key", entry.getKey());
      entryElement.setAttribute("value", entry.getValue());
      elements.add(entryElement);
    }
    return elements;
  }

  public final Map<String, String> getEnvs() {
    return new LinkedHashMap<>(envs);
  }

  public final boolean isPassParentEnvs() {
    return passParentEnvs;
  }

  public final List<String> getSelectedElements() {
    return selectedElements;
  }

  public final void setSelectedElements(List<String> selectedElements) {
    this.selectedElements.clear();
    this.selectedElements.addAll(selectedElements);
  }

  public final void setEnvs(Map<String, String> envs) {
    this.envs.clear();
    this.envs.putAll(envs);
  }

  public final void setPassParentEnvs(boolean passParentEnvs) {
    this.passParentEnvs = passParentEnvs;
  }

  public final String getJvmArgs() {
    return jvmArgs;
  }

  public final void setJvmArgs(@Nullable String jvmArgs) {
    this.jvmArgs = jvmArgs;
  }

  public final String getSelectionScope() {
    return selectionScope;
  }

  public final void setSelectionScope(String selectionScope) {
    this.selectionScope = selectionScope;
  }
}
