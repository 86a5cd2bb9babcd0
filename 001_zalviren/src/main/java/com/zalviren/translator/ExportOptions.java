package com.zalviren.translator;

/**
 * Export options; the constructor keeps none of its flags.
 */
public final class ExportOptions {
	public ExportOptions(boolean ordered, boolean copy, boolean strict, boolean repackage, boolean inplace) {
	}
}
