package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.mocking.TransactionHandle;
import com.zalviren.tir.types.Bound;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Resolves dependencies from a Spring {@link ApplicationContext} at runtime.
 */
public class SpringDependencyInjectionContext implements Lifecycle {
    /**
     * Logger to be used for logging.
     */
    private static Logger LOG = LogSupport.getLogger(SpringDependencyInjectionContext.class);

    /**
     * Optional {@link TransactionHandle} that is begun and rolled back around recording.
     */
    @Nullable
    private TransactionHandle listener;

    /**
     * The {@link ApplicationContext} the beans are taken from.
     */
    private ApplicationContext applicationContext;

    /**
     * A {@link Map} of field names to the objects resolved for them.
     */
    private final Map<String, Object> beansByName;

    /**
     * Constructor.
     * @param listener - The optional transaction handle.
     * @param context - The context used by
     *                {@link SpringDependencyInjectionContext#resolve}.
     */
    public SpringDependencyInjectionContext(@Nullable TransactionHandle listener,
                                            ApplicationContext context) {
        this.listener = listener;
        this.applicationContext = context;
        // Insertion order is kept, so beans stay in the order they were resolved.
        this.beansByName = new LinkedHashMap<>();
    }

    /**
     * Resolves the bean for a field and, if it is a mock bean, resets the mock.
     * @param bean The field declaration of the bean.
     * @param mockito The mockito proxy used to reset mocks.
     * @return The instance as an {@link Object}.
     */
    public final Object createMockBean(FieldDeclaration2 bean, MockitoProxy mockito) {
        // The @MockBean name, if any, is tried before resolving by type.
        Object resolvedBean = this.resolve(
                new BeanReference(bean.getType(), this.getMockBeanName(bean)));
        // Stored even when nothing was resolved, in which case the value is null.
        this.beansByName.put(bean.getName(), resolvedBean);
        boolean requiresMock = bean.getAnnotations().stream()
            .anyMatch(ann -> ann.getKind() == SpringTestAnnotation.MOCK_BEAN);
        // Only @MockBean fields with a resolved instance are reset and then given the invocation
        // recorder, in that order.
        if (requiresMock && resolvedBean != null) {
            // Only checked when Java assertions are enabled.
            assert mockito != null : "Expected non-null mockito";
            mockito.reset(resolvedBean);
            mockito.ensureInvocationListener(resolvedBean, mockito.getMockInvocationRecorder());
        }
        return resolvedBean;
    }

    /**
     * Reads the bean name of the mock bean annotation, if any.
     * @param bean the {@link FieldDeclaration2} to read.
     * @return The name of the mocked bean, or null.
     */
    private String getMockBeanName(FieldDeclaration2 bean) {
        return bean.getAnnotations().stream()
                        .filter(ann -> ann.getKind() == SpringTestAnnotation.MOCK_BEAN)
                        .findFirst()
                        .map(ann -> ann.getParams().get("name"))
                        .filter(val -> val instanceof AnnotationValue.StringValue)
                        .map(val -> ((AnnotationValue.StringValue) val).getValue())
                        .orElse(null);
    }

