/*
 * Builds generators for a getter-like executable taken from the environment. A primitive return
 * type is handled directly. Otherwise a property name derived from the method name labels a lookup
 * in pathFinder for a member of the wildcard-resolved return type, and that member feeds
 * generateForPath. Exception generators are appended after either path, unless no member is found,
 * in which case the result is empty.
 */
package com.zalviren.fuzztest.properties;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generators.AbstractGenerator;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Generates a property based on getter method of the desired type */
public final class PropertyGenerator extends AbstractGenerator {

  public PropertyGenerator(
      ClassLoaderProvider typeContext, ClassInfoIndex ruleSource, MemberProvider valueProvider) {

    // Passes 0 as the priority to the base generator.
    super(typeContext, ruleSource, valueProvider, 0);
  }

  @Override
  public final List<RankedProvider> provide(
      Step step, Environment environment, SizedSpec spec) {
    List<RankedProvider> generators = new ArrayList<>();
    List refs = UnstubbedCalls.wrapParameters(environment);
    TypeDescriptor2 returnType = ArgumentFlags.fromTypeToken(environment).getReturnType();

    // Primitive returns need no member lookup and go straight to generate.
    if (TypeTerms.isPrimitive(returnType)) {
      generate(generators::add, step, environment, refs);
    } else {
      TypeDescriptor2 type = TypeTerms.resolveWildcards(returnType);
      ValueRequest.Builder request =
          ValueRequest.builder(spec.getSize(), spec.getOrigin())
              .setAnnotationsOfClass(environment.getExecutable().getDeclaringClass());
      // A leading prefix is stripped only when an uppercase letter follows it, so getName becomes
      // Name, while size or getter are kept whole.
      String propertyName = environment.getMethodName();
      // Derive the property name from the accessor name
      propertyName = propertyName.replaceAll("^(is|get|has|find|set|with|to|read|write)(\\p{Upper}.*)", "$2");
      // An all-uppercase remainder, such as OK from isOK, becomes ok.
      if (propertyName.equals(propertyName.toUpperCase())) {
        propertyName = propertyName.toLowerCase();
      }
      // This captures a leading uppercase run that is followed by an uppercase letter and then a
      // non-uppercase one. For URLValue the run URL is lowercased, giving urlValue; Name does not
      // match and is left whole.
      String firstThreeLetterAcronym = propertyName.replaceAll("^(\\p{Upper}+)\\p{Upper}[^\\p{Upper}].*", "$1");
      if (!firstThreeLetterAcronym.equals(propertyName)) {
        propertyName =
            firstThreeLetterAcronym.toLowerCase()
                + propertyName.substring(firstThreeLetterAcronym.length());
      }
      // A single leading capital before a non-capital is lowercased, so Name becomes name, while
      // urlValue starts lowercase and is unchanged.
      String firstLetterAcronym = propertyName.replaceAll("^(\\p{Upper})[^\\p{Upper}].*", "$1");
      if (!firstLetterAcronym.equals(propertyName)) {
        propertyName =
            firstLetterAcronym.toLowerCase()
                + propertyName.substring(firstLetterAcronym.length());
      }
      Optional<RankedMember> propertyMember =
          pathFinder.findBestMember(type, request.setLabel(propertyName).build());
      // Without a member for the property the method yields nothing at all, not even exception
      // generators.
      if (!propertyMember.isPresent()) {
        return Collections.emptyList();
      }
      RankedMember member = propertyMember.get();
      generateForPath(generators::add, step, environment, refs, member.member);
    }

    generateForExceptions(generators::add, step, environment, refs, spec);

    return generators;
  }
}
