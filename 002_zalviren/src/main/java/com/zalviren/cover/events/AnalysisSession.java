/*
 * Holds the settings and shared state of one analysis run. It wraps a Configuration and owns a
 * SandboxClassLoader over the configured classpath. It also carries the module, reflected classes,
 * temp directory and sandbox holder that other code sets during the run. Most getters read through
 * to the configuration, so feature flags are checked on every call; the TestFilter and cache
 * directory are fixed once in the constructor. close releases the class loader, and the default
 * combiner environment chooses whether existing test sources are read from
 * getExistingFileBehavior.
 */
package com.zalviren.cover.events;

import com.zalviren.matching.MemberMatcher;
import com.zalviren.filter.TestFilter;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ReadExistingTestMessage;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.cover.sandbox.loading.SandboxClassLoader;
import com.zalviren.cover.utils.Configuration2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * describes the analysis context
 */
public final class AnalysisSession implements AutoCloseable {

    /**
     * the configuration determines compiler settings, test framework used and more
     */
    private Configuration configuration;
    /**
     * the module being analysed
     */
    private ModuleLocation module;
    /**
     * contains reflectively discovered classes based on the module.
     */
    private List<Member> reflectedClasses;

    /**
     * directory for temporary files
     */
    private Path tempDirectory;

    /**
     * sandboxes the generated tests run in
     */
    private SandboxHolder sandboxHolder;
    private MemberMatcher memberMatcher;
    /**
     * environment of the combination. Where tests are merged into existing test files, a
     * test class starts from the source its file under the test output directory has now, so that
     * the patch made from the combined class (written, or inserted by the plug-in) keeps the file's
     * tests; otherwise it starts from no source.
     */
    private CombinerEnvironment combinerEnvironment = new CombinerEnvironment(Collections.emptyMap()) {
        // Called by the combination with a fully qualified test class name; reads the current file
        // only when tests are merged or left for the plug-in.
        @Override
        public String existingSource(final String testClassName) {
            // In REPLACE mode the existing file is ignored and the base environment answers.
            if (getExistingFileBehavior() != ExistingFileBehavior.REPLACE) {
                // The package dots become directories, e.g. "com.example.FooTest" resolves to
                // com/example/FooTest.java under the test output directory.
                final Path file =
                    getTestOutputDirectory().resolve(testClassName.replace('.', '/') + ".java");
                try {
                    // A missing file, or a path that is a directory, falls through to the base
                    // environment without error.
                    if (Files.isRegularFile(file)) {
                        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    // A read failure is not swallowed: it becomes a BaseException naming the file,
                    // which stops the combination of that class.
                    throw new BaseException(new ReadExistingTestMessage(file, e));
                }
            }
            // The base environment was built with an empty map, so whatever it returns comes from
            // that empty state.
            return super.existingSource(testClassName);
        }
    };
    /**
     * Fixed at construction and created on disk there; there is no setter.
     */
    private Path cacheDirectory;
    /**
     * False until setAnalysisDone is called; nothing in this class changes it otherwise.
     */
    private boolean analysisDone;

    /**
     * Created eagerly in the constructor, so every session owns an open loader until close is
     * called.
     */
    private SandboxClassLoader classLoader;
    /** the test filter, describes which test are kept. */
    private final TestFilter testFilter;

    /**
     * Creates a new session from the given configuration.
     *
     * @param configuration the configuration used for analysis.
     */
    public AnalysisSession(final Configuration configuration) {
        this.configuration = configuration;
        // The loader is built from the configuration's classpath as it is at this moment.
        this.classLoader = new SandboxClassLoader(configuration.getClasspath());
        // The verified tests are compiled into the cache in the tool's directory of the project,
        // which stays, as its logs do; made here, so the run's sandbox loaders take it as a folder.
        this.cacheDirectory = Configuration2.resolveInDiffblueDirectory(
            configuration.getWorkingDirectory()).resolve("cache");
        // The boolean result of mkdirs is ignored, so an already existing cache directory is fine.
        cacheDirectory.toFile().mkdirs();
        // The five keep-flags are read once here; later changes to the configuration do not reach
        // the filter.
        testFilter = new TestFilter(
            configuration.isEnabled(Feature.KEEP_TESTS_WITHOUT_ASSERTIONS),
            configuration.isEnabled(Feature.KEEP_NON_COMPILING_TESTS),
            configuration.isEnabled(Feature.KEEP_NONDETERMINISTIC_TESTS),
            configuration.isEnabled(Feature.KEEP_THROWING_TESTS),
            configuration.isEnabled(Feature.KEEP_TESTS_WITH_VIOLATIONS));
    }

    public final Configuration getConfiguration() {
        return configuration;
    }

    public final boolean isAnalyzerServiceEnabled() {
        return configuration.isEnabled(Feature.ANALYZER_SERVICE);
    }

    public final boolean isAnalysisDone() {
        return analysisDone;
    }

    public final void setAnalysisDone(final boolean analysisDone) {
        this.analysisDone = analysisDone;
    }

    public final Duration getIdleTimeout() {
        return configuration.getAnalyzerServiceIdleTimeout();
    }

    public final Classpath getClasspath() {
        return configuration.getClasspath();
    }

    /**
     * Each system property becomes one JVM argument, e.g. key "a" with value "b" gives "-Da=b";
     * order follows the map's iteration.
     */
    public final List<String> getSystemPropertyArgs() {
        return configuration
            .getSystemProperties().entrySet().stream()
            .map(e -> String.format("-D%s=%s", e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }

    public final Map<String, String> getEnvironmentVariables() {
        return configuration.getEnvironmentVariables();
    }

    public final boolean isSystemEnvironmentIncluded() {
        return configuration.isEnabled(Feature.INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES);
    }

    public final Path getWorkingDirectory() {
        return configuration.getWorkingDirectory();
    }

    public final ComplianceLevel getComplianceLevel() {
        return configuration.getComplianceLevel();
    }

    public final SandboxHolder getSandboxHolder() {
        return sandboxHolder;
    }

    public final void setSandboxHolder(final SandboxHolder sandboxHolder) {
        this.sandboxHolder = sandboxHolder;
    }

    public final ExistingFileBehavior getExistingFileBehavior() {
        // Merging with the plug-in gives NOOP, merging without it gives MERGE, and anything else
        // gives REPLACE whatever the plug-in flag says.
        if (configuration.isEnabled(Feature.MERGE_INTO_EXISTING_TESTS)) {
            if (configuration.isEnabled(Feature.PLUGIN)) {
                return ExistingFileBehavior.NOOP;
            }
            return ExistingFileBehavior.MERGE;
        }
        return ExistingFileBehavior.REPLACE;
    }

    public final Streams createCodeOptions() {
        // Arguments are positional and must match the Streams constructor's order; four of them
        // come from static Configuration2 fields rather than from this session's configuration.
        return new Streams(
            configuration.getMethodScheme(),
            configuration.getClassScheme(),
            configuration.isEnabled(Feature.SHOW_SECTION_COMMENTS),
            configuration.isEnabled(Feature.INLINE_IMMEDIATE_VALUES),
            configuration.isEnabled(Feature.INLINE_CHAINED_MEMBER_ACCESSES),
            configuration.isEnabled(Feature.INLINE_ARRANGE_INTO_ACT_ASSERT),
            configuration.isEnabled(Feature.INLINE_ACT_INTO_ASSERT),
            configuration.isEnabled(Feature.INLINE_CONSTRUCTORS),
            Configuration2.addAssertionComments,
            Configuration2.testTimeoutAnnotations,
            Configuration2.useImports,
            configuration.isEnabled(Feature.JOIN_SIMPLE_TESTS));
    }

    public final Path getTempDirectory() {
        return tempDirectory;
    }

    public final void setTempDirectory(final Path tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public final List<Member> getReflectedClasses() {
        return reflectedClasses;
    }

    public final void setReflectedClasses(final List<Member> reflectedClasses) {
        this.reflectedClasses = reflectedClasses;
    }

    public final ModuleLocation getModule() {
        return module;
    }

    public final void setModule(final ModuleLocation module) {
        this.module = module;
    }

    public final Path getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A framework name with no matching JUnitVersion constant makes valueOf throw
     * IllegalArgumentException.
     */
    public final JUnitVersion getTestFramework() {
        // the configuration names the framework with the same constants as JUnitVersion
        return JUnitVersion.valueOf(configuration.getTestFramework().name());
    }

    public final Path getTestOutputDirectory() {
        return configuration.getTestOutputDirectory();
    }

    public final MemberMatcher getMemberMatcher() {
        return memberMatcher;
    }

    /**
     * Replacing the environment drops the default behaviour that reads existing test files.
     */
    public final void setCombinerEnvironment(final CombinerEnvironment combinerEnvironment) {
        this.combinerEnvironment = combinerEnvironment;
    }

    public final CombinerEnvironment getCombinerEnvironment() {
        return combinerEnvironment;
    }

    public final boolean isVerificationDisabled() {
        // True exactly when the VERIFICATION feature is off.
        if (configuration.isEnabled(Feature.VERIFICATION)) {
            return false;
        }
        return true;
    }

    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
	public final void close() {
        // Closes the sandbox loader; getClassLoader still returns the same, now closed, instance
        // afterwards.
        classLoader.close();
    };

    public final MockitoVersion getMockingFramework() {
        return configuration.getMockingFramework();
    }

    /**
     * The settings of this session as the combination takes them: the module analysed and whether
     * coverage reports are written.
     */
    public final Analysis toAnalysis() {
        // Wraps the one module of the session in a single-element list for the combination.
        return new Analysis(
            Collections.singletonList(module), configuration.isEnabled(Feature.COVERAGE_REPORTS));
    }

    public final TestFilter getTestFilter() {
        return testFilter;
    }

    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();
        String newline = System.lineSeparator();
        // Requires setModule to have been called, since the module's name is read directly.
        str.append("Module: ").append(module.moduleName).append(newline);

        str.append(configuration.toString());

        return str.toString();
    }
}
