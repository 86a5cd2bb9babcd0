/*
 * Turns analysis value hints into values inside a program under construction. Each visit method
 * receives a hint's payload plus the expected TirType, passed as Object and cast back, and returns
 * a Value built through the ProgramBuilder, or null when the hint cannot be realised. Setter
 * arguments, map entries and collection elements are built by calling accept on the nested hint
 * with this same visitor, so a failure at any depth makes the enclosing visit return null. Leaf
 * cases emit constants, class literals, enum constants or static-field reads, or reuse an input
 * from the InputGenerator and register it on the builder. Statements emitted before a failure are
 * not rolled back here.
 */
package com.zalviren.fuzztest.callbuilder;

import com.zalviren.analysis.AnalysisResult;
import com.zalviren.analysis.domain.value.hint.ValueHint;
import com.zalviren.analysis.domain.value.hint.ValueHintVisitor;
import com.zalviren.analysis.domain.value.key.AnyKey;
import com.zalviren.analysis.domain.value.key.ConstantKey;
import com.zalviren.analysis.domain.value.key.FieldKey;
import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.adt.OptionalCasts;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.Accessibility;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.generation.GenerationRequest;
import com.zalviren.cover.generation.InputGenerator;
import com.zalviren.cover.generation.WeightedInput;
import com.zalviren.fuzztest.generation.literal.Literals;
import com.zalviren.primitives.PrimitiveTypes;
import com.zalviren.shaded.com.esotericsoftware.asm.Type;
import com.zalviren.tir.Input;
import com.zalviren.tir.ProgramBuilder;
import com.zalviren.tir.ir.CallStatement;
import com.zalviren.tir.ir.InputValue;
import com.zalviren.tir.ir.node.InstanceExpression;
import com.zalviren.tir.ir.node.MethodCall;
import com.zalviren.tir.ir.node.Value;
import com.zalviren.tir.types.ClassInfo;
import com.zalviren.tir.types.Types;
import com.zalviren.tir.types.inference.model.ClassType;
import com.zalviren.tir.types.inference.model.MethodType;
import com.zalviren.tir.types.inference.model.TirType;
import com.zalviren.tir.types.inference.model.WildcardType;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

final class ValueBuilder implements ValueHintVisitor {
  private final ProgramBuilder builder;
  /**
   * Source of already generated inputs; only pickExisting queries it.
   */
  private final InputGenerator resolver;
  /**
   * Serves as the generation target passed to the resolver and as the access context for field
   * accessibility checks.
   */
  private final ClassType targetType;
  /**
   * Current generation depth; pickExisting asks the resolver for inputs one level below it.
   */
  private int depth;
  /**
   * Analysis results; applyMethodHint reads the per-class setter table from it.
   */
  private final AnalysisResult hints;

  public ValueBuilder(
      ProgramBuilder builder,
      InputGenerator resolver,
      ClassType targetType,
      int depth,
      AnalysisResult hints) {
    this.builder = builder;
    this.resolver = resolver;
    this.targetType = targetType;
    this.depth = depth;
    this.hints = hints;
  }

  /**
   * A null value becomes a typed null of the requested type. Long, float and double map directly
   * to constants, while Integer is narrowed by the requested type. Class objects become class
   * literals, and anything else is embedded as an object constant and cast to the requested type.
   */
  private Value createConstant(
      @Nullable Object value, TirType type) {
    if (value == null) {
      return builder.nullValue(type);
    }
    // An Integer can stand for any int-sized primitive, so the requested type picks the kind, for
    // example 1 requested as boolean becomes true. A type with no primitive counterpart throws
    // IllegalArgumentException.
    if (value instanceof Integer) {
      Class<?> primitiveClass =
          (Class<?>)
              PrimitiveTypes.primitiveOf(type)
                  .toClass()
                  .orElseThrow(
                      () -> new IllegalArgumentException("type for constant should be primitive"));
      return createPrimitiveConstant((Integer) value, primitiveClass);
    } else if (value instanceof Long) {
      return builder.constant(((Long) value).longValue());
    } else if (value instanceof Float) {
      return builder.constant(((Float) value).floatValue());
    } else if (value instanceof Double) {
      return builder.constant(((Double) value).doubleValue());
    } else if (value instanceof Class) {
      return Literals.classLiteral(this.builder, TirType.of((Class<?>) value));
    } else if (value instanceof Type) {
      return Literals.classLiteral(this.builder, type);
    } else {
      return builder.cast(
          type, builder.objectConstant(TirType.of(value.getClass()), value));
    }
  }

