/*
 * Adds assertions to a test of a method group and then tidies its call steps. The constructor
 * resolves each method of the group to a call term, and the first term's defining type becomes the
 * class under test. addAssertions matches the test's act-step methods and the group members
 * against the names that the class index gives for the class. It generates assertions and drops
 * call steps that match no removable member, provided at least one call step is left. It throws
 * when no verify step exists. Finally, in a dead-step-removed copy, it moves the call steps to the
 * end, grouped by MemberKey.
 */
package com.zalviren.fuzztest.members;

import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.AssertionSelector;
import com.zalviren.assertion.generator.core.NoOpAssertionPolicy;
import com.zalviren.assertion.generator.core.ObjectClassifier;
import com.zalviren.assertion.generator.sanitize.DeadStepRemover;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generation2.AssertionAdder;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Executable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Adds assertions on the observed members of the class of a method group.
 */
public class ObservedMemberAssertions implements AssertionAdder {
    /**
     * One resolved call term per method of the group, in the group's order.
     */
    private final List<ArgumentFlags> members;
    /**
     * Taken from the first member, so an empty group makes the constructor throw
     * IndexOutOfBoundsException.
     */
    private final ClassTypeTerm classType;
    private final FuzzSession.RunnerSettings settings;
    private final ClassLoader classLoader;
    private final FactoryMethodProvider resolver;
    private final ClassInfoIndex config;

    public ObservedMemberAssertions(
        MethodGroup methodGroup,
        FuzzSession.RunnerSettings settings,
        ClassLoader classLoader,
        ClassInfoIndex config
    ) {
        // Scoped to the group's package; it is used both to resolve the members and to generate
        // assertions.
        this.resolver = new FactoryMethodProvider(
            methodGroup.getPackage(),
            classLoader,
            config
        );

        this.members = methodGroup.getMethods().stream()
            .map(m -> {
                // Each method is resolved with the given class loader, and resolveCall types it
                // against its own class term.
                Executable ex = m.resolve(classLoader);
                ClassTypeTerm cty = this.resolver.forClass(m.getClass(classLoader));
                return resolver.resolveCall(cty, ex);
            })
            .collect(Collectors.toList());

        // Class type taken from the first member of the group
        this.classType = this.members.get(0).getDefiningType();
        this.settings = settings;

        this.classLoader = classLoader;
        this.config = config;
    }

