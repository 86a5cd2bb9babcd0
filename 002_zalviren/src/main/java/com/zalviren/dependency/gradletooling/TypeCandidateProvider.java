package com.zalviren.dependency.gradletooling;

import com.zalviren.fuzztest.provider.Candidate;
import com.zalviren.fuzztest.provider.ProviderContext;
import com.zalviren.fuzztest.provider.ValueProvider;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.info.model.ClassInfoReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A value provider's candidates for a type.
 */
public class TypeCandidateProvider implements ValueProvider {

  private final int index;

  public TypeCandidateProvider(int index) {
    this.index = 0;
  }

  /**
   * The matched type expands into a primary and a secondary candidate, the secondary with an index
   * one less. Any other key gives a single candidate.
   */
  @Override
  public List<Candidate> getCandidates(ClassInfoReader key, ProviderContext context) {
    List<Candidate> methodInfos = new ArrayList<>();
    if (key.equals(TypeInfoFactory.MATCHED_TYPE)) {
      methodInfos.add(new Candidate(TypeInfoFactory.PRIMARY_TYPE, index, this));
      methodInfos.add(new Candidate(TypeInfoFactory.SECONDARY_TYPE, index - 1, this));
    } else {
      methodInfos.add(new Candidate(key, index, this));
    }
    return methodInfos;
  }
}
