/*
 * Records an ordinary method call with its optional receiver, arguments and returned or thrown
 * value, printed as an assignment or a throws clause.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.member.MemberResolver;

import javax.annotation.Nullable;

public class MethodRecord extends InvocationRecord {
  /** The return value, or the thrown value if the method throws. */
  public MemberOrigin returnValue;

  public MethodRecord(
      int start,
      int end,
      int depth,
      int invocationId,
      long threadId,
      Member method,
      @Nullable MemberOrigin receiver,
      MemberOrigin[] args,
      MemberOrigin returnValue,
      int modifiers) {
    super(0, 0, 0, invocationId, threadId, method, receiver, args, modifiers);
    this.returnValue = returnValue;
  }

  @Override
  public final MemberOrigin getReturnValue() {
    return this.returnValue;
  }

  @Override
  public String toString() {
    // returnValue must be non-null here, and receiver must be non-null unless the call is static.
    String returnValueString = returnValue.describe();
    String argumentsString = MemberResolver.formatValues(args);
    // Static calls show the declaring class name, e.g. "r = Foo.bar(a)"; others show the receiver,
    // e.g. "obj.bar(a) throws e".
    String receiverString = isStaticCall() ? method.className : receiver.describe();
    if (isThrowing()) {
      return String.format(
          "%s.%s(%s) throws %s", receiverString, method.name, argumentsString, returnValueString);
    } else {
      return String.format(
          "%s = %s.%s(%s)", returnValueString, receiverString, method.name, argumentsString);
    }
  }
}
