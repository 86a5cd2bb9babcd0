package com.zalviren.cover.driver.service;

import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.commons.files.FileBackup;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.events.callback.TestWriteAction;
import com.zalviren.cover.output.TestWriter;
import com.zalviren.cover.testrun.TestRunner;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.combiner.code.TestCode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultTestWriter implements TestWriteAction {

    private TestWriter fileWriter;
    private TestRunner testRunner;
    /** the module the tests are written for, which the plug-in finds the test file in */
    private ModuleLocation module;

    /**
     * Example: "a,,b" gives [a, b], and "" gives []. Blanks are not trimmed, so "a, b" gives ["a",
     * " b"].
     */
    public static List<String> splitCommaList(String inputList) {
        String[] arrayList = inputList.split(",");
        return Arrays.stream(arrayList).collect(Collectors.toList()).stream().filter(xx -> !xx.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Example: [a, b] gives "\"a\", \"b\"". An empty list gives "".
     */
    public static String quoteJoin(List<String> additionalTestRunners) {
        return additionalTestRunners.stream().map( x -> '"' + x + '"').collect(Collectors.joining(", "));
    }

    @SuppressWarnings("unused")
    private DefaultTestWriter() {

    }

    public DefaultTestWriter(TestWriter fileWriter, TestRunner testRunner, ModuleLocation module) {
        this.fileWriter = fileWriter;
        this.testRunner = testRunner;
        this.module = module;
    }

    @Override
    public void write(Set<Path> writtenPaths,
                      TestSandbox sandbox,
                      FileBackups fileBackups,
                      ClassUnderTest cut,
                      TestGenerationListener listener,
                      Path testUnit,
                      TestCode testCode,
                      String testFQN) {
        // register returns false for a path already registered, meaning an earlier call in this
        // run wrote it. The writer is told this.
        boolean wasAlreadyGenerated = !fileBackups.register(testUnit);
        // This snapshot is taken per call, so a restore returns the file to its state just before
        // this write, not the run-wide backup.
        FileBackup fileBackup = FileBackup.create(testUnit);
        try {
            fileWriter.write(writtenPaths, testCode, testUnit, wasAlreadyGenerated);
            // The combined test class goes to the listeners before it is run: the plug-in's
            // listener inserts it into the test file (its settings leave the file to it, NOOP),
            // so the run and the backup above cover what it inserted.
            listener.onAnalysisResult(
                new AnalyzerResult(testFQN, cut, module, testCode, Optional.empty(), true));
            testRunner.run(cut, testFQN, testUnit, sandbox);
            listener.onTestsWritten(cut, testUnit);
            // The path is added only after the run and the event succeed, so a failed write leaves
            // writtenPaths unchanged.
            writtenPaths.add(testUnit);
        } catch (final Throwable ex) {
            // put the test file back to its state before writing
            fileBackup.restore(testUnit);
            // The same throwable is rethrown after the restore, Errors included, so the caller
            // still sees the failure.
            throw ex;
        }
    }
}
