/*
 * Static predicates that choose which archive entries get indexed and classify ASM method nodes by
 * access flags, name, descriptor and signature. The enum has no constants and only holds these
 * static methods. Each test stands alone and keeps no state.
 */
package com.zalviren.index;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_BRIDGE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_STATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_SYNTHETIC;

import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.List;

public enum IndexFilters {
	;

	static boolean isModuleInfoClass( String name ) {
		return name.equals( "module-info.class" ) || name.endsWith( "/module-info.class" );
	}

	static boolean isPackageInfoClass( String name ) {
		return name.equals( "package-info.class" ) || name.endsWith( "/package-info.class" );
	}

	static boolean isVersionedClass( String name ) {
		return name.startsWith( "META-INF/versions/" );
	}

	public static boolean isClassToBeIndexed( String name ) {
		// Accepts names ending in .class except package-info, module-info and anything under
		// META-INF/versions/. For example com/x/A.class passes, but
		// META-INF/versions/9/com/x/A.class does not.
		return name.endsWith( ".class" ) && !isPackageInfoClass( name ) && !isModuleInfoClass( name ) && !isVersionedClass( name );
	}

	/**
	 * @return true if node represents instance method. i.e. not constructor, not static, not native, not abstract
	 */
	public static boolean isInstanceMethod(MethodNode node) {
        final int ACC_NOT_INSTANCE = ACC_STATIC | ACC_NATIVE | ACC_ABSTRACT;
        // Rejects static, native and abstract methods and constructors, which are named <init> in
        // bytecode. Static initializers (<clinit>) carry the static flag, so they are rejected
        // too.
        return (node.access & ACC_NOT_INSTANCE) == 0 && !node.name.equals("<init>");
	}

	public static boolean hasPrefixAmong( List<String> prefixes, MethodNode node ) {
		// The method name is lowercased before matching, so the prefixes only match when they
		// are lowercase. For example "getName" becomes "getname" and matches "get".
		return StringHelper.startsWithAny(prefixes, node.name.toLowerCase());
	}

	public static boolean isPrivateOrBridgeOrSynthetic(MethodNode node) {
	    return ( ( node.access & (ACC_PRIVATE | ACC_BRIDGE | ACC_SYNTHETIC) ) != 0 );
	}

	public static boolean returnsVoid(MethodNode node) {
		return Type.getType(node.desc).getReturnType().equals(Type.VOID_TYPE);
	}

	public static boolean isGeneric(MethodNode node) {
		if ( node.signature != null ) {
			// A generic signature begins with its type parameter list, as in
			// <T:Ljava/lang/Object;>(TT;)V. A null signature means the method carries no generic
			// information.
			if ( node.signature.startsWith( "<" ) ) {
				return true;
			}
		}
		return false;
	}

}
