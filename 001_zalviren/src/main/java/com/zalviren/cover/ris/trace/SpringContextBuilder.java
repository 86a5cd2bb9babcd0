package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.InvalidTraceMessage;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.runtime.errors.InvalidRecordingException;
import com.zalviren.cover.ris.runtime.errors.TapeFormatException;
import com.zalviren.cover.ris.runtime.trace.Recording;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Loads a trace and indexes the information needed for building a {@link SpringContextModel}.
 */
final class SpringContextBuilder {
    private static final Logger LOG = com.zalviren.cover.logging.LogSupport.getLogger(SpringContextBuilder.class);

    // recording directory holding the trace
    final RecordingDirectory directory;

    // loaded trace nodes, in order
    final List<Event> nodes;

    // invocations grouped by method
    final Map<com.zalviren.cover.commons.reflect.MethodSignature, List<Invocation2>> beansByClass;

    // return value mapped to its invocation
    final Map<Tag, List<Invocation2>> beansByContext;

    // element of a returned array mapped to the invocation that returned the array
    final Map<Tag, List<Invocation2>> optionalBeansByContext;

    // instance method invocations keyed by target object
    final Map<Tag, List<InstanceInvocation>> interceptorsByContext;

    // field assignments keyed by target object
    final Map<Tag, List<FieldAssignment>> callsByContext;

    // static final field references
    final Map<Tag, List<com.zalviren.cover.commons.reflect.FieldReference>> staticFinalFields;

    // beans belonging to a bean ctx; keyed by-context
    final Map<Tag, Set<Tag>> contexts;

    // map obj -> bean, could be either obj == bean or obj == proxy for bean
    final Map<Tag, Bean> beanAttributes;

    // property sources keyed by object
    final Map<Tag, List<MetadataEntry>> conditionsByContext;

    // proxy class name -> proxied interface names
    final Map<String, String[]> proxyInterfaces;

    // objects created without running a constructor, with their class
    final Map<Tag, ClassValue> reflectiveTypes;

    // condition annotations matched
    final Map<String, String> propertyConditions;

    // value used for property place holders controlling config and bean definition loading
    final Map<String, String> propertyPlaceholders;

    // system-level properties that were accessed during startup; key -> value
    final Map<String, String> systemProperties;
    /**
     * Environment variables read during startup, key to value.
     */
    final Map<String, String> environmentVariables;


    // calculated index
    TraceIndex classModel;
    /**
     * Recording header, read at the start of load.
     */
    Recording.RecordingHeader contextInfo;

    // indicates if the trace we loaded from was truncated
    boolean enabled;

    /** Checks, before a model takes them, that the maps hold a loaded trace. */
    final Validator validator = new Validator();

    /** map holding all the value obj IDs, for resolving references */
    private final Map<Integer, Tag> tagsById;

    // methods of the Metadata class, looked up in the trace index
    private MethodSignature currentWorkingDirectoryMethod;
    private MethodSignature proxyInterfacesMethod;
    private MethodSignature newObjectNoInitMethod;
    private MethodSignature springContextRefreshMethod;
    private MethodSignature springBeanMethod;
    private MethodSignature springPropertySourceMethod;
    private MethodSignature springPropertyPlaceholderMethod;
    private MethodSignature springOnPropertyConditionMethod;
    private MethodSignature systemPropertyMethod;
    private MethodSignature systemEnvironmentVariableMethod;

    private MethodSignature staticFinalFieldMethod;
    // static initializer of the Metadata class
    private MethodSignature clinitMethod;

