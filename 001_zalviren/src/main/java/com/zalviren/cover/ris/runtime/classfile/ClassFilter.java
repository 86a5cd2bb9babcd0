/*
 * Decides which classes and members the instrumentation may touch. Member-level decisions come
 * from two rule sets built once in the static initializer: a JCL set of allow and deny patterns,
 * and an application set that wraps the JCL set between library-specific rules. excludeReason
 * queries one set or the other. Class-level decisions go through getResult, which caches
 * computeResult per ClassKey. computeResult combines ClassHierarchy metadata with the application
 * rules, proxy and JDK-internal checks, and a visibility test over nesting and supertypes that
 * calls back into getResult, so supertype verdicts are cached too. isInstrumentable is a separate
 * static check on slash-separated owner and target names.
 */
package com.zalviren.cover.ris.runtime.classfile;

import com.zalviren.cover.ris.filter.ShadowTransformer;
import com.zalviren.cover.ris.shadow.rule.AllowRule;
import com.zalviren.cover.ris.shadow.rule.CompositeRule;
import com.zalviren.cover.ris.shadow.rule.DenyRule;
import com.zalviren.cover.ris.shadow.rule.ExtendedGetterRule;
import com.zalviren.cover.ris.shadow.rule.Rule;
import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ObjectMap;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import javax.annotation.Nullable;

/**
 * The methods of this class determine which parts of the JCL and other libraries should be
 * instrumented.
 */
public final class ClassFilter {

  /**
   * Per-instance cache of class verdicts, filled only through getResult.
   */
  private ObjectMap<ClassKey, Accessibility> resultCache;
  private static final Rule jclFilter;
  private static final Rule appFilter;
  /**
   * Supplies the ClassMetadata and supertype lists for every key this filter checks.
   */
  private ClassHierarchy shadowFactory;

  public ClassFilter(ClassHierarchy shadowFactory) {
    this.shadowFactory = shadowFactory;
    this.resultCache = new ObjectMap<>();
  }

