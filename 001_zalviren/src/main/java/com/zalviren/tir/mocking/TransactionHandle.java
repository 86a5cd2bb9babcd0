/*
 * Rolls back work done inside a transaction, using a transaction manager reached only through
 * reflection. create gets the manager, definition and status types from IsolatedTypes and finds
 * getTransaction and rollback on the manager type. It fetches the bean named transactionManager
 * only when the annotations mark a transactional or JPA test, and any missing piece yields null
 * instead of a handle. begin stores the started transaction, and rollback acts only on that stored
 * value, so it must follow begin.
 */
package com.zalviren.tir.mocking;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.Annotation2;

import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TransactionHandle {

  private static final Logger logger = LogSupport.getLogger(TransactionHandle.class);

  private final Method beginMethod;
  private final Method rollbackMethod;
  private final Object transactionManager;
  private Object transaction;

  @Nullable
  public static TransactionHandle create(
      final ApplicationContext applicationContext,
      final IsolatedTypes types,
      final List<Annotation2> annotations) {
    try {
      final Class<?> psmClass = types.PlatformTransactionManager();
      final Class<?> tdClass = types.TransactionDefinition();
      final Class<?> tsClass = types.TransactionStatus();

      // Null when any of the three types is unavailable from IsolatedTypes.
      if (psmClass == null || tdClass == null || tsClass == null) {
        return null;
      }

      final Method beginMethod = psmClass.getMethod("getTransaction", tdClass);
      final Method rollbackMethod = psmClass.getMethod("rollback", tsClass);

      final Object transactionManager =
          Annotation2.hasTransactionalOrJpaTest(annotations)
              ? applicationContext.getBean("transactionManager", psmClass)
              : null;

      if (transactionManager == null) {
        return null;
      }

      return new TransactionHandle(beginMethod, rollbackMethod, transactionManager);
    } catch (final NoClassDefFoundError
        | ReflectiveOperationException
        | ApplicationContext.ApplicationContextException e) {
      // A missing class, a failed method lookup or a bean that can't be obtained also ends in no
      // handle rather than an error.
      return null;
    }
  }

  private TransactionHandle(
      final Method beginMethod, final Method rollbackMethod, final Object transactionManager) {
    this.beginMethod = beginMethod;
    this.rollbackMethod = rollbackMethod;
    this.transactionManager = transactionManager;
  }

  public final void begin() {
    try {
      // The (Object) cast passes one null argument instead of a null varargs array; a null
      // definition asks the manager for its defaults. On failure the transaction value is
      // cleared.
      this.transaction = this.beginMethod.invoke(this.transactionManager, (Object) null);
    } catch (final ReflectiveOperationException e) {
      // no transaction is started
      this.transaction = null;
      logger.warn("Could not begin transaction", e);
    }
  }

  public final void rollback() {
    // Does nothing when begin failed or was never called; a failing rollback is logged, not
    // thrown.
    if (this.transaction != null) {
      try {
        this.rollbackMethod.invoke(this.transactionManager, this.transaction);
      } catch (final ReflectiveOperationException e) {
        // the rollback is skipped
        logger.warn("Could not roll back transaction", e);
      }
    }
  }
}
