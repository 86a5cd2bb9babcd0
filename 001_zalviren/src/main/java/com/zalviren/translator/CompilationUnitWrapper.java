/*
 * Parses the Java source carried by a TIR's first step into a JDT compilation unit and answers the
 * TestCase queries from it: package, imports and first declared type. Parsing happens once, in the
 * constructor, and the getters only read the parsed unit.
 */
package com.zalviren.translator;

import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;

import java.util.List;

import org.slf4j.Logger;

/**
 * Parses the source held by the first step of a TIR and exposes its package, imports and first type.
 */
public class CompilationUnitWrapper implements TestCase {
	private static final Logger logger = LogSupport.getLogger(CompilationUnitWrapper.class);
	private final CompilationUnit compilationUnit;
	
	public CompilationUnitWrapper(Tir tir) {
		// The step list must be non-empty and its first step an ImmediateExpression, or this
		// throws. The source text is the toString of that step's value.
		final Step step = tir.getStepList().getSteps().get(0);
		final Object value = ((ImmediateExpression) step).getValue();
		JavaParser javaParser = new JavaParser();
		compilationUnit =
				javaParser.parse(ASTParser.K_COMPILATION_UNIT, value.toString(), CompilationUnit.class);
	}
	
	@Override
	public final PackageDeclaration getPackage() {
		return compilationUnit.getPackage();
	}
	
	@Override
	public final List<ImportDeclaration> getImports() {
		return compilationUnit.imports();
	}
	
	@Override
	public final TypeDeclaration getType() {
		// Returns the first top-level type, cast to TypeDeclaration. A unit without types throws
		// IndexOutOfBoundsException.
		return (TypeDeclaration) compilationUnit.types().get(0);
	}
}
