/*
 * Translates ASM bytecode types and raw access flags into Eclipse JDT AST nodes for generated
 * stubs, and also acts as a mockability rule. toAstType recurses through array element types.
 * addModifiers tests each JDT keyword's flag bit against the raw flags. decide classifies a type
 * descriptor by its exact class name.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds no state; the AST helpers are static, and only decide needs an instance.
 */
public class AstHelper implements MockabilityRule {
  @Nullable
  public static Type toAstType(AST ast, com.zalviren.shaded.org.objectweb.asm.Type t) {
    if (t.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.ARRAY) {
      return ast.newArrayType(toAstType(ast, t.getElementType()), t.getDimensions());
    }
    if (t.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.OBJECT) {
      // The dotted class name is split into segments for a qualified name, so a nested binary name
      // keeps its $ inside the last segment, as in Map$Entry.
      return ast.newSimpleType(ast.newName(t.getClassName().split("\\.")));
    }
    // Void and method sorts yield null rather than a type node.
    if (t.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.VOID) {
      return null;
    }
    if (t.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.METHOD) {
      return null;
    }
    // Any remaining sort is a primitive; its name, such as int, goes through ClassName and is
    // mapped to the matching PrimitiveType code.
    return ast.newPrimitiveType(PrimitiveType.toCode(ClassName.fromQualifiedName(t.getClassName()).getSimpleClassName()));
  }

  /**
   * Set Modifiers directly from binaryflags
   */
  public static void addModifiers(AST ast, List<Modifier> modifiers, int binaryFlags) {
    // Each keyword's JDT flag value is tested against the raw flags, and the order of these calls
    // sets the order of the list, so flags 0x11 add final before public.
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.ABSTRACT_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.DEFAULT_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.FINAL_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.NATIVE_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.PRIVATE_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.PROTECTED_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.PUBLIC_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.STATIC_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.STRICTFP_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.SYNCHRONIZED_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.TRANSIENT_KEYWORD);
    addModifier(ast, modifiers, binaryFlags, Modifier.ModifierKeyword.VOLATILE_KEYWORD);
  }

  private static void addModifier(
      AST ast, List<Modifier> modifiers, int bytecodeFlags, Modifier.ModifierKeyword keyword) {
    // The list is not checked for an existing entry, so two calls on the same list add the
    // modifier twice.
    if ((bytecodeFlags & keyword.toFlagValue()) != 0) {
      modifiers.add(ast.newModifier(keyword));
    }
  }

  @Override
  public Decision decide(TypeDescriptor2 t) {
    // Matching is by exact string, so subclasses of these two classes fall through to MAYBE.
    final String className = TypeTerms.getClassName(t);
    if (className.equals("org.springframework.boot.web.client.RestTemplateBuilder")) {
      return Decision.YES;
    }
    if (className.equals("org.springframework.web.client.RestTemplate")) {
      return Decision.YES;
    }
    return Decision.MAYBE;
  }
}
