/*
 * Builds a test-IR step that supplies a value for one parameter type and registers with the
 * builder any helper block that value comes from. resolve tries each case in turn: immediate kinds
 * (primitive, boxed, Object, String, enum) through the member provider, types that have a builtin
 * rule factory, and Optional. Next it checks that the class is accessible from the requesting
 * class's package, then asks an object provider for a member. An immediate of the type itself is
 * the last resort.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassNotAccessibleMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.properties.ObjectProvider;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.rules.BuiltinRuleProvider;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Optional;

public class ArgumentFactory {
  public static Step resolve(
      TypeDescriptor2 param,
      TestTirBuilder w,
      MemberProvider mp,
      ClassTypeTerm clazz,
      ClassInfoIndex classInfoIndex) {
    // These are the same kinds isImmediate accepts; resolveImmediate throws rather than returning
    // null, so this branch never falls through to later cases.
    if (TypeTerms.isPrimitive(param)
        || TypeTerms.isBoxed(param)
        || param.equals(TypeTerms.objectType)
        || param.equals(TypeTerms.stringType)
        || TypeTerms.isEnum(param)) {
      return resolveImmediate(mp, clazz, (ClassTypeTerm) param, w);
    }
    // Only the first member the builtin provider resolves is used; if it resolves none, null is
    // returned without trying the later cases.
    if (BuiltinRuleProvider.ruleFactories.containsKey(
        param.getOptionalRawClass().orElse(null))) {
      ValueRequest vr =
          ValueRequest.builder(0, clazz).build();
      Optional<BlockResult> builtinBlock =
          new BuiltinRuleProvider(0, w.getSymbolTable())
              .resolveMembers((TypeDescriptor) param, vr).stream()
              .findFirst().map(i -> i.member);
      builtinBlock.ifPresent(w::addHelper);
      return builtinBlock.map(BlockResult::getResult).orElse(null);
    }
    // For Optional<T> with an immediate T, the step returned is a value of T itself; with no type
    // argument or a non-immediate T, an immediate of the Optional type is returned.
    if (param.getOptionalRawClass().filter(Optional.class::equals).isPresent()) {
      TypeDescriptor2[] typeArguments = param.getTypeArguments();
      if (typeArguments.length > 0 && isImmediate(typeArguments[0])) {
        return resolveImmediate(mp, clazz, (ClassTypeTerm) typeArguments[0], w);
      }
      return w.immediate(param);
    }
    // The get() calls here throw on a type with no raw class; an inaccessible class stops
    // resolution with a BaseException naming that class and the requesting package.
    if (!classInfoIndex.isAccessibleClass(
        param.getOptionalRawClass().get(),
        clazz.getRawClass().getPackage().getName())) {
      throw new BaseException(
          new ClassNotAccessibleMessage(
              ClassName.fromClass(param.getOptionalRawClass().get()),
              clazz.getRawClass().getPackage().getName()));
    }
    // A void type skips the provider lookup and falls through to the immediate below. The
    // provider's request is built with 1 rather than 0 and marked cacheable, and only its first
    // ranked member is taken.
    if (!param.equals(TypeTerms.voidType)) {
      Optional<RankedMember> bestField =
          new ObjectProvider(
              0,
              w.getSymbolTable(),
              clazz.getRawClass().getPackage().getName(),
              classInfoIndex,
              null, null, null, null, false, ResultFactory.DEFAULT)
              .resolveMembers(
                  (TypeDescriptor) param,
                  ValueRequest.builder(1, clazz).setCacheable(true).build())
              .stream()
              .findFirst();
      if (bestField.isPresent()) {
        BlockResult res = bestField.get().member;
        w.addHelper(res);
        return res.getResult();
      }
    }
    return w.immediate(param);
  }

  /**
   * Takes the member provider's best member for an immediate type, adds its block to the builder
   * as a helper and returns the block's result step; when no member is found it throws
   * NullPointerException.
   */
  private static Step resolveImmediate(
      MemberProvider mp,
      ClassTypeTerm clazz,
      ClassTypeTerm param,
      TestTirBuilder w) {
    assert isImmediate(param) :
        "Immediates should be primitives, Object or enum";
    Optional<BlockResult> op =
        mp.findBestMember(param, ValueRequest.builder(0, clazz).build())
            .map(m -> m.member);
    op.ifPresent(w::addHelper);
    return op.map(BlockResult::getResult).orElseThrow(NullPointerException::new);
  }

  private static boolean isImmediate(TypeDescriptor2 term) {
    return TypeTerms.isPrimitive(term)
        || TypeTerms.isBoxed(term)
        || term.equals(TypeTerms.stringType)
        || term.equals(TypeTerms.objectType)
        || TypeTerms.isEnum(term);
  }
}
