/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.RunConfigurationBase (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jdom.Element;

/** The base of run configurations: name, project, factory and stored options. */
public abstract class RunConfigurationBase<T> implements RunConfiguration {
  private final Project project;
  private final ConfigurationFactory factory;
  private String name;

  protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    this.project = project;
    this.factory = factory;
    this.name = name;
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public ConfigurationFactory getFactory() {
    return factory;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public void readExternal(Element element) {
    String n = element.getAttributeValue("name");
    if (n != null) {
      name = n;
    }
  }

  public void writeExternal(Element element) {
    element.setAttribute("name", name == null ? "" : name);
  }

  public boolean isBuildBeforeLaunchAddedByDefault() {
    return true;
  }

  @Override
  public RunConfiguration clone() {
    try {
      return (RunConfiguration) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
