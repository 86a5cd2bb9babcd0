/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.JavaTokenType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

/** Kinds of Java tokens. */
public interface JavaTokenType {
  IElementType IDENTIFIER = new IElementType("IDENTIFIER");
  IElementType SEMICOLON = new IElementType("SEMICOLON");
  IElementType KEYWORD = new IElementType("KEYWORD");
}
