/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.CommonParameterFragments (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** Fragments that run configurations of programs share. */
public final class CommonParameterFragments {
  private CommonParameterFragments() {
  }

  /** The environment variables, written NAME=VALUE;NAME=VALUE. */
  public static <S extends CommonProgramRunConfigurationParameters> SettingsEditorFragment<S, JTextField> createEnvParameters() {
    return new SettingsEditorFragment<>("environmentVariables", "Environment variables", null, new JTextField(), 20,
        (s, c) -> {
          StringBuilder b = new StringBuilder();
          s.getEnvs().forEach((k, v) -> b.append(b.length() == 0 ? "" : ";").append(k).append('=').append(v));
          c.setText(b.toString());
        },
        (s, c) -> {
          Map<String, String> envs = new LinkedHashMap<>();
          for (String kv : c.getText().split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
              envs.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
          }
          s.setEnvs(envs);
        },
        s -> !s.getEnvs().isEmpty());
  }

  public static void setMonospaced(JComponent field) {
    field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, field.getFont() == null ? 12 : field.getFont().getSize()));
  }
}
