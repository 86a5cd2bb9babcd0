package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A builder that creates a {@link SpringMockBeanAttribute}, collecting the beans to mock.
 */
public final class SpringMockBeanAttributeBuilder extends SpringTestAttributeBuilder {

    /**
     * Field config, initialized as {@link ScanStrategy#INSTANCE}.
     */
    private ScanStrategy config = ScanStrategy.INSTANCE;

    /**
     * List of the {@link SpringBeanSpec}s that represent the mock beans that need to be created.
     */
    private final List<SpringBeanSpec> mockBeans = new ArrayList<>();

    /**
     * Builds a {@link SpringMockBeanAttribute}.
     * @param methodUnderTest The {@link Bound} of the method to be tested.
     * @param classFilter     The {@link ClassFilter} instance.
     * @param callMethods     passed on to the super class.
     * @return The {@link SpringMockBeanAttribute} built from the builder definition.
     */
    public final SpringMockBeanAttribute buildMockBeanAttribute(Bound methodUnderTest,
                    ClassFilter classFilter, boolean callMethods) {
        // The built attribute gets its own copy of the mock bean list, so later builder changes do
        // not affect it.
        SpringTestAttribute spring = super.build(methodUnderTest, classFilter, callMethods);
        return new SpringMockBeanAttribute(spring, this.mockBeans);
    }

    /**
     * Copies the contents of another {@link SpringTestAttribute} into this builder.
     * @param original The {@link SpringTestAttribute} from which to copy its properties.
     */
    @Override
    public final void copyFrom(SpringTestAttribute original) {
        super.copyFrom(original);
        // Mock beans are replaced only when the original carries them; otherwise the builder keeps
        // its current mock beans.
        if (original instanceof SpringMockBeanAttribute) {
            this.mockBeans.clear();
            this.mockBeans.addAll(((SpringMockBeanAttribute) original).getMockBeans());
        }
    }

    /**
     * Collects the mock beans and dependencies from the beans of the registry.
     * @param registry See {@link BeanSetupRegistry}.
     * @param forbiddenTypePredicate The {@link Predicate} over the {@link TypeDescriptor2}
     *                               to determine if the type of a dependency should
     *                               automatically be mocked.
     * @param classFilter perform validation checks on a given class.
     */
    public final void collectMockBeans(
                    BeanSetupRegistry registry,
                    Predicate<? super TypeDescriptor2> forbiddenTypePredicate,
                    ClassFilter classFilter) {
        for (SpringBeanSpec bean: registry.asMap()) {
            // A bean with no strategies also passes this check, since allMatch on an empty stream
            // is true, so it is skipped as well.
            boolean allValueInjectionStrategies = registry.strategiesFor(bean).stream()
                            .allMatch(strategy -> strategy instanceof InjectionStrategy.ValueFieldStrategy);
            if (allValueInjectionStrategies) {
                // beans that are only injected as values are not mocked
                continue;
            }
            // The raw type is used from here on, so beans that differ only in type arguments are
            // treated as one.
            SpringBeanSpec rawBean = bean.withRawType();

            // skip beans that are already dependencies
            if (dependencies.contains(rawBean)) {
                continue;
            }
            String qualifiedTypeName = rawBean.type.toRuntimeType().getClassName();
            // The application context types are always injected as dependencies and never mocked.
            if (qualifiedTypeName.equals(config.getApplicationContext().getQualifiedClassName())
                            || qualifiedTypeName.equals(config.getSecondaryContextType().getQualifiedClassName())) {
                dependencies.add(rawBean);
                continue;
            }

            // For lists and sets the collection is a dependency and its element type, argument 0,
            // is mocked.
            if (TypeTerms.isSameType(rawBean.type, SpringBeanSpec.listSpec)
                            || TypeTerms.isSameType(rawBean.type, SpringBeanSpec.setSpec)) {
                // for lists and sets the element type is mocked.
                dependencies.add(rawBean);
                mockBeans.add(SpringBeanSpec.ofType(rawBean.type.getTypeArguments()[0]));
                continue;
            } else if (TypeTerms.isSameType(rawBean.type, SpringBeanSpec.mapSpec)) {
                // Maps can be key and value entries as params. We only stub the values.
                dependencies.add(rawBean);
                // For maps the value type, argument 1, is mocked; the key type is not.
                mockBeans.add(SpringBeanSpec.ofType(rawBean.type.getTypeArguments()[1]));
                continue;
            } else if (contextConfiguration != null
                            && bean.type.getOptionalRawClass()
                                            .filter(this.contextConfiguration::hasClass).isPresent()) {
                // classes of the context configuration are not mocked
                continue;
            }
            // Forbidden types are mocked and never become dependencies.
            if (forbiddenTypePredicate.test(rawBean.type)) {
                mockBeans.add(rawBean);
                continue;
            }
            // Only injectable types become dependencies, but every bean reaching this point is
            // passed to addDependencyType.
            if (rawBean.type.getOptionalRawClass().filter(classFilter::isComponent).isPresent()) {
                dependencies.add(rawBean);
            }
            addDependencyType(rawBean.type.toRuntimeType());

        }
    }

