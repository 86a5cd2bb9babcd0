package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.filter.ShadowKind;
import com.zalviren.cover.ris.filter.ShadowTransformer;
import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.shadow.Invocation2;
import com.zalviren.cover.ris.runtime.shadow.Shadow;
import com.zalviren.cover.ris.runtime.shadow.ShadowObject;
import com.zalviren.cover.ris.runtime.text.FieldKey;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ObjectList;
import com.zalviren.cover.ris.runtime.text.ObjectMap;
import com.zalviren.cover.ris.runtime.text.ObjectSet;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.cover.ris.runtime.text.WeakCache;
import com.zalviren.cover.ris.runtime.trace.HitWriter;
import com.zalviren.cover.ris.runtime.trace.MemberWriter;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.RecordingWriter;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides thread-safe access to runtime methods, like
 * class and method registration, and writes the trace
 * of the program run.
 */
public final class AgentRuntime  {
    /** Lock shared with the recording session. */
    private static Object lock;

    /** Statistics captured across the entire application run. */
    public static RuntimeStatistics stats;

    /**
     * Thread-local storage for {@link com.zalviren.cover.ris.runtime.AgentRuntime.ThreadState} objects.
     * <p>
     * Every thread calling into this class has its own state.
     */
    private static ThreadLocal<ThreadState> threadState;

    /** Writer of the recorded invocations. */
    private static RecordingSession traceWriter;

    /** Writes the dictionary entries of the registered members. */
    private static MemberWriter memberWriter;

    /** Hit counts for instrumented methods. */
    private static HitWriter hitWriter;

    /** Data about the trace. */
    private static RecordingWriter metadataWriter;

    /** Whether {@link #shutdown()} has been added as a shutdown hook. */
    private static boolean shutdownHookAdded = false;

    /**
     * Name of classes that have been recorded in the trace,
     * in binary naming convention (e.g. foo.Bar$Baz).
     * <p>
     * Note the set is accessed by multiple threads through {@link #recordClass(ClassKey)}.
     */
    private static ObjectSet<String> recordedClasses;

    /** List of registered traced members. */
    public static TracedMember[] members;
    public static int methodCount = 0;

    /** Index of target field traces, by field name. */
    private static ObjectMap<FieldKey, TracedMember> fieldIndex;

