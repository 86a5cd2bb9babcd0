/*
 * Works out which methods a user action or PSI element refers to, and names methods and classes by
 * their JVM names. getSelectedMethods reads the caret, a multi-selection or the selected file from
 * an action event and passes each element to findMethodsInProject. That method builds a project
 * scope and lets collectMethods expand files, directories, packages, classes and caret positions
 * into methods. getMethodId and getClassName read JVM names in smart-mode read actions and turn
 * them into strings through JvmTarget.evaluateName. Most PSI accesses here are wrapped in their
 * own read action.
 */
package com.zalviren.intellij.plugin.core;

import static com.intellij.openapi.application.ApplicationManager.getApplication;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.intellij.plugin.insertion.TestDirectoryLocator;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.zalviren.intellij.plugin.threading.ResultHolder;
import com.intellij.debugger.engine.JVMName;
import com.intellij.debugger.engine.JVMNameUtil;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Has no fields, so one instance can serve any number of calls; PsiElementResolver creates its
 * own.
 */
public final class PsiMethodFinder {

    /**
     * Works in two phases: the containing class, its JVM name, the method name and the JVM
     * signature are read in one smart-mode read action, then the class name and signature are
     * evaluated by JvmTarget.evaluateName in a plain read action. If either evaluation is empty
     * the result is null; otherwise the three parts form a Member whose toMethodId is returned.
     * The ResultHolder objects carry values out of the lambdas, which cannot assign local
     * variables.
     */
    @Nullable
    public final String getMethodId(PsiMethod method) {
        ResultHolder<PsiClass> psiClassHolder = new ResultHolder<>();
        ResultHolder<JVMName> jvmClassNameHolder = new ResultHolder<>();
        ResultHolder<String> jvmMethodNameHolder = new ResultHolder<>();
        ResultHolder<JVMName> jvmSignatureHolder = new ResultHolder<>();
        DumbService dumbService = getDumbService(method);
        dumbService.runReadActionInSmartMode(
                () -> {
                    psiClassHolder.value = method.getContainingClass();
                    jvmClassNameHolder.value = JVMNameUtil.getJVMQualifiedName(psiClassHolder.value);
                    jvmMethodNameHolder.value = JVMNameUtil.getJVMMethodName(method);
                    jvmSignatureHolder.value = JVMNameUtil.getJVMSignature(method);
                });
        ResultHolder<Optional<Member>> memberHolder = new ResultHolder<>();
        ApplicationManager.getApplication()
            .runReadAction(
            () -> {
              Optional<String> maybeClassName =
                  JvmTarget.evaluateName(jvmClassNameHolder.value, psiClassHolder.value);
              Optional<String> maybeMethodSignature =
                  JvmTarget.evaluateName(jvmSignatureHolder.value, method);

              memberHolder.value =
                  maybeClassName.isPresent() && maybeMethodSignature.isPresent()
                      ? Optional.of(
                      Member.of(
                          maybeClassName.get(),
                          jvmMethodNameHolder.value,
                          maybeMethodSignature.get()))
                      : Optional.empty();
            });

        return memberHolder.value.map(Member::toMethodId).orElse(null);
    }

    /**
     * Method name and JVM signature joined by ':' through the JVMName's string form; unlike
     * getMethodId it skips JvmTarget and, being a concatenation, is never null.
     */
    public final String getMethodDescriptor(PsiMethod method) {
        ResultHolder<String> jvmMethodNameHolder = new ResultHolder<>();
        ResultHolder<JVMName> jvmSignatureHolder = new ResultHolder<>();
        DumbService dumbService = getDumbService(method);
        dumbService.runReadActionInSmartMode(
                () -> {
                    jvmMethodNameHolder.value = JVMNameUtil.getJVMMethodName(method);
                    jvmSignatureHolder.value = JVMNameUtil.getJVMSignature(method);
                });
        return jvmMethodNameHolder.value + ":" + jvmSignatureHolder.value;
    }

    /**
     * Null when JVMNameUtil gives no JVM name or JvmTarget.evaluateName yields nothing for this
     * class.
     */
    public final String getClassName(PsiClass pc) {
        DumbService dumbService = getDumbService(pc);
        JVMName jvmClassName =
            dumbService.runReadActionInSmartMode(() -> JVMNameUtil.getJVMQualifiedName(pc));
        if (jvmClassName == null) {
            return null;
        }
        return JvmTarget.evaluateName(jvmClassName, pc).orElse(null);
    }

