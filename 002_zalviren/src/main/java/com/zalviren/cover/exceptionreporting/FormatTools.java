package com.zalviren.cover.exceptionreporting;

/**
 * Helper that {@link ExceptionFormatter} puts into each template's context as {@code format}.
 *
 * <p>Only the message templates use it, and they ship encrypted (not part of this build), so no
 * member of it is named by any code here.
 */
public final class FormatTools {}
