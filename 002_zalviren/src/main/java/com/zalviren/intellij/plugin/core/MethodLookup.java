/*
 * Maps between PSI methods and JVM member references made of an owner class name, a method name
 * and a descriptor. toReference builds the reference from JVMNameUtil names. findMethod goes the
 * other way: it resolves the class name and matches methods by the same JVM name and descriptor
 * text, so a reference built by toReference is matched on the same terms.
 */
package com.zalviren.intellij.plugin.core;

import com.intellij.debugger.engine.JVMNameUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.Optional;

/**
 * Converts between PSI methods and JVM member references.
 */
public final class MethodLookup {

    /**
     * Creates a reference to the method in terms of JVM names.
     */
    public static Optional<com.zalviren.cover.commons.reflect.Member> toReference(
        PsiMethod method) {
        try {
            final String memberName =
                JVMNameUtil.getJVMMethodName(method);
            // getClassVMName may return null, and then the whole result is empty instead of a
            // reference with a missing owner.
            final Optional<String> maybeOwnerName =
                Optional.ofNullable(JVMNameUtil.getClassVMName(method.getContainingClass()));
            final String descriptor = JVMNameUtil.getJVMSignature(method).toString();
            return
                maybeOwnerName
                .map(ownerName -> com.zalviren.cover.commons.reflect.Member.of(
                    ownerName,
                    memberName,
                    descriptor));
        } catch (IndexNotReadyException | PsiInvalidElementAccessException ex) {
            // An index that is not ready yet or an invalidated PSI element gives empty rather than
            // an exception.
            return Optional.empty();
        }
    }

    /**
     * Translates a JVM reference back into method locator, when possible.
     */
    public final Optional<PsiMethod> findMethod(
        com.zalviren.cover.commons.reflect.Member reference,
        Project project
    ) {
        final Optional<PsiClass> maybeClass;
        {
            final Optional<? extends PsiElement> maybeContext =
                PsiElementResolver.forProject(project).resolveClass(reference.getClassName());
            if (!maybeContext.isPresent()) {
                return Optional.empty();
            }

            final PsiElement context = maybeContext.get();
            // Only a class counts; any other resolved element gives empty.
            if (context instanceof PsiClass) {
                maybeClass = Optional.of((PsiClass)context);
            } else {
                return Optional.empty();
            }
        }

        return
            maybeClass.flatMap(clazz -> Arrays.stream(clazz.getAllMethods())
            .filter(method ->
                ApplicationManager.getApplication()
                    .runReadAction((Computable<Boolean>)
                        () -> JVMNameUtil.getJVMMethodName(method).equals(reference.getMethodName())))
            .filter(method ->
                ApplicationManager.getApplication()
                    .runReadAction((Computable<Boolean>)
                        () -> JVMNameUtil.getJVMSignature(method).toString()
                            .equals(reference.getDescriptor())))
            .findFirst());
    }
}
