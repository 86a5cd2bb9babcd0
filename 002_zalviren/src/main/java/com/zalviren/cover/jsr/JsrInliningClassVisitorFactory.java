/*
 * Supplies JsrInliningClassVisitor instances through the shared INSTANCE; each create call wraps
 * the given visitor, passes the loader on and uses ClassReader.EXPAND_FRAMES as the read flags.
 */
package com.zalviren.cover.jsr;

import com.zalviren.cover.bytecode.transform.ClassVisitorFactory;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

public final class JsrInliningClassVisitorFactory extends ClassVisitorFactory {
	public static final JsrInliningClassVisitorFactory INSTANCE = new JsrInliningClassVisitorFactory();

	@Override
	public ClassVisitor create(
			final ClassVisitor visitor,
			final ClassLoader loader) {
		return new JsrInliningClassVisitor(visitor, loader, ClassReader.EXPAND_FRAMES);
	}

}
