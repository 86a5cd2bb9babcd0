package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.vdurmont.semver4j.Semver;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Publishes a version fact for every DependencyType, taken from the configured library-to-version
 * map. Each fact ends up holding either a version or a "not detected" error.
 */
public class DependencyVersionFacts extends FactDetector {
    static {
        LogConfig.getLoggerFor(DependencyVersionFacts.class);
    }

    /**
     * Declares every detected-dependency fact as provided. detect must therefore leave each one
     * set, as a value or as an error.
     */
    public DependencyVersionFacts() {
        super(
                builder()
                        .provides(DependencyType.getAllDetectedFacts().toArray(new Fact[0]))
                        .requires(ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP));
    }

    /**
     * Apply recommended versions where they have not already been explicitly specified.
     * @param factStore provides information from the detected environment.
     * @param recommendedVersions the fallback versions to assume where not already set.
     */
    private static void applyRecommendedVersions(
            FactStore factStore, EnumMap<DependencyType, Optional<Semver>> recommendedVersions) {
        // A fact that already has a result is left as it is. Only facts still unset get the
        // recommended version or an error.
        for (DependencyType dependencyType : DependencyType.values()) {
            Fact detectedFact = dependencyType.getDetectedFact();
            if (detectedFact.getResult(factStore).isPresent()) {
                continue;
            }
            // detect puts an entry for every DependencyType, so this lookup never returns null
            // when called from detect.
            Optional<Semver> recommended = recommendedVersions.get(dependencyType);
            // An empty Optional means the library key was absent from the map. The fact is marked
            // as an error rather than left unset.
            if (!recommended.isPresent()) {
                dependencyType.getDetectedFact().setError(factStore, new BaseException(new FactNotDetectedMessage()));
            } else {
                assert recommended.isPresent() : "recommended version should exist";
                assert !dependencyType.getDetectedFact().getResult(factStore).isPresent() :
                        String.format("%s is already set", dependencyType.getDetectedFact());
                dependencyType.getDetectedFact().setValue(factStore, recommended.get());
            }
        }
    }

    /**
     * Detect third-party dependency versions used in this environment.
     * @param factStore provides information from the detected environment.
     */
    @Override
    protected final void detect(FactStore factStore, ProgressListener listener) {
        EnumMap<DependencyType, Optional<Semver>> recommendedVersions =
                new EnumMap<>(DependencyType.class);

        // Progress is reported only for libraries found in the map. Missing libraries produce no
        // progress message, just an empty entry.
        for (DependencyType dependencyType : DependencyType.values()) {
            DependencyCheck dependencyChecker = dependencyType.getDetector();
            String dependencyName = dependencyChecker.getName();
            String dependencyLibraryKey = dependencyChecker.getLibraryKey();
            Map<String, Semver> libraryToVersion = ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP.getValue(factStore).get();
            Optional<Dependency> dependency;
            // Matching is by the exact library key. A library whose key is absent gets no version,
            // even if its name appears elsewhere.
            if (!libraryToVersion.containsKey(dependencyLibraryKey)) {
                dependency = Optional.empty();
            } else {
                Semver version = libraryToVersion.get(dependencyLibraryKey);
                listener.onProgressEnd(
                        dependencyType.getDetectedFact(),
                        new DetectedDependencyVersionMessage(dependencyName, version));
                dependency = Optional.of(dependencyType.createDependency(version));
            }
            recommendedVersions.put(dependencyType,
                    dependency.map(dep -> dep.getVersion()));
        }

        // Applied only after the loop, so every DependencyType already has an entry in
        // recommendedVersions.
        applyRecommendedVersions(factStore, recommendedVersions);
    }
}
