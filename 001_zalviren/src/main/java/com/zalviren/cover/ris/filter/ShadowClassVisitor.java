/*
 * Rewrites a class as ASM streams it to the next visitor, choosing what to add from the ShadowKind
 * flags. visit records the superclass, class file version and Objenesis interface, and may append
 * the shadow owner interface. visitMethod drops any existing shadow getters, buffers the first
 * static initializer, and wraps every other method in MethodShadowVisitor. visitField registers
 * eligible fields with AgentRuntime and passes them on unchanged. visitEnd adds the shadow field,
 * the two getters and, for serializable classes, a private readResolve hook, then replays the
 * buffered static initializer through this visitor so it is wrapped like the other methods.
 */
package com.zalviren.cover.ris.filter;

import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.TracedMember;
import com.zalviren.cover.ris.runtime.classfile.Accessibility;
import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.io.ObjectStreamException;

import javax.annotation.Nullable;

public final class ShadowClassVisitor extends ClassVisitor {
    final ShadowTransformer context;
    final ClassKey classInfo;
    final Accessibility config;
    final ShadowKind shadowKind;
    /**
     * Holds the first static initializer from visitMethod until visitEnd. Once it is set, any
     * later <clinit>, including the replay in visitEnd, goes straight to the wrapping path.
     */
    @Nullable
    private MethodNode clinitNode;
    public final boolean isSpecialClass;
    final boolean implementsSerializable;
    /**
     * Each flag compares the internal name against one exact class, so subclasses of those classes
     * get false.
     */
    final boolean isLambdaMetafactory;
    final boolean isJavaLangClass;
    final boolean isReflectField;
    final boolean isSystem;
    final boolean isModules;
    final boolean isApplicationContext;
    final boolean isPropertyCondition;
    final boolean isPlaceholdersResolver;
    final boolean isPropertyResolver;
    /**
     * Not final, because it is only known once visit sees the interface list.
     */
    boolean isObjenesisInstantiator;

    /**
     * Set when visitMethod sees a readResolve method; when it is true, visitEnd generates no hook.
     */
    private boolean declaresReadResolve;
    private String superName;

    /**
     * Major class file version, e.g. 52 for Java 8; it stays zero until visit runs.
     */
    public int majorVersion;

    public ShadowClassVisitor(ShadowTransformer context,
                              ClassVisitor cv,
                              ClassKey classInfo,
                              Accessibility config,
                              ShadowKind shadowKind) {
        super(Opcodes.ASM9, cv);
        this.context = context;
        this.classInfo = classInfo;
        this.config = config;
        this.shadowKind = shadowKind;
        this.clinitNode = null;
        this.isSpecialClass = ShadowTransformer.isAgentClass(classInfo.name);
        this.declaresReadResolve = false;
        // Must run after context and classInfo are assigned, because it reads both.
        this.implementsSerializable = computeSerializable();
        this.isLambdaMetafactory = classInfo.name.equals("java/lang/invoke/InnerClassLambdaMetafactory");
        this.isJavaLangClass = classInfo.name.equals("java/lang/Class");
        this.isReflectField = classInfo.name.equals("java/lang/reflect/Field");
        this.isSystem = classInfo.name.equals("java/lang/System");
        this.isModules = classInfo.name.equals("jdk/internal/module/Modules");
        this.isApplicationContext = classInfo.name.equals("org/springframework/context/support/AbstractApplicationContext");
        this.isPropertyCondition = classInfo.name.equals("org/springframework/boot/autoconfigure/condition/OnPropertyCondition");
        this.isPlaceholdersResolver = classInfo.name.equals("org/springframework/boot/context/config/ConfigDataEnvironmentContributorPlaceholdersResolver");
        this.isPropertyResolver = classInfo.name.equals("org/springframework/core/env/PropertySourcesPropertyResolver");
    }

