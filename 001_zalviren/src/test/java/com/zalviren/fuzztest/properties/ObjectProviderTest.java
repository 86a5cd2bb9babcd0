package com.zalviren.fuzztest.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.spring.ApplicationPropertiesSource;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.InstanceCache;
import com.zalviren.cover.commons.matching.PatternTokenizer;
import com.zalviren.fuzztest.generation.TypeCandidateFinder;
import com.zalviren.fuzztest.generation.ValueStore;
import com.zalviren.fuzztest.generators.PrioritizedScenarioSource;
import com.zalviren.fuzztest.generators.constants.ConstantProvider;
import com.zalviren.fuzztest.generators.literal.header.HttpHeaderKey;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.generators.TopScenarioSource;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.example.shapes.Box;
import org.example.shapes.Shape;

import org.junit.jupiter.api.Test;

class ObjectProviderTest {

  enum Size { SMALL, LARGE }

  /** A bean: public fields and only the default constructor. */
  public static class Item {
    public String label;
    public long weight;
    public Shape shape;
  }

  static void order(int count, String customerName, Size size, char[] codes, List<String> notes,
      Item item, Shape shape) {}

  @Test
  void valuesForEachParameterOfAMethod() throws Exception {
    ClassLoaderProvider loader = new ClassLoaderProvider(getClass().getClassLoader());
    String pkg = getClass().getPackage().getName();
    // the class index of the test's class path, made as FuzzSession makes it, with an empty report
    // cache in place of the hidden default
    InstanceCache indexer = new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        return new ClasspathIndexImpl(classpath, spec, new ReportCache(), true);
      }
    };
    ClassInfoIndex index = indexer.indexAsync(pkg, Classpath.systemClasspath(),
        new MethodSpecification()).get();
    // the types for a bean's field as FuzzTestEngine chains them: the class path's implementations
    // of the field's type, then the field's own type
    TopScenarioSource fieldTypes = new TopScenarioSource(10);
    fieldTypes.add(new TypeCandidateFinder(new ValueStore(), index, loader, 3, 10));
    fieldTypes.add(new PatternTokenizer(0));
    ObjectProvider values = new ObjectProvider(5, loader, pkg, index, null,
        new ReturnValueSeeds(loader, 0, new ObjectProvider(5, loader, pkg, null, null, null, null,
            null, false, ResultFactory.DEFAULT)),
        fieldTypes, null, false, ResultFactory.DEFAULT);
    ArgumentFlags call = ArgumentFlags.ofDeclaringClass(ObjectProviderTest.class
        .getDeclaredMethod("order", int.class, String.class, Size.class, char[].class, List.class,
            Item.class, Shape.class));

    BlockResult bound = ParameterBinder.bindOrElse(null, values, loader, call,
        ObjectRequest.builder(3, new ClassTypeTerm(ObjectProviderTest.class)).build()).get();

    List<Step> arguments = ((ActStep) bound.getResult()).getArguments();
    assertEquals(1, value(arguments.get(0)));
    assertEquals("Customer Name", value(arguments.get(1)));
    assertEquals(Size.SMALL, value(arguments.get(2)));
    // an array of length one, four elements for a primitive component
    assertEquals(List.of('A', 'A', 'A', 'A'), Stream.of(((ArrayLiteral) arguments.get(3)).children())
        .map(ObjectProviderTest::value).collect(Collectors.toList()));
    // the index answers no class that is a List (findAssignable gives the type and its supertypes
    // that can be made, here Object), so the list gets only a null, typed as the List
    assertTrue(((ImmediateExpression) arguments.get(4)).isNull());
    assertEquals(List.class, arguments.get(4).getType().getOptionalRawClass().get());
    // the bean is made by its constructor, then each public field is set; the interface-typed
    // field gets a class of the class path that implements it
    assertTrue(arguments.get(5) instanceof ConstructorExpression);
    List<Step> fields = bound.getSteps().stream().filter(FieldPutTerm.class::isInstance)
        .map(put -> ((FieldPutTerm) put).getValue()).collect(Collectors.toList());
    assertEquals(List.of("Label", 1L), Stream.of(fields.get(0), fields.get(2))
        .map(ObjectProviderTest::value).collect(Collectors.toList()));
    assertTrue(fields.get(1) instanceof ConstructorExpression);
    assertTrue(Shape.class.isAssignableFrom(fields.get(1).getType().getOptionalRawClass().get()));
    // an interface of the application gets a class of the class path that implements it (here
    // Box<T>, taken raw, before Circle)
    assertEquals(Box.class, ((ConstructorExpression) arguments.get(6)).getType()
        .getOptionalRawClass().get());
  }

  @Test
  void withoutRecordingAMockStandsInOnlyWhereTheValuesAreJustNull() {
    ClassLoaderProvider loader = new ClassLoaderProvider(getClass().getClassLoader());
    // the seed list as FuzzTestEngine builds it with recording off: the mocking provider is a
    // fallback, asked only when the others make fewer than two values or just a null
    PrioritizedScenarioSource seeds = new PrioritizedScenarioSource(20);
    seeds.addPrimary(new ObjectProvider(5, loader, getClass().getPackage().getName(), null, null,
        null, null, null, false, ResultFactory.DEFAULT));
    seeds.addFallback(new ApplicationPropertiesSource(6, (type, reflective) -> true));
    ValueRequest request = ValueRequest.builder(3, new ClassTypeTerm(ObjectProviderTest.class))
        .build();

    List<RankedMember> shapes = seeds.findMembers(new ClassTypeTerm(Shape.class), request);
    assertTrue(shapes.get(0).member.getResult() instanceof MockInstanceTerm);
    assertTrue(((ImmediateExpression) shapes.get(1).member.getResult()).isNull());
    assertTrue(seeds.findMembers(new ClassTypeTerm(Size.class), request).stream()
        .noneMatch(size -> size.member.getResult() instanceof MockInstanceTerm));
  }

  @Test
  void aControllerTestsHeaderGetsTheValueOfItsForm() {
    PrioritizedScenarioSource seeds = new PrioritizedScenarioSource(20);
    seeds.addPrimary(new ConstantProvider(20));
    seeds.addPrimary(new ObjectProvider(5, new ClassLoaderProvider(getClass().getClassLoader()),
        getClass().getPackage().getName(), null, null, null, null, null, false,
        ResultFactory.DEFAULT));
    // asked as MvcTestGenerator.findCandidate asks: the header's name as the request's value
    ValueRequest header = ValueRequest.builder(3, new ClassTypeTerm(ObjectProviderTest.class))
        .setLabel("accept").setValue(new HttpHeaderKey("accept")).build();

    assertEquals("*/*", value(seeds.findBestMember(TypeTerms.stringType, header).get()
        .member.getResult()));
  }

  private static Object value(Step step) {
    return ((ImmediateExpression) step).getValue();
  }
}
