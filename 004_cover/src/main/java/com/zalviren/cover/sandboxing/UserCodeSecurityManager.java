package com.zalviren.cover.sandboxing;

import com.zalviren.cover.logging.LogFactory;

import java.io.File;
import java.io.FilePermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URLPermission;
import java.nio.file.Paths;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.management.MBeanPermission;
import javax.security.auth.kerberos.ServicePermission;

import org.slf4j.Logger;

import sun.security.util.SecurityConstants;

/**
 * An implementation of Java security manager that disallows
 * anything that is not useful for the production use of FuzzTest.
 */
public class UserCodeSecurityManager extends SecurityManager {
   public static final UserCodeSecurityManager INSTANCE = new UserCodeSecurityManager();
   private static final Logger logger = LogFactory.getLogLibrary(UserCodeSecurityManager.class);

   private UserCodeSecurityManager() {
      // While the static initializer builds INSTANCE the field is still null, so only that first
      // construction succeeds and any later one fails.
      if (INSTANCE != null) throw new AssertionError("This class is supposed to be a singleton!");
   }

   //region Policy
   private UserCodeExecutionPolicy policy = UserCodeExecutionPolicy.makeDefault();

   public UserCodeExecutionPolicy getPolicy() {
      return policy;
   }

   /**
    * Replacing the policy also rewrites java.awt.headless so the policy's GUI flag takes effect
    * for AWT.
    */
   public void setPolicy(final UserCodeExecutionPolicy policy) {
      this.policy = policy;

      // Note: This overrides the users' "java.awt.headless" property!
      System.setProperty("java.awt.headless", policy.allowGUI ? "false" : "true");

   }
   //endregion

   //region Thread and sub-thread checks

   /**
    * First, this method checks the domain of the current thread:
    * code under our control is always allowed, and a thread that should not be running anymore
    * has all its actions rejected.
    * Otherwise it walks the stack and returns true if the security manager is re-entered,
    * i.e. the check was triggered by the security manager's own work.
    */
   private boolean threadLevelCheck() {
      // The classifier decides how much checking is needed: code under our control bypasses every
      // check, and a thread marked bad is rejected before any stack walk.
      final ThreadDomain currentTid = policy.threadClassifier.get();
      switch (currentTid) {
         case CODE_UNDER_OUR_CONTROL:
            return true;

         case USER_CODE_GOOD:
            break;

         case USER_CODE_BAD:
            try (TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
               // Briefly run as code under our control before rejecting
            }
            throwSecurityException(
                    "to keep a thread alive when it should not be running, rejecting all operations"
            );
            break;

         default:
            break;
      }

      /* Skip the security manager's own frames on top of the stack;
       * if the security manager appears again further down, the check
       * was caused by the security manager itself and is allowed.
       */
      final Class<?>[] context = getClassContext();
      // Frames 0 and 1 are this class (this method and the check that called it). The first loop
      // skips any further adjacent frames of this class, such as the two-argument checkPermission
      // delegating, so only a later, separate appearance counts as re-entry.
      int i = 2;

      while ((i < context.length) && (context[i] == UserCodeSecurityManager.class))
         ++i;
      while (i < context.length) {
         if (context[i] == UserCodeSecurityManager.class) return true;
         ++i;
      }
      return false;
   }
   //endregion

   //region Checks

   private volatile ForbiddenByPolicyException lastForbiddenByPolicyException = null;

   private void throwSecurityException(final String format, final Object... args) {
      // The exception is stored before it is thrown, so the caller can still see the last
      // rejection when user code catches and swallows it.
      throw lastForbiddenByPolicyException = new ForbiddenByPolicyException(String.format(format, args));
   }

   public ForbiddenByPolicyException getLastObservedFailure() {
      return lastForbiddenByPolicyException;
   }

   public void resetLastObservedFailure() {
      lastForbiddenByPolicyException = null;
   }

   private static final Permission PERMISSION_SET_SECURITY_MANAGER = new RuntimePermission("setSecurityManager");
   private static final Permission PERMISSION_CREATE_ACCESS_CONTROL_CONTEXT = new SecurityPermission("createAccessControlContext");
   private static final Permission PERMISSION_GET_NETWORK_INFORMATION = new NetPermission("getNetworkInformation");

