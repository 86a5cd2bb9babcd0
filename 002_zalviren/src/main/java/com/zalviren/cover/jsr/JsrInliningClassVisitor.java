/*
 * Rewrites classes whose version is 1.1 to 1.5 so their methods carry no JSR/RET subroutines, then
 * hands the result to the wrapped visitor. In visit, such a class has the downstream visitor set
 * aside and cv swapped for a visitor that feeds a class writer, wraps every method in a
 * JSRInlinerAdapter and rewrites the header version. All later events land in that writer.
 * visitEnd finishes the writer and replays its bytes into the set-aside visitor through a
 * ClassReader. Other versions flow straight through, so the downstream visitor sees their events
 * as they arrive rather than all at visitEnd.
 */
package com.zalviren.cover.jsr;

import com.zalviren.cover.bytecode.transform.LoaderClassWriter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Checks the class file version and, for versions 1.1 to 1.5, runs the class through a
 * JSR inlining visitor instead of passing instructions through directly.
 */
public final class JsrInliningClassVisitor extends ClassVisitor {
	/**
	 * Both stay null unless visit took the inlining branch; visitEnd checks them to know whether a
	 * replay is due.
	 */
	private ClassWriter classWriter = null;
	private ClassVisitor inliningVisitor = null;
	private final ClassLoader classLoader;
	private final int readFlags;

	public JsrInliningClassVisitor(
			final ClassVisitor visitor,
			final ClassLoader classLoader,
			final int readFlags) {
		super(Opcodes.ASM9, visitor);
		this.classLoader = classLoader;
		this.readFlags = ClassReader.EXPAND_FRAMES;
	}

	@Override
	public void visit(
			final int version,
			final int access,
			final String name,
			final String signature,
			final String superName,
			final String[] interfaces) {
		switch (version) {
		case Opcodes.V1_2: // 46
		case Opcodes.V1_3: // 47
		case Opcodes.V1_4: // 48
		case Opcodes.V1_5: // 49
		case Opcodes.V1_1: // 196653
			inliningVisitor = cv;
			classWriter = new LoaderClassWriter(classLoader);
			cv = new ClassVisitor(Opcodes.ASM9, classWriter) {
				@Override
				public MethodVisitor visitMethod(
						final int access,
						final String name,
						final String desc,
						final String signature,
						final String[] exceptions) {
					MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
					return new JSRInlinerAdapter(methodVisitor, access, name, desc, signature, exceptions);
				}
			};

			/* The inlined class is written out as version 1.6. */
			super.visit(Opcodes.V1_6, access, name, signature, superName, interfaces); // 50
			break;
		default:
			// the target version is 1.6 or later, so we can pass straight through
			super.visit(version, access, name, signature, superName, interfaces);
			break;
		}
	}

	@Override
	public void visitEnd() {
		// Must run before toByteArray so the writer has received the end of the class.
		super.visitEnd();
		if (classWriter != null && inliningVisitor != null) {
			ClassReader cr = new ClassReader(classWriter.toByteArray());
			cr.accept(inliningVisitor, readFlags);
		}
	}
}
