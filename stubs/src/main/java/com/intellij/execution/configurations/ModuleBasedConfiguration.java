/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.ModuleBasedConfiguration (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import java.util.Collection;

/** A run configuration that runs in a module. */
public abstract class ModuleBasedConfiguration<M extends RunConfigurationModule, T> extends RunConfigurationBase<T> {
  private M configurationModule;

  protected ModuleBasedConfiguration(String name, M configurationModule, ConfigurationFactory factory) {
    super(configurationModule.getProject(), factory, name);
    this.configurationModule = configurationModule;
  }

  public M getConfigurationModule() {
    return configurationModule;
  }

  public void setModule(Module module) {
    configurationModule.setModule(module);
  }

  /** The name this configuration would take from its settings; none unless a subclass gives one. */
  protected String suggestedName() {
    return null;
  }

  /** Whether the current name is the suggested one. */
  public boolean isGeneratedName() {
    String suggested = suggestedName();
    return suggested != null && suggested.equals(getName());
  }

  /** Takes the suggested name, where there is one. */
  public void setGeneratedName() {
    String suggested = suggestedName();
    if (suggested != null) {
      setName(suggested);
    }
  }

  public abstract Collection<Module> getValidModules();

  @Override
  @SuppressWarnings("unchecked")
  public RunConfiguration clone() {
    ModuleBasedConfiguration<M, T> c = (ModuleBasedConfiguration<M, T>) super.clone();
    RunConfigurationModule m = new RunConfigurationModule(configurationModule.getProject());
    m.setModule(configurationModule.getModule());
    c.configurationModule = (M) m;
    return c;
  }
}
