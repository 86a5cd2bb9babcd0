/*
 * Converts a test's input step graph into TIR steps on the document's TIR, then attaches a
 * dependency-injection attribute to it. arrange checks its preconditions and resolves step types,
 * using unification with a shadow resolver as fallback. ArrangeBuilder turns those types into a
 * type map, which is handed to TirStepVisitor before the graph accepts it. The visitor records one
 * TIR step per graph node and reads earlier nodes' steps back as operands, and the last step
 * becomes the act. In any Spring mode other than NONE, beans and dependencies that the visitor
 * registers in the shared attribute builder are combined with context locations, ordered classes,
 * profiles and property sources before the attribute is built.
 */
package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.graph.TopologicalSorter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringAnnotations;
import com.zalviren.cover.spring.SpringMockBeanAttributeBuilder;
import com.zalviren.cover.spring.SpringContextFactory;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.SpringMode;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.arrange.ArrangeBase;
import com.zalviren.cover.ris.arrange.SuperMethodFinder;
import com.zalviren.cover.ris.transform.shadow.ShadowStepResolver;
import com.zalviren.cover.ris.transform.shadow.StepResolver;
import com.zalviren.cover.ris.transform.shadow.TypeVariableResolver;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Dependency2;
import com.zalviren.cover.ris.stubbing.actions.DoNothingAction;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.stubbing.actions.Trigger;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.EnumValue;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.unification.Unifier;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.BindingException;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Field;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Arrange step that runs once per generator, since arrange asserts that the visitor's type map has
 * not yet been set.
 */
public class ArrangeGenerator extends ArrangeBase {

    private static final Logger LOG = LogSupport.getLogger(ArrangeGenerator.class);
    /**
     * The document whose graph is read and whose TIR is written; execute ignores its own argument
     * and always works on this one.
     */
    private final TestDocument input;
    private final ClassInfoIndex classInfoIndex;
    /**
     * Package of the target method's class, used to tell project fields and types apart from
     * library ones.
     */
    private final String packageName;
    /**
     * When false, any assignment node in the graph makes arrange fail before any type work starts.
     */
    private final boolean checkUndefinedSteps;
    private final ExtractionOptions settings;
    /**
     * Shares the output builder below, so beans and dependencies it registers while visiting end
     * up in the attribute that arrange builds afterwards.
     */
    private final ArrangeGenerator.TirStepVisitor typeVisitor;
    private final ClassLoaderProvider typeTable;
    /**
     * Gathers mock beans, dependencies, context configuration, profiles and property sources until
     * buildMockBeanAttribute is called.
     */
    private final SpringMockBeanAttributeBuilder output;

    public ArrangeGenerator(TestDocument input, ExtractionOptions settings, boolean checkUndefined) {
        this.input = input;
        packageName = ClassNames.getPackageName(input.target.method.className);
        classInfoIndex = input.classInfoIndex;
        this.settings = settings;
        checkUndefinedSteps = checkUndefined;
        typeTable = input.tir.getTypeFactory();
        output = new SpringMockBeanAttributeBuilder();
        typeVisitor = new TirStepVisitor(input, output);
    }

    /**
     * Builds a StepResolver by collecting type constraints from each step of the graph and
     * unifying them all at once.
     */
    private static StepResolver resolveTypes(
            StepGraph graph,
            ClassLoader loader,
            ClassInfoIndex classIndex,
            ClassLoaderProvider typeFactory,
            ClassLoaderProvider provider,
            String pkg) {

        // Built before unification is tried, because it is either returned on failure or kept as
        // the backup of the unifying resolver.
        StepResolver backup = new ShadowStepResolver(loader, classIndex, typeFactory, provider, pkg);
        StepTypeResolver resolver = new StepTypeResolver(loader);
        // One flat constraint list covering every step, so unification sees the whole graph and
        // not each step alone.
        ArrayList constraints = graph.getSteps().stream()
                .flatMap(step -> resolver.actionStepTypes(step).stream())
                .collect(Collectors.toCollection(ArrayList::new));

        try {
            Unifier result = Unifier.unify(constraints);
            if (!result.unhandledConstraints.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Some constraints where not handled by unifier:\n");
                sb.append(result);
            }

            // Combines the type variables that StepTypeResolver collected with the unifier's
            // substitution, and keeps the shadow resolver as backup.
            return new TypeVariableResolver(
                    resolver.typeVariables,
                    result.getSubstitution(),
                    loader,
                    backup);
        } catch (Unifier.UnificationException | Unifier.IntractableException | BindingException
                | Unifier.DepthExceededException e) {
            e.getMessage();
            // Any of the listed unification failures falls back to the shadow resolver alone, so
            // arrange still goes on with types.
            return backup;
        }
    }

