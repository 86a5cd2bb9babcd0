/*
 * Builds and updates an IDE tool-window tab that shows one test-generation run as a tree of report
 * nodes beside a detail pane, and acts as the run's event listener. The constructor builds the
 * panel on the UI thread, with three stage nodes (preparation, environment check, writing) under a
 * hidden root. Class and method nodes are created lazily under the writing stage as events name
 * them. Stage events move currentNode from preparation to environment check to writing. Log
 * messages go to currentNode, and the detail pane is redrawn only when the affected node is the
 * selected one. Abort, error and session-end events set final statuses, turn nodes still running
 * into errors and make the tab closable.
 */
package com.zalviren.intellij.plugin.toolWindow;

import static com.zalviren.intellij.plugin.threading.LicenseLimitCheck.computeOnEdt;
import static com.zalviren.intellij.plugin.threading.LicenseLimitCheck.runOnEdt;

import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.HtmlLinks;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.AbstractOrInterfaceMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.refactor.dependency.DependencyMatcher;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.ui.DelegatingHyperlinkListener;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Listener callbacks can arrive on any thread, so node creation and tree changes go through
 * computeOnEdt or runOnEdt, and the shared maps are concurrent.
 */
public class GenerationToolWindow implements TestGenerationListener {
  private final TelemetryService telemetry;
  private JEditorPane editorPane;
  private JScrollPane scrollPane;
  private final Project project;
  private final Module module;
  /**
   * Filled only in buildPanel, so nodeForStep returns null for any stage looked up before the
   * panel is built.
   */
  private final Map<TaskStage, ReportNode> stepNodes = new ConcurrentHashMap<>();
  /**
   * One node per class name; computeIfAbsent keeps a name from getting two nodes when events race.
   */
  private final Map<String, ReportNode> classNodes = new ConcurrentHashMap<>();
  /**
   * One node per method, created by nodeForMethod under its class node.
   */
  private final Map<Member, ReportNode> methodNodes = new ConcurrentHashMap<>();
  /**
   * Makes sure the abstract-method notice is logged at most once per class.
   */
  private final Set<String> reportedClasses = new LinkedHashSet<>();

  private final Application application = ApplicationManager.getApplication();

  /**
   * Built during field initialisation, before the constructor body, so buildPanel can attach the
   * stage nodes to it.
   */
  private final ReportNode rootNode =
      computeOnEdt(application, () -> new ReportNode(TaskStage.ROOT.name));
  /**
   * The node whose details the right pane shows; tree selection and stage transitions update it,
   * and refreshDetails reads it.
   */
  private ReportNode selectedNode;

  /**
   * Receives the messages from onMessage, onStatus and onError; it starts at preparation and is
   * moved by onStop and onClassesFound.
   */
  private ReportNode currentNode;
  private final Content content;
  private final CoverRunConfiguration runConfiguration;
  private Tree tree;
  private final ErrorNotifier errorLogger;
  private final TestGenerationReportManager reportManager;
  private final boolean detailed;
  /**
   * Set by onRunFinished and read by onStop, onOptionsSet and onSessionMessage, which then take
   * their error branches.
   */
  private volatile boolean aborted = false;
  private OnePixelSplitter splitter;
  /**
   * Nodes that render into their own component instead of the shared editor pane; only the
   * environment-check panel is registered.
   */
  private Map<ReportNode, JComponent> detailViews = new ConcurrentHashMap<>();
  private DelegatingHyperlinkListener hyperlinkHandler;

  /**
   * Creates a tool window for the main test generation view.
   *
   * @param runConfiguration the runConfiguration which is generating tests.
   * @param manager The report manager for this run.
   */
  public GenerationToolWindow(
      final CoverRunConfiguration runConfiguration,
      TestGenerationReportManager manager,
      TelemetryService telemetry) {
    // Same as the detailed constructor with detailed set to false.
    this(runConfiguration, manager, telemetry, false);
  }

