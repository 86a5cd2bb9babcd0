package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.RequestedSkeletonTestsOnlyMessage;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TryStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestSection;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.quality.Quality;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.CloseCallFinder;
import com.zalviren.tir.utils.JavaKeywords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Used to build up a TestSuiteTor for a single test method.
 *
 * It provides persistent context across statements, and a wrapper for
 * creating/adding statements to the test class, ensuring consistency in
 * variable names (especially returns from an act call).
 *
 * A new ArrangeActAssertWriter is created for every new test.
 */
public class ArrangeActAssertWriter {
  private final AST ast;
  private final ASTRewrite rewrite;
  private final AstNodeFactory converter;
  private final Block body;
  private AstFactory typeMapper;
  private final SectionPlanner stepRelations;
  private final TestCase context; // This is a TIR TestCase class
  private final Settings configuration;
  private final Snapshot sections;
  private final boolean commentsEnabled;

  private final Map<Step, Expression> expressionsByStep =
    new LinkedHashMap<>();
  private final Map<Step, Statement> statementsByStep =
    new LinkedHashMap<>();
  private final ProtoConverters ratingConfig;
  private final boolean checkNothingChanged;
  private final boolean todoEnabled;
  private final Streams nameGenerator;
  private final String declaringPackageName;

  /**
   * Determines the kind of method used to compute the result of a TIR step.
   */
  enum CallKind {
    /** No call needed; the value can be directly encoded as an expression. */
    Immediate,

    /** A method call is needed. */
    MethodCall,

    /** A constructor call is needed. */
    Constructor
  }

  /**
   * Maps each step kind to how its value is produced. Kinds not listed here have no entry.
   */
  static Map<StepKind, CallKind> methodKindByType = new LinkedHashMap<>();

  static {
    LogSupport.getLogger(ArrangeActAssertWriter.class);

    methodKindByType.put(StepKind.immediate, CallKind.Immediate);

    // Steps which result in method calls
    methodKindByType.put(StepKind.arrayLoad, CallKind.MethodCall);
    methodKindByType.put(StepKind.arrayGetLength, CallKind.MethodCall);
    methodKindByType.put(StepKind.fieldGet, CallKind.MethodCall);
    methodKindByType.put(StepKind.reflectiveFieldGet, CallKind.MethodCall);
    methodKindByType.put(StepKind.staticFieldGet, CallKind.MethodCall);
    methodKindByType.put(StepKind.instanceMethod, CallKind.MethodCall);
    methodKindByType.put(StepKind.staticMethod, CallKind.MethodCall);

    // Steps which result in a constructor call
    methodKindByType.put(StepKind.constructor, CallKind.Constructor);
    methodKindByType.put(StepKind.reflectiveConstructor, CallKind.Constructor);
    methodKindByType.put(StepKind.reflectiveMock, CallKind.Constructor);
    methodKindByType.put(StepKind.mockInstance, CallKind.Constructor);
    methodKindByType.put(StepKind.spyInstance, CallKind.Constructor);
    methodKindByType.put(StepKind.arrayConstructor, CallKind.Constructor);
    methodKindByType.put(StepKind.arrayLiteral, CallKind.Constructor);
  }

  private final MethodDeclaration methodDeclaration;

  /** Try statement wrapping the body once a resource has been added. */
  private TryStatement tryStatement = null;

  @Nullable
  private QualityRatingProvider qualityRatingFormatter;

