/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the host's start.
 * It reads a plug-in's META-INF/plugin.xml, creates what it registers, opens a project (a folder
 * of Java sources and its class path), runs the startup activities, and performs what the user
 * names: an action on a file, class or method, the gutter markers of a class, completion at a
 * place, or the settings dialog.
 */
package com.intellij.host;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.diagnostic.MessagePool;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.ide.DataManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/** The host: one plug-in, one project. */
public class PluginHost {
  private final HostApplication app;
  private final PluginDescriptor plugin;
  private HostProject project;

  /** Loads the plug-in whose META-INF/plugin.xml the class path holds. */
  public PluginHost(HostApplication app, ClassLoader loader) throws Exception {
    this.app = app;
    ApplicationManager.setApplication(app);
    URL xml = null;
    for (Enumeration<URL> e = loader.getResources("META-INF/plugin.xml"); e.hasMoreElements();) {
      xml = e.nextElement();
    }
    if (xml == null) {
      throw new IllegalStateException("no META-INF/plugin.xml on the class path");
    }
    plugin = new PluginDescriptor(xml, loader);
    PluginManagerCore.register(plugin);
    for (Map<String, String> s : plugin.extensions("applicationService")) {
      Class<?> impl = load(s.get("serviceImplementation"));
      if (impl != null) {
        Class<?> api = s.containsKey("serviceInterface") ? load(s.get("serviceInterface")) : impl;
        app.registerService(api == null ? impl : api, impl);
      }
    }
    for (Object type : instances("configurationType", "implementation", Object.class)) {
      HostExtensions.register(type);
    }
    for (Map<String, String> g : plugin.extensions("notificationGroup")) {
      NotificationGroupManager.getInstance().register(new NotificationGroup(g.get("id"), NotificationType.INFORMATION));
    }
  }

  public PluginDescriptor getPlugin() {
    return plugin;
  }

  public HostProject getProject() {
    return project;
  }

  /** The class of that name, or null (with a note) when the plug-in build lacks it. */
  private Class<?> load(String name) {
    try {
      return Class.forName(name, true, plugin.getPluginClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      System.err.println("[host] not loaded: " + name + " (" + e + ")");
      return null;
    }
  }

  /** A new instance of each extension of the kind whose class (attribute) loads. */
  public <T> List<T> instances(String kind, String attribute, Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Map<String, String> e : plugin.extensions(kind)) {
      Class<?> c = load(e.get(attribute));
      if (c != null) {
        try {
          java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
          k.setAccessible(true);
          result.add(type.cast(k.newInstance()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
          System.err.println("[host] cannot create " + c.getName() + ": " + ex);
        }
      }
    }
    return result;
  }

  /** Opens the folder as the project, registers the tool windows, runs the startup activities. */
  public HostProject openProject(Path dir, List<Path> classPath) {
    project = new HostProject(dir, classPath);
    for (Map<String, String> w : plugin.extensions("toolWindow")) {
      ToolWindowManager.getInstance(project).registerToolWindow(w.get("id"));
    }
    List<Future<?>> background = new ArrayList<>();
    for (StartupActivity a : instances("postStartupActivity", "implementation", StartupActivity.class)) {
      Runnable run = () -> {
        try {
          a.runActivity(project);
        } catch (RuntimeException | LinkageError e) {
          com.intellij.openapi.diagnostic.Logger.getInstance(a.getClass()).error("startup activity failed", e);
        }
      };
      if (a instanceof StartupActivity.Background) {
        background.add(app.executeOnPooledThread(run));
      } else {
        run.run();
      }
    }
    for (Future<?> f : background) {
      try {
        f.get();
      } catch (Exception e) {
        System.err.println("[host] " + e);
      }
    }
    settle();
    return project;
  }

  /** Waits until the work queued on the event thread so far has run. */
  public void settle() {
    app.invokeAndWait(() -> { });
  }

  /**
   * The element a user names: a source file (path), a class (qualified name) or a method
   * (Class#method); null when there is none.
   */
  public PsiElement find(String target) {
    if (target == null) {
      return null;
    }
    String cls = target;
    String method = null;
    if (target.contains("#")) {
      cls = target.substring(0, target.indexOf('#'));
      method = target.substring(target.indexOf('#') + 1);
    }
    if (cls.endsWith(".java")) {
      File f = new File(cls).isAbsolute() ? new File(cls) : project.getBase().resolve(cls).toFile();
      VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(f);
      return vf == null ? null : PsiManager.getInstance(project).findFile(vf);
    }
    PsiClass c = JavaPsiFacade.getInstance(project).findClass(cls, GlobalSearchScope.projectScope(project));
    if (c == null || method == null) {
      return c;
    }
    for (PsiMethod m : c.getMethods()) {
      if (m.getName().equals(method)) {
        return m;
      }
    }
    return null;
  }

  /** The element the user names; a mistake when there is none. */
  private PsiElement require(String target) {
    PsiElement element = find(target);
    if (element == null) {
      throw new IllegalArgumentException("not found in the project: " + target);
    }
    return element;
  }

  /** The data an action gets for the element: project, module, file, element and an editor at it. */
  public DataContext dataFor(PsiElement element) {
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), project);
    data.put(LangDataKeys.MODULE.getName(), project.getModule());
    if (element != null) {
      PsiFile file = element.getContainingFile();
      data.put(CommonDataKeys.PSI_ELEMENT.getName(), element);
      data.put(LangDataKeys.PSI_ELEMENT_ARRAY.getName(), new PsiElement[] {element});
      if (file != null) {
        data.put(CommonDataKeys.PSI_FILE.getName(), file);
        data.put(CommonDataKeys.VIRTUAL_FILE.getName(), file.getVirtualFile());
        Document doc = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
        if (doc != null) {
          HostEditor editor = new HostEditor(project, doc, Math.max(0, element.getTextOffset()));
          data.put(CommonDataKeys.EDITOR.getName(), editor);
          DataContext context = data::get;
          DataManager.getInstance().registerDataContext(editor.getComponent(), context);
        }
      }
    }
    return data::get;
  }

