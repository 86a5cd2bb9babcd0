package com.zalviren.cover.ris.shadow.rule;

import com.zalviren.cover.ris.runtime.text.ObjectSet;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * A {@code Rule} implementation which excludes methods
 * that follow extended getter patterns from instrumentation.
 */
public final class ExtendedGetterRule implements Rule {

  /**
   * Checks if {@code String} formatted member attributes satisfy certain policy.
   * @param className Name of the class.
   * @param memberName Name of the member method or field.
   * @param descriptor Member method or field type descriptor.
   * @return verdict answer.
   */
  @Override
  public final Verdict checkMember(String className, String memberName, String descriptor) {
    // This rule only ever says NO or MAYBE, never YES.
    if(isExtendedGetter(memberName, descriptor)) {
      return new Verdict(Verdict.Answer.NO, "extended getter");
    }

    return new Verdict(Verdict.Answer.MAYBE, null);
  }

  /**
   * Classifies classes as to whether their methods should be instrumented fully, some or none.
   * @param className Name of the class.
   * @return class coverage with reason.
   */
  @Override
  public final Classification classify(String className) {
    // This rule never classifies classes, so a CompositeRule always moves past it.
    return Classification.unknown();
  }

  /**
   * Lower-case name prefixes of methods treated as extended getters.
   */
  private static final ObjectSet<String> knownNames = new ObjectSet<>();

    static {
        knownNames.add("active");
        knownNames.add("array");
        knownNames.add("available");
        knownNames.add("can");
        knownNames.add("capacity");
        knownNames.add("compare");
        knownNames.add("contains");
        knownNames.add("current");
        knownNames.add("empty");
        knownNames.add("find");
        knownNames.add("finished");
        knownNames.add("get");
        knownNames.add("has");
        knownNames.add("implies");
        knownNames.add("is");
        knownNames.add("length");
        knownNames.add("matches");
        knownNames.add("max");
        knownNames.add("min");
        knownNames.add("needs");
        knownNames.add("peek");
        knownNames.add("position");
        knownNames.add("read");
        knownNames.add("ready");
        knownNames.add("remaining");
        knownNames.add("region");
        knownNames.add("search");
        knownNames.add("size");
        knownNames.add("to");
        knownNames.add("valid");
        knownNames.add("check");
        knownNames.add("checksum");
        knownNames.add("crc");
        knownNames.add("element");
        knownNames.add("bool");
        knownNames.add("boolean");
        knownNames.add("byte");
        knownNames.add("bytes");
        knownNames.add("bytes");
        knownNames.add("char");
        knownNames.add("character");
        knownNames.add("short");
        knownNames.add("int");
        knownNames.add("long");
        knownNames.add("float");
        knownNames.add("double");
        knownNames.add("string");
        knownNames.add("type");
    }

  /**
   * Checks whether the method represented by a method name,
   * and its type descriptor is following specific getter
   * patterns defined in the rule.
   * @param name Simple name of the method.
   * @param typeDescriptor Type descriptor of the method.
   * @return True if the method follows specific getter
   *         patterns, false otherwise.
   */
  public static boolean isExtendedGetter(String name, String typeDescriptor) {
    // Constructors and static initialisers are never getters.
    if (name.equals("<init>") ||
        name.equals("<clinit>")) {
      return false;
    }
    // The typeDescriptor must be a method descriptor. A name match counts only when the return
    // type passes ValueFormatter.isPlainType, so this check comes before every name test.
    Type methodType = Type.getType(typeDescriptor);
    if (!ValueFormatter.isPlainType(methodType.getReturnType()))
      return false;

    // These names count whatever their prefix.
    if(name.equals("equals") ||
       name.equals("finalize") ||
       name.equals("hashCode") ||
       name.equals("loadClass")) {
      return true;
    }

    // hasNext is excluded even though "has" is a known prefix.
    if(name.equals("hasNext")) {
      return false;
    }

    String prefix = ValueFormatter.lowercasePrefix(name);

    if(name.startsWith("compareTo") ||
       knownNames.contains(prefix)) {
      // A "read" method counts only with no arguments: read() does, read(byte[]) does not.
      if(prefix.equals("read")) {
        Type[] args = methodType.getArgumentTypes();
        if(args.length != 0) {
          return false;
        }
      }
      return true;
    }

    return false;
  }
}
