/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.util.PackageChooserDialog (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiPackage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

/** A dialog listing the project's packages. */
public class PackageChooserDialog extends DialogWrapper {
  private final List<PsiPackage> packages = new ArrayList<>();
  private final JList<String> list;

  public PackageChooserDialog(String title, Project project) {
    super(project);
    setTitle(title);
    DefaultListModel<String> model = new DefaultListModel<>();
    List<PsiPackage> todo = new ArrayList<>();
    PsiPackage root = JavaPsiFacade.getInstance(project).findPackage("");
    if (root != null) {
      todo.add(root);
    }
    while (!todo.isEmpty()) {
      PsiPackage p = todo.remove(0);
      packages.add(p);
      model.addElement(p.getQualifiedName());
      todo.addAll(List.of(p.getSubPackages()));
    }
    list = new JList<>(model);
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(list);
  }

  /** The chosen package, or null when none was chosen or the dialog was cancelled. */
  public PsiPackage getSelectedPackage() {
    int i = list.getSelectedIndex();
    return !isOK() || i < 0 ? null : packages.get(i);
  }

  public void select(int index) {
    list.setSelectedIndex(index);
  }
}