  public ArrangeActAssertWriter(
      TestCase context,
      AST ast,
      ASTRewrite rewrite,
      SectionPlanner stepRelations,
      Settings configuration,
      MethodDeclaration methodDeclaration,
      boolean commentsEnabled,
      AstFactory typeMapper,
      Streams nameGenerator,
      @Nullable ProtoConverters ratingConfig) {
    this.context = context;
    this.ast = ast;
    this.rewrite = rewrite;
    this.converter = new AstNodeFactory(ast);
    this.stepRelations = stepRelations;
    this.configuration = configuration;
    this.sections = context.tir.getSnapshot();
    this.commentsEnabled = commentsEnabled;
    this.typeMapper = typeMapper;
    this.body = ast.newBlock();
    this.checkNothingChanged = context.tir.isInvarianceAsserted();
    this.todoEnabled = context.tir.isSkeleton();
    this.nameGenerator = nameGenerator;
    this.ratingConfig = ratingConfig;
    // The rating formatter exists only when ratingConfig is present, and ratings are added only
    // when it does.
    if (ratingConfig != null) {
      this.qualityRatingFormatter = new QualityRatingProvider(ratingConfig);
    }

    this.methodDeclaration = methodDeclaration;
    // The body is attached now, so every statement added to it later appears in the method.
    methodDeclaration.setBody(body);

    // Only the first target is used to build the method group.
    final List<MethodSignature> targetSignatures = context.tir.getActSteps().stream()
      .map(t -> MethodSignature.fromExecutable(t.getMethod().getExecutable()))
      .limit(1L)
      .collect(Collectors.toList());
    MethodGroup methodGroup = new MethodGroup(targetSignatures);

    // If there's a quality rating, add it.
    if (
      context.qualityRating != null
        && qualityRatingFormatter != null
    ) {
      this.appendQualityRating(context.qualityRating, methodGroup);
    }

    // If there's a message, add it in a comment (unless it is a limitation).
    Optional<BaseMessage> message = context.tir.getIncompletenessReason();
    // No message comment is added for a skeleton-only request or when ratingConfig is null.
    if (
      message.isPresent()
        && !(message.get() instanceof RequestedSkeletonTestsOnlyMessage)
        && ratingConfig != null
    ) {
      this.appendMessageComment(message.get(), methodGroup);
    }

    // Holds the package name of the declaring class of the method under test, which is what
    // isAccessibleFrom compares against.
    this.declaringPackageName = ClassNames.getPackageName(
      context.tir.getMutType().getExecutable().getDeclaringClass());
  }

  private void appendMessageComment(BaseMessage message, MethodGroup methodGroup) {
    assert ratingConfig != null : "Expected non-null";
    String[] messageLines = Stream.of(message.getMessage(), ratingConfig.getExplanation())
      .flatMap(text -> Stream.of(StringHelper.splitLines(text)))
      .toArray(String[]::new);
    List<String> commentLines = new ArrayList<>();
    commentLines.add("// TODO: Complete this test.\n");
    for (String line : messageLines) {
      commentLines.add("//   " + line + "\n");
    }
    // The trailing newline leaves a blank line between the header comment and the test code.
    commentLines.add("\n");
    for (String commentLine : commentLines) {
      // String placeholders of empty-statement type let raw comment text sit in the body among
      // real statements.
      body.statements().add(
        rewrite.createStringPlaceholder(commentLine, ASTNode.EMPTY_STATEMENT));
    }
  }

  private void appendQualityRating(Quality qualityRating, MethodGroup methodGroup) {
    assert qualityRatingFormatter != null : "qualityRatingFormatter should have been initialized";
    List<String> comments = qualityRatingFormatter.qualityRatingsFor(qualityRating, methodGroup);
    if (comments.isEmpty()) {
      return;
    }
    List<String> commentLines = new ArrayList<>();
    for (String line : comments) {
      commentLines.add("//   " + line + "\n");
    }
    commentLines.add("\n");
    for (String commentLine : commentLines) {
      body.statements().add(
        rewrite.createStringPlaceholder(commentLine, ASTNode.EMPTY_STATEMENT));
    }
  }

