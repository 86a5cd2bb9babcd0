/*
 * Checks whether Spring artifacts found on a class path fit the Spring core version beside them,
 * using two static tables keyed by core version. One table lists the boot versions each core
 * version works with; the other lists the security-web versions. An instance holds a map from
 * artifact name to version, built either by matching jar file names on a Classpath or from a
 * caller's map. checkCompatibility picks a table by artifact id and looks up the core version's
 * set of versions. When the artifact's version is missing from that set, it throws a BaseException
 * that names the core, the found dependency and one suggested version. latestCoreVersion reads
 * only the static tables and returns the highest core version below a configured ceiling.
 */
package com.zalviren.cover.setup;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.utils.Configuration2;
import com.vdurmont.semver4j.Semver;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static com.zalviren.cover.setup.DependencyType.BOOT;
import static com.zalviren.cover.setup.DependencyType.BOOT_TEST;
import static com.zalviren.cover.setup.DependencyType.CORE;
import static com.zalviren.cover.setup.DependencyType.SECURITY_WEB;

/**
 * Holds the static compatibility tables and, per instance, the artifact versions to check against
 * them; the class is final, so behaviour cannot be changed by subclassing.
 */
public final class SpringCompatibility {

    /**
     * Maps each core version (first argument of addPair) to the spring-boot versions listed with
     * it; checkCompatibility also uses it for spring-boot-test. One core version can carry several
     * boot versions, for example 5.3.25 maps to both 2.7.9 and 2.7.8, and 5.3.20 maps to 2.7.0,
     * 2.6.8 and 2.5.14. Each string is parsed with Semver's default constructor. If Semver rejects
     * a string, the exception escapes the static initializer and the class fails to load.
     */
    private static MultiMap<Semver, Semver> bootCoreVersions =
            new VersionTable().addPair("6.0.7", "3.0.5")
            .addPair("6.0.6", "3.0.4")
            .addPair("6.0.5", "3.0.3")
            .addPair("6.0.4", "3.0.2")
            .addPair("6.0.4", "3.0.2")
            .addPair("6.0.3", "3.0.1")
            .addPair("6.0.2", "3.0.0")
            .addPair("5.3.26", "2.7.10")
            .addPair("5.3.25", "2.7.9")
            .addPair("5.3.25", "2.7.8")
            .addPair("5.3.24", "2.7.7")
            .addPair("5.3.24", "2.7.6")
            .addPair("5.3.23", "2.7.5")
            .addPair("5.3.23", "2.7.4")
            .addPair("5.3.22", "2.7.3")
            .addPair("5.3.22", "2.7.2")
            .addPair("5.3.21", "2.7.1")
            .addPair("5.3.20", "2.7.0")
            .addPair("5.3.23", "2.6.13")
            .addPair("5.3.23", "2.6.12")
            .addPair("5.3.22", "2.6.11")
            .addPair("5.3.22", "2.6.10")
            .addPair("5.3.21", "2.6.9")
            .addPair("5.3.20", "2.6.8")
            .addPair("5.3.19", "2.6.7")
            .addPair("5.3.18", "2.6.6")
            .addPair("5.3.17", "2.6.5")
            .addPair("5.3.16", "2.6.4")
            .addPair("5.3.15", "2.6.3")
            .addPair("5.3.14", "2.6.2")
            .addPair("5.3.13", "2.6.1")
            .addPair("5.3.13", "2.6.0")
            .addPair("5.3.20", "2.5.14")
            .addPair("5.3.19", "2.5.13")
            .addPair("5.3.18", "2.5.12")
            .addPair("5.3.17", "2.5.11")
            .addPair("5.3.16", "2.5.10")
            .addPair("5.3.15", "2.5.9")
            .addPair("5.3.14", "2.5.8")
            .addPair("5.3.13", "2.5.7")
            .addPair("5.3.12", "2.5.6")
            .addPair("5.3.10", "2.5.5")
            .addPair("5.3.9", "2.5.4")
            .addPair("5.3.9", "2.5.3")
            .addPair("5.3.8", "2.5.2")
            .addPair("5.3.8", "2.5.1")
            .addPair("5.3.7", "2.5.0")
            .addPair("5.3.13", "2.4.13")
            .addPair("5.3.12", "2.4.12")
            .addPair("5.3.10", "2.4.11")
            .addPair("5.3.9", "2.4.10")
            .addPair("5.3.9", "2.4.9")
            .addPair("5.3.8", "2.4.8")
            .addPair("5.3.8", "2.4.7")
            .addPair("5.3.7", "2.4.6")
            .addPair("5.3.6", "2.4.5")
            .addPair("5.3.5", "2.4.4")
            .addPair("5.3.4", "2.4.3")
            .addPair("5.3.3", "2.4.2")
            .addPair("5.3.2", "2.4.1")
            .addPair("5.3.1", "2.4.0")
            .addPair("5.2.15.RELEASE", "2.3.12.RELEASE")
            .addPair("5.2.15.RELEASE", "2.3.11.RELEASE")
            .addPair("5.2.14.RELEASE", "2.3.10.RELEASE")
            .addPair("5.2.13.RELEASE", "2.3.9.RELEASE")
            .addPair("5.2.12.RELEASE", "2.3.8.RELEASE")
            .addPair("5.2.12.RELEASE", "2.3.7.RELEASE")
            .addPair("5.2.11.RELEASE", "2.3.6.RELEASE")
            .addPair("5.2.10.RELEASE", "2.3.5.RELEASE")
            .addPair("5.2.9.RELEASE", "2.3.4.RELEASE")
            .addPair("5.2.8.RELEASE", "2.3.3.RELEASE")
            .addPair("5.2.8.RELEASE", "2.3.2.RELEASE")
            .addPair("5.2.7.RELEASE", "2.3.1.RELEASE")
            .addPair("5.2.6.RELEASE", "2.3.0.RELEASE")
            .addPair("5.2.12.RELEASE", "2.2.12.RELEASE")
            .addPair("5.2.10.RELEASE", "2.2.11.RELEASE")
            .addPair("5.2.9.RELEASE", "2.2.10.RELEASE")
            .addPair("5.2.8.RELEASE", "2.2.9.RELEASE")
            .addPair("5.2.7.RELEASE", "2.2.8.RELEASE")
            .addPair("5.2.6.RELEASE", "2.2.7.RELEASE")
            .addPair("5.2.5.RELEASE", "2.2.6.RELEASE")
            .addPair("5.2.4.RELEASE", "2.2.5.RELEASE")
            .addPair("5.2.3.RELEASE", "2.2.4.RELEASE")
            .addPair("5.2.3.RELEASE", "2.2.3.RELEASE")
            .addPair("5.2.2.RELEASE", "2.2.2.RELEASE")
            .addPair("5.2.1.RELEASE", "2.2.1.RELEASE")
            .addPair("5.2.0.RELEASE", "2.2.0.RELEASE")
            .addPair("5.1.19.RELEASE", "2.1.18.RELEASE")
            .addPair("5.1.18.RELEASE", "2.1.17.RELEASE")
            .addPair("5.1.17.RELEASE", "2.1.16.RELEASE")
            .addPair("5.1.16.RELEASE", "2.1.15.RELEASE")
            .addPair("5.1.15.RELEASE", "2.1.14.RELEASE")
            .addPair("5.1.14.RELEASE", "2.1.13.RELEASE")
            .addPair("5.1.13.RELEASE", "2.1.12.RELEASE")
            .addPair("5.1.12.RELEASE", "2.1.11.RELEASE")
            .addPair("5.1.11.RELEASE", "2.1.10.RELEASE")
            .addPair("5.1.10.RELEASE", "2.1.9.RELEASE")
            .addPair("5.1.9.RELEASE", "2.1.8.RELEASE")
            .addPair("5.1.9.RELEASE", "2.1.7.RELEASE")
            .addPair("5.1.8.RELEASE", "2.1.6.RELEASE")
            .addPair("5.1.7.RELEASE", "2.1.5.RELEASE")
            .addPair("5.1.6.RELEASE", "2.1.4.RELEASE")
            .addPair("5.1.5.RELEASE", "2.1.3.RELEASE")
            .addPair("5.1.4.RELEASE", "2.1.2.RELEASE")
            .addPair("5.1.3.RELEASE", "2.1.1.RELEASE")
            .addPair("5.1.2.RELEASE", "2.1.0.RELEASE")
            .addPair("5.0.13.RELEASE", "2.0.9.RELEASE")
            .addPair("5.0.12.RELEASE", "2.0.8.RELEASE")
            .addPair("5.0.11.RELEASE", "2.0.7.RELEASE")
            .addPair("5.0.10.RELEASE", "2.0.6.RELEASE")
            .addPair("5.0.9.RELEASE", "2.0.5.RELEASE")
            .addPair("5.0.8.RELEASE", "2.0.4.RELEASE")
            .addPair("5.0.7.RELEASE", "2.0.3.RELEASE")
            .addPair("5.0.6.RELEASE", "2.0.2.RELEASE")
            .addPair("5.0.5.RELEASE", "2.0.1.RELEASE")
            .addPair("5.0.4.RELEASE", "2.0.0.RELEASE")
            .addPair("4.3.25.RELEASE", "1.5.22.RELEASE")
            .addPair("4.3.24.RELEASE", "1.5.21.RELEASE")
            .addPair("4.3.23.RELEASE", "1.5.20.RELEASE")
            .addPair("4.3.22.RELEASE", "1.5.19.RELEASE")
            .addPair("4.3.21.RELEASE", "1.5.18.RELEASE")
            .addPair("4.3.20.RELEASE", "1.5.17.RELEASE")
            .addPair("4.3.19.RELEASE", "1.5.16.RELEASE")
            .addPair("4.3.18.RELEASE", "1.5.15.RELEASE")
            .addPair("4.3.18.RELEASE", "1.5.14.RELEASE")
            .addPair("4.3.17.RELEASE", "1.5.13.RELEASE")
            .addPair("4.3.16.RELEASE", "1.5.12.RELEASE")
            .addPair("4.3.15.RELEASE", "1.5.11.RELEASE")
            .addPair("4.3.14.RELEASE", "1.5.10.RELEASE")
            .addPair("4.3.13.RELEASE", "1.5.9.RELEASE")
            .addPair("4.3.12.RELEASE", "1.5.8.RELEASE")
            .addPair("4.3.11.RELEASE", "1.5.7.RELEASE")
            .addPair("4.3.10.RELEASE", "1.5.6.RELEASE")
            .addPair("4.3.10.RELEASE", "1.5.5.RELEASE")
            .addPair("4.3.9.RELEASE", "1.5.4.RELEASE")
            .addPair("4.3.8.RELEASE", "1.5.3.RELEASE")
            .addPair("4.3.7.RELEASE", "1.5.2.RELEASE")
            .addPair("4.3.6.RELEASE", "1.5.1.RELEASE")
            .addPair("4.3.6.RELEASE", "1.5.0.RELEASE")
            .addPair("4.3.9.RELEASE", "1.4.7.RELEASE")
            .addPair("4.3.8.RELEASE", "1.4.6.RELEASE")
            .addPair("4.3.7.RELEASE", "1.4.5.RELEASE")
            .addPair("4.3.6.RELEASE", "1.4.4.RELEASE")
            .addPair("4.3.5.RELEASE", "1.4.3.RELEASE")
            .addPair("4.3.4.RELEASE", "1.4.2.RELEASE")
            .addPair("4.3.3.RELEASE", "1.4.1.RELEASE")
            .addPair("4.3.2.RELEASE", "1.4.0.RELEASE")
            .addPair("4.2.8.RELEASE", "1.3.8.RELEASE")
            .addPair("4.2.7.RELEASE", "1.3.7.RELEASE")
            .addPair("4.2.7.RELEASE", "1.3.6.RELEASE")
            .addPair("4.2.6.RELEASE", "1.3.5.RELEASE")
            .addPair("4.2.6.RELEASE", "1.3.4.RELEASE")
            .addPair("4.2.5.RELEASE", "1.3.3.RELEASE")
            .addPair("4.2.4.RELEASE", "1.3.2.RELEASE")
            .addPair("4.2.4.RELEASE", "1.3.1.RELEASE")
            .addPair("4.2.3.RELEASE", "1.3.0.RELEASE")
            .addPair("4.1.9.RELEASE", "1.2.8.RELEASE")
            .addPair("4.1.8.RELEASE", "1.2.7.RELEASE")
            .addPair("4.1.7.RELEASE", "1.2.6.RELEASE")
            .addPair("4.1.7.RELEASE", "1.2.5.RELEASE")
            .addPair("4.1.6.RELEASE", "1.2.4.RELEASE")
            .addPair("4.1.6.RELEASE", "1.2.3.RELEASE")
            .addPair("4.1.5.RELEASE", "1.2.2.RELEASE")
            .addPair("4.1.4.RELEASE", "1.2.1.RELEASE")
            .addPair("4.1.3.RELEASE", "1.2.0.RELEASE")
            .addPair("4.0.9.RELEASE", "1.1.12.RELEASE")
            .addPair("4.0.9.RELEASE", "1.1.11.RELEASE")
            .addPair("4.0.8.RELEASE", "1.1.10.RELEASE")
            .addPair("4.0.8.RELEASE", "1.1.9.RELEASE")
            .addPair("4.0.7.RELEASE", "1.1.8.RELEASE")
            .addPair("4.0.7.RELEASE", "1.1.7.RELEASE")
            .addPair("4.0.7.RELEASE", "1.1.6.RELEASE")
            .addPair("4.0.6.RELEASE", "1.1.5.RELEASE")
            .addPair("4.0.6.RELEASE", "1.1.4.RELEASE")
            .addPair("4.0.5.RELEASE", "1.1.3.RELEASE")
            .addPair("4.0.5.RELEASE", "1.1.2.RELEASE")
            .addPair("4.0.5.RELEASE", "1.1.1.RELEASE")
            .addPair("4.0.5.RELEASE", "1.1.0.RELEASE")
            .addPair("4.0.3.RELEASE", "1.0.2.RELEASE")
            .addPair("4.0.3.RELEASE", "1.0.1.RELEASE")
            .addPair("4.0.3.RELEASE", "1.0.0.RELEASE").getVersionMap();


