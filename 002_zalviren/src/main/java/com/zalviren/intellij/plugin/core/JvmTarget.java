/*
 * Turns a PSI element into a JVM-level target. resolve first asks MethodTarget.fromElement for a
 * method target and otherwise builds a ConstructorTarget from a class's package and simple name.
 * The static helpers, shared with MethodTarget, read PSI data through DumbService read actions in
 * smart mode. They then turn IntelliJ JVMName objects into text on the debugger manager thread
 * through evaluateName, falling back to display names. Binary class names are split at the last
 * dot into package and simple name, and local classes get a $1 index inserted before their name.
 */
package com.zalviren.intellij.plugin.core;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.JVMName;
import com.intellij.debugger.engine.JVMNameUtil;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.PrioritizedTask;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiUtil;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * A JVM-level target (a method or a class) resolved from a PSI element.
 */
public abstract class JvmTarget {
    private static final Logger log = com.zalviren.cover.logging.LogConfig.getLoggerFor(JvmTarget.class);

    /**
     * Obtains the Java reference referenced by this target.
     */
    public abstract Optional<com.zalviren.cover.commons.reflect.Member> getReference();

    /**
     * Exceptions from the method lookup and a PSI element that became invalid both yield empty
     * instead of propagating, so callers only see a present or absent target.
     */
    public static Optional<JvmTarget> resolve(PsiElement element, DumbService dumb) {
        Optional<MethodTarget> maybeMethodTarget;
        try {
            maybeMethodTarget = MethodTarget.fromElement(element, dumb);
        } catch (IllegalArgumentException | PsiInvalidElementAccessException ex) {
            return Optional.empty();
        }

        if (maybeMethodTarget.isPresent()) {
            // Found a method.
            return maybeMethodTarget.map(JvmTarget.class::cast);
        }

        // Anything that is neither a method nor a class resolves to empty; a class becomes a
        // ConstructorTarget only when its binary name can be evaluated.
        try {
            if (!(element instanceof PsiClass)) {
                return Optional.empty();
            }

            final PsiClass classElement = (PsiClass)element;
            // For com.example.Outer$Inner the simple name is Outer$Inner, since only the last dot
            // splits the name.
            final Optional<String> maybeClassSimpleName = getBinaryName(classElement, dumb).map(JvmTarget::simpleNameOf);
            if (!maybeClassSimpleName.isPresent()) {
                return Optional.empty();
            }

            // A class with no dot in its binary name, such as Foo, gets the empty package name
            // here rather than an empty result, so default-package classes still resolve.
            final Optional<String> maybePackageName =
                getBinaryName(classElement, dumb)
                .map(s -> packageOf(s).orElse(""));
            if (!maybePackageName.isPresent()) {
                return Optional.empty();
            }

            return Optional.of(
                new ConstructorTarget(maybePackageName.get(), maybeClassSimpleName.get()));
        } catch (PsiInvalidElementAccessException ex) {
            return Optional.empty();
        }
    }

    public static Optional<JvmTarget> resolveElement(PsiElement element) {
        return resolve(element, DumbService.getInstance(element.getProject()));
    }

    public static String getMethodName(PsiMethod method, DumbService dumb) {
        // Constructors map to the JVM name <init>; every other method keeps its source name. Both
        // reads run as read actions once the IDE is out of dumb mode.
        if (dumb.runReadActionInSmartMode(method::isConstructor)) {
            return "<init>";
        }

        return dumb.runReadActionInSmartMode(method::getName);
    }

    static Optional<String> findJvmSignature(PsiMethod method, DumbService dumb) {
        // Builds the JVM descriptor of the method under a read action, then renders it to text
        // through evaluateName.
        return evaluateName(dumb.runReadActionInSmartMode(() -> JVMNameUtil.getJVMSignature(method)), method);
    }

