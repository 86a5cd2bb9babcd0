package com.zalviren.junit5.isolation;

import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherConfig;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestEngine;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.vintage.engine.VintageTestEngine;

/**
 * The JUnit 5 factories of the isolation jar. This class is loaded by the isolation class loader,
 * whose parent is the user's class loader, so the platform and the engines it names are the
 * user's.
 */
public final class FactoriesImpl implements JUnit5Factories {

  @Override
  public ILauncherConfig.Builder launcherConfigBuilder() {
    return new LauncherConfigBuilderImpl(LauncherConfig.builder());
  }

  @Override
  public ILauncher launcherFactoryCreate() {
    return new LauncherImpl(LauncherFactory.create());
  }

  @Override
  public ILauncher launcherFactoryCreate(final ILauncherConfig config) {
    return new LauncherImpl(LauncherFactory.create(((LauncherConfigImpl) config).config));
  }

  @Override
  public ITestEngine makeJupiterTestEngine() {
    return new TestEngineImpl(new JupiterTestEngine());
  }

  @Override
  public ITestEngine makeVintageTestEngine() {
    return new TestEngineImpl(new VintageTestEngine());
  }

  @Override
  public ISummaryGeneratingListener makeSummaryGeneratingListener() {
    return new SummaryGeneratingListenerImpl(new SummaryGeneratingListener());
  }

  @Override
  public IDiscoverySelector selectClass(final Class<?> testClass) {
    return new DiscoverySelectorImpl(DiscoverySelectors.selectClass(testClass));
  }

  @Override
  public IDiscoverySelector selectMethod(final Class<?> testClass, final String methodName) {
    return new DiscoverySelectorImpl(DiscoverySelectors.selectMethod(testClass, methodName));
  }

  @Override
  public ILauncherDiscoveryRequest.Builder launcherDiscoveryRequestBuilderRequest() {
    return new DiscoveryRequestBuilderImpl(LauncherDiscoveryRequestBuilder.request());
  }

  /**
   * Wraps a {@link TestEngine}.
   */
  private static final class TestEngineImpl implements ITestEngine {
    private final TestEngine engine;

    TestEngineImpl(final TestEngine engine) {
      this.engine = engine;
    }
  }

  /**
   * Wraps a {@link LauncherConfig}.
   */
  private static final class LauncherConfigImpl implements ILauncherConfig {
    private final LauncherConfig config;

    LauncherConfigImpl(final LauncherConfig config) {
      this.config = config;
    }
  }

  /**
   * Wraps a {@link LauncherConfig.Builder}.
   */
  private static final class LauncherConfigBuilderImpl implements ILauncherConfig.Builder {
    private final LauncherConfig.Builder builder;

    LauncherConfigBuilderImpl(final LauncherConfig.Builder builder) {
      this.builder = builder;
    }

    @Override
    public ILauncherConfig.Builder enableTestEngineAutoRegistration(final boolean enabled) {
      builder.enableTestEngineAutoRegistration(enabled);
      return this;
    }

    @Override
    public ILauncherConfig.Builder addTestEngines(final ITestEngine... engines) {
      builder.addTestEngines(Arrays.stream(engines)
          .map(engine -> ((TestEngineImpl) engine).engine)
          .toArray(TestEngine[]::new));
      return this;
    }

    @Override
    public ILauncherConfig build() {
      return new LauncherConfigImpl(builder.build());
    }
  }

  /**
   * Wraps a {@link Launcher}.
   */
  private static final class LauncherImpl implements ILauncher {
    private final Launcher launcher;

    LauncherImpl(final Launcher launcher) {
      this.launcher = launcher;
    }

    @Override
    public void registerTestExecutionListeners(final ISummaryGeneratingListener... listeners) {
      launcher.registerTestExecutionListeners(Arrays.stream(listeners)
          .map(listener -> ((SummaryGeneratingListenerImpl) listener).listener)
          .toArray(TestExecutionListener[]::new));
    }

    @Override
    public void execute(final ILauncherDiscoveryRequest request) {
      launcher.execute(((DiscoveryRequestImpl) request).request);
    }
  }

  /**
   * Wraps a {@link DiscoverySelector}.
   */
  private static final class DiscoverySelectorImpl implements IDiscoverySelector {
    private final DiscoverySelector selector;

    DiscoverySelectorImpl(final DiscoverySelector selector) {
      this.selector = selector;
    }
  }

  /**
   * Wraps a {@link LauncherDiscoveryRequest}.
   */
  private static final class DiscoveryRequestImpl implements ILauncherDiscoveryRequest {
    private final LauncherDiscoveryRequest request;

    DiscoveryRequestImpl(final LauncherDiscoveryRequest request) {
      this.request = request;
    }
  }

  /**
   * Wraps a {@link LauncherDiscoveryRequestBuilder}.
   */
  private static final class DiscoveryRequestBuilderImpl
      implements ILauncherDiscoveryRequest.Builder {
    private final LauncherDiscoveryRequestBuilder builder;

    DiscoveryRequestBuilderImpl(final LauncherDiscoveryRequestBuilder builder) {
      this.builder = builder;
    }

    @Override
    public ILauncherDiscoveryRequest.Builder selectors(final IDiscoverySelector... selectors) {
      builder.selectors(Arrays.stream(selectors)
          .map(selector -> ((DiscoverySelectorImpl) selector).selector)
          .toArray(DiscoverySelector[]::new));
      return this;
    }

    @Override
    public ILauncherDiscoveryRequest build() {
      return new DiscoveryRequestImpl(builder.build());
    }
  }

  /**
   * Wraps a {@link SummaryGeneratingListener}.
   */
  private static final class SummaryGeneratingListenerImpl implements ISummaryGeneratingListener {
    private final SummaryGeneratingListener listener;

    SummaryGeneratingListenerImpl(final SummaryGeneratingListener listener) {
      this.listener = listener;
    }

    @Override
    public ITestExecutionSummary getSummary() {
      final TestExecutionSummary summary = listener.getSummary();
      return new ITestExecutionSummary() {
        @Override
        public long getTestsFoundCount() {
          return summary.getTestsFoundCount();
        }

        @Override
        public long getTestsFailedCount() {
          return summary.getTestsFailedCount();
        }

        @Override
        public long getTotalFailureCount() {
          return summary.getTotalFailureCount();
        }

        @Override
        public List<ITestExecutionSummaryFailure> getFailures() {
          return summary.getFailures().stream()
              .map(failure -> (ITestExecutionSummaryFailure) failure::getException)
              .collect(Collectors.toList());
        }
      };
    }
  }
}