  /**
   * Creates a tool window for the detailed test generation view.
   *
   * @param runConfiguration the runConfiguration which is generating tests.
   * @param reportManager The report manager for this run.
   * @param telemetry The plugin telemetry service for this run.
   * @param detailed true if it should use the detailed view, false for the standard one.
   */
  public GenerationToolWindow(
      final CoverRunConfiguration runConfiguration,
      TestGenerationReportManager reportManager,
      TelemetryService telemetry,
      boolean detailed) {
    this.project = runConfiguration.getProject();
    this.module = runConfiguration.getTargetModule();
    this.telemetry = telemetry;
    this.errorLogger = new ErrorNotifier(project);

    this.reportManager = reportManager;

    this.runConfiguration = runConfiguration;
    this.detailed = detailed;
    final ToolWindow toolWindow =
        ToolWindowManager.getInstance(project).getToolWindow("Diffblue Cover");
    final ContentManager contentManager = toolWindow.getContentManager();
    final ContentFactory factory = contentManager.getFactory();

    // The panel is built on the UI thread before it is wrapped; the final true passes isLockable
    // to createContent.
    content =
        factory.createContent(
            computeOnEdt(application, this::buildPanel), runConfiguration.getName(), true);
    runOnEdt(application, () -> contentManager.addContent(content));
    // The tab cannot be closed while the run is going on; the end-of-run handlers make it closable
    // again.
    setContentCloseable(false);
    runOnEdt(application, () -> contentManager.setSelectedContent(content, true, true));
    runOnEdt(application, toolWindow::show);
  }

  /**
   * Content state is changed on the UI thread whatever thread calls this.
   */
  private void setContentCloseable(boolean closeable) {
    runOnEdt(application, () -> content.setCloseable(closeable));
  }

  /**
   * Has to run before any event handler, because it sets the editorPane, hyperlinkHandler, tree,
   * scrollPane and splitter fields that refreshDetails and node creation use.
   */
  private JComponent buildPanel() {
    JComponent ui = new JPanel(new BorderLayout());

    JEditorPane editorPane = new JEditorPane("text/html", "");
    // Makes the HTML use the component's own font and colours.
    editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    editorPane.setEditable(false);
    hyperlinkHandler =
        new DelegatingHyperlinkListener(
            false,
            project,
            JavaPsiFacade.getInstance(project),
            PsiUtilCore::getVirtualFile,
            FileDocumentManager.getInstance(),
            new DependencyMatcher());
    editorPane.addHyperlinkListener(hyperlinkHandler);
    this.editorPane = editorPane;

    stepNodes.put(TaskStage.ROOT, rootNode);
    final ReportNode prepareNode = new ReportNode(TaskStage.PREPARE.name);
    // The environment-check stage is a ResultsPanel, which gives onClassStarted, onClassFinished
    // and onClassFailed somewhere to add sections while it is current.
    ResultsPanel envNode =
        new ResultsPanel(
            TaskStage.ENVIRONMENT_CHECK.name, hyperlinkHandler, project, module, telemetry);
    // The detailed flag picks DetailReportNode for the writing stage and, later, for every class
    // and method node.
    final ReportNode writeNode =
        detailed ? new DetailReportNode(TaskStage.WRITE.name) : new ReportNode(TaskStage.WRITE.name);
    stepNodes.put(TaskStage.PREPARE, prepareNode);
    rootNode.add(prepareNode);
    stepNodes.put(TaskStage.ENVIRONMENT_CHECK, envNode);
    rootNode.add(envNode);
    stepNodes.put(TaskStage.WRITE, writeNode);
    rootNode.add(writeNode);

    detailViews.put(envNode, envNode.createContent());

    tree = new Tree(rootNode);
    UIUtil.putClientProperty(tree, AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, Boolean.TRUE);
    // Initial state: root and preparation running, with preparation both current and selected, so
    // the first log shows at once.
    rootNode.setStatus(TestStatus.RUNNING);
    nodeForStep(TaskStage.PREPARE).setStatus(TestStatus.RUNNING);
    currentNode = nodeForStep(TaskStage.PREPARE);
    selectedNode = nodeForStep(TaskStage.PREPARE);

    // The root is hidden so the three stages appear as top-level rows.
    tree.setRootVisible(false);
    tree.setCellRenderer(new ReportTreeRenderer());
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // When the selection is cleared, the selected node is null and is ignored, so the last shown
    // node stays in the pane.
    tree.addTreeSelectionListener(
        event -> {
          ReportNode selected = (ReportNode) tree.getLastSelectedPathComponent();
          if (selected == null) return;
          selectedNode = selected;
          scheduleRefresh();
        });
    JScrollPane scrollTree = ScrollPaneFactory.createScrollPane(tree);
    scrollTree.setMinimumSize(new Dimension(200, 30));
    scrollPane = ScrollPaneFactory.createScrollPane(editorPane);
    // false gives a side-by-side split; the tree takes 30% of the width.
    splitter = new OnePixelSplitter(false, 0.3f);
    splitter.setFirstComponent(scrollTree);
    splitter.setSecondComponent(scrollPane);
    ui.add(splitter);

    setNodeMessage(
        currentNode,
        MessageFormat.format(Messages2.GENERATION_STARTED, runConfiguration.getName()),
        null);
    return ui;
  }

