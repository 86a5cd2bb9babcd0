/*
 * Finds a value for each parameter of a constructor or method by asking a MemberProvider, and
 * gathers the steps that build those values into one block. It then emits a constructor call,
 * static call or instance call that uses their results. bindParameters does the per-parameter
 * lookup, while bindOrElse picks the call kind and, for instance calls, builds the receiver only
 * after the arguments are bound. A parameter that cannot be filled aborts binding with a
 * BaseException.
 */
package com.zalviren.cover.parameter.binding;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ParameterInstantiateMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.MethodParameterNames;
import com.zalviren.tir.values.builtin.BuiltinTypes;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class ParameterBinder {

  private ParameterBinder() {
    // Not to be instantiated
  }

  public static Optional<BoundArgumentFunction> bind(
          MemberProvider memberProvider,
          ClassLoaderProvider classLoaderProvider,
          ArgumentFlags argumentFlags,
          ObjectRequest request) {
    // Binding happens eagerly, so a missing parameter throws here; the returned function only adds
    // the receiver and the call.
    BoundParameters bound = bindParameters(memberProvider, classLoaderProvider, argumentFlags, request);
    return Optional.of(new BoundArgumentFunction(bound, argumentFlags, classLoaderProvider));
  }

  /** The side effects of binding parameters. (ie. the prerequisites of the function result.) */
  public static final class BoundParameters {
    /**
     * Steps that must run before the call, in parameter order.
     */
    public final StepBlock context;
    /**
     * One result step per parameter, in declaration order, used as the call's arguments.
     */
    public final List<Step> arguments;

    public BoundParameters(StepBlock context, List<Step> arguments) {
      this.context = context;
      this.arguments = arguments;
    }
  }

  /** Binds parameters and builds a method invocation expression. Intended for an invocation. */
  public static Optional<BlockResult> bindOrElse(
      Supplier<Optional<BlockResult>> thisExpression,
      MemberProvider memberProvider,
      ClassLoaderProvider classLoaderProvider,
      ArgumentFlags argumentFlags,
      ObjectRequest request) {
    if (argumentFlags.isConstructor()) {
      // An abstract class cannot be instantiated, so no expression is offered.
      if (TypeTerms.isAbstractClass(argumentFlags.getDeclaringType())) {
        return Optional.empty();
      }
      BoundParameters bound =
          bindParameters(memberProvider, classLoaderProvider, argumentFlags, request);
      TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
      builder.addHelper(bound.context);
      return Optional.of(builder.buildBlockResult(builder.construct(argumentFlags, bound.arguments)));
    } else if (argumentFlags.isStatic()) {
      BoundParameters bound =
          bindParameters(memberProvider, classLoaderProvider, argumentFlags, request);
      TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
      builder.addHelper(bound.context);
      return Optional.of(builder.buildBlockResult(builder.invokeStatic(argumentFlags, bound.arguments)));
    } else {
      // The receiver supplier is called only after binding succeeds, and an empty receiver gives
      // an empty result.
      return bind(memberProvider, classLoaderProvider, argumentFlags, request)
          .flatMap(
              bound ->
                  thisExpression
                      .get()
                      .map(
                          thiz -> {
                            // The receiver's block goes in before the invocation block, so its
                            // steps come before the argument setup and the call.
                            TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
                            builder.addHelper(thiz);
                            BlockResult invocation = bound.applyTo(thiz.getResult());
                            builder.addHelper(invocation);
                            return builder.buildBlockResult(invocation.getResult());
                          }));
    }
  }

  @Nullable
  private static BoundParameters bindParameters(
      MemberProvider memberProvider,
      ClassLoaderProvider classLoaderProvider,
      ArgumentFlags argumentFlags,
      ObjectRequest request) {
    TypeDescriptor2[] parameterTypes = argumentFlags.getParameterTypes();
    List<Step> arguments = new ArrayList<>(parameterTypes.length);

    List<String> parameterNames = MethodParameterNames.getParameterNames(argumentFlags.getExecutable());
    // Names are used only if they cover every parameter. For example, two names for three
    // parameters leaves every label null, which also keeps parameterNames.get(i) in range.
    if (parameterNames != null && parameterNames.size() < parameterTypes.length) {
      // Names that do not cover every parameter are not used.
      parameterNames = null;
    }

    MethodSignature owner = request.getOwner();
    // Without an owner on the request, the executable's own signature serves as owner for every
    // parameter's request.
    if (owner == null) {
      owner = MethodSignature.fromExecutable(argumentFlags.getExecutable());
    }

    TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);

    for (int i = 0; i < parameterTypes.length; i++) {
      final String parameterName = (parameterNames == null) ? null : parameterNames.get(i);
      final TypeDescriptor2 type = TypeTerms.resolveWildcards(parameterTypes[i]);
      // Each parameter gets its own request copied from the object request. It is labelled with
      // the parameter name and carries a class-name value term built from the origin, or null when
      // none can be made.
      final ValueRequest valueRequest =
          ValueRequest.builder(request.getRemaining(), request.getOrigin())
              .setAnnotationsOfClass(
                  argumentFlags.getDeclaringType().getRawClass())
              .setOwner(owner)
              .setLabel(parameterName)
              .setContext(request.getContext())
              .setValue(BuiltinTypes.createClassNameValueTerm(request.getOrigin(), classLoaderProvider).orElse(null))
              .setCacheable(request.getRequired())
              .setScope(request.getScope())
              .setExact(request.getStrict())
              .setOffset(request.getIndex())
              .setPeriod(request.getPeriod())
              .build();

      // For map and collection types with type variables, the type arguments have their
      // wildcards resolved and the type's variables are substituted.
      TypeDescriptor2 vtype = type;
      // c.isAssignableFrom(Map.class) holds for Map and its supertypes, and the same goes for
      // Collection; the rewrite applies only when such a type also has type variables.
      if ((type.anyClassMatches((Predicate<Class<?>>) c -> c.isAssignableFrom(Map.class))
              || type.anyClassMatches((Predicate<Class<?>>) c -> c.isAssignableFrom(Collection.class)))
          && !type.getVariables().isEmpty()) {
        assert type instanceof ClassTypeTerm : "expected ClassTypeTerm, but got " + type;

        final ClassTypeTerm ctype = (ClassTypeTerm) type;
        final TypeDescriptor2[] params =
            Arrays.stream(ctype.getTypeArguments()).map(TypeTerms::resolveWildcards).toArray(TypeDescriptor2[]::new);
        // The type is rebuilt from the raw class and the wildcard-resolved arguments, and then the
        // variables from the term's substitution mapping are substituted, so the lookup sees this
        // canonical form.
        final ClassTypeTerm canonical = new ClassTypeTerm(ctype.getRawClass(), params);
        final Set bindVars = ctype.getSubstitution().getMapping().keySet();
        vtype = TypeTerms.substituteTypeVariables(canonical, bindVars);
      }

      Optional<RankedMember> memberFound = memberProvider.findBestMember(vtype, valueRequest);
      // The first parameter without a match stops binding. The message reports a 1-based position
      // (the first parameter is 1), along with the declared class and the name, which may be null.
      if (!memberFound.isPresent()) {
        throw new BaseException(
            new ParameterInstantiateMessage(
                MethodSignature.fromExecutable(argumentFlags.getExecutable()),
                i + 1,
                ClassName.fromClass(argumentFlags.getExecutable().getParameterTypes()[i]),
                parameterName));
      } else {
        BlockResult member = memberFound.get().member;
        // Each found member's steps go into the shared builder before the next parameter is
        // resolved, which keeps setup in parameter order.
        builder.addHelper(member);
        arguments.add(member.getResult());
      }
    }

    return new BoundParameters(builder.buildBlock(), arguments);
  }

  public static Optional<Executable> loadExecutable(MethodSignature owner, ClassLoader classLoader) {
    // Resolves the signature with the given loader inside SafeExecutor.run, passing
    // AbsorbLinkageErrors::run and an empty Optional as the other arguments.
    return SafeExecutor.run(() -> {
      Executable resolved = owner.resolve(classLoader);
      return Optional.of(resolved);
    }, AbsorbLinkageErrors::run, Optional.empty());
  }

}