    /**
     * Sources are tried in order: an open editor, then a selection of PSI elements, then a single
     * selected file. The first one present decides the result, even if it yields no methods.
     */
    public final List<PsiMethod> getSelectedMethods(AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        // With an editor, the file comes from the editor component's data context through
        // LicenseLimitCheck.computeOnEdt, and the element at the caret offset is expanded into
        // methods; this branch does not filter out test sources.
        if (editor != null) {
            JComponent component = editor.getComponent();
            DataManager dataManager = DataManager.getInstance();
            PsiFile file =
                LicenseLimitCheck.computeOnEdt(
                    getApplication(),
                    () ->
                        dataManager
                            .getDataContext(component)
                            .getData(LangDataKeys.PSI_FILE));
            if (file == null) {
                return Collections.emptyList();
            }
            CaretModel caretModel = editor.getCaretModel();
            int offset = getApplication().runReadAction((Computable<Integer>) caretModel::getOffset);
            PsiElement element =
                getApplication().runReadAction((Computable<PsiElement>) () -> file.findElementAt(offset));
            return findMethodsInProject(element);
        }
        // Multi-selection, e.g. several classes picked in the project view: methods from each
        // element are merged, and any whose file sits under its module's test source directory are
        // removed.
        PsiElement[] elements = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
        if (elements != null) {
            return Arrays.stream(elements)
                .flatMap(element -> findMethodsInProject(element).stream())
                .filter(element -> !isInTestSourceDirectory(element))
                .collect(Collectors.toList());
        }
        // Falls back to the event's selected file; none gives an empty list.
        Optional<PsiFile> maybeSelectedFile = Optional.ofNullable(e.getData(LangDataKeys.PSI_FILE));
        return maybeSelectedFile
            .map(this::findMethodsInProject)
            .orElse(Collections.emptyList());
    }

    private DumbService getDumbService(PsiElement element) {
        Project project = getProject(element);
        return DumbService.getInstance(project);
    }

    /**
     * Reads the element's project under a read action; it selects the DumbService and the project
     * search scope.
     */
    private Project getProject(PsiElement element) {
        return getApplication().runReadAction((Computable<Project>) element::getProject);
    }

    // True when the element's file lies under the test source directory of its module.
    public static boolean isInTestSourceDirectory(PsiElement element) {
        // Any missing piece yields false: no containing file, no virtual file, no module for the
        // file, no test directory, or no canonical path.
        Project project = getApplication().runReadAction((Computable<Project>) element::getProject);
        PsiFile file = getApplication().runReadAction((Computable<PsiFile>) element::getContainingFile);
        if (file == null) {
            return false;
        }
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }
        Module module =
            getApplication()
                .runReadAction(
                    (Computable<Module>)
                        () ->
                            ProjectRootManager.getInstance(project)
                                .getFileIndex()
                                .getModuleForFile(virtualFile));
        if (module == null) {
            return false;
        }
        // TestDirectoryLocator supplies the module's test source directory, and only that single
        // directory is compared.
        Optional<PsiDirectory> testRootDir =
            new TestDirectoryLocator(project)
                .findTestSourceDirectory(ModuleRootManager.getInstance(module));
        if (!testRootDir.isPresent()) {
            return false;
        }
        String testCanonicalPath = testRootDir.get().getVirtualFile().getCanonicalPath();
        if (testCanonicalPath == null) {
            return false;
        }
        String fileCanonicalPath = virtualFile.getCanonicalPath();
        if (fileCanonicalPath == null) {
            return false;
        }

