/*
 * Static helpers over type terms. They answer questions about a type's kind (primitive, boxed,
 * enum, array, member), fetch names and descriptors through the runtime type, and convert terms by
 * boxing, erasing, or replacing wildcards and variables with their bounds. Subtyping and
 * assignability combine two primitive widening tables with raw-class assignability, and they
 * handle arrays one component at a time. getAccessibleMembers gathers a class's declared methods
 * and merges in visible superclass and interface members: ClassMembers filters by access,
 * OverrideCheck drops overridden methods, and forPackage recurses back into getAccessibleMembers
 * for each supertype. SupertypeFinder climbs from a class term to a target class and carries type
 * arguments along by substitution, while resolveClosedType fits a class term's arguments to their
 * declared bounds.
 */
package com.zalviren.tir.types;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.types.unification.Substitutions;
import com.zalviren.tir.types.unification.TypeConstraint;
import com.zalviren.tir.types.unification.UnificationContext;
import com.zalviren.tir.types.unification.Unifier;
import com.zalviren.tir.types.unification.VariableBinding;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeSubstitutionCycleException;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.term.Substitution;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2.TypeVisitor;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;
import com.zalviren.util.TypeHelper;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class TypeTerms {

  /**
   * Shared terms for the primitive types and void; the predicates and widening tables below
   * compare against these instances through equals.
   */
  public static final ClassTypeTerm booleanType = new ClassTypeTerm(boolean.class);
  public static final ClassTypeTerm byteType = new ClassTypeTerm(byte.class);
  public static final ClassTypeTerm charType = new ClassTypeTerm(char.class);
  public static final ClassTypeTerm shortType = new ClassTypeTerm(short.class);
  public static final ClassTypeTerm intType = new ClassTypeTerm(int.class);
  public static final ClassTypeTerm longType = new ClassTypeTerm(long.class);
  public static final ClassTypeTerm floatType = new ClassTypeTerm(float.class);
  public static final ClassTypeTerm doubleType = new ClassTypeTerm(double.class);
  public static final ClassTypeTerm voidType = new ClassTypeTerm(void.class);

  /**
   * Wrapper class terms; isBoxed tests membership among the eight of these from Boolean to Double.
   */
  public static final ClassTypeTerm booleanBoxedType = new ClassTypeTerm(Boolean.class);
  public static final ClassTypeTerm byteBoxedType = new ClassTypeTerm(Byte.class);
  public static final ClassTypeTerm charBoxedType = new ClassTypeTerm(Character.class);
  public static final ClassTypeTerm shortBoxedType = new ClassTypeTerm(Short.class);
  public static final ClassTypeTerm intBoxedType = new ClassTypeTerm(Integer.class);
  public static final ClassTypeTerm longBoxedType = new ClassTypeTerm(Long.class);
  public static final ClassTypeTerm floatBoxedType = new ClassTypeTerm(Float.class);
  public static final ClassTypeTerm doubleBoxedType = new ClassTypeTerm(Double.class);
  private static ClassTypeTerm voidBoxedType = new ClassTypeTerm(Void.class);

  static {
    new ClassTypeTerm(Exception.class);
    new ClassTypeTerm(CharSequence.class);
  }

  public static final ClassTypeTerm cloneableType = new ClassTypeTerm(Cloneable.class);
  public static final ClassTypeTerm numberType = new ClassTypeTerm(Number.class);
  public static final ClassTypeTerm objectType = new ClassTypeTerm(Object.class);

  static {
    new ClassTypeTerm(RandomAccess.class);
  }

  public static final ClassTypeTerm stringType = new ClassTypeTerm(String.class);
  public static final ClassTypeTerm serializableType = new ClassTypeTerm(Serializable.class);

  static {
    new ClassTypeTerm(Pattern.class);
  }

  public static final ClassTypeTerm arraysType = new ClassTypeTerm(Arrays.class);

  /**
   * Direct primitive widening targets keyed by source term, read only by isDirectWidening. A type
   * is not listed as its own target, and boolean and double have no entry at all, so lookups for
   * them return null.
   */
  private static final LinkedHashMap<TypeDescriptor2, LinkedHashSet<TypeDescriptor2>>
      wideningTargets = new LinkedHashMap<>();

  static {
    wideningTargets.put(
        byteType, new LinkedHashSet<>(Arrays.asList(shortType, intType, longType, floatType, doubleType)));
    wideningTargets.put(
        shortType, new LinkedHashSet<>(Arrays.asList(intType, longType, floatType, doubleType)));
    wideningTargets.put(
        charType, new LinkedHashSet<>(Arrays.asList(intType, longType, floatType, doubleType)));
    wideningTargets.put(
        intType, new LinkedHashSet<>(Arrays.asList(longType, floatType, doubleType)));
    wideningTargets.put(
        longType, new LinkedHashSet<>(Arrays.asList(floatType, doubleType)));
    wideningTargets.put(
        floatType, new LinkedHashSet<>(Arrays.asList(doubleType)));
  }

  /**
   * Widening chain keyed by primitive class, used by isSubtype through isPrimitiveWidening. Each
   * list starts with the class itself, so identity counts as widening; boolean and double reach
   * only themselves, and char skips short.
   */
  private static final Map<Class<?>, List<Class<?>>> wideningChain = new LinkedHashMap<>();
  static {
    wideningChain.put(boolean.class, Collections.singletonList(boolean.class));
    wideningChain.put(byte.class,
        Arrays.asList(byte.class, short.class, int.class, long.class, float.class, double.class));
    wideningChain.put(short.class, Arrays.asList(short.class, int.class, long.class, float.class, double.class));
    wideningChain.put(char.class, Arrays.asList(char.class, int.class, long.class, float.class, double.class));
    wideningChain.put(int.class, Arrays.asList(int.class, long.class, float.class, double.class));
    wideningChain.put(long.class, Arrays.asList(long.class, float.class, double.class));
    wideningChain.put(float.class, Arrays.asList(float.class, double.class));
    wideningChain.put(double.class, Collections.singletonList(double.class));
  }

  /**
   * True only when the term has a raw class and that class is primitive, so void counts and a term
   * without a raw class gives false.
   */
  public static boolean isPrimitive(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(Class::isPrimitive).isPresent();
  }

  /**
   * Plain equals checks against the wrapper terms; Void and any non-class term give false.
   */
  public static boolean isBoxed(TypeDescriptor2 type) {
    return type.equals(booleanBoxedType)
        || type.equals(charBoxedType)
        || type.equals(byteBoxedType)
        || type.equals(shortBoxedType)
        || type.equals(intBoxedType)
        || type.equals(longBoxedType)
        || type.equals(floatBoxedType)
        || type.equals(doubleBoxedType);
  }

  public static String getDescriptor(TypeDescriptor2 type) {
    return type.toRuntimeType().getDescriptor();
  }

  /**
   * Matches only when the raw class is java.lang.Class itself, e.g. a term for Class<String>.
   */
  public static boolean isClassObject(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(Class.class::equals).isPresent();
  }

  public static boolean isArrayType(TypeDescriptor2 type) {
    return type instanceof ArrayTypeTerm;
  }

  public static boolean isEnum(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(Class::isEnum).isPresent();
  }

  public static boolean isFinalClass(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(cls -> Modifier.isFinal(cls.getModifiers())).isPresent();
  }

  /**
   * String, any primitive except void, or an enum class count; wrapper types such as Integer do
   * not.
   */
  public static boolean isConstantType(TypeDescriptor2 type) {
    return type.equals(stringType)
        || (isPrimitive(type) && !type.equals(voidType))
        || isEnum(type);
  }

  public static boolean isAbstractClass(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(cls -> Modifier.isAbstract(cls.getModifiers())).isPresent();
  }

  /**
   * Both checks read the raw class, so a term without one gives false.
   */
  public static boolean isInterfaceOrAbstract(TypeDescriptor2 type) {
    return type.getOptionalRawClass().filter(Class::isInterface).isPresent() || isAbstractClass(type);
  }

  public static String getPackageName(TypeDescriptor2 type) {
    return type.toRuntimeType().packageName();
  }

  public static String getSimpleName(TypeDescriptor2 type) {
    return type.toRuntimeType().simpleName();
  }

  /**
   * Replaces only the outermost wildcard or variable by its bound, or by Object, and leaves nested
   * arguments as they are: ? extends T becomes T, while List<? extends T> comes back unchanged.
   */
  public static TypeDescriptor2 resolveWildcards(TypeDescriptor2 type) {
    return resolveVariables(type, false);
  }

  /**
   * Same replacement applied all the way down through bounds, type arguments, enclosing types and
   * array components, so List<? extends Number> becomes List<Number>.
   */
  public static TypeDescriptor2 resolveWildcardBounds(TypeDescriptor2 type) {
    return resolveVariables(type, true);
  }

  /**
   * The flag only decides whether resolveOne recurses into a nested term or returns it untouched;
   * each visit method below makes the same choice of bound.
   */
  private static TypeDescriptor2 resolveVariables(TypeDescriptor2 type,
                                                  boolean resolveVars) {
    return type.accept(new TypeVisitor<TypeDescriptor2>() {
      private TypeDescriptor2 resolveOne(TypeDescriptor2 arg) {
        if (resolveVars) {
          return arg.accept(this);
        } else {
          return arg;
        }
      }

      @Override
      public TypeDescriptor2 visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
        // The upper bound is preferred, then the first entry of getBounds, and Object when the
        // wildcard has neither.
        return wildcard.getUpperBound()
            .map(bound -> resolveOne(bound))
            .orElse(wildcard.getBounds().stream().findFirst()
                .map(bound -> resolveOne(bound))
                .orElse(objectType));
      }

      @Override
      public TypeDescriptor2 visitVariableTypeTerm(VariableTypeTerm variable) {
        // A variable with no bounds resolves to Object.
        return variable.getBounds().stream().findFirst()
            .map(bound -> resolveOne(bound))
            .orElse(objectType);
      }

      @Override
      public TypeDescriptor2 visitRawTypeTerm(RawTypeTerm raw) {
        // Raw terms carry no class information here, so they widen to Object.
        return objectType;
      }

      @Override
      public TypeDescriptor2 visitClassTypeTerm(ClassTypeTerm classType) {
        // Only parameterized terms are rebuilt, with the same raw class; a missing enclosing type
        // stays null when passed to create.
        if (classType.isParameterized()) {
          Class<?> rawClass = classType.getRawClass();
          TypeDescriptor2 enclosing =
              Optional.ofNullable(classType.getEnclosingType()).map(type -> resolveOne(type))
                  .orElse(null);
          TypeDescriptor2[] args = Stream.of(classType.getTypeArguments())
              .map((TypeDescriptor2 type) -> resolveOne(type))
              .toArray(TypeDescriptor2[]::new);
          return ClassTypeTerm.create(rawClass, (ClassTypeTerm) enclosing, args);
        } else {
          return classType;
        }
      }

      @Override
      public TypeDescriptor2 visitArrayTypeTerm(ArrayTypeTerm array) {
        // With resolveVars false the component is returned as is, so this rebuilds an equal array
        // term.
        return new ArrayTypeTerm(
            resolveOne(array.getComponentType()));
      }
    });
  }

  /**
   * The assertion runs only with assertions enabled; the cast to TypeDescriptor depends on
   * resolveWildcards returning one for a term without variables.
   */
  public static TypeDescriptor asDescriptor(TypeDescriptor2 type) {
    assert type.getVariables().isEmpty()
        : "Expected a closed type term (no variables) for concretisation, but got " + type;
    return (TypeDescriptor) resolveWildcards(type);
  }

  /**
   * Uses the raw class's binary name when present, otherwise the runtime type's name; orElse
   * evaluates its argument eagerly, so toRuntimeType is called in both cases.
   */
  public static String getClassName(TypeDescriptor2 type) {
    return type.getOptionalRawClass()
        .map(Class::getName)
        .orElse(type.toRuntimeType().getClassName());
  }

  /**
   * Throws an AssertionError directly, not through an assert statement, so it fails even with
   * assertions disabled.
   */
  public static Class<?> findClass(TypeDescriptor2 type) {
    return type.getOptionalRawClass()
        .orElseThrow(() -> new AssertionError("called find with non-concrete type"));
  }

  /**
   * Two class terms match when their raw classes are equal, regardless of type arguments:
   * List<String> and List<Integer> compare as the same. Any other pair matches only if both are
   * the same instance.
   */
  public static boolean isSameType(TypeDescriptor2 first, TypeDescriptor2 second) {
    if (first == second) {
      return true;
    } else if (first instanceof ClassTypeTerm && second instanceof ClassTypeTerm) {
      return ((ClassTypeTerm) first).getRawClass().equals(((ClassTypeTerm) second).getRawClass());
    } else {
      return false;
    }
  }

  /**
   * The class term a type is written with: a class term itself, the lower bound of a wildcard
   * (<code>? super X</code>) or else its upper bound, the first bound of a type variable, and the
   * Object term when no class is known.
   */
  public static ClassTypeTerm getClassTerm(TypeDescriptor2 type) {
    if (type instanceof ClassTypeTerm) {
      return (ClassTypeTerm) type;
    }
    if (type instanceof WildcardTypeTerm) {
      WildcardTypeTerm wildcard = (WildcardTypeTerm) type;
      // getBounds is consulted before getUpperBound, and the recursion unwraps a bound that is
      // itself a wildcard or variable.
      if (!wildcard.getBounds().isEmpty()) {
        return getClassTerm(wildcard.getBounds().get(0));
      }
      return wildcard.getUpperBound().map(TypeTerms::getClassTerm).orElse(objectType);
    }
    // A variable with no bounds, an array or a raw term all fall through to the Object term.
    if (type instanceof VariableTypeTerm && !((VariableTypeTerm) type).getBounds().isEmpty()) {
      return getClassTerm(((VariableTypeTerm) type).getBounds().get(0));
    }
    return objectType;
  }

  public static String getTypeName(TypeDescriptor2 type) {
    return type.toRuntimeType().getTypeName();
  }

  public static String getRawClassPackageName(TypeDescriptor2 type) {
    return ClassNames.getPackageName(type.toRuntimeType().getRawClass());
  }

  /**
   * Array terms keep their component as type argument zero, which is what this reads.
   */
  public static TypeDescriptor2 getComponentType(TypeDescriptor2 type) {
    assert type instanceof ArrayTypeTerm : String.format("Expected array in getComponentTyoe, but %s", type);
    return type.getTypeArguments()[0];
  }

  /**
   * Peels array layers while counting them: String[][] gives (String, 2), and a non-array class
   * term gives depth 0. The innermost element must be a class term; anything else fails the
   * assertion, or the cast throws when assertions are off.
   */
  public static Pair<ClassTypeTerm, Integer> splitArrayType(TypeDescriptor2 type) {
    int depth = 0;
    while (type instanceof ArrayTypeTerm) {
      depth++;
      type = type.getTypeArguments()[0];
    }
    assert type instanceof ClassTypeTerm :
        "Element type of an array must be class, got " + type;
    return Pair.of((ClassTypeTerm) type, depth);
  }

  public static TypeDescriptor2 getElementType(TypeDescriptor2 type) {
    return splitArrayType(type).first;
  }

  public static Integer getArrayDepth(TypeDescriptor2 type) {
    return splitArrayType(type).second;
  }

  /**
   * False when the term has no raw class.
   */
  public static boolean isMemberClass(TypeDescriptor2 type) {
    return type.getOptionalRawClass().map(Class::isMemberClass).orElse(false);
  }

  private static boolean isStaticClass(TypeDescriptor2 type) {
    return type.getOptionalRawClass().map(cls -> Modifier.isStatic(cls.getModifiers())).orElse(false);
  }

  /**
   * Static and inner both require a member class; inner here means a member class without the
   * static modifier.
   */
  public static boolean isStaticMemberClass(TypeDescriptor2 type) {
    return isMemberClass(type) && isStaticClass(type);
  }

  public static boolean isInnerClass(TypeDescriptor2 type) {
    return isMemberClass(type) && !isStaticClass(type);
  }

  /**
   * Null both for non-class terms and for class terms that have no enclosing type.
   */
  @Nullable
  public static ClassTypeTerm getEnclosingType(TypeDescriptor2 type) {
    if (type instanceof ClassTypeTerm) {
      return ((ClassTypeTerm) type).getEnclosingType();
    }
    return null;
  }

  public static boolean isAnonymousOrLocal(TypeDescriptor2 type) {
    return type.toRuntimeType().isAnonymousOrLocal();
  }

  public static String getOwnerName(TypeDescriptor2 type) {
    return type.toRuntimeType().ownerName();
  }

  public static String getFullName(TypeDescriptor2 type) {
    return type.toRuntimeType().getFullName();
  }

  public static String getDescription(TypeDescriptor2 type) {
    return type.toRuntimeType().getDescriptor();
  }

  /**
   * A primitive raw class is mapped to its wrapper and wrapped in a new term, so int gives the
   * Integer term; every other term comes back unchanged.
   */
  public static TypeDescriptor2 boxPrimitive(TypeDescriptor2 type) {
    return type.getOptionalRawClass()
        .filter(Class::isPrimitive)
        .map(ReflectionUtils2::toWrapperClass)
        .<TypeDescriptor2>map(TypeDescriptor2::of)
        .orElse(type);
  }

  /**
   * Only the top-level class arguments are replaced, and array terms are erased component by
   * component.
   */
  public static TypeDescriptor2 eraseTypeArgs(TypeDescriptor2 type) {
    return type.accept(Erasure.INSTANCE);
  }

  public static TypeDescriptor2 eraseClassType(Class<?> cls) {
    return eraseTypeArgs(TypeDescriptor2.of(cls));
  }

  /* declared members plus the visible inherited ones that they do not override */
  public static Set<ArgumentFlags> getAccessibleMembers(ClassTypeTerm classType) {
    // getGenericSuperclass is null for interfaces, primitives and Object; then no superclass
    // members are merged. Otherwise the superclass is rewritten with this term's own substitution,
    // so its type parameters carry this term's arguments.
    Type genericSuperclass = classType.getRawClass().getGenericSuperclass();
    ClassTypeTerm superType = genericSuperclass == null
        ? null
        : (ClassTypeTerm) classType.getSubstitution().apply(TypeDescriptor2.ofType(genericSuperclass));
    // forPackage calls back into getAccessibleMembers for the superclass, so the member set covers
    // the whole superclass chain; samePackage is judged against this class's package.
    ClassMembers superMembers = superType == null
        ? ClassMembers.empty()
        : ClassMembers.forPackage(classType.getRawClass().getPackage()).apply(superType);
    Substitution substitution = classType.getSubstitution();
    // Each generic superinterface is substituted the same way and gets its own recursive member
    // set, in declaration order.
    List<ClassMembers> interfaceMembers =
        TypeDescriptor2.ofTypes(Arrays.asList(classType.getRawClass().getGenericInterfaces())).stream()
            .map(substitution::apply)
            .map(ClassTypeTerm.class::cast)
            .collect(Collectors.toList()).stream()
            .map(ClassMembers.forPackage(classType.getRawClass().getPackage()))
            .collect(Collectors.toList());
    // Gives each method the term of its declaring class as seen from classType, found by walking
    // supertypes with asSupertype.
    Function<Executable, ClassTypeTerm> declaringType = executable -> {
      Optional<TypeDescriptor2> declaring = asSupertype(classType, executable.getDeclaringClass());
      assert declaring.isPresent() : "Can't instantiate declaring class type term for method";
      assert declaring.get() instanceof ClassTypeTerm : "Declaring type of method should be class";
      return (ClassTypeTerm) declaring.get();
    };
    // Declared methods, each paired with its own type parameters as variable terms; the linked set
    // keeps the order from getDeclaredMethodsSorted.
    Set<ArgumentFlags> declared = ReflectionUtils.getDeclaredMethodsSorted(classType.getRawClass()).stream()
        .map(method -> ArgumentFlags.of(method, declaringType.apply(method),
            Arrays.stream(method.getTypeParameters()).map(VariableTypeTerm::new).collect(Collectors.toList())))
        .collect(CollectorUtils.toLinkedHashSet());

    // Interfaces have no superclass, so only superinterface members are merged: non-static visible
    // ones that no declared method overrides.
    if (classType.getRawClass().isInterface()) {
      LinkedHashSet<ArgumentFlags> members = new LinkedHashSet<>(declared);
      // A member is kept unless some superinterface that is not a supertype of the member's
      // declaring class has another member overriding it, so a method redeclared in an unrelated
      // interface hides this copy. The executable check stops a member from counting as its own
      // override.
      interfaceMembers.stream()
          .flatMap(ClassMembers::getVisibleMembers)
          .filter(member -> !Modifier.isStatic(member.getModifiers()))
          .filter(member -> declared.stream().noneMatch(other ->
              !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides()))
          .filter(member -> interfaceMembers.stream().allMatch(iface ->
              iface.declaringClass.isAssignableFrom(member.getDeclaringType().getRawClass())
                  || iface.members.stream().noneMatch(other ->
                      !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides())))
          .forEach(members::add);
      return members;
    }

    // Concrete superclass members go in first when no declared method overrides them.
    LinkedHashSet<ArgumentFlags> members = new LinkedHashSet<>(declared);
    superMembers.getVisibleMembers()
        .filter(member -> !Modifier.isAbstract(member.getModifiers()))
        .filter(member -> declared.stream().noneMatch(other ->
            !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides()))
        .forEach(members::add);
    // Abstract superclass members also drop out when an unrelated superinterface supplies an
    // overriding member, using the same rule as for interfaces.
    superMembers.getVisibleMembers()
        .filter(member -> Modifier.isAbstract(member.getModifiers()))
        .filter(member -> declared.stream().noneMatch(other ->
            !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides()))
        .filter(member -> interfaceMembers.stream().allMatch(iface ->
            iface.declaringClass.isAssignableFrom(member.getDeclaringType().getRawClass())
                || iface.members.stream().noneMatch(other ->
                    !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides())))
        .forEach(members::add);
    // Interface members are further checked against the superclass's full member set, which
    // includes members that getVisibleMembers would filter out. Adding an ArgumentFlags already
    // present has no effect on the linked set.
    Set<ArgumentFlags> superDeclared = superMembers.members;
    interfaceMembers.stream()
        .flatMap(ClassMembers::getVisibleMembers)
        .filter(member -> !Modifier.isStatic(member.getModifiers()))
        .filter(member -> declared.stream().noneMatch(other ->
            !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides()))
        .filter(member -> superDeclared.stream().noneMatch(other ->
            !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides()))
        .filter(member -> interfaceMembers.stream().allMatch(iface ->
            iface.declaringClass.isAssignableFrom(member.getDeclaringType().getRawClass())
                || iface.members.stream().noneMatch(other ->
                    !other.getExecutable().equals(member.getExecutable()) && new OverrideCheck(other, member).overrides())))
        .forEach(members::add);
    return members;
  }

  /**
   * Classes with no entry, such as wrappers, get an empty list and so give false. For example,
   * (int, long) and (int, int) are true, while (long, int) is false.
   */
  private static boolean isPrimitiveWidening(Class<?> from, Class<?> to) {
    return wideningChain.getOrDefault(from, Collections.emptyList()).contains(to);
  }

  /**
   * Fails with an AssertionError on the first term that has no raw class; it does not use an
   * assert statement.
   */
  public static Class<?>[] toClasses(List<TypeDescriptor2> list) {
    return list.stream()
        .map(TypeDescriptor2::getOptionalRawClass)
        .map(optional -> optional.orElseThrow(() ->
            new AssertionError("Expected all type terms to be concrete, got " + list)))
        .toArray(Class<?>[]::new);
  }

  /**
   * The enclosing type is resolved first, recursively. Each argument is then matched by index
   * against its class's type parameters, so the argument and parameter arrays are expected to have
   * the same length.
   */
  public static ClassTypeTerm resolveClosedType(ClassTypeTerm classType) {
    ClassTypeTerm resolvedEnclosing =
        Optional.ofNullable(classType.getEnclosingType())
            .map(TypeTerms::resolveClosedType)
            .orElse(null);
    TypeVariable[] variables = classType.getRawClass().getTypeParameters();
    TypeDescriptor2[] args = classType.getTypeArguments();
    TypeDescriptor2[] resolved = new TypeDescriptor2[args.length];
    // Maps an argument index to the index of another parameter of the same class that bounds it;
    // these entries are filled only after the loop.
    Map<Integer, Integer> boundTo = new LinkedHashMap<>();

    for (int index = 0; index < args.length; index++) {
      if (args[index] instanceof WildcardTypeTerm) {
        resolved[index] = args[index];
        continue;
      }
      // For class Foo<A, B extends A>, index 1 finds A at index 0, so B's slot later copies
      // whatever was chosen for A.
      if (findBoundVariable(variables, variables[index]) >= 0) {
        boundTo.put(index, findBoundVariable(variables, variables[index]));
        continue;
      }

      final TypeDescriptor2 arg = args[index];
      final TypeVariable variable = variables[index];
      /* let's check that the arg matches the bounds that we expect it to */
      final List<TypeDescriptor2> expected = TypeDescriptor2.ofTypes(Arrays.asList(variable.getBounds()));

      // The argument is kept as written when it is a subtype of every declared bound, checked with
      // isSubtype.
      if (expected.stream().allMatch(bound -> isSubtype(arg, bound))) {
        resolved[index] = arg;
        continue;
      }

      assert !expected.isEmpty() : "allMatch matches empty stream";

      /* the argument might be more general than the bound
       * e.g. `class Foo<T extends BaseClass> { ... }`
       * and usage: `Foo<Object> foo;`
       * in this case, we still want to (ambiguously) pick `Foo<BaseClass>` for consistent solving.
       */
      if (isSubtype(expected.get(0), arg)) {
        resolved[index] = expected.get(0);
        continue;
      }

      /* if the argument is not a variable but the bound is,
       * attempt to resolve using the first bound of that variable
       */
      if (!(arg instanceof VariableTypeTerm)
          && expected.get(0) instanceof VariableTypeTerm
          && ((VariableTypeTerm) expected.get(0)).getBounds().size() > 0
          && isSubtype(((VariableTypeTerm) expected.get(0)).getBounds().get(0), arg)) {
        resolved[index] = ((VariableTypeTerm) expected.get(0)).getBounds().get(0);
        continue;
      }


      /* last chance: an unbounded variable argument takes the first bound */
      if (arg instanceof VariableTypeTerm && ((VariableTypeTerm) arg).getBounds().size() == 0) {
        resolved[index] = expected.get(0);
        continue;
      }

      // Reached when no rule above could fit the argument to its bounds.
      throw new BaseException(new UnexpectedMessage(
          String.format("Can't enforce bounds %s on %s", expected, arg)));
    }

    // Entries run in index order, so in Foo<A, B extends A> resolved[1] takes resolved[0] after
    // the loop has filled it.
    for (var entry : boundTo.entrySet()) {
      resolved[entry.getKey()] = resolved[entry.getValue()];
    }
    Arrays.asList(resolved);

    /* substitute the closed bindings into the remaining ones until no more become closed, e.g.
     * `T -> X`
     * `X -> Y`
     * `Y -> ...`
     */
    Map<TypeVariable, TypeDescriptor2> solved =
        IntStream.range(0, resolved.length).boxed()
            .collect(Collectors.toMap(
                index -> variables[index],
                index -> resolved[index],
                (a, b) -> b,
                LinkedHashMap::new));

    // Splits the parameters into closed solutions (no variables left) and open ones that still
    // mention variables.
    Map<Boolean, List<TypeVariable>> partitions = solved.keySet().stream()
        .collect(Collectors.partitioningBy(
            variable -> solved.get(variable).getVariables().isEmpty()));
    List<TypeVariable> resolvedVars = partitions.get(true);
    List<TypeVariable> unresolvedVars = partitions.get(false);

    int openCount;
    // If every solution is open, openCount equals resolved.length and the loop body never runs;
    // with zero parameters it also never runs.
    int previousOpenCount = resolved.length;
    // Each pass substitutes every closed variable's solution into every open one and repartitions.
    // openCount holds the count of still-open variables. A new pass starts only while the last
    // substitution of the previous pass closed at least one more variable, so the open count
    // strictly falls and the loop always ends.
    while ((openCount = unresolvedVars.size()) < previousOpenCount) {
      for (TypeVariable var : resolvedVars) {
        // Replaces this closed variable by its solution inside each open solution, then
        // repartitions so newly closed ones can feed later passes.
        Substitution subst = Substitution.of(var, solved.get(var));
        for (TypeVariable other : unresolvedVars) {
          solved.put(other, subst.apply(solved.get(other)));
        }
        Map<Boolean, List<TypeVariable>> partitionPass =
            solved.keySet().stream()
                .collect(Collectors.partitioningBy(
                    variable -> solved.get(variable).getVariables().isEmpty()));
        resolvedVars = partitionPass.get(true);
        unresolvedVars = partitionPass.get(false);

        previousOpenCount = openCount;
        openCount = unresolvedVars.size();
      }
    }

    // Writes the final solutions back in parameter order.
    for (int index = 0; index < resolved.length; index++) {
      resolved[index] = solved.get(variables[index]);
    }

    // Verification runs only when the input term has no variables of its own.
    if (classType.getVariables().isEmpty()) {
      if (resolvedEnclosing != null) {
        resolvedEnclosing.verify();
      }
      for (TypeDescriptor2 type : resolved) {
        type.verify();
      }
    }

    return ClassTypeTerm.create(classType.getRawClass(), resolvedEnclosing, resolved);
  }

  /**
   * Follows enclosing types to the outermost one; a top-level term returns itself.
   */
  public static ClassTypeTerm getRootType(ClassTypeTerm classType) {
    while (classType.getEnclosingType() != null) {
      classType = classType.getEnclosingType();
    }
    return classType;
  }

  /**
   * Returns the index of the first other parameter in variables that appears among this variable's
   * bounds, or -1. For <A, B extends A>, B gives 0 and A gives -1; a variable is never matched
   * against itself.
   */
  private static int findBoundVariable(TypeVariable[] variables, TypeVariable variable) {
    List<TypeVariable> boundVariables = Arrays.stream(variable.getBounds())
        .filter(type -> type instanceof TypeVariable)
        .map(type -> (TypeVariable) type)
        .collect(Collectors.toList());
    if (boundVariables.isEmpty()) return -1;
    for (int i = 0; i < variables.length; i++) {
      TypeVariable current = variables[i];
      if (!current.equals(variable)) {
        if (boundVariables.stream().anyMatch(other -> other.equals(current))) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Empty when the term has no raw class or its class is not assignable to target; otherwise
   * SupertypeFinder walks up to the target class.
   */
  public static Optional<TypeDescriptor2> asSupertype(TypeDescriptor2 type, Class<?> target) {
    if (type.getOptionalRawClass().filter(target::isAssignableFrom).isPresent()) {
      return Optional.of(type.accept(new SupertypeFinder(target)));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Each pass of the loop strips one matching array layer from both sides. Tracing int[][] against
   * Object[]: both are arrays and the components are int[] and Object, neither primitive; the next
   * pass has an array sub and an Object sup, which returns true.
   */
  public static boolean isSubtype(TypeDescriptor2 sub, TypeDescriptor2 sup) {

    while (true) {
      if (sub.equals(sup)) return true;

      if (isPrimitive(sub) && isPrimitive(sup)) {
        // Both sides are primitive here, so each raw class is present.
        return isPrimitiveWidening(sub.getOptionalRawClass().get(), sup.getOptionalRawClass().get());
      }
      if (!(sub instanceof ArrayTypeTerm)) {
        // For non-array terms only raw-class assignability is checked, so type arguments are
        // ignored; other kinds of terms give false unless they are equal.
        if (sub instanceof TypeDescriptor && sup instanceof TypeDescriptor) {
          return ((TypeDescriptor) sup).getRawClass().isAssignableFrom(((TypeDescriptor) sub).getRawClass());
        }
        return false;
      }
      // Every array type is a subtype of Object, Serializable and Cloneable.
      if (sup.equals(objectType) || sup.equals(serializableType) || sup.equals(cloneableType)) return true;

      if (!(sup instanceof ArrayTypeTerm)) return false;

      var c1 = sup.getTypeArguments()[0];
      var c2 = sub.getTypeArguments()[0];

      // Primitive components must match exactly: int[] is not a subtype of long[], even though int
      // widens to long.
      if (isPrimitive(c1) && isPrimitive(c2)) {
        return c1.equals(c2);
      } else if (isPrimitive(c1) || isPrimitive(c2)) {
        return false;
      }

      sub = c2;
      sup = c1;
    }
  }

  /**
   * True for identity or a listed target; a source with no entry returns null from the map and
   * gives false.
   */
  private static boolean isDirectWidening(TypeDescriptor2 from, TypeDescriptor2 to) {
    LinkedHashSet<TypeDescriptor2> targets;
    return from.equals(to)
        || ((targets = wideningTargets.get(from)) != null && targets.contains(to));
  }

  /**
   * Tried in order: identity, primitive widening, subtyping, boxing the source and then subtyping,
   * and unboxing the source and then widening. For example, byte to int is true, char to short is
   * false because char's targets omit short, and a primitive never reaches a boxed target through
   * the second branch.
   */
  public static boolean isAssignable(TypeDescriptor2 from, TypeDescriptor2 to) {
    if (from.equals(to)) {
      return true;
    } else if (isPrimitive(from) && isPrimitive(to)) {
      return isDirectWidening(from, to);
    } else if (isSubtype(from, to)) {
      return true;
    } else if (isPrimitive(from) && isSubtype(TypeHelper.boxType(from), to)) {
      return true;
    } else {
      return isBoxed(from)
          && isPrimitive(to)
          && isDirectWidening(TypeHelper.unboxType(from), to);
    }
  }

  /**
   * Builds constraints: the generic term of cls must meet target, a fresh variable is bound to
   * that generic term, and each type argument is bounded by its parameter's declared bounds. The
   * unifier's solution applied to the fresh variable is the result, or null when unification finds
   * no solution.
   */
  @Nullable
  public static TypeDescriptor2 resolveSupertype(Class<?> cls, TypeDescriptor2 target) {
    List constraints = new ArrayList<>();
    TypeDescriptor2 generic = TypeDescriptor2.of(cls);
    VariableTypeTerm fresh = VariableTypeTerm.fresh();

    constraints.add(new TypeConstraint(generic, target));
    constraints.add(new VariableBinding(fresh, generic));
    // Type arguments of the generic term are paired with cls's type parameters by index.
    for (int i = 0; i < cls.getTypeParameters().length; i++) {
      for (Type bound : cls.getTypeParameters()[i].getBounds()) {
        constraints.add(new TypeConstraint(
            generic.getTypeArguments()[i],
            TypeDescriptor2.ofType(bound)));
      }
    }

    Unifier u = new Unifier(UnificationContext.create());
    u.unify(constraints);
    return u.getSolution()
        .map(solution -> solution.apply(fresh))
        .orElse(null);
  }

  /**
   * The member set of one supertype, together with whether that supertype shares the package of
   * the class whose members are being gathered.
   */
  static final class ClassMembers {
    private boolean samePackage;
    final Set<ArgumentFlags> members;
    final Class<?> declaringClass;

    private ClassMembers(boolean samePackage, Set<ArgumentFlags> members, Class<?> declaringClass) {
      this.samePackage = samePackage;
      this.members = members;
      this.declaringClass = declaringClass;
    }

    /**
     * A placeholder with no members, used when there is no superclass.
     */
    public static ClassMembers empty() {
      return new ClassMembers(false, Collections.emptySet(), Object.class);
    }

    /**
     * Returns a function so it can be mapped over supertypes; each application recurses into
     * getAccessibleMembers for that supertype.
     */
    public static Function<ClassTypeTerm, ClassMembers> forPackage(Package target) {
      return (ClassTypeTerm type) -> new ClassMembers(
          (type.getRawClass().getPackage().equals(target)),
          getAccessibleMembers(type),
          type.getRawClass());
    }

    /**
     * Private members are always hidden; package-private ones show only when samePackage is set,
     * while protected and public ones always show.
     */
    final Stream<ArgumentFlags> getVisibleMembers() {
      return members.stream().filter(mem -> {
        int modifiers = mem.getModifiers();
        return !Modifier.isPrivate(modifiers) &&
            (samePackage || Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers));
      });
    }

    @Override
    public final String toString() {
      return String.format("%s (%s package): %s", declaringClass, samePackage ? "same" : "other", members);
    }
  }

  /**
   * Decides whether e1 overrides e2: same name, the same number of method type parameters, and
   * equal parameter types once e2's type parameters are renamed to e1's.
   */
  final static class OverrideCheck {
    private final boolean sameShape;
    @Nullable
    private final Substitution substitution;
    private final TypeDescriptor2[] leftArgs;
    private final TypeDescriptor2[] rightArgs;

    OverrideCheck(ArgumentFlags e1, ArgumentFlags e2) {
      leftArgs = e1.getParameterTypes();
      rightArgs = e2.getParameterTypes();

      TypeVariable[] left = e1.getExecutable().getTypeParameters();
      TypeVariable[] right = e2.getExecutable().getTypeParameters();

      sameShape = e1.getName().equals(e2.getName()) && left.length == right.length;
      if (sameShape) {
        substitution = new Substitution();
        for (int i = 0; i < left.length; i++) {
          // Maps right's i-th type parameter to left's, so <T> void m(T) and <U> void m(U) compare
          // as equal.
          substitution.put(right[i], new VariableTypeTerm(left[i]));
        }
      } else {
        substitution = null;
      }
    }

    private boolean matchesArrays(TypeDescriptor2[] left, TypeDescriptor2[] right){
      // Only called after sameShape has been confirmed, because overrides tests it first with &&,
      // so substitution is non-null here.
      return Arrays.equals(left, Arrays.stream(right).map(substitution::apply).toArray(TypeDescriptor2[]::new));
    }

    final boolean overrides() {
      return sameShape &&
          (matchesArrays(leftArgs, rightArgs)
              || matchesArrays(leftArgs, Arrays.stream(rightArgs).map(TypeTerms::eraseTypeArgs).toArray(TypeDescriptor2[]::new)));
    }
  }

  /**
   * Replaces every class term argument with the raw term; wildcards, variables and raw terms are
   * kept, and arrays are erased by component.
   */
  public static final class Erasure implements TypeVisitor<TypeDescriptor2> {
    static final Erasure INSTANCE = new Erasure();

    @Override
    public TypeDescriptor2 visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
      return wildcard;
    }

    @Override
    public TypeDescriptor2 visitVariableTypeTerm(VariableTypeTerm variable) {
      return variable;
    }

    @Override
    public TypeDescriptor2 visitRawTypeTerm(RawTypeTerm raw) {
      return raw;
    }

    @Override
    public TypeDescriptor2 visitClassTypeTerm(ClassTypeTerm classType) {
      // Map<String, Integer> becomes Map with two raw arguments; nested arguments are not visited
      // because they are replaced as a whole.
      return new ClassTypeTerm(
          classType.getRawClass(),
          IntStream.range(0, classType.getTypeArguments().length)
          .mapToObj(i -> RawTypeTerm.INSTANCE)
          .toArray(TypeDescriptor2[]::new));
    }

    @Override
    public TypeDescriptor2 visitArrayTypeTerm(ArrayTypeTerm array) {
      return new ArrayTypeTerm(array.getTypeArguments()[0].accept(this));
    }
  }

  static final class SupertypeFinder implements TypeVisitor<TypeDescriptor2> {
    private final Class<?> targetClass;

    SupertypeFinder(Class<?> target) {
      this.targetClass = target;
    }

    /**
     * Requires every argument to be a type variable. It maps each of them, by index, to a wildcard
     * built from the bounds of the raw class's matching type parameter.
     */
    private static Substitution resolveSupertypeArgs(ClassTypeTerm classType) {
      assert Arrays.stream(classType.getTypeArguments()).map(TypeDescriptor2::asTypeVariable).allMatch(Optional::isPresent)
          : "Supertype " + classType + " not in expected format";
      try {
        TypeVariable[] variables = Arrays.stream(classType.getTypeArguments())
            .map(TypeDescriptor2::asTypeVariable)
            .map(x -> x.orElseThrow(AssertionError::new))
            .toArray(TypeVariable[]::new);
        return Substitution.of(variables, Arrays.stream(classType.getRawClass().getTypeParameters())
            .map(gen -> {
              try {
                return WildcardTypeTerm.of(TypeDescriptor2.ofAll(Arrays.asList(gen.getBounds())));
              } catch (TypeException e) {
                throw new AssertionError("Can't parse bounds of " + gen, e);
              }
            })
            .toArray(TypeDescriptor2[]::new));
      } catch (TypeSubstitutionCycleException e) {
        throw new AssertionError("Cyclic substitution when building supertype", e);
      }

    }

    @Override
    public TypeDescriptor2 visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
      throw new UnsupportedOperationException("Can't find supertype for wildcard");
    }

    @Override
    public TypeDescriptor2 visitVariableTypeTerm(VariableTypeTerm variable) {
      throw new UnsupportedOperationException("Can't find supertype for type variable");
    }

    @Override
    public TypeDescriptor2 visitRawTypeTerm(RawTypeTerm raw) {
      throw new UnsupportedOperationException("Can't find supertype for raw type");
    }

    @Override
    public TypeDescriptor2 visitClassTypeTerm(ClassTypeTerm classType) {
      assert this.targetClass.isAssignableFrom(classType.getRawClass()) :
          "Can't assign " + classType.getRawClass() + " to " + targetClass;
      // Every class reaches Object, so no walk is needed.
      if (this.targetClass.equals(Object.class)) return objectType;
      /* start at the very bottom */
      ClassTypeTerm term = classType;
      // Stops when the term's class is assignable from the target; combined with the opening
      // assertion, this is the step where the term reaches the target class.
      while (!term.getRawClass().isAssignableFrom(targetClass)) {
        // Candidates are the superclass, then the interfaces in declaration order, then the
        // enclosing type; the first one that is still a subtype of the target is taken.
        Optional<ClassTypeTerm> superType =
            Stream.concat(
                Stream.concat(
                    Stream.ofNullable(term.getRawClass().getAnnotatedSuperclass()),
                    Arrays.stream(term.getRawClass().getAnnotatedInterfaces()))
                .map(type -> {
                  try {
                    return TypeDescriptor2.fromType(type.getType());
                  } catch (TypeException e) {
                    throw new AssertionError("Can't parse " + type, e);
                  }
                    }),
            Stream.ofNullable(term.getEnclosingType()))
                .filter(ClassTypeTerm.class::isInstance)
                .map(ClassTypeTerm.class::cast)
                .filter(type -> this.targetClass.isAssignableFrom(type.getRawClass()))
                .findFirst();
        // No candidate leads toward the target, so the walk cannot continue.
        if (!superType.isPresent()) {
          throw new AssertionError("Stuck on path from " + classType + " to " + targetClass + " via " + term);
        }

        /* when the term has variable arguments and the supertype's arguments are all
         * variables, bind the supertype's variables to wildcards of their bounds
         */
        if (Arrays.stream(term.getTypeArguments()).anyMatch(VariableTypeTerm.class::isInstance) &&
            Arrays.stream(superType.get().getTypeArguments()).allMatch(VariableTypeTerm.class::isInstance)) {
          term = (ClassTypeTerm) resolveSupertypeArgs(superType.get()).apply(superType.get());
        } else {
          // Otherwise a substitution built from the term's raw class and its current arguments is
          // applied to the chosen declared supertype, carrying the arguments one level up.
          term = (ClassTypeTerm) Substitutions
              .substitutionFor(term.getRawClass(), term.getTypeArguments())
              .apply(superType.get());
        }
      }
      return term;
    }

    @Override
    public TypeDescriptor2 visitArrayTypeTerm(ArrayTypeTerm array) {
      // An array target recurses on the component: String[] to Object[] visits String with
      // Object.class, which returns the Object term, so the result is an Object[] term.
      if (targetClass.isArray()) {
        return new ArrayTypeTerm(array.getTypeArguments()[0]
            .accept(new SupertypeFinder(targetClass.getComponentType())));
      } else {
        // Non-array targets are plain supertypes of arrays such as Object, Cloneable or
        // Serializable, and are returned as plain class terms.
        assert array.getOptionalRawClass().isPresent() && targetClass.isAssignableFrom(array.getOptionalRawClass().get()) :
            "Can't assign array to " + targetClass;
        assert targetClass.getTypeParameters().length == 0
            : "Arrays don't have generic supertypes";
        return TypeDescriptor2.of(targetClass);
      }
    }
  }

  /**
   * Mapping entries keyed by one of localVariables get their outermost wildcard or variable
   * resolved, and the rest are carried over. If none of localVariables is mapped, type itself is
   * returned.
   */
  public static ClassTypeTerm substituteTypeVariables(
      ClassTypeTerm type, Set<TypeVariable<?>> localVariables) {
    // Local variables that the term maps are paired with their mapped term after resolveWildcards;
    // keys come from a set, so the merge function never picks between distinct entries.
    Map<TypeVariable<?>, TypeDescriptor2> localVariablesMapping = localVariables.stream()
        .filter(t -> type.getSubstitution().getMapping().containsKey(t))
        .collect(Collectors.toMap(Function.identity(), k -> resolveWildcards(type.getSubstitution().getMapping().get(k)),
            (first, second) -> first));
    if(localVariablesMapping.size() <= 0){
      return type;
    }
    // The term of the declared raw class, whose substitution relates each class parameter to a
    // variable term.
    TypeDescriptor declared = TypeDescriptor2.of(type.getRawClass());
    assert declared instanceof ClassTypeTerm : "expected ClassTypeTerm, but " + declared;
    ClassTypeTerm generic = (ClassTypeTerm) declared;
    // Turns each variable term of the generic substitution back into its reflective variable; get
    // throws if a value is not a variable term.
    Map<TypeVariable<?>, TypeVariable<?>> reverseMapping = generic.getSubstitution().getMapping().entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, k -> k.getValue().asTypeVariable().get()));
    Substitution substitution = new Substitution();
    // Each entry of the term's own mapping is re-keyed by the generic variable, taking the
    // resolved value for local variables and the original value otherwise.
    for (Map.Entry<TypeVariable<?>, TypeDescriptor2> entry : type.getSubstitution().getMapping().entrySet()) {
      TypeVariable<?> reverse = reverseMapping.get(entry.getKey());
      if (localVariablesMapping.containsKey(entry.getKey())) {
        substitution.put(reverse, localVariablesMapping.get(entry.getKey()));
      } else {
        substitution.put(reverse, type.getSubstitution().getMapping().get(entry.getKey()));
      }
    }

    TypeDescriptor2 resolved = substitution.apply(generic);
    assert resolved instanceof ClassTypeTerm : "expected ClassTypeTerm, but " + resolved;
    return (ClassTypeTerm) resolved;
  }

  private static TypeDescriptor2 getArrayComponent(TypeDescriptor2 type) {
    return ((ArrayTypeTerm)type).getComponentType();
  }

  private static List filterList(List c, Predicate predicate) {
    return (List) c.stream()
        .filter(predicate)
        .collect(Collectors.toList());
  }

  private static ArgumentFlags getConstructorMember(ClassTypeTerm classTypeTerm, Constructor constructor) {
    return ArgumentFlags.of(constructor, classTypeTerm, Arrays.stream(constructor.getTypeParameters()).map(VariableTypeTerm::new)
        .collect(Collectors.toList()));
  }

  /**
   * Both field lookups go through the runtime type and convert its field type back into a term.
   */
  public static TypeDescriptor2 getFieldTypeByName(ClassTypeTerm classTypeTerm, String fieldName) {
    return classTypeTerm.toRuntimeType().fieldNamed(fieldName).toTypeTerm();
  }

  public static TypeDescriptor2 getFieldType(ClassTypeTerm classTypeTerm, Field parameterHolder) {
    return classTypeTerm.toRuntimeType().fieldOf(parameterHolder).toTypeTerm();
  }

}