  /**
   * Skip to just before the next statement, and insert a comment about
   * where to add any remaining TODOs.
   */
  public final void addTodoPlaceholders() {
    if (!todoEnabled) {
      return;
    }

    // Jump to the next statement.
    ListIterator<Statement> iter = body.statements().listIterator();

    while (iter.hasNext()) {
      Statement stmt = iter.next();
      if (stmt instanceof EmptyStatement) {
        continue;
      }
      iter.previous();
      break;
    }

    iter.add((Statement) rewrite.createStringPlaceholder(
      "\n// TODO: Populate arranged inputs", ASTNode.EMPTY_STATEMENT));
    while (iter.hasNext()) {
      iter.next();
    }

    String assertTodo = "\n// TODO: Add assertions on result";
    if (!sections.contains(TestSection.Kind.ASSERT)) {
      assertTodo = "\n\n// Assert" + assertTodo;
    }
    iter.add((Statement) rewrite.createStringPlaceholder(
      assertTodo, ASTNode.EMPTY_STATEMENT));
  }

  /**
   * Adds a blank line to the method body, separating groups of statements.
   */
  private void addBlankLine() {
    Statement stmt =
      (Statement) rewrite.createStringPlaceholder("\n\n", ASTNode.EMPTY_STATEMENT);
    body.statements().add(stmt);
  }

  private static boolean isInstanceCallOn(Step s, Step target) {
    return s.getKind().equals(
      StepKind.instanceMethod)
      && ((InstanceMethodExpression) s).getReceiver().equals(target);
  }

