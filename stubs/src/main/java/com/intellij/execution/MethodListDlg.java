/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.MethodListDlg (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

/** A dialog listing a class's methods that the filter accepts. */
public class MethodListDlg extends DialogWrapper {
  private final JList<String> list;
  private final List<PsiMethod> methods = new ArrayList<>();

  public MethodListDlg(PsiClass psiClass, Condition<PsiMethod> filter, JComponent parent) {
    super(parent, true);
    DefaultListModel<String> model = new DefaultListModel<>();
    for (PsiMethod m : psiClass.getMethods()) {
      if (filter.value(m)) {
        methods.add(m);
        model.addElement(m.getName());
      }
    }
    list = new JList<>(model);
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(list);
  }

  /** The chosen method, or null. */
  public PsiMethod getSelected() {
    int i = list.getSelectedIndex();
    return i < 0 ? null : methods.get(i);
  }

  public void select(int index) {
    list.setSelectedIndex(index);
  }
}
