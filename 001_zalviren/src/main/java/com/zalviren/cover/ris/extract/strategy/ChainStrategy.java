/*
 * Selects further recorded events to replay after the invocation that produced a node, and adds
 * them to the step graph. resolve takes the creating invocation from the node, opens a time window
 * from its end to the point where the input operation consumes the value, and collects the
 * creator's instance invocations (from interceptorsOf) and field assignments (from callsOf) that
 * start inside it. The candidates then pass through withoutDependents, withoutStepDependencies,
 * keepRelated and matchesTarget, are sorted, and at most 15 are registered as steps linked to the
 * node. A null return means the strategy does not apply.
 */
package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.InstanceInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.engine.ClassInfoIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ChainStrategy implements InvocationSelector {
  private static final Logger LOGGER = LogSupport.getLogger(ChainStrategy.class);

  /**
   * Matches names that are exactly get, is, has, to or find, or one of these followed by an
   * uppercase letter, plus equals, hashCode and finalize; getName and is match, while isolate and
   * toggle do not. Invocations that match are never added as steps.
   */
  private static Pattern IGNORED_METHODS =
      Pattern.compile("((get|is|has|to|find)(|[A-Z].*))|equals|hashCode|finalize");

  private final SpringContextModel model;

  private final ClassLoader classLoader;

  private final ClassInfoIndex classInfoIndex;

  private final String packageName;

  private final Node2 node;

  public ChainStrategy(
      SpringContextModel model,
      ClassLoader classLoader,
      ClassInfoIndex classInfoIndex,
      String packageName,
      Node2 node) {
    this.model = model;
    this.classLoader = classLoader;
    this.classInfoIndex = classInfoIndex;
    this.packageName = packageName;
    this.node = node;
  }

  @Override
  public final Node2 resolve(Tag creator, ArrangeStep inputOperation, StepGraph inputFlow) {
    // Member tags and Rule, Reference or Variable nodes have no creating invocation to follow, so
    // the strategy does not apply.
    if (this.node.tag.isMember()
        || this.node instanceof Rule
        || this.node instanceof Reference
        || this.node instanceof Variable) {
      return null;
    }
    Invocation2 creatorInv;
    // An Alternation is walked through its first branch, nesting included, until a Call supplies
    // the creating invocation.
    if (this.node instanceof Call) {
      creatorInv = ((Call) this.node).event;
    } else {
      assert (this.node instanceof Alternation) : String.format("Expected creator instanceof ArrayLoadInitStep but got %s", this.node.getClass().getName());
      Alternation alternation = (Alternation) this.node;
      while (true) {
        final Node2 array = alternation.first;
        if (array instanceof Call) {
          creatorInv = ((Call) array).event;
          break;
        }
        assert (array instanceof Alternation) : String.format("Expected array instanceof ArrayLoadInitStep but got %s", array.getClass().getName());
        alternation = (Alternation) array;
      }
    }
    // Exclusive lower bound: only events that start after the creator has ended are considered.
    final int notBeforeMethod = creatorInv.getEnd();
    final int deadline;
    // The exclusive upper bound is one past the end of the edge invocation when there is an edge,
    // otherwise the start of the consumer event. For example, with a creator ending at 10 and an
    // edge invocation ending at 40, the deadline is 41 and events starting at 11 through 40
    // qualify.
    if (inputOperation.getEdge() != null) {
      deadline = inputOperation.getEdge().invocation.getEnd() + 1;
      final Object[] logArgs = {notBeforeMethod, deadline, creator.describe()};
    } else {
      deadline =
          inputOperation.getConsumer().event.getStart();
      final Object[] logArgs = {notBeforeMethod, deadline, creator.describe()};
    }

    final List<InstanceInvocation> allInterceptors = this.model.interceptorsOf(creator);
    // Keeps invocations that start strictly inside the window, do not throw, have no ignored name,
    // and are not Optional.filter.
    final List<InstanceInvocation> interceptors =
        allInterceptors.stream()
            .filter(mi -> mi.getStart() > notBeforeMethod && mi.getStart() < deadline)
            .filter(mi -> !mi.isThrowing())
            .filter(
                mi -> {
                  if (IGNORED_METHODS.matcher(mi.method.methodName).matches()) {
                    return false;
                  }
                  return !mi.method.className.equals("java.util.Optional")
                      || !mi.method.methodName.equals("filter");
                })
            .collect(Collectors.toList());
    final List<FieldAssignment> allCalls = this.model.callsOf(creator);
    // Field assignments only get the window filter; the name and throwing filters apply to
    // invocations alone.
    final List<FieldAssignment> calls =
        allCalls.stream()
            .filter(mi -> mi.getStart() > notBeforeMethod && mi.getStart() < deadline)
            .collect(Collectors.toList());
    final List<Event> allMatches = new ArrayList<>();
    allMatches.addAll(interceptors);
    allMatches.addAll(calls);
    // Each filter narrows the output of the previous one, so the order decides which events are
    // seen by the later checks.
    final List<Event> independent = withoutDependents(creatorInv, allMatches);
    final List<Event> notNeededBySteps = withoutStepDependencies(independent, inputFlow);
    final List<Event> related = keepRelated(notNeededBySteps, inputFlow);
    // sorted() relies on the natural ordering of Event, so the cap below keeps the first events in
    // that order.
    final List<Event> matching =
        related.stream()
            .filter(this::matchesTarget)
            .sorted()
            .collect(Collectors.toList());
    final Object[] stats = {
      allInterceptors.size(),
      allCalls.size(),
      creator.describe(),
      interceptors.size(),
      calls.size(),
      independent.size(),
      notNeededBySteps.size(),
      related.size(),
      matching.size()
    };
    final int maxEvents = 15;
    final List<Event> invocations;
    // Caps the list at 15: for 20 matching events only the first 15 after sorting are used, and
    // exactly 15 are all kept.
    if (matching.size() < maxEvents) {
      invocations = matching;
    } else {
      invocations = matching.subList(0, maxEvents);
    }

    final GraphEditor editor = inputFlow.edit();
    // The node is registered under its tag before any event is attached to it.
    editor.registerStep(this.node.tag, this.node);
    for (final Event invocation : invocations) {
      if (invocation instanceof InstanceInvocation) {
        final InstanceInvocation imi = (InstanceInvocation) invocation;
        // Instance invocations become invocation steps linked to the node, while field assignments
        // become deferred steps.
        editor.invocationStep(imi, this.node);
      } else {
        assert (invocation instanceof FieldAssignment) : String.format("Expected invocation instanceof PutFieldInvocation but got %s", invocation.getClass().getName());
        final FieldAssignment pfi = (FieldAssignment) invocation;
        editor.deferredStep(pfi, this.node, null);
      }
    }

    return this.node;
  }

  /**
   * Drops any event whose ancestors include the creating invocation or another matched event,
   * keeping only the heads of each chain. For example, if A and B both match and B has A among its
   * ancestors, only A remains, and only if A itself does not descend from the creator.
   */
  private List<Event> withoutDependents(
      final Invocation2 creatorInv, final List<Event> otherInvocations) {
    final Set<Event> chainedTo = new LinkedHashSet<>(otherInvocations);
    chainedTo.add(creatorInv);
    final List<Event> candidates = new ArrayList<>();
    for (final Event invocation : otherInvocations) {
      final Invocation2[] dependencies = this.model.ancestorsOf(invocation);
      if (Arrays.stream(dependencies).anyMatch(chainedTo::contains)) {
        continue;
      }
      candidates.add(invocation);
    }
    return candidates;
  }

  /**
   * Drops events that an existing step already descends from, since the graph already needs them
   * to reach that step.
   */
  private List<Event> withoutStepDependencies(final List<Event> invocations, final StepGraph inputFlow) {
    final Set<Invocation2> dependencies = new LinkedHashSet<>();
    final Collection<Operation<?>> operations = inputFlow.getStepsInOrder();
    for (final Operation<?> step : operations) {
      final Invocation2[] ancestors = this.model.ancestorsOf(step.event);
      dependencies.addAll(Arrays.asList(ancestors));
    }
    return invocations.stream()
        .filter(invocation -> !dependencies.contains(invocation))
        .collect(Collectors.toList());
  }

  /**
   * Keeps an event if its ancestors include a variable tag of the graph; otherwise it is kept only
   * when none of its ancestors is the event of an existing call step.
   */
  private List<Event> keepRelated(final List<Event> invocations, final StepGraph inputFlow) {
    final Set<Tag> locals =
        inputFlow.getVariables().stream()
            .map(step -> step.tag)
            .collect(CollectorUtils.toSet());
    final Set<Invocation2> invocationSteps =
        inputFlow.getCalls().stream()
            .map(step -> step.event)
            .collect(CollectorUtils.toSet());
    final List<Event> candidates = new ArrayList<>();
    for (final Event invocation : invocations) {
      final Invocation2[] dependencies = this.model.ancestorsOf(invocation);
      if (Arrays.stream(dependencies).anyMatch(locals::contains)) {
        candidates.add(invocation);
      } else if (Arrays.stream(dependencies).noneMatch(invocationSteps::contains)) {
        candidates.add(invocation);
      }
    }
    return candidates;
  }

  /**
   * Field assignments always pass. An invocation passes only if its method matches packageName, and
   * a resolution failure drops it.
   */
  private boolean matchesTarget(final Event mi) {
    if (mi instanceof Invocation2) {
      final Invocation2 invocation = (Invocation2) mi;
      try {
        return ReflectionUtils.matchesMethodNamed(
            this.classInfoIndex, this.classLoader, invocation.method, this.packageName);
      } catch (ReflectionException e) {
        e.getMessage();
        return false;
      }
    }
    assert (mi instanceof FieldAssignment) : String.format("Expected invocation instanceof PutFieldInvocation but got %s", mi.getClass().getName());
    return true;
  }
}
