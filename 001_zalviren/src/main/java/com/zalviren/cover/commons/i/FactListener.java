package com.zalviren.cover.commons.i;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/** Rule Listeners should take actions based on facts */
public interface FactListener {
  /**
   * Does nothing by default. RuleEngine calls it only for optional facts that received a value.
   */
  default void onFact(Fact<?> fact, Optional<BaseMessage> message){

  }
}
