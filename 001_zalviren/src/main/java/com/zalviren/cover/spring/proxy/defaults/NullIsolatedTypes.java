/*
 * Answers every IsolatedTypes lookup with no class: each plain Class accessor returns null and
 * each Optional accessor returns Optional.empty(). It holds no state, so all instances and calls
 * behave alike. Callers must null-check the plain results before use, while the Optional results
 * need only an isPresent check.
 */
package com.zalviren.cover.spring.proxy.defaults;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

public final class NullIsolatedTypes implements IsolatedTypes {

    /**
     * Null for each type from here down to Matchers; calling getMethod or isInstance on the result
     * would throw NullPointerException, so callers must branch first.
     */
    @Override
    public final Class<?> MockMvc() {
        return null;
    }

    @Override
    public final Class<?> MockMvcBuilders() {
        return null;
    }

    @Override
    public final Class<?> StandaloneMockMvcBuilder() {
        return null;
    }

    @Override
    public final Class<?> HttpStatus() {
        return null;
    }

    @Override
    public final Class<?> MockHttpServletResponse() {
        return null;
    }

    @Override
    public final Class<?> MvcResult() {
        return null;
    }

    @Override
    public final Class<?> ResultActions() {
        return null;
    }

    @Override
    public final Class<?> MockHttpServletRequestBuilder() {
        return null;
    }

    @Override
    public final Class<?> MockMvcRequestBuilders() {
        return null;
    }

    @Override
    public final Class<?> ContentResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> MockMvcResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> ModelResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> ViewResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> StatusResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> CookieResultMatchers() {
        return null;
    }

    @Override
    public final Class<?> Model() {
        return null;
    }

    @Override
    public final Class<?> ModelMap() {
        return null;
    }

    @Override
    public final Class<?> BindingResult() {
        return null;
    }

    /**
     * Typed as an annotation class but still null; passing it to Class.getAnnotation throws
     * NullPointerException rather than returning null.
     */
    @Override
    public final Class<? extends Annotation> PathVariable() {
        return null;
    }

    @Override
    public final Class<?> MultiValueMap() {
        return null;
    }

    @Override
    public final Class<?> Repository() {
        return null;
    }

    /**
     * Transactional and the other annotation accessors below, up to Configuration, behave the same
     * way as PathVariable.
     */
    @Override
    public final Class<? extends Annotation> Transactional() {
        return null;
    }

    @Override
    public final Class<? extends Annotation> Query() {
        return null;
    }

    @Override
    public final Class<? extends Annotation> SpringBootConfiguration() {
        return null;
    }

    @Override
    public final Class<? extends Annotation> SpringBootApplication() {
        return null;
    }

    @Override
    public final Class<? extends Annotation> ModelAttribute() {
        return null;
    }

    @Override
    public final Class<? extends Annotation> Configuration() {
        return null;
    }

    @Override
    public final Class<?> Matchers() {
        return null;
    }

    /**
     * Empty rather than null, so callers can chain map, filter or orElse on this and the other
     * Optional accessors without a null check.
     */
    @Override
    public final Optional<Class<? extends Annotation>> Entity() {
        return Optional.empty();
    }

    @Override
    public final Optional<Class<? extends Annotation>> Document() {
        return Optional.empty();
    }

    @Override
    public final Optional<Class<? extends Annotation>> Embeddable() {
        return Optional.empty();
    }

    @Override
    public final Optional<Class<? extends Annotation>> MappedSuperclass() {
        return Optional.empty();
    }

    /**
     * The plain Class accessors resume here: RequestBuilder through TransactionStatus all return
     * null.
     */
    @Override
    public final Class<?> RequestBuilder() {
        return null;
    }

    @Override
    public final Class<?> KeyHolder() {
        return null;
    }

    @Override
    public final Class<?> PlatformTransactionManager() {
        return null;
    }

    @Override
    public final Class<?> TransactionDefinition() {
        return null;
    }

    @Override
    public final Class<?> TransactionStatus() {
        return null;
    }

    @Override
    public final Optional<Class<? extends Annotation>> GeneratedValue() {
        return Optional.empty();
    }

    /**
     * Null as well, despite the get prefix the other accessors lack.
     */
    @Override
    public final Class<?> getCookieClass() {
        return null;
    }

    /**
     * The only Optional wrapping a non-annotation Class<?>; still empty.
     */
    @Override
    public final Optional<Class<?>> MethodValidationPostProcessor() {
        return Optional.empty();
    }

    @Override
    public final Optional<Class<? extends Annotation>> Validated() {
        return Optional.empty();
    }

    /**
     * Both exception-type accessors return null, so a caller must not use them in an isInstance
     * check on a caught exception without first testing for null.
     */
    @Override
    public final Class<?> BeanCreationException() {
        return null;
    }

    @Override
    public final Class<?> BeanInstantiationException() {
        return null;
    }
}