    @Override
    public Tir addAssertions(final Tir test, @Nullable MemberProvider memberProvider, @Nullable SpringProxy springProxy) {
        // Same value as the field: both come from the first member's defining type.
        final ClassTypeTerm classType = this.members.get(0).getDefiningType();

        final List<ArgumentFlags> modelMethods = test.getActSteps().stream()
            .map(ActStep::getMethod)
            .collect(Collectors.toList());

        // Names of the test's act-step methods; methods without an entry in the index map are left
        // out.
        Map<ArgumentFlags, String> modelMemberNames = nameMembers(this.config, modelMethods, this.classType);

        final Map<NameAndDescriptor, String> observedNames =
            this.config.gettersOf(classType.getRawClass().getName());
        // Group members with an entry in the index map, each mapped to that entry's name.
        Map<ArgumentFlags, String> knownNames = this.members
            .stream()
            .filter(m -> observedNames.containsKey(NameAndDescriptor.fromExecutable(m.getExecutable())))
            .collect(CollectorUtils.toMap(m -> m, v -> observedNames.get(
                NameAndDescriptor.fromExecutable(v.getExecutable()))));

        for (Map.Entry<NameAndDescriptor, String> entry : observedNames.entrySet()) {
            // Adds the entries whose name a tested method uses but no known member has yet. For
            // example, if an act step's method maps to "size" and no group member does, the
            // executable with that entry's name and descriptor is loaded from the class and added
            // under "size".
            if (modelMemberNames.containsValue(entry.getValue()) && !knownNames.containsValue(entry.getValue())) {
                ParameterBinder.loadExecutable(
                        entry.getKey()
                            .withClassName(classType.getRawClass().getName()),
                        this.classLoader
                    )
                    .ifPresentOrElse(executable -> {
                            // A generic class gets a term typed against the class term; otherwise
                            // the executable's declaring class is used. Both use an empty
                            // type-argument array.
                            knownNames.put(classType.getRawClass().getTypeParameters().length > 0
                                    ? ArgumentFlags.of(executable, classType, new TypeDescriptor2[0])
                                    : ArgumentFlags.ofDeclaringClass(executable, new TypeDescriptor2[0]),
                                entry.getValue());
                        },
                        // Do nothing on non-existing executable
                        () -> {
                        });
            }
        }

        final AssertionGenerator assertionGenerator =
            new AssertionGenerator(
                this.config,
                ObjectClassifier.create(
                    test,
                    config
                )
            );

        final Tir base = test.withSteps(test.getStepList().getSteps());

        final AssertionSelector assertionSelector = AssertionSelector.create();
        // The package name of the class under test is passed as the variable prefix.
        final String variablePrefix = ClassNames.getPackageName(this.classType.getRawClass());

        final NoOpAssertionPolicy assertionPolicy = new NoOpAssertionPolicy(assertionSelector);

        final Tir result = assertionGenerator.generateDetailed(base,
            Collections.emptySet(),
            true,
            this.resolver,
            this.settings.getPerMethodTimeouts().getSoftTimeout().toMillis(),
            assertionSelector,
            variablePrefix,
            assertionPolicy);

        // Known named members, plus non-synthetic members without a name
        Set<ArgumentFlags> removableMembers = new LinkedHashSet<>(knownNames.keySet());
        // Members in the model's name map are excluded here, so only unnamed, non-synthetic
        // members of the group are added.
        removableMembers.addAll(this.members.stream()
            .filter(m -> !m.getExecutable().isSynthetic())
            .filter(m -> !modelMemberNames.keySet().contains(m))
            .filter(m -> !knownNames.keySet().contains(m))
            .collect(CollectorUtils.toSet()));

        // Find actual call steps that cannot be asserted on, based on the filters above
        final Set<Step> removableCallSteps =
            result
                .getStepList()
                .getSteps()
                .stream()
                .filter(m -> m instanceof ActStep)
                .filter(step ->
                    !findCallStep(step)
                        .map((callStep) -> findMatchingKey(callStep, removableMembers).isPresent())
                        .orElse(false))
                .collect(CollectorUtils.toSet());

        // Only remove the unmatched call steps if at least one call step remains
        Set<ArgumentFlags> removableMemberKeys;
        // Collects the act steps whose checked call matches no removable member; a step with no
        // call found by findCallStep is collected too. Then it counts all act steps.
        final long callStepCount = result.getStepList().getSteps().stream()
            .filter(m -> m instanceof ActStep)
            .count();
        // Removal happens only if some act step survives. For example, with three act steps of
        // which two are unmatched, those two are removed; if all three were unmatched, none would
        // be removed and the regrouping below would be skipped.
        if (callStepCount > removableCallSteps.size()) {
            result.getStepList().getSteps().removeAll(removableCallSteps);

            removableMemberKeys = removableMembers;
        } else {
            removableMemberKeys = Collections.emptySet();
        }

        // A test without a verify step fails, and the error lists the class's fields, leaving out
        // static final fields and fields declared by Enum.
        if (!result.hasVerifyStep()) {
            final Class<?> javaClass =
                classType.getRawClass();
            // @formatter:off
            throw new BaseException(
                new MissingObserverMessage(
                    ReflectionUtils2.getFieldRefs(javaClass, f ->
                        (!ReflectionUtils2.isStatic(f) || !ReflectionUtils2.isFinal(f))
                            && !f.getDeclaringClass().equals(Enum.class)
                    )
                )
            );
            // @formatter:on
        }
        final Tir outcome = DeadStepRemover.create().transform(result);

        if (removableMemberKeys.isEmpty()) {
            return result;
        }

        // Maps each act step to the key of the removable member it matches, or else to the
        // executable of its checked call. The assertion is active only with -ea; without it, a
        // step with no call makes get() throw NoSuchElementException.
        Map<Step, MemberKey> removable = outcome
            .getStepList()
            .getSteps()
            .stream()
            .filter(m -> m instanceof ActStep)
            .collect(CollectorUtils.toMap(k -> k,
                v -> {
                    // Find the act step checked by the assertion
                    final Optional<ActStep> callStep = findCallStep(v);
                    assert callStep.isPresent() : "expected assertion with call step";
                    // Match one of the removable members, else key by the called executable
                    return findMatchingKey(callStep.get(), removableMemberKeys)
                        .orElse(MemberKey.forExecutable(callStep.get().getEnvironment()));
                }
            ));

        outcome.getStepList().getSteps().removeAll(removable.keySet());

        // Re-append the call steps grouped by member, then ordered by position
        Comparator<Map.Entry<Step, MemberKey>> sameFunctionsTogether =
            Map.Entry.<Step, MemberKey>comparingByValue().thenComparingInt(v -> v.getKey().getPosition().getIndex());

        // Sorted by MemberKey first and then by step position. For example, calls to method m at
        // positions 5 and 7 and a field access at position 2 come back in the order 5, 7, 2,
        // because methods sort before fields.
        List<Step> declareAndCall = removable.entrySet().stream().sorted(sameFunctionsTogether)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

        // The regrouped steps go after all the remaining steps of the outcome.
        outcome.getStepList().getSteps().addAll(declareAndCall);

        return result;
    }

