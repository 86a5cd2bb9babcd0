package com.zalviren.tir.types.resolution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.assertion.generator.core.MockAssertionCollector;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The calls observed on a mock, resolved as the mock collector verifies them. */
class FactoryMethodProviderTest {

  /** A mocked type with a generic method. */
  public interface Store {
    <T> void put(T value);
  }

  @Test
  void aGenericCallOnAMockIsVerifiedWithTheTypeOfItsObservedArgument() throws Exception {
    ClassLoaderProvider provider = new ClassLoaderProvider(getClass().getClassLoader());
    TestTirBuilder builder = TestTirBuilder.create(provider);
    Step store = builder.mockInstance(TypeTerms.eraseClassType(Store.class));
    Object mock = new Object();
    MockMethodInvocations invocations = new MockMethodInvocations();
    invocations.addInvocation(mock, Store.class.getMethod("put", Object.class), true, "pen");

    List<Step> verifications = MockAssertionCollector.create(Map.of(store, mock), provider, builder, null,
        new HashSet<>()).collectAssertions(invocations, step -> 0);

    // the recorded call put("pen") makes T a String: verify(store).put(any(String.class))
    VerifyMockTerm verify = (VerifyMockTerm) verifications.get(0);
    assertEquals(Optional.of(String.class), verify.getMethod().getParameterTypes()[0].getOptionalRawClass());
  }
}
