/*
 * Inserts generated test code into a source file inside a write command, then turns any failure
 * into an IDE notification. insertAndReport runs insertTestMethod through the project runner's
 * write command; insertTestMethod catches every exception into the failure field instead of
 * throwing, and insertAndReport reads that field once the call returns, so the field is the only
 * channel between the two. Before the insertion, a duplicate check using TestMethodFinder may stop
 * it with a CombinationException. The type of the recorded cause then selects no notification, a
 * warning with a specific message, or a generic error.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.combiner.patch.CombinerFailureException;
import com.zalviren.combiner.patch.InsertionNotSupportedException;
import com.zalviren.combiner.patch.MethodInsertFailedException;
import com.zalviren.combiner.code.TestCode;
import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.cover.events.HtmlLinks;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.InsertTestMessage;
import com.zalviren.intellij.plugin.core.MethodLookup;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.github.difflib.patch.Patch;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;

public class InsertTestReporter {
    private final AnalyzerResult analysis;
    private final Project project;
    private final PsiFile sourceFile;
    private final ProjectRunner runner;
    private final PsiDocumentManager documentManager;
    private final PatchApplier patchApplier;
    /**
     * Empty until insertTestMethod catches an exception; it carries that exception, wrapped with
     * the source file path, back to insertAndReport.
     */
    private Optional<BaseMessage> failure = Optional.empty();
    private final ExceptionFormatter exceptionFormatter = ExceptionFormatter.getInstance();
    private final LogAppenders logSink;
    private Logger logger = LogConfig.getLoggerFor(InsertTestReporter.class);


    public InsertTestReporter(
            final AnalyzerResult analysis,
            final Project project,
            final PsiFile sourceFile,
            final ProjectRunner runner,
            final PsiDocumentManager documentManager,
            final PatchApplier patchApplier,
            final LogAppenders logSink
    ) {
        this.analysis = analysis;
        this.project = project;
        this.sourceFile = sourceFile;
        this.runner = runner;
        this.documentManager = documentManager;
        this.patchApplier = patchApplier;
        this.logSink = logSink;
    }

    /**
     * The cause checks run in a fixed order and each match returns, so a CombinationException (a
     * duplicate test) produces no notification even though its cause has already been recorded on
     * the analysis result.
     */
    public final void insertAndReport(){
        this.runner.runWriteInCommand(this::insertTestMethod);
        this.failure.ifPresent(bm -> {
            final ErrorNotifier notifier = new ErrorNotifier(this.project);
            final Throwable cause = bm.getCause();
            // Only a non-null cause is stored on the analysis result; the message itself still
            // drives the notification below.
            if (cause != null) {
                this.analysis.setError(cause);
            }
            if (bm.hasCause(CombinationException.class)) {
                return; // duplicate test, already logged
            }
            if (bm.hasCause(MethodInsertFailedException.class)) {
                // The warning names the method and the detail carried by the insert failure, and
                // passes the whole message wrapped in a BaseException.
                final MethodInsertFailedException methodInsertFailed =
                    (MethodInsertFailedException) cause;
                final String message =
                    MessageFormat.format(
                        Messages2.METHOD_NOT_INSERTED,
                        HtmlLinks.methodLinks(this.analysis.getClassInfo()),
                        HtmlLinks.classLink(this.analysis.getSourceText()),
                        HtmlLinks.strongText(methodInsertFailed.getMethodName()),
                        HtmlLinks.classLink(this.analysis.getClassName()),
                        HtmlLinks.strongText(methodInsertFailed.getDetail()));
                notifier.reportWarning(
                    Messages2.TEST_NOT_INSERTED_TITLE, message, new BaseException(bm));
                return;
            }

            if (bm.hasCause(CombinerFailureException.class)) {
                // The support log path is given twice, once as a URI for the link target and once
                // as plain text for display.
                final String message =
                    MessageFormat.format(
                        Messages2.COMBINER_FAILED,
                        HtmlLinks.methodLinks(this.analysis.getClassInfo()),
                        HtmlLinks.classLink(this.analysis.getSourceText()),
                        this.logSink.supportLogPath().toUri().toString(),
                        this.logSink.supportLogPath().toString());
                notifier.reportWarning(Messages2.COMBINER_FAILED_TITLE, message, cause);
                return;
            }

            if (bm.hasCause(InsertionNotSupportedException.class)) {
                // Here the message gets the class and method links plus a fixed help page address.
                final String url = "https://docs.example/getting-started/intellij-plugin/";

                final String message =
                    MessageFormat.format(
                        Messages2.INSERTION_NOT_SUPPORTED,
                        HtmlLinks.methodLinks(this.analysis.getClassInfo()),
                        HtmlLinks.classLink(this.analysis.getSourceText()),
                        url);
                notifier.reportWarning(
                    Messages2.TEST_NOT_INSERTED_TITLE, message, new BaseException(bm));
                return;
            }

            // Any other cause becomes an error; the summary is HTML-escaped so formatted exception
            // text cannot be read as markup, while the detail is already produced as HTML.
            notifier.reportError(StringEscapeUtils
                .escapeHtml4(this.exceptionFormatter.formatMessage(bm)),this.exceptionFormatter.formatPluginDetailHtml(bm), cause);
        });
    }

    /**
     * Builds a patch from the current document text, looks for an equivalent test in the file, and
     * applies the patch only when none is found; every exception, including the duplicate signal,
     * ends in the failure field rather than leaving this method.
     */
    private void insertTestMethod(){
        final TestCode testTemplate = this.analysis.getCombinerStats();
        try {
            // If the PSI file has become invalid, the file is found again from its virtual file so
            // a current document is used.
            final Document testDocument =
                    this.sourceFile.isValid()
                            ? this.documentManager.getDocument(this.sourceFile)
                            : this.documentManager.getDocument(
                            PsiManager.getInstance(this.project).findFile(this.sourceFile.getVirtualFile()));
            // The patch is computed from the text as it is now, before the duplicate search, and
            // applied later to the same document.
            final Patch<String> testPatch = testTemplate.createPatch(testDocument.getText());
            this.analysis.setWarnings(testTemplate.getMembers().stream()
                    .map(Member::toMethodId).collect(Collectors.toList()));
            final TestMethodFinder testMethodFinder = new TestMethodFinder(this.runner);
            // Body equality is checked first; the weaker statement-based match is tried only when
            // no body match exists.
            final Optional<PsiMethod> implementedTest =
                testMethodFinder
                    .findDuplicateByBody(this.sourceFile, this.analysis.getCombinerStats())
                    .or(() -> testMethodFinder
                        .findDuplicateByStatements(this.sourceFile, this.analysis.getCombinerStats()));
            if (implementedTest.isPresent()) {
                final Optional reference =
                    MethodLookup.toReference(implementedTest.get());
                if (reference.isPresent()) {
                    this.logger.info(
                        "{} is already present in the existing sources", reference.get());
                } else {
                    try {
                        this.logger.info(
                            "{} is already present in the existing sources", implementedTest.get());
                    } catch (final PsiInvalidElementAccessException ex) {
                        this.logger.info("A method was already present in the existing sources");
                        this.logger.debug(
                            "Could not determine method name in duplication check", ex);
                    }
                }
                // Throwing stops the insertion; insertAndReport recognises this cause and shows no
                // notification.
                throw new CombinationException(reference);
            }
            // Pending PSI operations are flushed and the document unblocked so the patch can edit
            // its text directly.
            this.documentManager.doPostponedOperationsAndUnblockDocument(testDocument);
            this.patchApplier.applyPatch(testPatch, testDocument);
        } catch (final Exception ex) {
            this.failure =
                Optional.of(new InsertTestMessage(this.sourceFile.getVirtualFile().toNioPath(), ex));
        }
    }
}