    /** constructs a new trace loader on top of supplied folder */
    public SpringContextBuilder(Path folder) {
        this.directory = new RecordingDirectory(folder);

        this.nodes = new ArrayList<>();

        // The initial capacity of 5,000,000 and load factor of 0.6 presize this map for very large
        // traces so it rarely rehashes. HashMap rounds the capacity up to 8,388,608, so it first
        // resizes after about 5,033,164 distinct methods.
        this.beansByClass = new LinkedHashMap<>(5000000, 0.6f);
        this.beansByContext = new LinkedHashMap<>();
        this.optionalBeansByContext = new LinkedHashMap<>();
        this.interceptorsByContext = new LinkedHashMap<>();
        this.callsByContext = new LinkedHashMap<>();
        this.staticFinalFields = new LinkedHashMap<>();
        this.contexts = new LinkedHashMap<>();
        this.beanAttributes = new LinkedHashMap<>();
        this.conditionsByContext = new LinkedHashMap<>();
        this.proxyInterfaces = new LinkedHashMap<>();
        this.reflectiveTypes = new LinkedHashMap<>();
        this.enabled = false;

        this.tagsById = new LinkedHashMap<>();
        this.propertyConditions = new LinkedHashMap<>();
        this.propertyPlaceholders = new LinkedHashMap<>();
        this.systemProperties = new LinkedHashMap<>();
        this.environmentVariables = new LinkedHashMap<>();
    }

    /** resolves everything, flattens the trace and returns a Spring ctx model */
    public final SpringContextModel build(ClassLoader classLoader) throws IOException {
        // A loader is single use. The maps are filled once and never cleared. This check only runs
        // with assertions enabled.
        assert this.nodes.isEmpty() : "This object cannot be reused";
        LOG.info("Loading the trace file '{}'...", this.directory);

        try {
            contextInfo = this.directory.readHeader();
        } catch (InvalidRecordingException ex) {
            throw new BaseException(new InvalidTraceMessage(ex.recordingPath.toString(), ex.reason));
        }

        WatchdogTimer.stop();
        classModel = new TraceIndex(directory);
        WatchdogTimer.stop();

        // Metadata methods are keyed by method name only, so every Metadata method looked up below
        // needs a distinct name.
        Map<String, com.zalviren.cover.commons.reflect.MethodSignature> metadataMethods = classModel.methods().stream()
                                                                      .filter(method -> method.className.endsWith("cover.ris.runtime.Metadata"))
                                                                      .collect(CollectorUtils.toMap(method -> method.methodName, method -> method));
        // The signatures stored here are later compared with the == operator against each call's
        // method. They have to be the same instances the trace refers to.
        this.staticFinalFieldMethod = findMetadataMethod(metadataMethods, "staticFinalField");
        this.currentWorkingDirectoryMethod = findMetadataMethod(metadataMethods, "currentWorkingDirectory");
        this.proxyInterfacesMethod = findMetadataMethod(metadataMethods, "proxyInterfaces");
        this.newObjectNoInitMethod = findMetadataMethod(metadataMethods, "newObjectNoInit");
        this.springContextRefreshMethod = findMetadataMethod(metadataMethods, "springContextRefresh");
        this.springBeanMethod = findMetadataMethod(metadataMethods, "springBean");
        this.springOnPropertyConditionMethod = findMetadataMethod(metadataMethods, "springOnPropertyCondition");
        this.springPropertyPlaceholderMethod = findMetadataMethod(metadataMethods, "springPropertyPlaceholder");
        this.springPropertySourceMethod = findMetadataMethod(metadataMethods, "springPropertySource");
        this.systemPropertyMethod = findMetadataMethod(metadataMethods, "systemProperty");
        this.systemEnvironmentVariableMethod = findMetadataMethod(metadataMethods, "systemEnvironmentVariable");
        this.clinitMethod = findMetadataMethod(metadataMethods, "<clinit>");

        // The order matters. The first pass resolves references and registers constructed objects.
        // The second pass rewrites references that were seen before their constructor. Indexing
        // runs last because it keys maps by the final resolved values.
        Trace trace = loadTrace();
        resolveAllEvents(trace);
        resolveEvents();
        indexEvents();

        LOG.info("Trace loaded: {} threads active, {} methods invoked, {} fields set, " +
                 "{}/{} known methods/fields, {} calls, {} objects with instance-method calls, " +
                 "{} static final field objects, {} objects returned, {} Spring contexts, {} Spring beans/ctx",
                 trace.threadCount(),
                 beansByClass.size(),
                 callsByContext.size(),
                 classModel.methods().size(), classModel.fields().size(),
                 nodes.size(), interceptorsByContext.size(),
                 staticFinalFields.size(),
                 beansByContext.size(),
                 contexts.size(), beanAttributes.size() / Math.max(1, contexts.size()));
        // The model reads the maps directly from this loader.
        return new SpringContextModel(this, classLoader);
    }

