/*
 * Collects the settings for one Spring test (context configuration, property sources, test
 * property sources, profiles, beans to autowire and a transactional flag) through mutable add and
 * set calls, then turns them into a SpringTestAttribute in build. The context configuration must
 * exist before build, either set directly or created by the first addDependencyClass,
 * addDependencyType or addDependencyAnnotation call. build chooses the test kind from the bound
 * type, the collected dependencies and the classFilter.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.reflect.TypeHierarchy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.SpringTestAttribute.TestKind;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class SpringTestAttributeBuilder {
    /**
     * Stays null until a setter or one of the addDependency* methods creates it; build throws
     * while it is still null.
     */
    @Nullable
    protected TestContextSettings contextConfiguration;

    private final List<String> propertySources = new ArrayList<>();

    /**
     * Unlike propertySources, duplicates are kept here, since addTestPropertySource does not check
     * for them.
     */
    private final List<String> testPropertySources = new ArrayList<>();
    protected final List<SpringBeanSpec> dependencies = new ArrayList<>();

    private boolean transactional = false;

    /**
     * addProfiles appends without removing duplicates, so adding the same label twice keeps both.
     */
    private final List<String> profiles = new ArrayList<>();

    public final void setContextConfiguration(final TestContextSettings contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    /**
     * Only the reference type becomes an autowired bean, with no qualifier; the declaring type is
     * only added to the context classes.
     */
    public final SpringTestAttributeBuilder addDependencies(
            final TypeDescriptor referenceType, final TypeDescriptor declaringType) {
        addDependency(referenceType.toRuntimeType(), null);
        if (declaringType != null) {
            addDependencyClass(declaringType);
        }
        return this;
    }

    public final void addDependency(final Bound type, final @Nullable String qualifier) {
        dependencies.add(SpringBeanSpec.of(type.toTypeTerm(), qualifier));
    }

    /**
     * A later call adds a class only while the settings have no resource locations; once locations
     * exist, the call changes nothing.
     */
    public final void addDependencyClass(final TypeDescriptor type) {
        // If we have no class configuration, we must construct some.
        if (contextConfiguration == null) {
            contextConfiguration =
                    TestContextSettings.ofClasses(type.toRuntimeType().getRawClass());
        } else if (!contextConfiguration.hasLocations()) {
            // classes are only changed when no resource locations are configured
            contextConfiguration.addClasses(Arrays.asList(type.toRuntimeType().getRawClass()));
        }
    }

    public final void addDependencyType(final Bound type) {
        // If we have no class configuration, we must construct some.
        if (contextConfiguration == null) {
            contextConfiguration = TestContextSettings.ofClasses(type.getRawClass());
        } else if (!contextConfiguration.hasLocations()) {
            // classes are only added when no resource locations are configured
            contextConfiguration.addClasses(Arrays.asList(type.getRawClass()));
        }
    }

    /**
     * Unlike the class-based adders, this one starts from empty settings rather than a class, and
     * it adds the initializer whether or not locations exist.
     */
    public final void addDependencyAnnotation(final ClassName annotation) {
        if (contextConfiguration == null) {
            contextConfiguration = TestContextSettings.empty();
        }
        contextConfiguration.addInitializers(Arrays.asList(annotation));
    }

    /**
     * Adds each property source not yet present, in order.
     *
     * @return whether any was added
     */
    public final boolean addPropertySource(final List<String> propertySources) {
        // Order of first appearance is kept, and a source repeated within the argument is added
        // once: for ["a","b","a"] on an empty list the result is ["a","b"] and true.
        boolean added = false;
        for (String propertySource : propertySources) {
            if (!this.propertySources.contains(propertySource)) {
                this.propertySources.add(propertySource);
                added = true;
            }
        }
        return added;
    }

    /**
     * Add property source.
     *
     * @param propertySource property source string
     * @return builder
     */
    public SpringTestAttributeBuilder addPropertySource(final String propertySource) {
        if (!propertySources.contains(propertySource)) {
            propertySources.add(propertySource);
        }
        return this;
    }

    /**
     * Add test property source.
     *
     * @param propertySource property source name
     * @return builder
     */
    public final SpringTestAttributeBuilder addTestPropertySource(final String propertySource) {
        testPropertySources.add(propertySource);
        return this;
    }

    /**
     * Adds all property sources that are not yet present.
     *
     * @param s Property paths to be added.
     * @return true if any property source was added.
     */
    final boolean addAllPropertySources(final List<String> s) {
        // Compares sizes, so the result is true exactly when at least one new source got past the
        // duplicate check in addPropertySource.
        final int oldSize = propertySources.size();
        s.forEach(this::addPropertySource);
        return oldSize < propertySources.size();
    }

    public final void markTransactional() {
        this.transactional = true;
    }

    /**
     * Copy configuration from Spring test attribute.
     *
     * @param attribute attribute to a copy configuration from.
     */
    public void copyFrom(final SpringTestAttribute attribute) {
        // The builder now holds the same settings object the attribute returns, so later
        // addClasses or addInitializers calls here are made on that object.
        contextConfiguration = attribute.getContextConfiguration();
        propertySources.clear();
        propertySources.addAll(attribute.getPropertySources());
        testPropertySources.clear();
        testPropertySources.addAll(attribute.getTestPropertySources());
        profiles.clear();
        profiles.addAll(attribute.getProfiles());
        dependencies.clear();
        dependencies.addAll(attribute.getDependencies());
        transactional = attribute.isTransactional();
    }

    public final void addProfiles(final Collection<String> labels) {
        profiles.addAll(labels);
    }

    /*
     * Once prepared, it may be built.
     *
     * @return a new instance of {@link SpringTestAttribute}.
     */
    public final SpringTestAttribute build(
            final Bound bound, final ClassFilter classFilter, final boolean tripleDesignVersion) {
        if (contextConfiguration == null) {
            throw new IllegalArgumentException(
                    "dependencies in context configuration should be set before calling build");
        }

        // Classification runs only when the bound class is a controller or at least one bean is to
        // be autowired; otherwise the else branch builds a plain non-Spring attribute.
        if (classFilter.isController(bound.getRawClass()) || !dependencies.isEmpty()) {

            final boolean hasWebAppConfiguration = classFilter.isUnsafe(bound);

            // Controller classes among the dependencies' superclass chains plus the bound class
            // itself, with excluded classes dropped; this list is also passed on as the
            // attribute's controller classes.
            final List<Class<?>> dependencyAndReferentTypes =
                    Stream.concat(
                                    dependencies.stream()
                                            .map(dependency -> dependency.type.toRuntimeType().getRawClass())
                                            .flatMap(type -> TypeHierarchy.getSuperclassChain(type).stream()),
                                    Stream.of(bound.getRawClass()))
                            .filter(candidate -> !classFilter.isExcluded(candidate))
                            .filter(classFilter::isController)
                            .distinct()
                            .collect(Collectors.toList());

            // Non-controller classes from the same superclass chains; the bound class is not added
            // here, so it appears only if a dependency chain contains it.
            final List<Class<?>> nonControllerTypes =
                    dependencies.stream()
                            .map(dependency -> dependency.type.toRuntimeType().getRawClass())
                            .flatMap(type -> TypeHierarchy.getSuperclassChain(type).stream())
                            .filter(candidate -> !classFilter.isExcluded(candidate))
                            .filter(candidate -> !classFilter.isController(candidate))
                            .distinct()
                            .collect(Collectors.toList());

            // True when any non-excluded, non-controller class from the dependencies or from the
            // context configuration's classes differs from the bound class.
            final boolean hasOtherClasses =
                    Stream.concat(
                                    nonControllerTypes.stream(),
                                    contextConfiguration.getClasses().stream())
                            .filter(candidate -> !classFilter.isExcluded(candidate))
                            .filter(candidate -> !classFilter.isController(candidate))
                            .anyMatch(candidate -> !candidate.equals(bound.getRawClass()));

            final boolean isRepository = classFilter.hasCompatibleSuperType(bound);

            // For example, with no controllers, nonControllerTypes equal to [bound class], every
            // context class being the bound class, a controller or excluded, and no compatible
            // super type, this is true.
            final boolean isSingleBeanTest =
                    dependencyAndReferentTypes.isEmpty()
                            && nonControllerTypes.size() == 1
                            && nonControllerTypes.get(0).equals(bound.getRawClass())
                            && !hasOtherClasses
                            && !isRepository;

            // Requires at least one controller and no non-controller class except possibly the
            // bound class itself.
            final boolean isWebMvcTest =
                    !dependencyAndReferentTypes.isEmpty()
                            && (nonControllerTypes.isEmpty()
                                    || nonControllerTypes.size() == 1
                                            && nonControllerTypes.get(0).equals(bound.getRawClass()))
                            && !hasOtherClasses;

            final boolean isController = classFilter.isController(bound.getRawClass());

            final TestKind testKind;
            boolean allowBeanDefinitionOverriding = false;
            @Nullable String entityScan = null;
            // Repository detection wins over every other kind; overriding is allowed only when a
            // compatible super type is also found, and entityScan stays null when no entity
            // package is resolved.
            if (classFilter.hasRepositoryType(bound)) {
                testKind = TestKind.REPOSITORY_TEST_KIND;
                if (classFilter.hasCompatibleSuperType(bound)) {
                    allowBeanDefinitionOverriding = true;
                }
                entityScan = SpringAnnotations.resolveQualifier(classFilter, bound).orElse(null);
            } else if (!isController && dependencies.isEmpty()) {
                testKind = TestKind.NON_SPRING_TEST_KIND;
            } else if (isController) {
                // Checked before isWebMvcTest, so a controller bound class gets the controller
                // kind even when the WebMvc conditions also hold.
                testKind = TestKind.CONTROLLER_TEST_KIND;
            } else if (isWebMvcTest) {
                testKind = TestKind.WEB_MVC_TEST_KIND;
            } else if (tripleDesignVersion && !isSingleBeanTest) {
                testKind = TestKind.SPRING_BOOT_TEST_KIND;
            } else {
                testKind = TestKind.SPRING_UNIT_TEST_KIND;
            }

            // The builder's own lists are handed over without copying, since this constructor
            // stores the references, so later adds on this builder also show up in the returned
            // attribute.
            return new SpringTestAttribute(
                    contextConfiguration,
                    propertySources,
                    testPropertySources,
                    profiles,
                    dependencies,
                    transactional,
                    allowBeanDefinitionOverriding,
                    entityScan,
                    testKind,
                    dependencyAndReferentTypes,
                    hasWebAppConfiguration);
        } else {
            // No dependencies and a non-controller bound class: no overriding, no entity scan, no
            // controllers and no web app configuration.
            return new SpringTestAttribute(
                    contextConfiguration,
                    propertySources,
                    testPropertySources,
                    profiles,
                    dependencies,
                    transactional,
                    false,
                    null,
                    TestKind.NON_SPRING_TEST_KIND,
                    Collections.emptyList(),
                    false);
        }
    }
}