    /**
     * Maps each core version to the spring-security-web versions listed with it. Here the relation
     * runs both ways as many-to-many: one security version can sit under several core versions
     * (5.6.2 appears under every core from 5.3.13 to 5.3.18), and one core version can list
     * several security versions. This table is keyed the same way as the boot table, so
     * latestCoreVersion can merge the key sets of both.
     */
    private static MultiMap<Semver, Semver> securityWebCoreVersions =
            new VersionTable().addPair("6.0.8", "6.0.3")
            .addPair("6.0.5", "6.0.2")
            .addPair("6.0.3", "6.0.1")
            .addPair("6.0.0", "6.0.0")
            .addPair("5.3.27", "5.8.3")
            .addPair("5.3.25", "5.8.2")
            .addPair("5.3.24", "5.8.1")
            .addPair("5.3.24", "5.8.0")
            .addPair("5.3.27", "5.7.8")
            .addPair("5.3.25", "5.7.7")
            .addPair("5.3.24", "5.7.6")
            .addPair("5.3.23", "5.7.5")
            .addPair("5.3.23", "5.7.4")
            .addPair("5.3.23", "5.7.3")
            .addPair("5.3.22", "5.7.3")
            .addPair("5.3.21", "5.7.2")
            .addPair("5.3.20", "5.7.1")
            .addPair("5.3.20", "5.7.0")
            .addPair("5.3.23", "5.6.9")
            .addPair("5.3.23", "5.6.8")
            .addPair("5.3.22", "5.6.7")
            .addPair("5.3.21", "5.6.6")
            .addPair("5.3.20", "5.6.5")
            .addPair("5.3.20", "5.6.4")
            .addPair("5.3.19", "5.6.3")
            .addPair("5.3.18", "5.6.3")
            .addPair("5.3.18", "5.6.2")
            .addPair("5.3.17", "5.6.2")
            .addPair("5.3.16", "5.6.2")
            .addPair("5.3.15", "5.6.2")
            .addPair("5.3.14", "5.6.2")
            .addPair("5.3.13", "5.6.2")
            .addPair("5.3.15", "5.6.1")
            .addPair("5.3.14", "5.6.1")
            .addPair("5.3.13", "5.6.0")
            .addPair("5.3.20", "5.5.8")
            .addPair("5.3.20", "5.5.7")
            .addPair("5.3.19", "5.5.6")
            .addPair("5.3.18", "5.5.6")
            .addPair("5.3.18", "5.5.5")
            .addPair("5.3.17", "5.5.5")
            .addPair("5.3.16", "5.5.5")
            .addPair("5.3.15", "5.5.5")
            .addPair("5.3.14", "5.5.5")
            .addPair("5.3.13", "5.5.5")
            .addPair("5.3.15", "5.5.4")
            .addPair("5.3.14", "5.5.4")
            .addPair("5.3.13", "5.5.3")
            .addPair("5.3.12", "5.5.3")
            .addPair("5.3.11", "5.5.3")
            .addPair("5.3.10", "5.5.2")
            .addPair("5.3.9", "5.5.2")
            .addPair("5.3.9", "5.5.1")
            .addPair("5.3.8", "5.5.1")
            .addPair("5.3.8", "5.5.0")
            .addPair("5.3.7", "5.5.0")
            .addPair("5.3.12", "5.4.9")
            .addPair("5.2.19.RELEASE", "5.4.10")
            .addPair("5.2.18.RELEASE", "5.4.9")
            .addPair("5.3.10", "5.4.8")
            .addPair("5.3.9", "5.4.8")
            .addPair("5.2.16.RELEASE", "5.4.8")
            .addPair("5.3.9", "5.4.7")
            .addPair("5.3.8", "5.4.7")
            .addPair("5.2.15.RELEASE", "5.4.7")
            .addPair("5.3.8", "5.4.6")
            .addPair("5.3.7", "5.4.6")
            .addPair("5.3.6", "5.4.6")
            .addPair("5.2.13.RELEASE", "5.4.6")
            .addPair("5.3.5", "5.4.5")
            .addPair("5.3.4", "5.4.5")
            .addPair("5.2.13.RELEASE", "5.4.5")
            .addPair("5.2.12.RELEASE", "5.4.4")
            .addPair("5.2.12.RELEASE", "5.4.3")
            .addPair("5.3.3", "5.4.2")
            .addPair("5.3.2", "5.4.2")
            .addPair("5.2.11.RELEASE", "5.4.2")
            .addPair("5.3.1", "5.4.1")
            .addPair("5.2.9.RELEASE", "5.4.1")
            .addPair("5.2.8.RELEASE", "5.4.0")
            .addPair("5.2.19.RELEASE", "5.3.13.RELEASE")
            .addPair("5.2.18.RELEASE", "5.3.12.RELEASE")
            .addPair("5.2.16.RELEASE", "5.3.11.RELEASE")
            .addPair("5.2.15.RELEASE", "5.3.10.RELEASE")
            .addPair("5.2.13.RELEASE", "5.3.9.RELEASE")
            .addPair("5.2.13.RELEASE", "5.3.8.RELEASE")
            .addPair("5.2.12.RELEASE", "5.3.8.RELEASE")
            .addPair("5.2.12.RELEASE", "5.3.7.RELEASE")
            .addPair("5.2.12.RELEASE", "5.3.6.RELEASE")
            .addPair("5.2.11.RELEASE", "5.3.6.RELEASE")
            .addPair("5.2.11.RELEASE", "5.3.5.RELEASE")
            .addPair("5.2.10.RELEASE", "5.3.5.RELEASE")
            .addPair("5.2.9.RELEASE", "5.3.5.RELEASE")
            .addPair("5.2.9.RELEASE", "5.3.4.RELEASE")
            .addPair("5.2.8.RELEASE", "5.3.4.RELEASE")
            .addPair("5.2.8.RELEASE", "5.3.3.RELEASE")
            .addPair("5.2.7.RELEASE", "5.3.3.RELEASE")
            .addPair("5.2.6.RELEASE", "5.3.3.RELEASE")
            .addPair("5.2.6.RELEASE", "5.3.2.RELEASE")
            .addPair("5.2.5.RELEASE", "5.3.1.RELEASE")
            .addPair("5.2.4.RELEASE", "5.3.0.RELEASE")
            .addPair("5.2.19.RELEASE", "5.2.15.RELEASE")
            .addPair("5.2.19.RELEASE", "5.2.14.RELEASE")
            .addPair("5.2.18.RELEASE", "5.2.13.RELEASE")
            .addPair("5.2.16.RELEASE", "5.2.12.RELEASE")
            .addPair("5.2.15.RELEASE", "5.2.11.RELEASE")
            .addPair("5.2.13.RELEASE", "5.2.10.RELEASE")
            .addPair("5.2.12.RELEASE", "5.2.9.RELEASE")
            .addPair("5.2.12.RELEASE", "5.2.8.RELEASE")
            .addPair("5.2.11.RELEASE", "5.2.8.RELEASE")
            .addPair("5.2.10.RELEASE", "5.2.7.RELEASE")
            .addPair("5.2.9.RELEASE", "5.2.7.RELEASE")
            .addPair("5.2.9.RELEASE", "5.2.6.RELEASE")
            .addPair("5.2.8.RELEASE", "5.2.6.RELEASE")
            .addPair("5.2.8.RELEASE", "5.2.5.RELEASE")
            .addPair("5.2.6.RELEASE", "5.2.5.RELEASE")
            .addPair("5.2.7.RELEASE", "5.2.5.RELEASE")
            .addPair("5.2.6.RELEASE", "5.2.4.RELEASE")
            .addPair("5.2.5.RELEASE", "5.2.3.RELEASE")
            .addPair("5.2.5.RELEASE", "5.2.2.RELEASE")
            .addPair("5.2.4.RELEASE", "5.2.2.RELEASE")
            .addPair("5.2.3.RELEASE", "5.2.1.RELEASE")
            .addPair("5.2.2.RELEASE", "5.2.1.RELEASE")
            .addPair("5.2.1.RELEASE", "5.2.1.RELEASE")
            .addPair("5.2.0.RELEASE", "5.2.0.RELEASE")
            .addPair("5.1.19.RELEASE", "5.1.13.RELEASE")
            .addPair("5.1.18.RELEASE", "5.1.12.RELEASE")
            .addPair("5.1.17.RELEASE", "5.1.11.RELEASE")
            .addPair("5.1.16.RELEASE", "5.1.11.RELEASE")
            .addPair("5.1.15.RELEASE", "5.1.10.RELEASE")
            .addPair("5.1.14.RELEASE", "5.1.9.RELEASE")
            .addPair("5.1.14.RELEASE", "5.1.8.RELEASE")
            .addPair("5.1.13.RELEASE", "5.1.7.RELEASE")
            .addPair("5.1.12.RELEASE", "5.1.7.RELEASE")
            .addPair("5.1.11.RELEASE", "5.1.7.RELEASE")
            .addPair("5.1.10.RELEASE", "5.1.6.RELEASE")
            .addPair("5.1.9.RELEASE", "5.1.6.RELEASE")
            .addPair("5.1.8.RELEASE", "5.1.5.RELEASE")
            .addPair("5.1.7.RELEASE", "5.1.5.RELEASE")
            .addPair("5.1.6.RELEASE", "5.1.5.RELEASE")
            .addPair("5.1.5.RELEASE", "5.1.4.RELEASE")
            .addPair("5.1.4.RELEASE", "5.1.3.RELEASE")
            .addPair("5.1.3.RELEASE", "5.1.2.RELEASE")
            .addPair("5.1.2.RELEASE", "5.1.1.RELEASE")
            .addPair("5.0.13.RELEASE", "5.0.12.RELEASE")
            .addPair("5.0.12.RELEASE", "5.0.11.RELEASE")
            .addPair("5.0.11.RELEASE", "5.0.10.RELEASE")
            .addPair("5.0.10.RELEASE", "5.0.9.RELEASE")
            .addPair("5.0.9.RELEASE", "5.0.8.RELEASE")
            .addPair("5.0.8.RELEASE", "5.0.7.RELEASE")
            .addPair("5.0.7.RELEASE", "5.0.6.RELEASE")
            .addPair("5.0.6.RELEASE", "5.0.5.RELEASE")
            .addPair("5.0.5.RELEASE", "5.0.4.RELEASE")
            .addPair("5.0.4.RELEASE", "5.0.3.RELEASE")
            .addPair("4.3.30.RELEASE", "4.2.20.RELEASE")
            .addPair("4.3.28.RELEASE", "4.2.19.RELEASE")
            .addPair("4.3.26.RELEASE", "4.2.18.RELEASE")
            .addPair("4.3.26.RELEASE", "4.2.17.RELEASE")
            .addPair("4.3.26.RELEASE", "4.2.16.RELEASE")
            .addPair("4.3.26.RELEASE", "4.2.15.RELEASE")
            .addPair("4.3.26.RELEASE", "4.2.14.RELEASE")
            .addPair("4.3.25.RELEASE", "4.2.13.RELEASE")
            .addPair("4.3.23.RELEASE", "4.2.13.RELEASE")
            .addPair("4.3.24.RELEASE", "4.2.12.RELEASE")
            .addPair("4.3.23.RELEASE", "4.2.12.RELEASE")
            .addPair("4.3.22.RELEASE", "4.2.11.RELEASE")
            .addPair("4.3.21.RELEASE", "4.2.10.RELEASE")
            .addPair("4.3.20.RELEASE", "4.2.9.RELEASE")
            .addPair("4.3.19.RELEASE", "4.2.8.RELEASE")
            .addPair("4.3.18.RELEASE", "4.2.7.RELEASE")
            .addPair("4.3.17.RELEASE", "4.2.6.RELEASE")
            .addPair("4.3.16.RELEASE", "4.2.5.RELEASE")
            .addPair("4.3.15.RELEASE", "4.2.5.RELEASE")
            .addPair("4.3.14.RELEASE", "4.2.4.RELEASE")
            .addPair("4.3.13.RELEASE", "4.2.3.RELEASE")
            .addPair("4.3.12.RELEASE", "4.2.3.RELEASE")
            .addPair("4.3.11.RELEASE", "4.2.3.RELEASE")
            .addPair("4.3.10.RELEASE", "4.2.3.RELEASE")
            .addPair("4.3.9.RELEASE", "4.2.3.RELEASE")
            .addPair("4.3.8.RELEASE", "4.2.2.RELEASE")
            .addPair("4.3.7.RELEASE", "4.2.2.RELEASE")
            .addPair("4.3.6.RELEASE", "4.2.1.RELEASE")
            .addPair("4.3.9.RELEASE", "4.1.4.RELEASE")
            .addPair("4.3.8.RELEASE", "4.1.4.RELEASE")
            .addPair("4.3.7.RELEASE", "4.1.4.RELEASE")
            .addPair("4.3.6.RELEASE", "4.1.4.RELEASE")
            .addPair("4.3.5.RELEASE", "4.1.4.RELEASE")
            .addPair("4.3.4.RELEASE", "4.1.3.RELEASE")
            .addPair("4.3.3.RELEASE", "4.1.3.RELEASE")
            .addPair("4.3.2.RELEASE", "4.1.1.RELEASE")
            .addPair("4.2.8.RELEASE", "4.0.4.RELEASE")
            .addPair("4.2.7.RELEASE", "4.0.4.RELEASE")
            .addPair("4.2.6.RELEASE", "4.0.4.RELEASE")
            .addPair("4.2.5.RELEASE", "4.0.3.RELEASE")
            .addPair("4.2.4.RELEASE", "4.0.3.RELEASE")
            .addPair("4.2.3.RELEASE", "4.0.3.RELEASE")
            .addPair("4.1.9.RELEASE", "3.2.9.RELEASE")
            .addPair("4.1.8.RELEASE", "3.2.8.RELEASE")
            .addPair("4.1.7.RELEASE", "3.2.8.RELEASE")
            .addPair("4.1.7.RELEASE", "3.2.7.RELEASE")
            .addPair("4.1.6.RELEASE", "3.2.7.RELEASE")
            .addPair("4.1.5.RELEASE", "3.2.6.RELEASE")
            .addPair("4.1.4.RELEASE", "3.2.5.RELEASE")
            .addPair("4.1.3.RELEASE", "3.2.5.RELEASE")
            .addPair("4.0.9.RELEASE", "3.2.7.RELEASE")
            .addPair("4.0.9.RELEASE", "3.2.5.RELEASE")
            .addPair("4.0.8.RELEASE", "3.2.5.RELEASE")
            .addPair("4.0.7.RELEASE", "3.2.5.RELEASE")
            .addPair("4.0.6.RELEASE", "3.2.4.RELEASE")
            .addPair("4.0.5.RELEASE", "3.2.4.RELEASE")
            .addPair("4.0.3.RELEASE", "3.2.3.RELEASE").getVersionMap();

