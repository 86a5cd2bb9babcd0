/*
 * Holds ClassName constants for Spring types. Some are public fields, and others are private and
 * reachable only through findAnnotation, which maps a SpringAnnotation value to its ClassName. The
 * private fields are assigned in a static initializer that runs when the class is initialized, so
 * they are set before findAnnotation can be called.
 */
package com.zalviren.cover.support.spring;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.support.SpringAnnotation;

import java.util.Optional;

/**
 * Contains class names of known spring annotations
 */
public final class SpringAnnotations
{
    /**
     * Public constants are built during class initialization, in textual order together with the
     * static block, and can be used directly without findAnnotation.
     */
    public static final ClassName mockMvc = new ClassName("org.springframework.test.web.servlet", "MockMvc");
    public static final ClassName mockHttpServletRequestBuilder = new ClassName("org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder");
    public static final ClassName springRunner = new ClassName("org.springframework.test.context.junit4", "SpringRunner");
    public static final ClassName repository = new ClassName("org.springframework.data.repository", "Repository");
    public static final ClassName nestedServletException = new ClassName("org.springframework.web.util", "NestedServletException");

    /**
     * Not final and assigned only in the static block below; findAnnotation is their only reader
     * in this class.
     */
    private static ClassName springBootTest;
    private static ClassName webMvcTest;
    private static ClassName mockBean;
    private static ClassName autowired;
    private static ClassName autoConfigureMockMvc;
    private static ClassName contextConfiguration;

    public static final ClassName springExtension = new ClassName("org.springframework.test.context.junit.jupiter", "SpringExtension");
    public static final ClassName initBinder = new ClassName("org.springframework.web.bind.annotation", "InitBinder");
    /*
     * Static initialization of spring classes
     */
    static {
        new ClassName("org.springframework.boot", "SpringApplication");
        springBootTest = new ClassName("org.springframework.boot.test.context", "SpringBootTest");
        webMvcTest = new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");

        mockBean = new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");
        autowired = new ClassName("org.springframework.beans.factory.annotation", "Autowired");
        autoConfigureMockMvc = new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc");
        contextConfiguration = new ClassName("org.springframework.test.context", "ContextConfiguration");
    }

    /**
     * Based on a given {@link SpringAnnotation} returns the associated spring annotation {@link ClassName}.
     * @param springAnnotation the found annotation
     * @return annotation name, optional is empty if not found.
     */
    public static Optional<ClassName> findAnnotation(SpringAnnotation springAnnotation)
    {
        // Only the six listed constants map to a name, and any value without a case falls out of
        // the switch to an empty Optional. A null argument throws NullPointerException from the
        // switch itself. For example, MOCK_BEAN yields the MockBean name in
        // org.springframework.boot.test.mock.mockito.
        switch (springAnnotation)
        {
            case SPRING_BOOT_TEST:
                return Optional.of(springBootTest);
            case WEB_MVC_TEST:
                return Optional.of(webMvcTest);
            case MOCK_BEAN:
                return Optional.of(mockBean);
            case AUTOWIRED:
                return Optional.of(autowired);
            case AUTO_CONFIGURE_MOCK_MVC:
                return Optional.of(autoConfigureMockMvc);
            case CONTEXT_CONFIGURATION:
                return Optional.of(contextConfiguration);
        }
        return Optional.empty();
    }
}