    /** Statically initialize the agent. */
    static {
        // Any failure below, including an unresolvable local host name, is wrapped and rethrown.
        // The class then fails to initialize, and every later use of it fails too.
        try {
            // When the runtime is disabled, every static field stays null or 0. Callers must check
            // the same flag before using them.
            if (RuntimeConfig.runtimeEnabled) {
                lock = new Object();

                stats = new RuntimeStatistics();
                threadState = ThreadLocal.withInitial( () -> new ThreadState() );

                assert RuntimeConfig.recDir != null : "Expected non-null trace repository directory";
                TraceRoot repos = new TraceRoot(Paths.get(RuntimeConfig.recDir));
                RecordingDirectory trace = repos.createTrace();
                // The session shares the same lock object and statistics instance as this class.
                traceWriter = new RecordingSession(trace.createTapeWriter(), lock, stats);
                memberWriter = trace.createMemberWriter();
                hitWriter = new HitWriter(trace.hitsPath());
                metadataWriter = new RecordingWriter(trace.controlPath());

                new WeakCache();
                recordedClasses = new ObjectSet<>();

                members = new TracedMember[4096];
                fieldIndex = new ObjectMap<>();
                methodCount = 0;

                // Guards against registering the shutdown hook more than once.
                if (!shutdownHookAdded) {
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public final void run() {
                            // The name is set inside run(), so it applies to the hook thread
                            // itself and not to the thread that registered it.
                            setName("CoverAgentShutdownThread");
                            shutdown();
                        }
                    });
                    shutdownHookAdded = true;
                }

                String vmName = System.getProperty("java.vm.name");
                String vmVendor = System.getProperty("java.vm.vendor");
                String vmVersion = System.getProperty("java.vm.version");
                String hostname = InetAddress.getLocalHost().getHostName();
                Logger2.debug("runtime: host '%s', jvm '%s (%s)', version '%s'",
                    hostname, vmName, vmVendor, vmVersion);

                Logger2.debug("runtime: recording the first %d invocations of every method matching pattern '%s.*'",
                    RuntimeConfig.maxIpm, RuntimeConfig.target);


                metadataWriter.setStartTime(System.currentTimeMillis());
                metadataWriter.setTarget(ValueFormatter.toBinaryName(RuntimeConfig.target));
                metadataWriter.setHost(hostname);
                metadataWriter.setRuntime(vmName, vmVendor, vmVersion);
                metadataWriter.captureWorkingDirectory();

                Logger2.debug("runtime: recording to '%s'", trace.getRoot());
                logFilters("include", RuntimeConfig.includes);
                logFilters("exclude", RuntimeConfig.excludes);
            }
        } catch (Throwable th) {
            throw new RuntimeException("Unable to initialize the agent runtime", th);
        }
    }

    private static void logFilters(String name, ObjectList<String> filters) {
        int numFilters = filters.size();
        // The trailing colon is printed only when a list of filters follows.
        Logger2.debug("runtime: using %d user %s filters%s", numFilters, name, numFilters > 0 ? ":" : "");
        for (String filter : filters) {
            Logger2.debug("runtime:  '%s'", filter);
        }
    }

    /**
     * Release all resources held by the trace writers.
     * <p>
     * It is not necessary to explicitly call this method,
     * as the registered shutdown hook automatically takes care
     * to terminate the trace writer.
     */
    public static void shutdown() {
        try {
            if (RuntimeConfig.runtimeEnabled) {
                try {
                    // Wait at most 10s for the other threads to become idle:
                    // 25 checks every 200ms, then 10 checks every 500ms.
                    Logger2.debug("runtime: terminate: waiting at most 10s for other threads to stop...");
                    // Each wait returns false once two consecutive snapshots of the invocation
                    // counts are equal. So the threads count as idle if either the short-interval
                    // phase or the long-interval phase sees no change.
                    if (!waitForIdle(200, 25) || !waitForIdle(500, 10)) {
                        Logger2.debug("runtime: terminate: done, other threads are idle");
                    } else {
                        Logger2.write("runtime: terminate: done, maximum wait time exceeded, moving on...");
                    }
                } catch (InterruptedException ex) {
                    Logger2.write("runtime: terminate: done, wait interrupted, moving on...");
                    Logger2.warn(ex);
                }

                // Stop recording on this thread before reporting
                currentThreadState().consumeRecordingFlag();

                Logger2.debug("runtime: terminate: saving target hit counts...");
                int targetCount = 0, totalCalls = 0;
                TracedMember[] registered;
                int registeredCount;
                synchronized (lock) {
                    registered = members;
                    registeredCount = methodCount;
                }
                for (int index = 0; index < registeredCount; index++) {
                    TracedMember member = registered[index];
                    if (member.isTarget && !member.excludedClass) {
                        assert member.member.kind != MemberKind.FIELD : "Expected non-field member";
                        // A member's maxIpm counts down from RuntimeConfig.maxIpm as invocations
                        // are recorded, so the difference is the number recorded. For example, 5 -
                        // 2 = 3 calls.
                        int callCount = RuntimeConfig.maxIpm - member.maxIpm;
                        assert member.maxIpm >= 0 : String.format("Expected count >= 0 but got %d", member.maxIpm);
                        assert callCount <= 5 : String.format("Expected count <= 5 but got %d", callCount);
                        hitWriter.writeHit(member.member, callCount);
                        targetCount++;
                        totalCalls += callCount;
                    }
                }
                // Prevents division by zero in the average below. When there are no targets, the
                // average becomes totalCalls / 1.
                if (targetCount == 0) { targetCount = 1; }

                // Integer arithmetic truncates the average to hundredths. For example, 10 calls
                // over 3 targets gives 1000 / 3 = 333, which becomes 3.33.
                float averageHits = (totalCalls * 100 / targetCount / 100.0f);
                Logger2.debug("runtime: terminate: done, %d fields and methods, %d target methods, average %.2f hits/target",
                    methodCount, targetCount, averageHits);

                ShadowTransformer.getInstance().close();

                // Record the JVM termination time
                metadataWriter.setEndTime(System.currentTimeMillis());

                stats.markEndTime();
                stats.printStats();

                Logger2.debug("runtime: terminate: closing trace files...");
                metadataWriter.close();
                traceWriter.close();
                memberWriter.close();
                hitWriter.close();
            }
        } catch (Throwable th) {
            Logger2.debug("runtime: terminate: error:");
            Logger2.debug("runtime: terminate: == begin stack trace ==");
            Logger2.debug(th);
            Logger2.debug("runtime: terminate: == end stack trace ==");
        }
        Logger2.debug("runtime: terminate: done, bye!");
    }

    /**
     * Waits for the other threads to become idle, by checking whether
     * their invocation counts change between two checks.
     *
     * @param time    milliseconds to sleep between two checks.
     * @param retries maximum number of checks.
     * @return {@code true} if the threads did not become idle in time, {@code false} otherwise.
     */
    private static boolean waitForIdle(int time, int retries) throws InterruptedException {
        // Starting from null guarantees the first comparison fails, so at least one sleep always
        // happens. If a thread registers in between, the snapshots differ in length and the
        // threads count as not yet idle.
        long[] last = null,
            curr = ThreadState.getInvocationCounts();
        for (int i = 0; i < retries; i++) {
            if (Arrays.equals(last, curr)) {
                return false;
            } else {
                try {
                    Thread.sleep(time);
                } catch (Throwable th) {
                    // Lets InterruptedException from sleep reach the caller unchanged. The caller
                    // then treats it as an interrupted wait.
                    throw putThrowable(th);
                }
                last = curr;
                curr = ThreadState.getInvocationCounts();
            }
        }
        return true;
    }

    /** Rethrows the given throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException putThrowable(Throwable th) throws T {
        // The cast is unchecked after erasure, so any throwable, checked or not, propagates as is.
        // The method never returns normally. Its return type only lets callers write "throw
        // putThrowable(th)".
        throw (T) th;
    }

    /**
     * Called by agent-instrumented code to register a method or a field.
     * <ol>
     *    <li>Assigns the member an id.</li>
     *    <li>Writes a dictionary entry describing the member to the repository.</li>
     *    <li>Returns the {@link TracedMember} of the member.</li>
     * </ol>
     */
    public static TracedMember registerMethod(String className, String methodName,
                                              String descriptor, boolean isStatic) {
        assert (RuntimeConfig.runtimeEnabled) : "The runtime must be enabled";
        assert (!currentThreadState().isRecording()) : "Method recording must be disabled";

        synchronized (lock) {
            // Grow the member table if it is full
            if (methodCount >= members.length) {
                // Doubles the capacity, for example from 4096 to 8192, and copies the existing entries
                // so their ids stay valid as indices.
                TracedMember[] grown = new TracedMember[members.length << 1];
                System.arraycopy(members, 0, grown, 0, members.length);
                members = grown;
            }
            // The id a member receives is also its index in the methods array.
            int methodId = methodCount++;

            TracedMember tracedMember;
            MemberKind memberKind = MemberKind.of(methodName, descriptor);
            TraceMember traceMember = new TraceMember(methodId, memberKind, className, methodName, descriptor, isStatic);

            // Write the entry to the repository
            memberWriter.writeMember(traceMember);

            // Prepare the traced member and index it
            if (memberKind.isField()) {
                stats.countInstrumentedField();
                // Fields have no invocation budget and are never marked as belonging to an excluded
                // class.
                tracedMember = new TracedMember(traceMember, methodId, /* excludedClass */ false, /* count */ 0);
                fieldIndex.put(new FieldKey(
                        ValueFormatter.toBinaryName(className),
                        methodName), tracedMember);
            } else {
                stats.countInstrumentedMethod();
                boolean excludedClass = ShadowTransformer.isAgentClass(traceMember.className);
                boolean disableRecording = ShadowTransformer.isMetadataClass(className);
                // Members of metadata classes get Integer.MAX_VALUE, so their budget effectively never
                // runs out.
                int maxIpm = (disableRecording ? Integer.MAX_VALUE : RuntimeConfig.maxIpm);
                tracedMember = new TracedMember(traceMember, methodId, excludedClass, maxIpm);
            }
            members[methodId] = tracedMember;

            return tracedMember;
        }
    }

    /** Register a traced class. */
    public static void recordClass(ClassKey key) {
        synchronized (recordedClasses) {
            // Class keys use '/' separators. Converting them gives the binary form, for example
            // foo/Bar$Baz becomes foo.Bar$Baz.
            recordedClasses.add(key.name.replace('/', '.'));
        }
    }

    // ===========================================================================
    // Hooks called by instrumented code
    // ===========================================================================

    /**
     * Starts an invocation of a traced member, or returns null when it is not recorded: the thread
     * is not recording (the runtime itself is running), or the member has used up its budget.
     */
    @Nullable
    private static Invocation2 enter(TracedMember member, @Nullable ShadowObject owner,
                                     @Nullable Object[] arguments) {
        if (!RuntimeConfig.runtimeEnabled) {
            return null;
        }
        ThreadState state = currentThreadState();
        if (!state.consumeRecordingFlag()) {
            return null;
        }
        try {
            state.invocations++;
            synchronized (member) {
                if (member.maxIpm <= 0) {
                    return null;
                }
                member.maxIpm--;
                member.invocationCount++;
            }
            return new Invocation2(member, owner, arguments, (int) state.threadId, state.tick());
        } finally {
            state.setRecording(true);
        }
    }

    /** Ends a recorded invocation and writes its record. */
    private static void exit(@Nullable Invocation2 invocation, int flags, @Nullable Object value) {
        if (invocation == null) {
            return;
        }
        ThreadState state = currentThreadState();
        boolean recording = state.consumeRecordingFlag();
        try {
            invocation.markEnded((flags & TapeWriter.FLAG_THROWS) != 0);
            traceWriter.recordInvocation(invocation, state.tick(), flags, value);
        } finally {
            state.setRecording(recording);
        }
    }

    public static Invocation2 onEnterInit(TracedMember member, ShadowObject self, Object[] arguments) {
        return enter(member, self, arguments);
    }

    public static Invocation2 onEnterInstanceMethod(TracedMember member, ShadowObject self,
                                                    Object[] arguments) {
        return enter(member, self, arguments);
    }

    public static Invocation2 onEnterStaticMethod(TracedMember member, Object[] arguments) {
        return enter(member, null, arguments);
    }

    public static void onReturn(ShadowObject value, Invocation2 invocation) {
        exit(invocation, 0, value);
    }

    public static void onReturnNonShadow(Object value, Invocation2 invocation) {
        exit(invocation, 0, value);
    }

    public static void onReturnArray(Object[] value, Invocation2 invocation) {
        exit(invocation, 0, value);
    }

    public static void onReturnDynamic(Object value, Invocation2 invocation) {
        exit(invocation, 0, getUsageShadowAtRuntime(value));
    }

    public static void onReturnVoid(Invocation2 invocation) {
        exit(invocation, TapeWriter.FLAG_VOID, null);
    }

    public static void onThrow(ShadowObject thrown, Invocation2 invocation) {
        exit(invocation, TapeWriter.FLAG_THROWS, thrown);
    }

    /** Runs the transformer over a class that the lambda factory defines from bytes. */
    public static byte[] onLambdaDefine(Class<?> hostClass, byte[] bytes) {
        byte[] transformed = ShadowTransformer.getInstance()
            .transform(hostClass.getClassLoader(), null, null, null, bytes);
        return transformed != null ? transformed : bytes;
    }

    /** Hides the shadow owner interface that the transformer added. */
    public static Class<?>[] onJavaLangClassGetInterfaces0(Class<?>[] interfaces) {
        int count = 0;
        for (Class<?> type : interfaces) {
            if (type != Shadow.class) {
                count++;
            }
        }
        if (count == interfaces.length) {
            return interfaces;
        }
        Class<?>[] result = new Class<?>[count];
        int index = 0;
        for (Class<?> type : interfaces) {
            if (type != Shadow.class) {
                result[index++] = type;
            }
        }
        return result;
    }

    /** Hides the shadow field that the transformer added. */
    public static Field[] onJavaLangClassGetDeclaredFields(Field[] fields) {
        int count = 0;
        for (Field field : fields) {
            if (!field.getName().equals("$__coverShadow")) {
                count++;
            }
        }
        if (count == fields.length) {
            return fields;
        }
        Field[] result = new Field[count];
        int index = 0;
        for (Field field : fields) {
            if (!field.getName().equals("$__coverShadow")) {
                result[index++] = field;
            }
        }
        return result;
    }

    /** Records an assignment through reflection to a traced field. */
    public static void onJavaLangReflectFieldSet(Field field, ShadowObject target, Object value) {
        if (!RuntimeConfig.runtimeEnabled) {
            return;
        }
        ThreadState state = currentThreadState();
        if (!state.consumeRecordingFlag()) {
            return;
        }
        try {
            TracedMember member;
            synchronized (lock) {
                member = fieldIndex.get(new FieldKey(field.getDeclaringClass().getName(), field.getName()));
            }
            if (member != null) {
                traceWriter.recordFieldAssignment(member, (int) state.threadId, state.tick(), target, value);
            }
        } finally {
            state.setRecording(true);
        }
    }

    public static SecurityManager onJavaLangSystemGetSecurityManager(SecurityManager manager) {
        return manager;
    }

    /** A module defined after the agent started reads the agent's runtime too. */
    public static Object onJdkInternalModuleModulesDefineModule(Object module) {
        if (module instanceof Module) {
            ShadowTransformer.getInstance().readAgent((Module) module);
        }
        return module;
    }

    /** Records an object made without running a constructor, such as by deserialization. */
    public static void onNoInitObjectConstruction(Object object) {
        if (object != null) {
            Metadata.newObjectNoInit(object, object.getClass());
        }
    }

    /**
     * An object of an instrumented class made without its constructor (readResolve of a
     * deserialized object) gets the shadow in its field that the constructor would have given it.
     */
    public static void onNoInitObjectConstruction(Object object, ShadowKind kind) {
        if (object != null && (kind.definesShadowField || kind.inheritsShadowField)) {
            ThreadState state = currentThreadState();
            boolean recording = state.consumeRecordingFlag();
            try {
                for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
                    try {
                        Field field = type.getDeclaredField("$__coverShadow");
                        field.setAccessible(true);
                        Object shadow = field.get(object);
                        if (shadow == null || shadow == ShadowObject.DUMMY) {
                            field.set(object, new ShadowObject(object));
                        }
                        break;
                    } catch (NoSuchFieldException e) {
                        // declared further up
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                Logger2.debug("runtime: no shadow for object of '%s': %s", object.getClass().getName(), e);
            } finally {
                state.setRecording(recording);
            }
        }
        onNoInitObjectConstruction(object);
    }

    public static void onSpringAbstractApplicationContextFinishRefresh(Object context) {
        Metadata.springContextRefresh(context.getClass().getName(), context);
    }

    /** System properties already recorded, with the value recorded for each. */
    private static final Map<String, String> recordedProperties = new HashMap<>();

    /** Environment variables already recorded. */
    private static final Map<String, String> recordedVariables = new HashMap<>();

    /** Records the system properties not recorded yet with their current value. */
    public static void onSystemProperties() {
        if (!RuntimeConfig.runtimeEnabled || !currentThreadState().isRecording()) {
            return;
        }
        Map<String, String> changed = new HashMap<>();
        ThreadState state = currentThreadState();
        state.setRecording(false);
        try {
            for (String key : System.getProperties().stringPropertyNames()) {
                String value = System.getProperty(key);
                synchronized (recordedProperties) {
                    if (value != null && !value.equals(recordedProperties.put(key, value))) {
                        changed.put(key, value);
                    }
                }
            }
        } finally {
            state.setRecording(true);
        }
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            Metadata.systemProperty(entry.getKey(), entry.getValue());
        }
    }

    /** Records the environment variables not recorded yet. */
    public static void onSystemEnvironmentVariables() {
        if (!RuntimeConfig.runtimeEnabled || !currentThreadState().isRecording()) {
            return;
        }
        Map<String, String> changed = new HashMap<>();
        ThreadState state = currentThreadState();
        state.setRecording(false);
        try {
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                synchronized (recordedVariables) {
                    if (!entry.getValue().equals(recordedVariables.put(entry.getKey(), entry.getValue()))) {
                        changed.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } finally {
            state.setRecording(true);
        }
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            Metadata.systemEnvironmentVariable(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Objects of retransformed classes cannot get a shadow field. Their shadow carries only the
     * identity hash, so a new one made on each request stands for the same object.
     */
    public static void setRetransformedShadow(Object object, ShadowObject shadow) {
    }

    public static ShadowObject getRetransformedUsageShadow(Object object) {
        return new ShadowObject(object);
    }

    public static ShadowObject getRetransformedStorageShadow(Object object) {
        return new ShadowObject(object);
    }

    public static void dropRetransformedShadow(Object object) {
    }

    /**
     * The shadow of a value whose class is known only at run time: plain values stay as they are,
     * arrays become arrays of shadows and other objects their usage shadow.
     */
    @Nullable
    public static Object getUsageShadowAtRuntime(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (ShadowTransformer.isBoxedType(value.getClass().getName())) {
            return value;
        }
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Object[] shadows = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                shadows[i] = getUsageShadowAtRuntime(array[i]);
            }
            return shadows;
        }
        if (value.getClass().isArray()) {
            return value;
        }
        if (value instanceof Shadow) {
            Object shadow = ((Shadow) value).$__getUseShadow();
            if (shadow != null && shadow != ShadowObject.DUMMY) {
                return shadow;
            }
        }
        return new ShadowObject(value);
    }

    /** The shadow stored with an object whose class is known only at run time. */
    @Nullable
    public static ShadowObject getStorageShadowAtRuntime(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Shadow) {
            ShadowObject shadow = ((Shadow) value).$__getStorageShadow();
            if (shadow != null && shadow != ShadowObject.DUMMY) {
                return shadow;
            }
        }
        return new ShadowObject(value);
    }

    /** Returns the {@link ThreadState} for the current thread. */
    public static ThreadState currentThreadState() {
        // When the runtime is disabled, threadState is null.
        assert (RuntimeConfig.runtimeEnabled) : "Expected runtime enabled";

        return threadState.get();
    }

    /** Contains all thread-specific state as instance variables. */
    public static final class ThreadState {
        /** Id of the owning thread, for diagnostics. */
        public final long threadId = Thread.currentThread().getId();

        /**
         * {@code true} if the instrumented methods are recording
         * hits for the active thread.
         */
        private boolean recording = RuntimeConfig.runtimeEnabled;

        /**
         * Number of dynamic invocations executed by the methods
         * in this thread.
         */
        private long invocations = 0;

        /** The thread's sequence clock: it ticks at the start and at the end of every record. */
        private long sequence = 0;

        /** Invocations performed by this thread. */
        private final ObjectList<Invocation2> events = new ObjectList<Invocation2>(128);

        /** Aggregate view of all active thread states. */
        private static final ObjectList<ThreadState> all = new ObjectList<ThreadState>();

        private ThreadState() {
            // Reserve index 0, so that events are 1-based
            this.events.add(null);

            // Register the thread state for the statistics at exit
            synchronized (all) {
                all.add(this);
            }
        }

        /**
         * Resets the recording flag unless it is already reset.
         * Returns the flag's previous value.
         */
        public final boolean consumeRecordingFlag() {
            // A single read-then-clear. Callers get whether recording was on and leave it off.
            boolean wasOn = recording;
            recording = false;
            return wasOn;
        }

        /** Advances the sequence clock and returns its new value. */
        final long tick() {
            return ++sequence;
        }

        public final void setRecording(boolean recording) {
            this.recording = recording;
        }

        public final boolean isRecording() {
            return this.recording;
        }

        public static ThreadState[] getThreads() {
            synchronized (all) {
                return all.toArray(new ThreadState[all.size()]);
            }
        }

        /**
         * The snapshot follows registration order, so two snapshots with no new threads compare
         * element by element.
         */
        public static long[] getInvocationCounts() {
            synchronized (all) {
                long[] ipt = new long[all.size()];
                for (int i = 0; i < ipt.length; i++) {
                    ipt[i] = all.get(i).invocations;
                }
                return ipt;
            }
        }
    }
}