  static {
    // JCL.
    CompositeRule jcl = new CompositeRule();
    // A pattern with a braced member list names only those members, e.g. only getSecurityManager
    // of java.lang.System rather than the whole class.
    jcl.addRule(
        new DenyRule(
            "JCL excluded",
            "java.lang.System { getSecurityManager }",
            // Neither is Metadata a record of its own: the first loads it, the second records.
            ShadowTransformer.metadataClassName + " { initialize; update }",
            "java.lang.reflect.Array"));
    jcl.addRule(
        new AllowRule(
            ShadowTransformer.metadataClassName,
            "java.io.**InputStream { <init> }",
            "java.lang.**Exception",
            "java.lang.**Error",
            "java.lang.ClassLoader",
            "java.lang.Process",
            "java.lang.ProcessBuilder",
            "java.lang.Runtime",
            "java.lang.RuntimePermission",
            "java.lang.System",
            "java.lang.Throwable",
            "java.lang.ThreadDeath",
            "java.lang.ThreadGroup",
            "java.lang.Iterable",
            "java.util.Arrays { asList; stream; }"));
    jcl.addRule(
        new DenyRule(
            "JCL excluded",
            "java.io.**InputStream",
            "java.util.zip.**InputStream",
            "java.net.URLEncoder",
            "java.net.URLDecoder",
            "java.nio.charset.Charset* { maxCharsPerByte }",
            "java.rmi.**",
            "java.sql.Types",
            "java.util.jar.JarFile$**",
            "java.util.jar.Manifest { getEntries; getAttributes }",
            "java.util.zip.ZipFile$**",
            "java.util.jar.Manifest$FastInputStream",
            "java.util.jar.JavaUtilJarAccessImpl",
            "java.util.stream.ReferencePipeline**",
            "java.util.stream.FindOps**",
            "java.util.stream.ReduceOps**",
            "java.util.stream.AbstractPipeline",
            "java.util.*Map$Node",
            "java.util.*Map$TreeNode",
            "java.util.*Map$Entry",
            "java.util.concurrent.*Map$MapEntry",
            "java.util.concurrent.*Map$Node",
            "java.util.regex.Matcher {start; end; group*; matches; regionStart; regionEnd; hitEnd}",
            "java.util.Abstract* { <init> }",
            "java.util.Arrays",
            "java.util.Collections { binarySearch; }",
            "java.util.logging.**",
            "java.util.Objects",
            "javax.management.**",
            "sun.misc.ASCIICaseInsensitiveComparator",
            "sun.reflect.annotation.AnnotationInvocationHandler",
            "sun.security.**",
            "java.security.**"));
    // User-configured includes and excludes from RuntimeConfig are added after the built-in JCL
    // lists and before the catch-all deny of java.lang below.
    jcl.addRule(new AllowRule(RuntimeConfig.includes.toArray(String.class)));
    jcl.addRule(new DenyRule("user excluded", RuntimeConfig.excludes.toArray(String.class)));
    jcl.addRule(new AllowRule("java.lang.reflect.**"));
    jcl.addRule(
        new DenyRule("java.lang not instrumented apart from manually included classes", "java.lang.**"));
    jclFilter = jcl;

    // app.
    CompositeRule app = new CompositeRule();
    app.addRule(new AllowRule(
        "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet",
        "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSetMetaData"));
    // The getter rule is added only when hard exclusion is on or mocking is off; with mocking on
    // and hard exclusion off, it is left out.
    if (RuntimeConfig.hardExclusion || !RuntimeConfig.mockingEnabled) {
      app.addRule(new ExtendedGetterRule());
    }
    // Apply the JCL filter.
    app.addRule(jclFilter);
    // These specific classes are allowed in a rule added before the broad deny of their packages
    // that follows.
    app.addRule(
        new AllowRule(
            "org.springframework.data.repository.*Repository",
            "org.springframework.jdbc.core.JdbcTemplate",
            "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate",
            "org.springframework.objenesis.instantiator.ObjectInstantiator",
            "org.springframework.context.support.AbstractApplicationContext",
            "org.springframework.web.context.support.*ApplicationContext",
            "org.springframework.boot.web.servlet.context.*ApplicationContext",
            "org.springframework.util.LinkedCaseInsensitiveMap",
            "org.springframework.core.$Proxy*",
            "org.springframework.aop.framework.*AopProxy",
            "com.sun.proxy.$Proxy*",
            "org.springframework.boot.test.context.filter.TestTypeExcludeFilter",
            "org.springframework.samples.**",
            "org.hibernate.collection.**"));
    app.addRule(
        new DenyRule(
            "heuristically excluded libraries",
            "ch.qos.logback.**",
            "org.slf4j.**",
            "org.aspectj.**",
            "org.h2.**",
            "org.hibernate.**",
            "org.springframework.**",
            "org.camunda.bpm.**Logger",
            "net.bytebuddy.**",
            "antlr.**",
            "com.fasterxml.**",
            "java.time.**",
            "org.yaml.**",
            "org.jboss.**",
            "org.apache.catalina.**",
            "org.apache.coyote.**",
            "org.apache.el.**",
            "org.apache.jasper.**",
            "org.apache.juli.**",
            "org.apache.logging.log4j.**",
            "org.apache.tomcat.**",
            "org.eclipse.jetty.**",
            "org.gradle.**",
            "org.junit.**"));
    appFilter = app;
  }

  /**
   * Check if member should be excluded.
   * @param jcl    True to check against the JCL filter, false to check against the application filter.
   * @param className  Owner class name of member.
   * @param memberName Member name.
   * @param descriptor Member descriptor.
   * @return a String reason describing why the member is excluded, or null if it isn't.
   */
  @Nullable
  public static String excludeReason(boolean jcl, String className, String memberName, String descriptor) {
    Rule.Verdict verdict;
    if (jcl){
      verdict = jclFilter.checkMember(className, memberName, descriptor);

    } else {
      verdict = appFilter.checkMember(className, memberName, descriptor);
    }
    // Only a NO verdict yields a reason; any other answer returns null, which callers read as not
    // excluded.
    if (verdict.answer == Rule.Verdict.Answer.NO) {
      return verdict.reason;
    }
    return null;
  }

