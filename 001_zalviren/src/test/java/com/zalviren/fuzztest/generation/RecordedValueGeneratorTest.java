package com.zalviren.fuzztest.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RecordedValueGeneratorTest {

  @Test
  void valuesTheCodeWasSeenTestingAreOffered() {
    ValueRequest request =
        ValueRequest.builder(0, new ClassTypeTerm(RecordedValueGeneratorTest.class)).build();
    ValueStore store = new ValueStore();
    // what a run recorded: a string compared with, a pattern matched, an int and a null test
    store.storeValues(request, new RecordedValues(List.of("open"),
        List.of(Pattern.compile("[A-Z]{2}-\\d{3}(x|y)?")), List.of(7), Collections.emptyList(),
        Collections.emptyList(), Collections.emptyList(), false, true, Collections.emptyList(),
        Collections.emptySet()));
    RecordedValueGenerator values = new RecordedValueGenerator(store, 8);

    // an example of the pattern comes first, then the strings, then null
    assertEquals(Arrays.asList("AA-000x", "open", null),
        valuesOf(values.findMembers(TypeTerms.stringType, request)));
    assertEquals(List.of(7), valuesOf(values.findMembers(TypeTerms.intType, request)));
    // a visible value is never offered null
    ValueRequest visible = ValueRequest.builder(0, new ClassTypeTerm(RecordedValueGeneratorTest.class))
        .setVisible(true).build();
    assertEquals(Arrays.asList("AA-000x", "open"),
        valuesOf(values.findMembers(TypeTerms.stringType, visible)));
  }

  private static List<Object> valuesOf(List<RankedMember> members) {
    return members.stream().map(member -> ((ImmediateExpression) member.member.getResult()).getValue())
        .collect(Collectors.toList());
  }
}
