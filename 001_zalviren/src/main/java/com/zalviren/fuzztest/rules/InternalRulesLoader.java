/*
 * Reads the packaged internal rule set once through YamlRuleParser and hands the parsed rules out
 * on request. getRules fills the cached list lazily. Parse problems are gathered into one shared
 * BaseException message, which is rethrown together with the cause. getRules swallows that
 * exception, so a failed load leaves the list empty and a later call tries the load again.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.fuzztest.EncryptedResourceLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.error.YAMLException;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;

/** Loads internal rules that are currently packaged as a resource. */
public class InternalRulesLoader extends RuleSourceBase {
  private static final Logger logger = LogSupport.getLogger(InternalRulesLoader.class);

  /**
   * Shared with the parser, so its errors and the I/O or YAML error end up in the same parsing
   * message.
   */
  private BaseException failure =
      new BaseException(new DomainObjectRulesParsingMessage(new LinkedHashMap<>()));

  private List<CustomInputRule> rules = new ArrayList<>();

  public InternalRulesLoader(
      Path rulesDir, ClassLoaderProvider classLoader) {
    super(rulesDir, classLoader);
  }

  private List<CustomInputRule> loadInternalRules() {
    try (InputStream stream = EncryptedResourceLoader.openResource()) {
      assert stream != null : "Failed to load internal rules from resource.";
      YamlRuleParser yamlRuleParser = new YamlRuleParser(context, path, failure);
      return yamlRuleParser.parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
    } catch (IOException | YAMLException | IllegalStateException e) {
      logger.warn("Error loading internal rules " + e.getMessage());
      // I/O and YAML errors, and a missing resource, become a BaseException whose message names "internal-rules" as the
      // source.
      throw new BaseException(
          ((DomainObjectRulesParsingMessage) failure.getBaseMessage())
              .addParsingError("internal-rules", e.getMessage()));
    }
  }

  public final List<CustomInputRule> getRules() {
    // An empty list also results from a failed or empty earlier load, so such a load is repeated
    // on each call.
    if (rules.isEmpty()) {
      try {
        BiConsumer<Path, Integer> callback = (file, count) -> {};
        rules.addAll(loadInternalRules());
      } catch (BaseException ignored) {
      }
    }
    // The cached mutable list itself is returned, not a copy.
    return rules;
  }
}