    /**
     * Resolves a JVM name to its text on the debugger manager thread, falling back to the display name when that
     * fails with a {@code NullPointerException} (for instance when there is no debug process).
     */
    static Optional<String> evaluateName(JVMName jvmName, PsiElement context) {
        final DebuggerContextImpl debuggerContext =
            DebuggerManagerEx.getInstanceEx(ReadAction.compute(context::getProject)).getContext();
        final DebugProcessImpl debugProcess = debuggerContext.getDebugProcess();

        try {
            final com.zalviren.intellij.plugin.threading.ResultHolder<String> result =
                new com.zalviren.intellij.plugin.threading.ResultHolder<>();
            // invokeAndWait blocks until the command has run on the debugger manager thread, so
            // result.value is filled in before it is read below.
            debugProcess.getManagerThread().invokeAndWait(new DebuggerCommandImpl(PrioritizedTask.Priority.NORMAL) {
                @Override
                protected final void action() {
                    try {
                        result.value = jvmName.getName(debugProcess);
                    } catch (EvaluateException ex) {
                        // EvaluateException is checked and action cannot declare it, so it is
                        // rethrown as IllegalArgumentException, the type resolve catches around
                        // the method lookup.
                        throw new IllegalArgumentException(ex);
                    }
                }
            });
            // A null name makes Optional.of throw NullPointerException, which the catch below also
            // turns into the display-name fallback.
            return Optional.of(result.value);
        } catch (NullPointerException ex) {
            return Optional.ofNullable(jvmName.getDisplayName(debugProcess));
        }
    }

    /**
     * The class containing the given class or method, if any.
     */
    private static Optional<PsiClass> getContainingClass(PsiElement element, DumbService dumb) {
        // A top-level class has no containing class, so the result is empty for it; any element
        // that is neither a class nor a method is empty too.
        if (element instanceof PsiClass) {
            final PsiClass classElement = (PsiClass)element;
            return
                Optional.ofNullable(dumb.runReadActionInSmartMode(classElement::getContainingClass));
        } else if (element instanceof PsiMethod) {
            final PsiMethod methodElement = (PsiMethod)element;
            return
                Optional.ofNullable(dumb.runReadActionInSmartMode(methodElement::getContainingClass));
        }

        return Optional.empty();
    }

    /**
     * Simple binary name of the class containing the method.
     */
    public static Optional<String> getOwnerSimpleName(PsiMethod method, DumbService dumb) {
        // Empty when the method has no containing class or its binary name cannot be evaluated.
        return getContainingClass(method, dumb)
            .flatMap(pc -> getBinaryName(pc, dumb))
            .map(JvmTarget::simpleNameOf);
    }
    public static Optional<String> getOwnerPackageName(PsiMethod method, DumbService dumb) {
        // Unlike resolve, a class in the default package gives empty here because packageOf finds
        // no dot; MethodTarget then falls back to an empty prefix.
        return getContainingClass(method, dumb)
            .flatMap(pc -> getBinaryName(pc, dumb))
            .flatMap(JvmTarget::packageOf);
    }

    /**
     * Binary name of the class; for a local class the {@code $1} index is put in front of its name.
     */
    private static Optional<String> getBinaryName(PsiClass classElement, DumbService dumb) {
        final Optional<String> maybeOwnerName =
            evaluateName(
                dumb.runReadActionInSmartMode(
                    () -> JVMNameUtil.getJVMQualifiedName(classElement)
                ), classElement);
        // For a local class named Local whose binary name text is com.example.Outer$Local, the
        // replacement yields com.example.Outer$1Local; String.replace rewrites every occurrence of
        // $Local.
        return maybeOwnerName.map(s -> {
            if (PsiUtil.isLocalClass(classElement)) {
                return s.replace("$" + classElement.getName(), "$1" + classElement.getName());
            } else {
                return s;
            }
        });
    }

    private static Optional<String> packageOf(String qualifiedName) {
        // Splits at the last dot: com.example.Foo gives com.example, while Foo gives empty.
        final int lastDotIndex = qualifiedName.lastIndexOf(".");
        if (lastDotIndex == -1) {
            return Optional.empty();
        }

        return Optional.of(qualifiedName.substring(0, lastDotIndex));
    }

    private static String simpleNameOf(String qualifiedName) {
        // Returns the text after the last dot, or the whole name when it has no dot.
        final int lastDotIndex = qualifiedName.lastIndexOf(".");
        if (lastDotIndex == -1) {
            return qualifiedName;
        }

        return qualifiedName.substring(lastDotIndex + 1);
    }
}
