package com.zalviren.cover.instrumentation.upgradeTo16;

import com.zalviren.cover.instrumentation.common.UserCodeInstrumentationStep;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;

/**
 * A class instrumentation step that upgrades classes older than Java 6 to the
 * Java 6 bytecode level, using {@link UpgradeToJava16ClassVisitor}.
 */
public class UpgradeToJava16Step extends UserCodeInstrumentationStep {

    /**
     * Stateless shared instance; a new visitor is made per class because it holds per-class state.
     */
    public static final UpgradeToJava16Step INSTANCE =
            new UpgradeToJava16Step();

    @Override
    public ClassVisitor makeTransformer(
            final ClassVisitor cv,
            final ClassLoader classLoader
    ) {
        // Upgraded classes are replayed to later visitors with expanded frames.
        return new UpgradeToJava16ClassVisitor(cv, classLoader,
                ClassReader.EXPAND_FRAMES);
    }
}