  /**
   * Logs onto the node, then redraws the pane only if that node is the one being viewed.
   */
  private void setNodeMessage(ReportNode node, String message, @Nullable String styleClass) {
    node.log(message, styleClass);
    refreshIfSelected(node);
  }

  private void refreshIfSelected(ReportNode node) {
    if (node == selectedNode) {
      scheduleRefresh();
    }
  }

  /** Schedules a refresh of the contents of the detailed view pane on the UI thread. */
  private void scheduleRefresh() {
    runOnEdt(application, this::refreshDetails);
  }

  /**
   * A node registered in detailViews displays into its own component, which replaces the scroll
   * pane; any other node renders into the shared editor pane. Reselecting the tree path makes
   * stage changes made in code show as the tree selection.
   */
  private void refreshDetails() {
    boolean composite = detailViews.containsKey(selectedNode);
    selectedNode.display(composite ? detailViews.get(selectedNode) : editorPane);
    splitter.setSecondComponent(composite ? detailViews.get(selectedNode) : scrollPane);
    tree.setSelectionPath(new TreePath(selectedNode.getPath()));
  }

  /**
   * The class node is looked up or created before the method node, so the method always has a
   * parent. The new method node starts RUNNING, logs its start message and expands its class.
   */
  private ReportNode nodeForMethod(Member method) {
    String name = method.getName(Member.NameStyle.UNQUALIFIED);
    return methodNodes.computeIfAbsent(
        method,
        key -> {
          final ReportNode classNode = nodeForClass(method.getClassName());
          return computeOnEdt(
              application,
              () -> {
                final ReportNode methodNode =
                    detailed
                        ? new DetailReportNode(name, TestStatus.RUNNING)
                        : new ReportNode(name, TestStatus.RUNNING);
                classNode.add(methodNode);
                setNodeMessage(
                    methodNode,
                    MessageFormat.format(Messages2.METHOD_STARTED, HtmlLinks.methodLink(method)),
                    null);
                tree.expandPath(new TreePath(classNode.getPath()));
                // Forces the tree to redraw with the newly added child.
                tree.updateUI();
                return methodNode;
              });
        });
  }

  /**
   * Class nodes are always placed under the writing stage, whatever stage is current.
   */
  private ReportNode nodeForClass(String className) {
    return classNodes.computeIfAbsent(
        className,
        key ->
            computeOnEdt(
                ApplicationManager.getApplication(),
                () -> {
                  ReportNode node =
                      detailed ? new DetailReportNode(className) : new ReportNode(className);
                  stepNodes.get(TaskStage.WRITE).add(node);
                  // Expands the writing stage so the new class row is visible.
                  tree.expandPath(new TreePath(node.getPath()).getParentPath());
                  return node;
                }));
  }

  private void setClassMessage(String message, String className) {
    setNodeMessage(nodeForClass(className), message, null);
  }

