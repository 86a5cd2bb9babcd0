package com.zalviren.tir.typeresolve;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.engine.TypeInfo;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.AssignableConstraint;
import com.zalviren.tir.types.unification.ClassLoaderLookup;
import com.zalviren.tir.types.unification.EqualityConstraint;
import com.zalviren.tir.types.unification.UnificationContext;
import com.zalviren.tir.types.unification.Unifier;
import com.zalviren.tir.types.unification.InferenceVariable;
import com.zalviren.tir.types.unification.term.AnyTypeTerm;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.Substitution;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Allows finding types and members based on name and descriptor
 */
public class ClassResolver {

  private static final Logger log = LogSupport.getLogger(ClassResolver.class);

  private final ClassLoader classLoader;
  private final String basePackage;
  @Nullable private final ClassInfoIndex nameIndex;

  /**
   * Create a new ClassResolver, which allows selecting members
   *
   * @param basePackage Package of the class under test
   * @param classLoader The loader that loaded the class under test
   * @param nameIndex An optional index of all names in the classpath
   */
  public ClassResolver(
      String basePackage, ClassLoader classLoader, @Nullable ClassInfoIndex nameIndex) {
    this.basePackage = basePackage;
    this.classLoader = classLoader;
    this.nameIndex = nameIndex;
    // This runs on every construction, with the same arguments as the fields.
    ResolverSetup.initialize(basePackage, classLoader, nameIndex);
  }

  /**
   * Resolves a constructor or method of the given declaring type, instantiating its type
   * parameters.
   *
   * @param declaringType Type of the declaring class. This is the type in which to query for the
   *     executable
   * @param executable The reflective representation of a constructor or method
   * @param parameterTypes The argument types, if known
   * @return The executable with all type parameters instantiated
   */
  public final ArgumentFlags resolveExecutable(
      TypeDescriptor2 declaringType,
      Executable executable,
      TypeDescriptor2... parameterTypes) {
    assert declaringType instanceof ClassTypeTerm : "Declaring type should be a ClassTypeTerm";
    ClassTypeTerm declaringClass = (ClassTypeTerm) declaringType;
    // Resolve the types for the constructor/method

    Objects.requireNonNull(declaringClass, "need a class type to resolve executable");
    Objects.requireNonNull(executable, "need an executable to resolve");
    // An empty parameterTypes means the argument types are unknown; otherwise there must be one
    // per parameter.
    assert parameterTypes.length <= 0
            || executable.getParameterCount() == parameterTypes.length
        : "Parameter count must equal number of argument types. Expecting "
            + executable.getParameterCount()
            + " but found "
            + parameterTypes.length
            + ": "
            + executable;

    // Handle the simple case first: executable without any type parameters
    if (executable.getTypeParameters().length == 0) {
      // Collect the class type variables used directly as parameter types
      List<TypeVariable<?>> ownVariables =
          Arrays.stream(executable.getParameters())
              .map(Parameter::getAnnotatedType)
              .map(AnnotatedType::getType)
              .filter(TypeVariable.class::isInstance)
              .map(type -> (TypeVariable<?>) type)
              .filter(declaringClass.getSubstitution().getMapping().keySet()::contains)
              .distinct()
              .collect(Collectors.toList());
      // Only class variables that appear as a whole parameter type, like K in put(K), are passed
      // on, not ones nested inside one, like List<K>. They must also be bound by the declaring
      // class's substitution, and the result has no type arguments.
      return ArgumentFlags.of(
              executable,
              TypeTerms.substituteTypeVariables(
                  declaringClass, new LinkedHashSet<>(ownVariables)),
              new TypeDescriptor2[0])
          .freeze();
    }

    // The declaring term is viewed as the class that declares the executable, so an inherited
    // method sees that class's variable bindings. If that view is not a class term, the
    // substitution is empty and every variable goes to the fallback.
    Substitution subst =
        TypeTerms.asSupertype(declaringClass, executable.getDeclaringClass())
            .filter(ClassTypeTerm.class::isInstance)
            .map(ClassTypeTerm.class::cast)
            .map(ClassTypeTerm::getSubstitution)
            .orElse(new Substitution());

    // Variables bound by the declaring type come from its substitution, the rest from the default
    // resolver
    TypeDescriptor2[] solved =
        resolveTypeParameters(
            new TypeResolver() {
              private final TypeResolver fallback = new DefaultTypeResolver(this);

              @Override
              public final Bound resolveVariable(TypeVariable<?> variable, Set<Type> visited) {
                // Bindings from the declaring type take precedence over the fallback.
                if (subst.getMapping().containsKey(variable)) {
                  return ((TypeDescriptor2) subst.getMapping().get(variable)).toRuntimeType();
                }
                return fallback.resolveVariable(variable, visited);
              }
            },
            executable,
            parameterTypes);

    return new ArgumentFlags(executable, declaringClass, Arrays.asList(solved)).freeze();
  }

