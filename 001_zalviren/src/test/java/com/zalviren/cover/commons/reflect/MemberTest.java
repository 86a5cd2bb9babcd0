package com.zalviren.cover.commons.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberTest {

  /** The plug-in links a method by its id and reads the class back from the link. */
  @Test
  void methodIdGivesBackItsClass() {
    Member member = Member.of("a.b.Outer$Inner", "run", "(ILjava/lang/String;)V");
    assertEquals("a.b.Outer$Inner", MethodIds.getClassName(member.toMethodId()));
    assertEquals(member, Member.parse(member.toMethodId()));
  }

  @Test
  void displayNamesFollowTheStyle() {
    Member method = Member.of("a.b.C", "run", "(I)V");
    assertEquals("C.run(int)", method.toDisplayString());
    assertEquals("run(int)", method.getName(Member.NameStyle.UNQUALIFIED));
    assertEquals("C(int)", Member.of("a.b.C", "<init>", "(I)V").getName(Member.NameStyle.UNQUALIFIED));
  }

  @Test
  void anonymousClassesAreToldFromLocalAndNestedOnes() {
    assertTrue(Member.of("a.B$1", "run", "()V").isAnonymousClass());
    assertFalse(Member.of("a.B$1Local", "run", "()V").isAnonymousClass());
    assertFalse(Member.of("a.B", "run", "()V").isAnonymousClass());
    assertTrue(Member.of("a.B$2$C", "run", "()V").isInAnonymousClass());
    assertFalse(Member.of("a.B$1", "run", "()V").isInAnonymousClass());
    assertFalse(Member.of("a.B$C$D", "run", "()V").isInAnonymousClass());
  }

  @Test
  void forClassListsDeclaredMethodsAndConstructors() {
    assertTrue(Member.forClass(String.class).stream().anyMatch(m -> m.name.equals("<init>")));
    assertTrue(
        Member.forClass(String.class).stream()
            .anyMatch(m -> m.descriptor().equals("java.lang.String.length:()I")));
  }
}
