/*
 * Applies a visibility flag and icon to a Presentation when run. The icon is written only when
 * visible, so hiding keeps whatever icon the presentation already had, such as the one update set.
 */
package com.zalviren.intellij.plugin.writetests;

import com.intellij.openapi.actionSystem.Presentation;

import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Applies visibility and icon to an action presentation.
 */
final class PresentationSetter implements Runnable {
    private final Presentation presentation;
    private final boolean isVisible;
    private final Icon icon;

    PresentationSetter(Presentation presentation, boolean isVisible, @Nullable Icon icon) {
        this.presentation = presentation;
        this.isVisible = isVisible;
        this.icon = icon;
    }

    @Override
    public final void run() {
        if (isVisible) {
            presentation.setIcon(icon);
        }
        presentation.setVisible(isVisible);
    }
}
