package com.zalviren.cover.spring;

import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Spring test setup for one generated test: context settings, property sources, profiles, beans to
 * autowire and the test kind. The lists and the context settings are held by reference.
 * transactional and testKind can still change after construction.
 */
public class SpringTestAttribute implements Attribute {

    public enum TestKind {
        CONTROLLER_TEST_KIND,
        WEB_MVC_TEST_KIND,
        SPRING_BOOT_TEST_KIND,
        SPRING_UNIT_TEST_KIND,
        REPOSITORY_TEST_KIND,
        NON_SPRING_TEST_KIND
    }

    private final TestContextSettings contextConfiguration;
    private final List<String> propertySources;
    private final List<String> testPropertySources;
    private final List<String> profiles;
    private final List<SpringBeanSpec> dependencies;
    /**
     * Changed through setTransactional and part of equals and hashCode.
     */
    private boolean transactional;
    private final boolean allowBeanDefinitionOverriding;
    private @Nullable String entityScan;
    /**
     * Changed through setTestKind and part of equals and hashCode.
     */
    private TestKind testKind;
    private final List<Class<?>> controllerClasses;
    private final boolean hasWebAppConfiguration;

    /**
     * Create Spring test attribute with enough information to be able to generate Spring test.
     *
     * @param contextConfiguration test context information
     * @param propertySources properties source defined through @PropertySource
     * @param testPropertySources properties source defined through @TestPropertySource
     * @param profiles Spring profiles
     * @param dependencies Spring beans to autowire
     * @param transactional is test transactional
     * @param allowBeanDefinitionOverriding do we need to allow bean definitions overriding
     * @param entityScan if test is a repository test there can be an extra entity to scan
     * @param testKind type of Spring tests
     * @param controllerClasses controller classes found in context configuration and
     *                          dependencies
     * @param hasWebAppConfiguration set if we found @WebAppConfiguration
     */
    public SpringTestAttribute(
            TestContextSettings contextConfiguration,
            List<String> propertySources,
            List<String> testPropertySources,
            List<String> profiles,
            List<SpringBeanSpec> dependencies,
            boolean transactional,
            boolean allowBeanDefinitionOverriding,
            final @Nullable String entityScan,
            final TestKind testKind,
            final List<Class<?>> controllerClasses,
            final boolean hasWebAppConfiguration) {
        // Lists are stored as given, not copied, so a caller that later changes one also changes
        // this attribute. build passes the builder's own lists here.
        this.contextConfiguration = contextConfiguration;
        this.propertySources = propertySources;
        this.testPropertySources = testPropertySources;
        this.profiles = profiles;
        this.dependencies = dependencies;
        this.transactional = transactional;
        this.allowBeanDefinitionOverriding = allowBeanDefinitionOverriding;
        this.entityScan = entityScan;
        this.testKind = testKind;
        this.controllerClasses = controllerClasses;
        this.hasWebAppConfiguration = hasWebAppConfiguration;
    }

    /**
     * Copies every list, so later changes to either instance's lists stay separate. The context
     * settings object is still shared.
     */
    SpringTestAttribute(final SpringTestAttribute that) {
        this.contextConfiguration = that.contextConfiguration;
        this.propertySources = new ArrayList<>(that.propertySources);
        this.testPropertySources = new ArrayList<>(that.testPropertySources);
        this.dependencies = new ArrayList<>(that.dependencies);
        this.testKind = that.testKind;
        this.allowBeanDefinitionOverriding = that.allowBeanDefinitionOverriding;
        this.entityScan = that.entityScan;
        this.hasWebAppConfiguration = that.hasWebAppConfiguration;
        this.controllerClasses = new ArrayList<>(that.controllerClasses);
        this.transactional = that.transactional;
        this.profiles = new ArrayList<>(that.profiles);
    }

