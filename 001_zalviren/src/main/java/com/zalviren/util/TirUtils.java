package com.zalviren.util;

import com.zalviren.cover.commons.adt.Triple;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.MethodParameterNames;
import com.zalviren.tir.utils.SetUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * Static helpers over TIR steps.
 */
public class TirUtils extends Object
{

  /**
   * Takes an arbitrary Step and the root Tir it belongs to,
   * searching for any steps which take this argument as an
   * argument, returning the corresponding method signature
   *
   * @param step the input step for which we're looking for source
   * @param root the root Tir in which to search
   * @return a non-null tuple containing the method signature of the calling
   * method, the argument's label (possibly null), and the argument's type;
   * elements of the tuple will be null if not found
   */
  public static Triple<MethodSignature, String, TypeDescriptor2> findSourceInfo(Step step, Tir root)
  {
    // All three values start as null. A later match overwrites an earlier one, so when several
    // steps use this step, the last one in the iteration order of found wins.
    MethodSignature knownSignature = null;
    String knownLabel = null;
    TypeDescriptor2 knownType = null;

    Set<Step> found = SetUtils.findMatchingNodes(step, root);
    for(Step candidate : found)
    {
      if(candidate instanceof ActStep)
      {
        ActStep callStep = (ActStep) candidate;
        knownSignature = MethodSignature.fromExecutable(callStep.getInvocation().getExecutable());
        List<String> paramNames =
            MethodParameterNames.getParameterNames(callStep.getInvocation().getExecutable());

        if(paramNames != null && paramNames.size() < callStep.getArguments().size())
        {
          // Fewer names than arguments, so labels can't be matched to arguments
          paramNames = null;
        }
        for(int i = 0; i < callStep.getArguments().size(); i++)
        {
          // This is reference comparison, so only this exact step instance matches, not an equal
          // copy.
          if(callStep.getArguments().get(i) == step)
          {
            if(paramNames != null)
            {
              knownLabel = paramNames.get(i);
            }

            ArgumentFlags flags = callStep.getInvocation();
            // Assumes the invocation has one type per argument position, indexed like the
            // arguments.
            knownType = flags.getParameterTypes()[i];
            break;
          }
        }
      }
      else if(candidate instanceof ArrayLiteral)
      {
        // The type is the array's element type. The recursion finds what consumes the array, so
        // the signature and label come from that outer use while the type stays the element type.
        knownType = candidate.getType().getTypeArguments()[0];

        Triple<MethodSignature, String, TypeDescriptor2> subTuple = findSourceInfo(candidate, root);
        if(subTuple.first != null)
        {
          knownSignature = subTuple.first;
        }
        if(subTuple.second != null)
        {
          knownLabel = subTuple.second;
        }

      }
      else if(candidate instanceof MockInstanceMethodTerm)
      {
        MockInstanceMethodTerm invocation =
            (MockInstanceMethodTerm) candidate;
        for(MockAction action : invocation.getActions())
        {
          // Return values have no parameter name, so knownLabel is left as it was.
          if(action instanceof ReturnValueAction && ((ReturnValueAction) action).value == step)
          {
            knownSignature = MethodSignature.fromExecutable(invocation.getInvocation().getExecutable());
            knownType = invocation.getInvocation().getReturnType();
          }
        }
      }
    }
    return Triple.of(knownSignature, knownLabel, knownType);
  }

  /**
   * Search for use in the whole Tir of an arbitrary step
   *
   * @param step the step to search for
   * @param root the root Tir in which to search
   * @return true if the step is the target of an instance method call
   * among the act steps, false otherwise
   */
  public static boolean isReferencedIn(Step step, Tir root)
  {
    // Matches by getIdentity, so a different Step object with the same identity still counts as
    // referenced.
    return root.getActSteps().stream().anyMatch(candidate -> {
      if(candidate instanceof InstanceMethodExpression)
      {
        InstanceMethodExpression call = (InstanceMethodExpression) candidate;
        if(call.getTarget().getIdentity().equals(step.getIdentity()))
        {
          return true;
        }
      }
      return false;
    });
  }