  /**
   * Returns the first input the resolver offers at depth - 1, or null when there is none. When
   * unbounded, candidates whose value is an InputValue flagged as generated are dropped, and
   * candidates with any other kind of value are kept.
   */
  private Value pickExisting(boolean isBounded, TirType type) {
    int newDepth = depth - 1;
    List<WeightedInput> candidates =
        resolver.generate(type, GenerationRequest.builder(newDepth, targetType).build());
    if (!isBounded) {
      candidates =
          candidates.stream()
              .filter(
                  candidate ->
                      OptionalCasts.cast(candidate.input.getValue(), InputValue.class)
                          .map(inputMetadata -> !inputMetadata.isGenerated())
                          .orElse(true))
              .collect(Collectors.toList());
    }
    if (candidates.isEmpty()) {
      return null;
    }
    Input input = candidates.get(0).input;
    // The input is registered on the builder before its value is returned, so the returned value
    // is defined in the program being built.
    this.builder.addInput(input);
    return input.getValue();
  }

  /**
   * Loads the named class through the class pool's loader and returns null if that fails. If the
   * requested class is the loaded class or a subtype of it, an existing input of the requested
   * type is used. If the loaded class is a subtype of the requested one, for example ArrayList
   * requested as List, its type is resolved through the requested type and an input of that type
   * is used. Unrelated classes give null.
   */
  @Nullable
  private Value loadClassValue(
      String className, TirType type) {
    final Class<?> loadedClass;
    try {
      loadedClass = this.builder.getClassPool().getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
      return null;
    }

    if (type.toClass().filter(loadedClass::isAssignableFrom).isPresent()) {
      return pickExisting(true, type);
    }

    if (!type.toClass().filter(c -> c.isAssignableFrom(loadedClass)).isPresent()) {
      return null;
    }

    ClassInfo resolved = type.getTypeInfo().resolveSupertype(loadedClass);
    if (resolved == null) {
      return null;
    }

    return pickExisting(true, TirType.of(resolved));
  }