  /** Add the given statement (for test step) into the method body. */
  private void recordStep(Step step, Statement stmt, boolean forceAssert) {
    // Recorded before the try check so that a later close call can find this statement as its
    // target's declaration.
    statementsByStep.put(step, stmt);

    // Check if there are close calls
    boolean wrappedInTry = false;
    Optional<ActStep> closeCall = CloseCallFinder.findCloseCall(step);
    if (closeCall.isPresent()) {
      ActStep given = closeCall.get();
      Step target = given.getTarget();

      // Collect the steps from the target up to the current step
      final List<Step> interestingSteps = new ArrayList<>();
      ListIterator<Step> iterator = this.context.tir.getStepList().getSteps().listIterator();
      while (iterator.hasNext()) {
        Step current = iterator.next();
        // Steps are compared by identity. The first loop skips everything before the target; if
        // the target is not in the program, the iterator is used up and the list stays empty.
        if (current == target) {
          interestingSteps.add(current);
          break;
        }
      }
      // Collects the steps after the target up to and including the current step, in program
      // order.
      while (iterator.hasNext()) {
        Step current = iterator.next();
        interestingSteps.add(current);
        if (current == step) {
          break;
        }
      }
      // Lists the expressions from the groups of the collected steps that are not themselves in
      // the collected range, without duplicates. Any such outside input keeps the declaration as a
      // plain statement.
      final List<Step> inputSteps = interestingSteps.stream()
          .map(this.stepRelations::getGroup)
          .filter(Objects::nonNull)
          .map(StepGroup::getSteps)
          .flatMap(Collection::stream)
          .map(ArgumentInfo::getExpression)
          .filter(input -> !interestingSteps.contains(input))
          .distinct()
          .collect(Collectors.toList());

      // Turn the declaration of the target into a try-with-resources block
      // holding the following statements, unless outside steps feed into them
      if (inputSteps.isEmpty()) {
        // This assumes the target was recorded as a variable declaration. It is null when the
        // target was inlined or never got a statement, and then no try block is built.
        VariableDeclarationStatement arranged =
            (VariableDeclarationStatement) this.statementsByStep.get(target);
        if (arranged != null) {
          VariableDeclarationExpression declarationExpression = null;
          List<VariableDeclarationFragment> fragments = arranged.fragments();
          // Deleting a fragment removes it from the list, so the loop ends once every fragment has
          // moved. The first fragment creates the resource expression and the rest are appended to
          // it.
          while (!fragments.isEmpty()) {
            VariableDeclarationFragment fragment = fragments.get(0);
            fragment.delete();
            if (declarationExpression == null) {
              declarationExpression = this.ast.newVariableDeclarationExpression(fragment);
            } else {
              declarationExpression.fragments().add(fragment);
            }
          }
          declarationExpression.setType(this.typeMapper.toFullType(target.getType()));
          declarationExpression.setFlags(arranged.getFlags());

          List<Statement> statementList = this.body.statements();
          // The index is taken before the declaration is deleted. Everything from that index on
          // was recorded after the target. For a body [a, decl, b, c], the index is 1; after the
          // delete the body is [a, b, c]; b and c move into the try, leaving [a, try].
          int collectedStartIndex = statementList.indexOf(arranged);
          arranged.delete();

          TryStatement tryStatement = this.ast.newTryStatement();
          tryStatement.resources().add(declarationExpression);

          while (statementList.size() > collectedStartIndex) {
            Statement statement = statementList.get(collectedStartIndex);
            statement.delete();
            tryStatement.getBody().statements().add(statement);
          }
          // Appending puts the try where the declaration was, because every later statement has
          // been moved into it.
          statementList.add(tryStatement);
          wrappedInTry = true;
        }
      }
    }

    // The current step's statement is not added to the body, and no section comment or stage
    // change happens for it.
    if (wrappedInTry) {
      return;
    }

    // Add a comment if necessary
    Stage oldStage = this.stage;
    Stage newStage;

    // A forced step is placed in Assert whatever section it belongs to.
    if (forceAssert) {
      newStage = Stage.Assert;
    } else {
      Optional<TestSection> section = sections.sectionOf(step);
      assert section.isPresent()
        : "every step must be part of a section";

      if (section.get().isAct()) {
        newStage = Stage.Act;
      } else if (section.get().isArrange()) {
        newStage = Stage.Arrange;
      } else {
        newStage = Stage.Assert;
      }
    }

    // The stage only moves forward. A step from an earlier section that comes after a later one
    // keeps the later stage and gets no new comment. Going from Start straight to Act gives
    // "Arrange and Act".
    if (newStage.isLaterThan(oldStage)) {
      if (commentsEnabled) {
        String comment;
        switch (newStage) {
          case Arrange:
            comment = "Arrange";
            break;

          case Act:
            if (oldStage == Stage.Start) {
              comment = "Arrange and Act";
            } else {
              comment = "Act";
            }
            break;

          default:
            // Covers Assert. Skipped sections are named together, so going from Arrange to Assert
            // gives "Act and Assert".
            switch (oldStage) {
              case Start:
                comment = "Arrange, Act and Assert";
                break;

              case Arrange:
                comment = "Act and Assert";
                break;

              default:
                comment = "Assert";
                break;
            }
            if (checkNothingChanged) {
              comment = comment + " that nothing has changed";
            }
        }

        // Don't include the extra two new lines for very first section
        String prefix = "\n\n";
        // The first section comment in the body gets no leading blank lines.
        if (oldStage == Stage.Start) {
          prefix = "";
        }
        Statement commentStmt = (Statement) rewrite
          .createStringPlaceholder(prefix + "// " + comment, ASTNode.EMPTY_STATEMENT);
        body.statements().add(commentStmt);
      }

      // Updated even when comments are disabled, because the blank-line grouping below depends on
      // it.
      stage = newStage;
    }

    // Check if we should group these statements by a new line.
    if (stage == Stage.Arrange && stage == oldStage
      && step.getKind() == StepKind.constructor) {
      // A constructor in a continuing Arrange stage gets a blank line before it when at least one
      // arranged instance call in its group is made on it. This separates the new object and its
      // setup from earlier statements.
      long arrangedCalls = 0L;
      StepGroup group = stepRelations.getGroup(step);
      if (group != null) {
        arrangedCalls = group
          .getSteps()
          .stream()
          .filter(
            e -> e.getType()
              .equals(
                SectionPlanner.Section.Arrange))
          .filter(
            e -> isInstanceCallOn(
              e.getExpression(),
              step))
          .count();
      }
      if (arrangedCalls >= 1) {
        addBlankLine();
      }
    }

    this.body.statements().add(stmt);

    // Check if we should group these statements by a new line.
    if (step.getKind() == StepKind.constructor
      && ((ConstructorExpression) step).getArguments().size() >= 2) {

      // After a constructor with two or more arguments, a blank line is added unless a non-assert
      // instance call in its group is made on it. A step with no group always gets the blank line.
      boolean blankLineNeeded;

      StepGroup group = this.stepRelations.getGroup(step);
      if (group == null) {
        blankLineNeeded = true;
      } else {

        boolean hasInputSteps = group.getSteps().stream()
          .filter(
            e -> !e.getType()
              .equals(
                SectionPlanner.Section.Assert))
          .anyMatch(
            e -> isInstanceCallOn(e.getExpression(),
              step));

        blankLineNeeded = !hasInputSteps;
      }

      if (blankLineNeeded) {
        addBlankLine();
      }
    }
  }