    /**
     * Version table mapping each Spring Core version to the versions of another Spring artifact
     * it is declared to be compatible with.
     */
    static final class VersionTable {
        /**
         * Receives every pair added through addPair; the key is the core version and the value is
         * the other artifact's version.
         */
        private final MultiMap<Semver, Semver> versionMap = new MultiMap<>();

        /**
         * The constructor is private, but the enclosing class can still call it, so tables are
         * built only inside this file.
         */
        private VersionTable() {}

        /**
         * Returns this so that calls can be chained, as the static initializers do. Repeated
         * pairs, such as 6.0.4 with 3.0.2, are passed to MultiMap.put as they are, and MultiMap
         * decides how duplicates are handled.
         */
        public final VersionTable addPair(final String springCore, final String otherVersion) {
            // Both strings are parsed here with Semver's default type, unlike the class path
            // versions, which the constructor parses with LOOSE.
            versionMap.put(new Semver(springCore), new Semver(otherVersion));
            return this;
        }

        /**
         * Returns the builder's own map rather than a copy, so the static fields end up holding
         * the same MultiMap the builder filled.
         */
        public final MultiMap<Semver, Semver> getVersionMap() {
            return versionMap;
        }
    }

    /**
     * Works purely from the static tables and never from an instance's class path.
     */
    public static Semver latestCoreVersion() {
        // Merges the core-version keys of both tables and keeps only those strictly lower than
        // Configuration2.springCoreNotSupportedAboveVersion. It then takes the maximum by Semver's
        // natural order and falls back to Configuration2.springCoreRecommendedVersion when no key
        // passes the filter. For example, with a ceiling of 6.0.0 every 6.0.x key is dropped. The
        // boot table then tops out at 5.3.26, but the security table has 5.3.27, so 5.3.27 is
        // returned.
        return Stream.concat(bootCoreVersions.asMap().keySet().stream(), securityWebCoreVersions.asMap().keySet().stream())
                .filter(coreVersion -> coreVersion.isLowerThan(Configuration2.springCoreNotSupportedAboveVersion))
                .max(Comparator.naturalOrder())
                .orElse(Configuration2.springCoreRecommendedVersion);
    }

