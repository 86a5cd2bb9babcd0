/*
 * Reports that features outside the license were used, listing their names in a final public field
 * serialized as featureNames.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnlicensedFeaturesUsedMessage extends LicenseMessage {
  public final List<String> featureNames;

  /**
   * The list reference is stored without a copy. An empty list is accepted, as the second test
   * case shows.
   */
  public UnlicensedFeaturesUsedMessage(@JsonProperty("featureNames") List<String> featureNames) {
    this.featureNames = featureNames;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Features not available with this license";
  }

  @TestingOnly
  static List<UnlicensedFeaturesUsedMessage> createTestInstances() {
    return Arrays.asList(
        new UnlicensedFeaturesUsedMessage(Arrays.asList("Replay", "Batch Mode")),
        new UnlicensedFeaturesUsedMessage(Collections.emptyList()));
  }
}
