package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.limitation.JNISandboxPolicyViolationMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;

import java.io.File;
import java.io.FilePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URLPermission;
import java.nio.file.Paths;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.management.MBeanPermission;
import javax.security.auth.kerberos.ServicePermission;

/**
 * This security manager enforces a {@link UserCodeExecutionPolicy} on user code. In particular,
 * it prevents user code from calling System.exit() and other such nuisances.
 *
 * Depending on the policy it can prevent: - printing - networking - {@code System.exit} -
 * setting the system security manager
 *
 */
public class UserCodeSecurityManager extends SecurityManager {
  /**
   * Permission to access the declared members of classes. Typically used by classloaders and the
   * reflection API.
   */
  public static final RuntimePermission CHECK_MEMBER_ACCESS_PERMISSION =
      new RuntimePermission("accessDeclaredMembers");

  /**
   * Check to determine if the caller can suppress Java language access checking by using {@code java.lang.reflect.AccessibleObject} A MethodHandle
   * which was found using an {@code java.lang.invoke.MethodHandles.Lookup} with full privileges will not perform any access checking
   * and requires no ReflectPermission. <p> The special value "{@code suppressAccessChecks}" may be
   * used to check this permission.
   */
  public static final ReflectPermission ACCESS_PERMISSION =
      new ReflectPermission("suppressAccessChecks");

  public static final RuntimePermission CREATE_CLASSLOADER_PERMISSION = new RuntimePermission("createClassLoader");

  /**
   * INSTANCE is still null while this initializer runs the constructor, so only this first
   * construction passes the singleton check.
   */
  public static final UserCodeSecurityManager INSTANCE = new UserCodeSecurityManager();

