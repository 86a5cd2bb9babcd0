package com.zalviren.cover.ris.arrange;

import static com.zalviren.cover.logging.LogSupport.getLogger;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Dependency2;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.engine.ClassInfoIndex;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * For each rule in the step graph, settles a class name that is loadable, not final and accessible
 * from the target package. If no such class is found, the rule is replaced with a literal.
 */
public class ClassCandidateResolver extends ArrangeBase {
  private static final Logger log = getLogger(ClassCandidateResolver.class);

  private final StepGraph context;
  private final ClassLoader loader;
  private final ClassInfoIndex accessChecker;
  private final String packageName;
  private final SpringContextModel repository;

  public ClassCandidateResolver(TestDocument aDocument) {
    context = aDocument.inputFlow;
    loader = aDocument.model.getClassLoader();
    accessChecker = aDocument.classInfoIndex;
    // Accessibility checks in findClassProblem use this package name, the target's package.
    packageName = ClassNames.getPackageName(aDocument.target.method.className);
    repository = aDocument.model;
  }

  /** As an arrange step it runs on the document it was made for. */
  @Override
  public final void execute(TestDocument document) {
    resolveAll();
  }

  public final void resolveAll() {
    log.debug("Resolving {} rules", context.getRules().size());

    for (Rule rule : context.getRules()) {
      boolean literal = false;

      ClassValue reified;
      // A reflective type recorded for the tag overrides any class name the rule already has.
      if ((reified = repository.reflectiveTypeOf(rule.tag)) != null) {
        rule.beanClass = reified.name;
      }

      // A proxy class is replaced by one of its interfaces, and that interface is then checked
      // like any other class.
      if (rule.beanClass != null && repository.isProxyClass(rule.beanClass)) {
        assert rule.beanClass != null : "Expected non-null class to mock";
        String[] interfaces = repository.proxyInterfacesOf(rule.beanClass);
        assert interfaces != null : "Expected non-null interfaces";
        assert interfaces.length > 0
            : String.format("Expected interfaces.length > 0 but got %d", interfaces.length);
        String chosen = chooseInterface(Arrays.asList(interfaces));
        log.debug("Substituted proxy class {} with interfaces '{}' by {}", rule.beanClass,
            String.join("', '", interfaces), chosen);
        rule.beanClass = chosen;
      }

      if (rule.beanClass != null) {
        // We already have a class name for the rule.
        String problem = findClassProblem(rule.beanClass);
        if (problem == null) {
          log.debug("Confirmed class \"{}\" for rule {}", rule.beanClass, rule.describe());
          // continue skips the filtering at the end of the loop, so the conditions of a class
          // that passes at this point are filtered here.
          filterMethods(rule);
          continue;
        } else {
          // It is not safe to use the declared rule.beanClass directly.
          log.warn("Inferred class for rule {} is not suitable: \"{}\": {}",
              rule.describe(), rule.beanClass, problem);
        }
      }

      // Reached when the rule has no class name or its class name has a problem.
      Set<Class<?>> candidates = collectCandidates(rule.tag);
      if (candidates.isEmpty()) {
        // Run-time type data inconclusive to confirm or replace the
        // existing inferred class.
        log.debug("Candidates unknown for rule {}; using inferred class.",
            rule.describe());
      } else {
        // Only the most specific candidates remain. When several are left, the first in discovery
        // order wins, which is call order and then dependency order.
        Collection<Class<?>> filtered = ReflectionUtils2.removeSupertypes(candidates);
        assert !filtered.isEmpty() : "Expected non-empty candidate classes";

        rule.beanClass = filtered.iterator().next().getName();
        final String candidateList = filtered.stream()
            .map(Class::toString)
            .collect(Collectors.joining(", "));
        if (filtered.size() == 1) {
          log.debug("Substituting candidate class for rule {}: {} -> {}",
              rule.describe(), candidateList, rule.beanClass);
        } else {
          log.warn("Nondeterministic run-time values of rule {}: {} ({} candidates), using first: {}",
              rule.describe(), candidateList, filtered.size(), rule.beanClass);
        }
      }

      // Rechecked because the substituted candidate, or the inferred class kept when there were no
      // candidates, may itself fail the checks.
      String classProblem = rule.beanClass == null ? null : findClassProblem(rule.beanClass);
      if (rule.beanClass == null || classProblem != null) {
        literal = true;

        if (rule.beanClass != null) {
          log.warn("Class issue for rule {} with \"{}\": {}",
              rule.describe(), rule.beanClass, classProblem);
        }
        log.warn("Replacing rule {} with literal", rule.describe());
        // Mock definition replaced with literal value.
        Literal literalValue = context.edit().constantStep(null);
        context.replaceOperand(rule, literalValue);
      }

      if (!literal) {
        filterMethods(rule);
      }
    }

    // Runs once, after every rule has been resolved or replaced.
    context.retainReachable();
  }

  /**
   * Invalidates the conditions whose methods are private, final or cannot be found.
   * @param rule Rule context to filter; conditions may get invalided.
   */
  private void filterMethods(Rule rule) {
    // Invalidate problematic conditions.
    List<Condition> remove = new ArrayList<>();
    // Conditions are invalidated only after this loop, so invalidate() does not run while
    // getConditions() is being iterated.
    for (Condition condition : rule.getMethodStubs()) {
      String problem = null;
      try {
        if (isObjectMethod(condition.method)) {
          // Conditions on Object methods are kept.
          continue;
        }
        // Any exception from resolving the signature, not just a missing method, is reported as
        // "method not found".
        if ((condition.method.resolve(loader).getModifiers()
            & (Modifier.PRIVATE | Modifier.FINAL)) != 0) {
              problem = "private/final method";
        }
      } catch (Exception ex) {
        problem = String.format("method not found: %s", ex.getMessage());
      }

      if (problem != null) {
        log.debug("Invalidating {} condition {}: {}", rule.describe(),
            condition, problem);
        remove.add(condition);
      }
    }
    for (Condition condition : remove) {
      condition.unregister();
    }
  }