    /**
     * Looks up the method {@code methodName} of the Metadata class.
     */
    private static MethodSignature findMetadataMethod(Map<String, MethodSignature> map, String methodName) {
        MethodSignature result = map.get(methodName);
        // This only fails when assertions are enabled. Otherwise a missing method leaves the field
        // null, and a call to that method ends in the unknown-method error.
        assert result != null : "Metadata method '" + methodName + "' not found in the method map";
        return result;
    }

    // Load trace
    // ----------

    private Trace loadTrace() {
        assert interceptorsByContext.isEmpty() : String.format("Expected thisUse map to be empty but got size %d", interceptorsByContext.size());
        Trace trace = new Trace();
        assert classModel != null : "Expected non-null memberMap";
        RecordBuilder builder = new RecordBuilder(trace, classModel);
        try {
            try (TapeFileReader reader = directory.openTape(builder)) {
                reader.readTape();
            }
        } catch (TapeFormatException ex) {
            // A corrupted tape is not fatal. The records read before the corruption are kept and
            // the trace is marked truncated.
            String err = "Unable load the trace '%s': file corrupted at record %d, byte offset 0x%08x.";
            err = String.format(err, directory.tapePath(), ex.recordIndex, ex.byteOffset);
            LOG.warn(err);
            // The percentage is of bytes read. For example, offset 512 out of 2048 total bytes
            // logs 25%. A total of 0 is treated as 1 to avoid dividing by zero.
            float percent = ex.byteOffset * 100.0f / (ex.totalBytes == 0 ? 1 : ex.totalBytes);
            LOG.warn("Ignoring the problem and using only {}% of the trace, this will negatively impact" +
                     " test coverage.", (int)percent);
            enabled = true;
            // Finishes the builder with the records read so far.
            builder.finish();
        }
        return trace;
    }

