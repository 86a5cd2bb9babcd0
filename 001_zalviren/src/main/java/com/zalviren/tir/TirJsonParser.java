/*
 * Builds a Tir from its JSON form and validates it before returning it. parseTir reads the steps
 * array in order, hands each entry to the loader chosen by its kind, and passes this parser and
 * the steps read so far. It then resolves the act ids, fields, class annotations, base class,
 * method-under-test type, incompleteness reason, dependency injection attribute and flags. All
 * type resolution goes through the one type factory given at construction. Dependency injection
 * handlers must be registered before parsing to be consulted. Lists of type argument lists run
 * innermost first: index 0 belongs to the type or method itself, and each later index to the next
 * enclosing type.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.StepLookupMessage;
import com.zalviren.shaded.org.objectweb.asm.signature.SignatureReader;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.signature.TypeSignatureVisitor;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Parser for TIRs.
 */
public class TirJsonParser {
  /**
   * Shared by every type lookup here and passed on to each step loader, so steps and the Tir's own
   * types resolve against the same factory.
   */
  private final ClassLoaderProvider typeFactory;
  /**
   * Consulted in registration order by parseDiAttribute; a handler added after a parse has no
   * effect on that parse.
   */
  private List<AttributeFactory> diAttributeHandlers = new ArrayList<>();

  public final void registerDiAttributeHandler(@SuppressWarnings("TypeMayBeWeakened")
      AttributeFactory handler) {
    diAttributeHandlers.add(handler);
  }

  public TirJsonParser(ClassLoaderProvider typeFactory) {
    this.typeFactory = typeFactory;
  }

