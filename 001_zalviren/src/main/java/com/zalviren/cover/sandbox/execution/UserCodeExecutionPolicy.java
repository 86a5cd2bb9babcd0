package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ExecutionPolicyRulesParserMessage;
import com.zalviren.cover.sandbox.ResourceDecryptor;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserCodeExecutionPolicy {
  /**
   * A pattern for the typical file name of a GNU/Linux shared object.
   */
  private static final Pattern LINUX_LIBRARY_PATTERN =
      Pattern.compile("lib(.*?)\\.so(?:\\.\\d+)*");

  /**
   * A pattern for the typical file name of a MacOS shared library.
   */
  private static final Pattern MACOS_LIBRARY_PATTERN =
      Pattern.compile("lib(.*?)(?:\\.\\d+)*\\.dylib");

  /**
   * A pattern for the typical file name of a Windows shared library.
   */
  private static final Pattern WINDOWS_LIBRARY_PATTERN =
      Pattern.compile("(.*?)\\.dll");

  /**
   * Whether to allow networking. Default: {@code false}.
   */
  public boolean allowNetworking = false;

  /**
   * Whether to allow any sort of GUI. Default: {@code false}.
   */
  public boolean allowGUI = false;

  /**
   * Whether to allow file IO in {@code java.io.tmpdir}.
   * Default: {@code true}.
   */
  public boolean allowTmpFileIO = true;

  /**
   * Whether to allow Unsafe. Default: {@code false}.
   */
  public boolean allowUnsafe = false;

  /**
   * Whether to allow printing. Default: {@code false}.
   */
  public boolean allowPrinting = false;

  /**
   * Whether to allow external processes. Default: {@code false}.
   */
  public boolean allowExternalProcesses = false;

  /**
   * Whether to allow JMX. Default: {@code false}.
   */
  public boolean allowJMX = false;

  /**
   * Whether to allow SunMisc support. Default: {@code false}.
   */
  public boolean allowSunMisc = false;

  /**
   * Whether to allow Classes which may construct access control contexts, Default:
   * {@code false}
   */
  public boolean allowCreateAccessControlContext = false;

  /**
   * What level of file access to allow.
   */
  public static enum FileAccessLevel {
    /**
     * Allow all reads and all writes.
     */
    ALL_ALLOWED,

    /**
     * Allow all reads. Allow writes to files created by the application.
     */
    ALL_READS_WRITE_NEW,

    /**
     * Allow all reads. Deny all writes.
     */
    ONLY_READS,

    /**
     * Deny all reads and all writes.
     */
    NONE_ALLOWED;

    /**
     * Whether {@code this} implies {@code level}.
     */
    final boolean implies(FileAccessLevel level) {
      // Constants are ordered from most to least permissive, so a lower or equal ordinal implies a
      // higher one. For example, ALL_ALLOWED implies every level, while NONE_ALLOWED implies only
      // itself. Reordering the constants changes every file check.
      if (this.ordinal() <= level.ordinal()) {
        return true;
      }
      return false;
    }
  }

  /**
   * What level of file access to allow. Default: {@link FileAccessLevel#ONLY_READS}.
   */
  public FileAccessLevel fileIO = FileAccessLevel.ONLY_READS;

  /**
   * Decides the outcome for a library that matches neither prefix list nor a system library name.
   */
  public static enum JNIAccessLevel {
    /**
     * Deny all Java Native Interface access by default except when permitted by the (normally empty)
     * allow list.
     */
    DENY_BY_DEFAULT,

    /**
     * Allow all Java Native Interface access by default except when denied by the (normally empty)
     * deny list.
     */
    ALLOW_BY_DEFAULT;
  }

  /**
   * Java Native Interface access level. Default: {@link JNIAccessLevel#DENY_BY_DEFAULT}.
   */
  public JNIAccessLevel jniAccessLevel = JNIAccessLevel.DENY_BY_DEFAULT;

  /**
   * List of name prefixes for libraries to allow when denying by default (based on
   * {@link #jniAccessLevel}).
   */
  public final Collection<String> jniAllowPrefixList = new LinkedHashSet<>();

  /**
   * List of name prefices for libraries to deny when allowing by default (based on
   * {@link #jniAccessLevel})
   */
  public final Collection<String> jniDenyPrefixList = new LinkedHashSet<>();

  /**
   * Matched by exact short name, not by prefix, and only after both prefix lists have been
   * consulted.
   */
  private static final Collection<String> jniSystemLibrary = SystemJNI.getForJVM();

  /**
   * Turns the policy into a predicate that rules on whether or not to allow loading a given
   * library.
   *
   * @return a predicate corresponding to the policy.
   */
  public Predicate<String> makeJNIPredicate() {
    // Fails when the predicate is built rather than on the first library test. The lambda reads
    // the level and both lists each time it runs, so later changes still take effect.
    Objects.requireNonNull(jniAccessLevel);
    return libraryFile -> {
      // The allow list wins over the deny list, and the deny list wins over system libraries. A
      // prefix present in both lists therefore allows the library.
      String libraryName = getLibraryName(libraryFile);

      // Check if the library name matches anything in the allow list:
      if (jniAllowPrefixList.stream().anyMatch(libraryName::startsWith)) {
        return true;
      }

      // Check if the library name matches anything in the deny list:
      if (jniDenyPrefixList.stream().anyMatch(libraryName::startsWith)) {
        return false;
      }

      // If the library name matches one of the default libraries, allow
      // it:
      if (jniSystemLibrary.contains(libraryName)) {
        return true;
      }

      // Default case.
      if (jniAccessLevel == JNIAccessLevel.ALLOW_BY_DEFAULT) {
        return true;
      } else {
        return false;
      }
    };
  }

  /**
   * Returns the 'short' name of a given library based on the given library file name.
   *
   * @param libraryFile The full path to a library file on platforms we support.
   * @return the 'short' name of the library, so a file {@code /path/to/libXdbg.so.1} would produce
   *         {@code Xdbg}.
   */
  static String getLibraryName(String libraryFile) {
    // For example, "/usr/lib/libssl.so.1.1" has the base name "libssl.so.1.1", which gives "ssl".
    // A path without a file name component falls back to the raw string.
    Path path = Paths.get(libraryFile);
    String baseName = Optional.ofNullable(path.getFileName())
        .map(Object::toString)
        .orElse(libraryFile);

    // Patterns are tried in order: Linux, then MacOS, then Windows. "libz.1.dylib" gives "z" and
    // "zip.dll" gives "zip". A Windows name keeps any "lib" prefix, and an unmatched name is
    // returned whole.
    Matcher matcher = LINUX_LIBRARY_PATTERN.matcher(baseName);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    matcher = MACOS_LIBRARY_PATTERN.matcher(baseName);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    matcher = WINDOWS_LIBRARY_PATTERN.matcher(baseName);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    return baseName;
  }

  /**
   * Whether to allow Kerberos authentication. Default: {@code false}.
   */
  public boolean allowKerberos = false;

  /**
   * Whether to allow Smart cards. Default: {@code false}.
   */
  public boolean allowSmartcards = false;

  /**
   * Whether to allow System.exit. Default: {@code false}.
   */
  public boolean allowSystemExit = false;

  /**
   * Whether to allow calls to {@code java.lang.System#setSecurityManager}. Default:
   * {@code false}.
   */
  public boolean allowSetSecurityManager = false;

  /**
   * A hint of which threads belong to our own code and which run user code.
   * {@link UserCodeSecurityManager} uses it to detect application threads.
   *
   * Default implementation is determined via {@link ExecutionContext}.
   */
  public Supplier<ThreadDomain> threadClassifier = ExecutionContext::classifyCurrentThread;

  /**
   * Keyed by class or package name. Each entry holds the extra permissions granted to that name
   * and everything found beneath it by hasPermission.
   */
  private final Map<String, Set<UserCodeExecutionPermission>> extraPermissions = new LinkedHashMap<>();

  /**
   * Grants for an existing key are merged into its set. Permissions are only ever added here,
   * never removed.
   */
  public void addPermissions(
      String classOrPackageName, Collection<UserCodeExecutionPermission> permissions) {
    extraPermissions
        .computeIfAbsent(
            classOrPackageName, (c) -> EnumSet.noneOf(UserCodeExecutionPermission.class))
        .addAll(permissions);
  }

  /**
   * Tries the exact class name first, then each enclosing name from getPackageNameOrNull until it
   * yields null. A grant on any of these names is enough.
   */
  public boolean hasPermission(String className, UserCodeExecutionPermission permission) {
    // Walk up from the class name through its enclosing packages.
    String currentKey = className;
    while (currentKey != null) {
      if (extraPermissions.containsKey(currentKey)) {
        if (extraPermissions.get(currentKey).contains(permission)) {
          return true;
        }
      }
      currentKey = ClassNames.getPackageNameOrNull(currentKey);
    }
    return false;
  }

  /**
   * Expects a top-level YAML mapping from a class or package name to a list of permission names.
   * Entries are applied in document order, so a failure while parsing leaves the earlier entries
   * already granted.
   */
  public void readPermissionsFromFile(InputStream fromStream) {
    Yaml yaml = new Yaml();
    Map<String, List<String>> document = yaml.loadAs(fromStream, LinkedHashMap.class);
    document.forEach((classOrPackageName, listOfPermissionNames) -> {
      List<UserCodeExecutionPermission> grantedPermissions = listOfPermissionNames.stream()
          .map(UserCodeExecutionPermission::parse)
          .collect(Collectors.toList());
      addPermissions(classOrPackageName, grantedPermissions);
    });
  }

  /**
   * Prefixes already present are skipped.
   */
  public void configure(Configuration configuration) {
    // The configuration can only add allowed prefixes, never remove any.
    configuration.getSandboxAllowedJavaNativeInterfacePrefixes()
        .stream()
        .filter(((Predicate<String>) jniAllowPrefixList::contains).negate())
        .forEach(jniAllowPrefixList::add);
  }

  /**
   * Any failure opening, decrypting or parsing the bundled rules surfaces as one BaseException
   * about the internal rules.
   */
  public static UserCodeExecutionPolicy makeDefault() {
    final UserCodeExecutionPolicy builtInPolicy = new UserCodeExecutionPolicy();

    // The built-in rules are read from a bundled resource.
    try (final InputStream inputStream = ResourceDecryptor.openEncryptedResource()) {
      builtInPolicy.readPermissionsFromFile(inputStream);
    } catch (Exception ex) {
      throw new BaseException(new ExecutionPolicyRulesParserMessage("internal rules"));
    }
    return builtInPolicy;
  }

  /**
   * Even this policy denies System.exit and Unsafe, and file writes are limited to files the
   * application creates.
   */
  public static UserCodeExecutionPolicy makePermissive() {
    final UserCodeExecutionPolicy policy = new UserCodeExecutionPolicy();
    policy.jniAccessLevel = JNIAccessLevel.ALLOW_BY_DEFAULT;
    policy.jniDenyPrefixList.clear();
    policy.jniAllowPrefixList.clear();
    policy.allowKerberos = true;
    policy.allowNetworking = true;
    policy.allowSetSecurityManager = true;
    policy.allowSmartcards = true;
    policy.allowTmpFileIO = true;
    policy.allowSystemExit = false;
    policy.allowUnsafe = false;
    policy.fileIO = FileAccessLevel.ALL_READS_WRITE_NEW;
    policy.allowGUI = true;
    policy.allowPrinting = true;
    policy.allowExternalProcesses = true;
    policy.allowJMX = true;
    policy.allowSunMisc = true;
    policy.allowCreateAccessControlContext = true;
    return policy;
  }

  /**
   * Denies all file access, including the temp directory, and loads no built-in permission rules.
   */
  public static UserCodeExecutionPolicy makeRestrictive() {
    final UserCodeExecutionPolicy policy = new UserCodeExecutionPolicy();
    policy.jniAccessLevel = JNIAccessLevel.DENY_BY_DEFAULT;
    policy.jniDenyPrefixList.clear();
    policy.jniAllowPrefixList.clear();
    policy.allowKerberos = false;
    policy.allowNetworking = false;
    policy.allowSetSecurityManager = false;
    policy.allowSmartcards = false;
    policy.allowTmpFileIO = false;
    policy.allowSystemExit = false;
    policy.allowUnsafe = false;
    policy.fileIO = FileAccessLevel.NONE_ALLOWED;
    policy.allowGUI = false;
    policy.allowPrinting = false;
    policy.allowExternalProcesses = false;
    policy.allowJMX = false;
    policy.allowSunMisc = false;
    policy.allowCreateAccessControlContext = false;
    return policy;
  }

  /**
   * Use with try-with-resources. close() restores the three flags on whatever policy the security
   * manager holds at that moment, and the change is visible to all threads while open. Nested uses
   * must close in reverse order to restore the right values.
   */
  public static class RelaxPermissionsForSpringStartup implements Closeable {

    private final boolean originalAllowNetworking;
    private final boolean originalAllowJMX;
    private final boolean originalAllowSunMisc;

    public RelaxPermissionsForSpringStartup() {
      final UserCodeExecutionPolicy policy = UserCodeSecurityManager.INSTANCE.getPolicy();
      originalAllowNetworking = policy.allowNetworking;
      originalAllowJMX = policy.allowJMX;
      originalAllowSunMisc = policy.allowSunMisc;
      // Allow networking
      policy.allowNetworking = true;
      // Allow JMX
      policy.allowJMX = true;
      // Allow SunMisc
      policy.allowSunMisc = true;
    }

    @Override
    public void close() {
      final UserCodeExecutionPolicy policy = UserCodeSecurityManager.INSTANCE.getPolicy();
      policy.allowNetworking = originalAllowNetworking;
      policy.allowJMX = originalAllowJMX;
      policy.allowSunMisc = originalAllowSunMisc;
    }
  }

  /**
   * Same save-and-restore contract as RelaxPermissionsForSpringStartup, covering networking,
   * external processes and the file access level.
   */
  public static class RelaxPermissionsForByteBuddyInitialization implements Closeable {
    private final boolean originalAllowNetworking;
    private final boolean originalAllowExternalProcesses;
    private final FileAccessLevel originalFileIO;

    public RelaxPermissionsForByteBuddyInitialization() {
      final UserCodeExecutionPolicy policy = UserCodeSecurityManager.INSTANCE.getPolicy();
      originalAllowNetworking = policy.allowNetworking;
      originalAllowExternalProcesses = policy.allowExternalProcesses;
      originalFileIO = policy.fileIO;

      // Temporarily grant the extra permissions needed while ByteBuddy initializes.
      policy.allowNetworking = true;
      policy.allowExternalProcesses = true;
      policy.fileIO = FileAccessLevel.ALL_ALLOWED;
    }

    @Override
    public void close() {
      final UserCodeExecutionPolicy policy = UserCodeSecurityManager.INSTANCE.getPolicy();
      policy.allowNetworking = originalAllowNetworking;
      policy.allowExternalProcesses = originalAllowExternalProcesses;
      policy.fileIO = originalFileIO;
    }
  }
}
