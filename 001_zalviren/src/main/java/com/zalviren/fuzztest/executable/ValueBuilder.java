/*
 * Turns solver-produced input trees into TIR steps of an expected type, as a visitor whose second
 * argument is that type. Depending on the node, each visit emits steps into the shared
 * TestTirBuilder (constants, enum constants, static field reads, new collections or maps filled by
 * add/put, objects set up through setters or public fields) or picks an existing member from the
 * MemberProvider. Nested nodes are visited recursively with the element, key, value or property
 * type, and a null from any of them goes up so the caller drops the whole input. The target type
 * decides field accessibility and is the origin for member lookups.
 */
package com.zalviren.fuzztest.executable;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.tree.visitor.NodeVisitor;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.adt.Casts;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.rules.BuiltinRuleProvider;
import com.zalviren.shaded.com.esotericsoftware.asm.Type;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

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
import java.util.stream.Collectors;

import javax.annotation.Nullable;

final class ValueBuilder
	implements NodeVisitor<Step, TypeDescriptor> {
	private final TestTirBuilder builder;
	/**
	 * Class whose package is used for accessibility checks and which serves as the origin of
	 * member requests.
	 */
	private final ClassTypeTerm targetType;
	private final MemberProvider resolver;
	/**
	 * Remaining nesting depth; member lookups ask for one level less.
	 */
	private int maxDepth;
	private final ClassInfoIndex methodIndex;

	public ValueBuilder(
		TestTirBuilder builder, MemberProvider resolver,
		ClassTypeTerm targetType, int maxDepth,
		ClassInfoIndex methodIndex) {
		this.builder = builder;
		this.resolver = resolver;
		this.targetType = targetType;
		this.maxDepth = maxDepth;
		this.methodIndex = methodIndex;
	}

	/**
	 * A null value becomes a null immediate of the expected type. Other values that are not
	 * Integer, Long, Float, Double, Class or an ASM Type fall through to a cast of an immediate
	 * typed by the value's runtime class.
	 */
	private Step buildConstant(@Nullable Object val, TypeDescriptor type) {
		if (val == null) {
			return builder.immediate(type);
		} else if (val instanceof Integer) {
			// Integer constants need a known raw class for the unboxed expected type, otherwise an
			// IllegalArgumentException is thrown.
			Class<?> primitiveClass = type.getUnboxedTerm().getOptionalRawClass().orElseThrow(
				() -> new IllegalArgumentException("type for constant " +
					"should be primitive"));

			int intValue = (Integer) val;
			// The branches are tested in order, so if the raw class is a supertype of Integer,
			// such as Object or Number, the int branch wins.
			if (int.class.equals(primitiveClass) ||
				primitiveClass.isAssignableFrom(Integer.class)) {
				return builder.immediate(intValue);
			} else if (short.class.equals(primitiveClass) ||
				primitiveClass.isAssignableFrom(Short.class)) {
				return builder.immediate((short) intValue);
			} else if (byte.class.equals(primitiveClass) ||
				primitiveClass.isAssignableFrom(Byte.class)) {
				return builder.immediate((byte) intValue);
			} else if (char.class.equals(primitiveClass) ||
				primitiveClass.isAssignableFrom(Character.class)) {
				return builder.immediate((char) intValue);
			} else if (boolean.class.equals(primitiveClass) ||
				primitiveClass.isAssignableFrom(Boolean.class)) {
				// Any positive value is true, so 1 gives true while 0 and -1 both give false.
				return builder.immediate(intValue > 0);
			}

			throw new IllegalArgumentException(
				String.format("primitiveClass should be int, short, byte, char or " +
					"boolean but found %s", primitiveClass));
		} else if (val instanceof Long) {
			return builder.immediate((long) (Long) val);
		} else if (val instanceof Float) {
			return builder.immediate((float) (Float) val);
		} else if (val instanceof Double) {
			return builder.immediate((double) (Double) val);
		} else if (val instanceof Class) {
			// Class constants are built through classForName with the type Class<val>.
			return BuiltinRuleProvider.classForName(builder, new ClassTypeTerm(Class.class, TypeDescriptor.of((Class<?>) val)));
		} else if (val instanceof Type) {
			// An ASM Type is first loaded by class name through the symbol table, then handled
			// like a Class constant.
			return BuiltinRuleProvider.classForName(builder, new ClassTypeTerm(Class.class, TypeDescriptor.of(
				builder.getSymbolTable().loadClass(((Type) val).getClassName()))));
		}

		return builder.cast(
			type, builder.immediate(
				TypeDescriptor.of(val.getClass()), val));
	}

	/**
	 * Asks the resolver for members of the type at depth maxDepth - 1. The first candidate in the
	 * resolver's order has its block added as a helper and its result step returned; null when no
	 * candidate is left. checkNull set to true allows null immediates.
	 */
	private Step pickCandidate(boolean checkNull, TypeDescriptor type) {
		ValueRequest request = ValueRequest.builder(maxDepth - 1, targetType).build();
		List<RankedMember> candidates = this.resolver.findMembers(type, request);

		if (! checkNull) {
			// Only null immediates are removed; members whose result isn't an immediate are kept
			// by orElse(true).
			candidates = candidates.stream().filter(member ->
				Casts.castOptional(member.member.getResult(), ImmediateExpression.class)
					.map(imm -> ! imm.isNull())
					.orElse(true)).collect(Collectors.toList());
		}

		if (candidates.isEmpty()) {
			return null;
		}
		else {

			BlockResult pick = candidates.get(0).member;
			builder.addHelper(pick);
			return pick.getResult();
		}
	}

	/**
	 * Try to create an instance of a class with given fully qualified name.
	 *
	 * @param fqClassName fully qualified name of a class
	 * @param type desired type
	 * @return step producing the instance, or null if none could be built
	 */
	@Nullable
	private Step buildFromType(String fqClassName, TypeDescriptor type) {
		try {
			Class<?> maybeCompatible =
				builder.getSymbolTable().getClassLoader().loadClass(fqClassName);
			// If the expected raw class is a subtype of the loaded class, a candidate of the
			// expected type itself is picked. If the loaded class is a subtype of the expected
			// one, the loaded class is resolved against the expected type first. Unrelated classes
			// give null.
			if (type.getOptionalRawClass().filter(maybeCompatible::isAssignableFrom).isPresent()) {
				return pickCandidate(true, type);
			}
			else if (type.getOptionalRawClass()
				.filter(rawClass -> rawClass.isAssignableFrom(maybeCompatible))
				.isPresent()) {

				TypeDescriptor2 baseType = TypeTerms.resolveSupertype(maybeCompatible, type);
				if (baseType == null) {
					return null;
				}

				return pickCandidate(true, TypeTerms.asDescriptor(baseType));
			}
		}
		catch (ClassNotFoundException ex) {
			// can't find the class in user's environment
			// ignore and continue
		}
		return null;
	}

	/**
	 * Create an instance of an enum of a known concrete type.
	 *
	 * @param fqClassName name of a class to use
	 * @param idx         ordinal of an enumerator
	 * @return enum instance, or null if the class is not an enum or its values
	 *         cannot be read
	 */
	private Step buildEnumConstant(String fqClassName, int idx) {
		Class<?> cls =
			builder.getSymbolTable().loadClass(fqClassName);
		if (! cls.isEnum()) {
			return null;
		}
		try {
			// values() is called reflectively; for an enum with constants A, B, C, idx 1 yields B,
			// while an index outside the array throws ArrayIndexOutOfBoundsException, which is not
			// caught here.
			Method valuesGetter = cls.getMethod("values");
			valuesGetter.setAccessible(true);

			Object[] enumConstants = (Object[]) valuesGetter.invoke(null);
			return builder.immediate(cls, enumConstants[idx]);
		}
		catch (IllegalAccessException | InvocationTargetException
			| NoSuchMethodException e) {
			// return null
		}
		return null;
	}

	private Step buildFieldValue(
		FieldReference reflectivePath, TypeDescriptor type) {
		Bound definition =
			builder.getSymbolTable().resolveClass(reflectivePath.getClassName());
		TypeDescriptor ownerType = TypeTerms.asDescriptor(definition.toTypeTerm());
		Field field = ReflectionUtils2.findField(definition.getRawClass(), reflectivePath.getFieldName());
		// Only static final fields are used; a missing or non-final field gives null.
		if (field == null ||
			! ReflectionUtils2.isStatic(field) || ! ReflectionUtils2.isFinal(field)) {
			return null;
		}

		boolean accessible =
			ReflectionUtils.isAccessibleField(field,
				targetType.toRuntimeType().packageName());
		// Accessible fields are read in the generated code; otherwise the value they hold now is
		// embedded as a constant through buildConstant.
		if (accessible) {
			return builder.staticFieldGet(
				ownerType, reflectivePath.getFieldName(), true);
		} else {
			try {
				return buildConstant(ReflectionUtils2.getStaticValue(field), type);
			} catch (Exception e) {
				// getStaticValue passes IllegalAccessException on unchecked.
				if (e instanceof IllegalAccessException || e instanceof IllegalArgumentException) {
					// Access or argument failures from reading the value mean no step; any other
					// exception is rethrown.
					return null;
				}
				throw e;
			}
		}
	}

	/**
	 * Sets one property on an owner of class type, preferring a one-argument setter indexed for
	 * the owner class under this property name and falling back to a public field reachable from
	 * the target package. Returns false on any failure, which visitMap turns into null.
	 */
	private boolean applyPropertyValue(
		Step owner, String name, Node2 arg) {
		if (! (owner.getType() instanceof ClassTypeTerm)) {
			return false;
		}

		ClassTypeTerm typeTerm = (ClassTypeTerm) owner.getType();
		Class<?> ownerClass = typeTerm.getRawClass();
		Optional<NameAndDescriptor> propertySetter =
			methodIndex.settersOf(ownerClass.getName()).entrySet().stream()
				.filter(entry -> entry.getValue().equals(name))
				.filter(key -> {
					NameAndDescriptor nameAndDescr = key.getKey();
					// The descriptor is parsed by ASM; for example "(Ljava/lang/String;)V" has one
					// argument type and qualifies.
					Type[] types = Type.getArgumentTypes(nameAndDescr.descriptor);
					return types.length == 1;
				})
				.map(Map.Entry::getKey)
				.findFirst();

		if (! propertySetter.isPresent()) {
			try {
				// try to set field directly if there are no setters defined
				Field targetField = ownerClass.getField(name);
				if (ReflectionUtils.isAccessibleField(targetField, TypeTerms.getRawClassPackageName(targetType))) {
					Step value = arg.accept(this, TypeDescriptor.of(targetField.getType()));
					if (value == null) {
						return false;
					} else {
						builder.fieldPut(targetField, owner, value);
						return true;
					}
				} else {
					return false;
				}
			} catch (NoSuchFieldException e) {
				// there is no setter and no field with given name
				return false;
			}
		}

		NameAndDescriptor propertySetterNAD = propertySetter.get();

		Executable setterExec = propertySetterNAD
			.withClassName(ownerClass.getName())
			.resolve(ownerClass.getClassLoader());

		// Setters declaring their own type parameters are rejected before any argument is built.
		if (setterExec.getTypeParameters().length > 0) {
			// generic setters are not supported
			return false;
		}

		// Flags are built against the owner's type term, and the setter's first parameter type
		// becomes the expected type of the argument.
		ArgumentFlags formalParams = ArgumentFlags.of(
			setterExec, typeTerm);
		Step boundArg = arg.accept(this, TypeTerms.asDescriptor(formalParams.getParameterTypes()[0]));
		if (boundArg != null) {
			// Earlier calls on this same owner to a method with the setter's name are removed, so
			// the property is set only by the call added next.
			builder.removeStepsIf(step ->
				step instanceof InstanceMethodExpression &&
					((FieldStep)step).getReceiver().equals(owner) &&
				((ActStep) step).getMethod().getName().equals(
					propertySetter.map(pair -> pair.name).get()));
			builder.invokeInstance(
				formalParams, owner,
				new Step[]{boundArg});
			return true;
		}
		return false;
	}

	@Override
	public final Step visitObject(@Nullable Object val, TypeDescriptor type) {
		return buildConstant(val, type);
	}

	@Override
	public final Step visitBoolean(boolean expectNull, TypeDescriptor type) {
		// The boolean says whether a null candidate is acceptable.
		return pickCandidate(expectNull, type);
	}

	@Override
	public final Step visitCollection(
		List<Node2> elements, TypeDescriptor type) {
		// The element type comes from the type's Iterable view; a raw or missing view gives
		// Object.
		ClassTypeTerm typeWithArgs =
			Optional.ofNullable(
				type.toRuntimeType().findSupertype(Iterable.class))
				.map(Bound::toTypeTerm)
				.filter(ClassTypeTerm.class::isInstance)
				.map(ClassTypeTerm.class::cast)
				.orElse(new ClassTypeTerm(Iterable.class, RawTypeTerm.INSTANCE));

		TypeDescriptor elementType = TypeTerms.objectType;
		if (typeWithArgs.isParameterized()) {
			elementType = TypeTerms.asDescriptor(typeWithArgs.getTypeArguments()[0]);
		}

		// LinkedHashSet is tried before ArrayList: Set<String> and Collection<String> both get a
		// LinkedHashSet, List<String> gets an ArrayList, and a type neither fits, such as a Queue,
		// gives null.
		Optional<Step> container =
			TypeTerms.isSubtype(new ClassTypeTerm(LinkedHashSet.class, elementType),
				type) ?
				Optional.of(
					builder.construct(
						new ClassTypeTerm(LinkedHashSet.class, elementType),
						"()V", new Step[0])) :
				TypeTerms.isSubtype(
					new ClassTypeTerm(ArrayList.class, elementType),
					type) ?
					Optional.of(
						builder.construct(
							new ClassTypeTerm(ArrayList.class, elementType),
							"()V", new Step[0])) :
					Optional.empty();
		if (container.isPresent()) {
			for (Node2 value : elements) {
				Step boundArg = value.accept(this, elementType);
				// One element that can't be built fails the whole collection.
				if (boundArg == null) {
					return null;
				}
				builder.invokeInstance(
					container.get().getType(), "add", "(Ljava/lang/Object;)Z",
					container.get(), boundArg);
			}
			return container.get();
		}

		return null;
	}

	@Override
	public final Step visitSequence(
		List<Node2> elements, TypeDescriptor type) {
		// The element type comes from the List view, but the container is always a new ArrayList
		// whatever type was requested.
		TypeDescriptor2 typeWithArgs =
			Optional.ofNullable(
				type.toRuntimeType().findSupertype(List.class))
				.map(Bound::toTypeTerm)
				.orElse(new ClassTypeTerm(List.class, RawTypeTerm.INSTANCE));

		TypeDescriptor elementType = TypeTerms.objectType;
		if (typeWithArgs.isParameterized()) {
			elementType = TypeTerms.asDescriptor(typeWithArgs.getTypeArguments()[0]);
		}

		ClassTypeTerm containerType = new ClassTypeTerm(ArrayList.class, elementType);

		ActStep container =
			builder.construct(containerType, "()V", new Step[0]);
		for (Node2 element : elements) {
			Step boundArg = element.accept(this, elementType);
			if (boundArg == null) {
				return null;
			}
			// The add call is declared on the List view rather than on ArrayList.
			builder.invokeInstance(typeWithArgs, "add", "(Ljava/lang/Object;)Z",
				container, boundArg);
		}
		return container;
	}

	/**
	 * Build a map from key/value pairs, reusing a candidate of the map type if
	 * one exists and falling back to a new HashMap otherwise.
	 *
	 * @param pairs key/value pairs to put in the map
	 * @param type  desired map type
	 */
	@Override
	@Nullable
	public final Step visitPairs(List<Pair<Provenance, Node2>> pairs, TypeDescriptor type) {
		// Key and value types come from the type's Map view and default to Object when raw.
		Bound pairSup = type.toRuntimeType().findSupertype(Map.class);
		ClassTypeTerm mapTypeWithArgs =
			Optional.ofNullable(pairSup)
				.map(Bound::toTypeTerm)
				.filter(ClassTypeTerm.class::isInstance)
				.map(ClassTypeTerm.class::cast)
				.orElse(new ClassTypeTerm(Map.class, RawTypeTerm.INSTANCE, RawTypeTerm.INSTANCE));

		ClassTypeTerm typeTerm;
		TypeDescriptor keyType;

		if (mapTypeWithArgs.isParameterized()) {
			keyType = TypeTerms.asDescriptor(mapTypeWithArgs.getTypeArguments()[0]);
		}
		else {
			keyType = TypeTerms.objectType;
		}

		TypeDescriptor valueType;

		if (mapTypeWithArgs.isParameterized()) {
			valueType = TypeTerms.asDescriptor(mapTypeWithArgs.getTypeArguments()[1]);
		}
		else {
			valueType = TypeTerms.objectType;
		}

		// An existing candidate of the requested type is tried first, through the Map view's raw
		// class name, and only then a new HashMap of the key and value types.
		Step container = buildFromType(mapTypeWithArgs.getRawClass().getName(), type);
		if (container == null) {
			typeTerm = new ClassTypeTerm(HashMap.class, keyType, valueType);

			container = builder.construct(typeTerm, "()V", new Step[0]);
		}

		for (Pair<Provenance, Node2> pair : pairs) {
			Step boundKey = null;
			// Keys depend on their provenance: a constant is built directly, a static field is
			// read, and NoValue takes any candidate of the key type. A field with an instance, or
			// any other provenance, leaves the key null and fails the map.
			if (pair.getFirst() instanceof ConstantExpression) {
				boundKey = buildConstant(((ConstantExpression) pair.getFirst()).value, keyType);
			} else if (pair.getFirst() instanceof FieldProvenance) {
				FieldProvenance fieldProvenance = (FieldProvenance) pair.getFirst();
				if (fieldProvenance.instance == null) {
					// A field-sourced key is read from its static field when it has no instance.
					Bound fieldOwner = builder.getSymbolTable().resolveClass(fieldProvenance.field.getClassName());
					boundKey = builder.staticFieldGet(fieldOwner.toTypeTerm(), fieldProvenance.field.getFieldName(), true);
				}
			} else if (pair.getFirst() instanceof NoValue) {
				boundKey = pickCandidate(true, keyType);
			}
			if (boundKey == null) {
				return null;
			}

			// Values are visited with the value type, and one failure discards the whole map.
			Step boundValue = pair.getSecond().accept(this, valueType);
			if (boundValue == null) {
				return null;
			}
			// put is declared on the Map view so the call fits both a picked candidate and a new
			// HashMap.
			builder.invokeInstance(
				mapTypeWithArgs, "put",
				"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
				container, boundKey, boundValue);
		}
		return container;
	}

	/**
	 * Generate a value of the class with the given name.
	 *
	 * @param clazz name of the class to instantiate
	 */
	@Nullable
	@Override
	public final Step visitName(String clazz, TypeDescriptor type) {
		return buildFromType(clazz, type);
	}

	@Override
	public final Step visitIndexedName(String className, int idx, TypeDescriptor type) {
		// The index is the enum ordinal, and the expected type isn't used.
		return buildEnumConstant(className, idx);
	}

	/**
	 * Generate code to materialize a value located in a static final field.
	 * If the field is not accessible, its current value is used as a constant.
	 *
	 * @param reflectivePath path to the field holding the value to generate
	 * @return output declaration or null if code could not be synthesized
	 */
	@Override
	public final Step visitReflectMember(FieldReference reflectivePath, TypeDescriptor type) {
		return buildFieldValue(reflectivePath, type);
	}

	@Override
	public final Step visitMap(String hostClass, Map<String, Node2> propertyValues, TypeDescriptor type) {
		// Properties are applied in the map's iteration order, and the first one that fails makes
		// the whole value null.
		Step host = buildFromType(hostClass, type);
		if (host == null) {
			return null;
		}

		for (Map.Entry<String, Node2> entry : propertyValues.entrySet()) {
			boolean propertyApplied = applyPropertyValue(
				host, entry.getKey(), entry.getValue());
			if (! propertyApplied) {
				return null;
			}
		}

		return host;
	}
}
