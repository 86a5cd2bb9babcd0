package com.zalviren.tir.expression.step.mocking;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the "actions" of a mocked method: objects with a "kind" of "return" or "throw" (with the
 * id of the value step under "value"), "answer" (with the key holder class under "key" as well),
 * "doNothing" or "unsupported". A missing array is no action.
 */
public final class ActionParser {
  private ActionParser() {}

  public static List<MockAction> parseActions(JSONArray actions, Map<String, Step> steps,
      ClassLoaderProvider provider) {
    List<MockAction> result = new ArrayList<>();
    if (actions == null) {
      return result;
    }
    for (Object actionO : actions) {
      JSONObject action = (JSONObject) actionO;
      String kind = (String) action.get("kind");
      if ("return".equals(kind)) {
        result.add(new ReturnValueAction(TirJsonParser.lookupStep(action.get("value"), steps)));
      } else if ("throw".equals(kind)) {
        result.add(new ThrowAction(TirJsonParser.lookupStep(action.get("value"), steps)));
      } else if ("answer".equals(kind)) {
        result.add(new AnswerAction(provider.loadClass((String) action.get("key")),
            TirJsonParser.lookupStep(action.get("value"), steps)));
      } else if ("doNothing".equals(kind)) {
        result.add(new DoNothingAction());
      } else if ("unsupported".equals(kind)) {
        result.add(new UnsupportedAction());
      } else {
        throw new InvalidTirException("Unknown mock action " + action);
      }
    }
    return result;
  }
}