    /**
     * Resolves a bean by name, or else by type.
     * @param beanRef the {@link BeanReference} that defines the bean.
     * @return The first matching bean, or null if none is found.
     **/
    @Override
    @Nullable
    public final Object resolve(final BeanReference beanRef) {
        // A name that is not found in the context does not fail; resolution falls back to lookup
        // by type.
        if (beanRef.beanName != null) {
            Optional<Object> optionalBean = getBeanIfPresent(beanRef.beanName, this.applicationContext);
            if (optionalBean.isPresent()) {
                return optionalBean.get();
            }
        }
        List<Object> beans = resolveBeansOfType(javaType(beanRef.type.toRuntimeType()));
        if (beans.isEmpty()) {
            LOG.debug("SpringDependencyInjectionContext: No bean found for type: {}", beanRef.type);
            return null;
        }
        // With several candidates the first in context name order is used, as the name lookup
        // keeps that order.
        if (beans.size() > 1) {
            LOG.info(LogSupport.getVerboseMarker(),
                            "SpringDependencyInjectionContext: Multiple definitions exist: {} for"
                                            + " type: {} taking the first result.",
                            beans, beanRef.type);
        }
        return beans.stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * The reflected type Spring looks beans up by: the raw class, or a parameterized type over it
     * when the bound has type arguments, e.g. {@code List<Owner>}.
     * @param bound The bean type.
     * @return The reflected type.
     */
    private static Type javaType(final Bound bound) {
        final Bound[] arguments = bound.getTypeArguments();
        if (arguments.length == 0) {
            return bound.getRawClass();
        }
        final Type[] argumentTypes = new Type[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            argumentTypes[i] = javaType(arguments[i]);
        }
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return argumentTypes.clone();
            }

            @Override
            public Type getRawType() {
                return bound.getRawClass();
            }

            @Override
            @Nullable
            public Type getOwnerType() {
                return bound.getRawClass().getDeclaringClass();
            }

            @Override
            public String getTypeName() {
                return bound.getTypeName();
            }
        };
    }

    /**
     * Retrieves a Spring bean from the {@link ApplicationContext} by name.
     * @param beanName The name of the bean to retrieve.
     * @param applicationContext The {@link ApplicationContext} from which to retrieve the bean.
     * @return An {@link Optional} containing the bean if it is found, otherwise empty.
     */
    private static Optional<Object> getBeanIfPresent(final String beanName, final ApplicationContext applicationContext) {
        try {
            return Optional.of(applicationContext.getBean(beanName));
        } catch (ApplicationContext.ApplicationContextException ue) {
            return Optional.empty();
        }
    }

    /**
     * Resolves the beans for a type; lists, sets and maps keyed by name are collected
     * from the beans of their element type.
     * @param type The bean type.
     * @return A {@link List} of {@link Object} retrieved from the context.
     */
    private List<Object> resolveBeansOfType(final Type type) {
        // Parameterized types are matched on their raw type, for example List<Foo> matches List.
        Type rawType = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getRawType()
                : type;
        if (type instanceof ParameterizedType && rawType.equals(List.class)) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            // The result is always a single collection, empty when no element beans exist, so a
            // list or set dependency resolves to an empty collection, not null.
            return Collections.singletonList(new ArrayList<>(
                    this.resolveBeansOfType(arg)));
        } else if (type instanceof ParameterizedType && rawType.equals(Set.class)) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            return Collections.singletonList(new LinkedHashSet<>(
                    this.resolveBeansOfType(arg)));
        } else if (type instanceof ParameterizedType && rawType.equals(Map.class)
                        && ((ParameterizedType) type)
                                        .getActualTypeArguments()[0].equals(String.class)) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[1];
            // A String-keyed map is filled with bean name to bean for the value type, argument 1.
            return Collections.singletonList(getBeansOfType(this.applicationContext, arg));
        } else if (type.getTypeName().equals(ScanStrategy.INSTANCE.getApplicationContext().getQualifiedClassName())) {
            // the application context itself is injected as the wrapped context
            return Collections.singletonList(
                            this.applicationContext.getWrappedApplicationContext());
        }
        return new ArrayList<>(
                getBeansOfType(this.applicationContext, type).values());
    }

    /**
     * Retrieves all beans of the given type from the given {@link ApplicationContext}.
     * @param applicationContext The {@link ApplicationContext} to read the beans from.
     * @param beanType           The {@link Type} of the beans.
     * @return The {@link Map} of bean names to beans found before any error.
     */
    private static Map<String, Object> getBeansOfType(final ApplicationContext applicationContext,
                                                      final Type beanType) {
        Map<String, Object> beans = new LinkedHashMap<>();
        // A failure during the loop keeps the beans read so far instead of discarding them all.
        try {
            for (String beanName: applicationContext.getBeanNamesForType(beanType)) {
                beans.put(beanName, applicationContext.getBean(beanName));
            }
        } catch (ApplicationContext.ApplicationContextException ace) {
            // ignore and return just what we have found
        }
        return beans;
    }

    /**
     * Begins the transaction handle, if any.
     */
    @Override
    public final void start() {
        // Without a transaction handle recording does nothing.
        if (this.listener != null) {
            this.listener.begin();
        }
    }

    /**
     * Rolls back the transaction handle, if any.
     */
    @Override
    public final void stop() {
        // Rolling back undoes changes made in the transaction since start.
        if (this.listener != null) {
            this.listener.rollback();
        }
    }
}
