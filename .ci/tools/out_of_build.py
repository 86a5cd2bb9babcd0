#!/usr/bin/env python3
"""Write the README's "Out of the build" section from the modules' pom excludes, with a reason for each.
usage: python3 .ci/tools/out_of_build.py   (rewrites README.md between the two markers)
       python3 .ci/tools/out_of_build.py --check   (exits 1 when README.md does not match the poms)"""
import os, re, sys
root = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
PARTS = ['001_zalviren', '002_zalviren', '003_cover', '004_cover', '005_readwrite', '006_config', '007_instrumentation', '008_recipes']
ISSUE = {'003_cover': 6, '004_cover': 5, '005_readwrite': 3, '006_config': 2, '007_instrumentation': 4, '008_recipes': 7}
# entries whose reason the rules below do not give: 'PART:entry' -> reason; apply_excludes.py keeps these excluded
OVERRIDES = {
    '001_zalviren:com/zalviren/fuzztest/engine/HttpInputGenerator.java': "joined (UnstubbedCalls' settings -> its contextPredicates (the resolver's result MvcTestGenerator hands it): request params/headers/cookies -> analysisState analyses/rules/visitors, pathParams -> bindings (PathSearch.model); requestBuilderClass/mvcClass -> ScanStrategy getMockHttpServletRequestBuilder/getMockMvc, owner().toClass()/method().getName() -> getDeclaringType().getRawClass()/getName(), reference() -> getKind(), expression() -> getResult(), options() -> getDefiningType(), getAccessors -> ClassInfoIndex.signaturesOf, TypeTerms STRING/descriptor -> stringType/getDescriptor, an unresolved/unknown type -> one without a raw class); waits on mockmvc2.MvcTestGenerator (not compiling yet) and FuzzContext (issue 20)",
    '001_zalviren:com/zalviren/fuzztest/engine/FuzzTestEngine.java': "joined (FuzzContext's names; tir.execution.TirExecutor.run/TirExecutionResult -> tir.executor.TirExecutor.execute/ExecutionResult (exception/fatalError/message -> executorException/arrangeThrowable/mutThrowable, complete -> getSucceeded), FixedExpression -> ThisTerm, ArrayExpression/ElementStep -> NewArray/ArrayStore, getGranularity -> Action.getCost, Tir.getExcludedSteps -> getActSteps, Step.isNull -> ImmediateExpression.isNull, SpringTestGeneratorFactory.create -> createHelper, UnstubbedCallsGenerator -> HttpInputGenerator, CollectorUtils(seeds, -5, 300) -> cover.utils.StringSeedingDecorator); waits on FuzzContext (assertion sanitize.DeadStepRemover (not compiling yet, issue 18)) and HttpInputGenerator (issue 20)",
    '001_zalviren:com/zalviren/fuzztest/engine/RefinementLoop.java': 'joined to the tree (coverage.TirEvaluator, sandbox.guard.Sandbox, tir.executor.ExecutionResult, IncompletenessReasons and FuzzContext by their names; Step.isUnsupportedCall written: a mocked call stubbed to run the real method); takes FuzzSession.RunnerSettings, a class of fuzztest/runner/FuzzSession, which comes in only with ScenarioGenerator and the scenarios that run this loop (one cycle), and FuzzContext, which waits on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/engine/TimeProfiler.java': "compiles once the action classes it times do (ExpandAction, ReplaceStep: one cycle with them and the finders of generators), which wait on assertion sanitize.DeadStepRemover (not compiling yet, issue 18); its segments are TimingEntry (RewriteUtils -> cover.commons.reflect.TimingEntry) and its group's total watch is getTotalWatch (getTotal clashed with TimeSeriesView.getTotal) (issue 20)",
    '001_zalviren:com/zalviren/fuzztest/engine/FuzzContext.java': "joined (its steps tir.expression.step.Step, its results ExecutionResult2, its type resolver the engine's TypeContext, its seed generator generators.ResultFactory); getCostModel written from ExpandAction's call; compiles with TimeProfiler, which waits on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)",
    '001_zalviren:com/zalviren/fuzztest/action/ReplaceStep.java': 'joined (DeadStepRemover prune -> transform; the replacement block added by addAfter after the step it replaces, whose users are pointed at the replacement result by ReferenceVisitors.acceptAll before the step is removed); waits on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/action/ExpandAction.java': "joined (FuzzContext's names for its calls, TimeProfiler's scopes, MethodCandidateFinder -> MethodScenarioFinder; getCostModel().costOf -> FuzzContext.getCostModel, written: a step's cost is the number of steps its value is built from); compiles with TimeProfiler and ReplaceStep, which wait on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)",
    '001_zalviren:com/zalviren/fuzztest/action/CookieStep.java': 'joined as ParamStep/HeaderStep (immediate name, invokeInstance of cookie on the request builder, returning the builder), the cookie made by construct(ArgumentFlags.fromTypeToken(CookieParameter.cookieCreator)); waits on mockmvc2.MvcTestGenerator.toStringValue (MvcTestGenerator not compiling yet) (issue 20)',
    '001_zalviren:com/zalviren/assertion/AssertionSuggestions.java': 'its class loader (cover.e.e_2) and runner (cover.g.a.e) are joined (cover.instrument.InMemoryClassLoader, cover.support.runner.TestRunner.runTest); the local-variable recording it runs stands in no file of any part: the javassist look-up of the locals in scope at a line (assertion.b.a, b.c), the instrumenter that records them (assertion.a.b), the per-thread recorder (a.d, LocalVariableRecorder.getResultsAndClear in its message) and its result (generator.a.a), the writer of suggestions from the recorded values (b_2), its exception (a_2) and the index opened from --index-database (index.k, d_2) (issue 18)',
    '001_zalviren:com/zalviren/assertion/generator/sanitize/StringSanitizer.java': 'needs AnyMatchSupport.replaceInStep (replacing a child step in place), which no file holds (issue 18)',
    '001_zalviren:com/zalviren/assertion/generator/sanitize/TransformPipeline.java': 'nothing calls it (no file makes a TransformPipeline or calls simplify), and it needs sanitize.ClassExclusions.of(context), a Tir transform none of the five ClassExclusions classes has, and ResultFormatter, whose behaviour no file shows (its other transforms are in the build) (issue 18)',
    '001_zalviren:com/zalviren/fuzztest/generation2/assertion/**': 'AssertionAdder: its generator and config are in the build (tir.types.config.AssertionConfig joined to tir.types.resolution.FactoryMethodProvider); it takes fuzztest.runner.FuzzSession and implements fuzztest.generation2.AssertionAdder, which do not compile yet (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/members/ObservedMemberAssertions.java': 'takes fuzztest.runner.FuzzSession and implements fuzztest.generation2.AssertionAdder, which do not compile yet (issue 20); its resolver (tir.types.loading.PackageResolver) is joined to tir.types.resolution.FactoryMethodProvider',
    '001_zalviren:com/zalviren/cover/service/assertion/Main.java': 'its names are joined (ServerLauncher, ManagedServer, ServiceArguments, AnalyzerClient, LogSupport, SystemPropertyOverride); its server cover.service.assertion.a.b and the service\'s gRPC messages stand in no file, and the suggestions it would serve (AssertionSuggestions) do not compile (issue 18)',
    '002_zalviren:com/zalviren/cover/testrunner/**': "second copies of 004's cover.support.runner (JUnit4TestRunner, JUnit5TestRunner, RunnerType, TestRunner; ReflectiveTestRunner is its DefaultTestRunner) (built copy: part 004, the fuller: runner names and logging; Containers and TestSandbox call it)",
    '002_zalviren:com/zalviren/cover/exception/**': 'second copy of com.zalviren.cover.exception.testing.ExceptionUtils (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/jsr/**': 'second copies of com.zalviren.cover.instrumentation.jsr.JsrInliningClassVisitor and JsrInliningClassVisitorFactory, in another package (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/jvmdependant/**': 'second copy of com.zalviren.cover.jvmdependant.ClassFinderVisitor (built copy: part 001, with one member more)',
    '002_zalviren:com/zalviren/cover/commons/classloading/**': "second copies of com.zalviren.cover.commons.classloading.Classpath and ClassCache (built copy: part 001; the plug-in's callers build against it)",
    '002_zalviren:com/zalviren/cover/commons/configuration/**': 'second copy of com.zalviren.cover.commons.configuration.Configuration (built copy: part 001, with getOriginalValue more)',
    '002_zalviren:com/zalviren/cover/commons/graph/**': 'second copy of com.zalviren.cover.commons.graph.TopologicalSorter (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/commons/concurrent/**': 'its own class (FutureTracker); nothing calls it and it implements symbolic.engine.model.patterns.Visitable, which exists nowhere',
    '002_zalviren:com/zalviren/cover/commons/console/CapturingConsole.java': 'second copy of com.zalviren.cover.support.output.OutputCapture under another name (its ConsoleSink is OutputCaptureHandle) (built copy: part 004); nothing calls it',
    '002_zalviren:com/zalviren/cover/spring/xml/XmlBeanIndex.java': "its own class (not 001's cover.spring.XmlBeanIndex: other members); it needs SpringTypeChecker, which exists nowhere, and its one caller (fuzztest/creation/StrategyPlanner) is out of the build (issue 19)",
    '002_zalviren:com/zalviren/cover/fakeclass/**': 'its own classes; they need tir.AnnotationInfo, tir.FieldInfo, tir.types.TypeInfoFactory and cover.project.ProjectRoot, which exist nowhere (001 translator.AnnotationBuilder is another class)',
    '002_zalviren:com/zalviren/cover/mockito/BeanRegistry.java': 'needs tir.injection types, which exist nowhere',
    '002_zalviren:com/zalviren/cover/mockito/MockInjector.java': 'needs cover.project types, which exist nowhere',
    '002_zalviren:com/zalviren/cover/mockito/MockitoInjectionFramework.java': 'needs cover.project, cover.project.services, tir.injection, tir.types.refs and tir.types.info.model types, which exist nowhere',
    '002_zalviren:com/zalviren/cover/utils/StringSeedingDecorator.java': 'second copy of com.zalviren.cover.utils.StringSeedingDecorator (built copy: part 001, over the engine member model)',
    '002_zalviren:com/zalviren/symbolic/**': "needs analysis.symbolic.provenance (effect, origins, interpreter) and tir.values types, which exist nowhere (the engine's, issue 17)",
    '002_zalviren:com/zalviren/typeutil/**': "needs tir.ast, tir.types.jvm.model, tir.types.resolve and analysis.flow.provenance types, which exist nowhere (the engine's, issue 17)",
    '002_zalviren:com/zalviren/tir/**': "TirReducer: needs tir.step, tir.execution and tir.context types, which exist nowhere (the engine's, issue 17)",
    '002_zalviren:com/zalviren/combiner/rewrite/**': 'needs synth4j.astmatchers, assertion.generator.core, tir.resolved and tir.variables types and symbolic/effects (out), which exist nowhere',
    '002_zalviren:com/zalviren/dependency/common/DependencyMap.java': 'its member-info queries need tir.types.info.model.MemberInfo and Member.fromSignature, which exist nowhere; its one caller (fuzztest/creation/GenerationStrategy) is out of the build (issue 19)',
    '002_zalviren:com/zalviren/dependency/gradletooling/TypeCandidateProvider.java': "GradleTaskRunner's value-provider part, moved out of it; needs fuzztest.provider (Candidate, ProviderContext, ValueProvider), tir.types.TypeInfoFactory and ClassInfoReader, which exist nowhere",
    '002_zalviren:com/zalviren/dependency/gradletooling/args/VariableCandidateProvider.java': "PropertyArguments' provider part, moved out of it; needs cover.provider (Candidate, Provider, ProviderState) and tir expression types, which exist nowhere",
    '002_zalviren:com/zalviren/dependency/maven/UnchangedModifierFilter.java': "MavenSettingsResolver's modifier-filter part, moved out of it; needs fuzztest.analysis.access.modifiers.ModifierFilter and ClassInfoReader, which exist nowhere",
    '002_zalviren:com/zalviren/cover/events/HtmlValueRule.java': 'HtmlLinks\' assertion rule (its EffectRule part, moved out of HtmlLinks); needs EffectContext, EffectResult, TirBuilder and TypeRef, which exist nowhere (issue 10)',
    '002_zalviren:com/zalviren/cover/commons/files/StringValueRule.java': 'FileDiagnostics\' assertion rule (its EffectRule part, moved out of FileDiagnostics); needs Observation, AssertionResult, CodeGenerator, TypeInfoFactory and TypeRef, which exist nowhere (issue 10)',
    '002_zalviren:com/zalviren/intellij/plugin/writetests/WriteTestsGeneration.java': "the write-tests run's hand-off to the generation; not compiling yet: it needs GenerationRunnerFactory (its InvokeDriver runs cover/driver/service, which waits on the analysis engine: fuzztest.runner.FuzzSession, issue 20); WriteTestsTask calls it once that chain compiles",
    '001_zalviren:com/zalviren/cover/agent/**': 'second copy of com.zalviren.cover.agent.readwrite.Runtime (built copy: part 005)',
    '002_zalviren:com/zalviren/cover/message/**': 'second copies of the message classes (built copies: part 001)',
    '004_cover:com/zalviren/cover/isolation/**': 'second copy of com.zalviren.cover.isolation.IsolationProxyFactory (built copy: part 001, with both member sets)',
    '004_cover:com/zalviren/cover/sandboxing/**': 'second copies of the classes of 001 cover.sandbox.execution (built copy: part 001)',
    '004_cover:com/zalviren/cover/support/ExecutionResult.java': 'nothing calls it and it needs the missing combiner.model.TestInfo (issue 5)',
    '004_cover:com/zalviren/cover/support/JavaSourceInfo.java': 'nothing calls it and it needs the missing tir2jdt.JdtSource (issue 5)',
    '002_zalviren:com/zalviren/cover/service/analyzer/AnalysisRpc.java': 'second copy of com.zalviren.cover.service.analyzer.AnalyzerService under another name (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/service/analyzer/rpc/AnalyzerClient.java': 'second copy of com.zalviren.cover.service.analyzer.bridge.AnalyzerClient (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/service/analyzer/rpc/AsyncAnalysisRpc.java': 'second copy of com.zalviren.cover.service.analyzer.bridge.BlockingAnalyzer under another name (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/service/analyzer/rpc/AnalyzerServiceImpl.java': 'second copy of com.zalviren.cover.service.analyzer.bridge.AnalyzerServer under another name (part 001; not compiling yet there: it needs the analysis engine)',
    '002_zalviren:com/zalviren/cover/service/server/ServiceServer.java': 'second copy of com.zalviren.cover.service.server.GrpcServerHost under another name (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/analysis/AnalysisEngineBuilder.java': 'second copy of com.zalviren.cover.analysis.AnalysisEngineFactory under another name (part 001; not compiling yet there: the analysis engine)',
    '002_zalviren:com/zalviren/cover/invoke/ChainedDecider.java': 'second copy of com.zalviren.cover.commons.matching.AnyOfMatcher under other names (built copy: part 001); nothing calls it',
    '002_zalviren:com/zalviren/cover/invoke/InvokeDriver.java': 'not compiling yet: it runs cover/driver/service (AnalyzerServicePool, ClassProcessor, the drivers), which wait on the analysis engine (fuzztest.runner.FuzzSession, issue 20)',
    '002_zalviren:com/zalviren/cover/events/GenerationRunner.java': 'not compiling yet: it builds InvokeDriver, which runs cover/driver/service (waits on the analysis engine: fuzztest.runner.FuzzSession, issue 20); the call into 003 CombinationTask is mended (issue 6) and GenerationRunnerTest waits in testExcludes',
    '002_zalviren:com/zalviren/cover/events/GenerationRunnerFactory.java': "not compiling yet: it builds GenerationRunner, whose InvokeDriver runs cover/driver/service (waits on the analysis engine: fuzztest.runner.FuzzSession, issue 20); its CombinationTask call meets 003's class (issue 6)",
    '002_zalviren:com/zalviren/cover/remote_ai/**': 'second copy of the remote AI client (built copy: part 001): OpenAiClient and TestInstructionPrompt by name, SourceCodePrompt as ClassSourcePrompt, RelatedClassesContext as RelatedClassesPrompt, source/SourceCompleter as imports/ImportRewriter',
    '001_zalviren:com/zalviren/cover/analysis/dummy/RemoteAiAnalyzer.java': 'not compiling yet: waits on fuzztest.runner.FuzzSession (issue 20), which gives it its targets, session settings and class loader; its client (cover/remote_ai) is in the build',
    '001_zalviren:com/zalviren/cover/analysis/AnalysisEngine.java': "the built copy of the two (part 002's is out: the drivers' callers of both wait on it); not compiling yet: AnalysisEngine.create returns AnalysisEngineFactory, and its factory AnalysisEngineFactory builds FuzzTestAnalyzer and RemoteAiAnalyzer, which wait on fuzztest.runner.FuzzSession (issue 20), and DummyAnalysisEngine, which waits on tir.mocking.calls.CallTracker (issue 17)",
    '001_zalviren:com/zalviren/cover/analysis/AnalysisEngineFactory.java': 'not compiling yet: it builds FuzzTestAnalyzer and RemoteAiAnalyzer, which wait on fuzztest.runner.FuzzSession (issue 20), and DummyAnalysisEngine, which waits on tir.mocking.calls.CallTracker (issue 17)',
    '001_zalviren:com/zalviren/cover/analysis/dummy/DummyAnalysisEngine.java': 'not compiling yet: waits on tir.mocking.calls.CallTracker (issue 17) and on AnalysisEngine (whose factory waits on fuzztest.runner.FuzzSession, issue 20)',
    '001_zalviren:com/zalviren/cover/analysis/dummy/FuzzTestAnalyzer.java': 'not compiling yet: waits on fuzztest.runner.FuzzSession (issue 20), the fuzz run it hands each method group to',
    '001_zalviren:com/zalviren/cover/analysis/dummy/ServiceAnalyzer.java': 'not compiling yet: it implements AnalysisEngine, whose factory waits on fuzztest.runner.FuzzSession (issue 20)',
    '001_zalviren:com/zalviren/cover/service/analyzer/Main.java': "the built copy of the analyzer service's Main (part 002's is the second copy); not compiling yet: it starts bridge/AnalyzerServer, which waits on the analysis engine (fuzztest.runner.FuzzSession (issue 20)) and engine.Indexer (issue 17)",
    '001_zalviren:com/zalviren/cover/service/analyzer/AnalyzerServiceFactory.java': "not compiling yet: it names the service's Main, which waits on bridge/AnalyzerServer (the analysis engine: fuzztest.runner.FuzzSession, issue 20)",
    '001_zalviren:com/zalviren/cover/service/analyzer/bridge/AnalyzerServer.java': "not compiling yet: it runs AnalysisEngine (whose factory waits on fuzztest.runner.FuzzSession (issue 20)), sets engine.Indexer's factory (issue 17) to CachingAnalysisFactory; sandbox.verify.SandboxVerifier and commons.function.ResultConsumer exist nowhere yet",
    '002_zalviren:com/zalviren/cover/analysis/AnalysisEngine.java': 'second copy of com.zalviren.cover.analysis.AnalysisEngine (built copy: part 001, not compiling yet there: its factory waits on fuzztest.runner.FuzzSession, issue 20)',
    '002_zalviren:com/zalviren/cover/service/analyzer/Main.java': "second copy of com.zalviren.cover.service.analyzer.Main (built copy: part 001, not compiling yet there: its server waits on the analysis engine, fuzztest.runner.FuzzSession, issue 20); its AnalyzerServiceImpl is the second copy of 001's AnalyzerServer",
    '002_zalviren:com/zalviren/cover/service/analyzer/AnalyzerServiceDefinition.java': "not compiling yet: it names the analyzer service's Main (built copy: part 001), which waits on its server's analysis engine (fuzztest.runner.FuzzSession, issue 20)",
    '002_zalviren:com/zalviren/cover/driver/service/AnalyzerServicePool.java': "not compiling yet: it launches the analyzer service from AnalyzerServiceDefinition, which names the service's Main (waits on the analysis engine, fuzztest.runner.FuzzSession, issue 20)",
    '002_zalviren:com/zalviren/cover/driver/service/ClassProcessor.java': "not compiling yet: it hands classes to AnalyzerServicePool (waits on the analyzer service's Main: the analysis engine, fuzztest.runner.FuzzSession, issue 20)",
    '002_zalviren:com/zalviren/cover/driver/service/PerNClassesServiceDriver.java': 'not compiling yet: it extends TestGenerator and runs AnalysisEngine (built copy: part 001, whose factory waits on fuzztest.runner.FuzzSession, issue 20); commons.timing.TimingScope exists nowhere yet',
    '002_zalviren:com/zalviren/cover/driver/service/SingleServiceDriver.java': 'not compiling yet: it extends TestGenerator and wraps AnalysisEngine (built copy: part 001, whose factory waits on fuzztest.runner.FuzzSession, issue 20); commons.timing.TimingScope exists nowhere yet',
    '002_zalviren:com/zalviren/cover/driver/service/TestGenerator.java': "not compiling yet: it builds the analysis through AnalysisEngine/AnalysisEngineBuilder (part 001's factory waits on fuzztest.runner.FuzzSession, issue 20); its codegen.* renderer classes, commons.runner.SkippingTestRunner and cover.text.UserMessages exist nowhere yet",
    '002_zalviren:com/zalviren/cover/driver/service/Reporter.java': 'nothing calls it and it needs more than small mends: its core.ReportSink and NameUtils.displayName exist nowhere',
    '001_zalviren:com/zalviren/fuzztest/generators/MethodScenarioFinder.java': 'joined (openScope -> TimeProfiler.aaUciScope, indexMethods -> ClassInfoIndex.methodNamesOf (the adders, with the field each adds to), isCandidate -> isAccessibleMethod); compiles with fuzztest/engine/TimeProfiler, which waits on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generators/ReflectiveCandidateFinder.java': 'joined (validate -> TypeDescriptor2.verify, getClassIfPresent -> getOptionalRawClass, fieldNamesOf -> ClassInfoIndex.signaturesOf (the setters, with their fields), isAccessible -> isAccessibleMethod); compiles with fuzztest/engine/TimeProfiler, which waits on assertion sanitize.DeadStepRemover (not compiling yet, issue 18) (issue 20)',
    '002_zalviren:com/zalviren/fuzztest/action/**': 'second copy of com.zalviren.fuzztest.engine.ActionQueue under another name (ActionBudgetQueue; built copy: part 001)',
    '002_zalviren:com/zalviren/fuzztest/callbuilder/**': 'second copies of com.zalviren.fuzztest.executable.{MethodCallBuilder, ValueBuilder, ExecutableGenerator} (ReflectiveCallBuilder is ExecutableGenerator under another name; built copies: part 001)',
    '002_zalviren:com/zalviren/fuzztest/creation/**': 'second copies of com.zalviren.fuzztest.generation2.{ScenarioStrategy, ScenarioGenerator} under other names (GenerationStrategy, StrategyPlanner; built copies: part 001, not compiling yet there)',
    '002_zalviren:com/zalviren/fuzztest/generation/**': 'its own class (ConstructorArgumentGenerator); nothing calls it and it needs more than small mends: the cover.generation request/candidate classes and a second type-inference model (tir.types.inference TirType, MethodType, ConstraintSolver), which exist nowhere',
    '002_zalviren:com/zalviren/cover/ris/invocation/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/main/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/member/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/step/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/ProgressVisitor.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/TraceIndex.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/TracePrinter.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '001_zalviren:com/zalviren/engine/FutureCache.java': 'a second indexer beside InstanceCache (the one Indexer.create makes): nothing makes it, it has no constructor (its maps stay null) and its listeners, of a type no file holds (cover.service.coverage.ProtoConverters), are never called; nothing calls it and it needs more than small mends',
    '001_zalviren:com/zalviren/tir/typeresolve/ClassResolver.java': 'needs ResolverSetup, DefaultTypeResolver and DefaultImplementations, which exist nowhere (issue 17)',
    '001_zalviren:com/zalviren/fuzztest/mockmvc2/ControllerParameterResolver.java': 'joined (its result is fuzztest.rules.ContextPredicates: pairs/kind/operands/variables -> namedResults/analysisState/steps/resultsByName; getTypes -> getParameterTypes, getOwnerType -> getDefiningType, getJavaClass -> getRawClass) and compiles against MvcTestGenerator, which is still out (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/mockmvc2/MvcTestGenerator.java': 'joined to the TIR builder and the resolver result (ParameterResolution -> fuzztest.rules.ContextPredicates, the UnstubbedCalls settings -> contextPredicates with helpers/extras/pathSearches/blockResults -> namedResults/steps/bindings/resultsByName and the request parts -> its AnalysisState lists, ProviderChain -> PrioritizedScenarioSource, TypeResolver -> FactoryMethodProvider.forClass, literal/newArray/newObject/invokeVirtual/getStaticField/addBlockResult -> immediate/newArrayLiteral/construct/invokeInstance/staticFieldGet/addHelper, retain -> Step.markUsed); still needs sanitize.DeadStepRemover (issue 18), a step inlined() and the cookie creator (ClassLoaderProvider.createEnvironment, ArgumentFlags.of(Environment), TestTirBuilder.invoke), which stand in no file (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/runner/FuzzSession.java': 'its own names are joined (SpringStrategy -> SpringAttributeFactory, MockitoProxyLoader -> IsolationProxyFactory, findMockitoProxy -> getMockitoProxy, TraceReader.open, RunState); waits on ScenarioGenerator only (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/AbstractEqualityGenerator.java': 'written from its subclasses (no file held it): the scenario template (prepare the fuzz context, generate, add assertions; skeleton error targets); waits on the engine FuzzContext (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/SimpleMethodGenerator.java': 'the plain method scenario; its base is joined (prepareFor/generateFor/generateDefault, DefaultAssertionAdder, RefinementLoop with the diagnostic sink, the session trace reader); still needs newEngine (FuzzTestEngine.builder over the session index; its setUsesStrictMode is the builder enableAggressiveMode, whose comment says it becomes usesStrictMode; coverageFilters/setCoverageFilter, setSandboxed and the mocking decider the builder requires have no counterpart named anywhere), the strictMode and matchFieldNames settings, overrideType, the timer TestGenerationUtils.generateTests takes (ScenarioStrategy.DEFAULT), ExecutableInputGenerator and FallbackSources, none of which stands in a file, and FuzzContext getObjectPool/getRandom/getClassLoader, which the context does not hold under these names (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/ScenarioStrategy.java': 'SandboxedTestGenerator joined (VALIDATOR: SimpleMethodGenerator, the one subject generator of that shape, built the same way as NON_SPRING as its comment says); ConstructorTestGenerator and BuilderTestGenerator (subclasses of AbstractArrangeGenerator, which names ConstructorTestGenerator in its logger) and ConfiguredTestGenerator (a second AbstractSpringGenerator beside SpringFunctionalScenario, same arguments) stand in no file; the generators it builds wait on the engine (FuzzContext, FuzzTestEngine, RefinementLoop), on generation3, springdata and mockmvc, and on sanitize.DeadStepRemover (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/ScenarioGenerator.java': 'its own names are joined (ClassFilter isComponent -> hasAnyAnnotation, isController/isRestController -> hasTestAnnotation, isRequestHandler -> hasAnyMethodAnnotation, isValidator -> isOfKind, repository check -> hasRepositoryType); runs ScenarioStrategy, whose generators stand on AbstractEqualityGenerator (no file holds it; it sets invarianceAsserted) and the engine (FuzzContext, FuzzTestEngine, RefinementLoop; issue 20)',
    '001_zalviren:com/zalviren/cover/spring/SpringTestGeneratorFactory.java': 'needs tir.mocking HelperFactory/InvocationHelper, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/cover/ris/arrange/SpringObjectStep.java': 'waits on cover.spring.SpringTestGeneratorFactory (built on the scenarios branch, not yet on main) and on ClassExclusions.apply (the exclusion of configured types from a TIR, which the built assertion.generator.exclusion.ClassExclusions does not have) with ExtractionOptions excludedTypes/mockedTypes (the built options hold one type collection) (issue 20)',
    '001_zalviren:com/zalviren/cover/ris/arrange/TimeoutStepAction.java': 'runs the extracted test with tir.Evaluator, known only from this call (a Tir run under a timeout, whose failure is a non-deterministic method): that run of a test which keeps its observed results is the assertion generator (assertion.generator.core), still out (issue 18); here such a run would stop at the sandbox rules and the clock-method map (hidden resources)',
    '001_zalviren:com/zalviren/cover/ris/extract/TestPrinter.java': 'runs TimeoutStepAction and SpringObjectStep, which are out, and four arrange steps known only by their constructors here (ArrangeInstance(predicate, options), ArrangeDefaults(), ArrangeFields(options), ArrangeNames(model.getNames())): which of them runs arrange2.ArrangeGenerator and arrange.ClassCandidateResolver, and what the others do, cannot be read from one call each (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/DefaultAssertionAdder.java': 'tir.types.loading.ClassLoaderFunction joined to tir.types.resolution.FactoryMethodProvider (same package, class loader and index; what AssertionGenerator.generateFor takes); waits on FuzzSession and assertion.generator.core.AssertionGenerator, still out (issues 18, 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/ValueInputSource.java': 'ClassLoaderFunction joined to FactoryMethodProvider, Sanitizer.sanitize to LifecycleHarness.applyTestBase; reads FuzzContext (the engine, issue 20) and sanitize.DeadStepRemover (issue 18)',
    '001_zalviren:com/zalviren/fuzztest/generation2/SpringRepositoryScenario.java': 'joined: tir.Annotations/FieldDeclaration -> Annotation2/FieldDeclaration2, cover.spring.beans.SpringAttributes.of -> SpringMockBeanAttribute.createMockBeanAttribute, getSpringTestOptions -> the settings active profiles (what SpringTestAnnotations.buildConfigs takes first elsewhere); waits on springdata (RepositoryInfo: tir.types JavaType, MethodRef and context.TargetContext stand in no file), the engine and FuzzSession (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/EqualsHashCodeGenerator.java': 'joined: engine.evaluation.TirEvaluator -> coverage.TirEvaluator (created with the method isStatic, as RefinementLoop does), tir.executor.ExecutionOutcome -> tir.executor.ExecutionResult (exception -> mutThrowable, values -> valuesByStep; failureCause has no counterpart), InvocationSupport.prepare -> LifecycleHarness.applyTestBase; waits on the engine (FuzzContext, RefinementLoop) and FuzzSession (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/AbstractArrangeGenerator.java': 'joined: engine.FuzzEngine -> FuzzTestEngine, ObservedMemberAssertions made with its constructor (method group, settings, class loader, index), Signatures.getSignature -> MethodSignature.fromExecutable, Sanitizer.sanitize -> LifecycleHarness.applyTestBase; the engine builder calls it makes (engineBuilder, withPackages, setSubclassingAllowed, withOptions, setStrict) and generators.MethodCandidateFinder stand in no file, nor do its subclasses ConstructorTestGenerator and BuilderTestGenerator (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/RoundTripGenerator.java': 'engine.FuzzEngine joined to FuzzTestEngine; the engine builder calls it makes (engineBuilder, withPackages, setSubclassingAllowed, withOptions, setStrict) stand in no file (FuzzTestEngine.Builder has setIndex, setTimeouts, setMockingDecider, setFilter, ...); waits on the engine and FuzzSession (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/SpringClassGenerator.java': 'joined: cover.spring.beans.SpringTestAttributes.create -> SpringTestAttribute.create, createMockBeanAttribute -> SpringMockBeanAttribute.createMockBeanAttribute (same arguments); waits on the engine, FuzzSession, generation3 and repository.RepositoryTestGenerator, which runs the extraction (TestPrinter, out) (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation2/SpringContextScenario.java': 'joined: cover.spring.beans.SpringAttributes.of -> SpringMockBeanAttribute.createMockBeanAttribute (registry, mock predicate, integration flag, class filter, class, method; the profiles and configuration classes as SpringClassGenerator passes them); waits on the engine, FuzzSession, mockmvc (MockMvcTestGenerator, MockMvcAssertions) and mockmvc2.MvcTestGenerator (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/generation3/**': 'joined: tir.types.loading.PackageResolver -> FactoryMethodProvider (SpringProxyAssertions, ResultMapper), generation2.BaseGenerator -> ValueInputSource (ResultMapper: the same six constructor arguments and generateInputs); InstanceScenarios needs cover.integration.spring.SpringSolver and tir.mocking.support.MockSetup, which stand in no file; all take FuzzSession or FuzzContext (issue 20)',
    '001_zalviren:com/zalviren/fuzztest/springdata/**': 'RepositoryValueGenerator joined (ParameterNames.lookup -> MethodParameterNames.getParameterNames, BackendSetup.configure -> LifecycleHarness.applyTestBase); RepositoryInfo and RepositoryAssertionGenerator need tir.types JavaType, MethodRef and context.TargetContext, which stand in no file; they read FuzzContext/FuzzSession (issue 20)',
}

