/*
 * Works out the menu label for a write-tests action away from the event thread, then applies it
 * through the application's event queue. WriteTestsGutterAction.update shows a generic label first
 * and runs this on a pooled thread, so the specific label replaces the generic one once the
 * target's name is known.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.intellij.plugin.core.ConstructorTarget;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;

import java.text.MessageFormat;
import java.util.Optional;

final class PresentationTextUpdater implements Runnable {
  private final JvmTarget testTarget;
  private final AnActionEvent event;

  PresentationTextUpdater(JvmTarget testTarget, AnActionEvent event) {
    this.testTarget = testTarget;
    this.event = event;
  }

  @Override
  public final void run() {
    final Optional<Member> methodReference = this.testTarget.getReference();
    final Presentation presentation = this.event.getPresentation();
    final String presentationText;

    // Constructors are labelled with their class name and other targets with the method name from
    // their reference. A target with no reference falls back to the generic label.
    if (this.testTarget instanceof ConstructorTarget) {
      ConstructorTarget constructorTarget = (ConstructorTarget) this.testTarget;
      presentationText =
          MessageFormat.format(
              Messages2.WRITE_TESTS_FOR, constructorTarget.classDescriptor.getClassName());
    } else if (methodReference.isPresent()) {
      presentationText =
          MessageFormat.format(Messages2.WRITE_TESTS_FOR, methodReference.get().getMethodName());
    } else {
      presentationText = Messages2.WRITE_TESTS;
    }

    // The Presentation is changed through invokeLater rather than directly from this pooled
    // thread.
    Runnable applyText = () -> presentation.setText(presentationText);
    ApplicationManager.getApplication().invokeLater(applyText);
  }
}