    /**
     * goes through the trace object, resolves the targets & arguments, collects
     * the Metadata calls into maps and keeps the other nodes for further processing
     */
    private void resolveAllEvents(Trace trace) {
        assert nodes.isEmpty() : String.format("Expected empty trace but got one with size %d", nodes.size());
        assert beansByClass.isEmpty() : String.format("Expected empty invocationMap but got one with size %d", beansByClass.size());
        assert beansByContext.isEmpty() : String.format("Expected empty beansByContext but got one with size %d", beansByContext.size());
        assert optionalBeansByContext.isEmpty() : String.format("Expected empty optionalBeansByContext but got one with size %d", optionalBeansByContext.size());
        int nrEvents = trace.size();
        if (nrEvents == 0) nrEvents = 1;  // avoid dividing by zero
        // Calls the watchdog about eight times over the trace. For 80 nodes, progressMod is 11,
        // so it fires at nodes 1, 11, 22, 33, 44, 55, 66, 77 and 80.
        int progressMod = 1 + nrEvents / 8;
        int nrTraversedEvents = 0;
        CallStacks callStacks = new CallStacks();
        try {
            for (Event event : trace) {
                nrTraversedEvents++;
                if (nrTraversedEvents % progressMod == 0 || nrTraversedEvents == 1 || nrTraversedEvents == nrEvents) {
                    WatchdogTimer.stop();
                }

                resolveEvent(event);
                boolean consumed = false;
                if (event instanceof Invocation2) {
                    Invocation2 call = (Invocation2) event;
                    // Metadata calls are consumed into the side maps below. They never reach the
                    // nodes list or the call stacks, except for the class initializer.
                    if (call.method.className.endsWith("cover.ris.runtime.Metadata")) {
                        consumed = true;
                        if (call.method == staticFinalFieldMethod) {
                            String className = requiredArgument(call, 0, String.class);
                            String fieldName = requiredArgument(call, 1, String.class);
                            Tag fieldObj = argument(call, 2, Tag.class);
                            assert fieldObj != null : "Expected non-null value";
                            FieldReference fieldRef = new FieldReference(ClassNames.toDottedName(className), fieldName);
                            staticFinalFields.computeIfAbsent(fieldObj, k -> new ArrayList<>()).add(fieldRef);
                        } else if (call.method == springBeanMethod) {
                            String beanName = requiredArgument(call, 0, String.class);
                            ClassValue beanClass = requiredArgument(call, 1, ClassValue.class);
                            Tag bean = requiredArgument(call, 2, Tag.class);
                            Tag aopTarget = argument(call, 3, Tag.class);
                            // Unboxing is safe here because requiredArgument never returns null.
                            final int scopeInt = requiredArgument(call, 4, Integer.class);
                            Tag source = argument(call, 5, Tag.class);
                            ArrayValue dependencies = requiredArgument(call, 6, ArrayValue.class);
                            Tag beanCtx = requiredArgument(call, 7, Tag.class);


                            assert source != null : "Expected non-null source";

                            // a recorded null source is stored as null
                            if (source.isNull()) {
                                source = null;
                            }
                            Bean.Scope scope = ReflectionUtils.scopeOf(scopeInt);

                            Bean beanModel =
                                new Bean(beanName, beanClass.name, scope, bean,
                                                aopTarget, source, beanCtx, dependencies.values);

                            assert bean != SpringContextModel.NULL_VALUE : "Expected bean to not be null";
                            // Both the bean and its AOP target map to the same Bean model. A later
                            // springBean call for the same object replaces the earlier entry.
                            beanAttributes.put(bean, beanModel);
                            contexts.computeIfAbsent(beanCtx, k -> new LinkedHashSet<>()).add(bean);

                            assert aopTarget != null : "Expected non-null aopTarget";
                            if (aopTarget != SpringContextModel.NULL_VALUE) {
                                beanAttributes.put(aopTarget, beanModel);
                            }
                        } else if (call.method == springContextRefreshMethod) {
                            // The context is argument 1, not 0. It is registered even if no bean
                            // follows, so empty contexts still appear in the model.
                            Tag beanContext = requiredArgument(call, 1, Tag.class);
                            contexts.computeIfAbsent(beanContext, k -> new LinkedHashSet<>());
                        } else if (call.method == springPropertySourceMethod) {
                            Tag unfinishedBean = requiredArgument(call, 0, Tag.class);
                            String srName = requiredArgument(call, 1, String.class);
                            String srRepr = requiredArgument(call, 2, String.class);
                            MetadataEntry propSource = new MetadataEntry(srName, srRepr);
                            conditionsByContext.computeIfAbsent(unfinishedBean, k -> new ArrayList<>()).add(propSource);
                        } else if (call.method == springPropertyPlaceholderMethod) {
                            String placeholder = requiredArgument(call, 0, String.class);
                            String value = argument(call, 1, String.class);
                            // A placeholder recorded with a null value is not stored, and any
                            // earlier value for it stays.
                            if (value != null) {
                                propertyPlaceholders.put(placeholder, value);
                            }
                        } else if (call.method == systemPropertyMethod) {
                            String key = requiredArgument(call, 0, String.class);
                            String value = requiredArgument(call, 1, String.class);
                            systemProperties.put(key, value);
                        } else if (call.method == systemEnvironmentVariableMethod) {
                            String key = requiredArgument(call, 0, String.class);
                            String value = requiredArgument(call, 1, String.class);
                            environmentVariables.put(key, value);
                        } else if (call.method == springOnPropertyConditionMethod) {
                            String condition = requiredArgument(call, 0, String.class);
                            // For example, "@ConditionalOnProperty (app.x.enabled=false) matched"
                            // gives property app.x.enabled with value false.
                            // "@ConditionalOnProperty (app.x.enabled) matched" has no value and is
                            // stored as "true". Strings that do not match are ignored.
                            Matcher matcher = ON_PROPERTY_PATTERN.matcher(condition);
                            if (matcher.matches()) {
                                String value = matcher.group("value");
                                propertyConditions.put(matcher.group("property"),
                                                              value == null ? "true" : value);
                            }
                        } else if (call.method == currentWorkingDirectoryMethod) {
                            // nothing to collect
                        } else if (call.method == proxyInterfacesMethod) {
                            String proxyClass = requiredArgument(call, 0, String.class);
                            String[] proxiedInterfaces =
                                Arrays.stream(requiredArgument(call, 1, String[].class))
                                      .map(ClassNames::toDottedName).toArray(String[]::new);
                            assert proxiedInterfaces.length > 0
                                : "Proxy class '" + proxyClass + "' has an empty list of proxied interfaces";
                            // Both the proxy class and its interfaces are stored in dotted form.
                            this.proxyInterfaces.put(ClassNames.toDottedName(proxyClass), proxiedInterfaces);

                        } else if (call.method == newObjectNoInitMethod) {
                            Tag obj = requiredArgument(call, 0, Tag.class);
                            ClassValue objClass = requiredArgument(call, 1, ClassValue.class);
                            reflectiveTypes.put(obj, objClass);
                        } else if (call.method == clinitMethod) {
                            // the Metadata class initializer is kept as a regular event
                            consumed = false;
                        } else {
                            throw new AssertionError(String.format("'%s': unknown Metadata method", call.method.methodName));
                        }
                    }
                }
                if (!consumed) {
                    long returnValue = trace.getReturnValue(event);
                    // start is the event's position in the nodes list and only counts kept
                    // nodes.
                    event.start = nodes.size();
                    nodes.add(event);
                    // Calls completed by this event are handed back with their return values, and
                    // their results are resolved now.
                    resolveReturnValues(callStacks.popCallees(event, returnValue));
                }
            }
        } finally {
            // Runs even if an event fails. Calls still open at the end, as in a truncated trace,
            // get their results resolved too.
            resolveReturnValues(callStacks.finishAll());
        }
    }