  /**
   * Creates nodes for group methods not seen yet. For example, with status WARNING, a SUCCESS
   * method stays SUCCESS and a RUNNING one becomes WARNING.
   */
  private void markGroupStatus(ClassUnderTest group, TestStatus status) {
    group
        .getMethods()
        .forEach(
            method -> {
              ReportNode node = nodeForMethod(method);
              // methods that already succeeded keep their status
              if (node.getStatus() != TestStatus.SUCCESS) {
                node.setStatus(status);
              }
            });
  }

  private ReportNode nodeForStep(TaskStage step) {
    return stepNodes.get(step);
  }

  /**
   * Only class and method nodes are changed; stage and root nodes are set by the callers.
   */
  private void markRunningAsError() {
    Stream.concat(classNodes.values().stream(), methodNodes.values().stream())
        .forEach(
            valueNode -> {
              if (valueNode.getStatus() == TestStatus.RUNNING) {
                valueNode.setStatus(TestStatus.ERROR);
              }
            });
  }

  /** When a group message happens, we need to update three levels. */
  private Stream<ReportNode> nodesForGroup(ClassUnderTest group) {
    // The writing stage and class nodes are looked up eagerly here; method nodes are created only
    // as the stream is consumed, and a stream can be consumed only once.
    return Stream.concat(
        Stream.of(
            nodeForStep(TaskStage.WRITE),
            nodeForClass(group.getRepresentativeMethod().getClassName())),
        group.getMethods().stream().map(this::nodeForMethod));
  }

  @Override
  public final void onAnalysisResult(AnalyzerResult result) {
    // Each warning becomes one entry on the writing stage, class and method nodes. The member
    // comes from the CombinationException detail when present, otherwise from parsing the warning
    // text. With an empty result message, addMethod is used; otherwise addFailure is used with
    // that message.
    result
        .getWarnings()
        .forEach(
            w -> {
              boolean incomplete = result.getError() instanceof CombinationException;
              Optional<Member> maybeDetails =
                  incomplete
                      ? ((CombinationException) result.getError()).getDetail()
                      : Optional.empty();
              Member details = maybeDetails.orElseGet(() -> Member.parse(w));
              ClassUnderTest group = result.getClassInfo();
              Stream<ReportNode> groupNodes = nodesForGroup(group);
              if (result.getMessage().isEmpty()) {
                groupNodes.forEach(
                    node -> {
                      node.addMethod(details, incomplete);
                      refreshIfSelected(node);
                    });
              } else {
                groupNodes.forEach(
                    node -> {
                      node.addFailure(details, result.getMessage().get(), group, incomplete);
                      refreshIfSelected(node);
                    });
              }
            });
  }

  /**
   * Each node in the group's three levels gets the skip message, and methods that have not
   * succeeded turn WARNING.
   */
  @Override
  public final void onClassSkipped(ClassUnderTest group, BaseMessage message) {
    Stream<ReportNode> groupNodes = nodesForGroup(group);
    groupNodes.forEach(node -> node.addSupportMessage(message, group));
    markGroupStatus(group, TestStatus.WARNING);
  }

  /**
   * Abstract or interface methods get no node, only a single class-level notice; any other
   * untestable method just gets a RUNNING node so it shows in the tree.
   */
  @Override
  public final void onMethodUntestable(Member method, TestabilityMessage reason) {
    if (reason instanceof AbstractOrInterfaceMethodMessage) {
      String className = method.getClassName();
      if (!reportedClasses.contains(className)) {
        setClassMessage(Messages2.ABSTRACT_METHOD_SKIPPED, className);
        reportedClasses.add(className);
      }
    } else {
      nodeForMethod(method);
    }
  }

  /**
   * The message is attached only when the group has no incomplete tests. For example, with 0
   * complete and 2 incomplete tests there is no message, and the methods become PARTIAL.
   */
  @Override
  public final void onClassCompleted(
      ClassUnderTest group, Optional<BaseMessage> message, boolean givingUp) {
    if (message.isPresent()
        && reportManager.getMethodGroupIncompleteTestCount(group) == 0L) {
      Stream<ReportNode> methodTree = nodesForGroup(group);
      methodTree.forEach(node -> node.addSupportMessage(message.get(), group));
    }
    markGroupStatus(
        group,
        statusFromCounts(
            reportManager.getMethodGroupCompleteTestCount(group),
            reportManager.getMethodGroupIncompleteTestCount(group)));
  }

