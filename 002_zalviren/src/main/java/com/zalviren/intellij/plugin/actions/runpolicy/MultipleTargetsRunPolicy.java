/*
 * Reports selected private methods without blocking the run. It declines only when every distinct
 * selected method is private, and a missing resolver always permits. The notification names the
 * private methods, and no analytics are recorded.
 */
package com.zalviren.intellij.plugin.actions.runpolicy;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.psi.PsiMethod;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A non-blocking policy that informs the user about private methods in the
 * selection. It declines the run when the selected methods are all private.
 */
public final class MultipleTargetsRunPolicy implements RunPolicy {
  @Override
  public final boolean canRun(@Nullable final TargetResolver resolver,
                              final CoverRunConfiguration cfg) {
    // Without a resolver there is no method selection to inspect.
    if (null == resolver) {
      return true;
    }
    List<PsiMethod> privateMethods = resolver.getPrivateMethods();
    List<PsiMethod> methods = resolver.getMethods();
    if (privateMethods.isEmpty()) {
      return true;
    } else {
      // Compares distinct selected methods with the private list, which getPrivateMethods already
      // deduplicates. Example: 3 distinct methods with 2 private gives 3 > 2, so the run is
      // permitted; 2 methods that are both private gives 2 > 2, false, so it declines.
      return methods.stream().distinct().count() > privateMethods.size();
    }
  }

  @Override
  public final boolean isBlocking() {
    return false;
  }

  @Override
  public final Notification createNotification(@Nullable final TargetResolver resolver,
                                               final CoverRunConfiguration cfg) {
    if (null == resolver) {
      // A null resolver cannot occur after a decline, because canRun permits in that case, so
      // reaching this line is treated as an internal error.
      throw new BaseException(new UnexpectedMessage("no analysis targets"));
    }
    List<PsiMethod> methods = resolver.getPrivateMethods();
    int size = methods.size();
    String title = MessageFormat.format(Messages2.PRIVATE_METHODS_TITLE, size);
    // The details list the simple method names joined by ", ", so overloads appear as repeated
    // names.
    String details = MessageFormat.format(Messages2.PRIVATE_METHODS_DETAILS, methods.stream()
            .map(PsiMethod::getName).collect(Collectors.joining(", ")));
    return new Notification(Messages2.NOTIFICATION_GROUP, title, details, NotificationType.INFORMATION);
  }

  @Override
  public final void reportTo(final AnalyticsSink sink) {
    // This policy reports no analytics.
  }
}
