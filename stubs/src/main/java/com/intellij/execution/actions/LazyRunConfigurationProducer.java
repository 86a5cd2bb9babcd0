/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.actions.LazyRunConfigurationProducer (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.actions;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

/** Makes run configurations from the element a user points at (registered in plugin.xml). */
public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {
  public abstract ConfigurationFactory getConfigurationFactory();

  protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context,
      Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

  /** A copy of the factory's template in the run manager's keeping. */
  protected RunnerAndConfigurationSettings cloneTemplateConfiguration(ConfigurationContext context) {
    RunConfiguration template = getConfigurationFactory().createTemplateConfiguration(context.getProject());
    return RunManager.getInstance(context.getProject()).createConfiguration(template.clone(), getConfigurationFactory());
  }

  /** The configuration for the context, or null when the producer makes none there. */
  @SuppressWarnings("unchecked")
  public T createConfigurationFromContext(ConfigurationContext context) {
    T configuration = (T) getConfigurationFactory().createTemplateConfiguration(context.getProject());
    Ref<PsiElement> ref = new Ref<>(context.getPsiLocation());
    return setupConfigurationFromContext(configuration, context, ref) ? configuration : null;
  }
}
