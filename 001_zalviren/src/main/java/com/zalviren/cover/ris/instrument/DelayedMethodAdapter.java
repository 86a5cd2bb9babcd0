/*
 * Places a DelayedCallVisitor beneath an AdviceAdapter so that, on method entry, a held call is
 * reported to the subclass and then written after whatever the subclass emits. For constructors,
 * AdviceAdapter calls onMethodEnter just after the superclass or this constructor call is visited,
 * so that call is the one held.
 */
package com.zalviren.cover.ris.instrument;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.AdviceAdapter;

/**
 * {@link AdviceAdapter} that allows delaying method calls
 */
public abstract class DelayedMethodAdapter extends AdviceAdapter {
  protected boolean entered = false;
  private DelayedCallVisitor delayedVisitor;

  // The api argument is not used; ASM9 is always requested.
  protected DelayedMethodAdapter(
      int api, MethodVisitor mv, int access, String name,
      String desc) {
    super(Opcodes.ASM9, new DelayedCallVisitor(Opcodes.ASM9, mv), access, name, desc);
    // super.mv is the DelayedCallVisitor built in the argument list above, so this cast cannot
    // fail.
    this.delayedVisitor = (DelayedCallVisitor) super.mv;
  }

  @Override
  protected void onMethodEnter() {
    if (this.delayedVisitor.hasPendingCall()) {
      onDelayedCall(this.delayedVisitor.takePendingCall().owner);
      // The subclass sees the owner before the call is written, so code it emits in onDelayedCall
      // precedes the call.
      this.delayedVisitor.emitDelayed();
    }
    // Set before onMethodReady, so the flag is already true while that hook runs.
    this.entered = true;
    onMethodReady();
  }

  protected abstract void onDelayedCall(String calledMethodOwner);

  protected abstract void onMethodReady();
}
