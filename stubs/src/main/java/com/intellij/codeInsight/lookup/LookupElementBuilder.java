/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.lookup.LookupElementBuilder (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

/** A suggestion with its decorations. */
public final class LookupElementBuilder extends LookupElement {
  private final String lookupString;
  private final String typeText;
  private final String tailText;
  private final Icon icon;

  private LookupElementBuilder(String lookupString, String typeText, String tailText, Icon icon) {
    this.lookupString = lookupString;
    this.typeText = typeText;
    this.tailText = tailText;
    this.icon = icon;
  }

  public static LookupElementBuilder create(String lookupString) {
    return new LookupElementBuilder(lookupString, null, null, null);
  }

  public LookupElementBuilder withTypeText(String text) {
    return new LookupElementBuilder(lookupString, text, tailText, icon);
  }

  public LookupElementBuilder withTailText(String text) {
    return new LookupElementBuilder(lookupString, typeText, text, icon);
  }

  public LookupElementBuilder withIcon(Icon i) {
    return new LookupElementBuilder(lookupString, typeText, tailText, i);
  }

  @Override
  public String getLookupString() {
    return lookupString;
  }

  public String getTypeText() {
    return typeText;
  }

  public String getTailText() {
    return tailText;
  }

  public Icon getIcon() {
    return icon;
  }
}
