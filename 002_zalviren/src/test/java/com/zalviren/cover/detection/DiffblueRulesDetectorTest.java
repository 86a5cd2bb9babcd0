package com.zalviren.cover.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DomainObjectRuleDetectorMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffblueRulesDetectorTest {

  private final List<ProgressInfoMessage> reported = new ArrayList<>();

  private final FactDetector.ProgressListener listener = new FactDetector.ProgressListener() {
    @Override
    public void onProgressStart(Fact<?> fact, ProgressInfoMessage detection) {
    }

    @Override
    public void onProgressEnd(Fact<?> fact, ProgressInfoMessage detection) {
      reported.add(detection);
    }
  };

  private FactStore detect(Path project, Path... classpath) {
    FactStore facts = new FactStore();
    CommonsFacts.SPECIFIED_WORKING_DIRECTORY.setValue(facts, project);
    CommonsFacts.SELECTED_CLASSPATH.setValue(facts, Classpath.parseClasspath("").withEntries(classpath));
    new DiffblueRulesDetector().detect(facts, listener);
    return facts;
  }

  @Test
  void findsTheRulesFileForTheProjectClassPath(@TempDir Path project) throws Exception {
    Path sources = Files.createDirectories(project.resolve("src/demo"));
    Path classes = Files.createDirectories(project.resolve("classes"));
    Files.writeString(sources.resolve("Account.java"), "package demo; public class Account {}");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", classes.toString(), sources.resolve("Account.java").toString()));
    Path rules = Files.write(project.resolve("DiffblueRules.yml"), List.of(
        "demo.Account:",
        "  - factory:",
        "      method: demo.Account.<init>:()V"));

    FactStore facts = detect(project, classes);
    assertEquals(Boolean.TRUE, CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES.getValue(facts).get());
    DomainObjectRuleDetectorMessage found = (DomainObjectRuleDetectorMessage) reported.get(0);
    assertEquals(rules, found.file);
    assertEquals(1, found.count);

    // without the project's classes the rule's type is unknown: the fact carries the parse error
    reported.clear();
    facts = detect(project);
    assertFalse(CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES.getValue(facts).isPresent());
    BaseException error = (BaseException) CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES.getError(facts).get();
    assertTrue(error.getBaseMessage().getMessage().contains("Class 'demo.Account' cannot be found."));
    assertEquals(0, ((DomainObjectRuleDetectorMessage) reported.get(0)).count);
  }
}
