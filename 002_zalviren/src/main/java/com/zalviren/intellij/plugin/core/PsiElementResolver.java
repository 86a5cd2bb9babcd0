/*
 * Turns strings such as file paths, package names, class names and method ids into IntelliJ PSI
 * elements, turns such elements back into names, and reads PSI modifiers into the descriptor types
 * used elsewhere. resolveElements tries each string against the file system, then packages,
 * classes and methods. Methods are matched by the id PsiMethodFinder.getMethodId yields, which is
 * also the name qualifiedNameOf gives a method. Class lookups share one GlobalSearchScope fixed by
 * the factory used. Index-dependent lookups run through DumbService in smart mode. The static
 * helpers toClassDescriptor, toMethodDescriptor and isInSourceRoot need no instance.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.reflect.ClassDescriptor;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.commons.reflect.ModifierSet;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.PsiJavaDirectoryImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiMethodUtil;
import com.intellij.psi.util.PsiUtil;

import java.lang.reflect.Modifier;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * Instances come only from forProject or forModule, which differ only in the search scope they
 * pass.
 */
public final class PsiElementResolver {

    // Modifier keywords mapped to their java.lang.reflect.Modifier bit values
    private static final Map<String, Integer> MODIFIER_FLAGS =
        Stream.of(
                new AbstractMap.SimpleImmutableEntry<>("public", Modifier.PUBLIC),
                new AbstractMap.SimpleImmutableEntry<>("protected", Modifier.PROTECTED),
                new AbstractMap.SimpleImmutableEntry<>("private", Modifier.PRIVATE),
                new AbstractMap.SimpleImmutableEntry<>("abstract", Modifier.ABSTRACT),
                new AbstractMap.SimpleImmutableEntry<>("static", Modifier.STATIC),
                new AbstractMap.SimpleImmutableEntry<>("final", Modifier.FINAL),
                new AbstractMap.SimpleImmutableEntry<>("transient", Modifier.TRANSIENT),
                new AbstractMap.SimpleImmutableEntry<>("volatile", Modifier.VOLATILE),
                new AbstractMap.SimpleImmutableEntry<>("synchronized", Modifier.SYNCHRONIZED),
                new AbstractMap.SimpleImmutableEntry<>("native", Modifier.NATIVE),
                new AbstractMap.SimpleImmutableEntry<>("strictfp", Modifier.STRICT))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    private final PsiManager psiManager;
    private final PsiMethodFinder methodFinder;
    private final JavaDirectoryService directoryService;
    private final Project project;
    private final JavaPsiFacade psiFacade;
    /**
     * Limits every findClass call to the whole project or to one module, as set by the factory;
     * resolvePackage does not use it.
     */
    private final GlobalSearchScope searchScope;
    /**
     * Derived from the project in the constructor; runReadActionInSmartMode waits for smart mode
     * before running, which findClass and the JVM-name lookups need.
     */
    private final DumbService dumbService;

    /**
     * Class lookups span all project content through projectScope.
     */
    public static PsiElementResolver forProject(Project project) {
        return new PsiElementResolver(
            project,
            JavaDirectoryService.getInstance(),
            new PsiMethodFinder(),
            PsiManager.getInstance(project),
            JavaPsiFacade.getInstance(project),
            GlobalSearchScope.projectScope(project));
    }

    /**
     * Same wiring as forProject, except class lookups are limited to the given module through
     * moduleScope.
     */
    public static PsiElementResolver forModule(Project project, Module module) {
        return new PsiElementResolver(
            project,
            JavaDirectoryService.getInstance(),
            new PsiMethodFinder(),
            PsiManager.getInstance(project),
            JavaPsiFacade.getInstance(project),
            GlobalSearchScope.moduleScope(module));
    }

    private PsiElementResolver(
        Project project,
        JavaDirectoryService directoryService,
        PsiMethodFinder methodFinder,
        PsiManager psiManager,
        JavaPsiFacade psiFacade,
        GlobalSearchScope searchScope) {
        this.project = project;
        this.directoryService = directoryService;
        this.methodFinder = methodFinder;
        this.psiManager = psiManager;
        this.psiFacade = psiFacade;
        this.searchScope = searchScope;
        this.dumbService = DumbService.getInstance(project);
    }

    /**
     * Besides the modifier bits, records whether the class is local or anonymous, which PSI
     * reports separately from modifiers.
     */
    public static ClassDescriptor toClassDescriptor(PsiClass pc) {
        ModifierSet modifiers = toModifierSet(pc);
        return new ClassDescriptor(modifiers, PsiUtil.isLocalClass(pc), pc instanceof PsiAnonymousClass);
    }

