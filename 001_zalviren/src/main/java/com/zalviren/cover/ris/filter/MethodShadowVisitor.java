package com.zalviren.cover.ris.filter;

import static com.zalviren.shaded.org.objectweb.asm.Type.ARRAY;
import static com.zalviren.shaded.org.objectweb.asm.Type.METHOD;
import static com.zalviren.shaded.org.objectweb.asm.Type.OBJECT;
import static com.zalviren.shaded.org.objectweb.asm.Type.getObjectType;
import static com.zalviren.shaded.org.objectweb.asm.Type.getType;
import static com.zalviren.shaded.org.objectweb.asm.commons.Method.getMethod;

import com.zalviren.cover.ris.instrument.DelayedMethodAdapter;
import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.TracedMember;
import com.zalviren.cover.ris.runtime.classfile.ClassFilter;
import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.shadow.Invocation2;
import com.zalviren.cover.ris.runtime.shadow.ObjectId;
import com.zalviren.cover.ris.runtime.shadow.Shadow;
import com.zalviren.cover.ris.runtime.shadow.ShadowObject;
import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ObjectSet;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

public final class MethodShadowVisitor extends DelayedMethodAdapter {

  private static Type METADATA_TYPE = getObjectType("com/zalviren/cover/ris/runtime/Metadata");

  private static Type GENERATOR_TYPE = getType(AgentRuntime.class);

  private static Type OBJECT_TYPE = getType(Object.class);

  private static Type THROWABLE_TYPE = getType(Throwable.class);

  public static final Type SHADOW_TYPE = getType(ShadowObject.class);

  public static final Type NON_SHADOW_TYPE = getType(ObjectId.class);

  public static final Type SHADOW_OWNER_TYPE = getType(Shadow.class);

  private static Type SHADOW_KIND_TYPE = getType(ShadowKind.class);

  private static Type INVOCATION_TYPE = getType(Invocation2.class);

  private static Type TRACED_MEMBER_TYPE = getType(TracedMember.class);

  private static Type TRACED_MEMBER_ARRAY_TYPE = getType(TracedMember[].class);

  private static final Method ON_ENTER_INIT =
      getMethod(
          Invocation2.class.getName()
              + " onEnterInit ("
              + TracedMember.class.getName()
              + ", "
              + ShadowObject.class.getName()
              + ", Object[])");

  private static final Method ON_ENTER_INSTANCE_METHOD =
      getMethod(
          Invocation2.class.getName()
              + " onEnterInstanceMethod ("
              + TracedMember.class.getName()
              + ", "
              + ShadowObject.class.getName()
              + ", Object[])");

  private static final Method ON_ENTER_STATIC_METHOD =
      getMethod(
          Invocation2.class.getName()
              + " onEnterStaticMethod ("
              + TracedMember.class.getName()
              + ", Object[])");

  private static final Method ON_RETURN =
      getMethod(
          "void onReturn ("
              + ShadowObject.class.getName()
              + ", "
              + Invocation2.class.getName()
              + ")");

  private static final Method ON_RETURN_NON_SHADOW =
      getMethod("void onReturnNonShadow (Object, " + Invocation2.class.getName() + ")");

  private static final Method ON_RETURN_ARRAY =
      getMethod("void onReturnArray (Object[], " + Invocation2.class.getName() + ")");

  private static final Method ON_RETURN_DYNAMIC =
      getMethod("void onReturnDynamic (Object, " + Invocation2.class.getName() + ")");

  private static final Method ON_RETURN_VOID =
      getMethod("void onReturnVoid (" + Invocation2.class.getName() + ")");

  private static final Method ON_THROW =
      getMethod(
          "void onThrow ("
              + ShadowObject.class.getName()
              + ", "
              + Invocation2.class.getName()
              + ")");

  private static final Method ON_LAMBDA_DEFINE =
      getMethod("byte[] onLambdaDefine (Class, byte[])");

  private static final Method ON_GET_INTERFACES =
      getMethod("Class[] onJavaLangClassGetInterfaces0 (Class[])");

  private static final Method ON_GET_DECLARED_FIELDS =
      getMethod(Field.class.getName()
          + "[] onJavaLangClassGetDeclaredFields ("
          + Field.class.getName()
          + "[])");

  private static final Method ON_FIELD_SET =
      getMethod("void onJavaLangReflectFieldSet ("
          + Field.class.getName()
          + ", "
          + ShadowObject.class.getName()
          + ", Object)");

  private static final Method ON_GET_SECURITY_MANAGER =
      getMethod("SecurityManager onJavaLangSystemGetSecurityManager (SecurityManager)");

  private static final Method ON_DEFINE_MODULE =
      getMethod("Object onJdkInternalModuleModulesDefineModule (Object)");

  private static final Method ON_NO_INIT_CONSTRUCTION =
      getMethod("void onNoInitObjectConstruction (Object)");

  private static final Method ON_NO_INIT_CONSTRUCTION_SHADOW_KIND =
      getMethod("void onNoInitObjectConstruction (Object, "
          + ShadowKind.class.getName()
          + ")");

  private static final Method ON_FINISH_REFRESH =
      getMethod("void onSpringAbstractApplicationContextFinishRefresh (Object)");

  private static final Method ON_PROPERTY_CONDITION =
      getMethod("void springOnPropertyCondition (String)");

  private static final Method ON_PROPERTY_PLACEHOLDER =
      getMethod("void springPropertyPlaceholder (String, String)");

  private static final Method ON_SYSTEM_PROPERTIES =
      getMethod("void onSystemProperties ()");

  private static final Method ON_SYSTEM_ENVIRONMENT =
      getMethod("void onSystemEnvironmentVariables ()");

  private static final Method ON_STATIC_FINAL_FIELD =
      getMethod("void staticFinalField (String, String, Object)");

  private static final Method SET_RETRANSFORMED_SHADOW =
      getMethod("void setRetransformedShadow (Object, " + ShadowObject.class.getName() + ")");

  private static final Method GET_RETRANSFORMED_USAGE_SHADOW =
      getMethod(ShadowObject.class.getName() + " getRetransformedUsageShadow (Object)");

  private static final Method GET_RETRANSFORMED_STORAGE_SHADOW =
      getMethod(ShadowObject.class.getName() + " getRetransformedStorageShadow (Object)");