    /** resolves the value references of an event and remembers constructed objects by id */
    private void resolveEvent(Event event) {
        if (event.target != null) {
            event.target = resolveTag(event.target);
        }

        if (event instanceof Invocation2) {
            Invocation2 invocation = (Invocation2) event;
            for (int i = 0; i < invocation.arguments.length; i++) {
                invocation.arguments[i] = resolveTag(invocation.arguments[i]);
            }
            if (event instanceof ConstructorInvocation) {
                ConstructorInvocation ctor = (ConstructorInvocation) event;
                // A constructor registers itself under its hash so that later references with that
                // id resolve to it. This overwrites any placeholder stored by an earlier, forward
                // reference. The second pass repairs those earlier references.
                tagsById.put(ctor.hash, ctor);
            }
        } else {
            assert event instanceof FieldAssignment : String.format("Expected invocation of type FieldAssignment but got %s", event.getClass().getName());
            FieldAssignment fieldPut = (FieldAssignment) event;
            fieldPut.value = resolveTag(fieldPut.value);
        }
    }

    private void resolveReturnValues(List<Invocation2> invos) {
        for (Invocation2 invo : invos) {
            if (invo instanceof InstanceInvocation) {
                InstanceInvocation mie = (InstanceInvocation) invo;
                mie.result = resolveTag(mie.result);
            }
        }
    }

    /**
     * Since an UnknownTag is only a reference, we have to find the value known
     * under its id. Once resolved, the reference is replaced by that value.
     */
    private Tag resolveTag(Tag value) {
        // These values carry no reference that needs resolving.
        if (value instanceof ObjectValue || value instanceof ConstructorInvocation || value instanceof ClassValue) {
            return value;
        }
        if (value instanceof UnknownTag) {
            UnknownTag unknown = (UnknownTag) value;
            int oid = unknown.index;
            Tag resolved = tagsById.get(oid);
            if (resolved != null) {
                return resolved;
            }
            // remember the reference by its id so that it can be resolved later
            tagsById.put(oid, value);
            return value;
        } else {
            assert value instanceof ArrayValue : String.format("Expected value instanceof ArrayValue but got %s", value.getClass().getName());
            // Array elements are resolved in place, recursively.
            ArrayValue ao = (ArrayValue) value;
            for (int i = 0; i < ao.values.length; i++) {
                ao.values[i] = resolveTag(ao.values[i]);
            }
            return value;
        }
    }

