/*
 * Decides whether two PSI subtrees have the same code structure. isStructurallyEqual dispatches on
 * the element's runtime class. Whitespace and comments always match, and tokens and type elements
 * match by text. The listed composite element kinds recurse over their children after
 * significantChildren drops whitespace and comments, and any other kind never matches. Both
 * arguments must be non-null, since their classes are read first.
 */
package com.zalviren.intellij.plugin.core;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWhiteSpace;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Compares PSI trees structurally, ignoring whitespace and comments.
 */
public class PsiTreeComparator {
    private static final Logger log = com.zalviren.cover.logging.LogConfig.getLoggerFor(PsiTreeComparator.class);

    public static <T extends PsiElement> boolean isStructurallyEqual(T left, T right) {
        // Differing runtime classes never match, even when the text is the same.
        if (!left.getClass().equals(right.getClass())) {
            return false;
        }

        if (left instanceof PsiWhiteSpace || left instanceof PsiComment) {
            // Whitespace and comments are always considered equal.
            return true;
        }

        // Text comparison ends the recursion. Identifiers, keywords and operators are tokens, so a
        // renamed variable or a changed operator shows up here.
        if (left instanceof PsiJavaToken || left instanceof PsiTypeElement) {
            // Tokens and type elements are compared by their text.
            return
                left.getText().equals(right.getText());
        } else if (left instanceof PsiAnnotation
            || left instanceof PsiAnnotationParameterList
            || left instanceof PsiCatchSection
            || left instanceof PsiCodeBlock
            || left instanceof PsiExpression
            || left instanceof PsiExpressionList
            || left instanceof PsiJavaCodeReferenceElement
            || left instanceof PsiMethod
            || left instanceof PsiModifierList
            || left instanceof PsiNameValuePair
            || left instanceof PsiParameterList
            || left instanceof PsiReferenceList
            || left instanceof PsiReferenceParameterList
            || left instanceof PsiStatement
            || left instanceof PsiTypeParameter
            || left instanceof PsiTypeParameterList
            || left instanceof PsiVariable) {
            // Compare the significant children pairwise.
            final List<PsiElement> leftChildren = significantChildren(left.getChildren());
            final List<PsiElement> rightChildren = significantChildren(right.getChildren());

            // Children are compared by position, so a + b and a+b match because the spaces are
            // dropped, while a + b and b + a differ at the first operand.
            if (leftChildren.size() != rightChildren.size()) {
                return false;
            }

            for (int i = 0; i < leftChildren.size(); i++) {
                final PsiElement l = leftChildren.get(i);
                final PsiElement r = rightChildren.get(i);

                if (l.getClass() != r.getClass()) {
                    return false;
                }
                if (!isStructurallyEqual(l, r)) {
                    return false;
                }
            }

            return true;
        }

        // Don't make undefined items equivalents.
        left.getClass().getSimpleName();
        // For instance, two PsiClass elements with identical source compare unequal, and so does
        // any tree containing one, such as a local class declaration statement.
        return false;
    }

    /**
     * The children that are neither whitespace nor comments.
     */
    private static List<PsiElement> significantChildren(PsiElement[] children) {
        // Keeps the original order, which the positional comparison relies on.
        return
            Arrays.stream(children)
            .filter(c -> !(c instanceof PsiWhiteSpace) && !(c instanceof PsiComment))
            .collect(Collectors.toList());
    }
}
