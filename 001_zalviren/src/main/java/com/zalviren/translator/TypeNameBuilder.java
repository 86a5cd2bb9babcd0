/*
 * Builds JDT AST name nodes for types, annotations and annotation values, choosing between simple
 * and qualified names. With an ImportCollector context, a type outside java.lang, the current
 * package and the default package is registered with the context and gets one import declaration,
 * which getImports exposes. Without a context, such types come out fully qualified. qualifiedName
 * records qualified nodes in the caller-supplied importedNames map instead. Every node is created
 * by the single AST given at construction.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TypeNameBuilder {
	private final static Logger logger = LogSupport.getLogger(TypeNameBuilder.class);
	
	private final AST ast;
	/**
	 * Keyed by qualified name so each import is created once. The LinkedHashMap keeps imports in
	 * the order they were first requested.
	 */
	private final Map<String, ImportDeclaration> importDeclarations = new LinkedHashMap<>();
	@Nullable
	private final ImportCollector context;
	private final String currentPackage;
	/**
	 * Mapping from qualified name to the qualified `Name` node recorded for it.
	 */
	private final Map<String, Name> importedNames;
	
	public TypeNameBuilder(
			AST ast,
			@Nullable ImportCollector context,
			final String currentPackage,
			Map<String, Name> importedNames) {
		this.ast = ast;
		this.context = context;
		this.currentPackage = currentPackage;
		// The map is kept by reference, so entries added by qualifiedName appear in the caller's
		// map.
		this.importedNames = importedNames;
	}
	
	public final boolean hasContext() {
		return this.context != null;
	}
	
	/**
	 * Generate a simple `Name` node, and register an import for it when one is needed.
	 *
	 * @return the `Name` node, or `null` if there is no context, the type is not known to the context, or its
	 * simple name is ambiguous.
	 *
	 * @param type the full class reference to generate the name for
	 */
	@Nullable
	public final Name importedTypeName(ClassName type) {
		final String packageName = type.getPackageName();
		final String simpleName = type.getClassName();
		// Types in java.lang, the current package or the default package need no import, so
		// java.lang.String becomes just String.
		if (packageName.equals("java.lang") ||
				packageName.equals(this.currentPackage) ||
				packageName.isEmpty()) {
			return this.ast.newSimpleName(simpleName);
		}
		
		// With no context no import can be recorded; null tells callers to fall back to a
		// qualified name.
		if (this.context == null) {
			return null;
		}
		
		// The type is registered with the context before its simple name is looked up.
		this.context.addQualifiedType(type.getQualifiedClassName());
		
		final ImportCollector.ImportEntry entry = context.findEntry(simpleName);
		if (entry == null) {
			return null;
		}
		
		// An ambiguous simple name cannot be imported, so null makes the caller qualify it fully.
		if (entry.ambiguous) {
			return null;
		}
		if (!packageName.equals(entry.packageName)) {
			MessageFormat.format(
					"UsedTypeNames and TirToJavaVisitor disagree about types used? `{0}` != `{1}`",
					packageName,
					entry.packageName);
		}
		// For a type a.b.Foo, this adds import a.b.Foo once and returns Foo.
		final String qualifiedName = packageName + "." + simpleName;
		// A repeated request creates no new import, but a fresh SimpleName is still returned,
		// since a JDT node can have only one parent.
		if (!this.importDeclarations.containsKey(qualifiedName)) {
			ImportDeclaration node = this.ast.newImportDeclaration();
			node.setName(this.ast.newName(qualifiedName));
			this.importDeclarations.put(qualifiedName, node);
		}
		return this.ast.newSimpleName(simpleName);
	}
	
	/**
	 * @param c a non-array type
	 */
	@Nullable
	private Name nameForClass(Class<?> c) {
		// Checked only when assertions are enabled.
		assert !c.isArray() : "You cannot import array classes";
		// Member classes are named Outer.Inner by recursing to the enclosing class, so only the
		// top-level class is imported. If the outer name cannot be made, the result is null.
		if (c.isMemberClass()) {
			Name outer = this.nameForClass(ReflectionUtils.getEnclosingClassOrDiagnose(c));
			if (outer == null) {
				return null;
			}
			return this.ast.newQualifiedName(outer, this.ast.newSimpleName(c.getSimpleName()));
		}
		
		final String packageName = ClassNames.getPackageName(c);
		if (packageName.isEmpty()) {
			return this.ast.newSimpleName(c.getSimpleName());
		}
		
		// Goes through importedTypeName, so the java.lang, same-package and ambiguity rules apply
		// here too.
		return this.importedTypeName(new ClassName(packageName, c.getSimpleName()));
	}
	
	public final Map<String, ImportDeclaration> getImports() {
		return this.importDeclarations;
	}
	
	/**
	 * Never returns null. Nested types are built from their enclosing name plus their own simple
	 * name, and a top-level type that cannot be imported falls back to its full dotted name. For
	 * example, a.b.Outer.Inner becomes Outer.Inner with an import of a.b.Outer when Outer is
	 * importable, else a.b.Outer.Inner.
	 */
	public final Name qualifiedTypeName(ClassName type) {
		final ClassName enclosingClass = type.getEnclosingClassName();
		if (enclosingClass != null) {
			final Name outer = this.qualifiedTypeName(enclosingClass);
			return this.ast.newQualifiedName(outer, this.ast.newSimpleName(type.getClassName()));
		}
		
		final Name simpleName = this.importedTypeName(type);
		if (simpleName != null) {
			return simpleName;
		}
		return this.ast.newName(type.getQualifiedClassName());
	}
	
	/**
	 * Transform a java reflection type into an AST class name, imports included.
	 */
	public final Name typeName(Class c) {
		Name name = nameForClass(c);
		// When no importable name exists, the canonical name is used, as in a.b.Foo.
		return name != null ? name : this.ast.newName(c.getCanonicalName());
	}
	
	
	public final Name annotationTypeName(ClassTypeTerm term) {
		final Class<?> c = term.getRawClass();
		return typeName(c);
	}
	
	/**
	 * Maps each annotation value kind to a JDT expression node. Class values become a type literal
	 * such as Foo.class, enum constants become Type.CONSTANT, and arrays become an initializer.
	 * Any other kind throws AssertionError.
	 */
	public final Expression annotationValue(AnnotationValue value) {
		if (value instanceof AnnotationValue.NullValue) {
			return ast.newNullLiteral();
		}
		if (value instanceof AnnotationValue.ClassValue) {
			final AnnotationValue.ClassValue classValue = (AnnotationValue.ClassValue) value;
			final TypeLiteral literal = ast.newTypeLiteral();
			final ClassName className = classValue.getClassName();
			final Name name = qualifiedTypeName(className);
			literal.setType(ast.newSimpleType(name));
			return literal;
		}
		if (value instanceof AnnotationValue.ArrayValue) {
			final AnnotationValue.ArrayValue arrayValue = (AnnotationValue.ArrayValue) value;
			final ArrayInitializer initializer = ast.newArrayInitializer();
			// Elements are converted recursively, so nested array values become nested
			// initializers.
			for (AnnotationValue item : arrayValue.getValues()) {
				initializer.expressions().add(annotationValue(item));
			}
			return initializer;
		}
		if (value instanceof AnnotationValue.StringValue) {
			final StringLiteral literal = ast.newStringLiteral();
			literal.setLiteralValue(((AnnotationValue.StringValue) value).getValue());
			return literal;
		}
		if (value instanceof AnnotationValue.BooleanValue) {
			final AnnotationValue.BooleanValue boolValue = (AnnotationValue.BooleanValue) value;
			return ast.newBooleanLiteral(boolValue.getValue());
		}
		if (value instanceof AnnotationValue.EnumConstantValue) {
			final AnnotationValue.EnumConstantValue enumValue = (AnnotationValue.EnumConstantValue) value;
			final ClassName className = enumValue.getEnumClassName();
			final Name qualifier = qualifiedTypeName(className);
			final SimpleName suffix = ast.newSimpleName(enumValue.getConstantName());
			return ast.newQualifiedName(qualifier, suffix);
		}
		throw new AssertionError(
				"Annotation parameter type not supported: " + value.getClass().getName());
	}
	
	/**
	 * With a context, records the qualified name in the per-compilationUnit map (if not already there) and returns
	 * the simple name; without a context, returns the qualified name.
	 *
	 * @param packageName the leading "package" qualifications of the qualified name
	 * @param simpleName the trailing "class" name
	 */
	public final Name qualifiedName(String packageName, String simpleName) {
		// Both nodes are built on every call. With a context, only the first qualified node
		// recorded for a name is kept.
		final String qualifiedName = packageName + "." + simpleName;
		final SimpleName simpleNode = ast.newSimpleName(simpleName);
		final QualifiedName qualifiedNode = ast.newQualifiedName(ast.newName(packageName), simpleNode);
		if (hasContext()) {
			if (!this.importedNames.containsKey(qualifiedName)) {
				this.importedNames.put(qualifiedName, qualifiedNode);
			}
			return simpleNode;
		}
		// Without a context, just return `qualifiedNode`
		return qualifiedNode;
	}
	
	public final ASTNode markerAnnotation(ClassName type) {
		final Name name = qualifiedTypeName(type);
		final MarkerAnnotation annotation = ast.newMarkerAnnotation();
		annotation.setTypeName(name);
		return annotation;
	}
}