def sources(part):
    s = os.path.join(root, part, 'src/main/java')
    return {os.path.relpath(os.path.join(d, f), s) for d, _, fs in os.walk(s) for f in fs if f.endswith('.java')}

def excludes(part):
    t = open(os.path.join(root, part, 'pom.xml')).read()
    m = re.search(r'<excludes>(.*?)</excludes>', t, re.S)
    return re.findall(r'<exclude>([^<]+)</exclude>', m.group(1)) if m else []

def covered(entry, files):
    if entry.endswith('/**'):
        return {f for f in files if f.startswith(entry[:-2])}
    return {entry} & files

def issue_of(part, path):
    if part in ISSUE: return ISSUE[part]
    if 'licens' in path: return 11
    if part == '002_zalviren':
        return 10 if path.startswith('com/zalviren/intellij') else 8
    if re.match(r'com/zalviren/cover/(launcher|ris|agent)/', path): return 9
    if re.match(r'com/zalviren/fuzztest/(generators|rules|stubs|properties|ranking|assignable|constraints|executable|generation|emptiness)/', path): return 19
    if re.match(r'com/zalviren/cover/(instrument|instrumentation|blockcoverage|fileleaks|f/readwrite)', path): return 4
    if re.match(r'com/zalviren/cover/(sandbox|isolation)/', path): return 5
    return 8