    /**
     * Asks the class hierarchy source whether the class is assignable to Serializable. Any
     * failure, such as an unresolvable supertype, is logged and treated as not serializable, so
     * visitEnd then adds no readResolve hook.
     */
    private boolean computeSerializable() {
        try {
            return context.classInfoSource.isAssignable(classInfo, ClassKey.serializableKey);
        } catch (Exception e) {
            Logger2.warn("transformer: guessing that '%s' does not implement Serializable, because: %s", classInfo, e);
            return false;
        }
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        assert (this.classInfo.name.equals(name)) : String.format("Expected clazz to be %s " +
                "but got %s", name, this.classInfo.name);
        this.isObjenesisInstantiator = hasObjenesisInterface(interfaces);
        this.superName = superName;
        // The low 16 bits of the version word hold the major version and the high 16 bits the
        // minor, so 0x00000034 gives 52.
        this.majorVersion = version & 0xFFFF;
        // The shadow owner interface goes after the existing ones, which keep their order;
        // ["java/io/Serializable"] becomes ["java/io/Serializable", shadow owner].
        if (this.shadowKind.implementsShadowed) {
            String[] newInterfaces = new String[interfaces.length + 1];
            System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
            newInterfaces[interfaces.length] = MethodShadowVisitor.SHADOW_OWNER_TYPE.getInternalName();
            interfaces = newInterfaces;
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(int access,
                                           String name,
                                           String descriptor,
                                           String signature,
                                           String[] exceptions) {
        // remove any existing declaration of the use/storage shadow getter methods.
        if ("$__getUseShadow".equals(name) || "$__getStorageShadow".equals(name)) {
            // Returning null drops the existing method. When the kind defines new methods,
            // visitEnd emits fresh getters in its place.
            String what = this.shadowKind.definesNewMethod ? "replacing" : "removing";
            Logger2.warn("%s existing declaration of method '%s' in class '%s'", what, name, ValueFormatter.toBinaryName(this.classInfo.name));
            return null;
        }

        // Only recorded here; the method itself still goes through the normal wrapping below.
        if (MethodShadowVisitor.isReadResolve(name, descriptor)) {
            this.declaresReadResolve = true;
        }

        // the first static initializer is buffered and replayed in visitEnd()
        MethodVisitor mv = null;
        // Only the first <clinit> is buffered. During the replay in visitEnd, clinitNode is
        // already set, so the buffered body reaches the wrapping chain below instead of being
        // buffered again.
        if ((access & Opcodes.ACC_STATIC) != 0 && name.equals("<clinit>")) {
            if (this.clinitNode == null) {
                mv = this.clinitNode = new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions);
            }
        }

        if (mv != null) {
            return mv;
        }
        
        mv = super.visitMethod(access, name, descriptor, signature, exceptions);

        // The chain from caller to output is JSRInlinerAdapter (old class files only),
        // MethodShadowVisitor, TryCatchBlockSorter, then the downstream visitor. The sorter
        // buffers the whole method and puts shorter, nested try-catch ranges first, because the
        // JVM takes the first matching handler in table order.
        final TryCatchBlockSorter filter = new TryCatchBlockSorter(mv, access, name, descriptor, signature, exceptions);
        mv = new MethodShadowVisitor(this, filter, access, name, descriptor);
        // Class files of version 50 (Java 6) or older may contain JSR/RET subroutines. The inliner
        // expands them, so MethodShadowVisitor only sees bytecode without subroutines.
        if (this.majorVersion <= Opcodes.V1_6) {
            mv = new JSRInlinerAdapter(mv, access, name, descriptor, signature, exceptions);
        }

        return mv;
    }

    @Override
    public final FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // The first matching reason wins: an inaccessible target configuration, then synthetic,
        // then final. With an accessible configuration, a static final field is ignored as
        // "final", while a plain static int field is registered with its static flag set.
        String why;
        if (!this.config.accessibleFromTarget) {
            why = this.config.description;
        } else if (0 != (access & Opcodes.ACC_SYNTHETIC)) {
            why = "synthetic";
        } else if (0 != (access & Opcodes.ACC_FINAL)) {
            why = "final";
        } else {
            why = null;
        }

        if (why == null) {
            TracedMember m = AgentRuntime.registerMethod(this.classInfo.name, name, descriptor, 0 != (access & Opcodes.ACC_STATIC));
            Logger2.trace("transformer: field : '%s:%s': idx %x", name, descriptor, m.member.id);
        } else {
            Logger2.trace("transformer: field : '%s:%s': ignored: %s", name, descriptor, why);
        }

        // Every field, registered or ignored, is forwarded unchanged.
        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public final void visitEnd() {
        // the synthetic transient field holding the shadow of this instance.
        if (this.shadowKind.definesShadowField) {
            // Declared directly on super and not through visitField, so the added field is never
            // registered.
            super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "$__coverShadow",
                    MethodShadowVisitor.SHADOW_TYPE.getDescriptor(), null, null);
        }

        // the usage and storage shadow accessor methods.
        if (this.shadowKind.definesNewMethod) {
            // public synthetic $__getUseShadow()
            GeneratorAdapter initializer = new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                    MethodShadowVisitor.GET_USAGE_SHADOW_METHOD, null, null, this.cv);
            initializer.visitCode();
            switch (this.shadowKind) {
                case NONE: {
                    // boxed types return this, other classes a new NonShadow each time
                    if (ShadowTransformer.isBoxedType(ValueFormatter.toBinaryName(this.classInfo.name))) {
                        initializer.loadThis();
                    } else {
                        initializer.newInstance(MethodShadowVisitor.NON_SHADOW_TYPE);
                        initializer.dup();
                        initializer.loadThis();
                        initializer.invokeConstructor(
                                MethodShadowVisitor.NON_SHADOW_TYPE, MethodShadowVisitor.NON_SHADOW_CONSTRUCTOR);
                    }
                    break;
                }
                // These kinds declare the shadow field, and the getter returns its current value.
                case SUPER_RETRANSFORMED:
                case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
                case SUPER_NOSHADOW: {
                    initializer.loadThis();
                    initializer.getField(Type.getObjectType(this.classInfo.name), "$__coverShadow", MethodShadowVisitor.SHADOW_TYPE);
                    break;
                }
                // these kinds do not declare new methods
                case PRISTINE:
                case RETRANSFORMED_INTERFACE:
                case RETRANSFORMED_CLASS:
                case INTERFACE:
                case INHERITS_IMPLEMENTS_RETRANSFORMED:
                case INHERITS:
                    assert !this.shadowKind.definesNewMethod : "This kind should not define the shadow method";
                default:
                    throw new AssertionError("Unhandled case");
            }
            initializer.returnValue();
            initializer.endMethod();

            // $__getStorageShadow()
            initializer = new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                    MethodShadowVisitor.GET_STORAGE_SHADOW_METHOD, null, null, this.cv);
            initializer.visitCode();
            // Classes that declare the field return it; the others return the shared static field
            // of the shadow type.
            if (this.shadowKind.definesShadowField) {
                initializer.loadThis();
                initializer.getField(Type.getObjectType(this.classInfo.name), "$__coverShadow", MethodShadowVisitor.SHADOW_TYPE);
            } else {
                initializer.getStatic(MethodShadowVisitor.SHADOW_TYPE, MethodShadowVisitor.DUMMY_FIELD_NAME, MethodShadowVisitor.SHADOW_TYPE);
            }
            initializer.returnValue();
            initializer.endMethod();
        }

        // whether a readResolve hook is generated for this serializable class
        final boolean addReadResolveHook;
        // No hook is added for non-serializable classes or for classes that already declare
        // readResolve. Otherwise the kind decides: a serializable INHERITS class gets one, while
        // NONE, PRISTINE, the interface kinds and RETRANSFORMED_CLASS do not.
        if (!this.implementsSerializable || this.declaresReadResolve) {
            addReadResolveHook = false;
        } else {
            switch (this.shadowKind) {
                case NONE:
                case PRISTINE:
                case RETRANSFORMED_INTERFACE:
                case INTERFACE:
                    addReadResolveHook = false;
                    break;
                case SUPER_RETRANSFORMED:
                case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
                case SUPER_NOSHADOW:
                case INHERITS_IMPLEMENTS_RETRANSFORMED:
                case INHERITS:
                    addReadResolveHook = true;
                    break;
                case RETRANSFORMED_CLASS:
                    addReadResolveHook = false;
                    break;

                default:
                    throw new AssertionError("Unhandled shadow kind: " + this.shadowKind);
            }
        }

        if (addReadResolveHook) {
            // private hook declared to throw ObjectStreamException
            final Type[] throwsTypes = {Type.getType(ObjectStreamException.class)};
            // Passing this instead of cv sends the hook through this visitor's visitMethod, so
            // MethodShadowVisitor wraps it like a declared method. The hook runs the construction
            // hook for the kind and then returns this, so deserialization yields the same object.
            final GeneratorAdapter generator = new GeneratorAdapter(
                    Opcodes.ACC_PRIVATE,
                    MethodShadowVisitor.READ_RESOLVE,
                    null,
                    throwsTypes,
                    this
            );

            MethodShadowVisitor.emitConstructionHook(generator, this.shadowKind);

            generator.loadThis();
            generator.returnValue();
            generator.endMethod();
        }

        // Replayed after all added members and through this visitor, so it is wrapped like the
        // other methods.
        if (this.clinitNode != null) {
            this.clinitNode.accept(this);
        }

        // Must come last, because nothing can be visited on the class after its end.
        super.visitEnd();
    }

    /**
     * Matches on the end of the internal name, so "org/objenesis/instantiator/ObjectInstantiator"
     * counts, and so does the same path under any other leading package prefix.
     */
    private static boolean hasObjenesisInterface(final String[] interfaces) {
        for (String iface : interfaces) {
            if (iface.endsWith("/objenesis/instantiator/ObjectInstantiator")) {
                return true;
            }
        }
        return false;
    }

    /**
     * superName is set in visit. Before that it is null and this returns false; it also returns
     * false for java/lang/Object itself, whose superName is null.
     */
    public final boolean hasObjectSuper() {
        return "java/lang/Object".equals(this.superName);
    }
}
