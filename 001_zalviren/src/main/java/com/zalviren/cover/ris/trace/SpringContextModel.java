/*
 * Holds one recorded trace as an ordered list of events, together with lookup tables for Spring
 * contexts, beans, interceptors, field assignments, static final fields, property values, proxy
 * classes and reflectively created types. All of these tables are taken from a builder, which load
 * creates from the trace path. Bean attributes are merged once at construction, so that each bean
 * named as a source carries the dependencies of the beans derived from it. Tree navigation treats
 * an event's depth as the index of its parent in the event list, and its start and end as the
 * index range of the events it called. dump prints the call tree first, then the Spring and
 * reflection tables, to standard output.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.trace.Recording.RecordingHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Model of a recorded trace, including the Spring contexts and beans found in it.
 */
@SuppressWarnings("rawtypes")
public class SpringContextModel implements Iterable<Event> {

  /**
   * Shared wrapper for a recorded null; valueOf yields null for it, while nameOf rejects it
   * through requireNonNull.
   */
  public static final ObjectValue NULL_VALUE = new ObjectValue(null);

  private final TraceIndex classModel;

  /**
   * Events in recording order; the index positions matter because parentOf reads Event.depth as a
   * parent index and calleesOf reads start and end as indexes into this list.
   */
  private final List<Event> nodes;

  // Spring stuff
  private final Map<Tag, List<Invocation2>> beansByContext;
  private final Map<Tag, List<Invocation2>> optionalBeansByContext;

  /**
   * Looked up by beansOfClass with a MethodSignature key; a missing key yields an empty list
   * there.
   */
  private final Map<MethodSignature, List<Invocation2>> beansByClass;

  /**
   * Read by interceptorsOf with whatever tag the caller passes in.
   */
  private final Map<Tag, List<InstanceInvocation>> interceptorsByContext;
  private final Map<Tag, List<FieldAssignment>> callsByContext;
  /**
   * Keyed by tag; printStaticFields prints every entry, and staticFieldsOf returns an empty list
   * for unknown tags.
   */
  private final Map<Tag, List<FieldReference>> staticFinalFields;

  // Context -> Beans in context map
  private final Map<Tag, Set<Tag>> contexts;

  /**
   * Holds the result of mergeDependentBeans, not the builder's map, so source beans here carry
   * aggregated dependencies.
   */
  private final Map<Tag, Bean> beanAttributes;

  private Map<Tag, List<MetadataEntry>> conditionsByContext;

  /**
   * Condition or placeholder keys are mapped to the values that were in effect; the two getters
   * below keep only the entries confirmed by system properties or environment variables.
   */
  private Map<String, String> propertyConditions;
  private Map<String, String> propertyPlaceholders;
  private Map<String, String> systemProperties;
  private Map<String, String> environmentVariables;

  /**
   * A class name that is present as a key is what makes isProxyClass true; the value lists the
   * interfaces it implements.
   */
  private final Map<String, String[]> proxyInterfaces;

  /**
   * Types of all reflectively instantiated objects, mapped by their tags
   */
  private final Map<Tag, ClassValue> reflectiveTypes;

  private final ClassLoader classLoader;

  /**
   * Context information of the RIS recording
   */
  private final RecordingHeader contextInfo;

  /**
   * Enabled flag taken from the builder
   */
  private final boolean enabled;


  /**
   * Collections are taken from the builder by reference rather than copied, so this model and the
   * builder share them.
   */
  SpringContextModel(SpringContextBuilder builder, ClassLoader classLoader) {
    this.classModel = builder.classModel;
    {  // Custom validation
      // Runs before any of the builder's collections are taken over, so a validator that throws
      // here stops construction.
      builder.validator.check();
    }
    this.nodes = builder.nodes;
    this.beansByClass = builder.beansByClass;
    this.beansByContext = builder.beansByContext;
    this.optionalBeansByContext = builder.optionalBeansByContext;
    this.interceptorsByContext = builder.interceptorsByContext;
    this.classLoader = classLoader;
    this.staticFinalFields = builder.staticFinalFields;
    this.contexts = builder.contexts;
    // Replaces attributes of source beans with merged copies; all other entries pass through
    // unchanged.
    this.beanAttributes = mergeDependentBeans(builder.beanAttributes);
    this.conditionsByContext = builder.conditionsByContext;
    this.propertyConditions = builder.propertyConditions;
    this.propertyPlaceholders = builder.propertyPlaceholders;
    this.systemProperties = builder.systemProperties;
    this.environmentVariables = builder.environmentVariables;
    this.proxyInterfaces = builder.proxyInterfaces;
    this.reflectiveTypes = builder.reflectiveTypes;
    this.callsByContext = builder.callsByContext;
    this.contextInfo = builder.contextInfo;
    this.enabled = builder.enabled;
  }

