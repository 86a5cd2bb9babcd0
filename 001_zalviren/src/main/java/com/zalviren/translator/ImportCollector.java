package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.MockActionVisitor;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Visitor that sweeps over the TIR nodes to extract imports.
 */
public final class ImportCollector extends StepVisitor {
  /**
   * Records the use and resolution of an import by its short name.
   */
  public static final class ImportEntry {
    public ImportEntry(String packageName) {
      this.packageName = packageName;
    }

    /**
     * This becomes null once a second package claims the same simple name. ambiguous is then true.
     */
    @Nullable public String packageName;
    public boolean ambiguous;
  }

  private SectionPlanner names;
  private Settings options;
  private ClassLoaderProvider typeResolver;
  private Map<String, ImportEntry> importsBySimpleName = new LinkedHashMap<>();

  /**
   * Get the entry associated to a possibly-present import, indexed by the
   * required simple name form.
   *
   * @param simpleName The simple name for an import.
   * @return null iff no import exists, or the entry for the import.
   */
  public final ImportEntry findEntry(String simpleName) {
    return importsBySimpleName.get(simpleName);
  }

  /**
   * Adds an import entry to the imports map.
   *
   * Set the qualifier to null (effectively ambiguous) if the qualifier for
   * the simpleName differs from the packageName argument.
   */
  private void addImport(String packageName, String simpleName) {
    // Insertion order is kept, so imports come out in first-use order. For example, adding
    // java.util.List and then java.awt.List leaves "List" ambiguous with a null package. Any later
    // add compares against null, so the entry never becomes unambiguous again. Adding the same
    // package twice changes nothing.
    ImportEntry entry = importsBySimpleName.get(simpleName);
    if (entry != null) {
      if (!Objects.equals(entry.packageName, packageName)) {
        entry.ambiguous = true;
        entry.packageName = null;
      }
    } else {
      importsBySimpleName.put(simpleName, new ImportEntry(packageName));
    }
  }

  /** Add a qualified type. */
  public final void addQualifiedType(String clazz) {
    // The split is at the last dot only. "java.util.Map.Entry" gives package "java.util.Map" and
    // simple name "Entry". A name without a dot is rejected.
    int i = clazz.lastIndexOf('.');
    if (i == -1) {
      throw new RuntimeException("addType should get a qualified name");
    }
    addImport(clazz.substring(0, i), clazz.substring(i + 1));
  }

  /**
   * Add multiple qualified types from a stream.
   */
  public final void addQualifiedTypes(Stream<String> classes) {
    classes.forEach(this::addQualifiedType);
  }

  /** Walk classes, strip Arrays, enclosing classes and qualify. */
  private void addClass(Class<?> jclass) {
    // Array layers and enclosing classes are peeled off until neither remains. For example,
    // Map.Entry[][] ends at Map, so the entry recorded is java.util / Map.
    for (; ; ) {
      if (jclass.isArray()) {
        jclass = jclass.getComponentType();
      } else {
        Class<?> enclosing = ReflectionUtils.getEnclosingClassOrDiagnose(jclass);
        if (enclosing != null) {
          jclass = enclosing;
        } else {
          break;
        }
      }
    }
    String packageName = ClassNames.getPackageName(jclass);
    // Classes in the unnamed package cannot be imported, so they are skipped.
    if (!packageName.isEmpty()) {
      addImport(packageName, jclass.getSimpleName());
    }
  }

  /** Add a type to the imports. */
  public final void addValue(final TypeDescriptor2 typeTerm) {
    // Only class terms yield imports; every other descriptor is ignored.
    if (!(typeTerm instanceof ClassTypeTerm)) {
      return;
    }
    final Class<?> jclz = TypeTerms.getRootType((ClassTypeTerm) typeTerm).getRawClass();
    addClass(jclz);
    // The type arguments of a generic type are added as well.
    if (typeTerm.isParameterized()) {
      for (TypeDescriptor2 arg : ((ClassTypeTerm) typeTerm).getTypeArguments()) {
        addValue(arg);
      }
    }
  }

  /** Constructs a collector with access to information about the test case. */
  public ImportCollector(
      boolean hasTimeout,
      SectionPlanner names,
      Settings options,
      ClassLoaderProvider classLoaderProvider) {
    this.names = names;
    this.options = options;
    this.typeResolver = classLoaderProvider;
    // These are JUnit 4 names, added before any step is visited, so they always come first in the
    // map.
    if (hasTimeout) {
      addQualifiedType("org.junit.Rule");
      addQualifiedType("org.junit.rules.Timeout");
    }
  }

  public final void addClasses(Collection<Class<?>> classes) {
    for (Class<?> clz : classes) {
      addClass(clz);
    }
  }