        // Path.startsWith compares whole name elements, so /m/src/test/A.java is under /m/src/test
        // but /m/src/test2/A.java is not, unlike a plain string prefix.
        Path testSourceDir = Paths.get(testCanonicalPath);
        return Paths.get(fileCanonicalPath).startsWith(testSourceDir);
    }

    /**
     * A null element, or one whose project gives no scope, yields an empty list; otherwise
     * collectMethods runs with the whole project scope, never a module scope.
     */
    public final List<PsiMethod> findMethodsInProject(PsiElement element) {
        Optional<GlobalSearchScope> searchScope =
            Optional.ofNullable(element)
                .flatMap(e -> Optional.ofNullable(getProject(e)))
                .flatMap((Project p) -> Optional.ofNullable(GlobalSearchScope.projectScope(p)));
        return Optional.ofNullable(element)
            .flatMap(e -> searchScope.map(s -> collectMethods(e, s)))
            .orElse(Collections.emptyList());
    }

    /**
     * Kinds are checked in a fixed order and the first match returns: excluded files, directories,
     * packages, methods, then positions in or around code. Directory and package contents recurse
     * through findMethodsInProject, so they are searched with their project's scope rather than
     * the given one.
     */
    public final List<PsiMethod> collectMethods(PsiElement element, GlobalSearchScope scope) {
        // Non-Java files and compiled Java files give no methods.
        if (element instanceof PsiFile
            && ((!(element instanceof PsiJavaFile)) || element instanceof PsiCompiledFile)) {
            return Collections.emptyList();
        }
        // Each Java file PsiTreeUtil finds under the directory is expanded on its own, and for a
        // file that means every method below it.
        if (element instanceof PsiDirectory) {
            return getApplication().runReadAction(
                    (Computable<Collection<PsiJavaFile>>)
                            () -> PsiTreeUtil.findChildrenOfType(element, PsiJavaFile.class)).stream()
                .flatMap(file -> findMethodsInProject(file).stream()).collect(Collectors.toList());
        }
        // Walks subpackages depth-first, and the set skips any package already seen. E.g. if
        // package a reports subpackages a.b then a.c, popping a pushes both, then a.c is popped
        // before a.b, so the set holds a, a.c, a.b in that order.
        if (element instanceof PsiPackage) {
            PsiPackage pkg = (PsiPackage) element;
            Set<PsiPackage> packages = new LinkedHashSet<>();
            Stack<PsiPackage> stack = new Stack<>();
            stack.add(pkg);
            while (!stack.isEmpty()) {
                PsiPackage pack = stack.pop();
                if (packages.contains(pack)) {
                    continue;
                }
                packages.add(pack);
                PsiPackage[] subPackages =
                    getApplication().runReadAction((Computable<PsiPackage[]>) () -> pack.getSubPackages(scope));
                for (PsiPackage subPack : subPackages) {
                    stack.push(subPack);
                }
            }

            // Classes of each collected package within the scope, kept only if their file passes
            // PsiElementResolver.isInSourceRoot, so classes outside production source roots are
            // dropped.
            List<? extends PsiClass> allClasses =
                packages.stream()
                    .map(
                        LicenseLimitCheck.readActionFunctionOn(
                            getApplication(), (PsiPackage p) -> p.getClasses(scope)))
                    .flatMap(Arrays::stream)
                    .filter(c ->
                        getApplication().runReadAction(
                                (Computable<Boolean>)
                                        () -> PsiElementResolver.isInSourceRoot(c.getContainingFile())))
                    .collect(Collectors.toList());
            return allClasses.stream()
                    .flatMap(pc -> findMethodsInProject(pc).stream())
                    .collect(Collectors.toList());
        }
        // A method stands for itself.
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;
            return Collections.singletonList(method);
        }
        // getParentOfType is strict, so this finds the method enclosing the element, e.g. around a
        // statement at the caret; for a class element it finds one only when the class sits inside
        // a method.
        PsiMethod method =
            getApplication()
                .runReadAction((Computable<PsiMethod>) () -> PsiTreeUtil.getParentOfType(element, PsiMethod.class));
        if (method != null) {
            return Collections.singletonList(method);
        }
        // Otherwise every method below the element, e.g. for a class or a Java file, including
        // methods of nested and anonymous classes.
        Collection<PsiMethod> methodsInside =
            getApplication()
                .runReadAction(
                    (Computable<Collection<PsiMethod>>)
                        () -> PsiTreeUtil.findChildrenOfType(element, PsiMethod.class));
        if (!methodsInside.isEmpty()) {
            return new ArrayList<>(methodsInside);
        }
        // Reached when the element holds no methods, such as a caret between members: the
        // enclosing class's own declared methods are returned.
        PsiClass pc =
            getApplication()
                .runReadAction(
                    (Computable<PsiClass>) () -> PsiTreeUtil.getParentOfType(element, PsiClass.class));
        if (pc != null) {
            PsiMethod[] methods = getApplication().runReadAction((Computable<PsiMethod[]>) pc::getMethods);
            return Arrays.asList(methods);
        }
        // Last fallback, e.g. a position outside any class such as the import list: methods of
        // every top-level class in the file.
        PsiJavaFile file =
            getApplication()
                .runReadAction(
                    (Computable<PsiJavaFile>)
                        () -> PsiTreeUtil.getParentOfType(element, PsiJavaFile.class));
        if (file != null) {
            PsiClass[] classes = getApplication().runReadAction((Computable<PsiClass[]>) file::getClasses);
            return Arrays.stream(classes)
                .flatMap(
                    classOfFile ->
                        Arrays.stream(
                            getApplication().runReadAction(
                                    (Computable<PsiMethod[]>) classOfFile::getMethods)))
                .collect(Collectors.toList());
        }
        // Nothing method-related lies in, under or around the element.
        return Collections.emptyList();
    }
}
