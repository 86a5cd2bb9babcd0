/*
 * Arrange step that rebuilds the document's TIR through ClassExclusions, using a helper factory
 * chosen by whether a Spring proxy was supplied. The factory is picked first, then the exclusions
 * are applied and the returned TIR replaces the one in the document. If an ordinary exception is
 * thrown, the document keeps its earlier TIR and generation goes on.
 */
package com.zalviren.cover.ris.arrange;

import static com.zalviren.cover.logging.LogSupport.getLogger;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.mocking.InvocationHelper.DefaultHelperFactory;

import java.util.Collections;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SpringObjectStep extends ArrangeBase {
  private static final Logger log = getLogger(SpringObjectStep.class);

  @Nullable private final SpringProxy springContext;
  private final ExtractionOptions config;

  /**
   * springContext may be null, and execute then falls back to the default helper factory.
   */
  public SpringObjectStep(@Nullable SpringProxy springContext, ExtractionOptions config) {
    this.springContext = springContext;
    this.config = config;
  }

  @Override
  public final void execute(TestDocument aDocument) {
    Tir tir = aDocument.tir;
    ClassInfoIndex accessChecker = aDocument.classInfoIndex;

    try {
      HelperFactory helperFactory;
      if (springContext == null) {
        helperFactory = new DefaultHelperFactory();
      } else {
        // The constructor and isolated types are only checked by the assertions, so these checks
        // happen only when assertions are enabled. The factory itself gets the proxy and the
        // proxy's class loader.
        SpringObjectConstructor springConstructor =
            springContext.getSpringConstructor();
        IsolatedTypes isolatedTypes = springContext.getIsolatedTypes();
        assert springConstructor != null : "Expected non-null Spring object constructor";
        assert isolatedTypes != null : "Expected non-null isolated types";
        helperFactory = new SpringTestGeneratorFactory(springContext,
            springContext.getClassLoader());
      }

      // No extra classes are passed in, and the collection setting of the options is forwarded.
      tir = ClassExclusions.apply(
          tir, accessChecker, Collections.emptySet(), config.collection,
          helperFactory);
      aDocument.tir = tir;
    } catch (Exception ex) {
      log.warn("Failed to exclude classes from test generation.", ex);
    } catch (Throwable t) {
      log.error("Failed to exclude classes from test generation: {}", t.getMessage());
      throw t;
    }
  }
}