    /**
     * Returns the act step checked by an assertion step, if there is one.
     */
    private static Optional<ActStep> findCallStep(Step v) {
        // Only AssertSame and AssertEquals count, and only when their actual value is an ActStep.
        final Step step;
        if (v instanceof AssertSame) {
            step = ((AssertSame) v).getActual();
        } else if (v instanceof AssertEquals) {
            step = ((AssertEquals) v).getActual();
        } else {
            return Optional.empty();
        }
        if (step instanceof ActStep) {
            return Optional.of((ActStep) step);
        }
        return Optional.empty();
    }

    /**
     * Walks down the receiver chain of instance-method calls and returns a method key for the
     * first call whose method is in the set. It moves to a receiver only while that receiver's
     * type is boxed. The step where the walk stops gives a field key if it is a field access,
     * whether or not its type is boxed; otherwise the result is empty.
     */
    private static Optional<MemberKey> findMatchingKey(ActStep actStep, Set<ArgumentFlags> execSteps) {
        Step currentStep = actStep;

        // Look for functions
        while (currentStep instanceof InstanceMethodExpression) {
            InstanceMethodExpression ims = (InstanceMethodExpression) currentStep;
            ArgumentFlags memberAccess = ims.getMethod();

            if (execSteps.contains(memberAccess)) {
                return Optional.of(MemberKey.forExecutable(ims.getEnvironment()));
            }

            // Move to the receiver, and continue only while its type is boxed
            currentStep = ims.getReceiver();
            if (!TypeTerms.isBoxed(currentStep.getType())) {
                break;
            }
        }

        // Looks for fields
        if (currentStep instanceof FieldAccessStep) {
            final FieldAccessStep fieldAccessStep = (FieldAccessStep) currentStep;
            return Optional.of(MemberKey.forField(fieldAccessStep.getFieldName()));
        }

        return Optional.empty();
    }

    /**
     * Static so that the same name lookup serves any class; members whose executable has no entry
     * in the class's index map are dropped.
     */
    public static Map<ArgumentFlags,String> nameMembers(ClassInfoIndex config, List<ArgumentFlags> members, ClassTypeTerm classType) {
        final Map<NameAndDescriptor, String> names =
            config.gettersOf(classType.getRawClass().getName());

        return members
            .stream()
            .filter(m -> names.containsKey(NameAndDescriptor.fromExecutable(m.getExecutable())))
            .collect(CollectorUtils.toMap(m -> m, v -> names.get(
                NameAndDescriptor.fromExecutable(v.getExecutable()))));
    }
}
