package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.graph.TopologicalSorter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.integration.spring.SpringDetector;
import com.zalviren.cover.spring.SpringMockBeanAttributeBuilder;
import com.zalviren.cover.integration.spring.SpringResources;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.SpringMode;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.arrange.SuperMethodFinder;
import com.zalviren.cover.ris.transform.shadow.ShadowStepResolver;
import com.zalviren.cover.ris.transform.shadow.StepResolver;
import com.zalviren.cover.ris.transform.shadow.TypeVariableResolver;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.extract.model.step.init.Alternation;
import com.zalviren.cover.ris.extract.model.step.init.Argument;
import com.zalviren.cover.ris.extract.model.step.init.Assignment2;
import com.zalviren.cover.ris.extract.model.step.init.Call;
import com.zalviren.cover.ris.extract.model.step.init.Declaration;
import com.zalviren.cover.ris.extract.model.step.init.Invoke;
import com.zalviren.cover.ris.extract.model.step.init.Literal;
import com.zalviren.cover.ris.extract.model.step.init.Node2;
import com.zalviren.cover.ris.extract.model.step.init.Reference;
import com.zalviren.cover.ris.extract.model.step.init.Variable;
import com.zalviren.cover.ris.extract.model.step.mock.Condition;
import com.zalviren.cover.ris.extract.model.step.mock.Dependency2;
import com.zalviren.cover.ris.extract.model.step.mock.Nothing;
import com.zalviren.cover.ris.extract.model.step.mock.Requirement;
import com.zalviren.cover.ris.extract.model.step.mock.Rule;
import com.zalviren.cover.ris.extract.model.step.mock.Trigger;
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
import com.zalviren.tir.expression.step.mock.DoNothingAction;
import com.zalviren.tir.expression.step.mock.MockAction;
import com.zalviren.tir.expression.step.mock.ReturnValueAction;
import com.zalviren.tir.expression.step.mock.ThrowAction;
import com.zalviren.tir.expression.step.mock.TypedArgument;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.factory.TypeFactory;
import com.zalviren.tir.unification.Unifier;
import com.zalviren.tir.types.unification.constraint.ArgumentFlags;
import com.zalviren.tir.types.unification.constraint.ConstraintException;
import com.zalviren.tir.types.unification.constraint.TypeDescriptor2;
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
 * Turns the step graph of a TestDocument into TIR. It resolves the types, visits every step to
 * build TIR steps and, for any Spring mode other than NONE, fills the DI attribute with context
 * classes, classpath resources, properties and a scan strategy.
 */
public class ArrangeGenerator {

    private static final Logger LOG = LogSupport.getLogger(ArrangeGenerator.class);
    private final TestDocument input;
    private final ClassInfoIndex classpath;
    private final String packageName;
    private final boolean checkUndefinedSteps;
    private final ExtractionOptions settings;
    private final ArrangeGenerator.TirStepVisitor typeVisitor;
    private final TypeFactory typeTable;
    private final SpringMockBeanAttributeBuilder output;

    public ArrangeGenerator(TestDocument input, ExtractionOptions settings, boolean checkUndefined) {
        this.input = input;
        packageName = input.testClass.clazz.getPackage();
        classpath = input.classIndex;
        this.settings = settings;
        checkUndefinedSteps = false;
        typeTable = new TypeFactory(packageName, input.metadata.getClassLoader(), classpath);
        output = new SpringMockBeanAttributeBuilder();
        typeVisitor = new TirStepVisitor(input, output);
    }