  /** Tracks the current 'stage' with 3 stages (plus 1 for initial). */
  enum Stage {
    Start(0), Arrange(1), Act(2), Assert(3);

    // Used to test if one stage is after another.
    private int stage;

    Stage(int stage) {
      this.stage = stage;
    }

    public final boolean isLaterThan(Stage other) {
      // Strict comparison, so a stage is never later than itself.
      if (this.stage > other.stage) {
        return true;
      }
      return false;
    }
  }

  private Stage stage = Stage.Start;

  /**
   * The first resource moves the current body into a new try statement inside a fresh method
   * block. Later resources join the same try, and statements added afterwards go into the try
   * body.
   */
  public final void addTryResource(Step step, SimpleName resourceExpression, VariableDeclarationExpression variableDeclarationStatement) {
    if (this.tryStatement == null) {
      this.tryStatement = this.ast.newTryStatement();
      this.body.delete();
      this.tryStatement.setBody(this.body);
      Block componentBody = this.ast.newBlock();
      componentBody.statements().add(this.tryStatement);
      this.methodDeclaration.setBody(componentBody);
    }
    this.tryStatement.resources().add(variableDeclarationStatement);
    this.expressionsByStep.put(step, resourceExpression);
  }

  /**
   * Record a step that is one line long.
   */
  private void recordStepStatement(Step step, Statement stmt) {
    recordStep(step, stmt, false);
  }

  /**
   * Add a variable of the specified type, containing the step result.
   * Do not use when type needs to be inferred (i.e. anonymous type).
   */
  private void declareResultVariable(Expression initExp, Supplier<Type> type, Step step, boolean addIfNewVar) {
    // An empty answer counts as inline. An inlined step gets only an expression and no statement.
    Optional<Boolean> inline = this.stepRelations.evaluate(step, this.configuration);
    if (inline.isPresent() ? inline.get() : true) {
      recordExpression(initExp, step);
      return;
    }

    StepGroup group = this.stepRelations.getGroup(step);
    if (group == null && !(todoEnabled && sections.isActResult(step))) {
      if (addIfNewVar) {
        addExpressionStatement(initExp, step);
      }
      return;
    }

    // Infer type and variable name
    Type inferredType = type.get();
    String namePart = variableNameFor(step, inferredType);

    String suffixedName;
    Optional<TestSection> section = sections.sectionOf(step);
    assert section.isPresent()
      : "every step must be part of a section";

    StepGroup comparison;
    // Act results and actual operands get an "actual" prefix, so "list" becomes "actualList".
    // Expected operands are named after the actual value, such as "expectedList", or
    // "notExpectedList" for a negated assertion.
    if (section.get().isAct() || isActualOperand(step)) {
      // Using 'actual' prefix makes it clearest what the variable is
      suffixedName = "actual" + StringHelper.upperFirst(namePart);
    } else if (isExpectedOperand(step)
      && (comparison = this.stepRelations.getGroup(step)) != null) {
      // Name the expected value after the actual value it is compared with
      AssertionStep assertion = (AssertionStep) comparison.getStep();
      Step actual = assertion.getActual();
      String prefix = assertion.isInverted() ? "notExpected" : "expected";
      suffixedName = prefix + StringHelper.upperFirst(
        variableNameFor(actual, typeMapper.toFullType(actual.getType())));
    } else {
      suffixedName = namePart;
    }

    // A keyword such as "int" becomes "resultInt".
    if (JavaKeywords.isKeyword(suffixedName)) {
      suffixedName = "result" + StringHelper.upperFirst(suffixedName);
    }
    // Generate var name, initialized with function result
    String unique = nameGenerator.unique(suffixedName);
    SimpleName varname = ast.newSimpleName(unique);
    VariableDeclarationFragment decl = ast.newVariableDeclarationFragment();
    decl.setName(varname);
    decl.setInitializer(initExp);
    VariableDeclarationStatement statement =
      ast.newVariableDeclarationStatement(decl);
    statement.setType(inferredType);

    // Later uses of the step refer to this variable name instead of the initializer.
    expressionsByStep.put(step, varname);

    // Record the variable definition
    recordStepStatement(step, statement);
  }

