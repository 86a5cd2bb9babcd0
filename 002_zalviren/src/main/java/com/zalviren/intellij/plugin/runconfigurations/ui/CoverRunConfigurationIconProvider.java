/*
 * Supplies the run-configuration icon: a light or dark settings icon, both loaded once when the
 * class is initialised. The theme supplier is asked on every call, so a change of theme takes
 * effect the next time the icon is requested.
 */
package com.zalviren.intellij.plugin.runconfigurations.ui;

import com.intellij.openapi.util.IconLoader;

import java.util.function.Supplier;

import javax.swing.Icon;

public class CoverRunConfigurationIconProvider {

    private static final Icon settingsLightIcon =
        IconLoader.findIcon("/icons/settingsLight.svg",
            CoverRunConfigurationIconProvider.class.getClassLoader());

    private static final Icon settingsDarkIcon =
        IconLoader.findIcon("/icons/settingsDark.svg",
            CoverRunConfigurationIconProvider.class.getClassLoader());

    private final Supplier<Boolean> darkThemeSupplier;

    public CoverRunConfigurationIconProvider(Supplier<Boolean> darkThemeSupplier) {
        this.darkThemeSupplier = darkThemeSupplier;
    }

    public Icon getRunConfigurationIcon() {
        // The supplier's Boolean is unboxed. True picks the dark icon; false falls through to the
        // light one.
        if (darkThemeSupplier.get()) {
            return settingsDarkIcon;
        }
        return settingsLightIcon;
    }
}