  /**
   * Takes internal slash-separated names. Returns true only when the owner has one of the JDK or
   * framework prefixes below and the target lies under java/util/ or is
   * java/io/ByteArrayOutputStream, after the early rejections. E.g. source java/util/HashMap,
   * member put, target java/util/ArrayList gives true; the same call with target java/util/UUID
   * gives false.
   */
  public static boolean isInstrumentable(String source, String memberName, String target) {

    switch (target) {
      case "java/util/Date":
      case "java/util/Currency":
      case "java/util/Locale":
      case "java/util/Time":
      case "java/util/UUID":
        return false;
    }

    // Static initializers are never instrumentable, whatever the owner or target.
    if (memberName.equals("<clinit>")) {
      return false;
    }

    if (source.equals("java/util/Arrays") && memberName.equals("asList")) {
      return false;
    }
    if (source.equals("java/util/Optional")) {
      return false;
    }
    if (source.equals("java/nio/file/Files")) {
      return false;
    }
    if (source.equals("org/springframework/jdbc/core/RowMapperResultSetExtractor")) {
      return false;
    }
    if (source.equals("org/springframework/data/jpa/repository/support/SimpleJpaRepository")) {
      return false;
    }

    // The bare prefix java also matches javax owners, e.g. javax/swing/JList counts as in the JDK
    // here.
    boolean ownerInJdk = source.startsWith("java") || source.startsWith("jdk")
        || source.startsWith("sun") || source.startsWith("com/sun") || source.startsWith("org/springframework");
    boolean typeInUtil = target.startsWith("java/util/") || target.startsWith("java/io/ByteArrayOutputStream");
    if (ownerInJdk && typeInUtil) {
      return true;
    }

    return false;
  }

  public final Accessibility getResult(ClassKey key) {
    // Verdicts are memoised in resultCache via computeIfAbsent; computeResult can reach this
    // method again for supertypes through isVisibleType.
    return resultCache.computeIfAbsent(key, this::computeResult);
  }

  public final Accessibility computeResult(ClassKey key) {
    // Metadata is loaded first because the synthetic check and the visibility test below both read
    // it.
    ClassMetadata meta = shadowFactory.getMetadata(key);

    // First perform some checks that decide the class entirely.
    String reason = getExcludeReason(key);
    // Whole-class exclusions (RMI remote, JMX, annotations, Gradle) win before any rule matching.
    if (reason != null) {
      return Accessibility.named(reason);
    }
    // The application rules also embed the JCL rules, so a class denied by either can stop here
    // with the rule's reason.
    Rule.Classification classification = appFilter.classify(key.name);
    if (classification.coverage == Rule.Classification.Coverage.NONE) {
      assert classification.reason != null : "filter must provide reason for excluding entire class";
      return Accessibility.named(classification.reason);
    }
    // ACC_SYNTHETIC is a bit in the access flags, so it is tested with a mask rather than by
    // equality.
    if ((meta.access & Opcodes.ACC_SYNTHETIC) != 0) {
      // synthetic class hidden from java source
      return Accessibility.named("synthetic class");
    }
    // Proxy classes, and classes under com/sun, com/oracle, jdk or sun, are accessible only when a
    // direct supertype is visible; every other class passes to the visibility test.
    Accessibility result = ClassHierarchy.isProxyClass(key.name)
        ? getProxyAccess(key) : getNonProxyAccess(key);
    if (result != Accessibility.accessible) {
      return result;
    }

    // A class that passed every rule is still inaccessible when neither its nesting chain nor any
    // direct supertype is visible.
    if (!isVisibleClass(key, meta)) {
      return Accessibility.inaccessible;
    }
    return Accessibility.accessible;
  }

  /**
   * Returns the reason why the whole class is excluded, or null if it isn't.
   */
  public final String getExcludeReason(ClassKey key) {
    ClassMetadata meta = shadowFactory.getMetadata(key);

    // Also check transitive supertypes.
    if (isRmiRemote(key, meta)) {
      return "rmi remote class";
    }

    // Only interfaces are tested here, so a class whose name ends in MXBean passes.
    if (meta.isInterface() && (key.name.endsWith("MXBean") || key.name.startsWith("java/lang/management/"))) {
      return "JMX code";
    }
    if (meta.isAnnotation()) {
      return "annotation";
    }
    if (key.name.startsWith("org/gradle/")) {
      return "Gradle code";
    }
    return null;
  }

  /**
   * True for an interface that is java/rmi/Remote itself or has it among its transitive
   * supertypes; classes always give false.
   */
  private boolean isRmiRemote(ClassKey key, ClassMetadata meta) {
    if (!meta.isInterface()) {
      return false;
    }
    if (key.name.equals("java/rmi/Remote")) {
      return true;
    }
    for (ClassKey supertype : shadowFactory.getAllSupertypes(key)) {
      if (supertype.name.equals("java/rmi/Remote")) {
        return true;
      }
    }
    return false;
  }