def main():
    files = {p: sources(p) for p in PARTS}
    built = {p: files[p] - set().union(*[covered(e, files[p]) for e in excludes(p)] or [set()]) for p in PARTS}
    lines = []
    for p in PARTS:
        for e in excludes(p):
            cov = covered(e, files[p])
            if not cov: continue
            key = f'{p}:{e}'
            if key in OVERRIDES:
                why = OVERRIDES[key]
            elif re.search(r'RuntimeWrappers\.\d\.java$', e):
                why = 'piece of RuntimeWrappers.java, to be moved into it (issue 3)'
            else:
                others = [q for q in PARTS if q != p and not e.endswith('/**') and e in files[q]]
                if others and any(e in built[q] for q in others):
                    q = next(q for q in others if e in built[q])
                    why = f'second copy of {e[:-5].replace("/", ".")} (built copy: part {q[:3]})'
                elif others:
                    why = f'second copy of a class in part {others[0][:3]}; not compiling yet (issue {issue_of(p, e)})'
                else:
                    why = f'not compiling yet (issue {issue_of(p, e)})'
                    if e.endswith('/**'):
                        for q in PARTS:
                            n = len([f for f in cov if q != p and f in built[q]])
                            if n: why += f'; {n} of its files are second copies of classes built in part {q[:3]}'
            lines.append(f'- `{p}/src/main/java/{e}`: {why}')
    return '\n'.join(lines)

BEGIN, END = '<!-- out-of-build: begin (made by .ci/tools/out_of_build.py) -->', '<!-- out-of-build: end -->'
if __name__ == '__main__':
    readme = os.path.join(root, 'README.md')
    text = open(readme).read()
    section = BEGIN + '\n' + main() + '\n' + END
    new = re.sub(re.escape(BEGIN) + '.*?' + re.escape(END), lambda m: section, text, flags=re.S)
    if '--check' in sys.argv:
        if new != text:
            print('README.md "Out of the build" does not match the poms: run python3 .ci/tools/out_of_build.py'); sys.exit(1)
    else:
        open(readme, 'w').write(new)