  /** Performs the registered action on the element, as a user choosing it from a menu. */
  public AnActionEvent perform(String actionId, PsiElement element) {
    Map<String, String> a = plugin.actions().get(actionId);
    if (a == null) {
      throw new IllegalArgumentException("no action " + actionId + "; registered: " + plugin.actions().keySet());
    }
    Class<?> c = load(a.get("class"));
    if (c == null) {
      throw new IllegalStateException("action " + actionId + " is not in the plug-in build");
    }
    AnAction action;
    try {
      java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
      k.setAccessible(true);
      action = (AnAction) k.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    if (action.getTemplatePresentation().getText() == null) {
      action.getTemplatePresentation().setText(a.get("text"));
    }
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "MainMenu", dataFor(element));
    action.update(event);
    if (event.getPresentation().isEnabled() && event.getPresentation().isVisible()) {
      action.actionPerformed(event);
    } else {
      System.err.println("[host] action " + actionId + " is not available here");
    }
    settle();
    return event;
  }

  /** The gutter markers the registered providers give for the elements of the file. */
  public List<LineMarkerInfo<?>> gutter(PsiFile file) {
    List<LineMarkerInfo<?>> result = new ArrayList<>();
    List<LineMarkerProvider> providers =
        instances("codeInsight.lineMarkerProvider", "implementationClass", LineMarkerProvider.class);
    List<PsiElement> all = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, PsiElement.class));
    for (PsiElement e : all) {
      for (LineMarkerProvider p : providers) {
        LineMarkerInfo<?> info = p.getLineMarkerInfo(e);
        if (info != null) {
          result.add(info);
        }
      }
    }
    return result;
  }

  /**
   * The run configurations the registered producers make for the element, as the IDE's run context
   * menu asks them: each is added to the project's run configurations and selected.
   */
  @SuppressWarnings("unchecked")
  public List<RunConfiguration> runConfigurations(PsiElement element) {
    List<RunConfiguration> result = new ArrayList<>();
    ConfigurationContext context = new ConfigurationContext(project, project.getModule(), element);
    RunManager runs = RunManager.getInstance(project);
    for (LazyRunConfigurationProducer<RunConfiguration> p
        : instances("runConfigurationProducer", "implementation", LazyRunConfigurationProducer.class)) {
      RunConfiguration configuration = p.createConfigurationFromContext(context);
      if (configuration != null) {
        RunnerAndConfigurationSettings settings = runs.createConfiguration(configuration, p.getConfigurationFactory());
        runs.addConfiguration(settings);
        runs.setSelectedConfiguration(settings);
        result.add(configuration);
      }
    }
    return result;
  }

  /**
   * Hands each error logged so far that nobody has read or reported to the plug-in's error handler,
   * as the IDE's error dialog does when the user chooses the handler's report action, and prints
   * how each report went.
   */
  public void reportErrors() {
    for (ErrorReportSubmitter handler : instances("errorHandler", "implementation", ErrorReportSubmitter.class)) {
      for (AbstractMessage m : MessagePool.getInstance().getFatalErrors(false, false)) {
        if (!m.isSubmitting()) {
          m.setSubmitting(true);
          System.err.println("[host] " + handler.getReportActionText() + ": " + m.getMessage());
          handler.submit(new IdeaLoggingEvent[] {new IdeaLoggingEvent(m.getMessage(), m.getThrowable(), m)}, null,
              null, info -> {
                m.setSubmitted(info);
                System.err.println("[host] error report: " + info.getStatus());
              });
        }
      }
    }
  }

  /** The suggestions of the registered completion contributors at the offset of the file. */
  public List<LookupElement> complete(PsiFile file, int offset, CompletionType type) {
    CompletionResultSet result = new CompletionResultSet();
    PsiElement position = file.findElementAt(offset);
    Document doc = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
    CompletionParameters parameters =
        new CompletionParameters(position, file, type, offset, new HostEditor(project, doc, offset));
    for (CompletionContributor c : instances("completion.contributor", "implementationClass", CompletionContributor.class)) {
      c.fillCompletionVariants(parameters, result);
    }
    return result.getElements();
  }

  /**
   * Renames a top-level class, as the host's rename refactoring: the registered refactoring
   * listeners are asked before, the class, its constructors and its file are renamed, and the
   * listeners are told after. Returns the renamed class.
   */
  public PsiClass renameClass(PsiClass psiClass, String newName) throws java.io.IOException {
    List<com.intellij.refactoring.listeners.RefactoringElementListener> listeners = new ArrayList<>();
    for (com.intellij.refactoring.listeners.RefactoringElementListenerProvider p : instances(
        "refactoring.elementListenerProvider", "implementation",
        com.intellij.refactoring.listeners.RefactoringElementListenerProvider.class)) {
      com.intellij.refactoring.listeners.RefactoringElementListener l = p.getListener(psiClass);
      if (l != null) {
        listeners.add(l);
      }
    }
    String oldName = psiClass.getName();
    String qualified = psiClass.getQualifiedName();
    PsiFile file = psiClass.getContainingFile();
    Path path = file.getVirtualFile().toNioPath();
    List<com.intellij.openapi.util.TextRange> names = new ArrayList<>(List.of(nameRange(psiClass)));
    for (PsiMethod constructor : psiClass.getConstructors()) {
      names.add(constructor.getNameIdentifier().getTextRange());
    }
    names.sort((x, y) -> Integer.compare(y.getStartOffset(), x.getStartOffset()));
    StringBuilder renamed = new StringBuilder(file.getText());
    for (com.intellij.openapi.util.TextRange name : names) {
      renamed.replace(name.getStartOffset(), name.getEndOffset(), newName);
    }
    java.nio.file.Files.writeString(path, renamed);
    if (path.getFileName().toString().equals(oldName + ".java")) {
      java.nio.file.Files.move(path, path.resolveSibling(newName + ".java"));
    }
    String newQualified = qualified.substring(0, qualified.length() - oldName.length()) + newName;
    PsiClass result = (PsiClass) find(newQualified);
    listeners.forEach(l -> l.elementRenamed(result));
    return result;
  }

  /** The range of a class's name. */
  private static com.intellij.openapi.util.TextRange nameRange(PsiClass c) {
    for (PsiElement e : c.getChildren()) {
      if (e instanceof com.intellij.psi.PsiIdentifier && c.getName().equals(e.getText())) {
        return e.getTextRange();
      }
    }
    throw new IllegalArgumentException("no name in " + c);
  }

  /** Opens the registered settings page in the settings dialog. */
  @SuppressWarnings("unchecked")
  public void openSettings() {
    for (Map<String, String> c : plugin.extensions("applicationConfigurable")) {
      Class<?> k = load(c.get("instance"));
      if (k != null) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, (Class<? extends Configurable>) k);
      }
    }
  }

  /** Stores the settings and closes the project. */
  public void exit() {
    app.dispose();
    if (project != null) {
      project.close();
    }
  }

  /**
   * Starts the host: {@code PROJECT_DIR [--cp CLASS_PATH] COMMAND [ARGS]}, where COMMAND is
   * {@code action ACTION_ID [FILE|CLASS|CLASS#METHOD]}, {@code gutter FILE|CLASS},
   * {@code complete FILE LINE COLUMN [basic|smart]}, {@code rename CLASS NEW_NAME},
   * {@code runconfig CLASS|CLASS#METHOD}, {@code settings} or {@code actions}. A mistake in the command
   * ends the run with its message (exit 2); an error from the plug-in is logged and handed to the
   * plug-in's error handler, as the IDE does, and ends the run (exit 1).
   */
  public static void main(String[] args) throws Exception {
    String usage = "usage: PluginHost PROJECT_DIR [--cp CLASS_PATH] action ACTION_ID [FILE|CLASS|CLASS#METHOD]"
        + " | gutter FILE|CLASS | complete FILE LINE COLUMN [basic|smart] | rename CLASS NEW_NAME"
        + " | runconfig CLASS|CLASS#METHOD | settings | actions";
    if (args.length < 2) {
      System.err.println(usage);
      System.exit(2);
    }
    List<String> rest = new ArrayList<>(List.of(args));
    Path dir = Paths.get(rest.remove(0));
    List<Path> classPath = new ArrayList<>();
    PluginHost host = null;
    try {
      if (rest.get(0).equals("--cp")) {
        rest.remove(0);
        for (String p : rest.remove(0).split(File.pathSeparator)) {
          classPath.add(Paths.get(p));
        }
      }
      host = new PluginHost(new HostApplication(), PluginHost.class.getClassLoader());
      host.openProject(dir, classPath);
      host.run(rest);
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      System.err.println("[host] " + (e instanceof IllegalArgumentException ? e.getMessage() : usage));
      System.exit(2);
    } catch (Exception | LinkageError e) {
      com.intellij.openapi.diagnostic.Logger.getInstance(PluginHost.class).error(e.toString(), e);
      if (host != null) {
        host.reportErrors();
      }
      System.exit(1);
    }
    host.settle();
    host.reportErrors();
    host.exit();
    System.exit(0);
  }

  /** Performs the command a user names. */
  private void run(List<String> rest) throws Exception {
    String command = rest.remove(0);
    switch (command) {
      case "actions":
        plugin.actions().forEach((id, a) -> System.out.println(id + "\t" + a.get("text")));
        break;
      case "action": {
        String actionId = rest.remove(0);
        perform(actionId, rest.isEmpty() ? null : require(rest.get(0)));
        app.awaitPooledThreads();
        break;
      }
      case "gutter": {
        PsiElement target = require(rest.get(0));
        PsiFile file = target instanceof PsiFile ? (PsiFile) target : target.getContainingFile();
        Document doc = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
        for (LineMarkerInfo<?> info : gutter(file)) {
          GutterIconRenderer r = info.createGutterRenderer();
          System.out.println("line " + (doc.getLineNumber(info.getElement().getTextOffset()) + 1) + "\t"
              + info.getElement().getText() + "\t" + r.getIcon() + "\t" + r.getTooltipText()
              + (r.getClickAction() == null ? "" : "\tclick: " + r.getClickAction().getClass().getName()));
        }
        break;
      }
      case "complete": {
        PsiFile file = (PsiFile) require(rest.get(0));
        Document doc = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
        int offset = doc.getLineStartOffset(Integer.parseInt(rest.get(1)) - 1) + Integer.parseInt(rest.get(2)) - 1;
        CompletionType type = rest.size() > 3 ? CompletionType.valueOf(rest.get(3).toUpperCase()) : CompletionType.SMART;
        for (LookupElement e : complete(file, offset, type)) {
          System.out.println(e.getLookupString());
        }
        break;
      }
      case "settings":
        openSettings();
        break;
      case "rename": {
        PsiElement target = require(rest.get(0));
        if (!(target instanceof PsiClass)) {
          throw new IllegalArgumentException("not a class: " + rest.get(0));
        }
        System.out.println("renamed to " + renameClass((PsiClass) target, rest.get(1)).getQualifiedName());
        break;
      }
      case "runconfig": {
        List<RunConfiguration> made = runConfigurations(require(rest.get(0)));
        if (made.isEmpty()) {
          System.out.println("no run configuration for " + rest.get(0));
        }
        for (RunConfiguration c : made) {
          System.out.println("run configuration: " + c.getName() + " (" + c.getFactory().getType().getDisplayName() + ")");
        }
        break;
      }
      default:
        throw new IllegalArgumentException("unknown command " + command);
    }
  }
}