    /**
     * Extract the spring artifact names and versions from a class path.
     */
    public SpringCompatibility(final Classpath classpath) {
        // matches() must cover the whole file name. The jarName group must start with "spring-",
        // and jarVersion is whatever follows a hyphen that is directly followed by a digit.
        // Because jarName is greedy, the last such hyphen wins: "spring-boot-test-2.7.10.jar"
        // gives jarName spring-boot-test and jarVersion 2.7.10.
        final Pattern springJarName = Pattern.compile("(?<jarName>spring-.*)-(?<jarVersion>\\d.*).jar");
        // Each class path entry is reduced to its file name before matching, so directory names
        // play no part. Versions are parsed with Semver LOOSE so that suffixed forms such as
        // "5.2.15.RELEASE" are accepted. The resulting map is keyed by artifact name, for example
        // "spring-core" or "spring-boot", which is what checkCompatibility looks up later.
        artifactVersions = classpath.stream()
                // class path entries that are not spring jars are skipped
                .map(Path::getFileName)
                .map(Path::toString)
                .map(springJarName::matcher)
                .filter(Matcher::matches)
                .collect(Subscription.toLinkedHashMap(
                        matcher -> matcher.group("jarName"),
                        matcher -> new Semver(matcher.group("jarVersion"), Semver.SemverType.LOOSE)));
    }