  /**
   * Compute hashcode of a list
   */
  public static int hashList(List<? extends Step> list, int depth)
  {
    // Depth 0 returns 1 for any list, which bounds the recursion. Otherwise this is the usual 31*h
    // + e fold, with a null element counted as 0. For example, element hashes 2 and 3 give
    // (31*1+2)*31+3 = 1026.
    if(depth == 0)
    {
      return 1;
    }
    int result = 1;
    for(Step o : list)
    {
      result = 31 * result + (o == null ? 0 : o.hashCodeDepth(depth));
    }
    return result;
  }

  public static boolean equalLists(List<? extends Step> a, List<? extends Step> b, EqualityChecker checker)
  {
    // The same instance, including both null, counts as equal. A null first with a non-null second
    // is unequal. A non-null first is passed to the checker even when the second is null.
    return a.size() == b.size() && IntStream.range(0, Math.min(a.size(), b.size())).allMatch(
        i -> a.get(i) == b.get(i) ||
            (a.get(i) != null && checker.match(a.get(i), b.get(i)))
    );
  }

  /**
   * Determines that two lists of the same types are equal.
   *
   * @param a first list
   * @param b second list
   * @return whether each element in first list is equal to each element of the
   * second list
   */
  public static boolean equalLists(List<? extends Step> a, List<? extends Step> b)
  {
    return equalLists(a, b, new EqualityChecker());
  }

  public static boolean equalOrBothNull(@Nullable Step a, @Nullable Step b, EqualityChecker checker)
  {
    return (a == null && b == null) || (a != null && b != null && checker.match(a, b));
  }

  public static String formatList(List<Step> replacements)
  {
    // Fewer than 5 steps go on one line, as "a; b; c". With 5 or more, each step starts a new
    // indented line, the first one included, because the prefix equals the separator.
    int limit = 5;
    String prefix;
    String separator;
    if(replacements.size() < limit)
    {
      prefix = "";
      separator = "; ";
    }
    else
    {
      prefix = System.lineSeparator() + "  ";
      separator = prefix;
    }
    return replacements.stream().map(Object::toString).collect(Collectors.joining(separator, prefix, ""));
  }

  /**
   * Determines if term is a string constant longer than 2^16 characters.
   *
   * @param term term to test
   * @return whether term is too large
   */
  public static boolean isOversizedStringConstant(Step term)
  {
    if(!(term instanceof ImmediateExpression))
    {
      return false;
    }
    ImmediateExpression constant = (ImmediateExpression) term;
    if(!constant.getType().equals(TypeTerms.stringType))
    {
      return false;
    }
    // A null string constant is never oversized.
    if(constant.isNull())
    {
      return false;
    }
    // The limit is 65536 UTF-16 chars. A string of exactly that length is not oversized.
    int maxSize = 1 << 16;
    String value = (String) constant.getRawValue();
    if(value.length() > maxSize)
    {
      return true;
    }
    return false;
  }

  /**
   * Checks whether a list contains a term with the same identity as the given one.
   *
   * @param list list to search
   * @param filter term to look for
   * @return whether the list contains the term or not
   */
  public static boolean containsSameVariable(List<Step> list, Step filter)
  {
    // Compares getIdentity rather than equals or reference.
    return list.stream()
        .anyMatch(term -> term.getIdentity().equals(filter.getIdentity()));
  }

  /**
   * Constructs a setField statement.
   *
   * @param provider class loader to use
   * @param target the object containing field to assign to
   * @param fieldName the name of the field to assign to
   * @param fieldValue step with value to assign
   * @return the setField call statement
   */
  public static BlockResult buildSetField(
      ClassLoaderProvider provider, Step target, String fieldName, Step fieldValue)
  {
    // Builds a call to ReflectionTestUtils.setField(Object, String, Object), so Spring's test
    // library must be resolvable through the provider. The field name is passed as a string
    // constant step.
    TestTirBuilder builder = TestTirBuilder.create(provider);

    ArgumentFlags flags = ArgumentFlags.fromTypeToken(provider.resolveMethod(
        provider.resolveClass("org.springframework.test.util.ReflectionTestUtils"),
        "setField", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V",
        Collections.emptyList()));

    ImmediateExpression fieldLabel = builder.immediate(fieldName);
    Step call = builder.invokeStatic(flags, target, fieldLabel, fieldValue);
    return builder.buildBlockResult(call);
  }

}