    /** As an arrange step it runs on the document it was made for. */
    @Override
    public final void execute(TestDocument document) {
        arrange();
    }

    /**
     * Order matters: preconditions, type resolution, type map, visiting, Spring configuration,
     * then the DI attribute, because later stages read what earlier ones stored.
     */
    public final void arrange() {
        // The TIR must start without steps, since endTest takes the last step in the list as the
        // act.
        assert input.tir.getStepList()
                              .getSteps()
                              .isEmpty() : String.format("Expected empty list of steps but got list of size %d",
                                                         input.tir.getStepList()
                                                                        .getSteps()
                                                                        .size());

        assert typeVisitor.typeMap == null : "Expected a null visitor type map";

        // Without at least one call there is no step that can become the act.
        assert !input.inputFlow.getCalls().isEmpty() : "Expected at least one invocation";

        // Assignments are only turned into typed null steps, so when undefined-step checking is
        // off they are rejected outright.
        if (!checkUndefinedSteps && !input.inputFlow.getAssignments().isEmpty()) {
            throw new IllegalArgumentException("The input test has undefined steps");
        }
        // Each rule must name its bean class because visitRule builds a mock or a bean lookup from
        // that type.
        for (Rule r : input.inputFlow.getRules()) {
            Objects.requireNonNull(r.beanClass, "Unable to generate TIR for mocks with undefined class name");
        }

        assert this.typeVisitor.typeMap == null : "The visitor type map should be initialized only once";

        // The model's class loader is used so that types resolve against the code under test.
        StepResolver resolver = resolveTypes(
                input.inputFlow,
                input.model.getClassLoader(),
                classInfoIndex,
                typeTable,
                input.tir.getTypeFactory(),
                packageName);

        ArrangeBuilder arranger = new ArrangeBuilder(typeTable, resolver, classInfoIndex, packageName);
        // The type map has to be in place before accept, because every visitor method that calls
        // typeOf or reads typeMap asserts that it is non-null.
        this.typeVisitor.typeMap = arranger.arrange(input.inputFlow);
        this.input.inputFlow.accept(this.typeVisitor);

        // Only Spring modes need a test context; for NONE this whole block is skipped and the
        // attribute is empty.
        if (!settings.springMode.equals(SpringMode.NONE)) {
            Collection<Reference> beans = input.inputFlow.getReferences();
            assert !beans.isEmpty() : "expecting arrangeFlow to have Spring Beans";

            // Collects the distinct context tags of all referenced beans, which the assertion
            // below requires to be exactly one.
            Set<Tag> contexts = beans
                    .stream()
                    .map(b -> b.attribute.context)
                    .collect(CollectorUtils.toSet());

            assert contexts.size() == 1 : "expecting Spring Beans to share a single Spring Context";

            // Reads the conditions of that single context and keeps the values of class path
            // resource entries only.
            List<String> classPathResources = input.model.conditionsOf(contexts.iterator().next())
                    .stream()
                    .filter(entry -> entry.kind.equals(Metadata.ResourceKind.CLASS_PATH_RESOURCE))
                    .map(entry -> entry.value)
                    .collect(Collectors.toList());

            // Build list of configs, maintaining the user specified order
            Set<String> userClasspathResources = new LinkedHashSet<String>();
            // Profile config files are added before the resources, and the linked set keeps the
            // first position of each name, so for profile files [a.xml] and resources [a.xml,
            // b.xml] the list becomes [a.xml, b.xml].
            userClasspathResources.addAll(SpringContextFactory.profileConfigFiles(settings.profiles));
            userClasspathResources.addAll(classPathResources);
            ArrayList<String> classPathList = new ArrayList<>(userClasspathResources);

            TestContextSettings contextSettings = TestContextSettings.ofLocations(
                    SpringContextFactory.existingClasspathResources(input.model.getClassLoader(), classPathList));

            // Add classes in specific order
            contextSettings.setClasses(orderedClasses());
            // The configuration goes into the same builder the visitor filled, so the final
            // attribute holds both.
            output.setContextConfiguration(contextSettings);
            output.addProfiles(settings.profiles);

            // Applied placeholders and matched property conditions are both written as key=value
            // test property sources; a pair ("x", "1") becomes "x=1".
            List<Pair<String, String>> pairs = input.model.getMatchedPropertyConditions();
            Stream.concat(input.model.getAppliedPlaceholders().stream(), pairs.stream())
                    .forEach(pair -> output.addTestPropertySource(pair.first + "=" + pair.second));

            // An initializer is only added when matched property conditions exist, with Spring
            // Boot test support checked first and plain Spring test support second; with neither
            // present, nothing is added.
            if (!pairs.isEmpty()) {
                if (SpringAnnotations.isSpringBootTestPresent(input.model.getClassLoader())) {
                    output.addDependencyAnnotation(ScanStrategy.INSTANCE.getConfigDataApplicationContextInitializer());
                } else if (SpringAnnotations.isSpringTestPresent(input.model.getClassLoader())) {
                    output.addDependencyAnnotation(ScanStrategy.INSTANCE.getConfigFileApplicationContextInitializer());
                }
            }
        }

        // NONE yields an EmptyAttribute. Otherwise buildMockBeanAttribute receives true only for FULL.
        Attribute diAttribute = settings.springMode.equals(SpringMode.NONE) ? new EmptyAttribute() : output.buildMockBeanAttribute(
                input.tir.getLegacyType().getDefiningType(),
                new ClassFilter(),
                settings.springMode.equals(SpringMode.FULL));
        // Set only after visiting and Spring setup, since the attribute carries the mock beans and
        // dependencies registered during the visit.
        input.tir.setDiAttribute(diAttribute);

        int stepCount = input.tir.getStepList().getSteps().size();
        int declCount = input.tir.getDeclarations().size();
        int annCount = input.tir.getClassAnnotations().size();
        String actSummary = input.tir.getSingleAct().describe();
    }

