package com.zalviren.cover.spring;

import static com.zalviren.cover.spring.SpringTestAttribute.TestKind.NON_SPRING_TEST_KIND;
import static com.zalviren.cover.spring.SpringTestAttribute.TestKind.REPOSITORY_TEST_KIND;
import static com.zalviren.tir.SpringTestAnnotation.AUTOWIRED;
import static com.zalviren.tir.SpringTestAnnotation.DATA_JPA_TEST;
import static com.zalviren.tir.SpringTestAnnotation.ENABLE_AUTO_CONFIGURATION;
import static com.zalviren.tir.SpringTestAnnotation.ENABLE_CONFIGURATION_PROPERTIES;
import static com.zalviren.tir.SpringTestAnnotation.ENTITY_SCAN;
import static com.zalviren.tir.SpringTestAnnotation.PROPERTY_SOURCE;
import static com.zalviren.tir.SpringTestAnnotation.RUN_WITH_SPRINGRUNNER;
import static com.zalviren.tir.SpringTestAnnotation.SPRING_BOOT_TEST;
import static com.zalviren.tir.SpringTestAnnotation.TRANSACTIONAL;
import static com.zalviren.tir.SpringTestAnnotation.WEB_APP_CONFIGURATION;
import static com.zalviren.tir.SpringTestAnnotation.WEB_MVC_TEST;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.types.TypeClasses;
import com.zalviren.cover.spring.SpringTestAttribute.TestKind;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.AnnotationValue.ArrayValue;
import com.zalviren.tir.AnnotationValue.ClassValue;
import com.zalviren.tir.AnnotationValue.StringValue;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Derives the Spring test annotations, and information derived from them,
 * from the target test class.
 */
