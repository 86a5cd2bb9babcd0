/*
 * Finds or creates the Java file, under a module's test source root, that should receive generated
 * tests. The constructor does all the work: it finds the module from the analysis's reflection
 * data, ensures a test source root, creates the package directory path, then looks up the class's
 * file in a read action and creates it in a command if it is absent. Any failure leaves targetFile
 * empty and records a message, which notifyError later shows together with the tested members.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.ClassUtil;
import com.intellij.util.IncorrectOperationException;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestFileLocator {

  private static final Logger logger = LogConfig.getLoggerFor(TestFileLocator.class);

  private final AnalyzerResult analysisResult;
  private final Project project;
  /**
   * Holds the latest failure text; a file-creation failure overwrites any earlier value.
   */
  private Optional<String> errorMessage;
  public final Optional<PsiFile> targetFile;

  public TestFileLocator(final AnalyzerResult analysisResult, final Project project) {
    this.analysisResult = analysisResult;
    this.project = project;
    this.errorMessage = Optional.empty();

    final TestDirectoryLocator locator = new TestDirectoryLocator(this.project);
    // Empty when no module matches the reflection data or no test source root can be ensured.
    final Optional<PsiDirectory> testsRoot =
        new ProjectModuleLocator()
            .findModule(analysisResult.getReflectionData())
            .map(locator::ensureTestSourceRoot);
    if (!testsRoot.isPresent()) {
      this.errorMessage =
          Optional.of(
              MessageFormat.format(
                  Messages2.TEST_ROOT_NOT_FOUND, analysisResult.getReflectionData().moduleName));
    }
    final PsiDirectory dir;
    if (!testsRoot.isPresent()) {
      dir = null;
    } else {
      // The package comes from the source text; an empty package uses the root itself, otherwise
      // dots become slashes, so com.a.b becomes com/a/b.
      final String packageName = ClassUtil.extractPackageName(analysisResult.getSourceText());
      dir =
          packageName.isEmpty()
              ? testsRoot.get()
              : new TestDirectoryLocator(this.project)
                  .createDirectoryPath(testsRoot.get(), packageName.replace('.', '/'));
    }

    PsiFile targetFile = null;
    if (dir == null) {
      targetFile = null;
    } else {
      final String className = ClassUtil.extractClassName(analysisResult.getSourceText());
      // The file is named after the class in the source text, for example Foo becomes Foo.java.
      final String requestedFileName = className + ".java";
      final ProjectRunner runner = new ProjectRunner(this.project);
      // The lookup runs in a read action; creation is only attempted when nothing was found.
      targetFile = runner.readAction((Computable<PsiFile>) () -> dir.findFile(requestedFileName));
      if (targetFile == null) {
        targetFile = createTestFile(dir, requestedFileName);
      }
    }
    this.targetFile = Optional.ofNullable(targetFile);
  }

  @Nullable
  private PsiFile createTestFile(final PsiDirectory dir, final String fileName) {
    final ProjectRunner runner = new ProjectRunner(this.project);
    try {
      // Creation runs as a command; an IncorrectOperationException is logged, recorded as the
      // error message and turned into a null result.
      return runner.computeInCommand(() -> dir.createFile(fileName));
    } catch (final IncorrectOperationException ex) {
      final String msg = MessageFormat.format(Messages2.CANNOT_CREATE_TEST_FILE, fileName);
      this.errorMessage = Optional.of(msg);
      logger.error(msg, ex);
      return null;
    }
  }

  /**
   * Shows nothing when no error was recorded; otherwise the message lists the tested members'
   * display strings joined by commas.
   */
  public final void notifyError() {
    final ErrorNotifier notifier = new ErrorNotifier(this.project);
    final Optional<String> errorMessage =
        this.errorMessage.map(
            m ->
                MessageFormat.format(
                        Messages2.TEST_FILE_NOT_AVAILABLE,
                        m,
                        this.analysisResult.getCombinerStats().getMembers().stream().map(Member::toDisplayString).collect(Collectors.joining(", "))));

    errorMessage.ifPresent((String m) -> notifier.reportError(Messages2.TEST_FILE_NOT_AVAILABLE_TITLE, m));
  }
}
