/*
 * Holds two separate pieces of code. A static helper queues edits on an ASTRewrite that inline
 * local variables used exactly once and delete their declarations. An EffectRule conversion turns
 * a LocalTime value into a generated assertion: the assertion compares the value's text form with
 * the result of calling toString on the expression that produced the value.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.assertion.generator.core.AssertionResult;
import com.zalviren.assertion.generator.core.ValueContext;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;
import com.zalviren.symbolic.effects.EffectRule;
import com.zalviren.synth4j.astmatchers.ASTMatchers;
import com.zalviren.synth4j.astmatchers.ASTRegex;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.resolved.ResolvedValue;
import com.zalviren.tir.resolved.types.TypeRef;
import com.zalviren.tir.variables.TirVariable;

import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

public class LocalTimeAssertionGenerator implements EffectRule {

  /**
   * Inlines local variables that are referenced exactly once and removes their declarations.
   */
  public static void inlineSingleUseLocals(
      ASTRewrite rewriter, MethodDeclaration method) {
    // Collects every declaration statement in the method, nested blocks included. Each one is then
    // handled fragment by fragment, because a single statement can declare several variables.
    List<VariableDeclarationStatement> vds = ASTMatchers
        .findNodes(method, ASTRegex.isA(VariableDeclarationStatement.class));
    // All replacements and removals share this one edit group. Nothing reaches the source until
    // the caller applies the rewrite.
    TextEditGroup group = new TextEditGroup("INLINE");
    for (VariableDeclarationStatement decl : vds) {
      List<VariableDeclaration> fragments = decl.fragments();
      List<VariableDeclaration> toRemove = fragments.stream()
          .filter(fragment -> {
            SimpleName name = fragment.getName();
            // Uses are counted by identifier text across the whole method, with only the declaring
            // name node excluded. Any other name spelled the same, in any scope, also counts as a
            // use.
            List<SimpleName> occurrences = ASTMatchers.findNodes(method,
                ASTRegex.isA(SimpleName.class)
                    .and(n -> {
                      if (n.getIdentifier().equals(name.getIdentifier()) &&
                          !n.equals(name)) {
                        return true;
                      } else {
                        return false;
                      }
                    })
            );
            Expression value = fragment.getInitializer();
            // Only exactly one use qualifies. A variable with zero uses or with two or more uses
            // keeps its declaration and is left untouched.
            boolean onceUsed = occurrences.size() == 1;
            if (onceUsed) {
              // The replacement is queued from inside the stream filter, so the filter both
              // decides removal and records the inlining edit.
              rewriter.replace(occurrences.get(0), value, group);
            }
            return onceUsed;
          })
          .collect(Collectors.toList());
      // Removing the whole statement avoids leaving an empty declaration behind. For example, in
      // int a = 1, b = 2; with a used once and b used twice, only the fragment a = 1 is removed
      // and the use of a becomes 1.
      if (toRemove.size() == fragments.size()) {
        rewriter.remove(decl, group);
      } else {
        toRemove.forEach(f -> rewriter.remove(f, group));
      }
    }
  }

  @Override
  public AssertionResult convert(TypeRef origType,
                                 ValueContext context) {
    // A null value fails the instanceof test as well, so any non-LocalTime context falls through
    // to AssertionResult.none().
    if (context.getValue() != null && (context.getValue() instanceof LocalTime)) {
      LocalTime time = (LocalTime) context.getValue();
      TirBuilder builder = TirBuilder.forType(origType);
      // The expected value is the ISO text of the time. For example, 10:15 gives the string
      // "10:15".
      TirVariable var = builder.declareString(time.toString());

      // The generated check calls toString on the original expression through a virtual call with
      // a String-returning descriptor. It then asserts that this equals the declared string, with
      // the given failure message.
      builder.assertEquals(var, builder.invokeVirtual(
          ResolvedValue.of(LocalTime.class).asType(),
          "toString",
          "()Ljava/lang/String;",
          context.getExpression()), "LocalTime object differ.");
      return AssertionResult.of(builder.build());
    }

    return AssertionResult.none();
  }
}
