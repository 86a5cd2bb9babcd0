/*
 * Checks the settings the user passed in and stores each as a fact, either a value or an error:
 * the class and method name templates, the testing framework specification, the test output
 * directory and the existing-file behavior. Each setting is handled on its own, so one bad
 * template doesn't stop the others from being stored. The output directory is resolved against the
 * working directory fact and created when missing.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.files.FileDiagnostics;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.message.detector.TestingOutputDirectoryDetectorMessage;
import com.zalviren.cover.message.environment.TestFrameworkUnknownMessage;
import com.zalviren.cover.message.environment.TestOutputDirectoryCreationMessage;
import com.zalviren.translator.NameTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class UserSuppliedFactsDetector extends FactDetector {
  private final String className;
  private final String methodName;

  /**
   * Empty when the user gave no framework; the fact then gets a not-user-supplied error instead of
   * a value.
   */
  private final Optional<String> frameworkSpecification;
  /**
   * As the user gave it, possibly relative; detect resolves it against the working directory.
   */
  private final Path outputDirectory;
  private final ExistingFileBehavior existingFileBehavior;

  public UserSuppliedFactsDetector(
      String className,
      String methodName,
      Optional<String> frameworkSpecification,
      Path outputDirectory,
      ExistingFileBehavior existingFileBehavior) {
    // The working directory is required because detect reads it with get() to resolve the output
    // directory.
    super(
        builder()
            .requires(CommonsFacts.SPECIFIED_WORKING_DIRECTORY)
            .provides(
                CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE,
                CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR,
                CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE,
                ConfigKeys.SPECIFIED_TESTING_FRAMEWORK,
                CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY));
    this.className = className;
    this.methodName = methodName;
    this.frameworkSpecification = frameworkSpecification;
    this.outputDirectory = outputDirectory;
    this.existingFileBehavior = existingFileBehavior;
  }

  @Override
  public final void detect(final FactStore ruleStorage, final ProgressListener listener) {
    try {
      // Parsing only validates: the raw template string is what gets stored, and a BaseException
      // from parsing becomes the fact's error.
      NameTemplate.parse(className, NameTemplate.TemplateType.ClassName);
      CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.setValue(ruleStorage, className);
    } catch (BaseException e) {
      CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.setError(ruleStorage, e);
    }

    try {
      NameTemplate.parse(methodName, NameTemplate.TemplateType.MethodName);
      CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.setValue(ruleStorage, methodName);
    } catch (BaseException e) {
      CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.setError(ruleStorage, e);
    }

    // Parse Testing Framework
    if (!frameworkSpecification.isPresent()) {
      ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.setError(
          ruleStorage, new BaseException(new FactNotUserSuppliedMessage()));
    } else {
      // Empty when the text cannot be parsed at all.
      Optional<Set<JUnitVersion>> frameworks =
          JUnitVersion.parseUserSpecification(frameworkSpecification.get());
      // An error unless at least one parsed version is supported; if one is, the whole parsed set
      // is stored, unsupported entries included, and the progress message joins their names with '
      // or '.
      if (!frameworks.isPresent()
          || frameworks.get().stream().noneMatch(JUnitVersion::isSupported)) {
        ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.setError(
            ruleStorage,
            new BaseException(
                new TestFrameworkUnknownMessage(frameworkSpecification.get())));
      } else {
        ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.setValue(ruleStorage, frameworks.get());
        listener.onProgressEnd(
            ConfigKeys.SPECIFIED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(
                false,
                frameworks
                    .get()
                    .stream()
                    .map(JUnitVersion::toString)
                    .collect(Collectors.joining(" or "))));
      }
    }

    // Check if the user sets up the output directory for automated tests
    Path outputDirectory =
        FileDiagnostics.resolvePath(
            CommonsFacts.SPECIFIED_WORKING_DIRECTORY.getValue(ruleStorage).get(),
            this.outputDirectory);
    // Only a missing path is created, along with its parents; an existing path is stored as it is.
    if (!Files.exists(outputDirectory)) {
      try {
        Files.createDirectories(outputDirectory);
      } catch (IOException e) {
        CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY.setError(
            ruleStorage, new BaseException(new TestOutputDirectoryCreationMessage(
                    outputDirectory, e)));
        // The existing-file behavior is stored even when the directory cannot be created, so that
        // fact gets a value on both paths.
        CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.setValue(ruleStorage, existingFileBehavior);
        return;
      }
    }
    CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY.setValue(ruleStorage, outputDirectory);
    listener.onProgressEnd(
        CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY,
        new TestingOutputDirectoryDetectorMessage(outputDirectory));
    CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.setValue(ruleStorage, existingFileBehavior);
  }
}
