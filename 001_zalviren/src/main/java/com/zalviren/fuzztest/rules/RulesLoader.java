/*
 * Collects custom input rules from YAML rule files in the starting directory and in every ancestor
 * up to the file system root. scan walks the directories, and loadRuleFile parses each existing
 * file and records any failure in the shared parsingError. scan throws that error after the walk
 * if anything was recorded, which discards the rules from files that parsed too. getRules keeps
 * the result of a successful scan in rules.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.error.YAMLException;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

public final class RulesLoader extends RuleSourceBase {

  /**
   * Each directory is checked for both file names, the .yaml name before the .yml one.
   */
  private static final Path yamlRulesPath = Paths.get("DiffblueRules.yaml");

  @SuppressWarnings("SpellCheckingInspection")
  private static final Path ymlRulesPath = Paths.get("DiffblueRules.yml");

  /**
   * Replaced at the start of every scan, so failures from an earlier scan are not reported again.
   */
  private BaseException parsingError =
      new BaseException(new DomainObjectRulesParsingMessage(new LinkedHashMap<>()));

  /**
   * Filled by getRules and returned on later calls once it is non-empty.
   */
  private final List<CustomInputRule> rules = new ArrayList<>();

  public RulesLoader(Path path, ClassLoaderProvider context) {
    super(path, context);
  }

  private List<CustomInputRule> loadRuleFile(
      Path fileToCheck, BiConsumer<Path, Integer> heuristicDetector) {
    // A missing path or a directory yields no rules and records no error.
    if (Files.isRegularFile(fileToCheck)) {
      YamlRuleParser yamlRuleParser = new YamlRuleParser(context, path, fileToCheck, parsingError);
      try (Reader reader = Files.newBufferedReader(fileToCheck)) {
        List<CustomInputRule> rulesFromRuleFile = yamlRuleParser.parse(reader);
        // The callback only sees files that parsed, together with their rule counts.
        heuristicDetector.accept(fileToCheck, rulesFromRuleFile.size());
        return rulesFromRuleFile;
      } catch (BaseException ex) {
        // Other kinds of BaseException are not recorded, and in every failing case the file
        // contributes no rules.
        if (BaseException.messageInstanceOf(ex, DomainObjectRulesParsingMessage.class)) {
          ((DomainObjectRulesParsingMessage) parsingError.getBaseMessage())
              .addParsingError((DomainObjectRulesParsingMessage) ex.getBaseMessage());
        }
      } catch (IOException | YAMLException ex) {
        ((DomainObjectRulesParsingMessage) parsingError.getBaseMessage())
            .addParsingError(fileToCheck.toString(), ex.getMessage());
      }
    }

    return Collections.emptyList();
  }

  public final List<CustomInputRule> getRules() {
    // The scan repeats on each call while the list is empty, which happens when no rules were
    // found or when the scan threw. A thrown parsing error is swallowed here.
    if (rules.isEmpty()) {
      try {
        BiConsumer<Path, Integer> emptyDetector =
            (path, ruleCount) -> {
              // no-op
            };
        rules.addAll(scan(emptyDetector));
      } catch (BaseException ex) {
        // Nothing extra to do
      }
    }

    return rules;
  }

  /**
   * Reads the rule files from the starting directory up to the file system root, reporting each
   * file read and its rule count to heuristicDetector. Throws the parsing error when any file
   * failed.
   */
  public final List<CustomInputRule> scan(BiConsumer<Path, Integer> heuristicDetector) {
    // Collect rule files from the starting directory up to the file system root
    parsingError = new BaseException(new DomainObjectRulesParsingMessage(new LinkedHashMap<>()));
    List<CustomInputRule> tempRules = new ArrayList<>();
    Path searchPathCandidate = path;
    // Path.getParent returns null at the root, which ends the loop, and the rules of nearer
    // directories come first.
    while (searchPathCandidate != null) {
      List<CustomInputRule> rulesYaml =
          loadRuleFile(searchPathCandidate.resolve(yamlRulesPath).toAbsolutePath(), heuristicDetector);
      tempRules.addAll(rulesYaml);
      List<CustomInputRule> rulesYml =
          loadRuleFile(searchPathCandidate.resolve(ymlRulesPath).toAbsolutePath(), heuristicDetector);
      tempRules.addAll(rulesYml);

      searchPathCandidate = searchPathCandidate.getParent();
    }

    if (((DomainObjectRulesParsingMessage) parsingError.getBaseMessage()).containsErrors()) {
      throw parsingError;
    }
    return tempRules;
  }
}
