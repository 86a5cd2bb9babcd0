/*
 * Builds ranked providers that each mock one call of a step so that it does nothing, returns a
 * given value or throws an exception. The three protected entry points differ only in the mock
 * action and the helper blocks they place into a fresh TestTirBuilder. All of them end in emit,
 * which mocks the call as static or instance according to the executable's modifiers and passes
 * the built block to the caller's callback with this generator's rank.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base class for scoped providers that build an invocation of a step,
 * optionally with a mock action.
 */
public abstract class AbstractGenerator implements ScopedProvider {

  static {
    LogSupport.getLogger(AbstractGenerator.class);
  }

  /**
   * Rejects a candidate only when its result is an immediate null expression; any other result,
   * immediate or not, is accepted.
   */
  private static boolean isLeaf(BlockResult candidate) {
    Object result = candidate.getResult();
    if (!(result instanceof ImmediateExpression)) {
      return true;
    }
    ImmediateExpression expression = (ImmediateExpression) result;
    return !expression.isNull();

  }

  protected final ClassLoaderProvider context;
  private final ClassInfoIndex reflector;
  protected final MemberProvider pathFinder;

  private final int rank;

  public AbstractGenerator(ClassLoaderProvider context, ClassInfoIndex reflector,
      MemberProvider pathFinder, int priority) {
    this.context = context;
    this.reflector = reflector;
    this.pathFinder = pathFinder;
    this.rank = priority;
  }

  protected final void generateForExceptions(Consumer<RankedProvider> callback,
      Step invoke, Environment env, List<ArgumentMatcher> args, SizedSpec spec) {

    // The request describing what to build is scoped to the executable being mocked and carries
    // the spec's size, origin and context.
    ValueRequest build = ValueRequest.builder(spec.getSize(), spec.getOrigin())
        .setOwner(MethodSignature.fromExecutable(env.getExecutable()))
        .setContext(spec.getContext())
        .build();
    Bound root = spec.getOrigin().toRuntimeType();
    // Candidate exceptions come from the index's dependency list for the origin's raw class; they
    // are loaded through the class loader provider and narrowed to Throwable subtypes.
    List<Class<?>> possibleThrows = reflector.getDependencies(root.getRawClass().getName())
            .stream()
            .map(context::loadClass)
            .filter(Throwable.class::isAssignableFrom)
            .collect(Collectors.toList());
    // Only exceptions the executable may throw are used: its declared exception types plus
    // RuntimeException, matched by subtype. So an IOException dependency is kept for a method that
    // declares IOException and dropped otherwise.
    Set<Class<?>> allowed = Stream.concat(Stream.of(env.getExecutable().getExceptionTypes()),
            Stream.of(RuntimeException.class))
        .collect(CollectorUtils.toSet());
    for (Class<?> z : possibleThrows.stream()
            .filter(e -> allowed.stream().anyMatch(b -> b.isAssignableFrom(e)))
            .collect(Collectors.toList())) {
      TypeDescriptor2 type = TypeDescriptor2.of(z);
      // For each allowed exception type, takes the member provider's best way to build one,
      // skipping the type when none exists or the result is an immediate null.
      Optional<BlockResult> candidate = pathFinder.findBestMember(type, build)
          .map(RankedMember::getMember)
          .filter(AbstractGenerator::isLeaf);
      candidate.ifPresent(x -> {
        x.getResult().validate();

        TestTirBuilder tir = TestTirBuilder.create(context);
        // The block that creates the exception is added as a helper to the same builder as the
        // mocked call.
        tir.addHelper(x);
        emit(callback, invoke, env, args, tir, new ThrowAction(x.getResult()));

      });
    }
  }

  protected final void generateForPath(Consumer<RankedProvider> callback, Step invoke, Environment env,
      List<ArgumentMatcher> args, BlockResult result) {
    TestTirBuilder tir = TestTirBuilder.create(context);
    tir.addHelper(result);
    emit(callback, invoke, env, args, tir, new ReturnValueAction(result.getResult()));
  }

  protected final void generate(Consumer<RankedProvider> callback, final Step invokable,
      final Environment environment, final List<ArgumentMatcher> arguments) {
    emit(callback, invokable, environment, arguments, TestTirBuilder.create(this.context),
        new DoNothingAction());
  }

  private void emit(final Consumer<RankedProvider> callback, final Step invokable,
      final Environment environment, final List<ArgumentMatcher> arguments, final TestTirBuilder tir,
      final MockAction action) {
    final Step invokeStmt;
    // Static executables are mocked through mockStaticMethod and all others through
    // mockInstanceMethod, with the same arguments and action.
    if (Modifier.isStatic(environment.getExecutable().getModifiers())) {
      invokeStmt = tir.mockStaticMethod(
          ArgumentFlags.fromTypeToken(environment), invokable, arguments, action);
    } else {
      invokeStmt = tir.mockInstanceMethod(
          ArgumentFlags.fromTypeToken(environment), invokable, arguments, action);
    }
    final BlockResult finished = tir.buildBlockResult(invokeStmt);
    // Each emitted provider carries this generator's rank and a reference back to it.
    final RankedProvider rankedProvider = new RankedProvider(finished, this.rank, this);
    callback.accept(rankedProvider);
  }

}
