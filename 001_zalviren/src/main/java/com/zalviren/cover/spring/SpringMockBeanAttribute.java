package com.zalviren.cover.spring;

import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The subclass of {@link SpringTestAttribute} that additionally declares the beans
 * that are replaced by mocks ({@code @MockBean}) in the generated test.
 */
@DoesNotCallUserCode
public class SpringMockBeanAttribute extends SpringTestAttribute implements Attribute {
    /**
     * The {@link SpringBeanSpec}s of the beans that are declared as mock beans.
     */
    private final List<SpringBeanSpec> mockBeans;

    /**
     * Constructor that creates a {@link SpringTestAttribute} that also mocks the given beans.
     * @param attribute - The {@link SpringTestAttribute} to copy.
     * @param beans - The {@link List} of {@link SpringBeanSpec} that describe the mocked beans.
     */
    public SpringMockBeanAttribute(SpringTestAttribute attribute, List<SpringBeanSpec> beans) {
        // Keeps the settings of the given attribute; only the mock bean list is added on top.
        super(attribute);
        // Copied so later changes to the caller's list do not reach this attribute.
        this.mockBeans = new ArrayList<>(beans);
    }

    /**
     * Applies the attribute to the {@link GenerationContext} and adds a field for
     * every mocked bean.
     *
     * @param context the {@link GenerationContext}
     * @param classFilter the {@link ClassFilter}
     * @param callMethods passed on to the super class.
     * @return the {@link GenerationContext} with the mock bean fields added.
     */
    @Override
    public final GenerationContext applyTo(GenerationContext context,
                                           ClassFilter classFilter, boolean callMethods) {
        // The super class fields are set up first; the mock bean fields below are added to the
        // context it returns.
        context = super.applyTo(context, classFilter, callMethods);
        SortedSet<FieldDeclaration2> fields = context.getDeclaredFields();
        // One Streams instance is shared by all field declarations made for this attribute.
        Streams streams = new Streams();
        List<FieldDeclaration2> newFields = new ArrayList<>();
        for (SpringBeanSpec bean : this.mockBeans) {
            List<FieldDeclaration2> primarySecondary = new ArrayList<>();
            // The bean name goes into the @MockBean "name" parameter only when one is set; an
            // unnamed bean gets a bare @MockBean.
            Annotation2 mockAnnotation =
                    bean.beanName != null
                        ? new Annotation2(SpringTestAnnotation.MOCK_BEAN,
                                        Collections.singletonMap("name",
                                                        new AnnotationValue.StringValue(
                                                                        bean.beanName)))
                        : new Annotation2(SpringTestAnnotation.MOCK_BEAN);
            Annotation2 autowiredAnnotation = Annotation2.autowired();
            // A list or set bean becomes two fields: the autowired collection itself and a
            // @MockBean of its element type, taken as type argument 0.
            if (TypeTerms.isSameType(bean.type, SpringBeanSpec.listSpec)
                            || TypeTerms.isSameType(bean.type, SpringBeanSpec.setSpec)) {
                primarySecondary.add(FieldDeclaration2.of(bean.type, streams,
                                autowiredAnnotation));
                primarySecondary.add(FieldDeclaration2.of(bean.type.getTypeArguments()[0], streams,
                                mockAnnotation));
            } else if (TypeTerms.isSameType(bean.type, SpringBeanSpec.mapSpec)
                            && bean.type.getTypeArguments()[0]
                                        .equals(TypeTerms.stringType)) {
                // Only maps keyed by String take this branch; any other map falls through to the
                // plain mock field below.
                primarySecondary.add(FieldDeclaration2.of(bean.type, streams,
                                autowiredAnnotation));
                primarySecondary.add(FieldDeclaration2.of(bean.type.getTypeArguments()[1], streams,
                                mockAnnotation));
            } else {
                // Any other bean is mocked as the erasure of its bound, so a generic type loses
                // its type arguments here.
                primarySecondary.add(FieldDeclaration2.of(
                                TypeTerms.eraseTypeArgs(bean.type),
                                streams, mockAnnotation));
            }
            newFields.addAll(primarySecondary);
        }
        // All new fields are added in one step. As the target is a SortedSet, a field that
        // compares equal to one already present is not added twice.
        fields.addAll(newFields);
        return context;
    }

    /**
     * @return The mocked beans of this attribute.
     */
    @DoesNotCallUserCode
    public final List<SpringBeanSpec> getMockBeans() {
        // This returns the attribute's own list, not a copy, so callers must not change it.
        return mockBeans;
    }

    /**
     * Copy this {@link SpringMockBeanAttribute} with new dependencies `deps`.
     * @param deps - the list of new dependencies of type {@link SpringBeanSpec}.
     * @return The copied {@link SpringMockBeanAttribute}.
     */
    @Override
    public final SpringTestAttribute withDependencies(List<SpringBeanSpec> deps) {
        // The super class builds the copy with the new dependencies, and it is wrapped again so
        // the mock beans carry over.
        SpringTestAttribute attr = super.withDependencies(deps);
        return new SpringMockBeanAttribute(attr, this.mockBeans);
    }

