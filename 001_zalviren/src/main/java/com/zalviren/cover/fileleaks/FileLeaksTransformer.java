/*
 * A class visitor that chooses a file-tracking method visitor for each method by its MemberKey of
 * owner, name and descriptor. Methods found in none of the three tables pass through untouched.
 * runtimeOwner is the slash-separated name of FileLeaksRuntime and is the target of every injected
 * call.
 */
package com.zalviren.cover.fileleaks;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.commons.reflect.MemberKey;
import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

public final class FileLeaksTransformer extends MethodTransformingVisitor {
  public static final String runtimeOwner;

  static {
    // Runs once at class initialization, before runtimeOwner is set. Replacing dots with slashes
    // gives the internal name form that ASM expects.
    FileLeaksRuntime.ensureLoaded();
    runtimeOwner = FileLeaksRuntime.class.getName().replace('.', '/');
  }
  
  public FileLeaksTransformer(final ClassVisitor classVisitor) {
    super(classVisitor);
  }

  @Override
  protected final MethodVisitor createMethodVisitor(
      final int access,
      final String owner,
      final String name,
      final String descriptor,
      final String signature,
      final String[] exceptions,
      final MethodVisitor methodVisitor) {
    MethodVisitor replacement = null;
    MemberKey memberKey = new MemberKey(owner, name, descriptor);
    // Checks run in the order open, resource, close, so a key present in several tables gets the
    // first match.
    if (FileOpenVisitor.openMethods.containsKey(memberKey)) {
      replacement = new FileOpenVisitor(methodVisitor);
    } else if (FileResourceVisitor.resourceMethods.containsKey(memberKey)) {
      replacement = new FileResourceVisitor(methodVisitor);
    } else if (FileCloseVisitor.closeMethods.containsKey(memberKey)) {
      replacement = new FileCloseVisitor(methodVisitor);
    }
    if (replacement == null) {
      return methodVisitor;
    }
    return replacement;
  }
}
