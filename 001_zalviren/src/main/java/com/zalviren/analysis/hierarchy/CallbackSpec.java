/*
 * Decides whether a method is invoked only through framework wiring, by an annotation or by one of
 * three lifecycle interfaces, and holds a callback pattern with its subclass flag and scope type.
 */
package com.zalviren.analysis.hierarchy;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

public class CallbackSpec {

  /**
   * Inspects method to see if it is a Framework callback
   * The methods in the framework are called because of some framework
   * configuration, rather than directly invoking the class type.
   */
  public static boolean isFrameworkCallback(MethodNode target, ClassNode cn) {
    // Compares dotted names: descriptor Lcom/x/Anno; becomes com.x.Anno before matching the
    // init-binder type from ScanStrategy; no visible annotations gives false.
    boolean springFrameWorkCallback = target.visibleAnnotations != null
            && target.visibleAnnotations
            .stream()
            .anyMatch(anno -> Type.getType(anno.desc).getClassName()
                    .equals(
                            ScanStrategy.INSTANCE.getInitBinder().getQualifiedClassName()));

    // interfaces holds slash-separated internal names of the interfaces cn declares itself, so one
    // inherited through a superclass does not match; name and descriptor must both match exactly.
    boolean isSpringAfterProp = cn.interfaces.contains("org/springframework/beans/factory/InitializingBean")
            && "afterPropertiesSet".equals(target.name)
            && "()V".equals(target.desc);

    boolean isSpringSetApp = cn.interfaces.contains("org/springframework/context/ApplicationContextAware")
            && "setApplicationContext".equals(target.name)
            && "(Lorg/springframework/context/ApplicationContext;)V".equals(target.desc);

    boolean isSpringDestroy = cn.interfaces.contains("org/springframework/beans/factory/DisposableBean")
            && "destroy".equals(target.name)
            && "()V".equals(target.desc);

    return springFrameWorkCallback || isSpringAfterProp || isSpringSetApp || isSpringDestroy;
  }

  public final String pattern;
  public final boolean includeSubclasses;
  public final TypeDescriptor2 scope;

  public CallbackSpec(
      String pattern, boolean includeSubclasses, TypeDescriptor2 scope) {
    // scope is stored as given, null included.
    this.pattern = pattern == null ? "*" : pattern;
    this.includeSubclasses = includeSubclasses;
    this.scope = scope;
  }
}
