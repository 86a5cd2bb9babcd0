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
    '002_zalviren:com/zalviren/cover/events/HtmlValueRule.java': 'HtmlLinks\' assertion rule (its EffectRule part, moved out of HtmlLinks); needs EffectContext, EffectResult, TirBuilder and TypeRef, which exist nowhere (issue 10)',
    '002_zalviren:com/zalviren/cover/commons/files/StringValueRule.java': 'FileDiagnostics\' assertion rule (its EffectRule part, moved out of FileDiagnostics); needs Observation, AssertionResult, CodeGenerator, TypeInfoFactory and TypeRef, which exist nowhere (issue 10)',
    '002_zalviren:com/zalviren/intellij/plugin/writetests/WriteTestsGeneration.java': 'the write-tests run\'s hand-off to the generation (TestGenerationPipeline, AnalysisSession, GenerationRunnerFactory); WriteTestsTask calls it once that chain compiles (issue 10)',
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
    '002_zalviren:com/zalviren/cover/invoke/InvokeDriver.java': "not compiling yet: it needs cover/driver/service (its drivers need the analyzer service's Main, whose server needs the analysis engine, not compiling yet)",
    '002_zalviren:com/zalviren/cover/events/GenerationRunner.java': "not compiling yet: it builds InvokeDriver, which needs cover/driver/service (its drivers need the analyzer service's Main, whose server needs the analysis engine, not compiling yet); the call into 003 CombinationTask is mended (issue 6) and GenerationRunnerTest waits in testExcludes",
    '002_zalviren:com/zalviren/cover/events/GenerationRunnerFactory.java': "not compiling yet: it builds GenerationRunner, whose InvokeDriver needs cover/driver/service (its drivers need the analyzer service's Main, whose server needs the analysis engine, not compiling yet); its CombinationTask call meets 003's class (issue 6)",
    '002_zalviren:com/zalviren/intellij/plugin/setup/TestGenerationPipeline.java': 'not compiling yet: it needs detection/DiffblueRulesDetector (001 fuzztest rules loader, not compiling yet)',
    '002_zalviren:com/zalviren/cover/ris/invocation/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/main/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/member/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/step/**': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/ProgressVisitor.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/TraceIndex.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '002_zalviren:com/zalviren/cover/ris/trace/print/TracePrinter.java': 'second copy of the trace CLI and trace printer (built copy: part 001)',
    '001_zalviren:com/zalviren/engine/ClasspathIndexImpl.java': "the ClassInfoIndex the program creates (Indexer.create -> InstanceCache); waits on LocalClassInfoCache and ClassAnalyzer (not compiling yet); with its names joined (ClassResolver's resolveClass, countDependencies, findMethod, locateClassFile; MethodSignature.toNameAndDescriptor; the finders' lookupMethods) it and its whole chain compile once KnownClasses.excludedGetterAnnotation, sideeffects.GetterFilter and PureMethodFilter and analysis.testability.PackageResolver exist (issue 17)",
    '001_zalviren:com/zalviren/engine/TypeIndex.java': 'calls ClasspathIndexImpl, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/engine/InstanceCache.java': 'creates ClasspathIndexImpl, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/engine/FutureCache.java': 'creates ClasspathIndexImpl, not compiling yet; its listener type ProtoConverters is the assertion strategy interface (issue 18) (issue 17)',
    '001_zalviren:com/zalviren/engine/Indexer.java': 'its default factory is InstanceCache (not compiling yet) (issue 17)',
    '001_zalviren:com/zalviren/engine/IndexerDefaults.java': 'extends Indexer, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/lookup/LocalClassInfoCache.java': 'needs ClassAnalyzer and ClasspathIndexImpl (not compiling yet) and the CallGraphWalker listener analysis.testability.PackageResolver, which exists nowhere; what it does with a method its predicate finds inaccessible from its own package cannot be told from its one caller (issue 17)',
    '001_zalviren:com/zalviren/classinfo/ClassAnalyzer.java': 'needs MethodClassifier (not compiling yet) and sideeffects.GetterFilter.isGetter and PureMethodFilter.isCandidate, which exist nowhere; what PureMethodFilter flags (stored as MethodInformation.synthetic, read only by FlaggedMethodFinder, whose flaggedMethodsOf nothing calls) cannot be told from its callers (issue 17)',
    '001_zalviren:com/zalviren/analysis/testability/MethodClassifier.java': 'calls analysis/getters/TrivialGetterDetector, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/analysis/getters/TrivialGetterDetector.java': 'needs cover.commons.types.known.KnownClasses.excludedGetterAnnotation(), which exists nowhere; which annotation it names (one that keeps a method from being taken for a trivial getter) cannot be told from its one caller, so it is not written (issue 17)',
    '001_zalviren:com/zalviren/symbolic/opcodes/EffectHandler.java': "the assertion generator's effect-handler strategy (AssertionSelector implements it); its members need assertion.generator.core AssertionContext and GenerationTask (issue 18); the opcodes' effect interfaces it held moved to symbolic.opcodes.EffectHandlers",
    '001_zalviren:com/zalviren/tir/executor/ExecutionState.java': "TIR replay: StatementExecutor's state fields are joined to ExecutionState's (values -> valuesByStep, helper -> backend, running -> succeeded, thrown -> mutThrowable, failure -> arrangeThrowable, result -> returnValue, underTest -> actStatements, failedInvariants -> assertionTargets, staticMocks -> mocks; ignoreFailures it lacks); it waits on tir/mocking (not compiling yet), on cover.sandbox.files.TempFileGuard, which is 002's cover.sandbox.guard.Sandbox (isRunningUserCode, rethrowLastObservedFailure; out of 002's build and above 001, issue 22), on ArgumentFlags.getTargetClass/getMethod, and on KnownTypes and CglibHelperBridge, which exist nowhere (issue 17)",
    '001_zalviren:com/zalviren/tir/executor/StatementExecutor.java': "TIR replay: StatementExecutor's state fields are joined to ExecutionState's (values -> valuesByStep, helper -> backend, running -> succeeded, thrown -> mutThrowable, failure -> arrangeThrowable, result -> returnValue, underTest -> actStatements, failedInvariants -> assertionTargets, staticMocks -> mocks; ignoreFailures it lacks); it waits on tir/mocking (not compiling yet), on cover.sandbox.files.TempFileGuard, which is 002's cover.sandbox.guard.Sandbox (isRunningUserCode, rethrowLastObservedFailure; out of 002's build and above 001, issue 22), on ArgumentFlags.getTargetClass/getMethod, and on KnownTypes and CglibHelperBridge, which exist nowhere (issue 17)",
    '001_zalviren:com/zalviren/tir/executor/TirExecutor.java': "TIR replay: StatementExecutor's state fields are joined to ExecutionState's (values -> valuesByStep, helper -> backend, running -> succeeded, thrown -> mutThrowable, failure -> arrangeThrowable, result -> returnValue, underTest -> actStatements, failedInvariants -> assertionTargets, staticMocks -> mocks; ignoreFailures it lacks); it waits on tir/mocking (not compiling yet), on cover.sandbox.files.TempFileGuard, which is 002's cover.sandbox.guard.Sandbox (isRunningUserCode, rethrowLastObservedFailure; out of 002's build and above 001, issue 22), on ArgumentFlags.getTargetClass/getMethod, and on KnownTypes and CglibHelperBridge, which exist nowhere (issue 17)",
    '001_zalviren:com/zalviren/tir/executor/TirReplayer.java': "TIR replay: StatementExecutor's state fields are joined to ExecutionState's (values -> valuesByStep, helper -> backend, running -> succeeded, thrown -> mutThrowable, failure -> arrangeThrowable, result -> returnValue, underTest -> actStatements, failedInvariants -> assertionTargets, staticMocks -> mocks; ignoreFailures it lacks); it waits on tir/mocking (not compiling yet), on cover.sandbox.files.TempFileGuard, which is 002's cover.sandbox.guard.Sandbox (isRunningUserCode, rethrowLastObservedFailure; out of 002's build and above 001, issue 22), on ArgumentFlags.getTargetClass/getMethod, and on KnownTypes and CglibHelperBridge, which exist nowhere (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking/HelperFactory.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking/InvocationHelper.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking/LifecycleHarness.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking2/ArgumentMatcherTranslator.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking2/NonVoidStubber.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking2/VoidStubber.java': "TIR mocking: the isolation layer's Mockito interfaces (fuzztest.shared.proxy.mockito IMockedStatic, IOngoingStubbing, IStubber, IAnswer, IInvocationOnMock) and MockitoProxy's stubbing members (when, stub, staticStub, doThrow, eq, any...) exist nowhere; InvocationHelper also calls TypeDescriptor2/ClassTypeTerm members the type model lacks (getConcreteClass, getTypeInfo, toClass) (issue 17)",
    '001_zalviren:com/zalviren/tir/mocking2/EmptyMockInvocations.java': 'implements MockMethodInvocations, which is a class (fuzztest.shared.proxy.spring), not the interface it overrides (issue 17)',
    '001_zalviren:com/zalviren/tir/mocking/NoOpMockRecorder.java': 'needs EmptyMockInvocations, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/tir/typeresolve/ClassResolver.java': 'needs ResolverSetup, DefaultTypeResolver and DefaultImplementations, which exist nowhere (issue 17)',
    '001_zalviren:com/zalviren/cover/parameter/**': 'needs TestTirBuilder members it lacks (addBlock, instanceCall, constructorCall, staticCall, appendResult, addResult) and tir.values.builtin.BuiltinTypes, which exists nowhere (issue 17)',
    '001_zalviren:com/zalviren/cover/mocking/StaticMockingDecider.java': 'calls Environment.isExcluded/getSubject, which the TIR Environment lacks, and leaves StackTraceFilter.describeFrame unimplemented (issue 17)',
    '001_zalviren:com/zalviren/cover/spring/SpringTestGeneratorFactory.java': 'needs tir.mocking HelperFactory/InvocationHelper, not compiling yet (issue 17)',
    '001_zalviren:com/zalviren/cover/commons/files/VariableDeclarationStrategy.java': 'not compiling yet: moved out of FileLister; its ProtoConverters is the assertion strategy interface, with GenerationTask/GenerationDecision (issue 18)',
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
