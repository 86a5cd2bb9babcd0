package com.zalviren.intellij.plugin.telemetry;

import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.zalviren.intellij.plugin.threading.ResultHolder;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.PsiJavaDirectoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public final class ActionSelectionCollector {
	private final DataManager dataManager;

	/**
	 * Constructs the collector.
	 *
	 * @param dataManager Util for getting Psi data
	 */
	public ActionSelectionCollector(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * Collects on the EDT through collectPsiElements, then maps every element to a telemetry
	 * target kind.
	 */
	public final PsiSelection collectSelection(AnActionEvent e) {
		return toSelection(collectPsiElements(e));
	}

	/**
	 * Collects the Psi elements selected by the action event.
	 *
	 * @param e Event to collect selection for.
	 * @return All Psi elements associated with the event.
	 */
	public final List<PsiElement> collectPsiElements(AnActionEvent e) {
		final ResultHolder<List<PsiElement>> targetElements = new ResultHolder<>();
		// Source priority: the enclosing element at the editor caret, then the selected PSI
		// elements, then all classes of a Java file, otherwise nothing.
		final Runnable runnable =
				() -> {
					final Editor editor = e.getData(CommonDataKeys.EDITOR);
					final List<PsiElement> selection = new ArrayList<>();
					if (editor != null) {
						selection.addAll(findEnclosingElement(editor));
					} else {
						PsiElement[] elements = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
						if (elements != null) {
							selection.addAll(Arrays.asList(elements));
						} else {
							final PsiFile file = e.getData(LangDataKeys.PSI_FILE);
							if (file instanceof PsiJavaFile) {
								PsiJavaFile javaFile = (PsiJavaFile) file;
								selection.addAll(Arrays.asList(javaFile.getClasses()));
							} else {
								selection.addAll(Collections.emptyList());
							}
						}
					}
					targetElements.value = selection;
				};
		// Blocks the caller until the EDT has run the collection, so the result is set before it
		// is read.
		ApplicationManager.getApplication().invokeAndWait(runnable);
		return targetElements.value;
	}

	/**
	 * Converts a list of Psi elements to a selection.
	 *
	 * @param elements Elements to convert.
	 * @return Selection representing the provided elements.
	 */
	public static PsiSelection toSelection(Collection<PsiElement> elements) {
		return new PsiSelection(
				elements.stream()
						.map(PsiSelection.TelemetryTargetKind::fromPsiElement)
						.collect(Collectors.toList()));
	}

	/**
	 * Finds the closest method, class, package or directory enclosing the current caret position.
	 *
	 * @param editor Editor to find the Psi element for.
	 * @return The enclosing element, or an empty list if the editor has no file.
	 */
	private List<PsiElement> findEnclosingElement(Editor editor) {
		final JComponent editorComponent = editor.getComponent();
		final Application app = ApplicationManager.getApplication();
		// The editor's data context is read through computeOnEdt. A null file gives an empty list.
		final PsiFile file =
				LicenseLimitCheck.computeOnEdt(
						app,
						() -> {
							final DataContext context = dataManager.getDataContext(editorComponent);
							return context.getData(LangDataKeys.PSI_FILE);
						});

		if (file == null) {
			return Collections.emptyList();
		}
		final CaretModel caretModel = editor.getCaretModel();
		// The caret offset and each parent are read inside read actions.
		PsiElement elementAtCaret = file.findElementAt(app.runReadAction((Computable<Integer>) caretModel::getOffset));
		// Climbs parents until a method, class, package or Java directory is reached. If the root
		// passes without a match, the returned list holds a single null.
		while (elementAtCaret != null) {
			if (elementAtCaret instanceof PsiMethod) {
				break;
			}
			if (elementAtCaret instanceof PsiClass) {
				break;
			}
			if (elementAtCaret instanceof PsiPackage) {
				break;
			}
			if (elementAtCaret instanceof PsiJavaDirectoryImpl) {
				break;
			}
			elementAtCaret = app.runReadAction((Computable<PsiElement>) elementAtCaret::getParent);
		}
		return Collections.singletonList(elementAtCaret);
	}
}
