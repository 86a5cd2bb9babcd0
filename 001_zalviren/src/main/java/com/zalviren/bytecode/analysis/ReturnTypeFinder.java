/*
 * Decides whether a static, non-private method returning a class type has its returned values
 * classified as GET_STATIC_OR_NEW, and if so yields the return type's dotted name. findReturnType
 * reads the return type from the descriptor. analyzeReturn rejects methods by access and sort,
 * then runs ASM's Analyzer with a fresh NewValueInterpreter. Rejection, analysis failure or any
 * other result gives an empty Optional.
 */
package com.zalviren.bytecode.analysis;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Optional;

import org.slf4j.Logger;

/** Analyses return type of a MethodNode */
public class ReturnTypeFinder {
    private static final Logger LOGGER = LogSupport.getLogger(ReturnTypeFinder.class);

    public static Optional<String> findReturnType(
            final MethodNode methodNode, final String internalName) {
        final Type methodType = Type.getMethodType(methodNode.desc);
        final Type returnType = methodType.getReturnType();

        // For example, a qualifying method with descriptor ()Ljava/util/List; yields
        // java/util/List in dotted form.
        return analyzeReturn(methodNode, internalName, returnType)
                .filter(NewValueInterpreter::isResultNew)
                .map(interpreter -> ClassNames.toDottedName(returnType.getInternalName()));
    }

    private static Optional<NewValueInterpreter> analyzeReturn(
            final MethodNode node, String internalName, final Type returnType) {
        int accessPrivateOrStatic = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;
        // only analyse static, non-private methods returning an object
        if ((node.access & accessPrivateOrStatic) != Opcodes.ACC_STATIC) {
            return Optional.empty();
        } else if (returnType.getSort() != Type.OBJECT) {
            return Optional.empty();
        }

        // A fresh interpreter is needed for each call, because its result field accumulates during
        // the run.
        final NewValueInterpreter interpreter = new NewValueInterpreter();
        final Analyzer<StackValueKind> analyzer = new Analyzer<>(interpreter);
        try {
            // scrutinize
            analyzer.analyze(internalName, node);
        } catch (AnalyzerException e) {
            LOGGER.info(
                    LogSupport.getVerboseMarker(),
                    "{} seems to be invalid; in particular {} could not be analysed. "
                            + "This is likely due to a broken jar file. "
                            + "Try replacing this class with a valid version.",
                    internalName,
                    MethodSignature.of(ClassNames.toDottedName(internalName), node.name, node.desc)
                            .format(MethodSignature.Qualification.UNQUALIFIED));
            // A method ASM cannot analyse is treated like one that returns no new value.
            return Optional.empty();
        }

        return Optional.of(interpreter);
    }
}
