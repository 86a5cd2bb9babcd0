package com.zalviren.intellij.plugin.core;

import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.util.Objects;
import java.util.Optional;

/**
 * Method target built from a PSI method. fromElement collects the JVM method name, descriptor,
 * owner package and owner simple name through the JvmTarget helpers and wraps them in one member
 * reference. That reference also drives display, equality and hashing.
 */
public final class MethodTarget extends com.zalviren.intellij.plugin.core.JvmTarget {
    private final com.zalviren.cover.commons.reflect.Member reference;

    private MethodTarget(
        String ownerPackageName,
        String ownerSimpleName,
        String methodName,
        String descriptor
    ) {
        // The package is passed with its trailing dot or as an empty string, so com.example. plus
        // Foo gives com.example.Foo, and a default-package class gives Foo.
        this.reference =
            com.zalviren.cover.commons.reflect.Member.of(ownerPackageName + ownerSimpleName, methodName, descriptor);
    }

    /**
     * Creates a target for the element if it is a method whose signature and containing class can be resolved.
     */
    public static Optional<com.zalviren.intellij.plugin.core.MethodTarget> fromElement(
        PsiElement element,
        DumbService dumb
    ) {
        if (!(element instanceof PsiMethod)) {
            return Optional.empty();
        }

        final PsiMethod method = (PsiMethod)element;
        final String methodName = com.zalviren.intellij.plugin.core.MethodTarget.getMethodName(method, dumb);
        final Optional<String> maybeSignature =
            com.zalviren.intellij.plugin.core.MethodTarget.findJvmSignature(method, dumb);
        // Without a descriptor or an owner simple name there is no target; a missing package is
        // allowed and becomes an empty prefix.
        if (!maybeSignature.isPresent()) {
            return Optional.empty();
        }

        final Optional<String> maybeClassSimpleName =
            com.zalviren.intellij.plugin.core.MethodTarget.getOwnerSimpleName(method, dumb);
        final Optional<String> maybePackageName =
            com.zalviren.intellij.plugin.core.MethodTarget.getOwnerPackageName(method, dumb)
                .map(pkg -> pkg + ".");

        return
            maybeClassSimpleName
                .map(classSimpleName -> new com.zalviren.intellij.plugin.core.MethodTarget(
                    maybePackageName.orElse(""),
                    classSimpleName,
                    methodName,
                    maybeSignature.get()));
    }

    @Override
    public final Optional<com.zalviren.cover.commons.reflect.Member> getReference() {
        return Optional.of(this.reference);
    }

    @Override
    public final String toString() {
        return this.reference.toDisplayString();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Equality needs the exact same runtime class and then compares only the member
        // references; hashCode uses the same reference, so equal targets hash alike.
        if (!Objects.equals(this.getClass(), other.getClass())) {
            return false;
        }

        final com.zalviren.intellij.plugin.core.MethodTarget otherTarget = (com.zalviren.intellij.plugin.core.MethodTarget)other;
        return this.reference.equals(otherTarget.reference);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.reference);
    }
}