    /**
     * isMainMethod flags a runnable entry point, stored beside the modifier bits.
     */
    public static MethodDescriptor toMethodDescriptor(PsiMethod method) {
        ModifierSet modifiers = toModifierSet(method);
        return new MethodDescriptor(modifiers, PsiMethodUtil.isMainMethod(method));
    }

    /**
     * ORs the reflect bit of each keyword the modifier list reports, e.g. a public static method
     * gives Modifier.PUBLIC (1) | Modifier.STATIC (8) = 9; an owner with no modifier list gives
     * ModifierSet.EMPTY.
     */
    private static ModifierSet toModifierSet(PsiModifierListOwner owner) {
        PsiModifierList modifierList = owner.getModifierList();
        if (modifierList == null) {
            return ModifierSet.EMPTY;
        }
        int intValue =
            MODIFIER_FLAGS.entrySet().stream()
                .filter(modifierEntry -> modifierList.hasModifierProperty(modifierEntry.getKey()))
                .map(Map.Entry::getValue)
                .reduce(0, (bitMap, value) -> bitMap | value);
        return new ModifierSet(intValue);
    }

    /**
     * Only Java files and directories with a virtual file can pass. The URL prefix test works both
     * ways: it accepts a file under a source root and also a directory above one, such as a module
     * folder containing src/main/java. Only roots of type SOURCE are compared, so test source
     * roots are not among them.
     */
    public static boolean isInSourceRoot(PsiFileSystemItem file) {
        if (!(file instanceof PsiJavaFile || file instanceof PsiDirectory)) return false;

        VirtualFile source;
        if ((source = file.getVirtualFile()) == null) return false;

        String fileRoot = source.getUrl();
        Predicate<String> rootHasFile = fileRoot::startsWith;
        Predicate<String> fileHasRoot =
                rootUrl -> rootUrl.startsWith(fileRoot);

        return ProjectRootManager.getInstance(file.getProject())
                .getModuleSourceRoots(
                        Collections.singleton(JavaSourceRootType.SOURCE))
                .stream()
                .map(VirtualFile::getUrl)
                .anyMatch(rootHasFile.or(fileHasRoot));
    }