    /**
     * Construct from map of Spring artifact names to versions.
     */
    public SpringCompatibility(final Map<String, Semver> artifactVersions) {
        // Collections.unmodifiableMap wraps the caller's map as a read-only view rather than a
        // copy. Later changes the caller makes to its own map therefore show through in
        // artifactVersions and in checkCompatibility.
        this.artifactVersions = Collections.unmodifiableMap(artifactVersions);
    }

    /**
     * Turns one of the three supported artifact ids plus a version into a Dependency of the
     * matching DependencyType. checkCompatibility uses it to describe both the version found and
     * the suggested version.
     */
    private static Dependency dependencyFor(String artifactId, Semver version) {
        // Documents the accepted ids. This check runs only when Java assertions are enabled.
        assert "spring-boot".equals(artifactId) || "spring-boot-test".equals(artifactId) || "spring-security-web".equals(artifactId)
                : "expected spring-boot, spring-boot-test or spring-security-web but got " + artifactId;
        // spring-boot is tested first; every id other than the two boot names ends up in the final
        // branch.
        if ("spring-boot".equals(artifactId)) {
            // Builds the dependency through the BOOT type, which spring-boot maps to.
            return BOOT.createDependency(version);
        } else if ("spring-boot-test".equals(artifactId)) {
            // spring-boot-test gets its own type here, although checkCompatibility uses the boot
            // table to check its version.
            return BOOT_TEST.createDependency(version);
        } else {
            // With assertions disabled, any id that is not one of the two boot names lands here
            // and is treated as spring-security-web.
            return SECURITY_WEB.createDependency(version);
        }
    }

