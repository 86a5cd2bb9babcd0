/*
 * Narrows a Spring test attribute's dependencies to those equal to a bean spec built from the type
 * and bean name of one of the given bean expressions.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.tir.expression.GetBeanExpression;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public final class MethodSetFilter {

  static SpringTestAttribute retainMatching(
      SpringTestAttribute testCase, Collection<GetBeanExpression> beans) {
    Set<SpringBeanSpec> testCaseAnnotationSpecs =
        beans.stream()
            .map(bean -> SpringBeanSpec.of(bean.getType(), bean.getBeanName()))
            .collect(CollectorUtils.toSet());
    // Kept dependencies stay in the attribute's own order, whatever order the bean expressions
    // came in.
    return testCase.withDependencies(
        testCase.getDependencies().stream()
            .filter(testCaseAnnotationSpecs::contains)
            .collect(Collectors.toList()));
  }
}