  private static final Method DROP_RETRANSFORMED_SHADOW =
      getMethod("void dropRetransformedShadow (Object)");

  private static final Method GET_USAGE_SHADOW_AT_RUNTIME =
      getMethod("Object getUsageShadowAtRuntime (Object)");

  private static final Method GET_STORAGE_SHADOW_AT_RUNTIME =
      getMethod(ShadowObject.class.getName() + " getStorageShadowAtRuntime (Object)");

  /**
   * Both constructors take the wrapped object as their single Object argument.
   */
  private static final Method SHADOW_CONSTRUCTOR =
      getMethod("void <init> (Object)");

  public static final Method NON_SHADOW_CONSTRUCTOR =
      getMethod("void <init> (Object)");

  private static final String GET_USAGE_SHADOW_NAME  = "$__getUseShadow";

  private static final String GET_STORAGE_SHADOW_NAME  = "$__getStorageShadow";

  /**
   * Invoked through the Shadow interface on objects of INTERFACE kind. The usage variant returns
   * Object and the storage variant returns ShadowObject.
   */
  public static final Method GET_USAGE_SHADOW_METHOD = getMethod("Object " + GET_USAGE_SHADOW_NAME + " ()");

  public static final Method GET_STORAGE_SHADOW_METHOD = getMethod(ShadowObject.class.getName() + " " + GET_STORAGE_SHADOW_NAME  + " ()");

  public static final Method READ_RESOLVE = getMethod("Object readResolve ()");

  /**
   * Tells onMethodExit which exit hook fits the value left by emitValueShadow. SHADOW is a
   * ShadowObject; NON_SHADOW is an ObjectId, a boxed value or a kept primitive array; SHADOW_ARRAY
   * is an Object[] of shadows; ANY is resolved at runtime.
   */
  enum ValueKind {
    SHADOW,
    NON_SHADOW,
    SHADOW_ARRAY,
    ANY
  }

  /**
   * Name of the static field in ShadowObject that holds the dummy shadow.
   */
  public static final String DUMMY_FIELD_NAME = "DUMMY";

  // Static verification that we have this static field defined
  static {
    // Emitted code reads ShadowObject.DUMMY with GETSTATIC. Checking here makes a missing field
    // fail when this class is initialised, not when instrumented code runs.
    try {
      ShadowObject.class.getField(DUMMY_FIELD_NAME);
    } catch (NoSuchFieldException nfe) {
      throw new AssertionError(nfe);
    }
  }

  // Types too general to tell the shadow kind of a value statically
  private static final ObjectSet<String> OBJECT_SUPERTYPES = new ObjectSet<>();

  static {
    OBJECT_SUPERTYPES.add("java/lang/Object");
    OBJECT_SUPERTYPES.add("java/io/Serializable");
    OBJECT_SUPERTYPES.add("java/lang/reflect/Type");
    OBJECT_SUPERTYPES.add("java/lang/reflect/GenericDeclaration");
    OBJECT_SUPERTYPES.add("java/lang/reflect/AnnotatedElement");
  }

  private final ShadowClassVisitor context;

  private final Type classType;

  private final String className;

  @Nullable
  private final ClassLoader classLoader;

  private final String methodName;

  private final boolean isStatic;

  private final boolean isClassInitializer;

  private final boolean isConstructor;

  private final boolean isSerialReadResolve;

  private final Label tryStart;

  private final Label tryEnd;

  private int invocationLocal;

  private int shadowLocal;

  private boolean callsSuperConstructor;

  private boolean superIsObject;

  private boolean doEnterExit;

  @Nullable
  private TracedMember methodInfo;

  public MethodShadowVisitor(
      ShadowClassVisitor context, MethodVisitor visitor, int access, String methodName, String desc) {
    super(Opcodes.ASM9, visitor, access, methodName, desc);
    this.context = context;
    this.className = context.classInfo.name;
    this.classLoader = context.classInfo.loader;
    this.classType = Type.getObjectType(context.classInfo.name);
    this.methodName = methodName;
    this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
    isClassInitializer = isStatic && methodName.equals("<clinit>");
    isConstructor = methodName.equals("<init>");
    // methodDesc is read after the super constructor call has set it.
    isSerialReadResolve = context.implementsSerializable && isReadResolve(methodName, methodDesc);
    tryStart = new Label();
    tryEnd = new Label();
    invocationLocal = -1;
    shadowLocal = -1;
    callsSuperConstructor = false;
    superIsObject = false;
    doEnterExit = false;
    methodInfo = null;
  }


  @Override
  public final void visitCode() {
    super.visitCode();
    boolean instrumentConstructors = context.config.instrumentConstructors;
    // Allocates the invocation local at the very start and sets it to null. Later
    // getInvocationLocal calls return this same slot.
    if (context.majorVersion <= Opcodes.V1_6 && isConstructor && instrumentConstructors) {
      // Initialise the invocation local with null at the start of the constructor.
      push((String) null);
      storeLocal(getInvocationLocal(false));
    }
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    super.visitFieldInsn(opcode, owner, name, descriptor);
    // Only <clinit> is instrumented here.
    if (!isClassInitializer) {
      return;
    }
    switch (opcode) {
      case Opcodes.PUTSTATIC:
        Type fieldType = Type.getType(descriptor);
        // Report static fields of this class that hold non-plain values.
        if (owner.equals(className) && !ValueFormatter.isPlainType(fieldType)) {
          push(className);
          push(name);
          // Reads the field back after the store, so the reported value is the one just stored;
          // each PUTSTATIC of the same field reports again.
          getStatic(classType, name, fieldType);
          invokeStatic(METADATA_TYPE, ON_STATIC_FINAL_FIELD);
        }
        break;
    }
  }


