/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.ClassBrowser (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.ide.util.ClassFilter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ex.MessagesEx;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiPackage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/** Chooses a class among those the filter accepts. */
public abstract class ClassBrowser<T extends JComponent> extends BrowseModuleValueActionListener<T> {
  private final String title;

  protected ClassBrowser(Project project, String title) {
    super(project);
    this.title = title;
  }

  /** Thrown when no filter can be made; carries the message to show. */
  public static class NoFilterException extends Exception {
    private final MessagesEx.MessageInfo info;

    public NoFilterException(MessagesEx.MessageInfo info) {
      super(info.getMessage());
      this.info = info;
    }

    public MessagesEx.MessageInfo getMessageInfo() {
      return info;
    }
  }

  protected abstract PsiClass findClass(String className);

  protected abstract ClassFilter.ClassFilterWithScope getFilter() throws NoFilterException;

  protected void onClassChosen(PsiClass aClass) {
  }

  /** The accepted classes of the project's packages. */
  public List<PsiClass> acceptedClasses() throws NoFilterException {
    ClassFilter.ClassFilterWithScope filter = getFilter();
    List<PsiClass> result = new ArrayList<>();
    List<PsiPackage> todo = new ArrayList<>();
    PsiPackage root = JavaPsiFacade.getInstance(getProject()).findPackage("");
    if (root != null) {
      todo.add(root);
    }
    while (!todo.isEmpty()) {
      PsiPackage p = todo.remove(0);
      for (PsiClass c : p.getClasses(filter.getScope())) {
        if (filter.isAccepted(c)) {
          result.add(c);
        }
      }
      todo.addAll(List.of(p.getSubPackages(filter.getScope())));
    }
    return result;
  }

  @Override
  protected String showDialog() {
    try {
      List<PsiClass> classes = acceptedClasses();
      if (java.awt.GraphicsEnvironment.isHeadless() || classes.isEmpty()) {
        return null;
      }
      Object[] names = classes.stream().map(PsiClass::getQualifiedName).toArray();
      Object chosen = JOptionPane.showInputDialog(getField(), null, title, JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
      if (chosen == null) {
        return null;
      }
      onClassChosen(classes.get(java.util.Arrays.asList(names).indexOf(chosen)));
      return chosen.toString();
    } catch (NoFilterException e) {
      e.getMessageInfo().showNow();
      return null;
    }
  }
}