  /**
   * For executables returning a Map, a first type argument equal to objectType is replaced by
   * stringType. For example, [Object, Integer] becomes [String, Integer]. In every other case the
   * signature is returned unchanged.
   */
  public static ArgumentFlags normalizeMapArgs(ArgumentFlags signature) {
    // For executables returning a Map, replace an objectType first type argument by stringType
    if (signature.getReturnType().getOptionalRawClass()
        .filter(Map.class::isAssignableFrom).isPresent()) {
      List<TypeDescriptor2> normalizedArgs = new ArrayList<>(signature.getTypeArguments());
      if (normalizedArgs.size() > 0
          && Objects.equals(normalizedArgs.get(0), TypeTerms.objectType)) {
        normalizedArgs.set(0, TypeTerms.stringType);
        return new ArgumentFlags(
                signature.getExecutable(), signature.getDeclaringType(), normalizedArgs)
            .freeze();
      }
    }
    return signature;
  }

  /**
   * Resolve a member based on a name and descriptor.
   *
   * @param declaringType The type to select the member from
   * @param selector The name and descriptor of the member
   * @param argumentTypes The types of arguments
   * @return The resolved executable
   */
  public final ArgumentFlags resolveMember(
      TypeDescriptor2 declaringType,
      NameAndDescriptor selector,
      TypeDescriptor2... argumentTypes) {
    assert declaringType instanceof ClassTypeTerm
        : "Expected declaring type of executable to be a class, got " + declaringType;

    // Parameter classes are loaded through this resolver's class loader.
    Class<?>[] parameterClasses =
        ReflectionUtils2.getArgumentClasses(selector.descriptor, classLoader);
    Executable executable;

    final String constructorName = "<init>";
    // <init> is the JVM name of a constructor; any other name is looked up as a method.
    if (selector.name.equals(constructorName)) {
      final ClassTypeTerm declaringClass = (ClassTypeTerm) declaringType;
      executable =
          ReflectionUtils2.getDeclaredConstructorOrThrow(
              declaringClass.getRawClass(), parameterClasses);
    } else {
      executable =
          ReflectionUtils2.findMethodOrThrow(
              ((ClassTypeTerm) declaringType).getRawClass(),
              selector.name,
              parameterClasses);
    }

    return resolveExecutable(declaringType, executable, argumentTypes);
  }

