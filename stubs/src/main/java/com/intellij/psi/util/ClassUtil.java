/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.ClassUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Class name helpers. */
public final class ClassUtil {
  private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");
  private static final Pattern CLASS = Pattern.compile("\\b(?:class|interface|enum|record)\\s+(\\w+)");

  private ClassUtil() {
  }

  /** The binary name: nested classes joined with '$'. */
  public static String getJVMClassName(PsiClass c) {
    PsiClass outer = c.getContainingClass();
    if (outer == null) {
      return c.getQualifiedName();
    }
    String o = getJVMClassName(outer);
    return o == null || c.getName() == null ? null : o + "$" + c.getName();
  }

  /** The class of a binary name ('$' for nested classes) in the project. */
  public static PsiClass findPsiClass(PsiManager manager, String name) {
    return com.intellij.psi.JavaPsiFacade.getInstance(manager.getProject())
        .findClass(name.replace('$', '.'), GlobalSearchScope.projectScope(manager.getProject()));
  }

  /** The package a Java source declares, or "". */
  public static String extractPackageName(String source) {
    Matcher m = PACKAGE.matcher(source);
    return m.find() ? m.group(1) : "";
  }

  /** The first class a Java source declares, or null. */
  public static String extractClassName(String source) {
    Matcher m = CLASS.matcher(source);
    return m.find() ? m.group(1) : null;
  }
}