  /**
   * Classes that may access files whenever they appear in the trusted part of the stack.
   */
  private static final Set<String> ALLOW_FILE_ACCESS_CLASSES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "com.sun.jna.Native",
      "org.bytedeco.javacpp.Loader",
      "org.mockito.internal.creation.bytebuddy.InlineDelegateByteBuddyMockMaker",
      "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker")));

  /**
   * Set while {@link #threadLevelCheck()} runs, to break out of recursive permission checks.
   */
  private final ThreadLocal<Boolean> recursiveCheck = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return Boolean.FALSE;
    }
  };

  /**
   * Every denial is appended here before its exception is thrown, so it stays recorded even if
   * user code catches the exception.
   */
  private final List<BaseException> violations = Collections.synchronizedList(new ArrayList<>());

  private UserCodeSecurityManager() {
    if (INSTANCE != null) {
      throw new AssertionError("This class is supposed to be a singleton!");
    }
  }

  public List<BaseException> getViolations() {
    return violations;
  }

  private UserCodeExecutionPolicy policy;
  {
    // Runs before the constructor body. A failure loading the built-in rules therefore fails
    // initialization of this class.
    this.policy = UserCodeExecutionPolicy.makeDefault();
  }

  public UserCodeExecutionPolicy getPolicy() {
    return policy;
  }

  public void setPolicy(UserCodeExecutionPolicy newPolicy) {
    this.policy = newPolicy;
    // Keeps AWT's headless mode consistent with the policy each time the policy is replaced.
    System.setProperty("java.awt.headless", newPolicy.allowGUI ? "false" : "true");
  }

  /**
   * Whether the current check should be let through without applying the policy.
   */
  private boolean threadLevelCheck() {
    // This thread is already inside a check, so the nested one is let through.
    if (recursiveCheck.get()) {
      return true;
    }

    // Below, we call methods like {@code getClassContext} which themselves call {@code
    // checkPermission} so we have to break out of any recursion here to avoid stack overflows:
    recursiveCheck.set(true);
    try {

      // The classifier comes from the current policy, so replacing the policy also replaces the
      // classification.
      ThreadDomain domain = policy.threadClassifier.get();
      checkStack:
      switch (domain) {
        case CODE_UNDER_OUR_CONTROL:
          return true;
        case USER_CODE_BAD:
          // Kill threads classified as bad user code.
          throw new ThreadDeath();
        default:
          // Skips the first two entries and then any further frames of this class. A frame of this
          // class found deeper in the stack means re-entry and is let through.
          final Class<?>[] context = getClassContext();
          int i = 2;
          // Skip the frames of this security manager.
          for (; i < context.length; i++) {
            if (context[i] != UserCodeSecurityManager.class) {
              break;
            }
          }

          for (; i < context.length; i++) {
            if (context[i] == UserCodeSecurityManager.class) {
              // Reentered from this security manager:
              return true;
            }
            // Leaves the switch and reaches the final return true.
            if (context[i].getName().equals("nonapi.io.github.classgraph.utils.FileUtils")) {
              // ClassGraph's file utilities are let through.
              break checkStack;
            }
          }
          // No exemption was found, so the caller applies the policy.
          return false;
      }
    } finally {
      // Given we can bomb out early with a return statement, ensure we always clear
      // up after us:
      recursiveCheck.set(false);
    }
    return true;
  }

  /**
   * Kept for the deprecated accessors below.
   */
  @Nullable
  private volatile ForbiddenByPolicyException lastForbiddenByPolicyException = null;

  /**
   * Throw a new {@code ForbiddenByPolicyException} with a message constructed by forwarding
   * {@code pattern} and {@code args} to {@code String.format}.
   *
   * See {@code String.format} for the rules for creating format strings.
   *
   * @param pattern A format string.
   * @param args    A value for every placeholder in the {@code pattern}.
   */
  private void throwSecurityException(String pattern, Object... args) {
    // The pattern goes through String.format, so a literal '%' in it must be written as "%%".
    throwSecurityException(new BaseException(new SandboxingPolicyViolationMessage(String.format(pattern, args))));
  }

  private void throwSecurityException(BaseException baseException) {
    violations.add(baseException);

    // Explain why the security manager is interfering with the JVM:
    throw new ForbiddenByPolicyException(baseException);
  }

  @Nullable
  @Deprecated
  public ForbiddenByPolicyException getLastObservedFailure() {
    return lastForbiddenByPolicyException;
  }

  @Deprecated
  public void resetLastObservedFailure() {
    lastForbiddenByPolicyException = null;
  }

  private static final Permission PERMISSION_SET_SECURITY_MANAGER = new RuntimePermission("setSecurityManager");
  private static final Permission PERMISSION_CREATE_ACCESS_CONTROL_CONTEXT = new SecurityPermission("createAccessControlContext");
  private static final Permission PERMISSION_GET_NETWORK_INFORMATION = new NetPermission("getNetworkInformation");

  /**
   * Handles {@link BasicPermission} instances.
   *
   * The following permissions are relevant:
   *
   * <ol>
   * <li><b>{@code setSecurityManager}:</b> allowed or disallowed by the policy.</li>
   *
   * <li><b>{@code createAccessControlContext}:</b> allowed or disallowed by the policy.</li>
   *
   * <li><b>{@code getNetworkInformation}:</b> allowed only when networking is allowed.</li>
   * </ol>
   */
  private void checkBasicPermission(Permission permission) {
    // These tests are exclusive and checked in this order. Any other BasicPermission is allowed.
    if (PERMISSION_SET_SECURITY_MANAGER.implies(permission)) {
      if (!policy.allowSetSecurityManager) {
        throwSecurityException("to set the security manager, which we disallow for user code");
      }
    } else if (PERMISSION_CREATE_ACCESS_CONTROL_CONTEXT.implies(permission)) {
      if (!policy.allowCreateAccessControlContext) {
        throwSecurityException("to create an access control context and possibly gain permissions");
      }
    } else if (permission.implies(PERMISSION_GET_NETWORK_INFORMATION)) {
      if (!policy.allowNetworking) {
        throwSecurityException("to get network information");
      }
    }
  }

  private static final URLPermission FILE_GET_URL_PERMISSION = new URLPermission("file:*", "GET");

  private void checkURLPermission(Permission permission) {
    if (FILE_GET_URL_PERMISSION.implies(permission) && policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ONLY_READS)) {
      return;
    }
    if (!policy.allowNetworking) {
      // Any other URL access counts as networking.
      throwSecurityException("accessing '%s' via '%s', which is forbidden", permission.getName(), permission.getActions());
    }
  }
  private static final Permission FILE_READ_ANY_PERMISSION = new FilePermission("<<ALL FILES>>", "read,readlink");
  private static final Permission FILE_EXECUTE_ANY_PERMISSION = new FilePermission("<<ALL FILES>>", "execute");
  /**
   * The trailing "-" covers every file at any depth below java.io.tmpdir. The directory is read
   * once, when the class loads.
   */
  private static final Permission FILE_IO_IN_TMP = new FilePermission(Paths.get(System.getProperty("java.io.tmpdir"), "-").toString(), "read,write,execute,delete,readlink");

  /**
   * Checks a file access against the policy.
   */
  private void checkFilePermission(Permission permission) {
    {
      // Looks up the stack until the first frame outside java.lang., java.io.File* (which also
      // matches FileInputStream and others) and the attach classes. A listed class or a Logback
      // class seen before that frame bypasses the policy.
      Class<?>[] context = getClassContext();
      for (int i = 2; i < context.length; ++i) {
        String className = context[i].getName();
        if (ALLOW_FILE_ACCESS_CLASSES.contains(className)) {
          return;
        } else {
          // Logback's own classes are trusted.
          if (className.startsWith("ch.qos.logback.core.")) {
             return;
          }

          // Stop checking once we encounter anything outside of the trusted
          // context.
          if (!(className.startsWith("java.lang.") || className.startsWith("java.io.File") ||
              isInByteBuddyAttachmentStack(className))) {
            break;
          }
        }
      }
    }

    if (policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ALL_ALLOWED)) {
      return;
    }

    // True only when the level is NONE_ALLOWED.
    if (UserCodeExecutionPolicy.FileAccessLevel.NONE_ALLOWED.implies(policy.fileIO)) {
      throwSecurityException("to access files");
    }

    assert policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ONLY_READS) : "Inconsistent file I/O policy";

    // At this point the level is ONLY_READS or ALL_READS_WRITE_NEW, and both permit any read.
    if (FILE_READ_ANY_PERMISSION.implies(permission)) {
      return;
    } else if (FILE_EXECUTE_ANY_PERMISSION.implies(permission)) {
      if (!policy.allowExternalProcesses) {
        throwSecurityException("to execute an external process");
      }
    }

    if (permission.getName() == null) {
        throwSecurityException("to access the file 'null' for '%s'", permission.getActions());
    }

    // IO in the temp directory is allowed on files the application created:
    if (policy.allowTmpFileIO && FILE_IO_IN_TMP.implies(permission)) {
        if (!isFileCreatedByApplication(permission)) {
            throwSecurityException("to access temporary files created outside of the test (file '%s', permission '%s')", permission.getName(), permission.getActions());
        }
        return;
    }

    // Only files created by the application may be written.
    if (policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ALL_READS_WRITE_NEW)) {
      if (!isFileCreatedByApplication(permission)) {
        throwSecurityException("to access files created outside of the test (file '%s', permission '%s')", permission.getName(), permission.getActions());
      }
      return;
    }

    throwSecurityException("to access files (file '%s', permission '%s')", permission.getName(), permission.getActions());
  }

  private static boolean isInByteBuddyAttachmentStack(String className) {
    return className.startsWith("sun.tools.attach.") || className.startsWith("com.sun.tools.attach.") || className.startsWith("net.bytebuddy.agent.");
  }

  /**
   * Compares two files so that a path sorts before any of its prefixes, and otherwise sorts by
   * full name ascending.
   */
  private static final Comparator<File> REVERSE_PREFIX_ORDER = (File o1, File o2) -> {
      String name1 = o1.toString();
      String name2 = o2.toString();

      if (name1.equals(name2)) return 0;
      if (name1.startsWith(name2)) return -1;
      if (name2.startsWith(name1)) return 1;

      return name1.compareTo(name2);
  };

  private final SortedMap<File, BaseException> filesCreatedByApplication = new TreeMap<File, BaseException>((o1, o2) -> REVERSE_PREFIX_ORDER.compare(o1, o2));

  /**
   * A file that is registered here counts as created by the application. An unregistered file that
   * already exists does not. An unregistered file that does not exist yet is registered on first
   * check, along with the exception to report if it is left behind.
   */
  private boolean isFileCreatedByApplication(Permission permission) {
    File permitted = new File(permission.getName());
    synchronized (filesCreatedByApplication) {
      if (filesCreatedByApplication.containsKey(permitted)) {
        return true;
      }

      if (permitted.exists()) {
        return false;
      }

      filesCreatedByApplication.put(permitted, new BaseException(new TemporaryFilesCreatedButNotDeletedMessage(Collections.singletonList(permitted.toPath()))));
      return true;
    }
  }

  /**
   * Deletes in map order, with longer paths first, because File.delete cannot remove a non-empty
   * directory. Entries are forgotten even if their deletion fails.
   */
  public void deleteUserCreatedFiles() {
    synchronized (filesCreatedByApplication) {
      filesCreatedByApplication.keySet()
          .forEach(File::delete);
      // Forget the files once they have been deleted.
      filesCreatedByApplication.clear();
    }
  }

  /**
   * Provides the files created by the application under test.
   *
   * @return Files created by the application.
   */
  public List<File> getUserCreatedFiles() {
    synchronized(filesCreatedByApplication) {
      return new ArrayList<>(filesCreatedByApplication.keySet());
    }
  }

  @Nullable
  public BaseException exceptionForNonDeletedFile(File file) {
    // Returns null for a file that was never registered.
    return filesCreatedByApplication.get(file);
  }

  @Override
  public void checkPermission(Permission perm) {

    // These permissions bypass the thread classification entirely. They are tested before
    // threadLevelCheck because they are cheap and frequent, while threadLevelCheck walks the
    // stack.
    if (perm.equals(CHECK_MEMBER_ACCESS_PERMISSION) || perm.equals(ACCESS_PERMISSION)) {
      // Reflective member access is always allowed.
      return;

    } else if (perm instanceof PropertyPermission) {
      // for example `line.separator`, `sun.arch.data.model`
      return;
    }

    // Creating class loaders is always allowed.
    if (perm.equals(CREATE_CLASSLOADER_PERMISSION)) {
      return;
    }

    if (threadLevelCheck()) {
      return;
    }

    // Permission types not listed below are allowed.
    if (perm instanceof FilePermission) {
      checkFilePermission(perm);
    } else if (perm instanceof URLPermission) {
      checkURLPermission(perm);
    } else if (perm instanceof BasicPermission) {
      checkBasicPermission(perm);
    } else if (perm instanceof SocketPermission) {
      if(!policy.allowNetworking) {
        throwSecurityException("to access the network");
      }
    } else if (perm instanceof MBeanPermission) {
      if(!policy.allowJMX) {
        throwSecurityException("to access JMX APIs");
      }
    } else if (perm instanceof ServicePermission) {
      if (!policy.allowKerberos) {
        throwSecurityException("to access Kerberos authentication");
      }
    }
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
    checkPermission(perm);
  }

  @Override
  public void checkPackageAccess(String pkg) {
    // Only the sun.misc package is policed. The allowSunMisc flag short-circuits the check before
    // any stack inspection.
    if (!pkg.equals("sun.misc")) {
      return;
    }

    if (policy.allowSunMisc) {
      return;
    }

    if (threadLevelCheck()) {
      return;
    }

    // Denied only when Unsafe is disallowed and the first user-loaded class on the stack, or one
    // of its enclosing names, lacks an ACCESS_SUN_MISC grant.
    if (!policy.allowUnsafe && !policy.hasPermission(this.getCallingClass(), UserCodeExecutionPermission.ACCESS_SUN_MISC)) {
      throwSecurityException("to access '%s'", pkg);
    }
  }

  private String getCallingClass() {
    final Class<?>[] classTrace = getClassContext();
    final int thisCallDepth = 2;
    for (int idx = thisCallDepth; idx < classTrace.length; idx++) {
      // Skips classes from the bootstrap loader and from this class's own loader.
      if (classTrace[idx].getClassLoader() != null && classTrace[idx].getClassLoader() != getClass().getClassLoader()) {
        return classTrace[idx].getName();
      }
    }
    return "<unknown>";
  }

  @Override
  public void checkExit(int status) {
    if (threadLevelCheck()) {
      return;
    }
    if (!policy.allowSystemExit) {
      throwSecurityException("to call 'System.exit'");
    }
  }

  @Override
  public void checkLink(String lib) {
    if (!threadLevelCheck()) {
      // The predicate is rebuilt on every check, so it always uses the current policy's lists and
      // level.
      if (!policy.makeJNIPredicate().test(lib)) {
        throwSecurityException(new BaseException(new JNISandboxPolicyViolationMessage(lib, new IllegalStateException())));
      }
    }
  }

  @Override
  public void checkPrintJobAccess() {
    if (!threadLevelCheck()) {
      if (!policy.allowPrinting) {
        throwSecurityException("access the printer");
      }
    }
  }

  @Override
  public void checkAccess(ThreadGroup t) {
    if (threadLevelCheck()) {
      return;
    }
    super.checkAccess(t);
  }

  @Override
  public void checkRead(String file) {
    // A ClassLoader subclass anywhere on the stack bypasses every read check, including the thread
    // classification.
    if (isInClassLoader()) {
      return;
    } else {
      super.checkRead(file);
    }
  }

  @Override
  public void checkRead(String file, Object context) {
    if (isInClassLoader()) {
      return;
    } else {
      super.checkRead(file, context);
    }
  }

  private boolean isInClassLoader() {
    boolean isInClassLoader = false;
    Class[] currentStack = getClassContext();
    for (Class clazz : currentStack) {
      if (ClassLoader.class.isAssignableFrom(clazz)) {
        isInClassLoader = true;
      }
    }
    return isInClassLoader;
  }
}