  /**
   * The steps run in order: drop Spring interfaces, drop interfaces that cannot be loaded, then
   * drop any interface that is a supertype of a loadable one. Supertypes come from all loadable
   * interfaces, so the more specific interface remains.
   */
  private String chooseInterface(List<String> interfaces) {
    assert !interfaces.isEmpty() : "Should have a non-empty list of interfaces to choose from";

    // Remove Spring interfaces.
    interfaces = CollectionUtils.filterOrKeep(interfaces,
        anInterface -> !anInterface.startsWith("org.springframework."));

    // Collect supertypes and interfaces that cannot be loaded.
    Set<String> supertypes = new LinkedHashSet<>();
    Set<String> problems = new LinkedHashSet<>();
    for (String anInterface : interfaces) {
      try {
        Class<?> clazz = loader.loadClass(anInterface);
        supertypes.addAll(ReflectionUtils2.getAllSupertypes(clazz)
            .stream().map(Class::getName).collect(Collectors.toList()));
      } catch (ClassNotFoundException e) {
        problems.add(anInterface);
      }
    }

    // Remove interfaces that can't be loaded reflectively.
    interfaces = CollectionUtils.filterOrKeep(interfaces,
        anInterface -> !problems.contains(anInterface));

    // Remove super interfaces
    interfaces = CollectionUtils.filterOrKeep(interfaces,
        anInterface -> !supertypes.contains(anInterface));

    // Pick the first remaining one.
    return interfaces.get(0);
  }

  @Nullable
  private String findClassProblem(String className) {
    try {
      Class<?> clazz = ReflectionUtils.loadClass(loader, className);

      if (Modifier.isFinal(clazz.getModifiers())) {
        return "final class";
      }
      if (!accessChecker.isAccessibleClass(clazz, packageName)) {
        return "inaccessible class";
      }
    } catch (Exception e) {
      return "unable to load class";
    }
    return null;
  }

  /**
   * Identifies the methods of java.lang.Object (e.g. toString, equals or
   * hashCode).
   * @param sig Method signature to analyse
   * @return true if and only if the signature is a generic Object method.
   */
  private static boolean isObjectMethod(MethodSignature sig) {
    // Only the name and the parameter part of the descriptor are matched; startsWith ignores the
    // return type, so "()I" matches hashCode. Methods not listed here, such as getClass, go
    // through the private/final check.
    switch (sig.methodName) {
    case "hashCode":
      return sig.descriptor.startsWith("()");
    case "equals":
      return sig.descriptor.startsWith("(Ljava/lang/Object;)");
    case "clone":
      return sig.descriptor.startsWith("()");
    case "toString":
      return sig.descriptor.startsWith("()");
    default:
      return false;
    }
  }

  /**
   * Collects the classes the tag occurs as an argument or result of a method.
   *
   * <p>If an exception is thrown a fake exception is added as a candidate.
   */
  private Set<Class<?>> collectCandidates(Tag tag) {
    // Insertion order is kept because the first remaining candidate is the one chosen when several
    // are left.
    Set<Class<?>> candidates = new LinkedHashSet<>();
    for (Call call : context.getCalls()) {
      Invocation2 invocation = call.event;
      // Caches the resolved method, so each call's method is resolved at most once across its
      // arguments and result.
      Executable resolved = null;
      // First look for arguments passed to the method.
      for (int i = 0; i < invocation.arguments.length; i++) {
        // Identity comparison: only the same tag object matches, not an equal one.
        if (tag == invocation.arguments[i]) {
          resolved = addReferencedType(resolved, invocation, i, candidates);
        }
      }
      if (tag != invocation.getResult()) {
        continue;
      }
      if (invocation.isThrowing()) {
        // A throwing invocation yields the Exception class as candidate.
        candidates.add(Exception.class);
      } else {
        // Otherwise take the result as a return type.
        addReferencedType(resolved, invocation, -1, candidates);
      }
    }

    // Then look at the dependencies on rules with this tag.
    for (Requirement requirement : context.getDependencies()) {
      if (requirement instanceof Dependency2
          && tag == ((Dependency2) requirement).node.tag) {
        // Passes null, so each requirement's method is resolved again.
        addReferencedType(null, requirement.invocation, -1, candidates);
      }
    }
    return candidates;
  }

  /**
   * An index of -1 selects the return type; a non-negative index selects that parameter's declared
   * type. A return type that is not a plain Class, such as a parameterized type, adds nothing.
   */
  private Executable addReferencedType(@Nullable Executable resolved,
      Invocation2 invocation, int index, Set<Class<?>> found) {
    if (resolved == null) {
      resolved = invocation.method.resolve(loader);
    }
    if (index < 0) {
      Type returnType = resolved.getAnnotatedReturnType().getType();
      if (returnType instanceof Class) {
        found.add((Class<?>) returnType);
      }
    } else {
      found.add(resolved.getParameterTypes()[index]);
    }
    return resolved;
  }
}