  /**
   * This returns null so that visitor methods can hand its result back directly.
   */
  private Void addFromStatement(Step s) {
    addValue(s.getType());
    return null;
  }

  /** Add member import by narrowing the methods. */
  private void addMemberImports(ActStep statement, @Nullable TypeDescriptor2 receiverType) {
    // Every narrowed argument type is added, so casts or declarations the writer emits for the
    // arguments have their imports.
    AstFactory.narrowArgTypes(
        names.getArgumentTypes(statement.getArguments(), options),
        statement.getMethod(),
        receiverType,
        (i, type) -> addValue(type));
  }

  private void addReflectionImports() {
    addQualifiedType("java.lang.reflect.Field");
    addQualifiedType("java.lang.IllegalAccessException");
    addQualifiedType("java.lang.NoSuchFieldException");
  }

  @Override
  public final Object visit(StaticFieldPutTerm statement) {
    addValue(statement.getValue().getType());
    return null;
  }

  @Override
  public final Object visit(StaticFieldGetTerm fld) {
    addValue(fld.fieldType);
    // Both the field's type and the step's own result type are recorded.
    return addFromStatement(fld);
  }

  @Override
  public final Object visit(ReflectiveMock mock) {
    addQualifiedType("org.powermock.reflect.Whitebox");
    return addFromStatement(mock);
  }

  @Override
  public final Object visit(ReflectiveFieldPut term) {
    addReflectionImports();
    return null;
  }

  @Override
  public final Object visit(ReflectiveFieldGet fieldGet) {
    addReflectionImports();
    return null;
  }

  @Override
  public final Object visit(MockInstanceMethodTerm expr) {
    SpringJdbcVisitor visitor = new SpringJdbcVisitor();
    // Actions are visited only for their side effects on this collector, and the collected list is
    // discarded. Only AnswerAction adds anything.
    expr.getActions().stream().map(action -> action.accept(visitor)).collect(Collectors.toList());
    return null;
  }

  @Override
  public final Object visit(StaticMethodExpression f) {
    // Base imports -- needed for this method
    Runnable addNormal =
        () -> {
          addValue(f.getMethod().getDefiningType());
          addMemberImports(f, f.getMethod().getDefiningType());
          addFromStatement(f);
        };
    // The actual first arg is a string, but that string names the other class.
    Runnable addClassForName =
        () -> {
          // This expects the first argument to be an immediate expression whose raw value is a
          // String; anything else fails the casts. The named class is imported instead of the call
          // target.
          String name = (String) ((ImmediateExpression) f.getArguments().get(0)).getRawValue();
          addValue(
              typeResolver.resolveType(name));
        };
    if (f.isClassForName()) {
      addClassForName.run();
    } else {
      addNormal.run();
    }
    return null;
  }

  @Override
  public final Object visit(InstanceMethodExpression f) {
    addMemberImports(f, f.getReceiver().getType());
    addFromStatement(f);
    return null;
  }

  @Override
  public final Object visit(ConstructorExpression object) {
    addMemberImports(object, null);
    addFromStatement(object);
    return null;
  }

  @Override
  public final Object visit(AssertSame expression) {
    addQualifiedType("org.junit.Assert");
    return null;
  }

  @Override
  public final Object visit(AssertInstanceOf expression) {
    addQualifiedType("org.junit.Assert");
    return null;
  }

  @Override
  public final Object visit(AssertEquals expression) {
    addQualifiedType("org.junit.Assert");
    return null;
  }

  @Override
  public final Object visit(AssertArrayEquals expression) {
    addQualifiedType("org.junit.Assert");
    return null;
  }

  @Override
  protected final Object visit(Step node) {
    // This is the fallback for step kinds without their own handler: only the step's result type
    // is recorded.
    return addFromStatement(node);
  }

  /**
   * Define an action visitor that handles the MockActions for SpringJdbc.
   *
   * The use of SpringJdbc requires the import of several additional types.
   */
  final class SpringJdbcVisitor implements MockActionVisitor<Object> {
    /**
     * This is an inner class, so it writes into the enclosing collector's map rather than a map of
     * its own.
     */
    private ImportCollector owner = ImportCollector.this;

    @Override
    public final Object visit(AnswerAction action) {
      owner.addQualifiedType("java.util.Collections");
      owner.addQualifiedType("org.springframework.jdbc.core.PreparedStatementCreator");
      owner.addQualifiedType("org.springframework.jdbc.support.KeyHolder");
      return null;
    }

    @Override
    public final Object visit(ThrowAction action) {
      return null;
    }

    @Override
    public final Object visit(ReturnValueAction action) {
      return null;
    }

    @Override
    public final Object visit(DoNothingAction action) {
      return null;
    }

    @Override
    public final Object visit(UnsupportedAction action) {
      return null;
    }
  }
}
