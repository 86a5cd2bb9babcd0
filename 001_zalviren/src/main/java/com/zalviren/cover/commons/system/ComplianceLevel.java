package com.zalviren.cover.commons.system;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * Declaration order matters: ofJavaVersion indexes values() by version minus 3, so constants must
 * stay contiguous from JDK3 with no gaps.
 */
public enum ComplianceLevel {
    JDK3("1.3"),
    JDK4("1.4"),
    JDK5("1.5"),
    JDK6("1.6"),
    JDK7("1.7"),
    JDK8("1.8"),
    JDK9("1.9"),
    /**
     * From 10 on, the level string drops the "1." prefix.
     */
    JDK10("10"),
    JDK11("11"),
    JDK12("12"),
    JDK13("13"),
    JDK14("14"),
    JDK15("15"),
    JDK16("16"),
    JDK17("17"),
    JDK18("18"),
    JDK19("19"),
    ;

    private static final Logger logger = LogSupport.getLogger(ComplianceLevel.class);

    /*
     * Java version helpers
     */

    private static final String VNUM_RE = "[1-9][0-9]*((\\.0)*\\.[0-9][0-9]*)*";
    private static final String PRE_RE = "([a-zA-Z0-9]+)";
    private static final String BUILD_RE = "(0|[1-9][0-9]*)";
    private static final String OPT_RE = "([-a-zA-Z0-9.]+)";

    /**
     * Regular expression for a JDK version string.
     * Besides the plain version number, it accepts forms with pre-release, build
     * and optional suffixes, an underscore update form and a "u" update form
     * (for example 13u44). The version number is captured by one of the named
     * groups listed in {@link #VERSION_GROUP_NAMES}.
     */
    private static final Pattern VSTR_PATTERN =
            Pattern.compile(String.join(
                    "|",
                    "(?<a>" + VNUM_RE + ")", // 1.3., 1.4, etc, 9, 10.1, 11.0.1.2.3.4.5, etc.
                    "(?<b>" + VNUM_RE + ")(-" + PRE_RE + ")?\\+" + BUILD_RE + "(-" + OPT_RE + ")?",
                    "(?<c>" + VNUM_RE + ")-" + PRE_RE + "(-" + OPT_RE + ")?",
                    "(?<d>" + VNUM_RE + ")-" + PRE_RE + "(\\+-" + OPT_RE + ")?",
                    "(?<e>" + VNUM_RE + ")_[0-9]+(-" + PRE_RE + ")?\\+" + BUILD_RE + "(-" + OPT_RE + ")?",
                    "(?<f>" + VNUM_RE + ")u[0-9]+"
            ));
    /**
     * Must name every group in VSTR_PATTERN. Only the matching alternative sets its group, so the
     * first non-null one holds the version number.
     */
    private static final List<String> VERSION_GROUP_NAMES = Arrays.asList("a", "b", "c", "d", "e", "f");

    /**
     * Compliance level for Java8.
     */
    public static ComplianceLevel getDefault() {
        // "1.8" always parses to JDK8, so the orElse fallback is never reached.
        return parseJavaVersion("1.8").orElse(JDK8);
    }

    /**
     * Parse the compliance level as Java version. Supports the version schema of JEP 223.
     * <br><br>
     * 1.0 and 1.2 releases are not supported.
     *
     * @param level Compliance level.
     * @return an {@link Optional} of {@link ComplianceLevel} which matches the passed {@link String} instance
     */
    public static Optional<ComplianceLevel> parseJavaVersion(@Nullable String level) {
        if (level == null) {
            return Optional.empty();
        }
        Matcher m = VSTR_PATTERN.matcher(level);
        if (!m.matches()) {
            logger.debug("Compliance level {} not recognised", level);
            return Optional.empty();
        }
        Optional<String> versionGroup = VERSION_GROUP_NAMES.stream()
                .map(m::group)
                .filter(Objects::nonNull)
                .findFirst();
        if (!versionGroup.isPresent()) {
            logger.debug("Compliance level {} not recognised", level);
            return Optional.empty();
        }
        // Split various forms of the version matched
        String[] versions = versionGroup.get().split("\\.");
        // VNUM_RE guarantees digits here, but a number too large for int throws
        // NumberFormatException.
        int firstVersion = Integer.parseInt(versions[0]);
        // A leading number above 1 is the level itself, e.g. "11.0.2" gives 11. A leading 1 means
        // the old "1.x" scheme, so "1.8" gives 8.
        if (firstVersion > 1) {
            return ofJavaVersion(firstVersion);
        } else {
            // A bare "1" has no minor number and yields empty.
            if (versions.length >= 2) {
                int minorVersion = Integer.parseInt(versions[1]);
                return ofJavaVersion(minorVersion);
            } else {
                // No minor number to derive the level from
                logger.debug("Compliance level {} is not valid. Couldn't find MINOR number, see JEP 223", versionGroup.get());
                return Optional.empty();
            }
        }
    }

    /**
     * Returns {@link ComplianceLevel} based on passed {@code javaVersion}, i.e. if {@code javaVersion} is equal to {@code 9} then
     * {@code Optional.of(JDK9)} is returned.
     *
     * @param javaVersion Java language version for which {@code ComplianceLevel} enum is desired.
     * @return {@code Optional.of(ComplianceLevel)} based on passed {@code javaVersion} if current {@code ComplianceLevel} values
     * satisfy {@code javaVersion} or {@code Optional.empty()} otherwise.
     */
    private static Optional<ComplianceLevel> ofJavaVersion(int javaVersion) {
        // JDK3 has ordinal 0, so 8 maps to index 5, which is JDK8. Versions below 3 or above the
        // last constant give empty.
        int index = javaVersion - 3;
        ComplianceLevel[] levels = ComplianceLevel.values();
        if (index < 0 || index >= levels.length) {
            logger.debug("Compliance level {} not supported (must be between {} and {})", javaVersion, levels[0], levels[levels.length - 1]);
            return Optional.empty();
        }
        return Optional.of(ComplianceLevel.values()[index]);
    }

    private final String level;

    ComplianceLevel(String level) {
        this.level = level;
    }

    /**
     * Only 8, 11 and 17 count as supported; every other level returns false.
     */
    public final boolean isSupported() {
        switch (this) {
            case JDK8:
            case JDK11:
            case JDK17:
                return true;
            default:
                return false;
        }
    }

    public final String getLevel() {
        return level;
    }

    @Override
    public final String toString() {
        return level;
    }
};
