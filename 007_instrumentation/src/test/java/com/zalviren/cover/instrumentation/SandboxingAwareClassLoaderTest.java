package com.zalviren.cover.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ExecutionPolicyRulesParserMessage;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The start of a user-code class loader: after registering the agents it installs
 * the sandbox's security manager, whose default policy reads the encrypted rules. This build ships
 * no rules, so the install fails with the policy's own error and no security manager is set.
 */
class SandboxingAwareClassLoaderTest {

  @Test
  void installingTheSandboxFailsOnTheMissingInternalRules() {
    ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
        () -> new UserCodeClassLoader(new URL[0], getClass().getClassLoader()));

    BaseException cause = assertInstanceOf(BaseException.class, error.getCause());
    ExecutionPolicyRulesParserMessage message =
        assertInstanceOf(ExecutionPolicyRulesParserMessage.class, cause.getBaseMessage());
    assertEquals("internal rules", message.location);
    assertNull(System.getSecurityManager());
  }
}