   private void checkBasicPermission(final Permission perm) {
      perm.getName();
      perm.getActions();
      // The first two tests ask whether the requested permission is covered by the constant. The
      // network test runs the other way: the request must imply getNetworkInformation, so a
      // wildcard NetPermission also matches.
      if (PERMISSION_SET_SECURITY_MANAGER.implies(perm) && !policy.allowSetSecurityManager) {
         throwSecurityException("to set the security manager, which we disallow for user code");
      } else if (PERMISSION_CREATE_ACCESS_CONTROL_CONTEXT.implies(perm) && !policy.allowCreateAccessControlContext) {
         throwSecurityException("to create an access control context and possibly gain permissions");
      } else if (perm.implies(PERMISSION_GET_NETWORK_INFORMATION) && !policy.allowNetworking) {
         throwSecurityException("to get network information");
      }
   }

   private static final URLPermission FILE_GET_URL_PERMISSON = new URLPermission("file:*", "GET");

   private void checkURLPermission(final Permission perm) {
      perm.getActions();
      perm.getName();
      // GET on a file: URL is treated as a file read and needs at least ONLY_READS; every other
      // URL needs networking.
      if (FILE_GET_URL_PERMISSON.implies(perm) && policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ONLY_READS))
         return;

      if (!policy.allowNetworking)
         throwSecurityException("accessing '%s' via '%s', which is forbidden", perm.getName(), perm.getActions());
   }

   private static final Permission FILE_READ_ANY_PERMISSION = new FilePermission("<<ALL FILES>>", "read,readlink");
   private static final Permission FILE_EXECUTE_ANY_PERMISSION = new FilePermission("<<ALL FILES>>", "execute");
   /**
    * The trailing "-" makes this cover the temp directory and everything below it. java.io.tmpdir
    * is read once at class load, so later changes to the property are not seen.
    */
   private static final Permission FILE_WRITE_IN_TMP =
           new FilePermission(
                   Paths.get(System.getProperty("java.io.tmpdir"), "-").toString(),
                   "read,write,execute,delete,readlink"
           );

   private void checkFilePermission(final Permission perm) {
      // File access by Logback (reached through java.lang / java.io.File frames) is always allowed
      final Class<?>[] context = getClassContext();
      // Starting at 2 skips this method and checkPermission. Frames from java.lang and
      // java.io.File are passed over, and the first frame outside them decides whether the access
      // came from Logback.
      for (int i = 2; i < context.length; ++i) {
         if (context[i].getName().startsWith("ch.qos.logback.core.")) return;
         if (context[i].getName().startsWith("java.lang.") || context[i].getName().startsWith("java.io.File"))
            continue;
         break;
      }

      // Everything is allowed
      if (policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ALL_ALLOWED)) return;


      if (UserCodeExecutionPolicy.FileAccessLevel.NONE_ALLOWED.implies(policy.fileIO))
         throwSecurityException("to access files");

      assert (policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ONLY_READS));

      // Reading is always allowed from here on
      if (FILE_READ_ANY_PERMISSION.implies(perm))
         return;

      // Executing requires external processes to be allowed
      if (FILE_EXECUTE_ANY_PERMISSION.implies(perm) && !policy.allowExternalProcesses)
         throwSecurityException("to execute an external process");

      // Access inside the temporary directory is allowed if the policy permits it
      if (FILE_WRITE_IN_TMP.implies(perm) && policy.allowTmpFileIO) return;


      // new File(null) would throw a NullPointerException, so a null name is rejected here first.
      if (perm.getName() == null)
         throwSecurityException("to access the file 'null' for '%s'", perm.getActions());

      // We also allow writing freshly-created files.
      if (isFileCreatedByApplication(new File(perm.getName())) && policy.fileIO.implies(UserCodeExecutionPolicy.FileAccessLevel.ALL_READS_WRITE_NEW))
         return;

      // Reached by any access to a file that existed before the first check, or by any write under
      // a policy below ALL_READS_WRITE_NEW.
      throwSecurityException(
              "to modify files outside the temporary directory (file '%s', permission '%s')",
              perm.getName(), perm.getActions()
      );
   }

   /**
    * A path sorts before every path that is a prefix of it. For example, "/t/a/b" comes before
    * "/t/a". Unrelated paths fall back to plain string order.
    */
   private static final Comparator<File> REVERSE_PREFIX_ORDER = (a, b) -> {
      final String as = a.toString(), bs = b.toString();

      if (as.equals(bs)) {
         return 0;
      } else if (as.startsWith(bs)) {
         return -1;
      } else if (bs.startsWith(as)) {
         return 1;
      } else {
         return as.compareTo(bs);
      }
   };

   private final SortedSet<File> filesCreatedByApplication = new TreeSet<File>((a, b) -> REVERSE_PREFIX_ORDER.compare(a, b));

   /**
    * The check runs before the file exists, so the first permission request for a new path
    * registers it. Later requests for that path succeed even after it has been created.
    */
   private boolean isFileCreatedByApplication(final File file) {
      synchronized (filesCreatedByApplication) {
         // Files already recorded as created by the application are allowed
         if (filesCreatedByApplication.contains(file)) return true;

         // Anything that had existed *before* is forbidden
         if (file.exists()) return false;

         // Otherwise we add the file to the list of app-created files
         filesCreatedByApplication.add(file);
         return true;
      }
   }

   public void deleteUserCreatedFiles() {
      synchronized (filesCreatedByApplication) {
         // Recorded children come before their parent directories in this order, so a created
         // directory is emptied before its own deletion is attempted.
         filesCreatedByApplication.forEach(File::delete);
         filesCreatedByApplication.clear();
      }
   }

   @Override
   public void checkPermission(final Permission perm) {
      // Compared by identity; member-access checks return before the thread is classified or the
      // stack is walked.
      if (perm == SecurityConstants.CHECK_MEMBER_ACCESS_PERMISSION) return;

      if (threadLevelCheck()) {
         return;
      }

      if (perm instanceof FilePermission) {
         checkFilePermission(perm);
      } else if (perm instanceof URLPermission) {
         checkURLPermission(perm);
      } else if (perm instanceof BasicPermission) {
         checkBasicPermission(perm);
      } else if (perm instanceof SocketPermission && !policy.allowNetworking) {
         throwSecurityException("to access the network");
      } else if (perm instanceof MBeanPermission && !policy.allowJMX) {
         throwSecurityException("to access JMX APIs");
      } else if (perm instanceof ServicePermission && !policy.allowKerberos) {
         throwSecurityException("to access Kerberos authentication");
      } else {
         // Permission types not listed above are allowed.
         final Object[] message = {perm.getClass().getName(), perm.getActions(), perm.getName()};
      }
   }

   @Override
   public void checkPermission(final Permission perm, final Object context) {
      // The context is ignored; the same checks apply as without it.
      checkPermission(perm);
   }

   @Override
   public void checkPackageAccess(final String pkg) {
      // Only sun.misc is gated, and allowUnsafe still lets it through when allowSunMisc is false.
      if (pkg.equals("sun.misc") && !policy.allowSunMisc) {
         if (threadLevelCheck()) {
            return;
         }

         if (!policy.allowUnsafe) {
            throwSecurityException("to access '%s'", pkg);
         } else {
            return;
         }
      }
   }

   @Override
   public void checkExit(final int status) {
      if (threadLevelCheck()) {
         return;
      }

      if (!policy.allowSystemExit) {
         throwSecurityException("to call 'System.exit'");
      }
   }

   @Override
   public void checkLink(final String lib) {
      if (threadLevelCheck()) {
         return;
      }

      if (!policy.makeJNIPredicate().test(lib))
         throwSecurityException("to load JNI library '%s', which currently is not in the accepted list", lib);
   }

   @Override
   public void checkPrintJobAccess() {
      if (threadLevelCheck()) {
         return;
      }

      if (!policy.allowPrinting) throwSecurityException("access the printer");
   }

   @Override
   public void checkAccess(final ThreadGroup t) {
      if (threadLevelCheck()) {
         return;
      }

      super.checkAccess(t);
   }

   @Override
   public void checkRead(final String file) {
      // Reads made while any ClassLoader subclass is on the stack bypass all checks, so class
      // loading from disk is never blocked.
      if (isInClassLoader())
         return;
      super.checkRead(file);
   }


   @Override
   public void checkRead(final String file, final Object context) {
      if (isInClassLoader())
         return;
      super.checkRead(file, context);
   }

   /**
    * Checks whether any class on the calling stack is a ClassLoader.
    *
    * @return true if a classloader is on the caller stack trace
    */
   private boolean isInClassLoader() {
      // The whole stack is scanned even after a match is found.
      boolean isInClassLoader = false;
      Class<?>[] context = getClassContext();
      for (int i = 0; i < context.length; i++) {
         if (ClassLoader.class.isAssignableFrom(context[i])) {
            isInClassLoader = true;
         }
      }
      return isInClassLoader;
   }
   //endregion
}
