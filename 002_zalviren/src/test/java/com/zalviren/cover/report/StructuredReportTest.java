package com.zalviren.cover.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalviren.cover.commons.reflect.Member;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/**
 * The structured report as StructuredReportManager writes it (the manager itself needs the
 * exception formatter, whose encrypted templates this build does not ship): its parts in the
 * declared order under lower camel case names, methods keyed by their method id, and no validation
 * part when no test failed.
 */
class StructuredReportTest {

  @Test
  void reportIsWrittenInItsDeclaredOrderWithMethodsKeyedByTheirId() throws Exception {
    Member add = Member.of("demo.Calc", "add", "(II)I");
    StructuredReport report = new StructuredReport(
        new RunMetrics(1, 2, 0, 3, 0.5, 0.5, 0, 0, 0, 4, "demo", "1.0",
            ZonedDateTime.parse("2026-01-02T03:04:05Z")),
        List.of(new MethodMetrics(add, "T000", "R000", List.of(), 2, 0, List.of(), List.of(3, 4))),
        List.of(new ClassMetrics("demo.Calc", List.of(new CodeMetrics("T000", 1)), List.of(),
            List.of(), 2, 0, 0, List.of())),
        new SummaryMetrics(List.of(), List.of(), List.of(), List.of(), 2, 0, 0, 1, 1, List.of()),
        new TreeMap<>(), null);

    JsonNode json = Report.getMapper().readTree(
        Report.getMapper().writeValueAsString(report));

    List<String> parts = new ArrayList<>();
    for (Iterator<String> names = json.fieldNames(); names.hasNext();) {
      parts.add(names.next());
    }
    assertEquals(List.of("meta", "run", "codes", "summary", "classes", "methods"), parts);
    assertFalse(json.has("validationMetrics"));
    assertEquals(2, json.get("methods").get("demo.Calc.add:(II)I").get("completeTests").asInt());
    assertEquals("T000", json.get("classes").get("demo.Calc").get("testability").get(0).get("code").asText());
    assertEquals("2026-01-02T03:04:05Z", json.get("run").get("timestamp").asText());
  }
}
