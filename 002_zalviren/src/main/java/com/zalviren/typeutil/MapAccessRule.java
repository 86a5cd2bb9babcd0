/*
 * Provides a provenance rule for Map lookups, along with static helpers over tree nodes. appliesTo
 * accepts a member of a Map subtype whose descriptor ends in the Object-typed get, getOrDefault,
 * remove or replace signature. apply then gives the node's value part the second origin found, and
 * mergeOrigins keeps the first. The helpers trace where a node's value flows, hash and compare
 * node lists structurally, format node lists, test for long string constants and build a
 * ReflectionTestUtils.setField statement; only the rule instance holds state, its class loader.
 */
package com.zalviren.typeutil;

import com.zalviren.analysis.flow.provenance.graph.ProvenanceNode;
import com.zalviren.analysis.flow.provenance.graph.ValueNode;
import com.zalviren.analysis.flow.provenance.graph.rules.ProvenanceRule;
import com.zalviren.analysis.flow.provenance.origin.Provenance;
import com.zalviren.cover.commons.adt.Triple;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.tir.Context;
import com.zalviren.tir.NodeBuilder;
import com.zalviren.tir.Statement;
import com.zalviren.tir.ast.Constant;
import com.zalviren.tir.ast.Declaration;
import com.zalviren.tir.ast.field.FieldNode;
import com.zalviren.tir.ast.tree.Invocation;
import com.zalviren.tir.ast.tree.Node;
import com.zalviren.tir.ast.tree.StoreNode;
import com.zalviren.tir.ast.tree.StructuralNode;
import com.zalviren.tir.ast.tree.operand.NodeOperand;
import com.zalviren.tir.ast.tree.operand.Operand;
import com.zalviren.tir.ast.wrap.WrapperNode;
import com.zalviren.tir.types.ResolvedValue;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.jvm.model.ClassInfoReader;
import com.zalviren.tir.types.jvm.model.MethodType;
import com.zalviren.tir.types.resolve.TypeResolver;
import com.zalviren.tir.utils.UsageFinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MapAccessRule implements ProvenanceRule {
  /**
   * Looks through the usages of a node for the member, field name and type it ends up in.
   */
  public static Triple<Member, String, ClassInfoReader> findOrigin(Node node, Context ctx) {
    Member member = null;
    String field = null;
    ClassInfoReader typeRef = null;

    // Each matching usage overwrites the slots it sets, so when several usages match, the last one
    // wins for each slot; slots stay null when nothing matches.
    for (Node usage : UsageFinder.usagesOf(node, ctx)) {
      if (usage instanceof Invocation) {
        Invocation frameGet = (Invocation) usage;
        member = Member.of(frameGet.method().reference());
        List<String> argNames = ((Invocation) usage).method().parameterNames();
        // Names are dropped when there are fewer of them than arguments, so indexing by argument
        // position cannot go out of range; field then stays null.
        if ((argNames != null) && (argNames.size() < frameGet.arguments().size())) {
          argNames = null;
        }

        // The name of field is the name of the parameter this node is passed as
        for (int i = 0; i < frameGet.arguments().size(); i += 1) {
          // Matching is by identity, and the first argument position holding this exact node
          // decides both field and type.
          if (frameGet.arguments().get(i) == node) {
            if (argNames != null) {
              field = argNames.get(i);
            }
            // For example, if the node is argument 1 of a call to a method taking (String, int),
            // typeRef becomes the int parameter type.
            typeRef = MethodType.of(frameGet.method()).parameterTypes()[i];
            break;
          }
        }
      } else if (usage instanceof WrapperNode) {
        // For a wrapper, the type is its first type parameter and the search recurses on the
        // wrapper's own usages; only non-null member and field from that search replace what was
        // found, and its typeRef is ignored.
        typeRef = usage.type().typeParameters()[0];
        Triple<Member, String, ClassInfoReader> query = findOrigin(usage, ctx);
        if (query.first != null) {
          member = query.first;
        }
        if (query.second != null) {
          field = query.second;
        }
      } else if (usage instanceof StoreNode && usage instanceof FieldNode) {
        FieldNode classReferenceNode = (FieldNode) usage;
        for (Operand usageDeclaration : classReferenceNode.operands()) {
          if (usageDeclaration instanceof NodeOperand) {
            NodeOperand access = (NodeOperand) usageDeclaration;
            // Only a field store that takes this node as an operand supplies the member and
            // declared type; the field name is left untouched.
            if (access.node == node) {
              member = Member.of(classReferenceNode.field().reference());
              typeRef = classReferenceNode.field().type();
            }
          }
        }
      }
    }

    return Triple.of(member, field, typeRef);
  }

  public static boolean hasSameDeclaration(Node branch, Context ctx) {
    return ctx.nodes()
        .stream()
        .anyMatch(
            n -> {
              if (n instanceof Declaration) {
                Declaration declaration = (Declaration) n;
                // Compares ids, so a declaration of any node with the same id counts, not just the
                // same instance.
                if (declaration.target().id().equals(branch.id())) {
                  return true;
                }
              }
              return false;
            });
  }

  public static int combineHash(List<? extends StructuralNode> values, int hash) {
    // A zero hash argument returns 1 without visiting any element.
    if (hash == 0) {
      return 1;
    }
    int result = 1;
    for (StructuralNode element : values) {
      // Uses a 31-based list hash where null elements add 0; for example, elements hashing to 2
      // and 3 give 31*(31*1+2)+3 = 1026.
      result = 31 * result + (element == null ? 0 : element.hash(hash));
    }
    return result;
  }

  public static boolean equalLists(
      List<? extends StructuralNode> l1, List<? extends StructuralNode> l2, StructuralNode.Equivalence comp) {
    return l1.size() == l2.size()
        && Streams.zip(l1.stream(), l2.stream())
        .allMatch(
            z -> {
              // The same reference on both sides, including both null, matches at once; a null
              // first against a non-null second fails; a non-null first with a null second is left
              // to comp.
              if (z.first == z.second) {
                return true;
              }
              if (z.first == null) {
                return false;
              }
              return comp.equivalent(z.first, z.second);
            });
  }

  public static boolean equalLists(List<? extends StructuralNode> l1, List<? extends StructuralNode> l2) {
    return equalLists(l1, l2, new StructuralNode.Equivalence());
  }

  public static boolean equalNullable(
      @Nullable Node left, @Nullable Node right, StructuralNode.Equivalence comp) {
    if (left == null && right == null) {
      return true;
    }
    if (left == null || right == null) {
      return false;
    }
    return comp.equivalent(left, right);
  }

  public static String formatList(List<Node> inner) {
    String delim = "; ";
    String pre = "";
    // Five or more nodes go one per line, each after a line break and a two-space indent; fewer
    // are joined with "; " on one line.
    if (inner.size() >= 5) {
      delim = System.lineSeparator() + "  ";
      pre = delim;
    }
    return inner.stream()
        .map(Object::toString)
        .collect(Collectors.joining(delim, pre, ""));
  }

  /**
   * Whether the node is a non-null string constant longer than 65536 characters.
   */
  public static boolean isLongString(Node node) {
    if (!(node instanceof Constant)) {
      return false;
    }
    Constant constant = ((Constant) node);
    if (!constant.type().equals(TypeInfoFactory.STRING)) {
      return false;
    }
    if (constant.isNull()) {
      return false;
    }
    // The limit is exclusive, so a string of exactly 65536 characters is not long.
    if (((String) constant.value()).length() <= 65536) {
      return false;
    }
    return true;
  }

  public static boolean containsEquivalent(List<Node> haystack, Node needle) {
    // Matches by id rather than by reference or structural equivalence.
    return haystack.stream().anyMatch(inner -> inner.id().equals(needle.id()));
  }

  /**
   * Builds a statement calling ReflectionTestUtils.setField(setOn, field, set).
   */
  public static Statement buildSetField(
      TypeResolver flien,
      Node setOn,
      String field,
      Node set) {
    NodeBuilder creative = NodeBuilder.forResolver(flien);

    // Looks up setField taking (any, String, any) on the Spring ReflectionTestUtils class through
    // the resolver.
    MethodType test =
        MethodType.of(
            flien.method(
                flien.classType(
                    "org.springframework.test.util.ReflectionTestUtils",
                    Collections.emptyList()),
                "setField",
                Arrays.asList(ResolvedValue.ANY, ResolvedValue.STRING, ResolvedValue.ANY),
                Collections.emptyList()));
    Constant fieldName = creative.stringConstant(field);
    Node methodCall = (Node) creative.invokeStatic(test, setOn, fieldName, set);
    return creative.statement(methodCall);
  }

  private final ClassLoader loader;

  public MapAccessRule(ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public boolean appliesTo(Member member) {
    // The subtype check runs through this rule's class loader; overloads with other descriptors
    // are rejected below.
    if (!ProvenanceRule.isSubtype(loader, Map.class, member.className)) {
      return false;
    }
    if (!member.descriptor().endsWith(".get:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !member.descriptor().endsWith(".getOrDefault:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
        && !member.descriptor().endsWith(".remove:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !member.descriptor().endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
      return false;
    }
    return true;
  }

  @Override
  public Provenance mergeOrigins(List<? extends Provenance> originsFound) {
    // Keeps only the first origin, so the list must not be empty.
    return originsFound.get(0);
  }

  @Override
  public ProvenanceNode apply(
      ProvenanceNode provenanceNode,
      Member member,
      List<? extends Provenance> originsFound) {
    // Reads the second origin, so the list needs at least two entries.
    return provenanceNode.part(ValueNode.class).withOrigin(originsFound.get(1));
  }
}
