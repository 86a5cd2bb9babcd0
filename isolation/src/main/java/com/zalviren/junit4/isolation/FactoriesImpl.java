package com.zalviren.junit4.isolation;

import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * The JUnit 4 factories of the isolation jar. This class is loaded by the isolation class loader,
 * whose parent is the user's class loader, so the JUnit classes it names are the user's.
 */
public final class FactoriesImpl implements JUnit4Factories {

  @Override
  public IJUnitCore makeJUnitCore() {
    return new JUnitCoreImpl(new JUnitCore());
  }

  @Override
  public IRequest requestClass(final Class<?> testClass) {
    return new RequestImpl(Request.aClass(testClass));
  }

  @Override
  public IRequest requestMethod(final Class<?> testClass, final String methodName) {
    return new RequestImpl(Request.method(testClass, methodName));
  }

  @Override
  public Object makeTextListener(final PrintStream out) {
    return new TextListener(out);
  }

  /**
   * Wraps a {@link JUnitCore}.
   */
  private static final class JUnitCoreImpl implements IJUnitCore {
    private final JUnitCore core;

    JUnitCoreImpl(final JUnitCore core) {
      this.core = core;
    }

    @Override
    public void addListener(final Object listener) {
      core.addListener((RunListener) listener);
    }

    @Override
    public IResult run(final IRequest request) {
      return new ResultImpl(core.run(((RequestImpl) request).request));
    }
  }

  /**
   * Wraps a {@link Request}.
   */
  private static final class RequestImpl implements IRequest {
    private final Request request;

    RequestImpl(final Request request) {
      this.request = request;
    }
  }

  /**
   * Wraps a {@link Result}.
   */
  private static final class ResultImpl implements IResult {
    private final Result result;

    ResultImpl(final Result result) {
      this.result = result;
    }

    @Override
    public boolean wasSuccessful() {
      return result.wasSuccessful();
    }

    @Override
    public List<IFailure> getFailures() {
      return result.getFailures().stream()
          .map(failure -> (IFailure) failure::getException)
          .collect(Collectors.toList());
    }
  }
}