@SuppressWarnings({"squid:UndocumentedApi"})
public class SpringTestAnnotations {
  /**
   * Build the configuration annotations for the test of a spring controller.
   *
   * @param profiles the Spring profiles active in the test
   * @param propertySources the property sources active in the test
   * @param testSettings the inferred context settings
   * @param controllers the controller classes
   * @param testKind the kind of test being written
   * @param target the classes named by the context configuration
   * @param webAppContext whether a web application context is required.
   * @param overriding whether bean definition overriding is allowed
   * @param basePackage the package to scan for entities, if any
   * @param transactional value of :@Transactional annotation if discovered on any of the datasources.
   * @return the annotations implied.
   */
  public static List<Annotation2> buildConfigs(
          final List<String> profiles,
          final List<String> propertySources,
          final TestContextSettings testSettings,
          final List<Class<?>> controllers,
          final TestKind testKind,
          final List<Class<?>> target,
          final boolean webAppContext,
          boolean overriding, final @Nullable String basePackage, final boolean transactional) {
    final List<Annotation2> configs;

    configs = new ArrayList<>();

    // Property annotations are added for every test kind, including non-Spring tests, before the
    // early return below.
    if (!propertySources.isEmpty()) {
      configs.add(new Annotation2(ENABLE_CONFIGURATION_PROPERTIES));

      final List<AnnotationValue.StringValue> args = propertySources.stream()
          .map(StringValue::new)
          .collect(Collectors.toList());
      // A single source is emitted as a plain string, and several as an array; for example, [a]
      // gives a and [a, b] gives {a, b}.
      final AnnotationValue arg = args.size() == 1
          ? args.get(0)
          : new AnnotationValue.ArrayValue(args);
      configs.add(new Annotation2(PROPERTY_SOURCE, arg));
    }

    // Non-Spring tests get only the property annotations.
    if (testKind == NON_SPRING_TEST_KIND) {
      return configs;
    }

    // Transactional precedes all kind-specific annotations.
    if (transactional) {
      configs.add(new Annotation2(TRANSACTIONAL));
    }

    if (testKind == REPOSITORY_TEST_KIND) {
      final List<Annotation2> annos = new ArrayList<>();
      // Bean overriding is enabled through a DataJpaTest property, not a separate annotation.
      if (overriding) {
        annos.add(new Annotation2(DATA_JPA_TEST,
            singletonMap("properties", new ArrayValue(
                singletonList(
                    new StringValue("spring.main.allow-bean-definition-overriding=true")
                )))));
      } else {
        annos.add(new Annotation2(DATA_JPA_TEST));
      }

      // Entity scanning is added only when a base package is known; the single package still goes
      // in as an array.
      if (basePackage != null) {
        final List<AnnotationValue.StringValue> args = singletonList(basePackage).stream()
            .map(StringValue::new)
            .collect(Collectors.toList());
        final ArrayValue arg = new AnnotationValue.ArrayValue(args);
        annos.add(new Annotation2(ENTITY_SCAN, singletonMap("basePackages", arg)));
      }

      // Profiles follow DataJpaTest and the entity scan; auto-configuration comes last.
      annos.addAll(Annotation2.activeProfiles(profiles));
      annos.add(new Annotation2(ENABLE_AUTO_CONFIGURATION));
      configs.addAll(annos);
    } else {
      final List<Annotation2> annos = new ArrayList<>();
      // Other Spring tests get the Spring runner, then profiles, then web app configuration when
      // requested.
      annos.add(new Annotation2(RUN_WITH_SPRINGRUNNER));
      annos.addAll(Annotation2.activeProfiles(profiles));
      if (webAppContext) {
        annos.add(new Annotation2(WEB_APP_CONFIGURATION));
      }
      configs.addAll(annos);
    }

    // Explicit context settings take precedence over the per-kind choice below.
    if (!testSettings.isEmpty()) {
      configs.add(Annotation2.contextConfiguration(testSettings));
    } else {
      final List<Annotation2> selected;

      selected = switch (testKind) {
        // Even unconfigured settings produce a context configuration for these kinds.
        case SPRING_UNIT_TEST_KIND, REPOSITORY_TEST_KIND -> {
          yield singletonList(Annotation2.contextConfiguration(testSettings));
        }
        case SPRING_BOOT_TEST_KIND -> {
          yield singletonList(new Annotation2(SPRING_BOOT_TEST));
        }
        case WEB_MVC_TEST_KIND -> {
          // Each target class becomes an entry in the WebMvcTest controllers array.
          final List<AnnotationValue.ClassValue> args = target.stream()
              .map(ClassName::fromClass)
              .map(ClassValue::new)
              .collect(Collectors.toList());
          final ArrayValue arg = new AnnotationValue.ArrayValue(args);
          final Annotation2 webMvcTest;

          webMvcTest = new Annotation2(WEB_MVC_TEST,
              singletonMap("controllers", arg));
          yield singletonList(webMvcTest);
        }
        case CONTROLLER_TEST_KIND -> {
          // This adds the target classes to the caller's settings object itself.
          testSettings.addClasses(target);
          yield singletonList(Annotation2.contextConfiguration(testSettings));
        }
        default -> {
          // Any other kind adds nothing here.
          yield emptyList();
        }
      };

      configs.addAll(selected);
    }

    return configs;
  }

  /**
   *Derive the types required to satisfy autowired references.
   *
   * @param fields the fields visible within the test class
   * @return the types associated with the fields tagged with autowired
   *   annotations.
   */
  public static List<Class<?>> autowiredTypes(Collection<FieldDeclaration2> fields) {
    // flatMap lets one field's type contribute several classes; all are kept, duplicates included.
    return fields.stream()
      .filter(field -> field.hasAnnotation(AUTOWIRED))
      .map(FieldDeclaration2::getType)
      .flatMap(TypeClasses::classesOf)
      .collect(Collectors.toList());
  }

  // Keys and values are both method signatures; the flag-based lookups below convert the
  // executable first.
  private Multimap<MethodSignature, MethodSignature> dependencies;

  private SpringTestAnnotations() {
  }

  public SpringTestAnnotations(
          final Multimap<MethodSignature, MethodSignature> dependencies) {
    this.dependencies = dependencies;
  }

  public boolean hasKeyFor(final ArgumentFlags flags) {
    return dependencies.containsKey(MethodSignature.fromExecutable(flags.getExecutable()));
  }

  public boolean containsKey(final MethodSignature sig) {
    return dependencies.containsKey(sig);
  }

  public boolean hasValueFor(final ArgumentFlags flags) {
    // Checks values rather than keys, that is, whether the executable is a dependency of some
    // signature.
    return dependencies.containsValue(
              MethodSignature.fromExecutable(flags.getExecutable()));
  }

  public Collection<MethodSignature> valuesOf(final MethodSignature sig) {
    // Guava returns an empty collection, not null, for an unknown signature.
    return dependencies.get(sig);
  }
}
