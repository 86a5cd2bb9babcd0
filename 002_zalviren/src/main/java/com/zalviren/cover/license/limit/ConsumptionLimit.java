/*
 * Describes a metered license type: a budget, how much of it is used, and an optional reset
 * period, which toString turns into a sentence for users. Only the period "daily", in any letter
 * case, gets a concrete time. That time is computed as the next midnight UTC and shown in a given
 * zone and localized style. Any other period text is shown lowercased.
 */
package com.zalviren.cover.license.limit;

import com.zalviren.assertion.generator.core.License;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import javax.annotation.Nullable;

public final class ConsumptionLimit implements License.Type {
    private final int budget;
    private final int used;
    @Nullable
    private final String resetOn;

    public ConsumptionLimit(final int budget, final int consumed, @Nullable final String resetOn) {
        this.budget = budget;
        this.used = consumed;
        this.resetOn = resetOn;
    }

    public int getBudget() {
        return budget;
    }

    public int getUsed() {
        return used;
    }

    @Override
    public String toString() {
        // Starts with a space and no subject; budget 10, used 3 and no reset give " is
        // consumption-limited with budget of 10; you have used 3 of your budget so far".
        String s = " is consumption-limited with budget of " + budget;

        if (resetOn != null) {
            if ("daily".equalsIgnoreCase(resetOn)) {
                s = s + " resetting at " +
                        formatResetTime(ZoneId.systemDefault(), FormatStyle.SHORT);
            } else {
                s = s + " resetting " + resetOn.toLowerCase();
            }
        }

        s = s + "; you have used " + used + " of your budget so far";
        return s;
    }

    /**
     * @return time when the budget will reset in the given timezone
     */
    public String formatResetTime(final ZoneId timeZone, final FormatStyle timeStyle) {
        return formatTime(nextResetTime(timeZone), timeStyle);
    }

    private String formatTime(final ZonedDateTime dateTime, final FormatStyle timeStyle) {
        Locale locale = Locale.getDefault();
        return DateTimeFormatter.ofLocalizedDateTime(timeStyle).withLocale(locale).format(dateTime);
    }

    private ZonedDateTime nextResetTime(final ZoneId timeZone) {
        // the budget resets at the start of the next UTC day
        LocalDate today = ZonedDateTime.now(ZoneOffset.UTC).toLocalDate();
        // At 22:30 UTC this gives the coming 00:00 UTC, which withZoneSameInstant shows as 02:00
        // in a UTC+2 zone.
        ZonedDateTime startOfTomorrowUtc = today.atStartOfDay(ZoneOffset.UTC).plusDays(1);
        return startOfTomorrowUtc.withZoneSameInstant(timeZone);
    }
}
