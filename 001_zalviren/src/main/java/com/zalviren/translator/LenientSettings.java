/*
 * Settings with three extra flags, all true initially; copies keep verbose and inlineMocks but
 * turn useSpies off.
 */
package com.zalviren.translator;

public final class LenientSettings extends Settings {
	public boolean verbose = true;

	public boolean inlineMocks = true;

	public boolean useSpies = true;

	@Override
	public final Settings copy() {
		final LenientSettings settings = (LenientSettings) super.copy();
		settings.useSpies = false;
		return settings;
	}
}