  /**
   * Looks up the enum class, calls its values() reflectively and takes the element at the given
   * ordinal. A non-enum class or a reflective failure gives null. The requested type is not
   * consulted.
   */
  private Value enumConstantValue(String name, int ordinal) {
    Class<?> enumClass = this.builder.getClassPool().lookup(name).getJavaClass();
    if (!enumClass.isEnum()) {
      return null;
    }

    try {
      Method valuesMethod = enumClass.getMethod("values");
      // Lets the call succeed when the enum class itself is not accessible from this package.
      valuesMethod.setAccessible(true);
      Object[] enumConstant = (Object[]) valuesMethod.invoke(null);
      return this.builder.enumConstant(enumClass, enumConstant[ordinal]);
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * Only static final fields qualify; a missing, non-static or non-final field gives null.
   */
  private Value staticFieldValue(FieldReference field, TirType type) {
    final ClassInfo method = this.builder.getClassPool().lookup(field.getClassName());
    TirType staticFieldType = TirType.of(method);
    Field field1 = method.getField(field.getFieldName());

    if (field1 == null || !ReflectionUtils.isStatic(field1) || !ReflectionUtils.isFinal(field1)) {
      return null;
    }

    // if we can create a link to the original field, we do it. Otherwise we try to inline the
    // value.
    if (Accessibility.isAccessible(field1, targetType.getAccessContext())) {
      // The owner is the type of the field's declaring class, and the field is referenced by name.
      return this.builder.staticField(staticFieldType, field.getFieldName(), true);
    } else {
      try {
        return createConstant(ReflectionUtils.getStaticValue(field1), type);
      } catch (IllegalAccessException | IllegalArgumentException e) {
        return null;
      }
    }
  }

  @VisibleForTesting
  private boolean applyMethodHint(Value root, String name, ValueHint argument) {
    if (!(root.getType() instanceof ClassType)) {
      return false;
    }

    ClassType top = (ClassType) root.getType();
    Class rootClass = top.getRawClass();

    final Optional<MethodReference> maybeMethod =
        hints.getSetters(rootClass.getName()).entrySet().stream()
            .filter(entry -> entry.getValue().equals(name))
            .filter(
                entry -> {
                  // The argument count is read from the JVM descriptor, so "(Ljava/lang/String;)V"
                  // gives 1 and setters taking two arguments are skipped.
                  int paramCount =
                      Type.getArgumentTypes(entry.getKey().descriptor).length;
                  return paramCount == 1;
                })
            .map(Map.Entry::getKey)
            .findFirst();

    if (maybeMethod.isPresent()) {
      MethodReference method = maybeMethod.get();
      // The method is rebound to the receiver's class before resolving, so the lookup starts at
      // the runtime receiver class through that class's loader.
      Executable exec = method.withOwner(rootClass.getName()).resolve(rootClass.getClassLoader());
      if (exec.getTypeParameters().length > 0) {
        return false;
      }
      // The receiver type supplies the class type arguments, so parameter type variables are
      // substituted from it, and no method type arguments are given.
      MethodType methodType =
          MethodType.of(exec, top, new TirType[0]);

      TirType paramType = methodType.getParameterTypes()[0];
      Value argN = argument.accept(this, paramType);
      if (argN == null) {
        return false;
      }

      // drop earlier calls of the same setter on this receiver
      this.builder.removeStatements(
          (meth) ->
              meth instanceof CallStatement
                  && ((InstanceExpression) meth).getReceiver().equals(root)
                  && ((MethodCall) meth).getMethod().getSignature().equals(maybeMethod.get().signature));
      // The removal above runs only after argN has been built, so a failed argument leaves earlier
      // calls in place.
      this.builder.invoke(methodType, root, new Value[] {argN});
      return true;
    }

    // If there's no obvious method hint, try to parse name as field
    try {
      // Class.getField finds public fields only, inherited ones included; any other name ends in
      // NoSuchFieldException and false.
      Field field = rootClass.getField(name);
      if (!Accessibility.isAccessible(field, Types.accessContext(targetType))) {
        return false;
      }

      TirType paramType = TirType.of(field.getType());
      Value argN = argument.accept(this, paramType);

      if (argN == null) {
        return false;
      }

      this.builder.setField(top, name, root, argN);
    } catch (NoSuchFieldException e) {
      return false;
    }

    return true;
  }

  /**
   * The checks run in order int, short, byte, char, boolean, and each also accepts a class that
   * the matching box is assignable to. Narrowing keeps the low bits, so 70000 as short gives 4464
   * and 65 as char gives 'A'. For boolean, only positive values give true, so 0 and -1 both give
   * false. Any other class throws.
   */
  private Value createPrimitiveConstant(Integer value, Class<?> primitiveClass) {
    if (int.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Integer.class)) {
      return this.builder.constant(value.intValue());
    }
    if (short.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Short.class)) {
      return this.builder.constant(value.shortValue());
    }
    if (byte.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Byte.class)) {
      return this.builder.constant(value.byteValue());
    }
    if (char.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Character.class)) {
      return this.builder.constant((char) value.intValue());
    }
    if (boolean.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Boolean.class)) {
      return this.builder.constant(value > 0);
    }
    throw new IllegalArgumentException(
        String.format(
            "primitiveClass should be int, short, byte, char or boolean but found %s",
            primitiveClass));
  }

  @Override
  public final Object visitStaticField(FieldReference value, Object type
      ) {
    return staticFieldValue(value, (TirType) type);
  }

  @Override
  public final Object visitEnumConstant(
      String className, int ordinal, Object type
      ) {
    // The expected type is ignored; the enum class comes from the hint alone.
    return enumConstantValue(className, ordinal);
  }

  @Override
  public final Object visitObject(
      String className, Map map, Object type
      ) {
    Value value =
        loadClassValue(className, (TirType) type);
    if (value == null) {
      return null;
    }

    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      Map.Entry<String, ValueHint> arguments =
          entry;
      boolean success =
          applyMethodHint(value, arguments.getKey(), arguments.getValue());
      if (!success) {
        return null;
      }
    }

    return value;
  }

  @Nullable
  @Override
  public final Object visitClass(
      String className, Object type
      ) {
    return loadClassValue(className, (TirType) type);
  }

  /**
   * Builds or reuses a map and puts one entry per hint pair. The key and value types come from the
   * requested type's Map supertype; a raw map or a missing supertype falls back to Map<?, ?>, and
   * then both types become Object.
   */
  @Nullable
  @Override
  public final Object visitMap(
      List hints, Object type
      ) {
    final TirType type1 = (TirType) type;

    // collect generic parameter
    ClassType mapType =
        Optional.ofNullable(type1.getTypeInfo().findSupertype(Map.class))
            .map(TirType::of)
            // keep class types only
            .filter(ClassType.class::isInstance)
            .map(ClassType.class::cast)
            // default for generics
            .orElse(
                new ClassType(
                    Map.class,
                    WildcardType.UNBOUNDED,
                    WildcardType.UNBOUNDED));

    TirType keyType =
        mapType.getTypeInfo().isParameterized()
            ? TirType.of(mapType.getTypeInfo().getTypeArguments()[0])
            : Types.OBJECT;
    TirType valueType =
        mapType.getTypeInfo().isParameterized()
            ? TirType.of(mapType.getTypeInfo().getTypeArguments()[1])
            : Types.OBJECT;

    // Passing the raw Map name makes loadClassValue look for an existing input compatible with the
    // requested type. Only when none exists is a new HashMap constructed with its no-argument
    // constructor.
    Value rootVar =
        this.loadClassValue(
            mapType.getRawClass().getName(), type1);
    if (rootVar == null) {
      rootVar =
          this.builder.construct(
              new ClassType(HashMap.class, keyType, valueType),
              "()V",
              new Value[0]);
    }

    for (Pair pair : (List<Pair>) hints) {
      final Value keyArg;
      // A constant key is built for the key type, a static field key is referenced directly, and
      // an "any" key reuses an existing input. Instance field keys and other key kinds make the
      // whole map null.
      if (pair.getFirst() instanceof ConstantKey) {
        keyArg =
            this.createConstant(
                ((ConstantKey) pair.getFirst()).value,
                keyType);
      } else if (pair.getFirst() instanceof FieldKey) {
        FieldKey field =
            (FieldKey) pair.getFirst();
        if (field.instance == null) {
          keyArg =
              this.builder.staticField(
                  this.builder.getClassPool().lookup(field.reference.getClassName()).asType(),
                  field.reference.getFieldName(),
                  true);
        } else {
          keyArg = null;
        }
      } else if (pair.getFirst() instanceof AnyKey) {
        keyArg =
            this.pickExisting(true, keyType);
      } else {
        return null;
      }

      if (keyArg == null) {
        return null;
      }

      ValueHint init =
          (ValueHint) pair.getSecond();
      Value valueArg = init.accept(this, valueType);

      if (valueArg == null) {
        return null;
      }

      // The erased put descriptor is used whatever the key and value types are, with the Map
      // supertype as the call's owner type.
      this.builder.invokeVirtual(
          mapType,
          "put",
          "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
          rootVar,
          keyArg,
          valueArg);
    }

    return rootVar;
  }

  /**
   * Always builds a fresh ArrayList with the element type of the requested type's List supertype,
   * defaulting to Object, and adds each hinted element in order. An empty hint list gives an empty
   * list.
   */
  @Override
  public final Object visitList(
      List hints, Object type
      ) {
    final TirType type1 = (TirType) type;

    final TirType listType =
        Optional.ofNullable(type1.getTypeInfo().findSupertype(List.class))
            .map(TirType::of)
            .orElse(new ClassType(List.class, WildcardType.UNBOUNDED));

    TirType valueType =
        listType.getTypeInfo().isParameterized()
            ? TirType.of(listType.getTypeInfo().getTypeArguments()[0])
            : Types.OBJECT;

    Value rootVar =
        this.builder.construct(
            new ClassType(ArrayList.class, valueType),
            "()V",
            new Value[0]);

    for (ValueHint init : (List<ValueHint>) hints) {
      final ValueHint valueHint =
          init;
      final Value valueArg =
          valueHint.accept(this, valueType);
      if (valueArg == null) {
        return null;
      }

      this.builder.invokeVirtual(listType, "add", "(Ljava/lang/Object;)Z", rootVar, valueArg);
    }

    return rootVar;
  }

  /**
   * Chooses the concrete class by assignability to the requested type: LinkedHashSet first, then
   * ArrayList. For example, Set<String> and Collection<String> get a LinkedHashSet and
   * List<String> gets an ArrayList. A type neither fits gives null before any statement is
   * emitted.
   */
  @Override
  public final Object visitCollection(List hints, Object type) {
    final TirType type1 = (TirType) type;
    ClassType iterableType =
        Optional.ofNullable(type1.getTypeInfo().findSupertype(Iterable.class))
            .map(TirType::of)
            .filter(ClassType.class::isInstance)
            .map(ClassType.class::cast)
            .orElse(new ClassType(Iterable.class, WildcardType.UNBOUNDED));

    final TirType valueType =
        iterableType.getTypeInfo().isParameterized()
            ? TirType.of(iterableType.getTypeInfo().getTypeArguments()[0])
            : Types.OBJECT;

    Optional<Value> maybeRootVar =
        Types.isAssignable(new ClassType(LinkedHashSet.class, valueType), type1)
            ? Optional.of(
                this.builder.construct(
                    new ClassType(LinkedHashSet.class, valueType), "()V", new Value[0]))
            : Types.isAssignable(new ClassType(ArrayList.class, valueType), type1)
                ? Optional.of(
                    this.builder.construct(
                        new ClassType(ArrayList.class, valueType), "()V", new Value[0]))
                : Optional.empty();

    if (!maybeRootVar.isPresent()) {
      return null;
    }

    for (ValueHint init : (List<ValueHint>) hints) {
      final ValueHint valueHint =
          init;
      final Value valueArg =
          valueHint.accept(this, valueType);
      if (valueArg == null) {
        return null;
      }

      // add is called on the concrete class just constructed rather than on the Iterable
      // supertype.
      this.builder.invokeVirtual(
          maybeRootVar.get().getType(), "add", "(Ljava/lang/Object;)Z", maybeRootVar.get(), valueArg);
    }

    return maybeRootVar.get();
  }

  @Override
  public final Object visitExisting(boolean bounded, Object type
      ) {
    // Also used for nested hints, so it draws on the same depth - 1 pool.
    return pickExisting(bounded, (TirType) type);
  }

  @Override
  public final Object visitConstant(
      @Nullable Object value, Object type
      ) {
    return createConstant(value, (TirType) type);
  }
}
