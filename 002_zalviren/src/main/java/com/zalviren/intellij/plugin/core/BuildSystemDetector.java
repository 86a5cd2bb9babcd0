/*
 * Names the build system behind an IntelliJ module from its external system id, for display and
 * for a Gradle check.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.cover.logging.LogConfig;
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager;
import com.intellij.openapi.module.Module;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class BuildSystemDetector {
    private static final Logger logger = LogConfig.getLoggerFor(BuildSystemDetector.class);

    public final String getBuildSystemName(final Optional<Module> module) {
        // An absent module yields "No Module"; a present one is resolved below.
        return module.map(this::resolveBuildSystemName).orElse("No Module");
    }

    private String resolveBuildSystemName(final Module module){
        final ExternalSystemModulePropertyManager propertyManager =
                ExternalSystemModulePropertyManager.getInstance(module);
        final String externalSystemId = propertyManager.getExternalSystemId();

        if ( null != externalSystemId ){
            // Lowercases and then capitalizes the id, so "GRADLE" becomes "Gradle"; a module with
            // no external system id is reported as "IntelliJ".
            return StringUtils.capitalize(externalSystemId.toLowerCase());
        }

        return "IntelliJ";
    }
    public final boolean isGradleModule(final Module module){
        // Relies on the normalization above, so only an id that lowercases to "gradle" matches.
        return resolveBuildSystemName(module).equals("Gradle");
    }
}
