package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReflectionUtils2 {
  /**
   * Utility class with helpers for Java reflection.
   */
  private ReflectionUtils2() {
  }

  /**
   * Class.forName is called with initialize=false, so the class is loaded but its static
   * initializers do not run. A METHOD sort is not a class type and falls through to the
   * AssertionError.
   */
  public static Class<?> asmTypeToClass(Type type, ClassLoader classLoader) throws ClassNotFoundException {
    switch (type.getSort()) {
      case Type.VOID:
        return void.class;
      case Type.BOOLEAN:
        return boolean.class;
      case Type.CHAR:
        return char.class;
      case Type.BYTE:
        return byte.class;
      case Type.SHORT:
        return short.class;
      case Type.INT:
        return int.class;
      case Type.FLOAT:
        return float.class;
      case Type.LONG:
        return long.class;
      case Type.DOUBLE:
        return double.class;
      case Type.ARRAY:
      case Type.OBJECT:
        // For an array, getClassName would give a source form such as "java.lang.String[]", which
        // Class.forName rejects. The descriptor "[Ljava/lang/String;" with dots,
        // "[Ljava.lang.String;", is the form it accepts.
        String binaryName = type.getSort() == Type.OBJECT ? type.getClassName() : type.getDescriptor().replace('/', '.');
        return Class.forName(binaryName, false, classLoader);
      default:
        throw new AssertionError(type.getSort() + ": invalid ASM type sort");
    }
  }

  /**
   * Find the method {@code name} with the given parameters in the hierarchy of
   * {@code targetClass}, throwing a {@link RuntimeException} if it cannot be found.
   */
  @SuppressWarnings("unused")
  public static Method findMethodOrThrow(Class<?> targetClass, String name, Class<?> ... params) {
    try {
      return findMethod(targetClass, name, params);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(String.format("Cannot lookup %s.%s",
        targetClass.getCanonicalName(),
        name
      ), e);
    }
  }

  /** Map JVM access bits to an access level. */
  @SuppressWarnings("IfCanBeSwitch")
  public static AccessLevel getAccessLevel(int modifiers) {
    if (Modifier.isPublic(modifiers)) {
      return AccessLevel.PUBLIC;
    } else if (Modifier.isProtected(modifiers)) {
      return AccessLevel.PROTECTED;
    } else if (Modifier.isPrivate(modifiers)) {
      return AccessLevel.PRIVATE;
    } else {
      return AccessLevel.DEFAULT;
    }
  }

  /**
   * Compute unique signature of an Executable (Method or Constructor).
   */
  public static String getSignature(Executable executable) {
    // The result is unique per overload because the JVM descriptor includes the parameter types,
    // e.g. "com.x.Foo.bar:(I)V" or "com.x.Foo.<init>:()V".
    if (executable instanceof Method) {
      Method method = (Method) executable;
      return String.format("%s.%s:%s",
        executable.getDeclaringClass().getName(),
        method.getName(),
        Type.getMethodDescriptor(method)
      );
    }
    // The assert only runs with -ea; without it, any other Executable fails at the cast below with
    // a ClassCastException.
    assert executable instanceof Constructor : executable + " is neither method nor constructor";
    Constructor<?> constructor = (Constructor<?>) executable;
    return String.format("%s.%s:%s",
      executable.getDeclaringClass().getName(),
      "<init>",
      Type.getConstructorDescriptor(constructor)
    );
  }

  /**
   * Obtain the array class of a given element class.
   * <p>
   * The array class name is built from the element's descriptor and loaded
   * using the element's class loader.
   */
  public static Class<?> getArrayClass(Class<?> elementClass) {
    // String gives "[Ljava/lang/String;", which becomes "[Ljava.lang.String;", and int gives "[I".
    // A bootstrap class has a null loader, which Class.forName treats as the bootstrap loader.
    String arrayName = ("[" + Type.getDescriptor(elementClass)).replace('/', '.');
    try {
      return Class.forName(arrayName, false, elementClass.getClassLoader());
    } catch (ClassNotFoundException e) {
      // The element class is already loaded by this loader, so its array class is expected to
      // resolve through it.
      throw new AssertionError("Unreachable");
    }
  }

  /**
   * Safely derive the given method for target type, if declared.
   * This method ignores inherited methods.
   */
  public static Method getDeclaredMethodOrNull(Class<?> targetClass, String methodName, Class<?> ... methodParams) {
    // Only methods declared directly on targetClass are found, so a method declared only in a
    // superclass yields null.
    Method reflectedMethod = null;
    try {
      reflectedMethod = targetClass.getDeclaredMethod(methodName, methodParams);
    } catch (NoSuchMethodException ignored) {}
    return reflectedMethod;
  }

  public static boolean hasTypeParameters(Method reflectedMethod) {
    return reflectedMethod.getTypeParameters().length > 0;
  }

  public static boolean isGenericMethod(Class<?> targetClass, String methodName, Class<?> ... methodParams) {
    // The method must be declared directly on targetClass, or the null result from the lookup is
    // dereferenced.
    return hasTypeParameters(getDeclaredMethodOrNull(targetClass, methodName, methodParams));
  }

  /**
   * Returns {@code true} if field {@code f} is final.
   *
   * @param f
   *          the field to test.
   *
   * @return {@code true} if field {@code f} is final; {@code false}
   * otherwise.
   */
  public static boolean isFinal(final Field f) {
    // A null field fails fast here, before any modifier check.
    Objects.requireNonNull(f);
    return (f.getModifiers() & Modifier.FINAL) != 0;
  }

  /**
   * Returns {@code true} if field {@code f} is static.
   *
   * @param f
   *          the field to test.
   *
   * @return {@code true} if field {@code f} is static; {@code false}
   * otherwise.
   */
  public static boolean isStatic(final Field f) {
    return (f.getModifiers() & Modifier.STATIC) != 0;
  }

  /**
   * Gets the value of the static field {@code f}.
   *
   * @param f
   *          the static field that shall be read.
   *
   * @return the value of the static field {@code f}.
   *
   * @throws IllegalAccessException
   *           if the field cannot be accessed.
   */
  public static Object getStaticValue(final Field f) {
    try {
      // Needed so that private or otherwise inaccessible static fields can be read.
      f.setAccessible(true);
      // For a synthetic field, first invoke the declared no-argument method
      // of the same name, if there is one
      if (f.isSynthetic()) {
        try {
          // The no-argument method is invoked with a null receiver, so it only runs if it is
          // static. A missing method or an exception thrown inside it is ignored, and the field is
          // read anyway.
          final Method synMethod = f.getDeclaringClass().getDeclaredMethod(f.getName());
          synMethod.setAccessible(true);
          synMethod.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException ignored) {
          // Ignore
        }
      }
      // The null receiver requires a static field; for an instance field the exception is rethrown
      // unchanged below.
      return f.get(null);
    } catch (Throwable e) {
       // Checked exceptions such as IllegalAccessException reach the caller even though this
       // method does not declare them.
       throw sneakyThrow(e);
    }
  }

  public static boolean isStaticMethod(Method method) {
    return Modifier.isStatic(method.getModifiers());
  }

  /**
   * @throws RuntimeException if constructor cannot be found
   */
  public static Constructor<?> getDeclaredConstructorOrThrow(Class<?> cls, Class<?> ... args) {
    try {
      return cls.getDeclaredConstructor(args);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(String.format("Unable to find constructor: class '%s', args %s",
        cls.getName(), Arrays.asList(args)), e);
    }
  }

  public static boolean isStaticMethodCheck(Method method) {
    return Modifier.isStatic(method.getModifiers());
  }

  /** True when the method returns an instance of the very class that declares it. */
  public static boolean returnsDeclaringType(Method method) {
    return method.getReturnType().equals(method.getDeclaringClass());
  }

  /**
   * Helper method for determining whether a class is abstract
   *
   * @param targetClass
   *          The class in question
   * @return true if class is abstract
   */
  /** A class that a test's source cannot name: anonymous, local or synthetic. */
  public static boolean isUnsupportedClass(Class<?> type) {
    return type.isAnonymousClass() || type.isLocalClass() || type.isSynthetic();
  }

  public static boolean isAbstractClass(Class<?> targetClass) {
    return Modifier.isAbstract(targetClass.getModifiers());
  }

  /**
   * Load class by possibly primitive name.
   * <p>
   * Primitive names are mapped directly to their classes; any other name is
   * converted to dotted form and loaded using the given class-loader.
   */
  public static Class<?> loadClassByName(
    String typeName,
    ClassLoader classLoader
  ) {
    // Primitive names are matched exactly. Any other name may be dotted or slashed, and an array
    // descriptor such as "[Ljava/lang/String;" loads as an array class. A ClassNotFoundException
    // escapes undeclared.
    switch (typeName) {
      case "void":
        return void.class;
      case "boolean":
        return boolean.class;
      case "char":
        return char.class;
      case "byte":
        return byte.class;
      case "int":
        return int.class;
      case "short":
        return short.class;
      case "long":
        return long.class;
      case "float":
        return float.class;
      case "double":
        return double.class;
      default:
        String binaryName = ClassNames.toDottedName(typeName);
        try {
          return Class.forName(binaryName, false, classLoader);
        } catch (ClassNotFoundException e) {
          throw sneakyThrow(e);
        }
    }
  }

  public static Class<?> [] getArgumentClasses(String methodDescriptor, ClassLoader classLoader) {
    // For example, "(I[Ljava/lang/String;)V" gives [int.class, String[].class]; the return type is
    // ignored.
    Type [] argumentTypes = Type.getMethodType(methodDescriptor).getArgumentTypes();
    Class<?> [] result = new Class[argumentTypes.length];
    try {
      for (int index = 0; index != argumentTypes.length; ++index) {
        result[index] = asmTypeToClass(argumentTypes[index], classLoader);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Unable to find class '" + e.getMessage() + ";", e);
    }

    return result;
  }

  /**
   * Search for specific the field in class hierarchy.
   * <p>
   * Begin from target class and step up to parent classes.
   */
  public static Field findField(Class<?> target, String fieldName) {
    // The first declaration found while walking up the chain wins, so a subclass field shadows a
    // same-named superclass field. Interfaces are never searched.
    Class<?> targetClass = target;
    while (targetClass != null) {
      try {
        return targetClass.getDeclaredField(fieldName);
      }
      catch (NoSuchFieldException e) {
        targetClass = targetClass.getSuperclass();
      }
    }
    // NoSuchFieldException is checked but is thrown here without being declared.
    throw sneakyThrow(new NoSuchFieldException(
      String.format("Couldn't find field %s in %s", fieldName, target.getName())
    ));
  }

  /**
   * Fields of the class itself come first, then each superclass up to Object. Each reference
   * records its declaring class, so shadowed fields with the same name stay distinct.
   */
  public static List<FieldReference> getFieldRefs(Class<?> type, Predicate<Field> filter) {
    List<FieldReference> result = new ArrayList<>();
    while (type != null) {
      String className = type.getName();
      result.addAll(ReflectionUtils.getDeclaredFieldsSorted(type).stream()
        .filter(filter)
        .map(field -> new FieldReference(className, field.getName()))
        .collect(Collectors.toList())
      );
      type = type.getSuperclass();
    }
    return result;
  }

  public static List<FieldReference> getFieldRefs(List<Class<?>> types, Predicate<Field> filter) {
    // Types that share an ancestor yield the same references more than once. Sorting by toString
    // makes the result independent of input order, and distinct then keeps one copy of each.
    return types.stream()
      // get fields from ancestor classes
      .map(type -> getFieldRefs(type, filter))
      // flatten stream of collections
      .flatMap(List::stream)
      // sort and uniquify
      .sorted(Comparator.comparing(FieldReference::toString))
      .distinct()
      .collect(Collectors.toList());
  }

  private static Comparator<Field> fields = Comparator.comparing(Field::getName);

  private static Comparator<Executable> executables = (left, right) -> {
    int nameComparison = left.getName().compareTo(right.getName());
    if (nameComparison != 0) {
      return nameComparison;
    }
    return Arrays.toString(left.getParameterTypes()).compareTo(Arrays.toString(right.getParameterTypes()));
  };

  /** Find parameterized method in class hierarchy. */
  public static Method findMethod(Class<?> targetClass, String methodName, Class<?>... methodParams)
    throws NoSuchMethodException {
    // Private methods are not inherited, so one found in a superclass or interface is skipped and
    // the search continues. A class whose declared methods cannot be resolved
    // (NoClassDefFoundError) is skipped instead of aborting the lookup.
    Set<Class<?>> alreadySearched = new LinkedHashSet<>();
    for (Class<?> parentClass : TypeHierarchy.getSuperclassChain(targetClass)) {
      try {
        alreadySearched.add(parentClass);
        Method found = parentClass.getDeclaredMethod(methodName, methodParams);
        // restrict searching private method to declaring class only
        if (!Modifier.isPrivate(found.getModifiers()) || targetClass == parentClass) {
          return found;
        }
      } catch (NoSuchMethodException | NoClassDefFoundError ignored) {
      }
    }
    // We also need to look at any default methods on interfaces implemented by
    // interface types
    for (Class<?> type : getAllTypes(targetClass)) {
      // Interfaces are searched after the superclass chain, so a class implementation takes
      // precedence over an interface default method.
      if (alreadySearched.contains(type)) {
        // this type has already been searched by superclass traversal
        continue;
      }
      alreadySearched.add(type);
      try {
        Method found = type.getDeclaredMethod(methodName, methodParams);
        // restrict searching private method to declaring class only
        if (!Modifier.isPrivate(found.getModifiers()) || targetClass == type) {
          return found;
        }
      } catch (NoSuchMethodException | NoClassDefFoundError ignored) {
      }
    }
    // finally try default implementation of Object
    return Object.class.getDeclaredMethod(methodName, methodParams);
  }

  /**
   * This map captures the primitive widening conversions supported by the JVM.
   * For more details of primitive widening/narrowing conversions, please refer to
   * section 5.1.2 and 5.1.3 of the Java Language Specification(JLS).
   *
   * The order in which the widening conversions are listed is based on which widening
   * conversion is more straightforward according to JLS 5.1.2
   * e.g.
   * byte -> [short -> int -> long -> float -> double] is preferred over
   * byte -> [int, long, float, double]
   *
   * This is because the JLS lists the wider primitive types in this order
   * [short, char] -> int -> long -> float -> double
   */
  private static Map<Class<?>, List<Class<?>>> primitiveWidenings;

  static {
    // Each list starts with the nearest widening, e.g. byte goes to short before int. char and
    // short do not widen to each other, and boolean and void widen to nothing.
    Map<Class<?>, List<Class<?>>> tmpPrimWiden = new LinkedHashMap<>();
    tmpPrimWiden.put(double.class, Arrays.asList());
    tmpPrimWiden.put(float.class, Arrays.asList(double.class));
    tmpPrimWiden.put(long.class, Arrays.asList(float.class, double.class));
    tmpPrimWiden.put(int.class, Arrays.asList(long.class, float.class, double.class));
    tmpPrimWiden.put(short.class, Arrays.asList(int.class, long.class, float.class, double.class));
    tmpPrimWiden.put(char.class, Arrays.asList(int.class, long.class, float.class, double.class));
    tmpPrimWiden.put(byte.class, Arrays.asList(short.class, int.class, long.class, float.class, double.class));
    tmpPrimWiden.put(boolean.class, Arrays.asList());

    // void can't be widened to anything else
    tmpPrimWiden.put(void.class, Arrays.asList());
    // The field is assigned only after the map is complete, so every primitive, including void,
    // has an entry.
    primitiveWidenings = tmpPrimWiden;
  }

  // Returns the primitive widenings of a primitive type, the array classes of the
  // element's supertypes for an array type, or else all superclasses of the type
  private static Set<Class<?>> getDirectSupertypes(Class<?> type) {
    // For an array, the result is Object plus an array of each supertype of the component. For
    // example, String[] yields Object, Object[] and arrays of String's interfaces, and int[]
    // yields long[], float[] and double[].
    Set<Class<?>> superTypes = new LinkedHashSet<>();
    if (type.isPrimitive()) {
      // All nine primitive classes are keys in the map, so this lookup never returns null.
      superTypes.addAll(primitiveWidenings.get(type));
    } else if (type.isArray()) {
      superTypes.add(Object.class);
      for (Class<?> elemType : getAllTypes(type.getComponentType())) {
        superTypes.add(getArrayClass(elemType));
      }
    } else {
      // For an interface, getSuperclass is null, so Object is its only entry. Object itself gets
      // an empty set.
      if (type != Object.class) {
        superTypes.add(Object.class);
      }
      for (Class<?> superType = type.getSuperclass(); superType != null; superType = superType.getSuperclass()) {
        superTypes.add(superType);
      }
    }
    return superTypes;
  }

  /**
   * Only interfaces are collected: those of this type and, recursively, their superinterfaces.
   * Superclasses, their interfaces and the type itself are not included.
   */
  public static Set<Class<?>> getAllSupertypes(Class<?> type) {
    Set<Class<?>> superTypes = new LinkedHashSet<>();
    for (Class<?> superType : ReflectionUtils.getInterfacesSorted(type)) {
      superTypes.add(superType);
      superTypes.addAll(getAllSupertypes(superType));
    }
    return superTypes;
  }

  /**
   * The result never contains baseType itself. Its own interfaces come first, then each superclass
   * or widening together with its interfaces, in insertion order without duplicates.
   */
  public static Set<Class<?>> getAllTypes(Class<?> baseType) {
    Set<Class<?>> result = new LinkedHashSet<>();
    result.addAll(getAllSupertypes(baseType));
    for (Class<?> superType : getDirectSupertypes(baseType)) {
      result.add(superType);
      result.addAll(getAllSupertypes(superType));
    }
    return result;
  }

  /**
   * Return the given method and all methods it inherits or overrides.
   */
  public static Set<Method> getMethodHierarchy(Method method) {
    String name = method.getName();
    Class<?>[] params = method.getParameterTypes();
    Set<Method> methodMap = new LinkedHashSet<>();
    // Each supertype contributes at most one method, matched on name and exact parameter types. A
    // method whose erased parameter types differ, as with a generic parameter, is not collected.
    for (Class<?> base : getAllTypes(method.getDeclaringClass())) {
      try {
        methodMap.add(base.getDeclaredMethod(name, params));
      } catch (NoSuchMethodException ignored) {
      }
    }
    return methodMap;
  }

  public static Class<?> toWrapperClass(Class<?> primitive) {
    // Any non-primitive class is returned unchanged.
    switch (primitive.getName()) {
      case "void":
        return Void.class;
      case "boolean":
        return Boolean.class;
      case "char":
        return Character.class;
      case "byte":
        return Byte.class;
      case "short":
        return Short.class;
      case "int":
        return Integer.class;
      case "float":
        return Float.class;
      case "long":
        return Long.class;
      case "double":
        return Double.class;
      default:
        return primitive;
    }
  }

  public static String toWrapperDescriptor(String desc) {
    // Both the source keyword and the descriptor character are accepted, e.g. "int" and "I".
    // Anything else, including "[I", is returned unchanged.
    switch (desc) {
      case "void":
      case "V":
        return "Ljava/lang/Void;";
      case "boolean":
      case "Z":
        return "Ljava/lang/Boolean;";
      case "char":
      case "C":
        return "Ljava/lang/Character;";
      case "byte":
      case "B":
        return "Ljava/lang/Byte;";
      case "short":
      case "S":
        return "Ljava/lang/Short;";
      case "int":
      case "I":
        return "Ljava/lang/Integer;";
      case "long":
      case "J":
        return "Ljava/lang/Long;";
      case "float":
      case "F":
        return "Ljava/lang/Float;";
      case "double":
      case "D":
        return "Ljava/lang/Double;";
      default:
        return desc;
    }
  }

  public static Class<?> toPrimitiveClass(Class<?> wrapper) {
    switch (wrapper.getName()) {
      case "java.lang.Void":
        return void.class;
      case "java.lang.Boolean":
        return boolean.class;
      case "java.lang.Character":
        return char.class;
      case "java.lang.Byte":
        return byte.class;
      case "java.lang.Short":
        return short.class;
      case "java.lang.Integer":
        return int.class;
      case "java.lang.Float":
        return float.class;
      case "java.lang.Long":
        return long.class;
      case "java.lang.Double":
        return double.class;
      default:
        return wrapper;
    }
  }

  /**
   * Despite the parameter name, a dotted wrapper class name is expected, e.g. "java.lang.Integer"
   * gives "int". Any other input is returned unchanged.
   */
  public static String toPrimitiveName(String descriptor) {
    switch (descriptor) {
      case "java.lang.Void":
        return "void";
      case "java.lang.Boolean":
        return "boolean";
      case "java.lang.Character":
        return "char";
      case "java.lang.Byte":
        return "byte";
      case "java.lang.Short":
        return "short";
      case "java.lang.Integer":
        return "int";
      case "java.lang.Long":
        return "long";
      case "java.lang.Float":
        return "float";
      case "java.lang.Double":
        return "double";
      default:
        return descriptor;
    }
  }

  public static Collection<Class<?>> removeSupertypes(Collection<Class<?>> types) {
    // This removes every element that is a supertype of another element, e.g. {Integer, Number,
    // Object} gives {Integer}. getAllTypes excludes the type itself, so no element removes itself.
    // Duplicates collapse, and first-seen order is kept.
    Set<Class<?>> result = new LinkedHashSet<>(types);
    Set<Class<?>> all = new LinkedHashSet<>();
    for (Class<?> type : types) {
      all.addAll(getAllTypes(type));
    }
    result.removeAll(all);
    return result;
  }

  /**
   * Takes a list of classes and returns those none of whose supertypes is in the list.
   *
   * @param classes List of classes.
   * @return Subset of it, containing the classes without a supertype in the list.
   */
  public static Collection<Class<?>> getLeafTypes(Collection<Class<?>> classes) {
    // Unlike removeSupertypes, this keeps the most general types: {Integer, Number} gives
    // {Number}, because Number is among Integer's supertypes.
    Predicate<Class<?>> isLeaf = c ->
      // kept when its set of supertypes has no overlap with given classes
      Collections.disjoint(ReflectionUtils2.getAllTypes(c), classes);

    return classes.stream()
      .filter(isLeaf)
      .collect(CollectorUtils.toSet());
  }

  public static Set<String> getQualifiedClassNames(final List<ClassName> annotationName) {
    return annotationName.stream()
      .map(ClassName::getQualifiedClassName)
      .collect(CollectorUtils.toSet());
  }

  public static boolean hasAnyAnnotation(Class<?> targetClass, final List<ClassName> annotationNames) {
    // The names are computed once, rather than once per annotation inspected.
    final Set<String> qualifiedNames = getQualifiedClassNames(annotationNames);
    return ReflectionUtils.anyAnnotationMatches(targetClass,
      annotation -> qualifiedNames.contains(annotation.annotationType().getName()));
  }

  public static boolean hasAnnotation(Class<?> targetClass, final ClassName annotationName) {
    return hasAnyAnnotation(targetClass, Collections.singletonList(annotationName));
  }

  public static boolean hasAnyAnnotation(final Executable executable, final List<ClassName> annotationNames) {
    // The receiver of the bound method reference is evaluated once, when the stream pipeline is
    // built, not once per annotation.
    return Arrays.stream(executable.getAnnotations())
      .map(Annotation::annotationType)
      .map(Class::getName)
      .anyMatch(getQualifiedClassNames(annotationNames)::contains);
  }

  public static Optional<Annotation> findAnnotation(final Annotation[] annotations, final ClassName annotationName) {
    return Stream.of(annotations)
      .filter(annotation -> annotationName.getQualifiedClassName().equals(annotation.annotationType().getName()))
      .findFirst();
  }

  /**
   * Determines whether a method signature looks like a builder class' method.
   * <p>
   * The method must be named {@code build}, must not return {@code void}, and its
   * return type must not be a {@code java} or {@code javax} type.
   *
   * @param methodSignature Method signature to examine.
   * @return true if the signature looks like a builder method.
   */
  public static boolean isBuilderMethod(MethodSignature methodSignature) {
    // The return type is read from the descriptor, e.g. "()Lcom/x/Foo;" passes and
    // "()Ljava/lang/String;" does not. An array return type has an internal name starting with
    // '[', so it never matches the JDK prefix.
    return methodSignature.methodName.equals("build")
      && !Type.getReturnType(methodSignature.descriptor).getClassName().equals("void")
      && !Type.getReturnType(methodSignature.descriptor).getInternalName().matches("javax?/.*");
  }

  public static boolean hasInstanceMembers(Class<?> target) {
    // Object's own members are never counted. Object itself returns false at once. For an
    // interface without instance members, getSuperclass returns null and the next check
    // dereferences it.
    while (!target.equals(Object.class)) {
      final boolean hasInstanceFields = ReflectionUtils.anyDeclaredFieldMatches(target,
        field -> !Modifier.isStatic(field.getModifiers()));

      final boolean hasInstanceMethod = ReflectionUtils.anyDeclaredMethodMatches(target,
        method -> !Modifier.isStatic(method.getModifiers()));

      if (hasInstanceFields || hasInstanceMethod) {
        return true;
      }
      target = target.getSuperclass();
    }

    return false;
  }

  public enum AccessLevel {
    PUBLIC, PROTECTED, PRIVATE, DEFAULT;
  }

  // Rethrows any throwable without the compiler requiring it to be declared
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At call sites T is inferred as RuntimeException, and the cast is erased at runtime, so a
    // checked exception propagates undeclared. The return type lets callers write "throw
    // sneakyThrow(e)" so that the branch is seen to end.
    throw (T) thrown;
  }
}