  /** True if the step is the actual value of the assertion that uses it. */
  private boolean isActualOperand(Step step) {
    StepGroup group = this.stepRelations.getGroup(step);
    if (group == null) {
      return false;
    }
    Step owner = group.getStep();
    return owner instanceof AssertionStep && ((AssertionStep) owner).getActual() == step;
  }

  /** True if the step is the expected value of the assertion that uses it. */
  private boolean isExpectedOperand(Step step) {
    StepGroup group = this.stepRelations.getGroup(step);
    if (group == null) {
      return false;
    }
    Step owner = group.getStep();
    return owner instanceof AssertionStep && ((AssertionStep) owner).getExpected() == step;
  }

  /**
   * Add a variable of the type returned by the given step and assign the result to it.
   */
  public final void declareTypedResultVariable(Expression exp, Type type, Step step, boolean addIfNewVar) {
    declareResultVariable(exp, () -> type, step, addIfNewVar);
  }

  /**
   * True if the class (or the component class of an array) and all its
   * enclosing classes can be accessed from the given package.
   */
  private static boolean isAccessibleFrom(Class<?> klass, String packageName) {
    // Arrays are reduced to their component type, so Foo[][] checks Foo. Private fails.
    // Package-private passes only in the same package. Each enclosing class must also pass.
    while (klass.isArray()) {
      klass = klass.getComponentType();
    }
    int klassMod = klass.getModifiers();
    if (Modifier.isPrivate(klassMod)) {
      return false;
    }
    if (!Modifier.isPublic(klassMod)) {
      String klassPackageName = ClassNames.getPackageName(klass);
      if (!klassPackageName.equals(packageName)) {
        return false;
      }
    }
    Class<?> enclosingClass = ReflectionUtils.getEnclosingClassOrDiagnose(klass);
    if (enclosingClass == null) {
      return true;
    }
    return isAccessibleFrom(enclosingClass, packageName);
  }

  /**
   * Adds a variable of the type returned by the given step and assign the result
   * to it. If any class in the type is not accessible, the variable is declared
   * as Object.
   */
  public final void declareVariableOfGenericType(final Expression exp, TypeDescriptor2 genericType, Step step, boolean addIfNewVar) {
    // If any class in the type cannot be accessed, the whole variable is declared as Object.
    boolean anyIsInaccessible = genericType.anyClassMatches(t -> !isAccessibleFrom(t, declaringPackageName));
    if (anyIsInaccessible) {
      declareResultVariable(exp, () -> ast.newSimpleType(ast.newSimpleName("Object")),
          step, addIfNewVar);
    } else {
      declareResultVariable(exp, () -> typeMapper.toFullType(genericType),
          step, addIfNewVar);
    }
  }

  /**
   * Add a variable of the type returned by the given step and assign the result to it.
   */
  public final void declareVariable(Expression exp, Step step, boolean addIfNewVar) {
    declareVariableOfGenericType(exp, step.getType(), step, addIfNewVar);
  }