  public static SpringContextModel load(final Path tracePath) throws IOException {
    // Uses a class loader from InMemoryClassLoader.createFromUrls called with no URLs.
    return load(tracePath, InMemoryClassLoader.createFromUrls());
  }

  public static SpringContextModel load(final Path tracePath, final ClassLoader classLoader)
      throws IOException {
    // The builder is created from the path, then build turns it into the model bound to the given
    // loader.
    SpringContextBuilder builder = new SpringContextBuilder(tracePath);
    return builder.build(classLoader);
  }

  /**
   * @return the working directory stored in the recording header
   */
  public final String getWorkingDirectory() {
    return contextInfo.workingDirectory;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  // Returns the methods (not the fields) of all classes involved in this recording
  public final List<MethodSignature> getMethods() {
    // Keeps only executable members and drops those of the class whose name ends in the runtime
    // Metadata suffix, so fields and the recorder's own class are excluded.
    return classModel.entries().stream()
        // Skip the Metadata class
        .filter((TraceMember traceMember) -> traceMember.kind.isExecutable()
                && !traceMember.className.endsWith("cover.ris.runtime.Metadata"))
        .map(ReflectionUtils::toSignature).collect(Collectors.toList());
  }

  /**
   * Never returns null; the stored list itself is returned when present, so callers see the
   * model's data directly.
   */
  public final List<Invocation2> beansOfClass(final MethodSignature t) {
    List<Invocation2> beans = beansByClass.get(t);
    if (beans == null) {
      return Collections.emptyList();
    }
    return beans;
  }

  public final List<Invocation2> selectedBeansOfClass(final MethodSignature t) {
    // Narrows beansOfClass to the invocations whose isStaticCall is true.
    return beansOfClass(t).stream()
        .filter(Invocation2::isStaticCall)
        .collect(Collectors.toList());
  }

  /**
   * Combines regular beans and, if asked, optional beans of a context; a new list is built only
   * when both exist, e.g. three regular and two optional give five entries, regular ones first,
   * while a single existing list is returned as stored.
   */
  public final List<Invocation2> beansOfContext(final Tag context,
                                                final boolean withOptional) {
    final List<Invocation2> all = beansByContext.get(context);
    final List<Invocation2> optional;
    if (withOptional) {
      optional = optionalBeansByContext.get(context);
    } else {
      optional = null;
    }
    if (all == null && optional == null) {
      return Collections.emptyList();
    }
    if (all == null) {
      return optional;
    } else if (optional == null) {
      return all;
    } else {
      final List<Invocation2> merged = new ArrayList<>(all);
      merged.addAll(optional);
      return merged;
    }
  }

  public final List<InstanceInvocation> interceptorsOf(final Tag bean) {
    List<InstanceInvocation> interceptors = interceptorsByContext.get(bean);
    if (interceptors == null) {
      return Collections.emptyList();
    }

    return interceptors;
  }

  public final List<FieldAssignment> callsOf(final Tag bean) {
    List<FieldAssignment> interceptors = callsByContext.get(bean);
    if (interceptors == null) {
      return Collections.emptyList();
    }

    return interceptors;
  }

  public final List<FieldReference> staticFieldsOf(final Tag bean) {
    List<FieldReference> interceptors = staticFinalFields.get(bean);
    if (interceptors == null) {
      return Collections.emptyList();
    }

    return interceptors;
  }

  public final boolean hasContexts() {
    return !this.contexts.isEmpty();
  }

  @Nullable
  public final Bean beanAttributesOf(Tag bean) {
    return beanAttributes.get(bean);
  }

  public final boolean hasBeanAttributes(Tag bean) {
    return beanAttributes.containsKey(bean);
  }

  /** The names the beans of the recording were registered under. */
  public final Set<String> getNames() {
    return beanAttributes.values().stream().map(b -> b.name).collect(Collectors.toSet());
  }

  public final List<MetadataEntry> conditionsOf(Tag context) {
    // Uses getOrDefault, so an unknown context gives an immutable empty list.
    return conditionsByContext.getOrDefault(context, Collections.emptyList());
  }

  public final List<Pair<String, String>> getMatchedPropertyConditions() {
    // Keeps a condition only if its key exists with an equal value among system properties or
    // environment variables; "a"="1" is kept when a system property a is "1" and dropped when it
    // is "2".
    return propertyConditions.entrySet().stream()
        .filter(this::isSystemOrEnvEntry)
        .map(e -> Pair.of(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  public final List<Pair<String, String>> getAppliedPlaceholders() {
    return propertyPlaceholders.entrySet().stream()
        .filter(this::isSystemOrEnvEntry)
        .map(e -> Pair.of(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  private boolean isSystemOrEnvEntry(Map.Entry<String, String> e) {
    return matchesEntry(e, systemProperties) || matchesEntry(e, environmentVariables);
  }

  /**
   * The key must be present and its stored value equal to the entry's value; a present key with a
   * different value does not match.
   */
  private static boolean matchesEntry(Map.Entry<String, String> e, Map<String, String> map) {
    return map.containsKey(e.getKey()) &&
        map.get(e.getKey()).equals(e.getValue());
  }

  public final boolean isProxyClass(final String className) {
    return proxyInterfaces.containsKey(className);
  }

  @Nullable
  public final String[] proxyInterfacesOf(final String className) {
    return proxyInterfaces.get(className);
  }

  @Nullable
  public final ClassValue reflectiveTypeOf(final Tag id) {
    return reflectiveTypes.get(id);
  }

  @Nullable
  private Invocation2 parentOf(final Event node) {
    // A negative depth marks a root event; otherwise depth is the parent's position in nodes, and
    // that event is cast to Invocation2.
    if (node.depth < 0) {
      return null;
    }
    return (Invocation2) nodes.get(node.depth);
  }

  /**
   * Walks parent links upward, so the result runs from the direct parent to the root; a root event
   * gives an empty array.
   */
  public final Invocation2[] ancestorsOf(Event node) {
    final List<Invocation2> path = new ArrayList<>();
    Invocation2 parent;
    while ((parent = parentOf(node)) != null) {
      path.add(parent);
      node = parent;
    }
    return path.toArray(new Invocation2[0]);
  }

  /**
   * Counts parent hops to the root, so a root has depth 0; each call walks the whole chain again.
   */
  private int depthOf(Event node) {
    int depth = 0;
    Invocation2 parent;
    while ((parent = parentOf(node)) != null) {
      ++depth;
      node = parent;
    }
    return depth;
  }

  /**
   * Returns a view on the nodes that were called from the given node. This
   * only includes direct callees, i.e., not the callees of the callees.
   *
   * @param node the calling node
   * @return the callees, or an empty collection if the node's range is empty
   * or out of bounds.
   */
  public final Collection<Event> calleesOf(final Event node) {
    // Rejects ranges that are inverted, unset (end of -1) or past the list end, and also any start
    // on the last index, since nothing can follow it.
    if (node.start >= nodes.size() - 1
            || node.end > nodes.size() - 1
            || node.end == -1
            || node.start > node.end) {
      return Collections.emptySet();
    }
    // The view covers start+1 through end inclusive, e.g. start 4 and end 7 give the events at 5,
    // 6 and 7; it is backed by nodes and is not a copy.
    return nodes.subList(node.start + 1, node.end + 1);
  }

  /** The order of a recorded object: the start of the event that made it, -1 if none did. */
  public final int getRank(final Tag value) {
    return value instanceof Event ? ((Event) value).getStart() : -1;
  }

  public final ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Resolution order is bean attributes first (their type name), then a constructor's declaring
   * class, then the wrapped value's class after ReflectionUtils2.toPrimitiveClass; array values
   * and any other tags end in UnsupportedOperationException.
   */
  public String nameOf(final Tag v) {
    Bean attrs = beanAttributes.get(v);
    if (attrs != null) {
      return attrs.typeName;
    }

    if (v instanceof ConstructorInvocation) {
      return ((ConstructorInvocation) v).method.className;
    }

    if (v instanceof ObjectValue) {
      Objects.requireNonNull(((ObjectValue) v).value);
      return ReflectionUtils2.toPrimitiveClass(((ObjectValue) v).value.getClass()).getName();
    }

    if (v instanceof ArrayValue) {
      throw new UnsupportedOperationException();
    }

    // Only checked when assertions are enabled; the exception below is thrown either way.
    assert v instanceof UnknownTag :
        String.format("Expected v to be of type UnknownObjectValue but got %s", v.getClass().getName());
    throw new UnsupportedOperationException();
  }

  public Class<?> classOf(final Tag v) {
    // Any exception from nameOf or from class loading reaches the caller unchanged.
    String className = nameOf(v);
    return loadClass(className);
  }

  public final Class<?> loadClass(final String className) {
    try {
      // The checked ClassNotFoundException, which loadClassByName lets escape undeclared, is
      // rethrown unchecked, so callers like classOf and valueOf need no throws clause.
      return ReflectionUtils2.loadClassByName(className, classLoader);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  public final Object valueOf(final Tag v) {
    if (v instanceof ObjectValue) {
      return ((ObjectValue) v).value;
    }
    if (v instanceof ClassValue) {
      return loadClass(((ClassValue) v).name);
    }
    if (v instanceof ArrayValue) {
      ArrayValue a = (ArrayValue) v;
      // The array is sized by trueLength, so slots beyond the recorded components stay null; e.g.
      // trueLength 5 with two components gives [v0, v1, null, null, null].
      Object[] values = new Object[a.trueLength];
      int i = 0;
      for (Tag component : a.values) {
        values[i++] = valueOf(component);
      }
      return values;
    }
    // Any other tag kind ends in an AssertionError.
    throw new AssertionError("Values of type '" + v.getClass() + "' cannot be loaded");
  }

  @Override
  public Iterator<Event> iterator() {
    // Iterates events in recording order, the same order the index-based navigation relies on.
    return nodes.iterator();
  }

  /**
   * Both writers wrap the same stream writer; dumpTree flushes its output before the second writer
   * prints the tables, keeping the sections in order.
   */
  public final void dump() {
    final OutputStreamWriter outputWriter =
            new OutputStreamWriter(System.out, Charset.defaultCharset());
    dumpTree(outputWriter, true, 0, nodes.size());
    PrintWriter out = new PrintWriter(outputWriter, /*autoflush*/ true);
    // Dump Spring contexts and beans
    printSpringContext(out);
    printProxies(out);
    printReflectiveTypes(out);
    printStaticFields(out);
  }

  /**
   * Prints events from nodeIndex up to but excluding lastNodeIndex; equal bounds print nothing.
   */
  private void dumpTree(final Writer out, final boolean showMethodName, final int nodeIndex,
      final int lastNodeIndex) {
    if (nodeIndex == lastNodeIndex) {
      return;
    }

    final PrintWriter writer = new PrintWriter(out, /*autoflush*/ true);
    // Identity keys are used so that events are matched as objects, never through equals.
    Map<Event, Integer> indent = new IdentityHashMap<>();
    // Compute tree level of each node and indent display accordingly
    Event node = nodes.get(nodeIndex);
    // The null key stands for the parent of a root, so roots end up at depth -1 + 1 = 0.
    indent.put(null, -1);
    while (node != null) {
      // Seeds the map with the first event and its ancestors, so the first event's parent already
      // has a depth when the loop starts.
      indent.put(node, depthOf(node));
      node = parentOf(node);
    }

    for (int i = nodeIndex; i < lastNodeIndex; i++) {
      node = nodes.get(i);
      // Depth is the parent's depth plus one, which needs the parent to have been seeded or
      // printed earlier.
      final int depth = indent.get(parentOf(node)) + 1;
      indent.put(node, depth);

      final String prefix = depthPrefix(depth);
      // The marker is 'A' for a static call, 'a' for another void invocation, and '-' for
      // everything else.
      char kind = '-';
      if (node instanceof Invocation2) {
        Invocation2 v = (Invocation2) node;
        if (v.isStaticCall()) {
          kind = 'A';
        } else if (v.isVoid()) {
          kind = 'a';
        }
      }
      // E.g. start 12, thread 3, sequence 45 at depth 1 prints "      12 t03/000000045 A  1 | "
      // followed by the event.
      writer.printf("%8d t%02d/%09d %c %s%s%n", node.start, node.threadId,
              node.sequenceNumber, kind, prefix, node);
    }
    writer.flush();
  }

  /**
   * Prints a per-context bean count, then each context's beans in detail, then the four string
   * tables without any filtering.
   */
  private void printSpringContext(final PrintWriter writer) {
    writer.println();
    writer.printf("Spring contexts (%d):%n", contexts.size());
    {
      for (Map.Entry<Tag, Set<Tag>> entry : contexts.entrySet()) {
        Tag context = entry.getKey();
        Set<Tag> beans = entry.getValue();
        writer.printf("  %-30s: %d beans%n", context.describe(), beans.size());
      }
    }

    for (Map.Entry<Tag, Set<Tag>> entry : contexts.entrySet()) {
      final Tag context = entry.getKey();
      Set<Tag> beans = entry.getValue();
      {
        writer.println();
        writer.printf("Beans in context '%s':%n", context.describe());
        for (Tag bean : beans) {
          Bean attr = beanAttributes.get(bean);
          // Expects every bean listed in a context to have attributes; the dereferences below rely
          // on it.
          assert attr != null : "Expected non-null attr";
          // A bean with no source is shown as defined by its own class.
          final String source = (attr.source == null ? "own class" : attr.source.describe());
          final String deps = Arrays.stream(attr.dependencies).map(Tag::describe).collect(Collectors.joining(", "));
          // Joining the labels with "%n    " turns the format into one header line followed by one
          // indented line for each attribute.
          writer.printf(String.join("%n    ", "  bean:", "name: '%s'",
                  "type: %s", "bean: %s", "aoptarget: %s",
                  "source: %s", "deps: %s", "scope: %s") + "%n",
                  attr.name,
                  attr.typeName,
                  attr.bean.describe(),
                  attr.aopTarget == null ? "n/a" : attr.aopTarget.describe(),
                  source,
                  deps,
                  attr.scope);
        }
      }
    }

    {
      // Unlike getMatchedPropertyConditions, this lists every condition, whether confirmed by
      // system properties and environment variables or not.
      writer.printf("Spring property conditions matched (%d):%n", propertyConditions.size());
      for (Map.Entry<String, String> entry : propertyConditions.entrySet()) {
        final String condition = entry.getKey();
        final String actualValue = entry.getValue();
        writer.printf("  %-30s = %-20s%n", condition, actualValue);
      }
    }

    {
      writer.printf("Spring property placeholders applied (%d):%n", propertyPlaceholders.size());
      for (Map.Entry<String, String> entry : propertyPlaceholders.entrySet()) {
        final String condition = entry.getKey();
        final String actualValue = entry.getValue();
        writer.printf("  %-30s = %-20s%n", condition, actualValue);
      }
    }

    {
      writer.printf("System Properties (%d):%n", systemProperties.size());
      for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
        final String condition = entry.getKey();
        final String actualValue = entry.getValue();
        writer.printf("  %-30s = %-20s%n", condition, actualValue);
      }
    }

    {
      writer.printf("Environment Variables (%d):%n", environmentVariables.size());
      for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
        final String condition = entry.getKey();
        final String actualValue = entry.getValue();
        writer.printf("  %-30s = %-20s%n", condition, actualValue);
      }
    }
  }

  private void printProxies(final PrintWriter writer) {
    writer.println();
    writer.printf("Proxy classes (%d):%n", proxyInterfaces.size());
    for (Map.Entry<String, String[]> entry : proxyInterfaces.entrySet()) {
      final String proxiedClass = entry.getKey();
      // The interface array is shown comma separated after the proxied class name.
      final String interfaces = String.join(", ", entry.getValue());
      writer.printf("  class %s: implements %s%n", proxiedClass, interfaces);
    }
  }

  private void printReflectiveTypes(final PrintWriter writer) {
    writer.println();
    writer.printf("Types of reflectively constructed objects (%d):%n", reflectiveTypes.size());
    for (Map.Entry<Tag, ClassValue> entry : reflectiveTypes.entrySet()) {
      final Tag id = entry.getKey();
      final ClassValue type = entry.getValue();
      writer.printf("  %-40s : %s%n", id.describe(), type.name);
    }
  }

  private void printStaticFields(final PrintWriter writer) {
    writer.println();
    writer.printf("Static final fields (%d):%n", staticFinalFields.size());
    for (Map.Entry<Tag, List<FieldReference>> entry : staticFinalFields.entrySet()) {
      final Tag id = entry.getKey();
      // Each tag's field references are joined into one comma separated line.
      final List<FieldReference> fairs = entry.getValue();
      writer.printf("  %-40s = %s%n", id.describe(),
              fairs.stream().map(FieldReference::toString).collect(Collectors.joining(", ")));
    }
    writer.flush();
  }

  private static String depthPrefix(final int depth) {
    // Capacity covers the three-character "%2d " header and two characters per level, e.g. depth 2
    // gives " 2 | | ".
    StringBuilder prefix = new StringBuilder(4 + (depth << 1));
    prefix.append(String.format("%2d ", depth));
    for (int i = 0; i < depth; i++) {
      prefix.append("| ");
    }
    return prefix.toString();
  }

  /*
   * For every bean that appears as the 'source' of other beans, collects the
   * dependencies of all those beans (and of itself) and stores them as the
   * `dependencies` attribute of that source bean.
   */
  private static Map<Tag, Bean> mergeDependentBeans(Map<Tag, Bean> beanAttributes) {
    // Maps used to record the aggregate dependencies
    // for each bean
    //
    // Keys: beans that appear as 'source' of other beans
    // Values: beans for which the key appears as 'source'
    Map<Tag, Set<Tag>> beans = new LinkedHashMap<>();
    // Fill in maps
    for (Map.Entry<Tag, Bean> e : beanAttributes.entrySet()) {
      // Groups beans by their source tag; beans without a source take no part in merging and keep
      // their attributes unchanged.
      if (e.getValue().source != null) {
        beans.computeIfAbsent(e.getValue().source, s -> new LinkedHashSet<>())
            .add(e.getKey());
      }
    }
    // Inherit self membership
    beans.forEach((k,v) -> v.add(k));

    // Aggregated dependencies for each source bean
    Map<Tag, Set<Tag>> depsClosure = new LinkedHashMap<>();
    // Compute all dependencies
    for (Map.Entry<Tag, Set<Tag>> e : beans.entrySet()) {
      // Unions the dependencies of every member of the group, the source included, keeping
      // first-seen order; a source S of beans B1 (deps X, S) and B2 (deps Y), with own deps Z,
      // collects X, S, Y, Z.
      Set<Tag> deps = new LinkedHashSet<>();
      for (Tag member : e.getValue()) {
        // Get dependencies
        deps.addAll(Arrays.asList(beanAttributes.get(member).dependencies));
      }
      // Dropping the source itself turns X, S, Y, Z into X, Y, Z in the example.
      deps.remove(e.getKey()); // self-dependency
      depsClosure.put(e.getKey(), deps);
    }
    Map<Tag, Bean> newBeans = new LinkedHashMap<>();
    for (Map.Entry<Tag, Set<Tag>> e : depsClosure.entrySet()) {
      // Expects each source tag to have attributes of its own, since both this lookup and the
      // member loop above read them.
      final Bean old = beanAttributes.get(e.getKey());
      final Tag[] deps = e.getValue().toArray(new Tag[0]);
      // The old attributes are paired with the merged dependency array to form the new Bean.
      Bean newAttrs = new Bean(old, deps);
      newBeans.put(e.getKey(), newAttrs);
    }
    // Keep the order of the original map; if a bean had a new version merged,
    // use the new version instead of the old one
    Map<Tag, Bean> result = new LinkedHashMap<>();
    // Re-putting an existing key in a LinkedHashMap keeps its original position, so merged beans
    // replace their old values without reordering.
    result.putAll(beanAttributes);
    result.putAll(newBeans);
    return result;
  }
}