    /**
     * Adds a piece of {@link Class} type to the set of mock beans.
     * @param mockBeanType The {@link Class} type.
     * @param name The name of the bean, or null.
     * @return `false` if a mock bean of that class was already present, else `true`.
     */
    public final boolean addMockBean(Class<?> mockBeanType, @Nullable String name) {
        // Duplicates are detected by class alone, so a second call with another name changes
        // nothing and returns false.
        if (mockBeans.stream().anyMatch(spec -> spec.type.getOptionalRawClass().filter(mockBeanType::equals).isPresent())) {
            return false;
        }
        SpringBeanSpec bean = SpringBeanSpec.of(
                        TypeTerms.eraseClassType(mockBeanType),
                        name);
        mockBeans.add(bean);
        // A class that is now mocked is taken out of the dependencies and the context
        // configuration, so it is not also loaded as a real bean.
        dependencies.remove(bean);
        if (contextConfiguration != null) {
            contextConfiguration.removeClass(mockBeanType);
        }
        return true;
    }

    /**
     * Adds the classes accepted by the filter as mock beans and the other classes
     * to the context configuration.
     * @param classFilter The {@link Predicate} over {@link TypeDescriptor2} that
     *                        accepts mock classes.
     * @param mockableClasses The classes to add.
     * @return `true` if the mock beans or the context configuration changed.
     */
    final boolean addMocksForClasses(Predicate<? super TypeDescriptor2> classFilter,
                    Collection<Class<?>> mockableClasses) {
        // Null classes are dropped. partitioningBy always yields both the true and false keys, so
        // the get calls below never return null.
        Map<Boolean, List<Bound>> mapByMockability = mockableClasses.stream()
            .filter(Objects::nonNull)
            .map(TypeTerms::eraseClassType)
            .map(TypeDescriptor2::toRuntimeType)
            .collect(Collectors.partitioningBy(
                                dep -> classFilter.test(
                                                dep.toTypeTerm()),
                                Collectors.toList()));
        // Worked out before adding: true when at least one mockable class is not yet among the
        // mock beans.
        boolean changedMockBeans = !mockBeans.stream().map(mock -> mock.type.toRuntimeType())
            .collect(Collectors.toList())
            .containsAll(mapByMockability.get(Boolean.TRUE));
        mockBeans.addAll(
            mapByMockability.get(Boolean.TRUE).stream()
        .map(cls -> SpringBeanSpec.of(cls.toTypeTerm(), null))
        .collect(Collectors.toList()));
        boolean overallChange = false;
        // Non-mockable classes go into the context configuration only when it exists and uses no
        // locations.
        if (this.contextConfiguration != null && !this.contextConfiguration.hasLocations()) {
            overallChange = this.contextConfiguration.addClasses(
                            mapByMockability.get(Boolean.FALSE).stream().map(
                                            Bound::getRawClass)
                                            .collect(Collectors.toList()));
        }
        return changedMockBeans || overallChange;
    }
}
