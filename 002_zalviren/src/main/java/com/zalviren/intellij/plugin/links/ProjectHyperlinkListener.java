package com.zalviren.intellij.plugin.links;

import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * HyperlinkListener implementation that scopes the openInBrowser handling to
 * {@link Project}s.
 */
public final class ProjectHyperlinkListener implements HyperlinkListener {

    /**
     * Scoped current {@link Project}
     */
    @Nullable
    private final Project project;

    /**
     * Associates {@link ProjectHyperlinkListener} with a {@link Project}.
     * @param project the project
     */
    private ProjectHyperlinkListener(@Nullable final Project project) {
       this.project = project;
    }

    /**
     * React to browser {@link HyperlinkEvent}s for a {@link Project}.
     *
     * @param event the event
     */
    @Override
    public final void hyperlinkUpdate(final HyperlinkEvent event) {
        // Only ACTIVATED events (a click) open the link. Hover ENTERED and EXITED events are
        // ignored.
        if (HyperlinkEvent.EventType.ACTIVATED == event.getEventType()) {
            // The project may be null and is passed to openInBrowser as it is.
            TestGenerationSupport.openInBrowser(event.getDescription(), this.project);
        }
    }

    /**
     * Links an {@link JTextPane} to a {@link Project}'s browser open event
     * handler.
     *
     * @param textPane the target browser pane
     * @param project either a target {@link Project} or null
     */
    public static void install(final JTextPane textPane,
                               @Nullable final Project project) {
         // Each call adds another listener, so installing twice on one pane opens a clicked link
         // twice.
         textPane.addHyperlinkListener(new ProjectHyperlinkListener(project));
    }
}
