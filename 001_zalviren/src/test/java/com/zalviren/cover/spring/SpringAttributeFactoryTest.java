package com.zalviren.cover.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.spring.proxy.defaults.NullSpringFactories;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A test case's Spring attribute as the plug-in reads analyzer results: the parser hands the
 * "diAttribute" object to the registered Spring attribute factory.
 */
class SpringAttributeFactoryTest {

  private static final String STEPS = "\"steps\": ["
      + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
      + " \"value\": -3},"
      + "{\"id\": \"b\", \"kind\": \"staticMethod\", \"class\": \"java.lang.Math\","
      + " \"name\": \"abs\", \"descriptor\": \"(I)I\", \"typeArguments\": [],"
      + " \"arguments\": [\"a\"]}],"
      + " \"act\": [\"b\"]";

  private static TestCase parse(String diAttribute) throws Exception {
    ClassLoaderProvider loader =
        new ClassLoaderProvider(SpringAttributeFactoryTest.class.getClassLoader());
    TirJsonParser parser = new TirJsonParser(loader);
    parser.registerDiAttributeHandler(new SpringAttributeFactory(loader.getClassLoader()));
    String json = "{\"tir\": {" + STEPS + ", \"diAttribute\": " + diAttribute + "}}";
    return TestCase.fromJson((JSONObject) new JSONParser().parse(json), parser);
  }

  @Test
  void readsContextProfilesAndMockBeansOfASpringAttribute() throws Exception {
    TestCase testCase = parse("{\"attributeKind\": \"Spring\","
        + " \"contextConfigurationParameters\": {\"locations\": [\"classpath:beans.xml\"]},"
        + " \"propertySources\": [], \"testPropertySources\": [\"classpath:test.properties\"],"
        + " \"springProfiles\": [\"dev\"],"
        + " \"dependenciesToAutowire\": [{\"type\": \"Ljava/util/Map;\", \"beanName\": \"cache\"}],"
        + " \"transactional\": true, \"allowBeanDefinitionOverriding\": false,"
        + " \"entityScan\": null, \"testKind\": \"SPRING_UNIT_TEST_KIND\","
        + " \"controllerClasses\": [\"java.util.ArrayList\"], \"hasWebAppConfiguration\": false,"
        + " \"dependenciesToMock\": [{\"type\": \"Ljava/util/List;\", \"beanName\": \"names\"}]}");

    SpringMockBeanAttribute attribute =
        assertInstanceOf(SpringMockBeanAttribute.class, testCase.tir.getDiAttribute());
    assertEquals(Collections.singleton("classpath:beans.xml"),
        attribute.getContextConfiguration().getLocations());
    assertEquals(Arrays.asList("dev"), attribute.getProfiles());
    assertEquals(Arrays.asList("classpath:test.properties"), attribute.getTestPropertySources());
    assertEquals(SpringTestAttribute.TestKind.SPRING_UNIT_TEST_KIND, attribute.getTestKind());
    assertTrue(attribute.isTransactional());
    assertEquals("java.util.Map",
        TypeTerms.getClassName(attribute.getDependencies().get(0).type));
    SpringBeanSpec mock = attribute.getMockBeans().get(0);
    assertEquals("java.util.List", TypeTerms.getClassName(mock.type));
    assertEquals("names", mock.beanName);
  }

  @Test
  void findsTheSetterOfASpringFrameworkInjectionPoint() throws Exception {
    TestCase testCase = parse("{\"attributeKind\": \"SpringFramework\", \"toMock\": [{"
        + "\"dependency\": {\"type\": \"Ljava/lang/Runnable;\"},"
        + " \"injectionPoint\": {\"kind\": \"setter\", \"class\": \"java.lang.Thread\","
        + " \"name\": \"setUncaughtExceptionHandler\","
        + " \"parameters\": [\"java.lang.Thread$UncaughtExceptionHandler\"]}}]}");

    SpringFrameworkAttribute attribute =
        assertInstanceOf(SpringFrameworkAttribute.class, testCase.tir.getDiAttribute());
    JSONObject mocking = (JSONObject) ((JSONArray) attribute.toJson().get("toMock")).get(0);
    JSONObject injectionPoint = (JSONObject) mocking.get("injectionPoint");
    assertEquals("setter", injectionPoint.get("kind"));
    assertEquals("setUncaughtExceptionHandler", injectionPoint.get("name"));
  }

  @Component
  static class ScannedBean {}

  static class WiredBean {
    @Autowired Runnable task;
    @Value("${url}") String url;
  }

  @Test
  void valueFieldsAreCollectedAsValueFieldsAndAutowiredFieldsAsFields() {
    Bound bean = Bound.of(WiredBean.class);
    assertEquals(List.of("{\"fieldName\":\"url\",\"kind\":\"valueField\"}"),
        SpringBeanSpec.collectPlainFields(bean, new NullSpringFactories()).stream()
            .map(pair -> pair.second.toJson().toString()).collect(Collectors.toList()));
    assertEquals(List.of("task"),
        SpringBeanSpec.collectAnnotatedFields(bean, new NullSpringFactories()).stream()
            .map(pair -> pair.second.toJson().get("fieldName")).collect(Collectors.toList()));
  }

  @Test
  void aComponentInAnyOfTheScannedPackagesIsIndexed(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("beans.xml"), "<beans><context:component-scan"
        + " base-package=\"demo.web, com.zalviren.cover.spring\"/></beans>");

    XmlBeanIndex index = XmlBeanIndex.build(Classpath.parseClasspath(dir.toString()));
    assertTrue(index.isIndexed(ScannedBean.class, true));
  }

  @Test
  void selectsTheXmlFilesNamedAfterTheLabels(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("users-beans.xml"), "<beans/>");
    Files.writeString(dir.resolve("orders-beans.xml"), "<beans/>");

    XmlBeanIndex index = XmlBeanIndex.build(Classpath.parseClasspath(dir.toString()));
    assertEquals(Arrays.asList("/orders-beans.xml", "/users-beans.xml"),
        index.select(List.of("beans"), "demo.Calc").stream()
            .map(XmlBeanIndex.XmlResource::unixPath).collect(Collectors.toList()));
  }
}