    /**
     * Creates a mock bean attribute without running Spring.
     *
     * @param beanSetupRegistry The {@link BeanSetupRegistry} that holds the {@link SpringBeanSpec}s.
     * @param forbiddenTypePredicate - The {@link java.util.function.Predicate} of the types
     *                                 that are mocked.
     * @param reflectionsEnabled - passed on to the builder.
     * @param classFilter - The class filter.
     * @param testClass - The class under test.
     * @param methodUnderTest - The method under test.
     * @param profileNames - The profile names.
     * @param extraClasses - {@link Collection} of extra classes added to the context configuration.
     * @return The created {@link SpringMockBeanAttribute}.
     */
    public static SpringMockBeanAttribute createMockBeanAttribute(
                    BeanSetupRegistry beanSetupRegistry,
                    Predicate<? super TypeDescriptor2> forbiddenTypePredicate,
                    boolean reflectionsEnabled, ClassFilter classFilter,
                    TypeDescriptor testClass, ArgumentFlags methodUnderTest,
                    List<String> profileNames, List<Class<?>> extraClasses) {
        SpringMockBeanAttributeBuilder builder = new SpringMockBeanAttributeBuilder();
        // Argument types of the method under test that are configuration or component classes form
        // the context configuration.
        List<TypeDescriptor2> contextConfigClasses = Arrays.stream(methodUnderTest.getParameterTypes())
                        .filter(
                                arg -> arg.getOptionalRawClass().filter(classFilter::hasConfigAnnotation).isPresent()
                                                || arg.getOptionalRawClass().filter(
                                                                classFilter::isComponent).isPresent())
                        .collect(Collectors.toList());
        // The context configuration holds these classes followed by the extra classes.
        builder.setContextConfiguration(
                        TestContextSettings.of(
                                        Stream.concat(contextConfigClasses.stream()
                                                        .map(t -> t.toRuntimeType())
                                                        .map(Bound::getRawClass), extraClasses.stream())
                                                        .collect(Collectors.toList())));
        // The same configuration classes are also dependencies, with no bean name.
        builder.dependencies.addAll(
                        contextConfigClasses.stream()
                                        .map(cls -> SpringBeanSpec.of(cls, null))
                                        .collect(Collectors.toList()));

        // Collect the Spring classes to mock.
        builder.collectMockBeans(beanSetupRegistry, forbiddenTypePredicate, classFilter);

        TypeDescriptor thisType = methodUnderTest.getDeclaringType();
        // An instance method needs its declaring type and the test class as dependencies; a static
        // method needs only the test class.
        if (!methodUnderTest.isStatic()) {
            builder.addDependencies(thisType, testClass);
        } else {
            builder.addDependencyClass(testClass);
        }

        boolean hasFuzzInjectedProperties = false;
        // Stops at the first registry bean whose class needs injection; beans with no loaded class
        // count as not needing it.
        for (SpringBeanSpec bean : beanSetupRegistry.asMap()) {
            if (bean.type.getOptionalRawClass().map(SpringAnnotations::requiresInjection).orElse(false)) {
                hasFuzzInjectedProperties = true;
                break;
            }
        }
        // Application properties are loaded only when injection is needed, using the class loader
        // of the test class.
        if (hasFuzzInjectedProperties
                        || testClass.getOptionalRawClass().filter(SpringAnnotations::requiresInjection).isPresent()) {
            builder.addAllPropertySources(ApplicationPropertiesSource.loadProperties(
                            testClass.toRuntimeType().getRawClass().getClassLoader(),
                            profileNames));
        }

        builder.addProfiles(profileNames);
        // Built against the bound of the declaring type of the method under test.
        return builder.buildMockBeanAttribute(thisType.toRuntimeType(), classFilter, reflectionsEnabled);
    }

    /**
     * @return The {@link String} with a {@link SpringMockBeanAttribute} description.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        // With no mock beans the text is the same as the super class's.
        if (!mockBeans.isEmpty()) {
            builder.append(" @MockBean ").append(mockBeans);
        }
        return builder.toString();
    }

    /**
     * Checks if this {@link SpringMockBeanAttribute} accepts the desired dependency.
     * @param t The dependency {@link TypeDescriptor2} to be checked.
     * @return `true` if the super class accepts the type or it is one of the mocked beans.
     */
    @Override
    public final boolean accepts(TypeDescriptor2 t) {
        // A mocked bean is accepted only on exact type equality, not for subtypes or supertypes.
        return super.accepts(t) || this.mockBeans.stream()
            .anyMatch(bean -> bean.type.equals(t));
    }

    @Override
    public final List<BeanReference> getElements() {
        // Only the mock beans are returned, each with its bean name, which may be null.
        return this.mockBeans.stream().map(bean -> new BeanReference(bean.type, bean.beanName))
                        .collect(Collectors.toList());
    }

    /**
     * Creates an equivalent {@link SpringMockBeanAttribute} with the given test property sources.
     * @param testPropertySources - The test property sources that are added.
     * @return The new attribute.
     */
    @Override
    public final SpringTestAttribute withTestPropertySources(List<String> testPropertySources) {
        // Wrapped again so the mock beans survive the copy made by the super class.
        return new SpringMockBeanAttribute(super.withTestPropertySources(testPropertySources),
                        this.mockBeans);
    }

    /**
     * Creates an equivalent {@link SpringMockBeanAttribute} with the given property sources.
     * @param propertySourceRefs - The property sources that are added.
     * @return An equivalent attribute to `this` with the property sources.
     */
    @Override
    public final SpringTestAttribute withPropertySources(List<String> propertySourceRefs) {
        // Wrapped again so the mock beans survive the copy made by the super class.
        return new SpringMockBeanAttribute(super.withPropertySources(propertySourceRefs), this.mockBeans);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        // Replaces any "attributeKind" value set by the super class.
        json.put("attributeKind", "Spring");
        JSONArray mockBeansArray = new JSONArray();
        for (SpringBeanSpec spb: this.mockBeans) {
            mockBeansArray.add(spb.toJson());
        }
        // The mock beans are written in list order under "dependenciesToMock".
        json.put("dependenciesToMock", mockBeansArray);
        return json;
    }
}
