/*
 * Decides whether a method or class element carries a reason not to generate tests for it.
 * findMessage resolves the element to a JvmTarget inside a smart-mode read action, takes the
 * target's reflective Member reference and passes it to doCheck. doCheck returns an
 * anonymous-class, main-method or private-method message, or empty when none applies. An empty
 * result makes GutterIconInfo treat the entity as testable.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.message.testability.AnonInnerClassMessage;
import com.zalviren.cover.message.testability.MainMethodMessage;
import com.zalviren.cover.message.testability.PrivateMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.core.MethodLookup;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;

import java.lang.reflect.Modifier;
import java.util.Optional;

import javax.annotation.Nullable;

/** Check for testability for portions of code represented by {@link PsiElement}. */
public final class PsiTestabilityChecker implements TestabilityMessageFinder {

  /**
   * Shared empty result, returned when the element resolves to no target or to a target without a
   * reference.
   */
  private final Optional<TestabilityMessage> emptyMessage = Optional.empty();

  @Override
  public final Optional<TestabilityMessage> findMessage(final PsiElement element) {
    final Project project =
        ApplicationManager.getApplication().runReadAction((Computable<Project>) element::getProject);

    final DumbService dumbService = DumbService.getInstance(project);
    // Runs the resolution in a read action once the project is out of dumb mode, since resolving
    // goes through the DumbService.
    final Optional<JvmTarget> maybeTestTarget =
        dumbService.runReadActionInSmartMode(
            (Computable<Optional<JvmTarget>>) () -> JvmTarget.resolve(element, dumbService));
    final Optional<Member> reflectionElement =
        maybeTestTarget.isPresent() ? maybeTestTarget.get().getReference() : Optional.empty();

    if (!reflectionElement.isPresent()) {
      return emptyMessage;
    }

    final Project project2 =
        ApplicationManager.getApplication().runReadAction((Computable<Project>) element::getProject);

    return doCheck(reflectionElement.get(), project2);
  }

  private Optional<TestabilityMessage> doCheck(
      final Member member, final @Nullable Project project) {
    // A null project gives no message, so the entity is shown as testable.
    if (project == null) {
      return Optional.empty();
    }

    // Anonymous classes, and members declared inside them, are reported before any method lookup.
    if (member.isAnonymousClass() || member.isInAnonymousClass()) {
      return Optional.of(new AnonInnerClassMessage());
    }

    // If no matching method is found, MethodDescriptor.EMPTY is used, so the main and private
    // checks below still run on a descriptor.
    final MethodDescriptor md =
        new MethodLookup()
            .findMethod(member, project)
            .map(PsiElementResolver::toMethodDescriptor)
            .orElse(MethodDescriptor.EMPTY);

    // Main is checked first, so a private main method gets the main-method message rather than the
    // private-method one.
    if (md.isMain) {
      return Optional.of(new MainMethodMessage());
    } else if (Modifier.isPrivate(md.modifiers.flags)) {
      return Optional.of(new PrivateMethodMessage());
    }

    return Optional.empty();
  }
}
