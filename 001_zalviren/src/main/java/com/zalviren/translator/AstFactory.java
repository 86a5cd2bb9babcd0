package com.zalviren.translator;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.WildcardType;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ClassUtils;

/** Helper methods that build JDT AST nodes for TIR types. */
public class AstFactory {

  private final AST ast;
  private final TypeNameBuilder nameBuilder;
  private final AstNodeFactory nodeFactory;
  /**
   * This holds the negation of the desired assertion status. The "!assertionsDisabled" guards below
   * therefore run their checks only when assertions are enabled for this class.
   */
  private static boolean assertionsDisabled = !AstFactory.class.desiredAssertionStatus();

  public AstFactory(AST ast, TypeNameBuilder nameBuilder, AstNodeFactory nodeFactory) {
    this.ast = ast;
    this.nameBuilder = nameBuilder;
    this.nodeFactory = nodeFactory;
  }

  /** Helper method for field declaration in test, populate with type, name and PRIVATE */
  public final FieldDeclaration createField(TypeDescriptor2 type, String name) {
    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(ast.newSimpleName(name));

    FieldDeclaration field = ast.newFieldDeclaration(fragment);
    field.setType(toTypeWithStyle(type, TypeStyle.USE_FULL_GENERIC_TYPE));
    field.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));

    return field;
  }

  /**
   * Call *createField* method and put a marker annotation of the given class in front of the
   * field's modifiers.
   */
  public final FieldDeclaration createAnnotatedField(
      TypeDescriptor2 type, String name, ClassName export) {
    FieldDeclaration field = createField(type, name);
    ASTNode annotation = nameBuilder.markerAnnotation(export);
    // Index 0 puts the annotation ahead of the private modifier.
    field.modifiers().add(0, annotation);
    return field;
  }

  public enum TypeStyle {
    USE_FULL_GENERIC_TYPE, // SimpleType or ParameterizedType
    USE_DIAMOND_OPERATOR, // ParameterizedType
    USE_RAW_TYPE, // SimpleType
  }

  /**
   * Helper method to translate the TypeDescriptor2 class to SimpleType where there are no generics
   * and ParameterizedType where there are. If the type in question is a primitive e.g. boolean, the
   * primitive type is returned.
   *
   * @param descriptor - the type descriptor
   * @param style - how type arguments are rendered
   * @return - JDT Type
   */
  public final Type toTypeWithStyle(TypeDescriptor2 descriptor, TypeStyle style) {
    // Primitives return directly. Arrays recurse on the element type with the full depth, so
    // int[][] becomes element int at depth 2.
    if (TypeTerms.isPrimitive(descriptor)) {
      return ast.newPrimitiveType(PrimitiveType.toCode(descriptor.toString()));
    }

    if (TypeTerms.isArrayType(descriptor)) {
      return ast.newArrayType(
          toTypeWithStyle(TypeTerms.getElementType(descriptor), style),
          TypeTerms.getArrayDepth(descriptor).intValue());
    }

    Type newType;
    // An inner class is rendered qualified by its enclosing type, which is converted recursively
    // with the same style.
    if (TypeTerms.isInnerClass(descriptor)) {
      Type enclosingType = toTypeWithStyle(TypeTerms.getEnclosingType(descriptor), style);
      String typeName = TypeTerms.getTypeName(descriptor);
      newType = ast.newQualifiedType(enclosingType, ast.newSimpleName(typeName));
    } else {
      newType =
          ast.newSimpleType(
              nameBuilder.typeName(TypeTerms.getClassTerm(descriptor).getRawClass()));
    }

    // The raw style never adds a type-argument wrapper. The diamond style adds the wrapper but
    // leaves it empty, giving "Foo<>".
    if (descriptor.isParameterized() && style != TypeStyle.USE_RAW_TYPE) {
      ParameterizedType parameterizedType = ast.newParameterizedType(newType);
      if (style == TypeStyle.USE_FULL_GENERIC_TYPE) {
        for (TypeDescriptor2 typeArgument :  descriptor.getTypeArguments()) {
          if (TypeTerms.isPrimitive(typeArgument)) {
            // Java type arguments must be reference types, so a primitive one is an error.
            throw new RuntimeException("Type arguments must not be primitives");
          } else {
            parameterizedType.typeArguments().add(toFullType(typeArgument));
          }
        }
      }
      newType = parameterizedType;
    }

    if (descriptor instanceof WildcardTypeTerm) {
      WildcardType wildType = ast.newWildcardType();
      // setBound's second argument is true for an upper bound. For example, "? super Integer" has
      // a lower bound and "? extends Number" an upper one.
      if (!((WildcardTypeTerm) descriptor).getBounds().isEmpty()
          || !TypeTerms.getClassName(descriptor).equals(Object.class.getName())) {
        // `<? extends Object>` means the same as `<?>`, so it gets no bound.
        wildType.setBound(newType, ((WildcardTypeTerm) descriptor).getBounds().isEmpty());
      }
      newType = wildType;
    }

    return newType;
  }

  public Type toFullType(TypeDescriptor2 descriptor) {
    return toTypeWithStyle(descriptor, TypeStyle.USE_FULL_GENERIC_TYPE);
  }

  /**
   * Helper method to translate {@link TypeDescriptor2} to {@link TypeLiteral}
   *
   * @param descriptor - the type descriptor
   * @return - JDT Type literal
   */
  public final TypeLiteral toTypeLiteral(TypeDescriptor2 descriptor, boolean useRawTypes) {
    TypeLiteral typeLiteral = ast.newTypeLiteral();
    typeLiteral.setType(
        toTypeWithStyle(
            descriptor, useRawTypes ? TypeStyle.USE_RAW_TYPE : TypeStyle.USE_FULL_GENERIC_TYPE));
    return typeLiteral;
  }

  /**
   * Helper method to create an array creation expression, initialises an array of the parsed type
   * with the correct depth (number of square brackets)
   */
  public final ArrayCreation createArray(TypeDescriptor2 type) {
    // Java forbids generic array creation, so the element type is always raw.
    Type elementType =
        toTypeWithStyle(TypeTerms.getElementType(type), TypeStyle.USE_RAW_TYPE);

    ArrayType arrayType =
        ast.newArrayType(elementType, TypeTerms.getArrayDepth(type).intValue());
    ArrayCreation arrayCreation = ast.newArrayCreation();
    arrayCreation.setType(arrayType);
    return arrayCreation;
  }

  /**
   * Check if calling *flags* with parameters *args* would lead to a valid call in the Java type
   * system.
   *
   * <p>Valid means that all parameter types must be assignable from arguments given, and that a
   * null argument is not passed to a primitive parameter.
   *
   * @param flags The callee whose formal parameters are checked
   * @param args The argument types to pass to *flags*, null for a null argument
   * @return True if this call would be type-valid in a Java compiler.
   */
  private static boolean argsMatch(ArgumentFlags flags, TypeDescriptor2[] args) {
    // formalTypes must have at least args.length entries. Arguments are checked position by
    // position.
    TypeDescriptor2[] formalTypes = flags.getParameterTypes();
    for (int i = 0; i < args.length; i++) {
      TypeDescriptor2 actualType = args[i];
      TypeDescriptor2 formalType = formalTypes[i];
      if (actualType != null) {
        if (!TypeTerms.isAssignable(actualType, formalType)) {
          return false;
        }
      } else {
        // A null argument fits any reference parameter but never a primitive one.
        if (TypeTerms.isPrimitive(formalType)) {
          return false;
        }
      }
    }
    return true;
  }

  private static String joinObjects(Object[] args) {
    return Arrays.asList(args).stream().map(Objects::toString).collect(Collectors.joining());
  }

  /**
   * Walks up from {@code superType} through its superclasses (and through its interfaces if
   * {@code subType} or {@code via} is an interface) and returns whether {@code subType} is reached
   * without passing {@code via}.
   */
  private static boolean isAssignableVia(Class<?> superType, Class<?> subType, Class<?> via) {
    // Returns false on reaching via first, or on running out of superclasses (null after Object,
    // or straight away for an interface). From FileInputStream, Object is reached only through
    // InputStream, so with via InputStream the result is false.
    while (!superType.equals(subType)) {
      if (superType.equals(via)) {
        return false;
      }
      // Interfaces are searched only when the target or the via type is an interface, and always
      // before the superclass.
      if (subType.isInterface() || via.isInterface()) {
        for (Class<?> iface : ReflectionUtils.getInterfacesSorted(superType)) {
          if (isAssignableVia(iface, subType, via)) {
            return true;
          }
        }
      }
      Class<?> nextClass = superType.getSuperclass();
      if (nextClass == null) {
        return false;
      }
      superType = nextClass;
    }
    return true;
  }

  /**
   * Returns whether an argument of {@code argType} is passed to {@code paramType} without needing
   * a cast to tell it apart from an overload taking {@code otherParamType}. A null argument type
   * always returns false.
   *
   * @param argType Unerased type of argument
   * @param paramType Unerased type of parameter
   * @param otherParamType Unerased type of the other overload's parameter
   * @return True if no cast is needed
   */
  private static boolean isApplicable(
      TypeDescriptor2 argType, TypeDescriptor2 paramType, TypeDescriptor2 otherParamType) {
    // Arrays are unwrapped one level per pass, so argument, parameter and other parameter are
    // compared component by component.
    while (true) {
      if (argType == null) {
        return false;
      }
      if (argType.equals(paramType)) {
        return true;
      }
      // If the other parameter is a reference type, only a primitive argument can skip the cast.
      // If both parameters are primitive, no cast is needed when the chosen one widens to the
      // other. For int versus long that is true, and for long versus int it is false.
      if (TypeTerms.isPrimitive(paramType)) {
        if (!TypeTerms.isPrimitive(otherParamType)) {
          return TypeTerms.isPrimitive(argType);
        }
        if (!assertionsDisabled && !(paramType instanceof ClassTypeTerm)) {
          throw new AssertionError("primitive type targetParamType is not a class: " + paramType);
        }
        if (!assertionsDisabled && !(otherParamType instanceof ClassTypeTerm)) {
          throw new AssertionError(
              "primitive type otherParamType is not a class: " + otherParamType);
        }
        Class<?> paramCls = ((ClassTypeTerm) paramType).getRawClass();
        Class<?> otherParamCls = ((ClassTypeTerm) otherParamType).getRawClass();
        return ClassUtils.isAssignable(paramCls, otherParamCls);
      }
      if (TypeTerms.isArrayType(paramType)) {
        if (!assertionsDisabled && !TypeTerms.isArrayType(argType)) {
          throw new AssertionError("Types inconsistent, argument type not an array");
        }
        // must check both at once to support the hierarchy
        // e.g. FileInputStream[] vs AutoCloseable[] vs Object[]
        if (TypeTerms.isArrayType(otherParamType)) {
          TypeDescriptor2 argComponentType = TypeTerms.getComponentType(argType);
          TypeDescriptor2 paramComponentType = TypeTerms.getComponentType(paramType);
          TypeDescriptor2 otherParamComponentType = TypeTerms.getComponentType(otherParamType);
          argType = argComponentType;
          paramType = paramComponentType;
          otherParamType = otherParamComponentType;
          continue;
        }
        // Against a non-array overload parameter, an array parameter never needs a cast.
        return true;
      }

      final TypeDescriptor2 otherParamTypeF = otherParamType;
      final TypeDescriptor2 paramTypeF = paramType;

      // A cast is needed if, for some classes of the three descriptors, the argument reaches the
      // other parameter's class without passing the chosen parameter's class.
      return !argType.anyClassMatches(argCls -> {
        return otherParamTypeF.anyClassMatches(otherParamCls -> {
          return paramTypeF.anyClassMatches(paramCls -> {
              return isAssignableVia(argCls, otherParamCls, paramCls);
          });
        });
      });
    }
  }

  /**
   * Narrows argument types where another overload of the callee would also accept the arguments,
   * so that the caller can cast the corresponding expressions to the callee's parameter types.
   *
   * @param actualParams The actual argument types; narrowed entries are replaced with the formal
   *     parameter type
   * @param formalParamTypes The callee whose formal parameter types should be selected
   * @param receiverTy The type of the receiver, if known
   * @param argTypeToApply Action applied to the index and formal type of each narrowed argument
   */
  public static void narrowArgTypes(
      TypeDescriptor2[] actualParams,
      ArgumentFlags formalParamTypes,
      @Nullable TypeDescriptor2 receiverTy,
      BiConsumer<Integer, TypeDescriptor2> argTypeToApply) {
    List<ArgumentFlags> overloads =
        formalParamTypes
            .overloadsFor(receiverTy != null ? receiverTy.getOptionalRawClass().orElse(null) : null)
            .filter(overload -> argsMatch(overload, actualParams))
            .collect(Collectors.toList());
    // If no overload accepts the arguments, nothing is narrowed.
    if (overloads.isEmpty()) {
      return;
    }
    if (!assertionsDisabled && !argsMatch(formalParamTypes, actualParams)) {
      throw new AssertionError(
          "Calling "
              + formalParamTypes.getName()
              + ", actual arg types ["
              + joinObjects(actualParams)
              + "] don't match formal parameters ["
              + joinObjects(formalParamTypes.getParameterTypes())
              + "]");
    }
    TypeDescriptor2[] paramBounds = formalParamTypes.getParameterTypes();
    for (int i = 0; i < actualParams.length; i++) {
      final int i2 = i;
      if (overloads
          .stream()
          .map(overload -> overload.getParameterTypes()[i2])
          .anyMatch(
              otherParamTy -> {
                // An overload with the same bound at this position cannot cause ambiguity here.
                if (!Objects.equals(paramBounds[i2], otherParamTy)) {
                  return !isApplicable(
                      actualParams[i2], paramBounds[i2], otherParamTy);
                }
                return false;
              })) {
        // The narrowed type is reported and written back into actualParams. Pruning overloads that
        // differ at this position means later positions weigh only overloads that still compete.
        TypeDescriptor2 solution = formalParamTypes.getParameterTypes()[i];
        argTypeToApply.accept(i, solution);
        actualParams[i] = solution;
        // Keep only overloads whose parameter matches the chosen type
        overloads.removeIf(
            overload -> {
              if (!overload.getParameterTypes()[i2].equals(solution)) {
                return true;
              }
              return false;
            });
      }
    }
  }

  /**
   * Cast otherwise unspecified call arguments that are obvious in the context to the concrete types
   * provided by the solver.
   *
   * <p>Clobbers {@code arguments} with a casted value.
   *
   * @param arguments Arguments to some method
   * @param argTypes Modifies the entries in this list to be normalised values (more specific
   *     values)
   * @param flags The callee whose parameter types are used
   * @param isVarArgs If varargs in effect
   * @param receiverType If we know the concrete type of the receiver
   */
  public final void castArguments(
      List<Expression> arguments,
      TypeDescriptor2[] argTypes,
      ArgumentFlags flags,
      boolean isVarArgs,
      @Nullable TypeDescriptor2 receiverType) {
    narrowArgTypes(
        argTypes,
        flags,
        receiverType,
        (argNo, paramTy) ->
            arguments.set(
                argNo,
                castExpression(
                    arguments.get(argNo),
                    isVarArgs && argNo == argTypes.length - 1
                        ? TypeTerms.getComponentType(paramTy)
                        : paramTy)));
  }

  public final CastExpression castExpression(Expression expr, TypeDescriptor2 type) {
    return nodeFactory.newCast(expr, toFullType(type));
  }

  public final NormalAnnotation createAnnotation(ClassName name) {
    NormalAnnotation annotation = ast.newNormalAnnotation();
    // The annotation starts with no members. addMemberValue appends them in call order.
    annotation.setTypeName(nameBuilder.qualifiedTypeName(name));
    return annotation;
  }

  public final void addMemberValue(
      NormalAnnotation annotation, String name, AnnotationValue value) {
    MemberValuePair pair = ast.newMemberValuePair();
    pair.setName(ast.newSimpleName(name));
    pair.setValue(nameBuilder.annotationValue(value));
    annotation.values().add(pair);
  }
}