    /**
     * Gathers the type constraints of every step and unifies them. On success it returns a
     * TypeVariableResolver backed by the shadow resolver. If the unifier throws any of the caught
     * exceptions, the shadow resolver alone is returned, so callers always receive a resolver.
     */
    private static StepResolver resolveTypes(
            StepGraph graph,
            ClassLoader loader,
            ClassInfoIndex classIndex,
            TypeFactory typeFactory,
            ClassLoaderProvider provider,
            String pkg) {

        // Built first because it serves two roles: the fallback inside TypeVariableResolver and
        // the sole result when unification fails.
        StepResolver backup = new ShadowStepResolver(loader, classIndex, typeFactory, provider, pkg);
        StepTypeResolver resolver = new StepTypeResolver(loader);
        ArrayList constraints = graph.getSteps().stream()
                .flatMap(step -> resolver.actionStepTypes(step).stream())
                .collect(Collectors.toCollection(ArrayList::new));

        try {
            // Unhandled constraints do not fail the run; their substitution is still used.
            Unifier result = Unifier.unify(constraints);
            if (!result.unhandledConstraints.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Some constraints where not handled by unifier:\n");
                sb.append(result);
            }

            return new TypeVariableResolver(
                    resolver.typeVariables,
                    result.getSubstitution(),
                    loader,
                    backup);
        } catch (Unifier.UnificationException | Unifier.IntractableException | ConstraintException
                | Unifier.DepthExceededException e) {
            e.getMessage();
            return backup;
        }
    }

