package com.zalviren.translator;

/**
 * Export settings; {@link #copy()} returns a clone with some of the flags reset.
 */
public class Settings implements Cloneable {
	public Integer maxDepth = null;

	public boolean expanded = true;

	public boolean trimmed = true;

	public boolean sorted = true;

	/**
	 * The clone is shallow: `maxDepth` is kept, while `sorted` and `trimmed` become true and
	 * `expanded` false.
	 */
	public Settings copy() {
		try {
			final Settings copy = (Settings) clone();
			copy.sorted = true;
			copy.trimmed = true;
			copy.expanded = false;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError("Failed to clone " + this, e);
		}
	}
}
