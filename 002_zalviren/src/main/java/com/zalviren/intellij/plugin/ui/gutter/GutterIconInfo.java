package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.psi.PsiElement;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.Icon;

/**
 * Models the information about an icon shown in Gutter provided by Diffblue Cover. This information
 * provides an icon type and a short textual description of the reason that icon will be displayed
 * next to the line of code on which it will be positioned.
 */
public final class GutterIconInfo {

  private final GutterIconType iconType;
  private final String reason;

  private GutterIconInfo(final GutterIconType iconType, final String reason) {
    this.iconType = iconType;
    this.reason = reason;
  }

  /**
   * Factory method for creating an instance of this data model based on whether a {@link
   * TestabilityMessage} is present. If the message is present the data model is constructed based on
   * the {@link TestabilityMessage.Category} of the message. If the message is absent the entity is
   * considered testable.
   *
   * @param entity that presents the entry in Gutter.
   * @param maybeMessage for the entity.
   * @param nameProvider a name provider for the entity.
   * @param <T> type of {@code entity}
   * @return An instance of the data model that will help {@link
   *     TestabilityMarkerProvider#getLineMarkerInfo(com.intellij.psi.PsiElement)} to represent a
   *     certain message model in Gutter.
   */
  public static <T extends PsiElement> GutterIconInfo create(
      final T entity,
      final Optional<TestabilityMessage> maybeMessage,
      final Function<T, String> nameProvider) {
    // An absent message means the entity is treated as testable.
    if (!maybeMessage.isPresent()) {
      return createTestable(entity, nameProvider);
    }

    final TestabilityMessage message = maybeMessage.get();
    final TestabilityMessage.Category messageCategory = message.category();
    final ExceptionFormatter formatter = ExceptionFormatter.getInstance();
    // Built for every category but only shown on untestable icons. Testable icons use the
    // TESTABLE_REASON text with the entity's name instead.
    final String reason =
        MessageFormat.format(
            "{0}: {1}", messageCategory.getMessage(), formatter.formatMessage(message));

    // Category decides the icon. Testable icons are the only ones that later get write-tests
    // actions. NOT_CALLABLE gets its own "by design" icon.
    switch (messageCategory) {
      case SHOULD_BE_TESTED:
        return createTestable(entity, nameProvider);

      case NOT_TESTABLE:
      case NOT_VALUABLE_TO_TEST:
        return createUntestable(reason);

      case NOT_CALLABLE:
        return new GutterIconInfo(GutterIconType.UNTESTABLE_BY_DESIGN, reason);

      // Any other category falls back to the message's own consideredTestable verdict.
      default:
        return message.consideredTestable()
            ? createTestable(entity, nameProvider)
            : createUntestable(reason);
    }
  }

  /**
   * The reason text is built from Messages2.TESTABLE_REASON, filled with the name that
   * nameProvider gives for the entity.
   */
  private static <T> GutterIconInfo createTestable(
      final T entity, final Function<T, String> nameProvider) {
    return new GutterIconInfo(
        GutterIconType.TESTABLE,
        MessageFormat.format(Messages2.TESTABLE_REASON, nameProvider.apply(entity)));
  }

  private static GutterIconInfo createUntestable(final String reason) {
    return new GutterIconInfo(GutterIconType.UNTESTABLE, reason);
  }

  public final GutterIconType getIconType() {
    return iconType;
  }

  public final String getReason() {
    return reason;
  }

  public final Icon getIcon() {
    return iconType.icon();
  }

  @Override
  public final String toString() {
    return "IconType, showing icon " + iconType + " with reason \"" + reason + "\"";
  }
}
