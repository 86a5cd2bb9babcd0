/*
 * Applies a diff patch to an editor document, then commits, reformats and saves it. applyPatch
 * first edits the text through applyDeltas, commits so the PSI matches, reformats, commits again,
 * and parses the result as a Java compilation unit. Only a successful parse leads to saving; a
 * parse failure is reported to telemetry and the document is reloaded from disk, dropping the
 * unsaved edits. applyDeltas needs no instance and can patch any document, such as an empty
 * scratch one.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.CombinedJavaParsingMessage;
import com.zalviren.intellij.plugin.preferences.CoverPreferencesPanel.NameTemplateValidator;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;
import com.github.difflib.patch.PatchFailedException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Changes test code that is stored in Java source files.
 */
public class PatchApplier {

    private static final Marker marker = LogConfig.verboseMarker();
    private static final Logger logger = LogConfig.getLoggerFor(PatchApplier.class);
    /**
     * Used only for its reformat call on the patched file.
     */
    private final NameTemplateValidator reformatter;
    private final PsiDocumentManager documentManager;
    private final FileDocumentManager fileDocumentManager;

    public PatchApplier(final Project project) {
        this.reformatter = new NameTemplateValidator(project);
        this.documentManager = PsiDocumentManager.getInstance(project);
        this.fileDocumentManager = FileDocumentManager.getInstance();
    }

    public final void applyPatch(final Patch<String> testPatch, final Document document)
            throws PatchApplyException {
        PatchApplier.applyDeltas(testPatch, document);
        final PsiFile psiFile = this.documentManager.getPsiFile(document);
        // Commit before reformatting so the reformatter sees the patched text; a second commit
        // after it syncs the reformatted PSI back.
        this.documentManager.commitDocument(document);

        this.reformatter.reformat(psiFile);
        this.documentManager.commitDocument(document);
        this.documentManager.doPostponedOperationsAndUnblockDocument(document);
        try {
            final JavaParser javaParser = new JavaParser();
            // Parsing acts as a validity check: the save on the next line happens only if it
            // throws no BaseException.
            javaParser.parse(ASTParser.K_COMPILATION_UNIT, document.getText(), CompilationUnit.class);
            this.fileDocumentManager.saveDocument(document);
        } catch (final BaseException ex) {
            // For a parse failure, the patch text is attached to the message so the report shows
            // which test broke the file.
            if (BaseException.messageInstanceOf(ex, CombinedJavaParsingMessage.class)) {
                ((CombinedJavaParsingMessage) ex.getBaseMessage())
                        .withTestAtFault(testPatch.toString());
                logger.info(marker, ex.getMessage());
            }
            ApplicationManager
                    .getApplication()
                    .getService(TelemetryService.class)
                    .getErrorReporter()
                    .report(ex, null);
            this.fileDocumentManager.reloadFromDisk(document);
        }
    }

    static void applyDeltas(final Patch<String> testPatch, final Document document)
            throws PatchApplyException {
        final DocumentLineList sourceText = new DocumentLineList(document);
        final List<AbstractDelta<String>> deltas = testPatch.getDeltas();
        final ListIterator<AbstractDelta<String>> iterator = deltas.listIterator(deltas.size());
        while (iterator.hasPrevious()) {
            final AbstractDelta<String> change = iterator.previous();
            try {
                change.applyTo(sourceText);
            } catch (final PatchFailedException ex) {
                throw new PatchApplyException("Patch engine could not apply delta.", ex);
            }
        }
    }
}
