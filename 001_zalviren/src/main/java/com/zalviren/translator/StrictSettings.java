/*
 * Settings with three extra flags; copies keep ordered but reset copy to false and strict to true.
 */
package com.zalviren.translator;

public final class StrictSettings extends Settings {
	public boolean ordered = false;

	public boolean copy = false;

	public boolean strict = true;

	@Override
	public final Settings copy() {
		final StrictSettings settings = (StrictSettings) super.copy();
		settings.copy = false;
		settings.strict = true;
		return settings;
	}
}