    /**
     * Relative strings are joined to the project base directory, so src/Foo.java becomes
     * <base>/src/Foo.java; absolute paths are used as given. Empty when the project has no base
     * path, the string is not a valid path, or nothing exists there.
     */
    private Optional<? extends PsiElement> resolveFile(String element) {
        String projectBasePath;
        if ((projectBasePath = project.getBasePath()) == null) return Optional.empty();

        Path elementPath;
        try {
            elementPath = Paths.get(element);
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
        if (!elementPath.isAbsolute())
            elementPath = Paths.get(projectBasePath, element);

        VirtualFile resolvedFile;
        // The true flag lets VfsUtil refresh the file system, so files not yet known to the VFS
        // can still be found.
        if ((resolvedFile = VfsUtil.findFile(elementPath, true)) == null)
            return Optional.empty();

        // Directories map to a PsiDirectory and anything else to a PsiFile; either lookup may give
        // null, hence ofNullable.
        if (resolvedFile.isDirectory()) {
            return Optional.ofNullable(psiManager.findDirectory(resolvedFile));
        }
        return Optional.ofNullable(psiManager.findFile(resolvedFile));
    }

    /**
     * StringUtil.getPackageName keeps the text before the last '.', so for input a.b.Outer$Inner.m
     * the class part is a.b.Outer$Inner. Candidate methods are then compared by exact equality
     * with PsiMethodFinder.getMethodId, and the first match wins.
     */
    public final Optional<? extends PsiElement> resolveMethod(String element) {
        String packageName = StringUtil.getPackageName(element);
        PsiMethod[] methods;
        // Only the class named before the first '$' is looked up; methods are then gathered from
        // all of its inner classes at any depth, not from that class itself.
        String[] splitFqcn = packageName.split("\\$");
        // For a.b.Outer$Inner, splitFqcn is [a.b.Outer, Inner]; only a.b.Outer is looked up, and
        // the segments after '$' do not narrow the search.
        if (splitFqcn.length > 1) {
            String containingClass = splitFqcn[0];
            PsiClass pc = dumbService.runReadActionInSmartMode(
                () -> psiFacade.findClass(containingClass, searchScope));
            if (pc == null) {
                return Optional.empty();
            }
            // getAllInnerClasses starts the walk and withNestedClasses adds every deeper level,
            // all in one smart-mode read action.
            PsiClass[] classes =
                dumbService.runReadActionInSmartMode(
                    () -> Arrays.stream(pc.getAllInnerClasses())
                        .flatMap(PsiElementResolver::withNestedClasses)
                        .toArray(PsiClass[]::new));
            methods = Arrays.stream(classes)
                .flatMap(
                    c ->
                        Arrays.stream(
                            dumbService.runReadActionInSmartMode(c::getMethods)))
                .toArray(PsiMethod[]::new);
        } else {
            PsiClass pc =
                dumbService.runReadActionInSmartMode(
                    () -> psiFacade.findClass(packageName, searchScope));
            if (pc == null) {
                return Optional.empty();
            }
            // Without '$', only the class's own declared methods are candidates; they are read
            // with ReadAction.compute, not in smart mode.
            methods = ReadAction.compute(pc::getMethods);
        }
        // An input that equals no method id gives empty, so resolveElements adds nothing for it.
        return Arrays.stream(methods)
            .filter(method -> element.equals(methodFinder.getMethodId(method)))
            .findFirst();
    }

    /**
     * Depth-first with the class before its descendants, e.g. A, A.B, A.B.C, A.D for A holding B
     * (which holds C) and D.
     */
    private static Stream<PsiClass> withNestedClasses(PsiClass pc) {
        return Stream.concat(
            Stream.of(pc),
            Arrays.stream(pc.getInnerClasses()).flatMap(PsiElementResolver::withNestedClasses));
    }

    /**
     * The string must be a qualified name that findClass accepts within searchScope; null becomes
     * empty.
     */
    public final Optional<? extends PsiElement> resolveClass(String element) {
        return Optional.ofNullable(
            dumbService.runReadActionInSmartMode(
                () -> psiFacade.findClass(element, searchScope)));
    }

    /**
     * findPackage takes no scope, so the project or module scope does not apply here.
     */
    public final Optional<? extends PsiElement> resolvePackage(String element) {
        return Optional.ofNullable(
            dumbService.runReadActionInSmartMode(() -> psiFacade.findPackage(element)));
    }

    // Each element is tried as a file path, then a package, a class and finally a method.
    public final List<PsiElement> resolveElements(Collection<String> elements) {
        // The first kind that resolves wins, so a string naming both a path and a package yields
        // only the file or directory. Strings that resolve to nothing are skipped without error,
        // and the list keeps input order but may hold duplicates.
        List<PsiElement> psiElements =
                new ArrayList<>();
        for (String element : elements) {
            Optional<? extends PsiElement> maybeResolvedFile = resolveFile(element);
            maybeResolvedFile.ifPresent(psiElements::add);

            if (!maybeResolvedFile.isPresent()) {
                Optional<? extends PsiElement> maybeResolvedPackage = resolvePackage(element);
                maybeResolvedPackage.ifPresent(psiElements::add);

                if (!maybeResolvedPackage.isPresent()) {
                    Optional<? extends PsiElement> maybeResolvedClass = resolveClass(element);
                    maybeResolvedClass.ifPresent(psiElements::add);

                    if (!maybeResolvedClass.isPresent()) {
                        resolveMethod(element).ifPresent(psiElements::add);
                    }
                }
            }
        }
        return psiElements;
    }

    /**
     * Elements with no name are dropped and repeated names removed, keeping first-seen order,
     * before GeneratorUtils.applyCombinerToLines receives the list.
     */
    public final List<String> toNames(List<? extends PsiElement> psiElements) {
        return GeneratorUtils.applyCombinerToLines(
            psiElements.stream()
                .map(this::qualifiedNameOf)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Methods and classes are named through PsiMethodFinder, directories and packages by the
     * package's qualified name; any other element, such as a non-Java file, gives empty.
     */
    private Optional<String> qualifiedNameOf(PsiElement element) {
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;
            return Optional.ofNullable(methodFinder.getMethodId(method));
        }
        if (element instanceof PsiClass) {
            PsiClass pc = (PsiClass) element;
            return Optional.ofNullable(methodFinder.getClassName(pc));
        }
        // Only the PsiJavaDirectoryImpl class is matched here; if the directory service finds no
        // package for the directory, the result is empty.
        if (element instanceof PsiJavaDirectoryImpl) {
            PsiDirectory psiDirectory = (PsiDirectory) element;
            PsiPackage pp =
                LicenseLimitCheck.computeReadAction(() -> directoryService.getPackage(psiDirectory));
            if (pp == null) {
                return Optional.empty();
            }
            return Optional.of(pp.getQualifiedName());
        }
        if (element instanceof PsiPackage) {
            PsiPackage pp = (PsiPackage) element;
            return Optional.of(pp.getQualifiedName());
        }
        return Optional.empty();
    }
}