  /**
   * Adds runtime hooks around selected method calls in JDK and Spring
   * classes, and resets shadows after constructor calls.
   */
  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    if (context.isLambdaMetafactory) {
      if (opcode == Opcodes.INVOKEVIRTUAL
          && owner.endsWith("/misc/Unsafe")
          && name.equals("defineAnonymousClass")) {
        assert Type.getArgumentTypes(descriptor).length == 3
          : String.format(
              "Expected 3 arguments but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getArgumentTypes(descriptor)[1].equals(getType(byte[].class))
          : String.format(
              "Expected the second type argument to be byte[] but got %s",
              Type.getArgumentTypes(descriptor)[1]);
        Logger2.trace("transformer: "
            + " instrumenting ad-hoc transformation of lambda classes");

        int classLocal = newLocal(getType(Class.class));
        int bytesLocal = newLocal(getType(byte[].class));
        int argsLocal = newLocal(getType(Object[].class));

        // The stack holds the Unsafe receiver followed by the three arguments, so they are stored
        // in reverse order: Object[] first, then byte[], then Class.
        storeLocal(argsLocal);
        storeLocal(bytesLocal);
        storeLocal(classLocal);

        loadLocal(classLocal);
        loadLocal(bytesLocal);
        invokeStatic(GENERATOR_TYPE, ON_LAMBDA_DEFINE);

        // Rebuilds the argument list with the byte[] returned by the hook in second place, so
        // defineAnonymousClass still receives [Unsafe, Class, bytes, Object[]].
        loadLocal(classLocal);
        swap();
        loadLocal(argsLocal);
      }
    }
    // Read before delegating, so the post-<init> handling below depends on the state before this
    // call was passed on.
    boolean wasEntered = this.entered;
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

    if (context.isJavaLangClass) {
      if (name.equals("getInterfaces0")) {
        assert Type.getArgumentTypes(descriptor).length == 0
          : String.format(
              "Expected 0 arguments but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getReturnType(descriptor).getSort() == ARRAY
          : String.format(
              "Expected array return type but got %s", Type.getReturnType(descriptor));
        assert Type.getReturnType(descriptor).getElementType().equals(getType(Class.class))
          : String.format(
              "Expected return type to be array of Class but got array of %s",
              Type.getReturnType(descriptor).getElementType());
        // The hook receives the Class[] returned by getInterfaces0, and its result replaces that
        // array on the stack.
        invokeStatic(GENERATOR_TYPE, ON_GET_INTERFACES);
      }
      if (name.equals("privateGetDeclaredFields")
          && (methodName.equals("getDeclaredFields") || methodName.equals("privateGetPublicFields"))) {
        assert Type.getArgumentTypes(descriptor).length == 1
            : String.format(
            "Expected 1 argument but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getReturnType(descriptor).getSort() == ARRAY
            : String.format(
            "Expected array return type but got %s", Type.getReturnType(descriptor));
        assert Type.getReturnType(descriptor).getElementType().equals(getType(Field.class))
            : String.format(
            "Expected return type to be array of Field but got array of %s",
            Type.getReturnType(descriptor).getElementType());
        // Same replacement for Field[], but only inside getDeclaredFields and
        // privateGetPublicFields.
        invokeStatic(GENERATOR_TYPE, ON_GET_DECLARED_FIELDS);
      }
    }

    // Emitted after the accessor's set returns, so a set that throws is not reported. The
    // arguments are those of the enclosing method: argument 0 is the target object, argument 1 the
    // new value, and 'this' the Field.
    if (context.isReflectField && owner.endsWith("/reflect/FieldAccessor") && name.startsWith("set")) {
      Type[] argumentTypes = getArgumentTypes();
        assert 2 == argumentTypes.length
            : String.format(
            "Expected 2 parameter types but got %d", argumentTypes.length);
        assert argumentTypes[0].equals(OBJECT_TYPE)
            : String.format(
            "Expected first parameter to be Object but got %s", argumentTypes[0]);
      loadThis();
      loadArg(0);
      invokeStatic(GENERATOR_TYPE, GET_STORAGE_SHADOW_AT_RUNTIME);
      loadArg(1);
      emitValueShadow(argumentTypes[1], true);
      invokeStatic(GENERATOR_TYPE, ON_FIELD_SET);
    }

    if (context.isApplicationContext && opcode == INVOKEVIRTUAL && name.equals("finishRefresh") && owner.endsWith("/AbstractApplicationContext")) {
      loadThis();
      invokeStatic(GENERATOR_TYPE, ON_FINISH_REFRESH);
    }

    if (context.isPropertyCondition && opcode == INVOKESPECIAL && name.equals("determineOutcome")) {
      // The determineOutcome result is duplicated, so the original stays on the stack after the
      // hook consumes its string form.
      dup();
      invokeVirtual(OBJECT_TYPE, getMethod("String toString ()"));
      invokeStatic(METADATA_TYPE, ON_PROPERTY_CONDITION);
    }

    if (wasEntered
        && opcode == INVOKESPECIAL
        && name.equals("<init>")
        && ClassFilter.isInstrumentable(className, methodName, owner)) {
      // After a call to <init>:
      //
      // if non-retransformed class or interface, nothing
      // if retransformed (class|any-interface),
      //                    we have created a shadow earlier, drop it
      // if super retransformed or class inherits-from retransformed
      //                    set the $__coverShadow field to null
      ClassKey classKey = ClassKey.resolve(owner, classLoader);
      ShadowKind kind = ShadowTransformer.getInstance().shadowKind(classKey);
      Type ownerType = Type.getObjectType(owner);
      switch (kind) {
        case RETRANSFORMED_INTERFACE:
        case RETRANSFORMED_CLASS:
          // Relies on the new object still being on the stack after the <init> call, as with the
          // usual new/dup/<init> sequence; the dup lets the hook consume a copy while the
          // following code still finds the object.
          dup();
          invokeStatic(GENERATOR_TYPE, DROP_RETRANSFORMED_SHADOW);
          break;
        case INTERFACE:
          // no $__coverShadow here anyway
          break;
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
        case SUPER_NOSHADOW:
        case SUPER_RETRANSFORMED:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case INHERITS:
          {
            // Clear the shadow field of the newly constructed object.
            dup();
            visitInsn(Opcodes.ACONST_NULL);
            putField(ownerType, "$__coverShadow", SHADOW_TYPE);
          }
          break;
        case PRISTINE:
        case NONE:
          break;
        default:
          throw new AssertionError(
              "Unhandled shadow kind: " + context.shadowKind);
      }
    }
  }

  private void emitPropertyPlaceholder() {
    // Stack [result] becomes [result, result], then [result, result, key], then [result, key,
    // result]. The hook takes (key, result) and leaves the original result to be returned.
    dup();
    loadArg(0);
    swap();
    invokeStatic(METADATA_TYPE, ON_PROPERTY_PLACEHOLDER);
  }

  /**
   * Called with the owner of the constructor call that initialises this
   * object.
   */
  @Override
  protected final void onDelayedCall(String superName) {
    this.superIsObject = superName.equals("java/lang/Object");
    // A call to the class's own <init> is this(...), not a super call.
    this.callsSuperConstructor = !superName.equals(className);
    if (callsSuperConstructor) {
      assert isConstructor
          : String.format("Expected this to be a constructor but got %s", className);
      switch (context.shadowKind) {
        case RETRANSFORMED_INTERFACE:
        case INTERFACE:
          // Interfaces may not have constructors and hence no calls to super constructors
          throw new RuntimeException("interface with constructor, illegal .class file?");
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
        case SUPER_NOSHADOW:
          // With Object as super, no placeholder is stored.
          if (context.hasObjectSuper()) {
            break;
          }
          // fall through
        case SUPER_RETRANSFORMED:
          // Puts ShadowObject.DUMMY in $__coverShadow. For SUPER_NOSHADOW and SUPER_RETRANSFORMED,
          // Check 03 in onMethodReady stores a real shadow into the same field.
          loadThis();
          getStatic(SHADOW_TYPE, DUMMY_FIELD_NAME, SHADOW_TYPE);
          putField(classType, "$__coverShadow", SHADOW_TYPE);
          break;
        case RETRANSFORMED_CLASS:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case PRISTINE:
        case NONE:
        case INHERITS:
          break;
        default:
          throw new AssertionError("Unhandled case");
      }
    }
  }

  /**
   * Called after method transformation details recorded, emit method enter
   * instrumentation and more.
   */
  @Override
  protected final void onMethodReady() {

    final String synthetic = "synthetic";
    final String inaccessible = "inaccessible";
    final String abstractMethod = "abstract method";
    final String inaccessibleSibling = "inaccessible (calls sibling)";
    final String inaccessibleSuperObject = "inaccessible (super Object)";
    final String readResolveSerializable = "readResolve() on Serializable class";

    // The first matching rule wins: synthetic, abstract, a ClassFilter exclusion, readResolve on a
    // Serializable class, then the constructor or method settings from the config.
    String skipReason;
    if ((methodAccess & Opcodes.ACC_SYNTHETIC) != 0) {
      skipReason = synthetic;
    } else if ((methodAccess & Opcodes.ACC_ABSTRACT) != 0) {
      skipReason = abstractMethod;
    } else {
      boolean isSpecial = context.isSpecialClass;
      boolean isPublic = (methodAccess & Opcodes.ACC_PUBLIC) != 0;
      boolean isPrivate = (methodAccess & Opcodes.ACC_PRIVATE) != 0;
      // && binds tighter than ||: in special classes any non-private member counts as visible,
      // elsewhere only public ones.
      boolean isMethodVisible = isSpecial && !isPrivate || !isSpecial && isPublic;
      String reason = ClassFilter.excludeReason(isSpecial, className, methodName, methodDesc);
      if (reason != null) {
        skipReason = reason;
      } else if (isSerialReadResolve) {
        skipReason = readResolveSerializable;
      } else if (isConstructor) {
        if (!context.config.instrumentConstructors) {
          skipReason = context.config.skipReason;
        } else if (isMethodVisible) {
          skipReason = null;
        } else if (!callsSuperConstructor) {
          skipReason = inaccessibleSibling;
        } else {
          if (superIsObject && !RuntimeConfig.mockingEnabled) {
            skipReason = inaccessibleSuperObject;
          } else {
            skipReason = null;
          }
        }
      } else if (!context.config.instrumentMethods) {
        skipReason = context.config.skipReason;
      } else if (isMethodVisible) {
        skipReason = null;
      } else {
        skipReason = inaccessible;
      }
    }

    // Check 01: Register the method, only if it is not
    // synthetic/inaccessible/etc.
    this.doEnterExit = skipReason == null;
    // doEnterExit gates the enter, exit and throw hooks together; only registered methods get
    // them.
    if (doEnterExit) {
      this.methodInfo = AgentRuntime.registerMethod(className, methodName, methodDesc, isStatic);
      int methodIndex = this.methodInfo.member.id;
      Logger2.trace("transformer: "
          + "method: '%s%s': idx %x",
          methodName,
          methodDesc,
          methodIndex);
    } else {
      Logger2.trace("transformer: "
          + "method: '%s%s': ignored: %s",
          methodName,
          methodDesc,
          skipReason);
    }

    // Check 02: if serializable, we may need to hook readResolve().
    if (isSerialReadResolve) {
      // Report the deserialized object so that it gets a shadow.
      switch (context.shadowKind) {
        case RETRANSFORMED_INTERFACE:
        case INTERFACE:
        case PRISTINE:
        case NONE:
          break;
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
        case SUPER_NOSHADOW:
        case SUPER_RETRANSFORMED:
        case RETRANSFORMED_CLASS:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case INHERITS:
          // Emitted at entry of readResolve, before its body runs.
          emitConstructionHook(this, context.shadowKind);
          break;
        default:
          throw new AssertionError(
              "Unhandled shadow kind: " + context.shadowKind);
      }
    }

    // Check 03: If we call super() in a constructor, create or fetch the
    // shadow of 'this' once the object has been constructed.
  if (callsSuperConstructor) {
    assert isConstructor : String.format(
        "Expected this to be a constructor but got %s", className);
    switch (context.shadowKind) {
      case RETRANSFORMED_INTERFACE:
      case INTERFACE:
        // Interfaces may not have constructors and hence no calls to super
        // constructors
        throw new RuntimeException(
            "interface with constructor, illegal .class file?");
      // These two kinds store the new shadow in the field and also register it. SUPER_NOSHADOW
      // only stores it, and RETRANSFORMED_CLASS only registers it.
      case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
      case SUPER_RETRANSFORMED:
        {
          // create a new shadow around the object:
          newInstance(SHADOW_TYPE);
          dup();
          loadThis();
          invokeConstructor(SHADOW_TYPE, SHADOW_CONSTRUCTOR);
          shadowLocal = newLocal(SHADOW_TYPE);
          storeLocal(shadowLocal);

          // assign the field.
          loadThis();
          loadLocal(shadowLocal);
          putField(classType, "$__coverShadow", SHADOW_TYPE);

          // and register it as the retransformed shadow
          loadThis();
          loadLocal(shadowLocal);
          invokeStatic(GENERATOR_TYPE, SET_RETRANSFORMED_SHADOW);
        }
        break;
      case SUPER_NOSHADOW:
        {
          // create a new shadow around the object:
          newInstance(SHADOW_TYPE);
          dup();
          loadThis();
          invokeConstructor(SHADOW_TYPE, SHADOW_CONSTRUCTOR);
          shadowLocal = newLocal(SHADOW_TYPE);
          storeLocal(shadowLocal);

          // assign the field.
          loadThis();
          loadLocal(shadowLocal);
          putField(classType, "$__coverShadow", SHADOW_TYPE);
        }
        break;
      case PRISTINE:
      case NONE:
      case INHERITS:
        break;
      case RETRANSFORMED_CLASS:
        // create a new shadow and register it as the retransformed shadow
        newInstance(SHADOW_TYPE);
        dup();
        loadThis();
        invokeConstructor(SHADOW_TYPE, SHADOW_CONSTRUCTOR);
        shadowLocal = newLocal(SHADOW_TYPE);
        storeLocal(shadowLocal);
        loadThis();
        loadLocal(shadowLocal);
        invokeStatic(GENERATOR_TYPE, SET_RETRANSFORMED_SHADOW);
        break;
      case INHERITS_IMPLEMENTS_RETRANSFORMED:
        // the object already has a shadow in its field; register it as the
        // retransformed shadow
        loadThis();
        getField(classType, "$__coverShadow", SHADOW_TYPE);
        shadowLocal = newLocal(SHADOW_TYPE);
        storeLocal(shadowLocal);
        loadThis();
        loadLocal(shadowLocal);
        invokeStatic(GENERATOR_TYPE, SET_RETRANSFORMED_SHADOW);
        break;
      default:
        throw new AssertionError("Unhandled case");
    }
  }

    // Check 05: Load the shadow of 'this' into a local if not done above,
    // then emit the method-enter hook.
    if (doEnterExit) {
      // Static methods have no 'this' and need no shadow. A constructor that already built its
      // shadow in Check 03 reuses that local.
      if (shadowLocal < 0 && !isStatic) {
        if (isConstructor) {
          switch (context.shadowKind) {
            // Reaching these kinds with an instrumented constructor is treated as an internal
            // error.
            case RETRANSFORMED_INTERFACE:
            case INTERFACE:
            case PRISTINE:
            case NONE:
              throw new AssertionError(
                  "Broken logic in the method visitor");
            case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
            case SUPER_NOSHADOW:
            case SUPER_RETRANSFORMED:
            case RETRANSFORMED_CLASS:
            case INHERITS_IMPLEMENTS_RETRANSFORMED:
              assert shadowLocal <0
                : String.format("Expected shadowLocalVariable < 0 but got %d", shadowLocal);
              loadThis();
              emitReturnShadow(classType, context.shadowKind);
              break;
            // INHERITS reads the field directly instead of going through emitReturnShadow.
            case INHERITS:
              loadThis();
              getField(classType, "$__coverShadow", SHADOW_TYPE);
              break;
            default:
              throw new AssertionError("Unhandled case");
          }
        } else {
          loadThis();
          emitReturnShadow(classType, context.shadowKind);
        }
        shadowLocal = newLocal(SHADOW_TYPE);
        storeLocal(shadowLocal);
      }
      assert doEnterExit : "Expected doEnterExit to be true";
      assert isStatic || shadowLocal >= 0
        : String.format("Expected isStatic || shadowLocalVariable >= 0 but isStatic = %s and shadowLocalVariable = %d", isStatic, shadowLocal);

  final Method enterHook;
  if (isConstructor) {
    enterHook = ON_ENTER_INIT;
  } else {
    if (isStatic) {
      enterHook = ON_ENTER_STATIC_METHOD;
    } else {
      enterHook = ON_ENTER_INSTANCE_METHOD;
    }
  }

  // Call the enter hook with the traced member, the shadow of 'this' (for
  // instance methods) and the arguments, and keep the returned Invocation
  // in a local.
  getStatic(GENERATOR_TYPE, "members", TRACED_MEMBER_ARRAY_TYPE);
  // members is indexed by the index from registerMethod. Before the call the stack is
  // [TracedMember, shadow, Object[]] for instance methods and constructors, and [TracedMember,
  // Object[]] for static ones.
  push(methodInfo.index);
  arrayLoad(TRACED_MEMBER_TYPE);
  if (!isStatic) {
    loadLocal(shadowLocal);
  }
  pushArgumentsArray();
  invokeStatic(GENERATOR_TYPE, enterHook);
  storeLocal(getInvocationLocal(false));

  assert doEnterExit : "Expected doEnterExit to be true";
  // Registered after the enter hook and the Invocation store, so a throw from the enter hook does
  // not reach onThrow, and the handler always finds the invocation local set.
  visitTryCatchBlock(tryStart, tryEnd, tryEnd, THROWABLE_TYPE.getInternalName());
  mark(tryStart);
}
    // These hooks run at entry of every matching System method, whether or not it was registered;
    // any name ending in Property or Properties matches, such as getProperty or setProperties.
    if (context.isSystem) {
      if ((methodName.endsWith("Property") || methodName.endsWith("Properties"))) {
        invokeStatic(GENERATOR_TYPE, ON_SYSTEM_PROPERTIES);
      }
      if (methodName.equals("getenv")) {
        invokeStatic(GENERATOR_TYPE, ON_SYSTEM_ENVIRONMENT);
      }
    }
  }

  /**
   * @pre Stack: []
   * @post Stack: [Object[]], or [null] when there are no arguments
   */
  private void pushArgumentsArray() {
    // Stack: []
    final Type[] argumentTypes = getArgumentTypes();
    // With no arguments the hooks receive null, not an empty array.
    if (argumentTypes.length == 0) {
      // Stack: [Null]
      push((String) null);
    } else {
      // Stack: []
      push(argumentTypes.length);
      // Stack: [count]
      newArray(OBJECT_TYPE);
      // Stack: [Object[]]
      for (int i = 0; i < argumentTypes.length; i++) {
        // Stack: [Object[]]
        dup();
        // Stack: [Object[], Object[]]
        push(i);
        // Stack: [Object[], Object[], index]
        loadArg(i);
        // Stack: [Object[], Object[], index, arg]
        emitValueShadow(argumentTypes[i], true);
        // Stack: [Object[], Object[], index, argShadow]
        arrayStore(OBJECT_TYPE);
        // Stack: [Object[]]
      }
    }
  }

  /**
   * Whether the type is an array of primitive elements.
   */
  private static boolean isPrimitiveArray(Type type) {
    // getElementType returns the innermost element type, so int[][] also counts as a primitive
    // array and is handled as a whole by emitBoxedArrayLength.
    return type.getSort() == ARRAY
        && type.getElementType().getSort() != ARRAY
        && type.getElementType().getSort() != OBJECT;
  }

  /**
   * Keeps arrays shorter than 16 elements and replaces longer ones by their
   * boxed length.
   * @pre Stack: [value]
   * @post Stack: [Integer | array | null]
   */
  private void emitBoxedArrayLength() {
    emitIfNonNull(
        () -> {
          // Stack: [NonNullValue]
          Label elseLabel = new Label();
          Label end = new Label();

          // Stack: [array]
          dup();
          // Stack: [array, array]
          arrayLength();
          // Stack: [array, int]
          dup();
          // Stack: [array, int, int]
          push(16);
          // Stack: [array, int, int, int]
          ifCmp(Type.INT_TYPE, LT, elseLabel);

          // Stack: [array, int]
          valueOf(Type.INT_TYPE);
          // Stack: [array, Integer]
          swap();
          // Stack: [Integer, array]
          pop();
          // Stack: [Integer]
          goTo(end);

          // Stack: [array, int]
          mark(elseLabel);
          // Stack: [array,  int]
          pop();
          // Stack: [array]
          mark(end);
          // Stack: [Integer | array]
        });
  }

  /**
   * Copies an array of references into a new Object[] holding the shadow
   * of each element, recursing for nested arrays. A null array stays null.
   *
   * @pre stack: [Object[] | null]
   * @post stack: [Object[] | null]
   */
  private void emitArrayElementsCopy(Type type, int dimensions) {
    // Stack: [Obj | null]
    Label loopStart = new Label();
    Label loopEnd = new Label();
    Label notNull = new Label();
    final int shadowing = newLocal(OBJECT_TYPE);
    dup();
    // ifNull pops the duplicate. On the null path the original null stays on the stack and is
    // popped at loopEnd, just like the array on the other path.
    ifNull(notNull);
    // Stack: [Obj]
    {
      final int objectLocal = newLocal(OBJECT_TYPE);
      dup();
      storeLocal(objectLocal);
      // Stack: [Obj]
      dup();

      arrayLength();
      // Stack: [Obj, arrayLength]

      dup();
      // Stack: [Obj, arrayLength, arrayLength]
      newArray(OBJECT_TYPE);
      // Stack: [Obj, arrayLength, Obj[]]

      storeLocal(shadowing);

      // declare index var at the top level
      final int indexLocal = newLocal(Type.INT_TYPE);
      // store the arrayLength on top of the stack in index
      storeLocal(indexLocal);

      // loop from the last index down to 0
      mark(loopStart);
      // Stack: [Obj]
      iinc(indexLocal, -1);
      loadLocal(indexLocal);
      // Stack: [Obj, index]

      ifZCmp(LT, loopEnd);

      loadLocal(objectLocal);
      // Stack: [Obj, obj]

      loadLocal(indexLocal);

      // aaload also fits nested arrays, whose elements are references.
      arrayLoad(OBJECT_TYPE);
      // Stack: [Obj, o]
      if (dimensions > 1) {
        emitArrayElementsCopy(type, dimensions - 1);
      } else {
        emitValueShadow(type, true);
      }
      final int elementLocal = newLocal(OBJECT_TYPE);
      // The shadow is parked in a local because arrayStore needs the array and index below the
      // value.
      storeLocal(elementLocal);
      // Stack: [Obj]
      loadLocal(shadowing);
      // Stack: [Obj, shadowing]
      loadLocal(indexLocal);
      // Stack: [Obj, shadowing, index]
      loadLocal(elementLocal);
      // Stack: [Obj, shadowing, index, element]
      arrayStore(OBJECT_TYPE);
      // Stack: [Obj]
      goTo(loopStart);
    }
    {
      mark(notNull);
      // A null array yields null rather than an empty Object[].
      push((Type) null);
      storeLocal(shadowing);
    }
    mark(loopEnd);
    pop();
    // Stack: []
    loadLocal(shadowing);
    // Stack: [shadowing]
  }


  /**
   * Take a value, create a new shadow from the value. Invariant: only use this if the stack is balanced as regards values.
   *
   * @param type Type of value to be shadowed
   * @pre stack: [value]
   * @post stack: [shadowedValue]
   */
  private ValueKind emitValueShadow(Type type, boolean nullSafe) {
    int sort = type.getSort();
    // Primitive arrays must be tested before the general ARRAY case below.
    if (isPrimitiveArray(type)) {
      // primitive arrays are kept as they are or replaced by their length
      emitBoxedArrayLength();
      return ValueKind.NON_SHADOW;
    } else if (sort == ARRAY) {
      final int dimensions = type.getDimensions();
      // getElementType is the innermost element and dimensions says how many levels to recurse;
      // for String[][] that is String and 2.
      emitArrayElementsCopy(type.getElementType(), dimensions);
      return ValueKind.SHADOW_ARRAY;
    } else if (sort == OBJECT) {
      ClassKey classKey = ClassKey.resolve(type.getInternalName(), classLoader);
      return emitShadowFetch(
          type, context.context.shadowKind(classKey), nullSafe);
    } else {
      // Primitives are boxed and never wrapped in a shadow.
      valueOf(type);
      return ValueKind.NON_SHADOW;
    }
  }

  /**
   * Replaces the object on the stack with its storage shadow.
   */
  private void emitReturnShadow(Type type, ShadowKind shadowKind) {
    assert type.getSort() == OBJECT
        : String.format("Expected Object but got %s", type);

    // Stack: [ReturnType]
    switch (shadowKind) {
      case RETRANSFORMED_INTERFACE:
      case RETRANSFORMED_CLASS:
        invokeStatic(GENERATOR_TYPE, GET_RETRANSFORMED_STORAGE_SHADOW);
        break;
      case INTERFACE:
        // Not every implementor carries the shadow methods (lambdas and other hidden classes
        // never pass through the transformer), so the runtime asks the object.
        invokeStatic(GENERATOR_TYPE, GET_STORAGE_SHADOW_AT_RUNTIME);
        assert GET_STORAGE_SHADOW_METHOD.getReturnType().equals(SHADOW_TYPE)
          : String.format("Expected return type of method equal to %s but got %s", SHADOW_TYPE, GET_STORAGE_SHADOW_METHOD.getReturnType());
        break;
      case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
      case SUPER_NOSHADOW:
      case SUPER_RETRANSFORMED:
      case INHERITS_IMPLEMENTS_RETRANSFORMED:
      case INHERITS:
        final ValueKind returnedType = emitShadowFetch(type, shadowKind, false);
        assert returnedType.equals(ValueKind.SHADOW)
            : String.format("Expected returnedType of equal to %s but got %s", ValueKind.SHADOW, returnedType);
        break;
      case PRISTINE:
      case NONE:
        throw new AssertionError("No method of this class was expected to receive invoke-return instrumentation");
      default:
        throw new AssertionError("Unhandled case");
    }
  }

  /**
   * Stack: [ReturnValue]
   * @return ValueKind
   */
  private ValueKind emitShadowFetch(Type type, ShadowKind shadowKind, boolean nullSafe) {
    assert type.getSort() == OBJECT
        : String.format("Expected Object but got %s", type);

    // Checked before the shadow kind, so a value typed Object gets a runtime lookup whatever
    // shadowKind says, and the result is ValueKind.ANY.
    if (OBJECT_SUPERTYPES.contains(type.getInternalName())) {
      // The static type is too general to know the shadow kind; resolve it
      // at runtime.
      invokeStatic(GENERATOR_TYPE, GET_USAGE_SHADOW_AT_RUNTIME);
      return ValueKind.ANY;
    }
    switch (shadowKind) {
      case RETRANSFORMED_INTERFACE:
      case RETRANSFORMED_CLASS:
        if (nullSafe) {
          emitIfNonNull(() -> invokeStatic(GENERATOR_TYPE, GET_RETRANSFORMED_USAGE_SHADOW));
        } else {
          invokeStatic(GENERATOR_TYPE, GET_RETRANSFORMED_USAGE_SHADOW);
        }
        return ValueKind.SHADOW;
      case INTERFACE:
        // Ask the runtime for the shadow, which takes it from the object when the object carries
        // one (hidden classes such as lambdas do not), and leave it on the stack.
        invokeStatic(GENERATOR_TYPE, GET_USAGE_SHADOW_AT_RUNTIME);
        assert GET_USAGE_SHADOW_METHOD.getReturnType().equals(OBJECT_TYPE)
            : String.format("Expected Object return type but got %s", GET_USAGE_SHADOW_METHOD.getReturnType());
        return ValueKind.ANY;
      case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
      case SUPER_NOSHADOW:
      case SUPER_RETRANSFORMED:
      case INHERITS_IMPLEMENTS_RETRANSFORMED:
      case INHERITS:
        // load the field holding the shadow onto the stack for return
        if (nullSafe) {
          emitIfNonNull(() -> getField(type, "$__coverShadow", SHADOW_TYPE));
        } else {
          getField(type, "$__coverShadow", SHADOW_TYPE);
        }
        return ValueKind.SHADOW;
      case PRISTINE:
      case NONE:
        // wrap the value in an ObjectId unless it is of a boxed type
        if (ShadowTransformer.isBoxedType(type.getClassName())) {
          return ValueKind.NON_SHADOW;
        } else {
          newInstance(NON_SHADOW_TYPE);
          // Stack [value] becomes [id, value, id] after dupX1 and [id, id, value] after swap; the
          // constructor consumes the top two, leaving [id].
          dupX1();
          swap();
          invokeConstructor(NON_SHADOW_TYPE, NON_SHADOW_CONSTRUCTOR);
          return ValueKind.NON_SHADOW;
        }
      default:
        throw new AssertionError("Unhandled case");
    }
  }

  /**
   * Both paths leave exactly one value: the runnable must replace the non-null object with one
   * value, and the null path leaves null. The runnable never runs on null, so the calls it emits
   * never see a null receiver.
   */
  private void emitIfNonNull(Runnable ifNonNull) {
    // Stack: [Nullable(Object)]
    dup();
    // Stack: [Nullable(Object), Nullable(Object)]
    final Label ifNonNullEnd = new Label();
    final Label end = new Label();
    ifNull(ifNonNullEnd);
    {
      // stack:
      // [Nonnull(Object)]
      ifNonNull.run();
      goTo(end);
    }
    // stack:
    // [Null]
    mark(ifNonNullEnd);
    {
      // Drops the null left after the dup and pushes a fresh null, keeping the stack height equal
      // to the non-null path.
      pop();
      push((String) null);
    }
    mark(end);
  }

  @Override
  protected final void onMethodExit(int opcode) {
    // Report objects created without running a constructor.
    if (context.isObjenesisInstantiator) {
      if (methodName.equals("newInstance") && methodDesc.equals("()Ljava/lang/Object;")) {
        // The returned object is duplicated, so the hook consumes the copy and the return value is
        // unchanged.
        dup();
        invokeStatic(GENERATOR_TYPE, ON_NO_INIT_CONSTRUCTION);
        // [..., returnValue]
      }
    }

    // Intercept System.getSecurityManager().
    if (context.isSystem) {
      if (methodName.equals("getSecurityManager") && methodDesc.equals("()Ljava/lang/SecurityManager;")) {
        assert getReturnType().equals(getType(SecurityManager.class))
          : String.format("Expected return type to be SecurityManager but got %s", getReturnType());
        // The hook receives the SecurityManager about to be returned, and its result is returned
        // instead.
        invokeStatic(GENERATOR_TYPE, ON_GET_SECURITY_MANAGER);
      }
    }

    if (context.isPlaceholdersResolver) {
      if (methodName.equals("resolvePlaceholder") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
        // Only for normal returns, where the String result is on the stack.
        if (Opcodes.ATHROW != opcode) {
          emitPropertyPlaceholder();
        }
      }
    }

    if (context.isPropertyResolver) {
      if (methodName.equals("getPropertyAsRawString") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
        emitPropertyPlaceholder();
      }
    }

    // Capture module definitions.
    if (context.isModules) {
      if (methodName.equals("defineModule")
          && methodDesc.equals("(Ljava/lang/ClassLoader;Ljava/lang/module/ModuleDescriptor;Ljava/net/URI;)Ljava/lang/Module;")) {
        assert getReturnType().getInternalName().equals("java/lang/Module")
          : String.format("Expected return type to be java/lang/Module but got %s", getReturnType());
        // The hook receives the Module about to be returned, and its result is returned instead.
        invokeStatic(GENERATOR_TYPE, ON_DEFINE_MODULE);
      }
    }

    if (doEnterExit) {
      // Emit on-exit on stack ['value]
      final Method exitHook;
      assert doEnterExit
        : "Expected doEnterExit to be true";
      switch (opcode) {
        case Opcodes.ARETURN:
        case Opcodes.IRETURN:
        case Opcodes.LRETURN:
        case Opcodes.FRETURN:
        case Opcodes.DRETURN:
          Type returnType = getReturnType();
          assert returnType.getSort() != METHOD
            : String.format("Expected non-method type but got %s", returnType);

          // long and double take two stack slots and need dup2. The original value stays below the
          // copy for the return instruction; the exit hook consumes the shadow and the invocation.
          if (returnType.getSize() == 1) {
            // Stack: ['value -> ['value, 'value]]
            dup();
          } else {
            dup2();
          }
          // Stack: ['value, 'value-shadow]
          final ValueKind valueKind = emitValueShadow(getReturnType(), true);
          switch (valueKind) {
            case SHADOW:
              exitHook = ON_RETURN;
              break;
            case NON_SHADOW:
              exitHook = ON_RETURN_NON_SHADOW;
              break;
            case SHADOW_ARRAY:
              exitHook = ON_RETURN_ARRAY;
              break;
            case ANY:
              exitHook = ON_RETURN_DYNAMIC;
              break;
            default:
              throw new AssertionError("Unhandled case: " + valueKind);
          }
          break;
        case Opcodes.RETURN:
          exitHook = ON_RETURN_VOID;
          break;
        case Opcodes.ATHROW:
          // Don't have to deal with ATHROW opcodes since we wrap the full method
          // in a try-catch block (that catches Throwable).
          return;
        default:
          throw new AssertionError("Unexpected return opcode: " + opcode);
      }
      // Emit on-exit on stack [...]
      loadLocal(getInvocationLocal(true));
      invokeStatic(GENERATOR_TYPE, exitHook);
    }
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    if (doEnterExit) {
      // Emit on-throw on stack ['throwable]
      mark(tryEnd);

      // Stack: ['throwable]
      dup();
      // Stack: ['throwable, 'throwable]
      final ValueKind kind = emitValueShadow(THROWABLE_TYPE, false);
      assert kind == ValueKind.SHADOW
          : String.format("Expected type == %s but got %s", ValueKind.SHADOW, kind);
      // Stack: ['throwable, 'throwable-shadow]
      loadLocal(getInvocationLocal(true));
      // Stack: ['throwable, 'throwable-shadow, 'invocation-obj]
      invokeStatic(GENERATOR_TYPE, ON_THROW);
      // Stack: ['throwable]
      throwException();
      // Stack: []
    }
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Allocates the local on first use. Passing true asserts that allocation already happened, as at
   * exits and in the handler.
   */
  private int getInvocationLocal(boolean assertAllocated) {
    assert invocationLocal >= 0 || !assertAllocated
      : "Local variable to store the Invocation must have been created earlier";
    if (invocationLocal < 0) {
      this.invocationLocal = newLocal(INVOCATION_TYPE);
    }
    return invocationLocal;
  }

  /**
   * Only the exact no-argument signature returning Object counts.
   */
  static boolean isReadResolve(String methodName, String methodDesc) {
    if (methodName.equals("readResolve") && methodDesc.equals("()Ljava/lang/Object;")) {
      return true;
    } else {
      return false;
    }
  }

  /*
   * Report 'this' together with the given shadow kind as an object that was
   * constructed without running its constructor.
   */
  static void emitConstructionHook(GeneratorAdapter method, ShadowKind superTypeState) {
    method.loadThis();
    // The ShadowKind constant is loaded by its enum name. The stack [this, kind] matches
    // onNoInitObjectConstruction(Object, ShadowKind).
    method.getStatic(SHADOW_KIND_TYPE, superTypeState.name(), SHADOW_KIND_TYPE);
    method.invokeStatic(GENERATOR_TYPE, ON_NO_INIT_CONSTRUCTION_SHADOW_KIND);
  }

  @Override
  public final String toString() {
    final GrowableCharBuffer sb = new GrowableCharBuffer();
    sb.append("MethodVisitor: method='");
    sb.append(methodName);
    sb.append(methodDesc);
    // Flags print as 1 or 0; a local of -1 was never allocated.
    sb.append("', static/ctor/clinit=");
    sb.append(isStatic ? 1 : 0);
    sb.append("/");
    sb.append(isConstructor ? 1 : 0);
    sb.append("/");
    sb.append(isClassInitializer ? 1 : 0);
    sb.append(", serial/superjlo/callsuper=");
    sb.append(this.isSerialReadResolve ? 1 : 0);
    sb.append("/");
    sb.append(this.superIsObject ? 1 : 0);
    sb.append("/");
    sb.append(this.callsSuperConstructor ? 1 : 0);
    sb.append(", enterexit=");
    sb.append(this.doEnterExit ? 1 : 0);
    sb.append(", invocation/shadow=");
    sb.append(this.invocationLocal);
    sb.append("/");
    sb.append(this.shadowLocal);
    return sb.toString();
  }
}
