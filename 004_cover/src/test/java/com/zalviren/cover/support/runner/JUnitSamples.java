package com.zalviren.cover.support.runner;

/**
 * User test classes that the runner tests hand to the runners. The name keeps Surefire from
 * running them itself.
 */
final class JUnitSamples {

  private JUnitSamples() {}

  public static class PassingJUnit4 {
    @org.junit.Test
    public void passes() {
      System.out.println("printed by a JUnit 4 test");
      org.junit.Assert.assertEquals(2, 1 + 1);
    }
  }

  public static class FailingJUnit4 {
    @org.junit.Test
    public void passes() {
    }

    @org.junit.Test
    public void fails() {
      org.junit.Assert.assertEquals("junit4 expected", "actual");
    }
  }

  public static class PassingJUnit5 {
    @org.junit.jupiter.api.Test
    void passes() {
      System.out.println("printed by a JUnit 5 test");
      org.junit.jupiter.api.Assertions.assertEquals(2, 1 + 1);
    }
  }

  public static class FailingJUnit5 {
    @org.junit.jupiter.api.Test
    void passes() {
    }

    @org.junit.jupiter.api.Test
    void fails() {
      throw new IllegalStateException("junit5 failure");
    }
  }
}
