package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Information about modifiers
 */
public final class ModifierInfo {

  /**
   * Shared instance for a member with no modifier flags that is not synthetic.
   */
  @JsonIgnore
  public static final ModifierInfo EMPTY = new ModifierInfo(Modifiers.NONE, false);

	/**
	 * Construct from modifiers and a synthetic flag; both are currently not stored.
	 * @param modifier the modifiers
	 * @param isSynthetic whether the member is synthetic
	 */
	private ModifierInfo(Modifiers modifier, boolean isSynthetic) {
		
	}
}