  /**
   * Parse a TIR.
   *
   * @param input parser input
   * @return the parsed TIR
   */
  final Tir parseTir(JSONObject input) {
    // Insertion-ordered map from JSON id to parsed step, used for the act lookup and handed to
    // each step loader.
    Map<String, Step> stepsById = new LinkedHashMap<>();
    ArrayList<Step> steps = new ArrayList<>();
    for (Object stepO : (JSONArray) input.get("steps")) {
      JSONObject stepObj = (JSONObject) stepO;
      String stepId = ((String) stepObj.get("id"));
      // Checked only when assertions are enabled; without them a repeated id replaces the earlier
      // map entry, so later lookups see the newer step.
      assert !stepsById.containsKey(stepId) : "IDs should be unique";
      // At this point the map holds only the steps earlier in the array, so any lookup the loader
      // makes against it sees backward references only.
      Step step = StepKind.valueOf((String) stepObj.get("kind"))
          .loadStep(this, stepObj, stepsById, typeFactory);
      // The step is stored before the null check, but the throw that follows ends the whole parse,
      // so the map is never used with a null in it.
      stepsById.put(stepId, step);
      if (step == null) {
        throw new InvalidTirException("Could not parse step " + stepO);
      } else {
        steps.add(step);
      }
    }
    JSONArray actO = ((JSONArray) input.get("act"));
    // Act entries are step ids resolved through lookupStep; an id naming a non-act step fails the
    // cast with a ClassCastException. A missing act array yields an empty list, which validate
    // later rejects.
    List<ActStep> actStep =
        actO == null
            ? Collections.emptyList()
            : parseActSteps(actO, stepsById).stream()
                .map(step -> (ActStep) step)
                .collect(Collectors.toList());

    JSONArray fieldsO = (JSONArray) input.get("fields");
    // Ordered by FieldDeclaration2's natural order through the TreeSet in parseFields, so entries
    // that compare equal collapse into one.
    SortedSet<FieldDeclaration2> fields =
        fieldsO == null ? Collections.emptySortedSet() : parseFields((JSONArray) input.get("fields"));

    JSONArray annotationsO = ((JSONArray) input.get("classAnnotations"));
    List<Annotation2> classAnnotations =
        annotationsO == null
            ? Collections.emptyList()
            : parseClassAnnotations(((JSONArray) input.get("classAnnotations")));

    String baseClassNameString = (String) input.get("baseClassName");
    // The base class is optional; a null name passes a null ClassName into the generation context.
    ClassName baseClassName = baseClassNameString == null
        ? null
        : ClassName.fromQualifiedName(baseClassNameString);

    ArgumentFlags mutTyping;
    // Without an explicit mutType the first act step supplies it, so this branch relies on at
    // least one act step having been parsed.
    if (null == (JSONObject) input.get("mutType")) {
      mutTyping = actStep.get(0).getMutType();
    } else {
      JSONObject mutTypeObj = (JSONObject) input.get("mutType");
      String declaringClass = (String) mutTypeObj.get("class");
      String methodName = (String) mutTypeObj.get("name");
      String descriptor = (String) mutTypeObj.get("descriptor");
      List<List<TypeDescriptor2>> typeArguments =
          parseArgumentLists(((JSONArray) mutTypeObj.get("typeArguments")));
      // The JVM names constructors "<init>", so they are resolved as constructors and every other
      // name as a method.
      if (methodName.equals("<init>")) {
        mutTyping = parseMethodType(declaringClass, descriptor, typeArguments);
      } else {
        String mutTypeClass = (String) mutTypeObj.get("class");
        String mutTypeName = (String) mutTypeObj.get("name");
        String mutTypeDescriptor = (String) mutTypeObj.get("descriptor");
        List<List<TypeDescriptor2>> mutTypeTypeArguments =
            parseArgumentLists(((JSONArray) mutTypeObj.get("typeArguments")));
        // Index 0 of the argument lists holds the method's own type arguments and the rest belong
        // to the declaring class chain. For example, lists [[T1],[T2]] give the method T1 and the
        // declaring class T2.
        mutTyping = ArgumentFlags.fromTypeToken(
            typeFactory.resolveMethod(
                parseClassType(mutTypeClass, mutTypeTypeArguments.isEmpty() ? Collections.emptyList()
                    : mutTypeTypeArguments.subList(1, mutTypeTypeArguments.size())).toRuntimeType(), mutTypeName,
                mutTypeDescriptor,
                mutTypeTypeArguments.isEmpty()
                    ? Collections.emptyList()
                    : mutTypeTypeArguments.get(0).stream()
                        .map(TypeDescriptor2::toRuntimeType)
                        .collect(Collectors.toList())));
      }
    }
    String incompletenessReasonString = (String) input.get("incompletenessReason");
    Optional<BaseMessage> incompletenessReason = Optional.empty();
    if (incompletenessReasonString != null) {
      try {
        // The reason arrives as a JSON string that holds a serialized message. A deserialization
        // failure (an IOException the deserializer throws undeclared) is reported as an invalid
        // TIR.
        incompletenessReason = Optional.of(BaseMessage.fromJson(incompletenessReasonString));
      } catch (Exception e) {
        throw new InvalidTirException("Could not deserialize incompleteness reason: " + e, e);
      }
    }
    Attribute diAttribute;
    try {
      // Checked reflection exceptions from a handler are rewrapped so that every parse failure
      // here surfaces as an InvalidTirException.
      diAttribute = parseDiAttribute(input);
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new InvalidTirException("Could not deserialize dependency injection attribute", e);
    }
    // Both flags are optional and a missing one is passed to the Tir as false.
    Boolean invarianceAsserted = (Boolean) input.get("invarianceAsserted");
    Boolean skeleton = (Boolean) input.get("skeleton");

    Tir tir =
        new Tir(
            new GenerationContext(fields, classAnnotations, baseClassName),
            diAttribute,
            steps,
            actStep,
            mutTyping,
            typeFactory,
            incompletenessReason,
            invarianceAsserted != null ? invarianceAsserted : false,
            skeleton != null ? skeleton : false);
    // validate throws on a bad act section, mocking after the last act, duplicate references or
    // forward operands, so only a TIR that passed those checks is returned.
    tir.validate();
    return tir;
  }

  /**
   * The first handler, in registration order, that returns a present value wins. An absent object
   * or no match gives an EmptyAttribute, and handler exceptions propagate to parseTir.
   */
  private Attribute parseDiAttribute(JSONObject input)
      throws ClassNotFoundException, NoSuchMethodException {
    JSONObject diAttributeObject = (JSONObject) input.get("diAttribute");
    if (diAttributeObject == null) {
      return new EmptyAttribute();
    }
    for (AttributeFactory factory : diAttributeHandlers) {
      Optional<Attribute> result = factory.fromJson(diAttributeObject, typeFactory);
      if (result.isPresent()) {
        return result.get();
      }
    }
    return new EmptyAttribute();
  }

