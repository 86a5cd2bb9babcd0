package com.zalviren.tir;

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
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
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
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcherVisitor;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.MockActionVisitor;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.steps.base.stubbing.ValueArgument;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes a TIR as the JSON that {@link TirJsonParser#parseTir} reads: the steps in order, each
 * under its reference as id and with its {@link com.zalviren.tir.expression.StepKind} name as kind,
 * the act step ids, the test class's fields and annotations, the method under test and the flags.
 * Types are written as a class name with type argument lists, innermost class first, each argument
 * a JVM type signature; type variables are written as unbounded wildcards.
 */
@SuppressWarnings("unchecked")
public final class TirSerializer implements TirVisitor<JSONObject> {

  private TirSerializer() {}

  /**
   * Serializes a TIR.
   *
   * @param tir the TIR
   * @return its JSON form
   */
  public static JSONObject serialize(Tir tir) {
    TirSerializer serializer = new TirSerializer();
    JSONObject json = new JSONObject();
    JSONArray steps = new JSONArray();
    for (Step step : tir.getStepList().getSteps()) {
      JSONObject stepJson = step.accept(serializer);
      stepJson.put("id", step.getReference());
      stepJson.put("kind", step.getKind().name());
      steps.add(stepJson);
    }
    json.put("steps", steps);
    json.put("act", ids(tir.getActSteps()));

    JSONArray fields = new JSONArray();
    for (FieldDeclaration2 field : tir.getClassInfo().getDeclaredFields()) {
      JSONObject fieldJson = new JSONObject();
      fieldJson.put("fieldType", classType(new JSONObject(), "class", field.getType()));
      fieldJson.put("fieldName", field.getName());
      fieldJson.put("fieldAnnotations", annotations(field.getAnnotations()));
      fields.add(fieldJson);
    }
    json.put("fields", fields);
    json.put("classAnnotations", annotations(tir.getClassAnnotations()));
    tir.getClassInfo().getSuperclass()
        .ifPresent(name -> json.put("baseClassName", name.getQualifiedClassName()));

    ArgumentFlags mutType = tir.getMutType();
    JSONObject mutTypeJson = new JSONObject();
    mutTypeJson.put("class", className(mutType.getDefiningType()));
    mutTypeJson.put("name", mutType.isConstructor() ? "<init>" : mutType.getName());
    mutTypeJson.put("descriptor", mutType.getAsmDescriptor());
    mutTypeJson.put("typeArguments", methodArgumentLists(mutType));
    json.put("mutType", mutTypeJson);

    tir.getIncompletenessReason()
        .ifPresent(reason -> json.put("incompletenessReason", reason.jsonOf()));
    if (tir.getDiAttribute() != null) {
      json.put("diAttribute", tir.getDiAttribute().toJson());
    }
    json.put("invarianceAsserted", tir.isInvarianceAsserted());
    json.put("skeleton", tir.isSkeleton());
    return json;
  }

  private static JSONArray annotations(List<Annotation2> annotations) {
    JSONArray array = new JSONArray();
    for (Annotation2 annotation : annotations) {
      JSONObject json = new JSONObject();
      json.put("tag", annotation.getKind().name());
      JSONObject params = new JSONObject();
      for (Map.Entry<String, AnnotationValue> param : annotation.getParams().entrySet()) {
        params.put(param.getKey(), param.getValue().toJson());
      }
      json.put("params", params);
      array.add(json);
    }
    return array;
  }

  private static JSONArray ids(List<? extends Step> steps) {
    JSONArray array = new JSONArray();
    for (Step step : steps) {
      array.add(id(step));
    }
    return array;
  }

  private static String id(Step step) {
    return step == null ? null : step.getReference();
  }

  /** The binary name of the type's raw class, as the class loader finds it. */
  private static String className(TypeDescriptor2 type) {
    return type.toRuntimeType().getFullName();
  }

  /** Puts the type's class under key and its argument lists under "typeArguments". */
  private static JSONObject classType(JSONObject json, String key, TypeDescriptor2 type) {
    json.put(key, className(type));
    json.put("typeArguments", classArgumentLists(type));
    return json;
  }

  /** The argument lists of a class type: its own first, then those of its enclosing types. */
  private static JSONArray classArgumentLists(TypeDescriptor2 type) {
    JSONArray lists = new JSONArray();
    for (ClassTypeTerm c = type instanceof ClassTypeTerm ? (ClassTypeTerm) type : null;
        c != null; c = c.getEnclosingType()) {
      lists.add(argumentList(Arrays.asList(c.getTypeArguments())));
    }
    return lists;
  }

  /** The method's own type arguments, then the argument lists of its defining type. */
  private static JSONArray methodArgumentLists(ArgumentFlags method) {
    JSONArray lists = new JSONArray();
    lists.add(argumentList(method.getTypeArguments()));
    lists.addAll(classArgumentLists(method.getDefiningType()));
    return lists;
  }

  private static JSONObject argumentList(List<TypeDescriptor2> arguments) {
    JSONObject json = new JSONObject();
    json.put("arguments", signatures(arguments));
    return json;
  }

  /** Signatures of the arguments; raw arguments stand for none. */
  private static JSONArray signatures(List<TypeDescriptor2> arguments) {
    JSONArray array = new JSONArray();
    for (TypeDescriptor2 argument : arguments) {
      if (!(argument instanceof RawTypeTerm)) {
        array.add(signature(argument));
      }
    }
    return array;
  }

  /** The JVM type signature of a type term, e.g. <code>Ljava/util/List&lt;+TT;&gt;;</code>. */
  private static String signature(TypeDescriptor2 type) {
    return type.accept(new TypeDescriptor2.TypeVisitor<String>() {
      @Override
      public String visitClassTypeTerm(ClassTypeTerm classType) {
        Class<?> raw = classType.getRawClass();
        if (raw.isPrimitive()) {
          return TypeTerms.getDescriptor(classType);
        }
        StringBuilder out = new StringBuilder();
        ClassTypeTerm owner = classType.getEnclosingType();
        if (owner != null && hasArguments(owner)) {
          String ownerSignature = visitClassTypeTerm(owner);
          out.append(ownerSignature, 0, ownerSignature.length() - 1).append('.')
              .append(raw.getName().substring(owner.getRawClass().getName().length() + 1));
        } else {
          out.append('L').append(raw.getName().replace('.', '/'));
        }
        JSONArray arguments = signatures(Arrays.asList(classType.getTypeArguments()));
        if (!arguments.isEmpty()) {
          out.append('<');
          arguments.forEach(out::append);
          out.append('>');
        }
        return out.append(';').toString();
      }

      @Override
      public String visitArrayTypeTerm(ArrayTypeTerm array) {
        return "[" + signature(array.getComponentType());
      }

      @Override
      public String visitRawTypeTerm(RawTypeTerm raw) {
        return "*";
      }

      @Override
      public String visitVariableTypeTerm(VariableTypeTerm variable) {
        return "*";
      }

      @Override
      public String visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
        if (wildcard.getUpperBound().isPresent()) {
          return "+" + signature(wildcard.getUpperBound().get());
        }
        return wildcard.getBounds().isEmpty() ? "*" : "-" + signature(wildcard.getBounds().get(0));
      }
    });
  }

  private static boolean hasArguments(ClassTypeTerm type) {
    for (ClassTypeTerm c = type; c != null; c = c.getEnclosingType()) {
      if (!signatures(Arrays.asList(c.getTypeArguments())).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** Class, name, descriptor and own type arguments of a called method. */
  private static JSONObject method(ArgumentFlags method, Step receiver) {
    JSONObject json = new JSONObject();
    if (receiver != null) {
      json.put("this", id(receiver));
    }
    json.put("class", className(method.getDefiningType()));
    json.put("name", method.getName());
    json.put("descriptor", method.getAsmDescriptor());
    json.put("typeArguments", signatures(method.getTypeArguments()));
    return json;
  }

  private static JSONObject call(ActStep step) {
    JSONObject json = method(step.getMethod(), step.getReceiver());
    json.put("arguments", ids(step.getArguments()));
    return json;
  }

  private static JSONObject constructorCall(ActStep step) {
    JSONObject json = new JSONObject();
    json.put("class", className(step.getMethod().getDefiningType()));
    json.put("descriptor", step.getMethod().getAsmDescriptor());
    json.put("typeArguments", methodArgumentLists(step.getMethod()));
    json.put("arguments", ids(step.getArguments()));
    return json;
  }

  private static JSONObject assertion(AssertionStep step) {
    JSONObject json = new JSONObject();
    json.put("expected", id(step.getExpected()));
    json.put("actual", id(step.getActual()));
    json.put("message", step.getMessage());
    json.put("negate", step.isInverted());
    return json;
  }

  private static JSONObject field(TypeDescriptor2 owner, String name, Step target, Step value) {
    JSONObject json = new JSONObject();
    json.put("class", className(owner));
    json.put("name", name);
    if (target != null) {
      json.put("this", id(target));
    }
    if (value != null) {
      json.put("value", id(value));
    }
    return json;
  }

  private static JSONArray matchers(List<ArgumentMatcher> matchers) {
    JSONArray array = new JSONArray();
    for (ArgumentMatcher matcher : matchers) {
      array.add(matcher.accept(new ArgumentMatcherVisitor<JSONObject>() {
        @Override
        public JSONObject visit(TypedArgument argument) {
          JSONObject json = new JSONObject();
          json.put("type", className(argument.type));
          return json;
        }

        @Override
        public JSONObject visit(ValueArgument argument) {
          JSONObject json = new JSONObject();
          json.put("value", id(argument.value));
          return json;
        }
      }));
    }
    return array;
  }

  private static JSONArray actions(List<MockAction> actions) {
    JSONArray array = new JSONArray();
    for (MockAction action : actions) {
      JSONObject json = new JSONObject();
      action.accept(new MockActionVisitor<Void>() {
        @Override
        public Void visit(AnswerAction answer) {
          json.put("kind", "answer");
          json.put("key", answer.getKey().getName());
          json.put("value", id(answer.value));
          return null;
        }

        @Override
        public Void visit(ThrowAction thrown) {
          json.put("kind", "throw");
          json.put("value", id(thrown.value));
          return null;
        }

        @Override
        public Void visit(ReturnValueAction returned) {
          json.put("kind", "return");
          json.put("value", id(returned.value));
          return null;
        }

        @Override
        public Void visit(DoNothingAction nothing) {
          json.put("kind", "doNothing");
          return null;
        }

        @Override
        public Void visit(UnsupportedAction unsupported) {
          json.put("kind", "unsupported");
          return null;
        }
      });
      array.add(json);
    }
    return array;
  }

  private static JSONObject mockMethod(MockMethodTerm step) {
    JSONObject json = method(step.getMethod(), step.getTarget());
    json.put("when", matchers(step.getArgumentMatchers()));
    json.put("actions", actions(step.getActions()));
    return json;
  }

  private static JSONObject array(Step array, Step index, Step value) {
    JSONObject json = new JSONObject();
    json.put("array", id(array));
    if (index != null) {
      json.put("index", id(index));
    }
    if (value != null) {
      json.put("value", id(value));
    }
    return json;
  }

  private static JSONObject single(String key, Object value) {
    JSONObject json = new JSONObject();
    json.put(key, value);
    return json;
  }

  @Override
  public JSONObject visit(NewArray arrayStmt) {
    JSONObject json =
        single("componentType", className(TypeTerms.getComponentType(arrayStmt.getType())));
    json.put("size", id(arrayStmt.getSize()));
    return json;
  }

  @Override
  public JSONObject visit(ArrayLength term) {
    return array(term.getArray(), null, null);
  }

  @Override
  public JSONObject visit(ArrayLiteral arrayLiteral) {
    JSONObject json =
        single("componentType", className(TypeTerms.getComponentType(arrayLiteral.getType())));
    json.put("fields", ids(arrayLiteral.getElements()));
    return json;
  }

  @Override
  public JSONObject visit(ArrayLoad arrayLoad) {
    return array(arrayLoad.getArray(), arrayLoad.getIndex(), null);
  }

  @Override
  public JSONObject visit(ArrayStore arrayTerm) {
    return array(arrayTerm.getArray(), arrayTerm.getIndex(), arrayTerm.getValue());
  }

  @Override
  public JSONObject visit(AssertArrayEquals assertion) {
    return assertion(assertion);
  }

  @Override
  public JSONObject visit(AssertEquals assertEquality) {
    return assertion(assertEquality);
  }

  @Override
  public JSONObject visit(AssertThrows assertion) {
    JSONObject json = single("type", className(assertion.getType()));
    json.put("cause", id(assertion.getTarget()));
    return json;
  }

  @Override
  public JSONObject visit(AssertInstanceOf assertInstanceOf) {
    JSONObject json = single("class", className(assertInstanceOf.getType()));
    json.put("value", id(assertInstanceOf.getTarget()));
    json.put("message", assertInstanceOf.getMessage());
    json.put("negate", assertInstanceOf.isNegated());
    return json;
  }

  @Override
  public JSONObject visit(AssertInvoke assertion) {
    return call(assertion);
  }

  @Override
  public JSONObject visit(AssertSame assertion) {
    return assertion(assertion);
  }

  @Override
  public JSONObject visit(AssertDoesNotThrow assertion) {
    return single("executable", id(assertion.getTarget()));
  }

  @Override
  public JSONObject visit(CastExpression2 castTerm) {
    JSONObject json = classType(new JSONObject(), "class", castTerm.getType());
    json.put("value", id(castTerm.getOperand()));
    return json;
  }

  @Override
  public JSONObject visit(FieldAccessStep step) {
    JSONObject json = field(step.getOwnerType(), step.getFieldName(), step.getTarget(), null);
    json.put("fieldType", classType(new JSONObject(), "class", step.getType()));
    return json;
  }

  @Override
  public JSONObject visit(FieldPutTerm fieldAssignmentTerm) {
    return field(fieldAssignmentTerm.getOwnerType(), fieldAssignmentTerm.getFieldName(),
        fieldAssignmentTerm.getTarget(), fieldAssignmentTerm.getValue());
  }

  @Override
  public JSONObject visit(GetBeanExpression getBeanExpression) {
    JSONObject json = classType(new JSONObject(), "class", getBeanExpression.getType());
    json.put("beanName", getBeanExpression.getBeanName());
    return json;
  }

  /**
   * Strings are written under the type "string" and enum constants under the type "enum" with
   * their class; float and double values that JSON numbers cannot hold (NaN, infinities) as
   * strings, chars as one-character strings.
   */
  @Override
  public JSONObject visit(ImmediateExpression immediate) {
    TypeDescriptor2 type = immediate.getType();
    Object value = immediate.getRawValue();
    JSONObject json;
    if (TypeTerms.isEnum(type)) {
      json = classType(single("type", "enum"), "class", type);
      value = value == null ? null : ((EnumValue) value).getName();
    } else if (type.equals(TypeTerms.stringType)) {
      json = single("type", "string");
      json.put("typeArguments", new JSONArray());
    } else {
      json = classType(new JSONObject(), "type", type);
      if (value instanceof Character) {
        value = value.toString();
      } else if ((value instanceof Float && !Float.isFinite((Float) value))
          || (value instanceof Double && !Double.isFinite((Double) value))) {
        value = value.toString();
      }
    }
    json.put("value", value);
    return json;
  }

  @Override
  public JSONObject visit(ConstructorExpression instantiation) {
    return constructorCall(instantiation);
  }

  @Override
  public JSONObject visit(InstanceMethodExpression invocation) {
    return call(invocation);
  }

  @Override
  public JSONObject visit(StaticMethodExpression methodInvocationStaticTerm) {
    return call(methodInvocationStaticTerm);
  }

  @Override
  public JSONObject visit(MockClassTerm mockClassTerm) {
    return single("class", className(mockClassTerm.getType()));
  }

  @Override
  public JSONObject visit(MockInstanceTerm mockInstanceTerm) {
    return classType(new JSONObject(), "class", mockInstanceTerm.getType());
  }

  @Override
  public JSONObject visit(MockInstanceMethodTerm mockBehaviour) {
    return mockMethod(mockBehaviour);
  }

  @Override
  public JSONObject visit(MockStaticMethodTerm mockStaticBehaviour) {
    return mockMethod(mockStaticBehaviour);
  }

  @Override
  public JSONObject visit(ReflectiveConstructorCall reflectiveConstructorCall) {
    return constructorCall(reflectiveConstructorCall);
  }

  @Override
  public JSONObject visit(ReflectiveFieldGet reflectiveFieldGet) {
    return field(reflectiveFieldGet.getDeclaringClass(), reflectiveFieldGet.getFieldName(),
        reflectiveFieldGet.getTarget(), null);
  }

  @Override
  public JSONObject visit(ReflectiveFieldPut reflectiveFieldPut) {
    return field(reflectiveFieldPut.getDeclaringClass(), reflectiveFieldPut.getFieldName(),
        reflectiveFieldPut.getTarget(), reflectiveFieldPut.getValue());
  }

  @Override
  public JSONObject visit(ReflectiveMock reflectiveMock) {
    return single("class", className(reflectiveMock.getType()));
  }

  /** The class of this step is the marker the parser checks: the test class's package. */
  @Override
  public JSONObject visit(ThisTerm instance) {
    return single("class",
        TypeTerms.getPackageName(TestClassForwardDeclaration.classInfo));
  }

  @Override
  public JSONObject visit(SpyInstanceTerm spyInstanceTerm) {
    return single("this", id(spyInstanceTerm.getTarget()));
  }

  @Override
  public JSONObject visit(StaticFieldGetTerm staticFieldGetTerm) {
    JSONObject json = field(staticFieldGetTerm.getOwner(), staticFieldGetTerm.getField(), null,
        null);
    if (staticFieldGetTerm.isFinal() != null) {
      json.put("final", staticFieldGetTerm.isFinal());
    }
    return json;
  }

  @Override
  public JSONObject visit(StaticFieldPutTerm staticFieldPutTerm) {
    return field(staticFieldPutTerm.getOwner(), staticFieldPutTerm.getField(), null,
        staticFieldPutTerm.getValue());
  }

  @Override
  public JSONObject visit(VerifyMockTerm verifyMockTerm) {
    JSONObject json = method(verifyMockTerm.getMethod(), verifyMockTerm.getTarget());
    json.put("argumentMatchers", matchers(verifyMockTerm.getArgumentMatchers()));
    json.put("numExpectedInvocations", verifyMockTerm.getTimes());
    return json;
  }
}