    /**
     * Returns the list of classes required to be initialised in the test context.
     *
     * The ordering of the list guarantees that all initialisation dependencies of
     * a class preceed the class.
     *
     * @return Ordered context classes.
     */
    private List<Class<?>> orderedClasses() {
        // Map referenced classes to their canonical tag
        Map<Tag, Tag> mapClass = new LinkedHashMap<>();
        // A reference with an AOP target is keyed under that target's tag, so a proxy and what it
        // wraps count as one class.
        for (Reference referenceStep : input.inputFlow.getReferences()) {
            Tag canonicalTag = referenceStep.attribute.aopTarget == null
                    ? referenceStep.tag
                    : referenceStep.attribute.aopTarget;
            mapClass.put(referenceStep.tag, canonicalTag);
        }

        // Canonical tags that the references cover; dependencies outside this set are filtered out
        // of the graph below.
        Set<Tag> seenClasses = mapClass.values()
                .stream()
                .collect(CollectorUtils.toSet());

        // Map each class to its canonical dependent classes
        Map<Tag, Set<Tag>> mapDependencies = new LinkedHashMap<>();
        // Each dependency tag is translated through the same canonical map, and references that
        // share a canonical tag merge their dependency sets.
        for (Reference referenceStep : input.inputFlow.getReferences()) {
            Set<Tag> dependents = mapDependencies.computeIfAbsent(mapClass.get(referenceStep.tag),
                                                                  __ -> new LinkedHashSet<>());
            Arrays.stream(referenceStep.attribute.dependencies)
                    .map(mapClass::get)
                    .forEach(dependents::add);
        }

        // Sort dependents by rank
        Comparator<Tag> rankComparator = Comparator.comparing(input.model::getRank);
        // Keys are ordered by the model's rank, and each dependency set is sorted by rank as well,
        // so the sorter sees a fixed order.
        Map<Tag, Set<Tag>> graph = new TreeMap<>(rankComparator);
        mapDependencies.forEach((tag, dependents) ->
                                        graph.put(tag, dependents.stream()
                                                          .filter(seenClasses::contains)
                                                          .sorted(rankComparator)
                                                          .collect(CollectorUtils.toSet())));

        // Topological sort + classloading
        List<Tag> sorted = new TopologicalSorter<>(graph).sort();
        // The sorter's result is reversed to meet the contract above: if A depends on B, the
        // returned list has B before A.
        Collections.reverse(sorted);
        // Several tags can map to the same Class, for example two beans of one type, and distinct
        // keeps only the first occurrence.
        return sorted.stream()
                .map(input.model::classOf)
                // Removes duplicates
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Turns each graph node into a TIR step through TestTirBuilder and records it in stepMap. A
     * node's operands are looked up through stepOf, which asserts they were recorded, so every
     * operand must be visited before the node that uses it.
     */
    static final class TirStepVisitor implements StepVisitor {

        /**
         * Static environment for Class.forName(String), used by visitArgument to load a class by
         * name inside the generated test.
         */
        private static final Environment forName = Environment.create(
                Bound.of(Class.class),
                ReflectionUtils2.getDeclaredMethodOrNull(
                        Class.class,
                        "forName",
                        String.class), new Bound[0]);
        /**
         * Inferred types of nodes, calls and conditions; null until the generator sets it once,
         * right before the graph accepts this visitor.
         */
        @Nullable
        ArrangeValues typeMap = null;
        /**
         * A later recordStep for the same node replaces the earlier step.
         */
        private Map<Node2, Step> stepMap; // maps initializer steps to TIR steps
        private final Tir testInput;
        private final TestTirBuilder tirFactory;
        private final ClassInfoIndex classInfoIndex;
        private final String packageName;
        private final SpringMockBeanAttributeBuilder outputBuilder;

        public TirStepVisitor(TestDocument document, SpringMockBeanAttributeBuilder builder) {
            this.testInput = document.tir;
            // The builder appends new steps at the end of the TIR's step list, which is why
            // endTest can take the last step as the act.
            this.tirFactory = TestTirBuilder.createAtEnd(this.testInput.getTypeFactory(), this.testInput);
            this.stepMap = new LinkedHashMap<>();
            this.outputBuilder = builder;
            this.classInfoIndex = document.classInfoIndex;
            this.packageName = ClassNames.getPackageName(document.target.method.className);
            new Streams();
        }

        @Override
        public final void beginTest() {
            // Both assertions check the required order: the type map is set and no node has been
            // visited yet.
            assert this.typeMap != null : "Expected non-null";
            assert this.stepMap.isEmpty() : "Expected empty stepMap";
        }

        @Override
        public final void endTest() {
            // The last recorded step has to be an ActStep; it is stored as the test's act.
            List<Step> actions = this.testInput.getStepList().getSteps();
            assert !actions.isEmpty() : "Expected at least one step";
            Step act = actions.get(actions.size() - 1);
            assert act instanceof ActStep : "Expected act instanceof AbstractInvoke";
            testInput.setAct((ActStep) act);
        }

        @Override
        public final void visitNode(Node2 instrAstNode) {
            // Do nothing
        }

        /**
         * Picks construct, invokeStatic or invokeInstance from the method's flags, in that order,
         * with operands taken from stepMap in declaration order.
         */
        @Override
        public final void visitCall(Call call) {

            assert typeMap != null : "the visitor should only be used after type map initialization";
            // requireNonNull makes a call without a resolved method fail here instead of deeper in
            // the builder.
            ArgumentFlags method = ArgumentFlags.fromTypeToken(Objects.requireNonNull(typeMap.calls.get(call)));
            // An operand with no recorded step maps to null in this array, because stepMap.get is
            // used here and not stepOf.
            Step[] arguments = Arrays.stream(call.operands).map(stepMap::get).toArray(Step[]::new);

            if (method.isConstructor()) {
                recordStep(call, tirFactory.construct(method, arguments));
            } else if (method.isStatic()) {
                recordStep(call, tirFactory.invokeStatic(method, arguments));
            } else {
                assert call.target != null : "Expected non-null step.this_";
                Step stepThis = Objects.requireNonNull(stepMap.get(call.target));
                // For an instance call the method is looked up again from the receiver's step
                // through SuperMethodFinder, and that declaring method is the one invoked.
                Environment auxMethod = SuperMethodFinder.findDeclaringMethod(stepThis, typeMap.calls.get(call));
                recordStep(call, tirFactory.invokeInstance(ArgumentFlags.fromTypeToken(auxMethod), stepThis, arguments));
            }
        }

        @Override
        public final void visitLiteral(Literal literal) {
            final Object value = literal.value;
            // A null literal has no runtime class, so its type comes from the type map and the
            // step is a typed null.
            if (value == null) {
                recordStep(literal, tirFactory.immediate(typeOf(literal).toTypeTerm()));
            } else {
                // The boxed class is mapped to its primitive class, so an Integer 5 becomes an int
                // immediate and not an Integer one.
                final Class<?> literalClass = ReflectionUtils2.toPrimitiveClass(value.getClass());
                recordStep(literal, tirFactory.immediate(literalClass, value));
            }
        }

        @Override
        public final void visitArgument(Argument argument) {
            // The argument's class name becomes a string immediate passed to Class.forName, so the
            // generated test loads the class at run time.
            String className = argument.value.name;
            ImmediateExpression val = tirFactory.immediate(className);
            Step classArg = tirFactory.invokeStatic(ArgumentFlags.fromTypeToken(forName), val);
            recordStep(argument, classArg);
        }

        @Override
        public final void visitDeclaration(Declaration declaration) {
            // A declaration node must have an array type; its component type is used for the
            // literal.
            Bound arrayBound = typeOf(declaration);
            assert (arrayBound.isArray()) : String.format("Expected array type but got %s",
                                                          arrayBound.getRawClass().getName());

            Bound componentBound = Bound.of(arrayBound.getRawClass().getComponentType());
            List<Step> elements = Arrays.stream(declaration.operands)
                    .map(this::stepOf)
                    .collect(Collectors.toList());
            // The literal holds only the elements the graph gives, one step per operand.
            ArrayLiteral literal = tirFactory.newArrayLiteral(componentBound.toTypeTerm(), elements);

            // With fewer elements than the recorded true length, a full-size array is allocated
            // and the literal is copied into its front; for length 5 and two elements, slots 0 and
            // 1 are copied and slots 2 to 4 keep their defaults.
            if (elements.size() < declaration.array.trueLength) {

                // 1. Allocate the array
                ImmediateExpression size = tirFactory.immediate(declaration.array.trueLength);
                Bound componentType = Bound.of(typeOf(declaration).getRawClass().getComponentType());
                NewArray newArray = tirFactory.newArray(componentType.toTypeTerm(), size);
                // The allocated array, not the literal, is recorded for the node, so users of the
                // node see the full length.
                recordStep(declaration, newArray);

                // 2. Copy the array
                int length = elements.size();
                // Source and destination both start at index 0, and the count is the number of
                // elements.
                ImmediateExpression from = tirFactory.immediate(0);
                ImmediateExpression to = tirFactory.immediate(0);
                ImmediateExpression len = tirFactory.immediate(length);
                Environment arrayCopy = Environment.create(Bound.of(System.class), TypeHelper.findMethod(
                        System.class,
                        "arraycopy",
                        Object.class,
                        int.class,
                        Object.class,
                        int.class,
                        int.class), new Bound[0]);
                // The copy call is appended through the builder after the allocation, so in the
                // step list it comes after the array it writes to.
                tirFactory.invokeStatic(ArgumentFlags.fromTypeToken(arrayCopy), literal, from, newArray, to, len);
            } else {
                recordStep(declaration, literal);
            }
        }

        /**
         * A variable node reads a static field: enum types give an enum literal, other types a
         * static field get.
         */
        @Override
        public final void visitVariable(Variable ref) {
            Bound varType = typeOf(ref);
            if (varType.getRawClass().isEnum()) {
                // enum constants are written as literals
                EnumValue enumValue = new EnumValue(ref.field.getFieldName(), varType.getRawClass());
                ImmediateExpression enumLiteral = tirFactory.immediate(varType.toTypeTerm(), enumValue.getValue());
                recordStep(ref, enumLiteral);
            } else {
                // The declaring class is resolved by name through the symbol table, and its field
                // is read statically by name.
                Bound type = tirFactory.getSymbolTable().resolveClass(ref.field.getClassName());
                Step fieldAccess = tirFactory.staticFieldGet(type.toTypeTerm(), ref.field.getFieldName(), false);
                recordStep(ref, fieldAccess);
            }
        }

        /**
         * Writes a value into a field, either directly or through reflection, and records the
         * write as this node's step.
         */
        @Override
        public final void visitInvoke(Invoke invoke) {
            ClassLoaderProvider table = tirFactory.getSymbolTable();
            ClassLoader loader = table.getClassLoader();
            Field field = invoke.event.field.resolveField(loader);
            // Fields that match the project package are written with plain field puts, all others
            // reflectively.
            boolean isProject = ReflectionUtils.matchesField(classInfoIndex, field, packageName);

            Step value = stepOf(invoke.value);
            Bound fieldType = table.resolveClass(invoke.event.field.getClassName());
            // The field's declared type as seen from the resolved owning type is the target type
            // for the value.
            Bound valueType = fieldType.fieldOf(field);

            // Avoid unnecessary casting
            if (!value.getType().toRuntimeType().isSubtypeOf(valueType)) {
                // A cast is added only when the value's runtime type is not a subtype of the field
                // type; an Object-typed value written to a String field gets a cast, while a
                // String value does not.
                value = tirFactory.cast(valueType.toTypeTerm(), value);
            }

            Step write;
            if (isProject) {
                // Static project fields are put through the owning type, instance fields through
                // the target node's step and type.
                if (invoke.event.isStatic()) {
                    write = tirFactory.staticFieldPut(fieldType.toTypeTerm(),
                                                           invoke.event.field.getFieldName(),
                                                           value);
                } else {
                    Step target = stepOf(invoke.target);
                    write = tirFactory.fieldPut(typeOf(invoke.target)
                                                             .toTypeTerm(),
                                                     invoke.event.field.getFieldName(),
                                                     target,
                                                     value);
                }
            } else {
                // For a static reflective write the target is an immediate of the owning type,
                // since no instance exists.
                Bound targetType = invoke.event.isStatic() ? fieldType : typeOf(invoke.target);
                Step target = invoke.event.isStatic() ? tirFactory.immediate(targetType.toTypeTerm()) : stepOf(invoke.target);
                write = tirFactory.reflectiveFieldPut(targetType.toTypeTerm(), invoke.event.field.getFieldName(), target, value);
            }
            recordStep(invoke, write);
        }

        @Override
        public final void visitRule(Rule rule) {
            // The rule's type from the type map is used both for the registered mock bean and for
            // the step that obtains it.
            Bound ruleType = typeOf(rule);
            // With a value, a mock bean is registered and the step fetches that bean by name.
            // Without one, the type's default is used and no bean is registered.
            if (rule.springBeanName != null) {
                // The bean is registered in the shared builder, so it appears in the attribute
                // built after the visit.
                outputBuilder.addMockBean(ruleType.getRawClass(), rule.springBeanName);
                Step mockValue = tirFactory.getBean(ruleType.toTypeTerm(), rule.springBeanName);
                recordStep(rule, mockValue);
            } else {
                Step mockValue = tirFactory.mockInstance(ruleType.toTypeTerm());
                recordStep(rule, mockValue);
            }

        }

        /*
         * Builds the mock act from the condition step, the argument types of
         * the mocked method and the actions of the requirements.
         */
        @Override
        public final void visitCondition(Condition cond) {
            assert typeMap != null : "the visitor should only be used after type map initialization";

            // The mock's step must already be recorded, and the condition's environment must be in
            // the type map.
            Step value = this.stepOf(cond.mock);
            Environment env = Objects.requireNonNull(typeMap.conditionEnvironments.get(cond));
            // One typed argument matcher is made for each parameter type of the mocked method, in
            // parameter order.
            List<ArgumentMatcher> arguments = Arrays.stream(ArgumentFlags.fromTypeToken(env).getParameterTypes())
                    .map(TypedArgument::new)
                    .collect(Collectors.toList());
            // Actions keep the order of the condition's requirements.
            List<MockAction> actions = cond.getActions()
                    .stream()
                    .map(this::toAction)
                    .collect(Collectors.toList());

            ArgumentFlags method = ArgumentFlags.fromTypeToken(env);
            tirFactory.mockInstanceMethod(method, value, arguments, actions);
        }

        /**
         * Maps a requirement to a mock action: DoNothingAction gives do-nothing, Dependency2 a
         * return of its result, and anything else is asserted to be a Trigger and throws its
         * result.
         */
        private MockAction toAction(Requirement requirement) {
            if (requirement instanceof DoNothingAction) {
                return new com.zalviren.tir.steps.base.stubbing.DoNothingAction();
            } else {
                // Every requirement other than do-nothing needs a result, and that result's step
                // must already be recorded.
                Step value = stepOf(Objects.requireNonNull(requirement.getResult()));
                if (requirement instanceof Dependency2) {
                    return new ReturnValueAction(value);
                } else {
                    assert requirement instanceof Trigger : String.format("Unexpected action type: %s",
                                                                          requirement.getClass().getName());
                    return new ThrowAction(value);
                }
            }
        }

        @Override
        public final void visitReference(Reference ref) {
            // The reference is registered as a named dependency and then read back in the test by
            // type and that same name.
            final Bound refType = typeOf(ref);
            this.outputBuilder.addDependency(refType, ref.attribute.name);
            Step object = tirFactory.getBean(refType.toTypeTerm(), ref.attribute.name);
            recordStep(ref, object);
        }

        @Override
        public final void visitAlternation(Alternation alternation) {
            Step left = this.stepOf(alternation.first);
            Step right = this.stepOf(alternation.second);
            // Builds an array load that uses the first node's step as the array and the second's
            // as the index.
            Step tirNode = this.tirFactory.newArrayLoad(left, right);
            recordStep(alternation, tirNode);
        }

        @Override
        public final void visitAssignment(Assignment2 assignment) {
            // An assignment node becomes a typed null of its inferred type.
            Step nullStep = tirFactory.immediate(typeOf(assignment).toTypeTerm());
            recordStep(assignment, nullStep);
        }

        /**
         * Returns the inferred type of a node; a missing entry trips the assertion, and with
         * assertions off null is returned.
         */
        private Bound typeOf(Node2 instrStep) {
            assert typeMap != null : "the visitor should only be used after type map initialization";
            Bound result = typeMap.bounds.get(instrStep);

            assert result != null : new StringBuilder().append("Input step '")
                    .append(instrStep)
                    .append("' has no associated type, type maps are wrongly initialized")
                    .toString();

            return result;
        }

        /**
         * Returns the step already recorded for a node; with assertions off a missing node yields
         * null.
         */
        private Step stepOf(Node2 instrStep) {
            final Step result = stepMap.get(instrStep);

            assert result != null : new StringBuilder().append("InitStep '")
                    .append(instrStep)
                    .append("' has no associated TIR step")
                    .toString();

            return result;
        }

        private void recordStep(Node2 instrStep, Step tirStep) {
            stepMap.put(instrStep, tirStep);
        }
    }
}
