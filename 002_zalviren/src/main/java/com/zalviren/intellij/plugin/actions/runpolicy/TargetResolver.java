/*
 * Maps an IDE action event, or one element resolved from a JvmTarget, to its PSI methods, classes,
 * names, project and module. When that resolved element is present, it replaces the event's
 * selection in each method lookup. PSI reads are wrapped in read actions. The run policies use the
 * private and non-private method lists and collectTelemetryTargets; collectTelemetryTargets walks
 * packages and directories down to their classes, skipping test sources.
 */
package com.zalviren.intellij.plugin.actions.runpolicy;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.telemetry.ActionSelectionCollector;
import com.zalviren.intellij.plugin.telemetry.PsiSelection;
import com.zalviren.intellij.plugin.insertion.ModuleFinder;
import com.zalviren.intellij.plugin.insertion.TestDirectoryLocator;
import com.zalviren.intellij.plugin.insertion.TestRootMatcher;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resolves a run target to its various PSI element representations.
 */
public final class TargetResolver {
  /**
   * Finds the selected methods from the event or an element, and gives method identifiers.
   */
  private final PsiMethodFinder targetSource;
  /**
   * Maps a method to its module; getModule uses it when the event carries no module.
   */
  private final Function<PsiElement, Module> moduleResolver;
  private final AnActionEvent event;
  /**
   * The element bound from a JvmTarget; when empty, the event's current selection is used instead.
   */
  private final Optional<PsiElement> selectedElement;
  private final ActionSelectionCollector telemetry;
  /**
   * Builds the per-project resolver used to turn elements into names and to resolve JvmTarget
   * strings.
   */
  private final Function<Project, PsiElementResolver> projectServices;

  public TargetResolver(final PsiMethodFinder finder,
                        final Function<PsiElement, Module> resolver,
                        final AnActionEvent ev,
                        final ActionSelectionCollector collector,
                        final Function<Project, PsiElementResolver> resolverFactory) {
    targetSource = finder;
    moduleResolver = resolver;
    event = ev;
    // With no bound element, every lookup reads the selection from the event.
    selectedElement = Optional.empty();
    telemetry = collector;
    projectServices = resolverFactory;
  }

  public TargetResolver(final PsiMethodFinder finder,
                        final Function<PsiElement, Module> resolver,
                        final AnActionEvent ev, final JvmTarget jvmTarget,
                        final ActionSelectionCollector collector,
                        final Function<Project, PsiElementResolver> resolverFactory) {
    targetSource = finder;
    moduleResolver = resolver;
    event = ev;
    telemetry = collector;
    projectServices = resolverFactory;
    // getProject reads the event field, so event must be assigned above this line. The result is
    // empty when there is no project or when the target string resolves to no element.
    selectedElement = getProject().map(resolverFactory).flatMap(r -> r
            .resolveElements(Collections.singleton(jvmTarget.toString())).stream().findFirst());
  }

