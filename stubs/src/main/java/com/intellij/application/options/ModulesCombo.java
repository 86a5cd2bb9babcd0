/*
 * Stand-in for the IntelliJ platform's com.intellij.application.options.ModulesCombo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.application.options;

import com.intellij.openapi.module.Module;
import java.util.Collection;
import javax.swing.JComboBox;

/** A combo box of modules. */
public class ModulesCombo extends JComboBox<Module> {
  public void setModules(Collection<Module> modules) {
    removeAllItems();
    modules.forEach(this::addItem);
  }

  public Module getSelectedModule() {
    return (Module) getSelectedItem();
  }

  public void setSelectedModule(Module module) {
    setSelectedItem(module);
  }
}
