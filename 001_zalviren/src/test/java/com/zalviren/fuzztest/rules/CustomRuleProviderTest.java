package com.zalviren.fuzztest.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.generators.DistinctScenarioSource;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomRuleProviderTest {

  private final ClassLoaderProvider loader = new ClassLoaderProvider(getClass().getClassLoader());

  private static ValueRequest parameter(String name) {
    return ValueRequest.builder(0, new ClassTypeTerm(CustomRuleProviderTest.class))
        .setLabel(name).build();
  }

  @Test
  void userRuleGivesTheValueForItsType(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("DiffblueRules.yml"), List.of(
        "java.lang.String:",
        "  - parameter: \"^owner$\"",
        "    immediate: Jane Doe",
        "int:",
        "  - immediate: 42"));
    // The internal rules are not shipped: their loader fails with its "internal-rules" error and
    // gives none, while the user's rules and the built-in generators answer.
    CustomRuleProvider provider = new CustomRuleProvider(dir, loader, 100);

    List<RankedMember> owner = provider.findMembers(TypeTerms.stringType, parameter("owner"));
    assertEquals(1, owner.size());
    assertEquals(100, owner.get(0).rank);
    assertEquals("Jane Doe", ((ImmediateExpression) owner.get(0).member.getResult()).getValue());
    assertTrue(provider.findMembers(TypeTerms.stringType, parameter("city")).isEmpty());
    assertEquals(42, ((ImmediateExpression) provider
        .findMembers(TypeTerms.intType, parameter("count")).get(0).member.getResult()).getValue());

    // a built-in generator: String[] recipients for a parameter named "to"
    List<RankedMember> to =
        provider.findMembers(new ArrayTypeTerm(TypeTerms.stringType), parameter("to"));
    ArrayLiteral addresses = (ArrayLiteral) to.get(0).member.getResult();
    assertEquals("alice.liddell@example.org",
        ((ImmediateExpression) addresses.children()[0]).getValue());
  }

  @Test
  void factoryRuleAnswersNoNarrowerTypeThanItsFactoryReturns(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("DiffblueRules.yml"), List.of(
        "java.util.List:",
        "  - factory: java.util.Collections.emptyList"));
    CustomRuleProvider provider = new CustomRuleProvider(dir, loader, 100);

    ClassTypeTerm list = new ClassTypeTerm(List.class, TypeTerms.stringType);
    assertEquals("emptyList", ((ActStep) provider.findMembers(list, parameter("items"))
        .get(0).member.getResult()).getMethod().getName());
    // Collections.emptyList() is no ArrayList
    ClassTypeTerm arrayList = new ClassTypeTerm(ArrayList.class, TypeTerms.stringType);
    assertTrue(provider.findMembers(arrayList, parameter("items")).stream()
        .noneMatch(m -> m.member.getResult() instanceof ActStep));
  }

  @Test
  void builtInRulesCallTheFactoryOfTheirType() {
    BuiltinRuleProvider builtIn = new BuiltinRuleProvider(7, loader);
    ClassTypeTerm classOfString = new ClassTypeTerm(Class.class, TypeTerms.stringType);

    RankedMember forName = builtIn.findMembers(classOfString, parameter("type")).get(0);
    ActStep call = (ActStep) forName.member.getResult();
    assertEquals(7, forName.rank);
    assertEquals("forName", call.getMethod().getName());
    assertEquals("java.lang.String",
        ((ImmediateExpression) call.getArguments().get(0)).getValue());
    assertTrue(builtIn.findMembers(TypeTerms.stringType, parameter("type")).isEmpty());
  }

  @Test
  void callsOnAMockGetTheStubsOfTheGroupRules() throws Exception {
    // the rules for calls left to stub, grouped as FuzzTestEngine groups them
    DistinctScenarioSource groups = new DistinctScenarioSource();
    groups.add(new IteratorNextRuleProvider(loader, null, null));
    MockInstanceTerm rows = new MockInstanceTerm(new ClassTypeTerm(ResultSet.class));
    SizedSpec spec = SizedSpec.builder(3, new ClassTypeTerm(CustomRuleProviderTest.class)).build();

    List<RankedProvider> next = groups.provide(rows, Environment.create(Bound.of(ResultSet.class),
        ResultSet.class.getMethod("next"), new Bound[0]), spec);
    // a loop over the rows runs twice, then ends
    assertEquals(1, next.size());
    assertEquals(10, next.get(0).rank);
    MockInstanceMethodTerm stub = (MockInstanceMethodTerm) next.get(0).value.getResult();
    assertEquals(rows, stub.getTarget());
    assertEquals(List.of(true, true, false), stub.getActions().stream()
        .map(action -> ((ImmediateExpression) ((ReturnValueAction) action).value).getValue())
        .collect(Collectors.toList()));
    assertTrue(groups.provide(rows, Environment.create(Bound.of(ResultSet.class),
        ResultSet.class.getMethod("wasNull"), new Bound[0]), spec).isEmpty());
  }

  @Test
  void brokenRulesFilesAreReportedByLocation(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("DiffblueRules.yml"), List.of(
        "java.lang.String:",
        "  - immediate: [unclosed"));
    Files.write(dir.resolve("DiffblueRules.yaml"), List.of(
        "com.example.Missing:",
        "  - immediate: 1"));
    RulesLoader rules = new RulesLoader(dir, loader);

    BaseException error = assertThrows(BaseException.class, () -> rules.scan((file, count) -> { }));
    Map<String, String> errors =
        ((DomainObjectRulesParsingMessage) error.getBaseMessage()).getParsingErrors();
    assertTrue(errors.get(dir.resolve("DiffblueRules.yml").toString()).contains("flow sequence"),
        errors.toString());
    assertEquals("Class 'com.example.Missing' cannot be found.",
        errors.get(dir.resolve("DiffblueRules.yaml") + ":1:0-1:19"));
    // getRules keeps the error to itself and gives no rules
    assertTrue(new RulesLoader(dir, loader).getRules().isEmpty());
  }

  @Test
  void aFixedRulesFileIsReadOnTheNextTry(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("DiffblueRules.yml"), List.of("int:", "  - immediate: [unclosed"));
    RulesLoader rules = new RulesLoader(dir, loader);
    assertTrue(rules.getRules().isEmpty());
    // once the file is fixed, the same loader's next try gives its rule
    Files.write(dir.resolve("DiffblueRules.yml"), List.of("int:", "  - immediate: 42"));
    assertEquals(1, rules.getRules().size());
  }
}
