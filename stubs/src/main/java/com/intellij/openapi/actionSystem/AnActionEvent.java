/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.AnActionEvent (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** An action's invocation: where it came from, its data and its presentation. */
public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;
  private final String place;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
  }

  /** An event for the action, with a copy of its template presentation. */
  public static AnActionEvent createFromDataContext(String place, Presentation presentation,
      DataContext dataContext) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place);
  }

  public static AnActionEvent createFromAnAction(AnAction action, java.awt.event.InputEvent event,
      String place, DataContext dataContext) {
    return new AnActionEvent(dataContext, action.getTemplatePresentation().clone(), place);
  }

  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(dataContext);
  }

  public <T> T getRequiredData(DataKey<T> key) {
    T data = getData(key);
    if (data == null) {
      throw new IllegalStateException("no " + key.getName());
    }
    return data;
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  public String getPlace() {
    return place;
  }
}