    /** Spring core version and other spring artifacts as derived from the class path. */
    private final Map<String, Semver> artifactVersions;

    /**
     * Get the Spring core version and other Spring artifact versions this object was created with.
     * @return a Map from artifact names to versions.
     */
    public final Map<String, Semver> getArtifactVersions() {
        // Returns the stored map as it is. It is unmodifiable when it comes from the map
        // constructor; in the class path case, its type comes from Subscription.toLinkedHashMap.
        return artifactVersions;
    }

    /**
     * Checks compatibility of a dependency with spring version defined in {@link #artifactVersions}.
     *
     * @param artifactId artifactId to check compatibility for.
     * @throws BaseException using {@link SpringCoreIncompatibleMessage} message if the dependency is not compatible
     */
    public final void checkCompatibility(final String artifactId) {
        // Chosen once per call from the artifact id, then used for the compatibility test and for
        // finding a suggested version.
        final MultiMap<Semver, Semver> compatibilityTable;
        // Both boot artifacts share the boot table, so a spring-boot-test version is compared
        // against the spring-boot versions listed for the core.
        if ("spring-boot".equals(artifactId) || "spring-boot-test".equals(artifactId)) {
            // Selects the table that maps core versions to boot versions.
            compatibilityTable = bootCoreVersions;
        } else if ("spring-security-web".equals(artifactId)) {
            // Selects the table that maps core versions to security-web versions.
            compatibilityTable = securityWebCoreVersions;
        } else {
            // An unsupported artifact id fails here only when assertions are enabled.
            assert false : String.format("Unsupported %s, expected %s, %s or %s",
                    artifactId, "spring-boot", "spring-boot-test", "spring-security-web");
            // Assigns the table for the unsupported-id case so that the final local variable is
            // definitely assigned on every path.
            compatibilityTable = null;
        }
        // Looks up the core version under the fixed key "spring-core"; the result is null when no
        // spring-core jar or entry was recorded.
        final Semver coreVersion = artifactVersions.get("spring-core");
        // Each of three cases counts as compatible. First, when the artifact itself is absent,
        // there is nothing to check. Second, when the table has no entry for the core version
        // (including a missing core), the combination cannot be judged. Third, the core's set
        // contains the artifact's version. For example, with core 5.3.20 and spring-boot 2.7.5,
        // the set for 5.3.20 holds 2.7.0, 2.6.8 and 2.5.14, so the result is false and the method
        // goes on to throw.
        final boolean compatible = artifactVersions.get(artifactId) == null
                || compatibilityTable.get(artifactVersions.get("spring-core")) == null
                || compatibilityTable.get(artifactVersions.get("spring-core"))
                        .contains(artifactVersions.get(artifactId));
        // A compatible combination ends the check without building any message.
        if (compatible) {
            // Returns normally for a compatible combination; only an incompatible one reaches the
            // code below.
            return;
        }
        // By this point the core's set is known to exist, so get(coreVersion) is non-null here.
        // This formatted "artifactId:version" string is used only by the assertion below.
        final Optional<String> matchingDependencyVersion = compatibilityTable.get(coreVersion)
                .stream()
                .map(version -> String.format("%s:%s", artifactId, version))
                .findFirst();
        // Picks the suggested version as whichever element the core's set yields first when
        // streamed. Which of several listed versions is chosen therefore depends on MultiMap's
        // collection order.
        final Optional<Semver> matchingFrameworksVersion = compatibilityTable.get(coreVersion)
                .stream()
                .findFirst();
        // Checked only with assertions enabled. matchingFrameworksVersion.get() below relies on
        // the same set being non-empty.
        assert matchingDependencyVersion.isPresent() : String.format("Expected compatible version with core for %s", artifactId);
        // The message carries three dependencies: the core version, the artifact at the version
        // found on the class path, and the same artifact at the suggested version. Both artifact
        // dependencies are built through dependencyFor, so they share the DependencyType chosen
        // from the artifact id.
        throw new BaseException(
                new SpringCoreIncompatibleMessage(
                        CORE.createDependency(coreVersion),
                        dependencyFor(artifactId, artifactVersions.get(artifactId)),
                        dependencyFor(artifactId, matchingFrameworksVersion.get())));
    }

}
