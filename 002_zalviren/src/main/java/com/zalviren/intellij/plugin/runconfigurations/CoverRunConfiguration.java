/*
 * Holds one test-generation run configuration: a selection scope (prefix, package, class or
 * method) and a list of selected target names, kept in a CoverRunSettings object together with JVM
 * arguments and environment variables. refreshTestTargets turns those settings into concrete PSI
 * methods of the configured module and caches their ids, the non-private ids and the containing
 * class names; getMethodNames and getClassNames rerun that refresh before returning. The second
 * constructor builds a configuration from a TargetResolver, taking each value it lacks from a
 * default configuration, then picks a scope and a display name not used by another Cover
 * configuration. Settings go to and from XML through writeExternal and readExternal, and getState
 * hands the configuration to a CoverRunTask under the progress manager.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import static com.zalviren.cover.commons.stream.CollectorUtils.toLinkedSet;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.core.BuildSystemDetector;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.zalviren.intellij.plugin.runconfigurations.ui.CoverRunConfigurationSettingsEditor;
import com.zalviren.intellij.plugin.telemetry.PsiSelection.TelemetryTargetKind;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationModule;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jdom.Element;

public class CoverRunConfiguration extends ModuleBasedConfiguration<RunConfigurationModule, Element>
    implements CommonProgramRunConfigurationParameters {
  /**
   * Captures the last two dot-separated segments before a ":(" suffix, e.g. "com.a.Foo.bar:(I)V"
   * gives "Foo.bar".
   */
  private static final Pattern classMethodPattern = Pattern.compile("(?:.*\\.|^)([^.]*\\.[^.]*):\\(.*");
  /**
   * Captures the segment after the last dot when no '$', '(' or ':' precedes it, e.g.
   * "com.a.Foo.bar" gives "bar" and "com.a.Foo" gives "Foo".
   */
  private static final Pattern methodNamePattern = Pattern.compile("^[^$(:]*\\.([^.:(]*)$");
  private final PsiMethodFinder methodFinder = new PsiMethodFinder();
  /**
   * Used by resolveMethods to report an empty or unresolved target instead of throwing.
   */
  final ErrorNotifier notifier;
  private CoverRunSettings settings;
  /**
   * The three caches below are rewritten together by refreshTestTargets; classNames stays null
   * until a refresh finds a configured module.
   */
  private List<String> allMethodNames;
  private List<String> nonPrivateMethodNames;
  private List<String> classNames;
  /**
   * Only setTargetModule and getTargetModule touch this field; refreshTestTargets and
   * getSearchScope read the configuration module instead.
   */
  private Module module;

  /**
   * Template form: empty JVM arguments, parent environment passed, no variables, no selected
   * elements and class scope.
   */
  public CoverRunConfiguration(
      String name, Project project, ConfigurationFactory factory, ErrorNotifier notifier) {
    super(name, new RunConfigurationModule(project), factory);
    this.notifier = notifier;
    nonPrivateMethodNames = new ArrayList<>();
    allMethodNames = new ArrayList<>();
    settings =
        new CoverRunSettings(
            "",
            true,
            emptyMap(),
            emptyList(),
            CoverRunSettings.CLASS_SCOPE
        );
  }

  public CoverRunConfiguration(
      Optional<String> optionalName,
      ConfigurationFactory factory,
      TargetResolver resolver,
      Optional<String> optionalJvmArgs,
      Optional<Map<String, String>> optionalMap,
      Optional<Boolean> optionalPassParentEnvs,
      CoverRunConfiguration defaultConfiguration) {
    // "Unknown" is only a placeholder; setName further down replaces it with the generated unique
    // name.
    super(
        optionalName.orElse("Unknown"),
        new RunConfigurationModule(defaultConfiguration.getProject()),
        factory);

    notifier = new ErrorNotifier(defaultConfiguration.getProject());
    setModule(
        resolver.getModule().orElse(defaultConfiguration.getConfigurationModule().getModule()));
    nonPrivateMethodNames = new ArrayList<>(resolver.getNonPrivateMethodNames());
    // getMethodNames on the default configuration refreshes it first, so this fallback reflects
    // its current settings.
    if (nonPrivateMethodNames.isEmpty()) {
      nonPrivateMethodNames = defaultConfiguration.getMethodNames();
    }

    // Copied into an insertion-ordered map so later in-place edits through setEnvs do not reach
    // the source map.
    Map<String, String> map =
        new LinkedHashMap<>(optionalMap.orElse(defaultConfiguration.getEnvs()));
    boolean passParentEnvs =
        optionalPassParentEnvs.orElse(defaultConfiguration.isPassParentEnvs());

    List<String> selectedElements;
    if (resolver.getTargetNames().isEmpty()) {
      selectedElements = defaultConfiguration.getSelectedElements();
      // The refresh runs before the field is read so the borrowed method ids match the default's
      // current selection.
      defaultConfiguration.refreshTestTargets();
      allMethodNames = defaultConfiguration.allMethodNames;
    } else {
      selectedElements = resolver.collectTargetNames();
      allMethodNames = resolver.getTargetNames();
    }

    String scope = CoverRunSettings.PREFIX_SCOPE;
    // pick initial scope value based on selected strings and element type
    TelemetryTargetKind kind = resolver.getTelemetryTarget().getKinds().iterator().next();
    // An empty package selection becomes a single empty name, which resolveMethods accepts for
    // package scope and which, as a prefix, matches every method id.
    if (selectedElements.size() == 0) {
      // leave as a prefix
      if (kind.equals(TelemetryTargetKind.PACKAGE)) {
        scope = CoverRunSettings.PACKAGE_SCOPE;
        selectedElements = singletonList("");
      }
    } else if (selectedElements.size() == 1) {
      if (kind.equals(TelemetryTargetKind.PACKAGE)) {
        scope = CoverRunSettings.PACKAGE_SCOPE;
      } else if (kind.equals(TelemetryTargetKind.CLASS)) {
        scope = CoverRunSettings.CLASS_SCOPE;
      } else if (kind.equals(TelemetryTargetKind.METHOD)) {
        scope = CoverRunSettings.METHOD_SCOPE;
      }
    }
    // populate the initial settings object
    settings =
        new CoverRunSettings(
            optionalJvmArgs.orElse(""),
            passParentEnvs,
            map,
            selectedElements,
            scope
        );

    // Only names of Cover configurations count as clashes; configurations of other types may share
    // a name.
    Set<String> existingConfigurationNames =
        RunManager.getInstance(getProject())
            .getAllConfigurationsList()
            .stream()
            .filter(CoverRunConfiguration.class::isInstance)
            .map(RunProfile::getName)
            .collect(toLinkedSet());

    // The name combines the scope with a short form of the targets, e.g. scope "class" and one
    // target "com.a.Foo" give a name built from "class" and "Foo".
    String runName =
        MessageFormat.format(
            Messages2.RUN_CONFIGURATION_NAME_TEMPLATE,
            settings.getSelectionScope(),
            generateName(settings.getSelectedElements())
        );
    String displayName = uniqueName(runName, existingConfigurationNames);
    setName(displayName);

    // Runs last so the caches follow the final settings; if no module is found the values chosen
    // above stay in place.
    refreshTestTargets();
  }

  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new CoverRunConfigurationSettingsEditor(this);
  }

  @Nullable
  @Override
  public RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
    ProgressManager progressManager = ProgressManager.getInstance();
    CoverRunTask task = new CoverRunTask(this);

    try {
      // Returns the state produced by the task; any Throwable is reported to the user and turned
      // into a null state.
      return progressManager.run(task);
    } catch (Throwable e) {
      ExceptionReporter.reportError(getProject(), Messages2.RUN_STATE_ERROR, e);
      return null;
    }
  }

  @Override
  public void writeExternal(Element element) {
    super.writeExternal(element);
    // The name is stored beside the settings so readExternal can restore it.
    Element settingsElement = new Element("settings");
    settingsElement.setAttribute("run-config-name", getName());
    settings.writeTo(settingsElement);
    element.addContent(settingsElement);
  }

  @Override
  public void readExternal(Element element) {
    super.readExternal(element);
    Element settingsElement = element.getChild("settings");
    if (settingsElement == null) {
      // Without a settings child the settings from construction are kept unchanged.
      return; // No persisted run configuration settings to restore.
    }
    settings = CoverRunSettings.fromXml(settingsElement);
    // A missing attribute yields a null name.
    setName(settingsElement.getAttributeValue("run-config-name"));
  }

  /**
   * Tries suffixes " (2)" to " (999)" in order, e.g. with "X" and "X (2)" taken it returns "X
   * (3)"; a free name, or one whose every suffix is taken, is returned as given.
   */
  private static String uniqueName(String name, Collection<String> names) {
    if (names.contains(name)) {
      for (int index = 2; index < 1000; index++) {
        final String newName = String.format("%s (%s)", name, index);
        if (!names.contains(newName)) {
          return newName;
        }
      }
    }

    return name;
  }

  /**
   * Zero targets give a fixed name, one gives its short form, two give both short forms, and more
   * give the first two plus the remaining count, e.g. five targets pass 3.
   */
  private static String generateName(List<String> listOfTargets) {
    switch (listOfTargets.size()) {
      case 0:
        return Messages2.NO_TARGETS_NAME;
      case 1:
        return extractSimpleName(listOfTargets.get(0));
      case 2:
        return MessageFormat.format(Messages2.TWO_TARGETS_NAME_TEMPLATE,
            extractSimpleName(listOfTargets.get(0)),
            extractSimpleName(listOfTargets.get(1)));
      default:
        return MessageFormat.format(Messages2.MANY_TARGETS_NAME_TEMPLATE,
            extractSimpleName(listOfTargets.get(0)),
            extractSimpleName(listOfTargets.get(1)),
            listOfTargets.size() - 2);
    }
  }

  /**
   * The class-and-method pattern is tried before the last-segment pattern; a string neither
   * matches, such as a name with no dot, is returned whole.
   */
  private static String extractSimpleName(String fullyQualifiedName) {
    for (Pattern pattern: new Pattern[]{classMethodPattern, methodNamePattern}) {
      Matcher matcher = pattern.matcher(fullyQualifiedName);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return fullyQualifiedName;
  }

  private void refreshTestTargets() {
    // May be a sibling ".main" module rather than the configuration module itself (see
    // findConfiguredModule).
    Module module = findConfiguredModule();
    if (module == null) {
      // Without a module the caches keep whatever values they held before.
      return;
    }
    PsiElementResolver elementResolver = PsiElementResolver.forModule(getProject(), module);
    List<PsiMethod> methods;
    // Prefix and package scopes scan every method under the root package in the module's runtime
    // scope, excluding tests, and match ids by plain string prefix, so "com.a" also matches ids
    // under "com.ab".
    if (isPrefixScope() || isPackageScope()) {
      PsiPackage rootPackage = JavaPsiFacade.getInstance(getProject()).findPackage("");
      if (rootPackage == null) {
        // No root package means nothing can be scanned; the caches are left as they were.
        return;
      }
      PsiMethodFinder methodFinder = new PsiMethodFinder();
      List<PsiMethod> allMethods = methodFinder.collectMethods(
          rootPackage,
          GlobalSearchScope.moduleRuntimeScope(module, false)
      );

      methods = settings.getSelectedElements()
          .stream()
          .flatMap(selected ->
              allMethods
                  .stream()
                  .filter(method -> {
                    String methodId = methodFinder.getMethodId(method);
                    // An empty selected string matches every method that has an id.
                    if (methodId != null && methodId.startsWith(selected)) {
                      return true;
                    }
                    return false;
                  })
          )
          .distinct()
          .filter(method -> {
            if (PsiMethodFinder.isInTestSourceDirectory(method)) {
              return false;
            }
            return true;
          })
          .collect(toList());
    } else {
      // Class and method scopes resolve one element from the first unique target; any scope other
      // than the four constants reaches findElement's default branch and throws
      // IllegalStateException.
      methods = resolveMethods(
          settings.getSelectionScope(),
          settings.getSelectedElements(),
          elementResolver,
          notifier
      );
    }
    // Filtering happens before the three caches are derived, so all of them describe the same
    // method list.
    methods =
        LicenseLimitCheck.readActionFunction(CoverRunConfiguration::filterNonLocal).apply(methods);
    nonPrivateMethodNames = getNonPrivateMethodNames(methods);
    allMethodNames = getAllMethodNames(methods);
    classNames = collectClassNames(methods, elementResolver);
  }

  /**
   * Drops methods with no containing class or whose class is local or anonymous.
   */
  private static List<PsiMethod> filterNonLocal(List<PsiMethod> methods) {
    return methods.stream()
        .filter(
            method -> {
              PsiClass psiClass = method.getContainingClass();
              return psiClass != null && !PsiUtil.isLocalOrAnonymousClass(psiClass);
            })
        .collect(toList());
  }

  private List<PsiMethod> resolveMethods(
      String scope, List<String> listOfTargets, PsiElementResolver elementResolver, ErrorNotifier notifier) {
    // Targets are trimmed and deduplicated first; the list must hold at least one entry, because
    // only the first is used and get(0) throws on an empty list.
    final List<String> uniqueTargets =
        listOfTargets.stream().map(String::trim).distinct().collect(toList());
    final String methodName = uniqueTargets.get(0);

    // Only package scope accepts an empty name; otherwise the user gets an info notification and
    // no methods.
    if (!CoverRunSettings.PACKAGE_SCOPE.equals(scope) && methodName.isEmpty()) {
      final String message = MessageFormat.format(Messages2.EMPTY_TARGET_MESSAGE_TEMPLATE, scope);
      notifier.notifyInfo(Messages2.EMPTY_TARGET_TITLE, message, true);
      return emptyList();
    }
    final PsiElement psiElement = findElement(elementResolver, scope, methodName);
    if (psiElement == null) {
      String title = MessageFormat.format(Messages2.TARGET_NOT_FOUND_TITLE_TEMPLATE, scope);
      String message = MessageFormat.format(Messages2.TARGET_NOT_FOUND_MESSAGE_TEMPLATE, scope, methodName);
      notifier.notifyInfo(title, message, true);
      return emptyList();
    }
    // Collects methods under the resolved element, limited to the production sources of the
    // configuration module.
    return findMethods(psiElement);
  }

  private List<PsiMethod> findMethods(PsiElement element) {
    return methodFinder.collectMethods(element, getSearchScope());
  }

  /**
   * Reads the configuration module directly, not the ".main" substitute picked by
   * findConfiguredModule, and excludes test sources.
   */
  private GlobalSearchScope getSearchScope() {
    Module module = GeneratorUtils.requireNonNull(getConfigurationModule().getModule());
    return module.getModuleScope(false);
  }

  @Nullable
  private static PsiElement findElement(
      PsiElementResolver elementResolver, String scope, String identifier) {
    // Prefix scope has no single element to resolve, so it falls to the default branch like any
    // unknown value.
    switch (scope) {
      case CoverRunSettings.PACKAGE_SCOPE:
        return elementResolver.resolvePackage(identifier).orElse(null);
      case CoverRunSettings.CLASS_SCOPE:
        return elementResolver.resolveClass(identifier).orElse(null);
      case CoverRunSettings.METHOD_SCOPE:
        return elementResolver.resolveMethod(identifier).orElse(null);
      default:
        throw new IllegalStateException("Unexpected scope: " + scope);
    }
  }

  @Override
  public boolean isBuildBeforeLaunchAddedByDefault() {
    return false;
  }

  /**
   * These checks call equals on the constant, so a null scope yields false rather than throwing.
   */
  public final boolean isPrefixScope() {
    return CoverRunSettings.PREFIX_SCOPE.equals(settings.getSelectionScope());
  }

  public final boolean isPackageScope() {
    return CoverRunSettings.PACKAGE_SCOPE.equals(settings.getSelectionScope());
  }

  public final boolean isClassScope() {
    return CoverRunSettings.CLASS_SCOPE.equals(settings.getSelectionScope());
  }

  public final boolean isMethodScope() {
    return CoverRunSettings.METHOD_SCOPE.equals(settings.getSelectionScope());
  }

  /**
   * Containing classes are read inside a read action and deduplicated, so each class is named once
   * however many of its methods were found.
   */
  private static List<String> collectClassNames(
      List<PsiMethod> psiMethods, PsiElementResolver elementResolver) {
    return elementResolver.toNames(
        psiMethods
            .stream()
            .map(
                method -> {
                  return ReadAction.compute(() -> method.getContainingClass());
                })
            .distinct()
            .collect(toList()));
  }

  /**
   * Methods without an id are dropped; duplicates are kept here, unlike the non-private list.
   */
  private List<String> getAllMethodNames(List<PsiMethod> methods) {
    return methods
        .stream()
        .map(methodFinder::getMethodId)
        .filter(Objects::nonNull)
        .collect(toList());
  }

  private List<String> getNonPrivateMethodNames(List<PsiMethod> methods) {
    return getNonPrivate(methods)
        .stream()
        .map(methodFinder::getMethodId)
        .filter(Objects::nonNull)
        .collect(toList());
  }

  private static List<PsiMethod> getNonPrivate(List<PsiMethod> psiMethods) {
    return psiMethods
        .stream()
        .filter(CoverRunConfiguration::isNotPrivate)
        .distinct()
        .collect(toList());
  }

  /**
   * The modifier is read inside a read action so the PSI can be queried from the calling thread.
   */
  private static boolean isNotPrivate(PsiMethod psiMethod) {
    return !ReadAction.compute(() -> psiMethod.hasModifierProperty(
        PsiModifier.PRIVATE));
  }

  /**
   * Returns a copy, so callers may change the list without altering the cache.
   */
  public final List<String> getMethodNames() {
    refreshTestTargets();
    return new ArrayList<>(nonPrivateMethodNames);
  }

  /**
   * The resolver's module is used only when no configured module is found.
   */
  @Nullable
  public final Module findModule(TargetResolver resolver) {
    return Optional.ofNullable(findConfiguredModule())
        .orElse(resolver.getModule().orElse(null));
  }

  @Nullable
  private Module findConfiguredModule() {
    Module module = getConfigurationModule().getModule();
    // A Gradle module without source roots is swapped for a module that has roots and whose name
    // ends in its name plus ".main", e.g. "app" becomes "proj.app.main"; with no match the
    // original module is kept.
    if (module != null && new BuildSystemDetector().isGradleModule(module)) {
      if (!hasSourceRoots(module)) {
        ModuleManager moduleManager = ModuleManager.getInstance(getProject());
        return moduleManager.moduleGraph().getNodes()
            .stream()
            .filter(this::hasSourceRoots)
            .filter(candidate -> candidate.getName().endsWith(module.getName() + ".main")).findFirst()
            .orElse(module);
      }
    }
    return module;
  }

  @VisibleForTesting
  boolean hasSourceRoots(Module module) {
    // Counts only non-test source roots.
    return ModuleRootManager.getInstance(module)
        .getSourceRoots(false).length != 0;
  }

  /**
   * Sets the module the configuration runs against, which refreshTestTargets and getSearchScope
   * read; the target module below is stored separately.
   */
  @Override
  public void setModule(@Nullable Module module) {
    getConfigurationModule().setModule(module);
  }

  public final void setTargetModule(Module module) {
    this.module = module;
  }

  public final Module getTargetModule() {
    return module;
  }

  /**
   * Returns the cached list itself rather than a copy.
   */
  public final List<String> getClassNames() {
    refreshTestTargets();
    return classNames;
  }

  /**
   * Returns the settings' own list, which setSelectedElements refills in place.
   */
  public final List<String> getSelectedElements() {
    return settings.getSelectedElements();
  }

  public final String getScope() {
    return settings.getSelectionScope();
  }

  public final void setScope(String scope) {
    settings.setSelectionScope(scope);
  }

  public final void setSelectedElements(List<String> elements) {
    settings.setSelectedElements(elements);
  }

  public final void setJvmArgs(@Nullable String jvmArgs) {
    settings.setJvmArgs(jvmArgs);
  }

  public final String getJvmArgs() {
    return settings.getJvmArgs();
  }

  /**
   * Replaces the stored variables in place; getEnvs hands back a copy.
   */
  @Override
  public void setEnvs(Map<String, String> envMap) {
    settings.setEnvs(envMap);
  }

  @Override
  public Map<String, String> getEnvs() {
    return settings.getEnvs();
  }

  @Override
  public void setPassParentEnvs(boolean passParentEnvs) {
    settings.setPassParentEnvs(passParentEnvs);
  }

  @Override
  public boolean isPassParentEnvs() {
    return settings.isPassParentEnvs();
  }

  /**
   * Every module of the project is offered as a valid choice.
   */
  @Override
  public Collection<Module> getValidModules() {
    return Arrays.asList(ModuleManager.getInstance(getProject()).getModules());
  }

  /**
   * Program parameters and the working directory are not kept: the setters discard their argument
   * and the getters return null.
   */
  @Override
  public void setProgramParameters(@Nullable String s) {
  }

  @Nullable
  @Override
  public String getProgramParameters() {
    return null;
  }

  @Override
  public void setWorkingDirectory(@Nullable String s) {
  }

  @Nullable
  @Override
  public String getWorkingDirectory() {
    return null;
  }

  /**
   * Returns a raw Stream over the methods the finder locates for the class across the project.
   */
  private static Stream findMethodsInClass(PsiMethodFinder methodFinder, PsiClass psiClass) {
    return methodFinder.findMethodsInProject(psiClass).stream();
  }
}
