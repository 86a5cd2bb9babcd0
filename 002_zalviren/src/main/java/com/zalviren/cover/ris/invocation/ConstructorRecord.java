/*
 * Records a constructor call that is also the value it produces: its return value is itself, and
 * its description names the new object as the uncapitalized simple class name plus the object id.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.member.MemberResolver;
import com.zalviren.cover.utils.Strings;

/**
 * Representation of an executed constructor call.
 *
 * <p>The constructed object is both a member value and the return value of the call.
 */
public class ConstructorRecord extends InvocationRecord implements MemberOrigin {

  public final int objectId;

  public ConstructorRecord(
      int start,
      int end,
      int depth,
      int invocationId,
      long threadId,
      Member method,
      MemberOrigin[] args,
      int objectId,
      int modifiers) {
    // No receiver is passed, so isStaticCall reports true for every constructor record.
    super(start, end, depth, invocationId, threadId, method, null, args, modifiers);
    this.objectId = objectId;
  }

  @Override
  public final MemberOrigin getReturnValue() {
    return this;
  }

  @Override
  public String describe() {
    assert !method.className.isEmpty() : "Expected non-empty class name";
    int packageEnd = method.className.lastIndexOf('.');
    // E.g. class "com.x.Foo" with objectId 255 passes "Foo" through Strings.uncapitalize and
    // yields "foo000000ff"; the id is always eight hex digits.
    String capitalizedName = Strings.uncapitalize(method.className.substring(packageEnd + 1));
    return String.format("%s%08x", capitalizedName, objectId);
  }

  @Override
  public String toString() {
    String objectName = describe();
    String argumentsString = MemberResolver.formatValues(args);
    // A throwing constructor uses its own object name as the thrown value, as the returned value
    // does otherwise.
    if (isThrowing()) {
      return String.format("%s(%s) throws %s", method.className, argumentsString, objectName);
    } else {
      return String.format("%s = %s(%s)", objectName, method.className, argumentsString);
    }
  }
}
