/*
 * Chooses a module's compliance level from the bytecode target level in the IDE compiler
 * configuration, read inside a read action. A level that parses and is supported is stored as it
 * is. Otherwise the default level is stored. Each of the three cases passes the raw target text
 * and a different pair of flags to the progress message, which is sent through onProgressStart.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.message.detector.ComplianceLevelSelectedMessage;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.compiler.CompilerConfiguration;
import com.intellij.openapi.module.Module;

import java.util.Optional;

/** Detect the compliance level to be used for running Cover. */
public final class ComplianceLevelDetector extends FactDetector {
  /**
   * Supplies both the project, for the compiler configuration lookup, and the module whose target
   * level is read.
   */
  private final Module module;

  private final ProjectRunner readRunner;

  /**
   * Creates a compliance level detector for the given <code>module</code>.
   *
   * @param module the module
   * @param readRunner the project runner used to run certain actions.
   */
  public ComplianceLevelDetector(Module module, ProjectRunner readRunner) {
    super(builder().provides(CommonsFacts.SELECTED_COMPLIANCE_LEVEL));
    this.module = module;
    this.readRunner = readRunner;
  }

  private String getBytecodeTargetLevel() {
    return CompilerConfiguration.getInstance(module.getProject()).getBytecodeTargetLevel(module);
  }

  @Override
  protected final void detect(FactStore facts, ProgressListener listener) {
    // Runs as a read action, since the compiler configuration is IDE model state.
    String bytecodeTargetLevel = readRunner.readAction(this::getBytecodeTargetLevel);

    Optional<ComplianceLevel> complianceLevel =
        ComplianceLevel.parseJavaVersion(bytecodeTargetLevel);

    // Flags false,false: the level came straight from the module and is used as it is.
    if (complianceLevel.isPresent() && complianceLevel.get().isSupported()) {
      ComplianceLevel level = complianceLevel.get();

      CommonsFacts.SELECTED_COMPLIANCE_LEVEL.setValue(facts, level);
      listener.onProgressStart(
          CommonsFacts.SELECTED_COMPLIANCE_LEVEL,
          new ComplianceLevelSelectedMessage(level, bytecodeTargetLevel, false, false));
    } else {
      ComplianceLevel defaultComplianceLevel = ComplianceLevel.getDefault();

      // A level that parses but is unsupported falls back to the default with flags false,true;
      // text that does not parse at all gets true,true.
      if (complianceLevel.isPresent()) {

        CommonsFacts.SELECTED_COMPLIANCE_LEVEL.setValue(facts, defaultComplianceLevel);
        listener.onProgressStart(
            CommonsFacts.SELECTED_COMPLIANCE_LEVEL,
            new ComplianceLevelSelectedMessage(
                defaultComplianceLevel, bytecodeTargetLevel, false, true));
      } else {
        CommonsFacts.SELECTED_COMPLIANCE_LEVEL.setValue(facts, defaultComplianceLevel);

        listener.onProgressStart(
            CommonsFacts.SELECTED_COMPLIANCE_LEVEL,
            new ComplianceLevelSelectedMessage(
                defaultComplianceLevel, bytecodeTargetLevel, true, true));
      }
    }
  }
}