  /**
   * An empty message gives only the bold header; otherwise a colon and the message follow it.
   */
  private static String formatHtml(String header, String message) {
    if (message.isEmpty()) {
      return MessageFormat.format("<b>{0}</b>", header);
    } else {
      return MessageFormat.format("<b>{0}:</b> {1}", header, message);
    }
  }

  @Override
  public final void onMessage(String header, String message) {
    setNodeMessage(currentNode, formatHtml(header, message), null);
  }

  @Override
  public final void onStatus(String status, String message, boolean quiet) {
    // quiet adds the "quiet" style class to the logged line.
    setNodeMessage(currentNode, formatHtml(status, message), quiet ? "quiet" : null);
  }

  /**
   * Logs like an error, then ends the run as aborted.
   */
  @Override
  public final void onDebug(String status, String message) {
    onError(status, message);
    onRunFinished();
  }

  @Override
  public final void onError(String status, String message) {
    // Errors are logged with the "warn" style class on the current node.
    setNodeMessage(currentNode, formatHtml(status, message), "warn");
  }

  /**
   * Has an effect only while the environment-check panel is current; otherwise the event is
   * ignored.
   */
  @Override
  public final void onClassStarted(Fact<?> fact, Optional<String> detail) {
    if (currentNode instanceof ResultsPanel) {
      ResultsPanel resultsPanel = (ResultsPanel) currentNode;
      resultsPanel.addSection(fact, detail, null, ResultsPanel.DisplayStatus.IN_PROGRESS);
    }
  }

  @Override
  public final void onClassFinished(
      Fact<?> fact, Optional<String> detail, BaseMessage message) {
    if (currentNode instanceof ResultsPanel) {
      ResultsPanel resultsPanel = (ResultsPanel) currentNode;
      resultsPanel.addSection(fact, detail, message, ResultsPanel.DisplayStatus.WARNING);
    }
  }

  @Override
  public final void onClassFailed(Fact<?> fact, Optional<String> detail, BaseMessage message) {
    if (currentNode instanceof ResultsPanel) {
      ((ResultsPanel) currentNode).addSection(fact, detail, message, ResultsPanel.DisplayStatus.ERROR);
    }
    // a failure aborts the run
    onRunFinished();
  }

  /**
   * Marks the end of preparation. If the run was already aborted, preparation becomes ERROR and
   * the stage does not advance; otherwise the environment check becomes running, current and
   * selected.
   */
  @Override
  public void onStop() {
    if (aborted) {
      nodeForStep(TaskStage.PREPARE).setStatus(TestStatus.ERROR);
      setNodeMessage(currentNode, Messages2.PREPARE_ABORTED, null);
    } else {
      nodeForStep(TaskStage.PREPARE).setStatus(TestStatus.SUCCESS);
      nodeForStep(TaskStage.ENVIRONMENT_CHECK).setStatus(TestStatus.RUNNING);
      setNodeMessage(currentNode, Messages2.PREPARE_FINISHED, null);
      currentNode = nodeForStep(TaskStage.ENVIRONMENT_CHECK);
      selectedNode = nodeForStep(TaskStage.ENVIRONMENT_CHECK);
    }
    scheduleRefresh();
  }

  /**
   * Moves the view to the writing stage, which becomes running, current and selected.
   */
  @Override
  public final void onClassesFound(List<Member> classes) {
    nodeForStep(TaskStage.WRITE).setStatus(TestStatus.RUNNING);
    currentNode = nodeForStep(TaskStage.WRITE);
    selectedNode = nodeForStep(TaskStage.WRITE);
    scheduleRefresh();
  }

