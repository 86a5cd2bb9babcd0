package com.zalviren.cover.sandbox.guard;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.ThreadDomain;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WorkerThread;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Utility class for simplifying our work with sandbox. */
public final class Sandbox {
  /**
   * One shared instance, used by every method here.
   */
  private static UserCodeSecurityManager securityManager = UserCodeSecurityManager.INSTANCE;

  private Sandbox() {}

  /**
   * Makes sure that the activity performed by {@code closure}
   * happens in secured environment — device or system access is limited
   * or outright disallowed.
   *
   * @param caller   JClassLoader in the place of the call
   * @param  <T>     type of value returned by {@code closure}
   * @param  <E>     type of exception thrown by {@code closure}
   * @param closure binary-method object to wrap into secured code
   * @return return value of {@code closure}
   * @throws E exception thrown by {@code closure}
   */
  public static <T, E extends Exception> T runInWorker(
      ClassLoader caller, ThrowingCallable<T, E> closure) throws E {
    try {
      // The closure runs through the worker thread and its return value is passed back.
      return WorkerThread.callWorkerThread(caller, closure::call);
    } catch (Error err) {
      // Errors are rethrown unchanged.
      throw err;
    } catch (Exception ex) {
      // The cast to E is unchecked under erasure, so any exception passes through as thrown.
      throw (E) ex;
    }
  }

  /**
   * Checks if we currently are executing user code inside a worker thread.
   * More precisely, if we are in a different thread than the main thread.
   * If we are in <code>runInWorker()</code> this will return true.
   * If we run user code outside the sandbox, forgetting to call <code>runInWorker()</code> the main
   * thread will be used, this will give false.
   *
   * @return true if the user code is currently running
   */
  @SuppressWarnings("PMD.ProhibitPublicStaticMethods")
  public static boolean isRunningUserCode() {
    final boolean isRunningWorker =
        (Thread.currentThread() instanceof WorkerThread);
    if (isRunningWorker) {
      final ThreadDomain threadDomain = ExecutionContext.classifyCurrentThread();
      // On a worker, any domain other than CODE_UNDER_OUR_CONTROL counts as user code.
      if (threadDomain != ThreadDomain.CODE_UNDER_OUR_CONTROL) {
        return true;
      }
    }
    return false;
  }

  /**
   * Throws last exception observed inside sandboxed code if there's one.
   */
  public static void rethrowLastObservedFailure() {
    final ForbiddenByPolicyException lastThrown = securityManager.getLastObservedFailure();
    if (lastThrown != null) {
      // Reset before the throw, so each observed failure is rethrown at most once.
      securityManager.resetLastObservedFailure();
    }
    if (lastThrown != null) {
      throw lastThrown.getCause();
    }
  }

  @SuppressWarnings("PMD.ProhibitPublicStaticMethods")
  public static void deleteCreatedFiles() {
    securityManager.deleteUserCreatedFiles();
  }

  /**
   * Must match the whole file name, e.g. embedmongo-db-3f2a or extract-1a-extractmongod.exe.
   */
  private static final Pattern MONGO_ARTIFACT_PATTERN =
      Pattern.compile(
          "embedmongo-db-[-0-9a-z]*|extract-[-0-9a-z]*extractmongod(.exe)?");

  /**
   * Only files under TEMP_DIR can be allowed, and only their last name element is tested:
   * TEMP_DIR/x/mockitoboot12.jar is checked as mockitoboot12.jar.
   */
  private static boolean isAllowedTemporaryFile(File createdFile) {
    Path tempDirPath = RuntimeConfig.tmpDir;
    if (!createdFile.toPath().startsWith(tempDirPath)) {
      return false;
    }
    String relativeFileName =
        tempDirPath.relativize(createdFile.toPath()).getFileName().toString();
    return relativeFileName.matches(".*mockitoboot\\d*\\.jar")
           || MONGO_ARTIFACT_PATTERN.matcher(relativeFileName).matches();
  }

  /**
   * Throws when files created by user code still exist under TEMP_DIR and are not allowed
   * leftovers; the exception then lists all of them.
   */
  public static void assertNoTemporaryFilesLeft() {
    final List<File> createdFiles = securityManager.getUserCreatedFiles();
    final Predicate<File> isAllowed = Sandbox::isAllowedTemporaryFile;
    final List<File> undeletedCreatedFiles =
        createdFiles.stream().filter(File::exists).collect(Collectors.toList()).stream()
            .filter(f -> f.toPath().startsWith(RuntimeConfig.tmpDir))
            .filter(isAllowed.negate())
            .collect(Collectors.toList());
    if (!undeletedCreatedFiles.isEmpty()) {
      // The first file picks the exception; its payload is then given the whole filtered list.
      final BaseException ex =
          securityManager.exceptionForNonDeletedFile(undeletedCreatedFiles.get(0));
      assert (ex != null) : "created files should be have associated exception in security manager";
      // The message is expected to be TemporaryFilesCreatedButNotDeletedMessage; any other type
      // fails this cast.
      final TemporaryFilesCreatedButNotDeletedMessage messagePayload =
          (TemporaryFilesCreatedButNotDeletedMessage) ex.getBaseMessage();
      // Set the already filtered list of files.
      messagePayload.temporaryFiles =
          undeletedCreatedFiles.stream().map(File::toPath).collect(Collectors.toList());
      throw ex;
    }
  }

  /**
   * Lets the closure throw a checked exception of type E.
   */
  @SuppressWarnings("all")
  public interface ThrowingCallable<V, E extends Throwable> {
    V call() throws E;
  }
}
