package com.zalviren.tir.expression.step.mocking;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.ValueArgument;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the argument matchers of a mocked or verified method, one per parameter: an object with
 * "value", the id of a literal step the argument must equal, or with "type", the class of which
 * any argument matches. A missing array is no matcher.
 */
public final class MatcherParser {
  private MatcherParser() {}

  public static List<ArgumentMatcher> parseMatchers(JSONArray matchers, Map<String, Step> steps,
      ClassLoaderProvider provider) {
    List<ArgumentMatcher> result = new ArrayList<>();
    if (matchers == null) {
      return result;
    }
    for (Object matcherO : matchers) {
      JSONObject matcher = (JSONObject) matcherO;
      if (matcher.containsKey("value")) {
        Step value = TirJsonParser.lookupStep(matcher.get("value"), steps);
        if (!(value instanceof ImmediateExpression)) {
          throw new InvalidTirException("A value matcher needs a literal step: " + matcher);
        }
        result.add(new ValueArgument((ImmediateExpression) value));
      } else if (matcher.containsKey("type")) {
        result.add(new TypedArgument(provider.resolveType((String) matcher.get("type"))));
      } else {
        throw new InvalidTirException("Unknown argument matcher " + matcher);
      }
    }
    return result;
  }
}
