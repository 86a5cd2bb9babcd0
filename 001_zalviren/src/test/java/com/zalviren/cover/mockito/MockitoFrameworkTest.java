package com.zalviren.cover.mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalviren.tir.BeanReference;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * A test case's Mockito attribute as the plug-in reads analyzer results: the parser hands the
 * "diAttribute" object to the registered Mockito framework.
 */
class MockitoFrameworkTest {

  private static final String STEPS = "\"steps\": ["
      + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
      + " \"value\": -3},"
      + "{\"id\": \"b\", \"kind\": \"staticMethod\", \"class\": \"java.lang.Math\","
      + " \"name\": \"abs\", \"descriptor\": \"(I)I\", \"typeArguments\": [],"
      + " \"arguments\": [\"a\"]}],"
      + " \"act\": [\"b\"]";

  private static TestCase parse(String diAttribute) throws Exception {
    ClassLoaderProvider loader = new ClassLoaderProvider(MockitoFrameworkTest.class.getClassLoader());
    TirJsonParser parser = new TirJsonParser(loader);
    parser.registerDiAttributeHandler(new MockitoFramework(loader.getClassLoader()));
    String json = "{\"tir\": {" + STEPS + ", \"diAttribute\": " + diAttribute + "}}";
    return TestCase.fromJson((JSONObject) new JSONParser().parse(json), parser);
  }

  @Test
  void readsMocksAndInjectMocksOfAMockitoAttribute() throws Exception {
    TestCase testCase = parse("{\"attributeKind\": \"Mockito\","
        + " \"mockList\": [{\"type\": \"Ljava/util/List;\", \"beanName\": \"names\"}],"
        + " \"injectMocksList\": [{\"type\": \"Ljava/util/ArrayList;\"}]}");

    MockitoAttribute attribute =
        assertInstanceOf(MockitoAttribute.class, testCase.tir.getDiAttribute());
    assertEquals(1, attribute.getElements().size());
    BeanReference mock = attribute.getElements().get(0);
    assertEquals("java.util.List", TypeTerms.getClassName(mock.type));
    assertEquals("names", mock.beanName);
    BeanReference injected = attribute.getInjectMocks().get(0);
    assertEquals("java.util.ArrayList", TypeTerms.getClassName(injected.type));
    assertNull(injected.beanName);
  }

  @Test
  void leavesAttributesOfOtherKindsToOtherFrameworks() throws Exception {
    TestCase testCase = parse("{\"attributeKind\": \"Spring\"}");

    assertInstanceOf(EmptyAttribute.class, testCase.tir.getDiAttribute());
  }
}