    /**
     * Meant to run once per instance. The visitor appends to the test's step list and this method
     * sets its type map, so the asserts require both to be untouched on entry.
     */
    public final void arrange() {
        assert input.testInput.getStepList()
                              .getSteps()
                              .isEmpty() : String.format("Expected empty list of steps but got list of size %d",
                                                         input.testInput.getStepList()
                                                                        .getSteps()
                                                                        .size());

        assert typeVisitor.typeMap == null : "Expected a null visitor type map";

        assert !input.stepGraph.getCalls().isEmpty() : "Expected at least one invocation";

        // Assignment steps count as undefined. With checkUndefinedSteps false, any one of them
        // rejects the input.
        if (!checkUndefinedSteps && !input.stepGraph.getAssignments().isEmpty()) {
            throw new IllegalArgumentException("The input test has undefined steps");
        }
        // Every rule needs a class name; a null one fails here, before any TIR is built.
        for (Rule r : input.stepGraph.getRules()) {
            Objects.requireNonNull(r.className, "Unable to generate TIR for mocks with undefined class name");
        }

        assert this.typeVisitor.typeMap == null : "The visitor type map should be initialized only once";

        // Types must be resolved before ArrangeBuilder runs. The type map must be set before
        // accept, because the visitor's start and typeOf depend on it.
        StepResolver resolver = resolveTypes(
                input.stepGraph,
                input.metadata.getClassLoader(),
                classpath,
                typeTable,
                input.testInput.getTypeFactory(),
                packageName);

        ArrangeBuilder arranger = new ArrangeBuilder(typeTable, resolver, classpath, packageName);
        this.typeVisitor.typeMap = arranger.arrange(input.stepGraph);
        this.input.stepGraph.accept(this.typeVisitor);

        if (!settings.springMode.equals(SpringMode.NONE)) {
            Collection<Reference> beans = input.stepGraph.getReferences();
            assert !beans.isEmpty() : "expecting arrangeFlow to have Spring Beans";

            Set<Tag> contexts = beans
                    .stream()
                    .map(b -> b.info.context)
                    .collect(CollectorUtils.toSet());

            // This is checked only by an assert. With assertions off, just the element that
            // iterator().next() returns is used below.
            assert contexts.size() == 1 : "expecting Spring Beans to share a single Spring Context";

            List<String> classPathResources = input.metadata.getEntries(contexts.iterator().next())
                    .stream()
                    .filter(entry -> entry.kind.equals(Metadata.ResourceKind.CLASS_PATH_RESOURCE))
                    .map(entry -> entry.value)
                    .collect(Collectors.toList());

            // Build list of configs, maintaining the user specified order
            Set<String> userClasspathResources = new LinkedHashSet<String>();
            // User config files come first, then the resources recorded for the context. The
            // LinkedHashSet keeps the first occurrence of each. For example, user [a.xml] and
            // recorded [b.xml, a.xml] give [a.xml, b.xml].
            userClasspathResources.addAll(SpringResources.profileConfigFiles(settings.configFiles));
            userClasspathResources.addAll(classPathResources);
            ArrayList<String> classPathList = new ArrayList<>(userClasspathResources);

            // Only resources that exist on the test class loader are added.
            SpringResources.existingClasspathResources(input.metadata.getClassLoader(), classPathList)
                    .forEach(output::addClasspathResource);

            // Add classes in specific order
            TestContextSettings contextSettings = TestContextSettings.of(orderedClasses());
            output.copyFrom(contextSettings);
            output.addConfigFiles(settings.configFiles);

            List<Pair<String, String>> pairs = input.metadata.getPairs();
            // Config pairs come before metadata pairs, and each is added as "key=value". For
            // example, ("server.port", "0") becomes "server.port=0".
            Stream.concat(input.metadata.getConfigPairs().stream(), pairs.stream())
                    .forEach(pair -> output.addProperty(pair.first + "=" + pair.second));

            // A scan strategy is added only when metadata pairs exist; config pairs alone do not
            // trigger it. Spring Boot Test wins over Spring Test, and with neither present no
            // strategy is added.
            if (!pairs.isEmpty()) {
                if (SpringDetector.isSpringBootTestPresent(input.metadata.getClassLoader())) {
                    output.addStrategy(ScanStrategy.springBootTest());
                } else if (SpringDetector.isSpringTestPresent(input.metadata.getClassLoader())) {
                    output.addStrategy(ScanStrategy.springTest());
                }
            }
        }

        // NONE yields an EmptyAttribute. Otherwise build2 receives true only for FULL.
        Attribute diAttribute = settings.springMode.equals(SpringMode.NONE) ? new EmptyAttribute() : output.build2(
                input.testInput.getLegacyType().getName(),
                new ClassFilter(),
                settings.springMode.equals(SpringMode.FULL));
        input.testInput.setDiAttribute(diAttribute);

        int stepCount = input.testInput.getStepList().size3();
        int declCount = input.testInput.getDeclarations().size();
        int annCount = input.testInput.getClassAnnotations().size();
        String actSummary = input.testInput.getSingleAct().summary();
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
        // References sharing an alias collapse onto the alias tag. A reference with no alias is
        // its own canonical tag.
        for (Reference referenceStep : input.stepGraph.getReferences()) {
            Tag canonicalTag = referenceStep.info.alias == null
                    ? referenceStep.tag
                    : referenceStep.info.alias;
            mapClass.put(referenceStep.tag, canonicalTag);
        }

        // Dependencies that map to no canonical tag (mapClass.get gives null) are dropped by the
        // filter against this set.
        Set<Tag> seenClasses = mapClass.values()
                .stream()
                .collect(CollectorUtils.toSet());

        // Map each class to its canonical dependent classes
        Map<Tag, Set<Tag>> mapDependencies = new LinkedHashMap<>();
        for (Reference referenceStep : input.stepGraph.getReferences()) {
            // References with the same canonical tag merge their dependencies into one set.
            Set<Tag> dependents = mapDependencies.computeIfAbsent(mapClass.get(referenceStep.tag),
                                                                  __ -> new LinkedHashSet<>());
            Arrays.stream(referenceStep.info.dependencies)
                    .map(mapClass::get)
                    .forEach(dependents::add);
        }

        // Sort dependents by rank
        Comparator<Tag> rankComparator = Comparator.comparing(input.metadata::getRank);
        // Keys are compared by rank only. Two tags of equal rank count as one key, so the later
        // put replaces the earlier value.
        Map<Tag, Set<Tag>> graph = new TreeMap<>(rankComparator);
        mapDependencies.forEach((tag, dependents) ->
                                        graph.put(tag, dependents.stream()
                                                          .filter(seenClasses::contains)
                                                          .sorted(rankComparator)
                                                          .collect(CollectorUtils.toSet())));

        // Topological sort + classloading
        List<Tag> sorted = new TopologicalSorter<>(graph).sort();
        // Reversing the sorter's order yields the dependency-first order documented above.
        Collections.reverse(sorted);
        // Distinct tags can load the same class; distinct keeps its first position.
        return sorted.stream()
                .map(input.metadata::loadClass)
                // Removes duplicates
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Builds one TIR step per graph node and records it in stepMap so that later nodes can look up
     * their inputs. A node's inputs must therefore be visited before the node, or stepOf's assert
     * fails.
     */
    static final class TirStepVisitor implements StepVisitor {

        /**
         * Class.forName(String), used to turn Argument nodes into class lookups by name.
         */
        private static final Environment forName = Environment.of(
                TypeDescriptor2.of(Class.class).toType(),
                ReflectionUtils2.getDeclaredMethodOrNull(
                        Class.class,
                        "forName",
                        String.class));
        @Nullable
        TypeMap typeMap = null;
        private Map<Node2, Step> stepMap; // maps initializer steps to TIR steps
        private final Tir testInput;
        private final TestTirBuilder tirFactory;
        private final ClassInfoIndex classpathRoot;
        private final String packageKey;
        private final SpringMockBeanAttributeBuilder outputBuilder;

        public TirStepVisitor(TestDocument document, SpringMockBeanAttributeBuilder builder) {
            this.testInput = document.testInput;
            this.tirFactory = TestTirBuilder.createAndFinish(this.testInput.getTypeFactory(), this.testInput);
            this.stepMap = new LinkedHashMap<>();
            this.outputBuilder = builder;
            this.classpathRoot = document.classIndex;
            this.packageKey = ClassNames.getPackageName(document.testClass.clazz.clazz);
            new Streams();
        }

        @Override
        public final void start() {
            assert this.typeMap != null : "Expected non-null";
            assert this.stepMap.isEmpty() : "Expected empty stepMap";
        }

        @Override
        public final void finish() {
            // The last step appended during the visit must be the act; it becomes the test's act.
            List<Step> actions = this.testInput.getStepList().getSteps();
            assert !actions.isEmpty() : "Expected at least one step";
            Step act = actions.get(actions.size() - 1);
            assert act instanceof ActStep : "Expected act instanceof AbstractInvoke";
            testInput.setAct((ActStep) act);
        }

        @Override
        public final void visit(Node2 instrAstNode) {
            // Do nothing
        }

        @Override
        public final void visit(Call call) {

            assert typeMap != null : "the visitor should only be used after type map initialization";
            TypeMap ctx = this.typeMap;
            ArgumentFlags method = ArgumentFlags.of(Objects.requireNonNull(ctx.callEnvs.get(call)));
            // Arguments not yet in stepMap become null entries rather than failing here.
            Step[] arguments = Arrays.stream(call.arguments).map(stepMap::get).toArray(Step[]::new);

            if (method.isConstructor()) {
                recordStep(call, tirFactory.newConstructor(method, arguments));
            } else if (call.isStatic()) {
                recordStep(call, tirFactory.newStaticCall(method, arguments));
            } else {
                assert call.receiver != null : "Expected non-null step.this_";
                Step stepThis = Objects.requireNonNull(stepMap.get(call.receiver));
                // The instance call targets the method that SuperMethodFinder finds for the
                // receiver step and the method's declaring type.
                Environment auxMethod = SuperMethodFinder.findDeclaringMethod(stepThis, method.getDeclaringType());
                recordStep(call, tirFactory.newInstanceCall(ArgumentFlags.of(auxMethod), stepThis, arguments));
            }
        }

        @Override
        public final void visit(Literal literal) {
            final Object value = literal.value;
            // A null literal has no runtime class, so its type comes from the type map.
            if (value == null) {
                recordStep(literal, tirFactory.newNull(typeOf(literal).asType()));
            } else {
                final Class<?> literalClass = ReflectionUtils2.literalType(value.getClass());
                recordStep(literal, tirFactory.newLiteral(literalClass, value));
            }
        }

        @Override
        public final void visit(Argument argument) {
            String className = argument.text.value;
            ImmediateExpression val = tirFactory.newString(className);
            // The class is loaded by name through Class.forName rather than written as a class
            // literal.
            Step classArg = tirFactory.newStaticCall(ArgumentFlags.of(forName), val);
            recordStep(argument, classArg);
        }

        @Override
        public final void visit(Declaration declaration) {
            Bound arrayBound = typeOf(declaration);
            assert (arrayBound.isArray()) : String.format("Expected array type but got %s",
                                                          arrayBound.getRawClass().getName());

            Bound componentBound = arrayBound.getComponentType();
            List<Step> elements = Arrays.stream(declaration.elements)
                    .map(this::stepOf)
                    .collect(Collectors.toList());
            ArrayLiteral literal = tirFactory.newArray(componentBound.asType(), elements);

            // With fewer elements than the declared length, a full-length array is allocated and
            // the literal is copied into its start. For example, length 5 with [a, b] gives new
            // T[5] and arraycopy(literal, 0, array, 0, 2), and the other slots keep their
            // defaults. Otherwise the literal alone stands for the array and the length is not
            // used.
            if (elements.size() < declaration.length.value) {

                // 1. Allocate the array
                ImmediateExpression size = tirFactory.newInt(declaration.length.value);
                Bound componentType = typeOf(declaration).getComponentType();
                NewArray newArray = tirFactory.newArray(componentType.asType(), size);
                recordStep(declaration, newArray);

                // 2. Copy the array
                int length = elements.size();
                ImmediateExpression from = tirFactory.newInt(0);
                ImmediateExpression to = tirFactory.newInt(0);
                ImmediateExpression len = tirFactory.newInt(length);
                Environment arrayCopy = Environment.of(TypeHelper.findMethod(
                        System.class,
                        "arraycopy",
                        Object.class,
                        int.class,
                        Object.class,
                        int.class,
                        int.class));
                tirFactory.newStaticCall(ArgumentFlags.of(arrayCopy), literal, from, newArray, to, len);
            } else {
                recordStep(declaration, literal);
            }
        }

        @Override
        public final void visit(Variable ref) {
            Bound varType = typeOf(ref);
            // Enum-typed variables become constant literals. All others become a field access on
            // the type named by fieldRef.
            if (varType.isEnum()) {
                // enum constants are written as literals
                EnumValue enumValue = new EnumValue(ref.fieldRef.getFieldName(), varType.getRawClass());
                ImmediateExpression enumLiteral = tirFactory.newLiteral(varType.asType(), enumValue.getValue());
                recordStep(ref, enumLiteral);
            } else {
                Bound type = tirFactory.getSymbolTable().findType(ref.fieldRef.getClassName());
                Step fieldAccess = tirFactory.newFieldAccess(type.asType(), ref.fieldRef.getFieldName(), true);
                recordStep(ref, fieldAccess);
            }
        }

        @Override
        public final void visit(Invoke invoke) {
            ClassLoaderProvider table = tirFactory.getSymbolTable();
            ClassLoader loader = table.getClassLoader();
            Field field = invoke.fieldRef.resolve(loader);
            // Fields matched to the project package are written directly. All others are written
            // reflectively, with a null target for static fields.
            boolean isProject = ReflectionUtils.matchesField(classpathRoot, field, packageKey);

            Step value = stepOf(invoke.valueNode);
            Bound fieldType = table.findType(invoke.fieldRef.getClassName());
            Bound valueType = fieldType.fieldType(field);

            // Avoid unnecessary casting
            if (!valueType.accepts(value.getType().getRawType())) {
                value = tirFactory.newCast(valueType.asType(), value);
            }

            Step write;
            if (isProject) {
                if (invoke.isStatic()) {
                    write = tirFactory.newStaticFieldWrite(fieldType.asType(),
                                                           invoke.fieldRef.getFieldName(),
                                                           value);
                } else {
                    Step target = stepOf(invoke.targetNode);
                    write = tirFactory.newFieldWrite(typeOf(invoke.targetNode)
                                                             .asType(),
                                                     invoke.fieldRef.getFieldName(),
                                                     target,
                                                     value);
                }
            } else {
                Bound targetType = invoke.isStatic() ? fieldType : typeOf(invoke.targetNode);
                Step target = invoke.isStatic() ? tirFactory.newNull(targetType.asType()) : stepOf(invoke.targetNode);
                write = tirFactory.newReflectiveFieldWrite(targetType.asType(), invoke.fieldRef.getFieldName(), target, value);
            }
            recordStep(invoke, write);
        }

        @Override
        public final void visit(Rule rule) {
            Bound ruleType = typeOf(rule);
            // With a value, a mock bean is registered and the value is used as a literal. Without
            // one, the type's default is used and no bean is registered.
            if (rule.value != null) {
                outputBuilder.addMockBean(ruleType.getRawClass(), rule.value);
                ImmediateExpression mockValue = tirFactory.newLiteral(ruleType.asType(), rule.value);
                recordStep(rule, mockValue);
            } else {
                Step mockValue = tirFactory.newDefault(ruleType.asType());
                recordStep(rule, mockValue);
            }

        }

        /*
         * Builds the mock act from the condition step, the argument types of
         * the mocked method and the actions of the requirements.
         */
        @Override
        public final void visit(Condition cond) {
            assert typeMap != null : "the visitor should only be used after type map initialization";

            Step value = this.stepOf(cond.condition);
            TypeMap ctx = this.typeMap;
            // A condition with no recorded invoke environment fails here with a
            // NullPointerException.
            Environment env = Objects.requireNonNull(ctx.invokeEnvs.get(cond));
            List<TypedArgument> arguments = Arrays.stream(env.getBounds())
                    .map(Bound::asType)
                    .map(TypedArgument::new)
                    .collect(Collectors.toList());
            // Actions keep the order of the requirements.
            List<MockAction> actions = cond.getRequirements()
                    .stream()
                    .map(this::toAction)
                    .collect(Collectors.toList());

            ArgumentFlags method = ArgumentFlags.of(env);
            tirFactory.newAct(method, value, arguments, actions);
        }

        /**
         * Nothing maps to a do-nothing action, Dependency2 to a return value, and anything else to
         * a throw. The Trigger check is only an assert. Every requirement except Nothing must
         * carry a non-null value.
         */
        private MockAction toAction(Requirement requirement) {
            if (requirement instanceof Nothing) {
                return new DoNothingAction();
            } else {
                Step value = stepOf(Objects.requireNonNull(requirement.value()));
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
        public final void visit(Reference ref) {
            final Bound refType = typeOf(ref);
            // Registers a mock for the reference type; the step itself is a class literal.
            this.outputBuilder.addMock(refType, ref.info.clazz);
            Step object = tirFactory.newClassLiteral(refType.asType(), ref.info.clazz);
            recordStep(ref, object);
        }

        @Override
        public final void visit(Alternation alternation) {
            Step left = this.stepOf(alternation.left);
            Step right = this.stepOf(alternation.right);
            Step tirNode = this.tirFactory.newAlternation(left, right);
            recordStep(alternation, tirNode);
        }

        @Override
        public final void visit(Assignment2 assignment) {
            // An assignment always becomes null of its resolved type.
            Step nullStep = tirFactory.newNull(typeOf(assignment).asType());
            recordStep(assignment, nullStep);
        }

        private Bound typeOf(Node2 instrStep) {
            assert typeMap != null : "the visitor should only be used after type map initialization";
            Bound result = typeMap.typeOf(instrStep);

            // This is only an assert; with assertions disabled a missing type comes back as null.
            assert result != null : new StringBuilder().append("Input step '")
                    .append(instrStep)
                    .append("' has no associated type, type maps are wrongly initialized")
                    .toString();

            return result;
        }

        private Step stepOf(Node2 instrStep) {
            final Step result = stepMap.get(instrStep);

            assert result != null : new StringBuilder().append("InitStep '")
                    .append(instrStep)
                    .append("' has no associated TIR step")
                    .toString();

            return result;
        }

        private void recordStep(Node2 instrStep, Step tirStep) {
            // Recording the same node again replaces its earlier TIR step.
            stepMap.put(instrStep, tirStep);
        }
    }
}