  /**
   * Each entry is expected to carry fieldType with class and typeArguments, plus fieldName and
   * fieldAnnotations; unlike the top-level sections, these are read without a null fallback.
   */
  private SortedSet<FieldDeclaration2> parseFields(JSONArray jsonArray) {
    SortedSet<FieldDeclaration2> list = new TreeSet<>();
    for (Object objO : jsonArray) {
      JSONObject obj = (JSONObject) objO;
      JSONObject fieldType = (JSONObject) obj.get("fieldType");
      String fieldClassName = (String) fieldType.get("class");
      JSONArray typeArguments = ((JSONArray) fieldType.get("typeArguments"));
      list.add(new FieldDeclaration2(parseClassType(fieldClassName,
          parseArgumentLists(typeArguments)),
          (String) obj.get("fieldName"),
          parseClassAnnotations(((JSONArray) obj.get("fieldAnnotations")))));
    }
    return list;
  }

  private List<Annotation2> parseClassAnnotations(JSONArray jsonArray) {
    List<Annotation2> classAnnotations = new ArrayList<>();
    for (Object objO : jsonArray) {
      JSONObject obj = (JSONObject) objO;
      classAnnotations.add(parseAnnotation(obj));
    }
    return classAnnotations;
  }

  /**
   * The catch also covers any IllegalArgumentException thrown while converting params, which is
   * then reported under the same unknown-tag message.
   */
  private static Annotation2 parseAnnotation(JSONObject annotationJson) {
    try {
      SpringTestAnnotation annotationTag =
          SpringTestAnnotation.valueOf((String) annotationJson.get("tag"));
      Map<String, AnnotationValue> params = new LinkedHashMap<>();
      if (annotationJson.containsKey("params")) {
        JSONObject paramsMap = ((JSONObject) annotationJson.get("params"));
        for (Object keyO : paramsMap.keySet()) {
          String key = (String) keyO;
          params.put(key, AnnotationValue.fromJson(paramsMap.get(key)));
        }
      }
      return new Annotation2(annotationTag, params);
    } catch (IllegalArgumentException e) {
      throw new InvalidTirException(
          "Can't find annotation with tag " + annotationJson.get("tag"), e);
    }
  }

  /**
   * Each element is looked up as a step id; the first id not in the map aborts the parse with a
   * BaseException listing the map's contents.
   */
  public final List<Step> parseActSteps(JSONArray jsonArray, Map<String, Step> steps) {
    List<Step> list = new ArrayList<>();
    for (Object obj : jsonArray) {
      list.add(lookupStep(obj, steps));
    }
    return list;
  }

  public final TypeDescriptor2 parseClassType(String className,
                                              List<List<TypeDescriptor2>> typeArguments) {
    // The class is first looked up without arguments only to learn its enclosing chain, then
    // resolved again with the arguments spread over that chain.
    return resolveOwnedType(typeFactory.forName(className).toTypeTerm(), typeArguments);
  }

  /**
   * Recurses outward through enclosing types, peeling one argument list per level. For
   * Outer<A>.Inner<B> the lists [[B],[A]] give Inner the list [B] and resolve Outer with [[A]]. An
   * empty list at any level resolves that type without arguments.
   */
  private TypeDescriptor2 resolveOwnedType(TypeDescriptor2 typeDescriptor,
                                           List<List<TypeDescriptor2>> typeArguments) {
    if (typeDescriptor instanceof ClassTypeTerm
        && (((ClassTypeTerm) typeDescriptor).getEnclosingType() != null)) {
      return typeFactory
          .forNestedName(
              TypeTerms.getSimpleName(typeDescriptor),
              resolveOwnedType(
                  ((ClassTypeTerm) typeDescriptor).getEnclosingType(),
                  typeArguments.isEmpty()
                      ? Collections.emptyList()
                      : typeArguments.subList(1, typeArguments.size()))
                  .toRuntimeType(),
              typeArguments.isEmpty()
                  ? Collections.emptyList()
                  : typeArguments.get(0).stream()
                      .map(TypeDescriptor2::toRuntimeType)
                      .collect(Collectors.toList()))
          .toTypeTerm();
    } else {
      return typeFactory
          .forName(
              TypeTerms.getSimpleName(typeDescriptor),
              typeArguments.isEmpty()
                  ? Collections.emptyList()
                  : typeArguments.get(0).stream()
                      .map(TypeDescriptor2::toRuntimeType)
                      .collect(Collectors.toList()))
          .toTypeTerm();
    }
  }