    /**
     * resolves values by looking up the id of an UnknownTag and returning the
     * value remembered for it.
     */
    private Tag lookupTag(Tag value) {
        if (!(value instanceof UnknownTag)) {
            // this value is already resolved
            return value;
        }
        UnknownTag unknown = (UnknownTag) value;
        int oid = unknown.index;
        Tag resolved = tagsById.get(oid);
        // Every reference was stored during the first pass, so a missing id means the passes are
        // out of step.
        assert resolved != null : String.format("OID %08x should have already been seen", oid);
        return resolved;
    }

    /**
     * Second pass over the kept nodes, replacing any reference with what tagsById now holds for
     * its id.
     */
    private void resolveEvents() {
        // go through the loaded nodes and apply the value lookup map created
        // during the previous pass, in order to finalize them
        for (Event event : nodes) {
            if (event.target != null) {
                event.target = lookupTag(event.target);
            }
            if (event instanceof Invocation2) {
                Invocation2 invocation = (Invocation2) event;
                for (int i = 0; i < invocation.arguments.length; i++) {
                    Tag arg = invocation.arguments[i];
                    invocation.arguments[i] = lookupTag(arg);
                }
                if (event instanceof InstanceInvocation) {
                    InstanceInvocation call = (InstanceInvocation) event;
                    // Instance method results are rewritten too, because they may have been
                    // resolved before their constructor was seen.
                    call.result = lookupTag(call.result);
                }
            } else {
                assert event instanceof FieldAssignment : String.format("Expected invocation instanceof FieldAssignment but got %s", event.getClass().getName());
                FieldAssignment putE = (FieldAssignment) event;
                putE.value = lookupTag(putE.value);
            }
        }
    }

    private void indexEvents() {
        int nrEvents = nodes.size();
        if (nrEvents == 0) nrEvents = 1;  // avoid dividing by zero
        // Calls the watchdog about six times. For 60 nodes, progressMod is 11, firing at nodes
        // 1, 11, 22, 33, 44, 55 and 60.
        int progressMod = 1 + nrEvents / 6;
        int nrTraversedEvents = 0;
        for (Event event : nodes) {
            nrTraversedEvents++;
            if (nrTraversedEvents % progressMod == 0 || nrTraversedEvents == 1 || nrTraversedEvents == nrEvents) {
                WatchdogTimer.stop();
            }
            if (event instanceof Invocation2) {
                Invocation2 invocation = (Invocation2) event;
                /*
                 * Group all invocations, static and instance, by method signature.
                 */
                beansByClass.computeIfAbsent(invocation.method, k -> new ArrayList<>()).add(invocation);

                /*
                 * Instance method invocations, grouped by target object.
                 */
                if (event instanceof InstanceInvocation && (event.target != null)) {
                    InstanceInvocation mie = (InstanceInvocation) event;
                    interceptorsByContext.computeIfAbsent(event.target, k -> new ArrayList<>()).add(mie);
                }

                /*
                 * Collect method return values into a map; key is return value,
                 * and the value the invocations that returned it. This allows
                 * us to quickly find the invocation that created a value.
                 * Null values, members and results of throwing invocations are skipped.
                 */
                Tag returnValue = invocation.getResult();
                // Null results, member values and results of throwing calls are not indexed. The
                // invocation that produced a value should be one that really returned it.
                if (!(returnValue.isMember()) && !returnValue.isNull() && !invocation.isThrowing()) {
                    beansByContext.computeIfAbsent(returnValue, k -> new ArrayList<>()).add(invocation);
                }

                /*
                 * for a returned array, index all of its elements (recursively)
                 * to the invocation that returned the array
                 */
                if (returnValue instanceof ArrayValue) {
                    ArrayValue ao = (ArrayValue) returnValue;
                    indexArrayValue(ao, invocation);
                }
            } else {
                assert event instanceof FieldAssignment : String.format("Expected invocation instanceof FieldAssignment but got %s", event.getClass().getName());
                // A null target marks a static field assignment.
                if (event.target != null) {
                    // we ignore static field assignments
                    FieldAssignment putE = (FieldAssignment) event;
                    callsByContext.computeIfAbsent(putE.target, k -> new ArrayList<>()).add(putE);
                }
            }
        }
    }

