package com.zalviren.combiner.rewrite;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.cover.message.internalexception.CombinedJavaParsingMessage;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.compiler.IProblem;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;

import java.util.List;
import java.util.Map;

public final class JavaParser
{
    /**
     * One parser and one options map are reused by every parse call, so calls on an instance must
     * not overlap.
     */
    private final Map<String, String> compilerOptions;
    private final ASTParser cuParser;

    @SuppressWarnings("unchecked")
    public JavaParser()
    {
        compilerOptions = JavaCore.getOptions();
        cuParser = ASTParser.newParser(
            JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
        // Force language level
        final List<String> allVersions = JavaCore.getAllVersions();
        // Sets compliance options in compilerOptions to the newest version this JavaCore lists;
        // parse applies them on every call.
        JavaCore.setComplianceOptions(
            allVersions.get(allVersions.size() - 1),
            compilerOptions);
    }

    /**
     * Parses text of Java files into intermediate model of Eclipse JDT Core.
     *
     * @param kind A constant drawn from ASTParser prefixed with K_. Must be
     *             one of K_CLASS_BODY_DECLARATIONS,K_COMPILATION_UNIT,
     *             K_EXPRESSION,K_STATEMENTS
     * @param fileContent The raw text to build an AST from.
     * @param expectedType The expected type of the result; it is checked
     *                     only when a compilation unit was parsed.
     */
    @SuppressWarnings("unchecked")
    public final <T extends ASTNode> T parse(
        final int kind,
        final String fileContent,
        final Class<T> expectedType)
    {
        // Kind, source and options are set again on every call so no state from an earlier parse
        // is relied on.
        cuParser.setKind(kind);
        cuParser.setSource(fileContent.toCharArray());
        cuParser.setCompilerOptions(compilerOptions);
        final ASTNode parsedNode = cuParser.createAST(null);
        // Problems and expectedType are checked only for compilation units. Other kinds are cast
        // to T unchecked.
        if (parsedNode instanceof CompilationUnit)
        {
            final CompilationUnit cu = (CompilationUnit)parsedNode;
            boolean hasError = false;
            final CombinedJavaParsingMessage errors =
                new CombinedJavaParsingMessage();
            for (final IProblem problem: cu.getProblems())
            {
                if (problem.isError())
                {
                    hasError = true;
                }
                errors.withProblem(
                    problem.isError() ?
                        CombinedJavaParsingMessage.Severity.ERROR :
                        problem.isInfo() ?
                            CombinedJavaParsingMessage.Severity.INFO :
                            CombinedJavaParsingMessage.Severity.WARNING,
                    problem.getMessage());
            }
            // Warnings and info alone do not fail the parse. They are only carried in the
            // exception when it is thrown for an error or a type mismatch.
            if (hasError || !expectedType.isInstance(parsedNode))
            {
                throw new BaseException(errors);
            }
        }
        return (T)parsedNode;
    }
}
