package com.zalviren.cover.events;

import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.commons.classloading.Classpath;

import java.nio.file.Path;

/**
 * provides context for listener logic to help with actions such as cancellation.
 *
 */
public interface GenerationContext extends Cancellable2 {

    /**
     * Takes the deprecated EventListener type, not TestGenerationListener.
     */
    void addListener(EventListener onProgress);

    Classpath getClasspath();

    Path getJavaExecutable();
}