    private void indexArrayValue(ArrayValue ao, Invocation2 invocation) {
        for (Tag value : ao.values) {
            // Null and member elements are skipped. Nested arrays are walked to any depth.
            if (value.isNull()) {
                continue;
            }
            if (value instanceof ArrayValue) {
                indexArrayValue((ArrayValue) value, invocation);
            } else if (!(value.isMember())) {
                optionalBeansByContext.computeIfAbsent(value, k -> new ArrayList<>()).add(invocation);
            }
        }
    }

    // Argument value resolution
    // -------------------------

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> T convertValue(Tag value, Class<T> type) {
        // For these types the value is returned as is, without checking its actual class.
        if ((type == Tag.class) || (type == ArrayValue.class) || (type == ClassValue.class)) {
            // for OBJECT-type value (tag), we don't care about the actual class,
            // thus return as-is
            return (T)value;
        }
        if (type.isArray()) {
            assert value instanceof ArrayValue : String.format("Expected value instanceof ArrayValue but got %s", value.getClass().getName());
            Class<?> componentClass = type.getComponentType();
            ArrayValue ref = (ArrayValue) value;
            // The array gets the recorded true length. Slots past values.length keep the component
            // type's default.
            Object array = Array.newInstance(componentClass, ref.trueLength);
            // elements are converted to the wrapper type of the component class
            type = (Class<T>) ReflectionUtils2.toWrapperClass(componentClass);
            for (int i = 0; i < ref.values.length; i++) {
                Object result = convertValue(ref.values[i], type);
                Array.set(array, i, result);
            }
            return (T) array;
        } else {
            assert value instanceof ObjectValue : String.format("Expected value instanceof ObjectValue but got %s", value.getClass().getName());
            Object av = ((ObjectValue) value).value;

            // A recorded null immediate becomes a Java null, which callers treat as a missing
            // optional argument.
            if (av == null) {
                return null;
            }

            // The check uses exact class equality, so a subclass of the requested type fails it.
            assert av.getClass() == type : av.getClass().getName() + "should be " + type.getName();
            return (T) av;
        }
    }

    @Nullable
    private static <T> T argument(Invocation2 invocation, int n, Class<T> type) {
        int nrArgs = invocation.arguments.length;
        // The argument count is only checked when assertions are enabled.
        assert nrArgs > n : nrArgs + " should be at least " + (n + 1);
        return convertValue(invocation.arguments[n], type);
    }

    private <T> T requiredArgument(Invocation2 invocation, int index, Class<T> type) {
        T result = argument(invocation, index, type);
        // For Tag arguments, a recorded null counts as missing. For every other type, only a
        // Java null does.
        if (result != null && (type != Tag.class || !(((Tag) result).isNull()))) {
            return result;
        }
        throw new AssertionError("Argument " + index + " of metadata method " + invocation.method + " was null");
    }

    /**
     * matches the description of a matched {@code @ConditionalOnProperty} condition
     */
    private static final Pattern ON_PROPERTY_PATTERN =
        Pattern.compile("@ConditionalOnProperty [(](?<property>[^)=]*)(=(?<value>[^)]*))?[)] matched");

    /** Checks that the builder holds a loaded trace. */
    final class Validator {
        void check() {
            if (contextInfo == null || classModel == null) {
                throw new IllegalStateException("The trace '" + directory + "' has not been loaded");
            }
        }
    }

    static {
        // Ties the Metadata class to the suffix used when filtering index methods and trace calls.
        // If the class is renamed or moved, the Metadata calls would no longer be recognised.
        assert Metadata.class.getName().endsWith("cover.ris.runtime.Metadata") :
               "Metadata class should have name suffix cover.ris.runtime.Metadata, but got " + Metadata.class.getName();
    }
}
