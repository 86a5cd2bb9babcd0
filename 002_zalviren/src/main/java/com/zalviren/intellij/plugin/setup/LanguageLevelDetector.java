/*
 * Reads a module's effective Java language level inside a read action and stores it as the
 * language level fact that LanguageLevelChecker validates. It then reports the level's presentable
 * text to the progress listener.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.message.detector.LanguageLevelDetectorMessage;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.LanguageLevelUtil;
import com.intellij.openapi.module.Module;
import com.intellij.pom.java.LanguageLevel;

public final class LanguageLevelDetector extends FactDetector {
  private final Module module;
  private final ProjectRunner executor;

  public LanguageLevelDetector(final Module module, final ProjectRunner executor) {
    super(builder().provides(LanguageLevelFact.LANGUAGE_LEVEL));
    this.module = module;
    this.executor = executor;
  }

  @Override
  protected final void detect(FactStore store, ProgressListener listener) {
    // The project model is read under the runner's read action, and the level is then stored and
    // reported outside it.
    LanguageLevel level = executor.readAction(()->LanguageLevelUtil.getEffectiveLanguageLevel(module));
    LanguageLevelFact.LANGUAGE_LEVEL.setValue(store, level);
    listener.onProgressEnd(
        LanguageLevelFact.LANGUAGE_LEVEL,
        new LanguageLevelDetectorMessage(level.getPresentableText()));
  }
}