  /**
   * Identifiers of the non-private methods in the selection whose containing
   * file is in a source root.
   */
  public final List<String> getNonPrivateMethodNames() {
    // Keeps non-private methods whose file is in a source root, checked under a read action, then
    // maps them to identifiers and drops methods with no identifier.
    return getNonPrivateMethods().stream().filter(m -> ReadAction.compute(() -> PsiElementResolver.isInSourceRoot(m.getContainingFile())))
            .map(targetSource::getMethodId).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Either the element bound to this action in the parent IDE, or elements in
   * the current selection.
   */
  private List<PsiElement> getTargetElements() {
    if (selectedElement.isPresent()) {
      return Collections.singletonList(selectedElement.get());
    }
    // A new collector built from the DataManager reads the event's selected elements.
    return new ActionSelectionCollector(DataManager.getInstance()).collectPsiElements(event);
  }

  /**
   * Names of the target methods, either of the element bound to this action in
   * the parent IDE, or of the current selection.
   */
  public final List<String> getTargetNames() {
    List<PsiMethod> selectedMethods = selectedElement.map(targetSource::findMethodsInProject)
            .orElse(targetSource.getSelectedMethods(event));
    // Without both a project and a module, no names are produced, even if methods were selected.
    if (!getProject().isPresent() || !getModule().isPresent()) {
      return new ArrayList<>();
    } else {
      return projectServices.apply(getProject().get())
              .toNames(selectedMethods);
    }
  }

  /**
   * Names of the target elements, or of the selected methods when there are
   * no target elements.
   */
  public final List<String> collectTargetNames() {
    List<PsiElement> selectedElements = getTargetElements();
    List<String> targetNames = new ArrayList<>();
    // An empty element selection falls back to the selected methods, named the same way
    // getTargetNames does it.
    if (selectedElements.isEmpty()) {
      List<PsiMethod> selectedMethods = selectedElement.map(targetSource::findMethodsInProject)
              .orElse(targetSource.getSelectedMethods(event));
      if (getProject().isPresent() && getModule().isPresent()) {
        targetNames.addAll(projectServices.apply(getProject().get())
                .toNames(selectedMethods));
      }
    } else if (getProject().isPresent() && getModule().isPresent()) {
      targetNames.addAll(projectServices.apply(getProject().get()).toNames(getTargetElements()));
    }
    return targetNames;
  }

  /**
   * A project that the IDE event might apply to.
   */
  public final Optional<Project> getProject() {
    // The PROJECT data key is preferred over event.getProject(); the result is empty only when
    // both are null.
    return Stream.of(Optional.ofNullable(event.getData(LangDataKeys.PROJECT)),
                     Optional.ofNullable(event.getProject())).filter(Optional::isPresent)
            .map(Optional::get).findFirst();
  }

  /**
   * Module associated with the IDE action: the module of the event, else the
   * module of the first selected method that has one.
   */
  public final Optional<Module> getModule() {
    // The event's module is read first under a read action, then each selected method's module is
    // checked; null results are skipped, and findFirst stops at the first module found.
    return Stream.concat(Stream.of(LicenseLimitCheck.computeReadAction((Computable<Module>) () -> event.getData(LangDataKeys.MODULE))),
                         getMethods().stream().map(LicenseLimitCheck.readActionFunction(moduleResolver))).filter(Objects::nonNull)
            .findFirst();
  }

  /**
   * Method elements within the selection.
   *
   * @return List of PsiMethods
   */
  public final List<PsiMethod> getMethods() {
    // May hold duplicates; callers that need unique methods apply distinct themselves.
    return selectedElement.map(targetSource::findMethodsInProject)
            .orElse(targetSource.getSelectedMethods(event));
  }

  /**
   * Private methods within the selection.
   *
   * @return List of private PsiMethods
   */
  public final List<PsiMethod> getPrivateMethods() {
    // Duplicates are removed here, so the size is a count of distinct private methods.
    return getMethods().stream().filter(TargetResolver::isPrivate).distinct().collect(Collectors.toList());
  }

  /**
   * Non-private methods within the selection.
   *
   * @return List of non-private PsiMethods
   */
  public final List<PsiMethod> getNonPrivateMethods() {
    return getMethods().stream().filter(TargetResolver::isNotPrivate).distinct().collect(Collectors.toList());
  }

  private static boolean isPrivate(final PsiMethod method) {
    // Modifier lookup reads PSI, so it runs inside a read action.
    return ReadAction.compute(() -> method.hasModifierProperty(PsiModifier.PRIVATE));
  }

  private static boolean isNotPrivate(final PsiMethod method) {
    return !isPrivate(method);
  }

  /**
   * A target for the currently set telemetry event: the bound element if
   * present, else the current selection.
   */
  public final PsiSelection getTelemetryTarget() {
    return selectedElement.map(e -> ActionSelectionCollector.toSelection(Collections.singleton(e)))
            .orElse(telemetry.collectSelection(event));
  }

  /**
   * Names of the classes covered by the telemetry target: the containing
   * classes of selected methods, the selected classes, and the non-test
   * classes in selected packages and directories.
   *
   * @return Telemetry targets
   */
  public final List<String> collectTelemetryTargets() {
    if (!getProject().isPresent()) {
      // Project-scoped search and naming below need a project, so its absence is an internal
      // error.
      throw new BaseException(new UnexpectedMessage("project not present"));
    }
    Project project = getProject().get();
    PsiElementResolver projectInfo = projectServices.apply(project);
    List<PsiElement> targetElements = getTargetElements();
    List<PsiClass> targetClasses = new ArrayList<>();
    // The selection kinds decide which element types are gathered; elements of a kind not listed
    // are ignored.
    Set<PsiSelection.TelemetryTargetKind> selectionKinds = getTelemetryTarget().getKinds();
    if (selectionKinds.contains(PsiSelection.TelemetryTargetKind.METHOD)) {
      // Each selected method contributes its containing class, so two methods of one class add it
      // twice until the distinct step at the end.
      targetClasses.addAll(targetElements.stream().filter(PsiMethod.class::isInstance).map(PsiMethod.class::cast)
                                   .map(LicenseLimitCheck.readActionFunction((Function<PsiMethod, PsiClass>) PsiJvmMember::getContainingClass))
                                   .collect(Collectors.toList()));
    }
    if (selectionKinds.contains(PsiSelection.TelemetryTargetKind.CLASS)) {
      targetClasses.addAll(targetElements.stream().filter(PsiClass.class::isInstance).map(PsiClass.class::cast)
                                   .distinct().collect(Collectors.toList()));
    }
    if (selectionKinds.contains(PsiSelection.TelemetryTargetKind.PACKAGE)) {
      List<PsiPackage> packages = targetElements.stream().filter(PsiPackage.class::isInstance).map(PsiPackage.class::cast)
              .collect(Collectors.toList());
      List<PsiClass> packageClasses = new ArrayList<>();
      // Breadth-first walk: each package's project-scope classes are added unless they lie under a
      // test directory, and subpackages are queued so the whole tree is covered.
      Queue<PsiPackage> packageQueue = new LinkedList<>(packages);
      ReadAction.run(() -> {
        while (!packageQueue.isEmpty()) {
          PsiPackage pp = packageQueue.remove();
          GlobalSearchScope scope = GlobalSearchScope.projectScope(pp.getProject());
          packageClasses.addAll(Arrays.stream(ReadAction.compute(() -> pp.getClasses(scope)))
                                        .filter(pc -> !isExcludedElement(pc)).collect(Collectors.toList()));
          packageQueue.addAll(Arrays.asList(pp.getSubPackages()));
        }
      });
      targetClasses.addAll(packageClasses);

      // Directories are gathered only when the PACKAGE kind is present.
      List<PsiDirectory> directories = targetElements.stream().filter(PsiDirectory.class::isInstance).map(PsiDirectory.class::cast)
              .collect(Collectors.toList());
      List<PsiClass> dirClass = new ArrayList<>();
      Queue<PsiDirectory> directoryQueue = new LinkedList<>(directories);
      ReadAction.run(() -> {
        while (!directoryQueue.isEmpty()) {
          PsiDirectory pd = directoryQueue.remove();
          // Only Java files outside test directories contribute, and all classes in each such file
          // are added.
          List<PsiClass[]> pcs = Arrays.stream(pd.getFiles()).filter(PsiJavaFile.class::isInstance).map(PsiJavaFile.class::cast)
            .filter(pc -> !isExcludedElement(pc)).map(PsiJavaFile::getClasses).collect(Collectors.toList());
          for (PsiClass[] pc : pcs) {
            Collections.addAll(dirClass, pc);
          }
          // Subdirectories are queued, so nested directories are searched to any depth.
          directoryQueue.addAll(Arrays.asList(pd.getSubdirectories()));
        }
      });
      targetClasses.addAll(dirClass);
    }
    // Classes reached by more than one path, for example a selected class that is also in a
    // selected package, are named once.
    return projectInfo
            .toNames(targetClasses.stream().distinct().collect(Collectors.toList()));
  }

  /**
   * True when the element's file lies under the test source directory of its module; the module is
   * found from the file with ModuleUtil.
   */
  private static boolean isExcludedElement(final PsiElement element) {
    Project project = element.getProject();
    VirtualFile containingFile = element.getContainingFile().getVirtualFile();
    ModuleFinder moduleFinder = (file, fileProject) -> Optional.ofNullable(ModuleUtil.findModuleForFile(file, fileProject));
    Function<Module, Optional<PsiDirectory>> testDirectoryResolver = (Module m) -> new TestDirectoryLocator(project).findTestSourceDirectory(ModuleRootManager.getInstance(m));
    TestRootMatcher matcher = new TestRootMatcher(testDirectoryResolver, moduleFinder);
    return matcher.isUnderTestDirectory(element, project, containingFile);
  }
}