  private Accessibility getProxyAccess(ClassKey key) {
    assert ClassHierarchy.isProxyClass(key.name) : String.format("Expected proxy class but got %s", key.name);
    return hasVisibleSupertypes(key) ? Accessibility.accessible : Accessibility.named("dynamic proxy class");
  }

  /**
   * Names outside these four internal prefixes are accessible at this step without looking at
   * supertypes.
   */
  private Accessibility getNonProxyAccess(ClassKey key) {
    if (key.name.startsWith("com/sun/") || key.name.startsWith("com/oracle/")
        || key.name.startsWith("jdk/") || key.name.startsWith("sun/")) {
      return classifyInternal(key);
    }
    return Accessibility.accessible;
  }

  /**
   * An internal JDK class with a visible supertype counts as accessible; otherwise it is marked
   * jclInternal.
   */
  private Accessibility classifyInternal(ClassKey key) {
    if (hasVisibleSupertypes(key)) {
      return Accessibility.accessible;
    }
    return Accessibility.jclInternal;
  }

  /**
   * Either the class can be reached by name through its nesting chain, or it can be seen through a
   * visible supertype.
   */
  private boolean isVisibleClass(ClassKey key, ClassMetadata meta) {
    try {
      if (isVisibleInHierarchy(key, meta) || isVisibleSupertype(key, meta)) {
        return true;
      }
    } catch (Exception exception) { // this leaks private classes (treats them as visible)
      Logger2.warn("assuming that class '%s' is visible, because: %s", key, exception);
      return true;
    }
    return false;
  }

  /**
   * Walks outward from a nested class to its top-level class. A private member class, a local or
   * anonymous class, or a non-public member that is not an agent class ends the walk with false.
   * E.g. a public nested class inside a public top-level class gives true; the same class inside a
   * package-private top-level class gives false.
   */
  private boolean isVisibleInHierarchy(ClassKey key, ClassMetadata meta) {
    while (true) {
      if (meta.isTopLevel()) {
        if (meta.isPublic()) {
          return true;
        }
        if (ShadowTransformer.isAgentClass(key.name) && !meta.isPrivate()) {
          return true;
        }
        return false;
      }
      if (!meta.isMemberClass()) {
        return false;
      }
      if (meta.isPrivateNested()) {
        return false;
      }
      if (!meta.isPublicNested() && !ShadowTransformer.isAgentClass(key.name)) {
        return false;
      }
      // Moves one level out and repeats the checks on the enclosing class.
      ClassMetadata enclosingMeta = shadowFactory.getMetadata(meta.enclosingClass);
      ClassKey enclosingKey = meta.enclosingClass;
      meta = enclosingMeta;
      key = enclosingKey;
    }
  }

  /**
   * Looks only at the direct superclass and the directly declared interfaces; deeper ancestors
   * count only through their own cached verdicts.
   */
  private boolean isVisibleSupertype(ClassKey key, ClassMetadata meta) {
    if (isVisibleType(meta.superName, key.loader)) {
      return true;
    }
    for (String type : meta.interfaces) {
      if (isVisibleType(type, key.loader)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasVisibleSupertypes(ClassKey key) {
    return isVisibleSupertype(key, shadowFactory.getMetadata(key));
  }

  private boolean isVisibleType(@Nullable String type, @Nullable ClassLoader loader) {
    // A null superName occurs for a class without a superclass, such as java/lang/Object.
    if (type == null) { // no supertype
      return false;
    }
    // E.g. an exception class whose only supertypes are java/lang/Exception and
    // java/io/Serializable gains no visibility from them.
    if (isBoringClass(type)) {
      return false;
    }
    // The supertype is resolved with the subclass's loader, and its verdict goes through
    // getResult, so it is cached as well.
    return getResult(ClassKey.resolve(type, loader)).accessibleFromTarget;
  }

  /**
   * A fixed set of common supertypes that never make a subclass visible.
   */
  private static boolean isBoringClass(@Nullable String name) {
    switch (name) {
      // these supertypes never count as visible
      case "java/io/Serializable":
      case "java/lang/Throwable":
      case "java/lang/Exception":
      case "java/lang/Error":
      case "java/util/Spliterator":
        return true;

      default:
        return false;
    }
  }
}