  /**
   * The final status comes from the run totals unless aborted. For example, 3 complete tests give
   * SUCCESS, and 0 complete with 1 incomplete give PARTIAL. Nodes still running become ERROR
   * afterwards.
   */
  @Override
  public final void onSessionMessage(Optional<BaseMessage> message) {
    // Handling final success or failure - there is a different message if it was interrupted
    if (aborted) {
      setNodeMessage(currentNode, Messages2.GENERATION_ABORTED, null);
    }
    TestStatus status =
        aborted
            ? TestStatus.ERROR
            : statusFromCounts(
                reportManager.getRunCompleteTestCount(),
                reportManager.getRunIncompleteTestCount());
    nodeForStep(TaskStage.WRITE).setStatus(status);
    rootNode.setStatus(status);
    markRunningAsError();
    setContentCloseable(true);
  }

  /**
   * Precedence is ERROR over WARNING over SUCCESS: an ERROR is never lowered, and a WARNING is not
   * replaced by SUCCESS. For example, a RUNNING step with needsNoClasses becomes WARNING and stays
   * so on later calls without flags.
   */
  @Override
  public final void onOptionsSet(boolean needsNoClasses, boolean needsNoSourceDirs) {
    ReportNode step = nodeForStep(TaskStage.ENVIRONMENT_CHECK);
    if (aborted || needsNoSourceDirs) {
      step.setStatus(TestStatus.ERROR);
    } else if (needsNoClasses && step.getStatus() != TestStatus.ERROR) {
      step.setStatus(TestStatus.WARNING);
    } else if (step.getStatus() != TestStatus.ERROR && step.getStatus() != TestStatus.WARNING) {
      step.setStatus(TestStatus.SUCCESS);
    }
    // Lets the panel redraw its header for the status just set.
    if (currentNode instanceof ResultsPanel) {
      ((ResultsPanel) currentNode).refreshStatus();
    }
    setNodeMessage(currentNode, Messages2.ENVIRONMENT_CHECK_FINISHED, null);
    scheduleRefresh();
  }

  /**
   * Reports the error in the tab and through the notifier, then marks statuses on the UI thread.
   * Unlike onRunFinished it leaves aborted unset, so a later onSessionMessage still derives the
   * status from the counts.
   */
  @Override
  public final void onErrorWithCause(String error, String message, Throwable t) {
    onError(error, message);
    errorLogger.logError(error, message, t);
    runOnEdt(
        application,
        () -> {
          rootNode.setStatus(TestStatus.ERROR);
          currentNode.setStatus(TestStatus.ERROR);
          markRunningAsError();
        });
    setContentCloseable(true);
  }

  @Override
  public final void onRunFinished() {
    // Set first so that later stage and session events take their aborted branches.
    aborted = true;
    // we still set the status of any generation currently in progress as ERROR
    runOnEdt(
        application,
        () -> {
          rootNode.setStatus(TestStatus.ERROR);
          currentNode.setStatus(TestStatus.ERROR);
          markRunningAsError();
        });
    setContentCloseable(true);
  }

  /**
   * Marks the class running and logs a start line with a link to the class.
   */
  @Override
  public final void onProgress(String className) {
    nodeForClass(className).setStatus(TestStatus.RUNNING);
    setClassMessage(
        MessageFormat.format(Messages2.CLASS_STARTED, HtmlLinks.classLink(className)), className);
  }

  /**
   * Only a class still RUNNING gets a status from its own counts; classes that already finished
   * keep theirs.
   */
  @Override
  public final void onWarning(String className) {
    final ReportNode node = nodeForClass(className);
    if (node.getStatus() == TestStatus.RUNNING) {
      node.setStatus(
          statusFromCounts(
              reportManager.getClassCompleteTestCount(className),
              reportManager.getClassIncompleteTestCount(className)));
    }
  }

  /**
   * Any complete test wins. For example, (1, 5) gives SUCCESS, (0, 2) gives PARTIAL and (0, 0)
   * gives WARNING.
   */
  private static TestStatus statusFromCounts(long completeCount, long incompleteCount) {
    // at least one complete test
    if (completeCount > 0) {
      return TestStatus.SUCCESS;
    } else if (incompleteCount > 0) {
      // only incomplete tests
      return TestStatus.PARTIAL;
    } else {
      // no tests at all
      return TestStatus.WARNING;
    }
  }
}