  /**
   * Resolves a generic method by inferring its type parameters from lists of arguments.
   *
   * <p>Each argument list is turned into argument types and the method is resolved against each of
   * them. If exactly one distinct result comes out, it is returned; otherwise the method is resolved
   * without argument types.
   *
   * @param instance The declaring type of the method
   * @param executable The method to resolve
   * @param argumentTypes Lists of argument values, where a {@link Class} stands for a class literal
   * @return The resolved method
   */
  public final ArgumentFlags resolveOverloaded(
      TypeDescriptor2 instance, Method executable, List<List<Object>> argumentTypes) {
    boolean thisHasTypeArguments =
        executable.getTypeParameters().length != 0;

    // A method without type parameters, or with no argument lists, has nothing to infer.
    if (!thisHasTypeArguments || argumentTypes.isEmpty()) {
      return resolveExecutable(instance, executable);
    }

    var the_terms =
        argumentTypes.stream()
            .map(
                args -> {
                  Type[] parameterTypes = executable.getGenericParameterTypes();

                  assert parameterTypes.length == args.size()
                      : "Argument count must equal count of declared parameters";
                  var prams = new ArrayList<TypeDescriptor2>();
                  for (int pram_no = 0; pram_no < args.size(); pram_no++) {
                    var pram_type = parameterTypes[pram_no];
                    var pram_value = args.get(pram_no);

                    // Rules per argument:
                    Optional<TypeDescriptor2> t =
                        pram_value == null
                            ? (pram_type instanceof Class<?>
                                ? tryResolveClass((Class<?>) pram_type)
                                : Optional.empty())
                            : (pram_value instanceof Class<?>
                                ? Optional.ofNullable(
                                        (Class<?>) pram_value)
                                    .filter(
                                        pram_class ->
                                            !pram_class.isPrimitive())
                                    .flatMap(
                                        pram_class ->
                                            pram_class.isArray()
                                                ? Optional.of(
                                                    new ClassTypeTerm(
                                                        Class.class,
                                                        new ArrayTypeTerm(
                                                            TypeDescriptor2.of(
                                                                pram_class
                                                                    .getComponentType()))))
                                                : Optional.of(
                                                    new ClassTypeTerm(
                                                        Class.class,
                                                        resolveType((Class<?>) pram_value))))
                                : tryResolveClass(pram_value.getClass()));

                    t.ifPresent(prams::add);
                  }
                  // If any argument gave no type, the whole list is dropped rather than inferring
                  // from part of it.
                  if (args.size() != prams.size()) {
                    return Optional.<List<TypeDescriptor2>>empty();
                  }
                  return Optional.of(prams);
                })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(CollectorUtils.toSet());

    var infered =
        the_terms
            .stream().map(prams -> prams.toArray(new TypeDescriptor2[0])).collect(Collectors.toList());

    Set<ArgumentFlags> resolved =
        infered.stream()
            .map(prams -> resolveExecutable(instance, executable, prams))
            .collect(CollectorUtils.toSet());

    // With no result, or with several differing results, no choice is made and the method is
    // resolved without argument types.
    if (resolved.size() == 0) {
      return resolveExecutable(instance, executable);
    } else if (resolved.size() == 1) {
      return resolved.iterator().next();
    } else {
      return resolveExecutable(instance, executable);
    }
  }

