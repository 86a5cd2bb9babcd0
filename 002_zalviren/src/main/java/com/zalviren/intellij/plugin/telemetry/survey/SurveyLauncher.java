package com.zalviren.intellij.plugin.telemetry.survey;

import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import java.awt.GridLayout;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a survey as a dialog; on OK the answers are submitted, on cancel the survey is recorded as
 * cancelled. Either way the callback runs when the dialog closes.
 */
public final class SurveyLauncher {

  private SurveyLauncher() {
  }

  public static void launch(final Project project, final Survey survey, final TelemetryService telemetry,
      final Runnable onClose) {
    final SurveyDialog dialog = new SurveyDialog(project, survey, telemetry, onClose);
    dialog.show();
  }

  /** The survey's questions, a text field each, and whether to share the user's contact. */
  static final class SurveyDialog extends DialogWrapper {
    private final Survey survey;
    private final TelemetryService telemetry;
    private final Runnable onClose;
    private final JPanel panel = new JPanel();
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    private final JTextField contact = new JTextField();
    private final JCheckBox share = new JCheckBox("Share my contact");

    SurveyDialog(final Project project, final Survey survey, final TelemetryService telemetry,
        final Runnable onClose) {
      super(project);
      this.survey = survey;
      this.telemetry = telemetry;
      this.onClose = onClose;
      setTitle(survey.getSurveyName());
      final List<String> questions = survey.getQuestions();
      panel.setLayout(new GridLayout(0, 1));
      for (final String q : questions) {
        final JTextField field = new JTextField();
        panel.add(new JLabel(q));
        panel.add(field);
        fields.put(q, field);
      }
      panel.add(new JLabel("Contact (optional)"));
      panel.add(contact);
      panel.add(share);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return panel;
    }

    private SurveyResult result() {
      final Map<String, String> answers = new LinkedHashMap<>();
      fields.forEach((q, f) -> answers.put(q, f.getText()));
      return new SurveyResult(answers, contact.getText());
    }

    @Override
    protected void doOKAction() {
      telemetry.submitSurvey(survey.getTelemetryName(), result(), share.isSelected(), LocalDateTime.now());
      super.doOKAction();
      onClose.run();
    }

    @Override
    public void doCancelAction() {
      telemetry.cancelSurvey(survey.getTelemetryName(), result(), share.isSelected(), LocalDateTime.now());
      super.doCancelAction();
      onClose.run();
    }
  }
}
