package com.zalviren.analysis.testability;

import com.zalviren.cover.message.testability.AbstractOrInterfaceMethodMessage;
import com.zalviren.cover.message.testability.AnonInnerClassMessage;
import com.zalviren.cover.message.testability.DeadPrivateMethodMessage;
import com.zalviren.cover.message.testability.EmptyMethodMessage;
import com.zalviren.cover.message.testability.ExcludedMethodMessage;
import com.zalviren.cover.message.testability.FrameworkConfigCallbackMessage;
import com.zalviren.cover.message.testability.MainMethodMessage;
import com.zalviren.cover.message.testability.MutMustBeMockedMessage;
import com.zalviren.cover.message.testability.NonAbstractMethodInAbstractClassMessage;
import com.zalviren.cover.message.testability.OtherTrivialMethodMessage;
import com.zalviren.cover.message.testability.PrivateMethodMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.SyntheticMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.message.testability.TrivialGetterMessage;
import com.zalviren.cover.message.testability.TrivialSetterMessage;
import com.zalviren.cover.message.testability.UnknownMessage;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indicates the testability of the methods inside a class. Methods may be marked as to whether or
 * not a method needs to be tested or if it is testable and the reason why this determination was
 * made.
 *
 * <ul>
 *   <li>Private (explicitly marked as private)
 *   <li>Anonymous Inner class (anonymous classes cannot be tested directly)
 *   <li>Untested Private (Private because not implemented in class, but may need to be tested)
 *   <li>Default Constructor (will not test the constructor)
 *   <li>Simple getter or setter
 *   <li>Empty method
 * </ul>
 */
public enum MethodTestability {
  /**
   * Each constant names a message class that is created by reflection and needs a no-argument
   * constructor.
   */
  PrivateMethod(PrivateMethodMessage.class),
  DeadPrivateMethod(DeadPrivateMethodMessage.class),
  AnonInnerClass(AnonInnerClassMessage.class),
  NonAbstractMethodInAbstractClass(NonAbstractMethodInAbstractClassMessage.class),
  TrivialConstructor(TrivialConstructorMessage.class),
  TrivialGetter(TrivialGetterMessage.class),
  TrivialSetter(TrivialSetterMessage.class),
  OtherTrivialMethod(OtherTrivialMethodMessage.class),
  FrameworkConfigCallback(FrameworkConfigCallbackMessage.class),
  MainMethod(MainMethodMessage.class),
  AbstractOrInterfaceMethod(AbstractOrInterfaceMethodMessage.class),
  EmptyMethod(EmptyMethodMessage.class),
  ShouldBeTested(ShouldBeTestedMessage.class),
  MustBeMocked(MutMustBeMockedMessage.class),
  SyntheticMethod(SyntheticMethodMessage.class),
  Unknown(UnknownMessage.class),
  Excluded(ExcludedMethodMessage.class);
  private static final Logger logger = LoggerFactory.getLogger(MethodTestability.class);
  private final Class<? extends TestabilityMessage> implementation;

  MethodTestability(Class<? extends TestabilityMessage> implementation) {
    this.implementation = implementation;
  }

  /** Delegates to the implementation to describe the result of method testability. */
  private TestabilityMessage getInstance()
      throws InstantiationException,
          IllegalAccessException,
          InvocationTargetException,
          NoSuchMethodException {
    // A new message instance is created on every call.
    return implementation.getDeclaredConstructor().newInstance();
  }

  /** Category for this test. */
  public final TestabilityMessage.Category getCategory() {
    // Builds a throwaway message instance just to read its category.
    return getTestabilityException().category();
  }

  public final TestabilityMessage getTestabilityException() {
    try {
      return getInstance();
    } catch (InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException e) {
      // Any reflective failure silently yields a ShouldBeTested message, so the category reported
      // is that of ShouldBeTested.
      return new ShouldBeTestedMessage();
    }
  }
}