  /**
   * Generic classes give no type here, since their arguments cannot be told from the class alone.
   */
  private Optional<TypeDescriptor2> tryResolveClass(Class<?> cls) {
    if (cls.isArray()) {
      return Optional.of(new ArrayTypeTerm(TypeDescriptor2.of(cls.getComponentType())));
    } else if (cls.getTypeParameters().length == 0) {
      return Optional.of(resolveType(cls));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Infers the type arguments of a generic executable from the types of its arguments.
   *
   * @param executable The executable
   * @param parameterTypes The types of arguments to the executable; entries may be null
   * @return The inferred type arguments, each null if it could not be inferred, or empty if the
   *     constraints could not be solved
   */
  private Optional<TypeDescriptor2[]> solveTypeParameters(
      Executable executable, TypeDescriptor2... parameterTypes) {
    Type[] paramTypes = executable.getGenericParameterTypes();

    assert parameterTypes.length == paramTypes.length
        : "number of argument and parameters should match";

    // Unify constraints so we can try to solve
    List<AssignableConstraint> constraints = new ArrayList<>();
    for (int index = 0; index < parameterTypes.length; index++) {
      // Unknown argument types add no constraint, so the variables they would fix may stay
      // unsolved.
      if (parameterTypes[index] == null) {
        continue;
      }
      TypeDescriptor2 concrete_type = parameterTypes[index];
      constraints.add(
          new AssignableConstraint(concrete_type, TypeDescriptor2.fromType(paramTypes[index])));
    }
    Unifier unifier = nameIndex == null
        ? new Unifier(UnificationContext.create())
        : new Unifier(nameIndex, classLoader);
    unifier.add(constraints);

    Optional<Substitution> solved = unifier.solve();
    // If the constraints conflict, the caller resolves every type parameter through its resolver.
    if (solved.isEmpty()) {
      return Optional.empty();
    }

    TypeVariable<?>[] vars = executable.getTypeParameters();
    TypeDescriptor2[] results = new TypeDescriptor2[vars.length];
    for (int index = 0; index < vars.length; index++) {
      TypeDescriptor2 result =
          solved
              .get()
              .apply(TypeDescriptor2.ofType(vars[index]))
              .sealTerm();

      // Box primitive results
      results[index] = result == null ? null : TypeTerms.boxPrimitive(result);
    }

    return Optional.of(results);
  }

  /**
   * Resolves a java {@code Class} node to a ClassTypeTerm, choosing type arguments for its type
   * parameters.
   *
   * @param clazz A java class, neither primitive nor an array
   * @return The resolved class type
   */
  public ClassTypeTerm resolveType(Class<?> clazz) {
    assert !clazz.isPrimitive() : "Can't select type arguments for primitives";
    assert !clazz.isArray() : "Can't select type arguments for arrays";

    final ClassTypeTerm parentClass;
    Class<?> enclosingClass = ReflectionUtils.getEnclosingClassOrDiagnose(clazz);

    // Inner and anonymous classes get their enclosing class as owner; top-level and static nested
    // classes get none.
    if (enclosingClass != null && (!Modifier.isStatic(clazz.getModifiers()) || clazz.isAnonymousClass())) {
      parentClass = resolveType(enclosingClass);
    } else {
      parentClass = null;
    }

    TypeVariable<?>[] vars = clazz.getTypeParameters();
    if (vars.length == 0) {
      return ClassTypeTerm.create(clazz, parentClass, new TypeDescriptor2[0]).seal();
    } else {
      // Implementations of named types are searched for in clazz's own package.
      Unifier unifier =
          new Unifier(
              typeName ->
                  findImplementations(typeName, clazz.getPackage().getName())
                      .map(Class::getName)
                      .flatMap(ClassLoaderLookup.lookupIn(classLoader)));
      InferenceVariable<?> unknown = new InferenceVariable<>();
      // A fresh variable is made equal to clazz, so the solution holds one instantiation of clazz
      // with its arguments chosen.
      unifier.add(
          new EqualityConstraint(
              new VariableTypeTerm(unknown), TypeDescriptor2.of(clazz, false)));
      Optional<Substitution> solved = unifier.solve();
      if (solved.isPresent()) {
        ClassTypeTerm result = (ClassTypeTerm) solved.get().getMapping().get(unknown);
        return TypeTerms.resolveClosedType(result).seal();
      } else {
        // When no instantiation is found, each type parameter is resolved from its declaration
        // instead.
        TypeDescriptor2[] args = resolveTypeParameters(new DefaultTypeResolver(), clazz);

        return ClassTypeTerm.create(clazz, parentClass, args).seal();
      }
    }
  }

  private Stream<Class<?>> findImplementations(String typeName, String pkg) {
    if (nameIndex == null) {
      return Stream.empty();
    }
    Set<String> names = nameIndex.findAssignable(typeName, pkg).stream()
        .map(info -> info.name).collect(Collectors.toSet());
    List<Class<?>> ret = new ArrayList<>();
    for (String name : names) {
      try {
        ret.add(classLoader.loadClass(name));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return ret.stream();
  }

  private TypeDescriptor2[] resolveTypeParameters(
      TypeResolver ctx, GenericDeclaration generic, TypeDescriptor2... arguments) {
    TypeVariable<?>[] typeParameters = generic.getTypeParameters();
    TypeDescriptor2[] result = new TypeDescriptor2[typeParameters.length];

    assert typeParameters.length > 0 : "Generic declarations need at least one type parameter";
    Objects.requireNonNull(ctx, "Need a context to resolve type parameters");

    Optional<TypeDescriptor2[]> solved = Optional.empty();
    // Argument types are only meaningful for executables; classes are always resolved through ctx.
    boolean applyToTheseArguments = arguments.length > 0;
    if (applyToTheseArguments) {
      assert generic instanceof Executable
          : "Expected to instantiate an Executable, since argument types were given";

      solved = solveTypeParameters((Executable) generic, arguments);
    }

    // Prefer inferred type arguments, fall back to the resolver
    for (int index = 0; index < result.length; index++) {
      // Inferred arguments win per index; only the ones left null go through the resolver.
      if (solved.isPresent() && ((TypeDescriptor2[]) solved.get())[index] != null) {
        result[index] = ((TypeDescriptor2[]) solved.get())[index].sealTerm();
      } else {
        result[index] = ctx.resolve(typeParameters[index]).toTypeTerm().sealTerm();
      }
    }
    return result;
  }

  private Class<?> loadClassOrThrow(String clazz_name, boolean initialize) {
    try {
      return Class.forName(clazz_name, false, classLoader);
    } catch (TypeNotPresentException | LinkageError | ClassNotFoundException e) {
      // Loading failures are rethrown with a diagnosis that includes the sandbox's recorded
      // violations.
      throw new BaseException(
          LimitationExceptionUtil.diagnoseClassLoadingException(
              e, UserCodeSecurityManager.INSTANCE.getViolations()));
    }
  }

  /**
   * Lists candidate types for instantiating a generic class type.
   *
   * @param classTypeTerm A generic class type
   * @return Candidate subtypes, with type arguments solved against {@code classTypeTerm}
   */
  public final Stream<TypeDescriptor2> concreteSubtypes(ClassTypeTerm classTypeTerm) {
    // The loop repeats when the argument of Comparable must itself be instantiated.
    while (true) {
      assert !TypeTerms.isArrayType(classTypeTerm) : "Can't instantiate array subclass";
      assert !TypeTerms.isPrimitive(classTypeTerm) : "Can't instantiate primitive subclass";
      assert TypeTerms.isAnonymousOrLocal(classTypeTerm) : "Need a generic class to instantiate";
      TypeDescriptor2[] classtypeArguments = classTypeTerm.getTypeArguments();
      Class<?> rawClass = classTypeTerm.getRawClass();
      if (rawClass.equals(Comparable.class)) {
        // For Comparable, instantiate its type argument
        if (TypeTerms.isAnonymousOrLocal(classTypeTerm)) {
          TypeDescriptor2 fromargument = classtypeArguments[0];
          if (TypeTerms.isInterfaceOrAbstract(fromargument)) {
            if (TypeTerms.isAnonymousOrLocal(fromargument)) {
              classTypeTerm = (ClassTypeTerm) fromargument;
              continue;
            }
            throw new BaseException(
                new UnexpectedMessage(
                    "Can't instantiate interface "
                        + fromargument
                        + " nested inside Comparable"));
          }
          return Stream.of(fromargument);
        }
        // Comparable terms that fail that check are instantiated as String.
        return Stream.of(TypeTerms.stringType);
      } else {

        // A known default implementation takes precedence over searching the index, and the
        // requested type arguments are passed to it unchanged.
        Optional<String> helper = DefaultImplementations.find(rawClass.getName());
        if (helper.isPresent()) {
          Class<?> found = loadClassOrThrow(helper.get(), false);
          return Stream.of(new ClassTypeTerm(found, classtypeArguments));
        }

        final ClassTypeTerm requested = classTypeTerm;
        if (nameIndex == null) {
          return Stream.empty();
        }
        return nameIndex.findAssignable(rawClass.getName(), basePackage).stream()
            .map(
                (TypeInfo info) -> {
                  try {
                    // Classes that cannot be instrumented are never offered as candidates.
                    if (!ReflectionUtils.isInstrumentable(info.name)) {
                      return null;
                    }
                    // Passing false loads the subtype without running its static initializers.
                    Class<?> subtype = Class.forName(info.name, false, classLoader);
                    TypeDescriptor2 solved =
                        TypeTerms.resolveSupertype(
                            subtype, requested);
                    // A null result means the subtype cannot be related to the requested type.
                    if (solved == null) {
                      return null;
                    }
                    // A candidate whose arguments are left unconstrained is dropped.
                    if (TypeTerms.isAnonymousOrLocal(solved)
                        && Arrays.asList(solved.getTypeArguments())
                            .contains(AnyTypeTerm.INSTANCE)) {
                      return null;
                    }
                    return solved;
                  } catch (ClassNotFoundException
                      | NoClassDefFoundError
                      | ExceptionInInitializerError
                      | TypeNotPresentException
                      | ForbiddenByPolicyException e) {
                    // Skip subtypes that fail class loading
                    return null;
                  } catch (IllegalArgumentException e) {
                    // Skip subtypes that can't be related to the requested type
                    return null;
                  }
                })
            .filter(Objects::nonNull);
      }
    }
  }
}
