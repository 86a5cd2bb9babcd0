/*
 * Maps each kind of step in a JSON test description to the code that builds its Step object. Every
 * constant overrides loadStep. It reads its own keys from the step's JSONObject and resolves types
 * through the TirJsonParser or the ClassLoaderProvider. It turns references to other steps into
 * Step objects with TirJsonParser.lookupStep or parseActSteps, using the shared statements map.
 * loadStep can return null: assertEqualsFloat always does, and immediate does for an unsupported
 * value. isAssert groups the assertion kinds together with verifyMock.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.mocking.ActionParser;
import com.zalviren.tir.expression.step.mocking.MatcherParser;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.SpyInstanceTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.EnumValue;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Constant names matter beyond identity: isAssert tests the name prefix, so renaming an assert*
 * constant changes how it is classified.
 */
public enum StepKind
{
    /**
     * Builds a constant value by first resolving its type and then converting the raw JSON value
     * into the matching boxed Java value.
     */
    immediate
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            // For an enum literal, "type" is "enum" and the concrete enum class name sits under
            // "class". Otherwise "type" holds the name itself, such as "int" or a class name. If
            // "type" is missing, the equals call throws NullPointerException.
            String type =
                (String)stepJson.get(stepJson.get("type").equals("enum") ? "class" : "type");
            TypeDescriptor2 typeTerm;
            // The name "string" is a shorthand resolved straight to java.lang.String through the
            // provider instead of parseClassType.
            if(type.equals("string"))
            {
                typeTerm = provider.resolveType(String.class.getName());
            }
            else
            {
                // All other names, primitive names included, go to parseClassType together with
                // any type arguments.
                typeTerm = parser.parseClassType(type,
                    parser.parseArgumentLists((JSONArray)stepJson.get("typeArguments")));
            }
            Object value = stepJson.get("value");
            Object parsed = null;
            // Enum constants are kept as their name plus their class in an EnumValue; a null value
            // leaves parsed null.
            if(TypeTerms.isEnum(typeTerm))
            {
                if(value != null)
                {
                    parsed = new EnumValue((String)value, TypeTerms.findClass(typeTerm));
                }
            }
            else
            {
                // The switch runs on the raw type name, not the resolved type, so only these exact
                // spellings get a conversion.
                switch(type)
                {
                    case "boolean":
                        // The value is passed through as the JSON library produced it, normally a
                        // Boolean.
                        parsed = value;
                        break;
                    case "byte":
                        // JSON numbers arrive as some Number subtype, so each is narrowed with its
                        // xValue method. For example, 300 read as a byte becomes 44, because
                        // byteValue keeps only the low eight bits.
                        parsed = ((Number)value).byteValue();
                        break;
                    case "char":
                        // Only the first character is used. An empty string throws
                        // StringIndexOutOfBoundsException and a null value throws
                        // NullPointerException.
                        parsed = ((String)value).charAt(0);
                        break;
                    case "short":
                        parsed = ((Number)value).shortValue();
                        break;
                    case "int":
                        parsed = ((Number)value).intValue();
                        break;
                    case "long":
                        parsed = ((Number)value).longValue();
                        break;
                    case "float":
                        // Floating values may also come as strings, which lets "NaN" and
                        // "Infinity" through, since JSON numbers cannot hold them.
                        if(value instanceof String)
                        {
                            parsed = Float.parseFloat((String)value);
                            break;
                        }
                        parsed = ((Number)value).floatValue();
                        break;
                    case "double":
                        if(value instanceof String)
                        {
                            parsed = Double.parseDouble((String)value);
                            break;
                        }
                        parsed = ((Number)value).doubleValue();
                        break;
                    // A non-string value under "string" is dropped, leaving parsed null.
                    case "string":
                        if(value instanceof String)
                        {
                            parsed = value;
                            break;
                        }
                        break;
                    default:
                        // Any other type name, such as a reference class, may only carry a null
                        // value. A non-null value makes loadStep return null instead of a Step.
                        if(value != null)
                        {
                            return null;
                        }
                }
            }
            // parsed is null for a null enum value, for a non-string "string" value, or for a
            // reference type, so the expression then holds null typed as the resolved type.
            return new ImmediateExpression(typeTerm, parsed);
        }
    },
    constructor
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray arguments = (JSONArray)stepJson.get("arguments");
            // The class, descriptor and type arguments together give the constructor's method
            // type. The "arguments" array holds references to the argument steps in order.
            return new ConstructorExpression(
                parser.parseMethodType(className, methodDescriptor,
                    parser.parseArgumentLists((JSONArray)stepJson.get("typeArguments"))),
                parser.parseActSteps(arguments, statements));
        }
    },
    reflectiveConstructor
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray arguments = (JSONArray)stepJson.get("arguments");
            // Reads the same keys as constructor but builds a call that is made through
            // reflection.
            return new ReflectiveConstructorCall(
                parser.parseMethodType(className, methodDescriptor,
                    parser.parseArgumentLists((JSONArray)stepJson.get("typeArguments"))),
                parser.parseActSteps(arguments, statements));
        }
    },
    reflectiveMock
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            // Only the class name is read; as in the other class lookups here, resolveClass gets
            // null as its second argument.
            TypeDescriptor2 type = provider.resolveClass(className, null);
            return new ReflectiveMock(type);
        }
    },
    instanceMethod
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            // The receiver is looked up first because its type-parameter context is needed to
            // resolve the method's generic signature. If the lookup yields null,
            // getTypeParameterContext throws NullPointerException.
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            JSONArray arguments = (JSONArray)stepJson.get("arguments");
            return new InstanceMethodExpression(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), thisObject.getTypeParameterContext()),
                thisObject, parser.parseActSteps(arguments, statements));
        }
    },
    staticMethod
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            JSONArray arguments = (JSONArray)stepJson.get("arguments");
            // There is no receiver, so the type-parameter context passed is null.
            return new StaticMethodExpression(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), null),
                parser.parseActSteps(arguments, statements));
        }
    },
    arrayLiteral
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("componentType");
            // The element type is resolved by name and then wrapped into its array type. The
            // initializers under "fields" become the elements in their listed order.
            TypeDescriptor2 typeTerm = ClassLoaderProvider.arrayTypeOf(provider.resolveComponentType(type));
            JSONArray initializers = (JSONArray)stepJson.get("fields");
            return new ArrayLiteral(typeTerm, parser.parseActSteps(initializers, statements));
        }
    },
    arrayConstructor
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("componentType");
            TypeDescriptor2 typeTerm = ClassLoaderProvider.arrayTypeOf(provider.resolveComponentType(type));
            // The size is a reference to another step, not a literal number.
            Step size = TirJsonParser.lookupStep(stepJson.get("size"), statements);
            return new NewArray(typeTerm, size);
        }
    },
    arrayLoad
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step array = TirJsonParser.lookupStep(stepJson.get("array"), statements);
            Step index = TirJsonParser.lookupStep(stepJson.get("index"), statements);
            return new ArrayLoad(array, index);
        }
    },
    arrayStore
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step array = TirJsonParser.lookupStep(stepJson.get("array"), statements);
            Step index = TirJsonParser.lookupStep(stepJson.get("index"), statements);
            Step value = TirJsonParser.lookupStep(stepJson.get("value"), statements);
            // Array, index and value are all references to other steps, looked up in that order.
            return new ArrayStore(array, index, value);
        }
    },
    arrayGetLength
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step array = TirJsonParser.lookupStep(stepJson.get("array"), statements);
            return new ArrayLength(array);
        }
    },
    fieldGet
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm;
            // Reads on the test class itself use the forward-declared class info instead of asking
            // the provider.
            if(TestClassForwardDeclaration.matchesClassName(className))
            {
                typeTerm = TestClassForwardDeclaration.classInfo;
            }
            else
            {
                typeTerm = provider.resolveClass(className, null);
            }
            String fieldName = (String)stepJson.get("name");
            JSONObject jsonFieldType = (JSONObject)stepJson.get("fieldType");

            // Without "fieldType", FieldAccessStep gets no field type. With it, the declared field
            // type and its type arguments are parsed and passed along. In both branches the owner
            // must be a ClassTypeTerm. That is checked only when assertions are enabled; otherwise
            // a wrong type fails at the cast with ClassCastException.
            if(jsonFieldType == null)
            {
                assert typeTerm instanceof ClassTypeTerm :
                    String.format("Expected class type term, but %s", typeTerm);
                return new FieldAccessStep((ClassTypeTerm)typeTerm,
                    TirJsonParser.lookupStep(stepJson.get("this"), statements), fieldName);
            }
            else
            {
                String fieldTypeName = (String)jsonFieldType.get("class");
                TypeDescriptor2 fieldType = parser.parseClassType(fieldTypeName,
                    parser.parseArgumentLists((JSONArray)jsonFieldType.get("typeArguments")));
                assert typeTerm instanceof ClassTypeTerm :
                    String.format("Expected class type term, but %s", typeTerm);
                return new FieldAccessStep((ClassTypeTerm)typeTerm, fieldType,
                    TirJsonParser.lookupStep(stepJson.get("this"), statements), fieldName);
            }
        }
    },
    fieldPut
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            // Unlike fieldGet, the owner always goes through the provider, with no test-class
            // special case.
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm =
                provider.resolveClass(className, null);
            String fieldName = (String)stepJson.get("name");
            Step thisObject = TirJsonParser.lookupStep(stepJson.get("this"), statements);
            Step value = TirJsonParser.lookupStep(stepJson.get("value"), statements);
            return new FieldPutTerm(typeTerm, thisObject, fieldName, value);
        }
    },
    getBean
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("class");
            JSONArray jsonArgumentLists = (JSONArray)stepJson.get("typeArguments");
            // The bean type is parsed with its type arguments, so a generic bean keeps its
            // parameterized type; the bean name may be null if absent.
            TypeDescriptor2 typeTerm = parser.parseClassType(type, parser.parseArgumentLists(jsonArgumentLists));
            String beanName = (String)stepJson.get("beanName");
            return new GetBeanExpression(typeTerm, beanName);
        }
    },
    staticFieldGet
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm = provider.resolveClass(className, null);
            String fieldName = (String)stepJson.get("name");
            // The "final" flag is read as a nullable Boolean, so a missing key passes null.
            Boolean isFinal = (Boolean)stepJson.get("final");
            return new StaticFieldGetTerm(typeTerm, fieldName, isFinal);
        }
    },
    staticFieldPut
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm =
                provider.resolveClass(className, null);
            String fieldName = (String)stepJson.get("name");
            // There is no receiver; only the owner class, the field name and the value step are
            // read.
            Step value = TirJsonParser.lookupStep(stepJson.get("value"), statements);
            return new StaticFieldPutTerm(typeTerm, fieldName, value);
        }
    },
    reflectiveFieldPut
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm =
                provider.resolveClass(className, null);
            String fieldName = (String)stepJson.get("name");
            Step thisObject = TirJsonParser.lookupStep(stepJson.get("this"), statements);
            Step value = TirJsonParser.lookupStep(stepJson.get("value"), statements);
            // Reads the same keys as fieldPut but produces a reflective write.
            return new ReflectiveFieldPut(typeTerm, thisObject, fieldName, value);
        }
    },
    reflectiveFieldGet
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm =
                provider.resolveClass(className, null);
            String fieldName = (String)stepJson.get("name");
            Step thisObject = TirJsonParser.lookupStep(stepJson.get("this"), statements);
            // Reads the same keys as fieldGet's simple case, without the test-class special case
            // or a field type.
            return new ReflectiveFieldGet(typeTerm, thisObject, fieldName);
        }
    },
    mockClass
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            // Uses resolveType rather than resolveClass, which is the same call immediate uses for
            // String.
            TypeDescriptor2 typeTerm = provider.resolveType(className);
            return new MockClassTerm(typeTerm);
        }
    },
    mockInstance
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("class");
            JSONArray jsonArgumentLists = (JSONArray)stepJson.get("typeArguments");
            // Parsed with type arguments so a mock of a generic type keeps its parameterized type.
            TypeDescriptor2 typeTerm = parser.parseClassType(type, parser.parseArgumentLists(jsonArgumentLists));
            return new MockInstanceTerm(typeTerm);
        }
    },
    mockInstanceMethod
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            // Matchers under "when" describe which calls the stub applies to, and "actions"
            // describes what it does. Both resolve step references against the same map as the
            // receiver.
            return new MockInstanceMethodTerm(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), thisObject.getTypeParameterContext()),
                thisObject,
                MatcherParser.parseMatchers((JSONArray) stepJson.get("when"), statements, provider),
                ActionParser.parseActions((JSONArray) stepJson.get("actions"), statements, provider));
        }
    },
    mockStaticMethod
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            // A "this" reference is still looked up and passed, but the method type is resolved
            // with a null context, as for static calls.
            return new MockStaticMethodTerm(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), null),
                thisObject,
                MatcherParser.parseMatchers((JSONArray) stepJson.get("when"), statements, provider),
                ActionParser.parseActions((JSONArray) stepJson.get("actions"), statements, provider));
        }
    },
    spyInstance
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            // Wraps an existing step, referenced under "this", rather than a type.
            return new SpyInstanceTerm(thisObject);
        }
    },
    verifyMock
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            // Matchers come from "argumentMatchers" rather than "when". The expected call count
            // must be present: a missing one casts to null and intValue then throws
            // NullPointerException.
            return new VerifyMockTerm(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), thisObject.getTypeParameterContext()),
                thisObject,
                MatcherParser.parseMatchers((JSONArray) stepJson.get("argumentMatchers"), statements, provider),
                ((Number) stepJson.get("numExpectedInvocations")).intValue());
        }
    },
    assertEquals
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step expected = TirJsonParser.lookupStep(stepJson.get("expected"), statements);
            Step actual = TirJsonParser.lookupStep(stepJson.get("actual"), statements);
            String message = (String) stepJson.get("message");
            Boolean negate = (Boolean) stepJson.get("negate");
            // "message" and "negate" are read as nullable objects, so either may be null when the
            // key is missing.
            return new AssertEquals(expected, actual, message, negate);
        }
    },
    /**
     * Callers get null for this kind, just as from immediate with an unsupported value, so the
     * result must be checked before use.
     */
    assertEqualsFloat
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson, Map<String, Step> statements,
            ClassLoaderProvider provider)
        {
            // No step is produced for this kind
            return null;
        }
    },
    assertSame
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step expected = TirJsonParser.lookupStep(stepJson.get("expected"), statements);
            Step actual = TirJsonParser.lookupStep(stepJson.get("actual"), statements);
            String message = (String) stepJson.get("message");
            Boolean negate = (Boolean) stepJson.get("negate");
            // Reads the same keys as assertEquals but builds a same-instance check.
            return new AssertSame(expected, actual, message, negate);
        }
    },
    assertException
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("type");
            TypeDescriptor2 typeTerm =
                provider.resolveClass(type, null);
            Step cause = TirJsonParser.lookupStep(stepJson.get("cause"), statements);

            // The expected exception class is under "type", and the step expected to throw is
            // under "cause".
            return new AssertThrows(typeTerm, cause);
        }
    },
    assertArrayEquals
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step expected = TirJsonParser.lookupStep(stepJson.get("expected"), statements);
            Step actual = TirJsonParser.lookupStep(stepJson.get("actual"), statements);
            String message = (String) stepJson.get("message");
            Boolean negate = (Boolean) stepJson.get("negate");
            // Reads the same four keys as assertEquals.
            return new AssertArrayEquals(expected, actual, message, negate);
        }
    },
    assertInstanceOf
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            String className = (String)stepJson.get("class");
            TypeDescriptor2 typeTerm = provider.resolveType(className);
            Step instance = TirJsonParser.lookupStep(stepJson.get("value"), statements);
            String message = (String) stepJson.get("message");
            Boolean negate = (Boolean) stepJson.get("negate");
            // The type is resolved with resolveType, and the checked value is a step reference
            // under "value".
            return new AssertInstanceOf(typeTerm, instance, message, negate);
        }
    },
    assertInvoke
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Object instance = stepJson.get("this");
            Step thisObject = TirJsonParser.lookupStep(instance, statements);
            String className = (String)stepJson.get("class");
            String methodName = (String)stepJson.get("name");
            String methodDescriptor = (String)stepJson.get("descriptor");
            JSONArray typeArguments = (JSONArray)stepJson.get("typeArguments");
            JSONArray arguments = (JSONArray)stepJson.get("arguments");
            // AssertInvoke takes the arguments before the receiver, the reverse of
            // InstanceMethodExpression's order.
            return new AssertInvoke(
                parser.parseMethodDescriptorType(className, methodName, methodDescriptor,
                    parser.parseTypeArguments(typeArguments), thisObject.getTypeParameterContext()),
                parser.parseActSteps(arguments, statements), thisObject);
        }
    },
    assertDoesNotThrow
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            Step asStep = TirJsonParser.lookupStep(stepJson.get("executable"), statements);
            // The step under "executable" is the one expected to complete without an exception.
            return new AssertDoesNotThrow(asStep);
        }
    },
    cast
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> steps, ClassLoaderProvider provider)
        {
            String type = (String)stepJson.get("class");
            JSONArray jsonArgumentLists = (JSONArray)stepJson.get("typeArguments");
            TypeDescriptor2 typeTerm = parser.parseClassType(type, parser.parseArgumentLists(jsonArgumentLists));
            Step expression = TirJsonParser.lookupStep(stepJson.get("value"), steps);
            // This override names its map parameter steps, but it is the same statements map the
            // other constants use.
            return new CastExpression2(typeTerm, expression);
        }
    },
    thisExpr
    {
        @Override
        public final Step loadStep(TirJsonParser parser, JSONObject stepJson,
            Map<String, Step> statements, ClassLoaderProvider provider)
        {
            // Only when assertions are enabled, this checks that "class" equals the package name
            // of the forward-declared test class. No other key is read for this kind.
            assert ((String)stepJson.get("class")).equals(
                TypeTerms.getPackageName(TestClassForwardDeclaration.classInfo)) :
                "The 'this' expression of a test needs to have a special marker tye";
            return new ThisTerm();
        }
    };

    public boolean isAssert()
    {
        // Every constant whose name starts with "assert" counts, assertEqualsFloat included, plus
        // verifyMock, which makes nine kinds. toString is the plain constant name because no
        // constant overrides it.
        return toString().startsWith("assert") || this == verifyMock;
    }

    /**
     * Each constant implements this. steps is the map that references to other steps are resolved
     * against, and the result may be null in the cases noted above.
     */
    public abstract Step loadStep(TirJsonParser parser, JSONObject stepJson, Map<String, Step> steps,
        ClassLoaderProvider provider);
}