    /**
     * New attribute with only the dependencies replaced. Every other list and the context settings
     * are shared with this one.
     */
    public SpringTestAttribute withDependencies(List<SpringBeanSpec> dependencies) {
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
                controllerClasses,
                hasWebAppConfiguration);
    }

    /**
     * New attribute with only the test property sources replaced. Everything else is shared with
     * this one.
     */
    public SpringTestAttribute withTestPropertySources(List<String> testPropertySources) {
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
                controllerClasses,
                hasWebAppConfiguration);
    }

    /**
     * New attribute with only the property sources replaced. Everything else is shared with this
     * one.
     */
    public SpringTestAttribute withPropertySources(List<String> propertySources) {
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
                controllerClasses,
                hasWebAppConfiguration);
    }

    /**
     * Changes equals and hashCode, so do not call it while this attribute is a key in a hash-based
     * collection.
     */
    public final void setTransactional(final boolean transactional) {
        this.transactional = transactional;
    }

    /**
     * Also changes equals and hashCode.
     */
    public final void setTestKind(final SpringTestAttribute.TestKind testKind) {
        this.testKind = testKind;
    }

    /**
     * Clear entity scan attribute.
     * @param entityScan not used
     */
    public final void clearEntityScan(@Nullable final String entityScan) {
        // Always sets null, whatever the argument. toJson then writes a JSON null for entityScan.
        this.entityScan = null;
    }

    /**
     * All property sources that needs to be added through @PropertySource annotation.
     *
     * @return list of property sources.
     */
    public final List<String> getPropertySources() {
        // Returns the stored list itself, so changes to it show in this attribute and in equals.
        return this.propertySources;
    }

    /**
     * All property sources that needs to be added through @TestPropertySource annotation.
     *
     * @return list of property sources.
     */
    public final List<String> getTestPropertySources() {
        return this.testPropertySources;
    }

    /**
     * @return list of profiles
     */
    public final List<String> getProfiles() {
        return this.profiles;
    }

    /**
     * @return type of Spring test.
     */
    public final TestKind getTestKind() {
        return this.testKind;
    }

    /**
     * Is test transactional or not.
     *
     * @return transactional indicator
     */
    public final boolean isTransactional() {
        return this.transactional;
    }

    /**
     * @return context configuration for Spring test
     */
    @DoesNotCallUserCode
    public final TestContextSettings getContextConfiguration() {
        return this.contextConfiguration;
    }

    /**
     * List are generated of autowired fields.
     *
     * @return autowired dependencies.
     */
    @DoesNotCallUserCode
    public final List<SpringBeanSpec> getDependencies() {
        return this.dependencies;
    }

    public GenerationContext applyTo(
            final GenerationContext generationContext,
            final ClassFilter classFilter,
            final boolean shouldMock) {
        // Works on a copy, so the incoming context is left unchanged.
        GenerationContext context = new GenerationContext(generationContext);
        // One generator serves the whole loop, so every autowired field of this call draws its
        // name from the same source.
        Streams nameGenerator = new Streams();
        List<FieldDeclaration2> additionalFields = new ArrayList<>();
        // One @Autowired field per dependency, in dependency order.
        for (SpringBeanSpec dependency : this.dependencies) {
            FieldDeclaration2 fieldDeclaration =
                    FieldDeclaration2.of(
                            dependency.type,
                            nameGenerator,
                            Annotation2.autowired());
            additionalFields.add(fieldDeclaration);
        }
        context.getDeclaredFields().addAll(additionalFields);
        // Customizers are built from the copy's fields, which include the autowired fields just
        // added.
        context.addAnnotations(buildCustomizers(context.getDeclaredFields()));
        return context;
    }

    public final List<Annotation2> buildCustomizers(final Collection<FieldDeclaration2> fields) {
        List<Annotation2> configs =
                SpringTestAnnotations.buildConfigs(
                        profiles,
                        propertySources,
                        contextConfiguration,
                        SpringTestAnnotations.autowiredTypes(fields),
                        testKind,
                        controllerClasses,
                        hasWebAppConfiguration,
                        allowBeanDefinitionOverriding,
                        entityScan,
                        transactional);
        // Test property sources go after all other annotations, and only when there is at least
        // one, so testProperties is never called with an empty list.
        if (!testPropertySources.isEmpty()) {
            configs.addAll(Annotation2.testProperties(Collections.emptyList(), testPropertySources));
        }
        return configs;
    }

    /**
     * Constructs the attribute.
     *
     * @param xmlIndex                  to be searched for a Spring XML files.
     * @param declaringClass            class for which the Spring attribute would be created
     * @param referenceLabel            label whose type term is considered for context creation
     * @param classFilter               representing the user's configuration.
     * @param tripleDesignVersion       flag passed on to the builder
     * @param labelsUnderConsideration  Spring context labels under consideration
     * @return the Spring test attribute
     */
    public static SpringTestAttribute create(
            final XmlBeanIndex xmlIndex,
            final ClassTypeTerm declaringClass,
            final ArgumentFlags referenceLabel,
            final ClassFilter classFilter,
            final boolean tripleDesignVersion,
            final List<String> labelsUnderConsideration) {
        // XML files are picked by the labels and the declaring class name. Their resource paths
        // become the context locations.
        Collection<XmlBeanIndex.XmlResource> xmlConfigFiles =
                xmlIndex.select(labelsUnderConsideration, declaringClass.getRawClass().getName());
        List<String> settings =
                xmlConfigFiles.stream().map(XmlBeanIndex.XmlResource::unixPath).collect(Collectors.toList());
        SpringTestAttributeBuilder springTestAttr = new SpringTestAttributeBuilder();
        // Must come before addDependencies. With a context already set, addDependencyClass only
        // adjusts its classes, and not at all when locations exist, instead of creating a
        // class-based context.
        springTestAttr.setContextConfiguration(TestContextSettings.ofLocations(settings));
        ClassTypeTerm referenceType = referenceLabel.getDefiningType();
        // A varargs reference adds no dependency. If the bound is also not a controller, build
        // then yields NON_SPRING_TEST_KIND.
        if (!referenceLabel.getExecutable().isVarArgs()) {
            springTestAttr.addDependencies(referenceType, declaringClass);
        }
        // Bean-overridable or repository types make the test transactional. Nothing else here sets
        // the flag.
        if (classFilter.hasCompatibleSuperType(referenceType.toRuntimeType())
                || classFilter.hasRepositoryType(referenceType.toRuntimeType())) {
            springTestAttr.markTransactional();
        }

        // Every label under consideration becomes a Spring profile, duplicates included.
        springTestAttr.addProfiles(labelsUnderConsideration);
        return springTestAttr.build(referenceType.toRuntimeType(), classFilter, tripleDesignVersion);
    }

    /**
     * Testing if spring test attribute applies to type, i.e. spring test should autowire type.
     *
     * @param type referenced type
     * @return true if type that should be included in spring test.
     */
    @Override
    public boolean accepts(final TypeDescriptor2 type) {
        // Accepted when the context configuration lists the class, or when the descriptor equals a
        // dependency's descriptor exactly.
        if (type.getOptionalRawClass().filter(contextConfiguration::hasClass).isPresent()) {
            return true;
        }
        return this.dependencies.stream().anyMatch(dependency -> dependency.type.equals(type));
    }

    @Override
    public List<BeanReference> getElements() {
        // Always empty for this attribute.
        return Collections.emptyList();
    }

    /**
     * Human-readable aspects of the attribute.
     * This is in a Syntax tailored to match the Spring annotations used.
     *
     * @return a string, probably multiple lines, defining the attribute
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        final String newLine = System.lineSeparator();
        sb.append(this.testKind).append(newLine);
        // Null or empty context settings print nothing.
        if (this.contextConfiguration != null && !this.contextConfiguration.isEmpty()) {
            sb.append("@ContextConfiguration ").append(contextConfiguration).append(newLine);
        }
        if (!dependencies.isEmpty()) {
            sb.append(" @Autowired ").append(dependencies).append(newLine);
        }
        if (!propertySources.isEmpty()) {
            sb.append(" @PropertySource(").append(propertySources).append(")").append(newLine);
        }
        if (!testPropertySources.isEmpty()) {
            sb.append(" @TestPropertySource(").append(testPropertySources).append(")").append(newLine);
        }
        // The last line carries no line separator.
        if (!profiles.isEmpty()) {
            sb.append(" @Profile(").append(profiles).append(")");
        }
        return sb.toString();
    }

    /**
     * Json representing the attribute.
     *
     * @return a JSONObject for the attribute
     */
    @Override
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        // Fixed tag that identifies this attribute type in the JSON.
        json.put("attributeKind", "SpringTest");
        json.put("contextConfigurationParameters", this.contextConfiguration.toJson());
        JSONArray dependenciesJson = new JSONArray();
        this.dependencies.forEach(dependency -> dependenciesJson.add(dependency.toJson()));
        json.put("dependenciesToAutowire", dependenciesJson);
        JSONArray sources = new JSONArray();
        this.propertySources.forEach(sources::add);
        json.put("propertySources", sources);
        JSONArray testSources = new JSONArray();
        this.testPropertySources.forEach(testSources::add);
        json.put("testPropertySources", testSources);
        JSONArray profilesJson = new JSONArray();
        this.profiles.forEach(profilesJson::add);
        json.put("springProfiles", profilesJson);
        json.put("transactional", this.transactional);
        json.put("allowBeanDefinitionOverriding", this.allowBeanDefinitionOverriding);
        // A null entityScan is written as a JSON null rather than left out.
        json.put("entityScan", this.entityScan);
        json.put("testKind", this.testKind.toString());
        json.put("hasWebAppConfiguration", this.hasWebAppConfiguration);
        JSONArray controllers = new JSONArray();
        // Controllers are written by fully qualified class name.
        this.controllerClasses.stream().map(Class::getName).forEach(controllers::add);
        json.put("controllerClasses", controllers);
        return json;
    }

    /**
     * @param anObject the object to be compared with {@code this} for equality
     * @return true is {@code anObject} is equals to {@code this}
     */
    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }

        // getClass comparison, so a subclass instance never equals a SpringTestAttribute.
        if (anObject == null || getClass() != anObject.getClass()) {
            return false;
        }

        final SpringTestAttribute that = (SpringTestAttribute) anObject;

        // Compares exactly the fields hashCode hashes. testPropertySources and profiles are in
        // neither, so keep both methods in step when adding fields.
        return this.transactional == that.transactional
                && this.allowBeanDefinitionOverriding == that.allowBeanDefinitionOverriding
                && this.hasWebAppConfiguration == that.hasWebAppConfiguration
                && Objects.equals(this.contextConfiguration, that.contextConfiguration)
                && Objects.equals(this.propertySources, that.propertySources)
                && Objects.equals(this.dependencies, that.dependencies)
                && Objects.equals(this.entityScan, that.entityScan)
                && this.testKind == that.testKind
                && Objects.equals(this.controllerClasses, that.controllerClasses);
    }

    @Override
    public int hashCode() {
        // Same field set as equals.
        return Objects.hash(
                this.contextConfiguration,
                this.propertySources,
                this.dependencies,
                this.transactional,
                this.allowBeanDefinitionOverriding,
                this.entityScan,
                this.testKind,
                this.controllerClasses,
                this.hasWebAppConfiguration);
    }
}