  public final ArgumentFlags parseMethodType(String declaringClass,
                                             String descriptor,
                                             List<List<TypeDescriptor2>> typeArguments) {
    // Index 0 supplies the constructor's own type arguments and lists from index 1 resolve the
    // declaring class, matching the split used for the method type in parseTir.
    return ArgumentFlags.fromTypeToken(
        typeFactory.resolveConstructor(
            parseClassType(declaringClass, typeArguments.isEmpty() ? Collections.emptyList()
                : typeArguments.subList(1, typeArguments.size())).toRuntimeType(),
            descriptor,
            typeArguments.isEmpty()
                ? Collections.emptyList()
                : typeArguments.get(0).stream()
                    .map(TypeDescriptor2::toRuntimeType)
                    .collect(Collectors.toList())));
  }

  public final ArgumentFlags parseMethodDescriptorType(
      String declaringClass,
      String methodName,
      String methodDescriptor,
      List<TypeDescriptor2> typeArguments,
      @Nullable TypeDescriptor2 constructor) {
    // When a constructor descriptor is given it becomes the owner type and declaringClass is not
    // read. Otherwise the class is resolved with no type arguments, and the flat list goes to the
    // method only.
    return ArgumentFlags.fromTypeToken(
        typeFactory.resolveMethod(
            (constructor == null
                    ? resolveOwnedType(
                        typeFactory.forName(declaringClass).toTypeTerm(),
                        Collections.emptyList())
                    : constructor)
                .toRuntimeType(),
            methodName,
            methodDescriptor,
            typeArguments.stream().map(TypeDescriptor2::toRuntimeType).collect(Collectors.toList())));
  }

  private List<TypeDescriptor2> parseTypeSignatures(JSONArray typeSignatures) {
    // An empty array returns the shared immutable empty list, so callers must not add to the
    // result.
    if (typeSignatures.isEmpty()) {
      return Collections.emptyList();
    }

    List<TypeDescriptor2> typeArguments = new ArrayList<>();
    for (Object o : typeSignatures) {
      String signature = (String) o;
      // Wrapping turns the bare signature into a type argument of a class type signature, the form
      // SignatureReader.accept parses.
      String wrapped = "LWrapper<" + signature + ">;";

      TypeSignatureVisitor tsv = new TypeSignatureVisitor(typeFactory);
      SignatureReader reader = new SignatureReader(wrapped);
      reader.accept(tsv);
      // requireNonNull turns a visitor that produced nothing into a NullPointerException, stopping
      // the parse.
      typeArguments.add(Objects.requireNonNull(tsv.getResult()).toTypeTerm());
    }
    return typeArguments;
  }

  public final List<List<TypeDescriptor2>> parseArgumentLists(JSONArray jsonArray) {
    List<List<TypeDescriptor2>> argumentLists = new ArrayList<>();
    // Each element is an object whose "arguments" array holds signature strings; the output keeps
    // the input order, which resolveOwnedType treats as innermost first.
    for (Object typeArgumentsObj : jsonArray) {
      JSONArray typeArguments =
          ((JSONArray) ((JSONObject) typeArgumentsObj).get("arguments"));
      argumentLists.add(parseTypeSignatures(typeArguments));
    }
    return argumentLists;
  }

  public final List<TypeDescriptor2> parseTypeArguments(JSONArray jsonArray) {
    // Takes a flat array of signature strings with no "arguments" wrapper objects.
    return parseTypeSignatures(jsonArray);
  }

  public static Step lookupStep(Object obj, Map<String, Step> steps) {
    // The raw JSON value is the map key, so an id given as a JSON number does not match a string
    // key and falls through to the exception.
    Step step = steps.get(obj);
    if (step == null) {
      throw new BaseException(new StepLookupMessage(obj.toString(), steps.toString()));
    }
    return step;
  }
}