  /**
   * Declare a variable to hold result of step with the given parameters.
   */
  private String variableNameFor(Step step, Type inferredType) {
    // Priority order: formal parameter name, special result name, collection-based name, then type
    // name.
    String formalName = stepRelations.nameOf(step);
    if (formalName != null) {
      return formalName;
    }
    String specialName = AstNodeFactory.resultVariableName(step);
    if (specialName != null) {
      return specialName;
    }
    String genericName = genericTypeName(step.getType(), inferredType);
    if (genericName != null) {
      return genericName;
    }
    return AstNodeFactory.typeToName(inferredType);
  }

  /**
   * Adjust name to better describe the generic type, rather than just the bounding class.
   * If no replacement name is needed, null is returned, and caller can use type
   * for name.
   */
  @Nullable
  private static String genericTypeName(TypeDescriptor2 type, Type inferredType) {
    // Only parameterized types get a collection name. List<Foo> gives the name of Foo plus "List".
    // Sets are handled the same way. A map gives its argument names plus "map" joined together.
    // List is checked before Set, and Set before Map.
    if (!(inferredType instanceof ParameterizedType)) {
      return null;
    }
    ParameterizedType param = (ParameterizedType) inferredType;
    if (type.anyClassMatches(List.class::isAssignableFrom)) {
      String elemName = AstNodeFactory.typeToName(
        (Type) param.typeArguments().get(0));
      return elemName + "List";
    }
    if (type.anyClassMatches(Set.class::isAssignableFrom)) {
      String elemName = AstNodeFactory.typeToName(
        (Type) param.typeArguments().get(0));
      return elemName + "Set";
    }
    if (type.anyClassMatches(Map.class::isAssignableFrom)) {
      return joinCapitalized(
        Stream.concat(
            ((List<Type>) param.typeArguments()).stream().map(AstNodeFactory::typeToName),
            Stream.of("map"))
          .collect(Collectors.toList()));
    }
    // no replacement
    return null;
  }

  /**
   * Joins a variable number of input strings in camel case style.
   *
   * @param parts the list of strings to join.
   * @return all input strings joined together, capitalizing the first letter in
   * all but the first.
   */
  private static String joinCapitalized(List<String> parts) {
    // Example: ["key", "value", "map"] gives "keyValueMap"; an empty list gives "".
    if (parts.isEmpty()) {
      return "";
    }
    StringBuilder retVal = new StringBuilder(parts.get(0));
    for (int i = 1; i < parts.size(); ++i) {
      retVal.append(StringHelper.upperFirst(parts.get(i)));
    }
    return retVal.toString();
  }

  /**
   * Add code to record the expression that returns the the result for a
   * given step, without adding the statement for that step.
   * If there is an existing (different) expression for the step then only
   * the most recent one is retained.
   */
  public final void recordExpression(Expression exp, Step step) {
    // Replaces any earlier expression for the step.
    expressionsByStep.put(step, exp);
  }

  /**
   * Set the statement to be included in the test for the given step.
   */
  private void addStatementForStep(Statement statement, Step step) {
    recordStep(step, statement, false);
  }

  /**
   * Add specified expression as the statement for the given step.
   */
  public final void addExpressionStatement(Expression exp, Step step) {
    addStatementForStep(ast.newExpressionStatement(exp), step);
  }

  /**
   * Add specified expression as the statement for the given step, always
   * placing it in the assert section.
   */
  public final void addExpressionStatementChecked(Expression exp, Step step) {
    ExpressionStatement expressionStatement =
        this.ast.newExpressionStatement(exp);
    recordStep(step, expressionStatement, true);
  }

  /**
   * True if the logic has already generated an expression to call the specified
   * step.
   */
  public final boolean hasExpression(Step step) {
    return expressionsByStep.containsKey(step);
  }

  /**
   * Return an expression that is cloned from the requested expression.
   */
  public final Expression getExpression(Step step) {
    // Returns a copy because a JDT node can have only one parent, so the same stored expression
    // can be used in several places.
    return converter.copySubtree(expressionsByStep.get(step));
  }
}
