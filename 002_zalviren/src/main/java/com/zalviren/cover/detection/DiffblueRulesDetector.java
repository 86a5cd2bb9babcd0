package com.zalviren.cover.detection;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DomainObjectRuleDetectorMessage;
import com.zalviren.cover.sandbox.loading.SandboxClassLoader;
import com.zalviren.fuzztest.rules.RulesLoader;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.nio.file.Path;
import java.util.function.BiConsumer;

/**
 * {@link Fact} detector for finding and caching the Diffblue CoverRules config files for the current application.
 */
public final class DiffblueRulesDetector extends FactDetector {

  public DiffblueRulesDetector() {
    super(builder().provides(CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES)
        .providesValue(CommonsFacts.SPECIFIED_WORKING_DIRECTORY, CommonsFacts.SELECTED_CLASSPATH));
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    // The classpath and working directory are listed under providesValue in the constructor and
    // are read with get() without an emptiness check. A failure building the class loader is outside
    // the try below and propagates.
    final ClassLoaderProvider loaderProvider = new ClassLoaderProvider(
        new SandboxClassLoader(CommonsFacts.SELECTED_CLASSPATH.getValue(store).get()));
    // Each rules file the scanner reports is forwarded as a progress-end event, carrying the
    // integer and path the scanner passes.
    final BiConsumer<Path, Integer> visitor =
        (p, i) -> listener.onProgressEnd(CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES,
            new DomainObjectRuleDetectorMessage(i, p));
    try {
      final Path workingDirectory = CommonsFacts.SPECIFIED_WORKING_DIRECTORY.getValue(store).get();
      final RulesLoader rules = new RulesLoader(workingDirectory, loaderProvider);
      // Scanning runs before the rules are loaded, so progress events appear even if loading then
      // fails.
      new RulesLoader(workingDirectory, loaderProvider).scan(visitor);
      Pair.of(rules, rules.getRules());
      // TRUE is stored only when scanning and loading both complete; any BaseException from them
      // becomes the fact's error instead.
      CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES.setValue(store, Boolean.TRUE);
    } catch (final BaseException e) {
      CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES.setError(store, e);
    }
  }

}
