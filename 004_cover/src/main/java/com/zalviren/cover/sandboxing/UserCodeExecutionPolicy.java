package com.zalviren.cover.sandboxing;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes the kinds of things the running userCode has the right to do using typed non-String dimensions.
 */
public class UserCodeExecutionPolicy {
  /**
   * Every permission defaults to denied and file access to reads only; makeDefault returns exactly
   * this.
   */
  public boolean allowNetworking = false;
  public boolean allowGUI = false;
  public boolean allowTmpFileIO = false;
  public boolean allowUnsafe = false;
  public boolean allowPrinting = false;
  public boolean allowExternalProcesses = false;
  public boolean allowJMX = false;
  public boolean allowSunMisc = false;
  public boolean allowCreateAccessControlContext = false;

  public enum FileAccessLevel {
    /**
     * Allow reads, writes, renames, and deletes.
     */
    ALL_ALLOWED,

    /**
     * Allow writes to new files and reads but nothing else;
     * prevents deletion, truncation, and writes to existing files
     */
    ALL_READS_WRITE_NEW,

    /**
     * Only allow reads
     */
    ONLY_READS,

    /**
     * No access allowed;
     */
    NONE_ALLOWED;
    
    /**
     * Example: ALL_ALLOWED implies every level and ONLY_READS implies NONE_ALLOWED, but ONLY_READS
     * does not imply ALL_READS_WRITE_NEW. A new level must be inserted at its place by
     * permissiveness.
     */
    final boolean implies(FileAccessLevel otherLevel) {
      // Relies on the declaration order: earlier levels are more permissive.
      if (this.ordinal() <= otherLevel.ordinal())
        return true;
      else
        return false;
    }
  }

  public FileAccessLevel fileIO = FileAccessLevel.ONLY_READS;

  /**
   * Determines the policy applied to JNI libraries without a more specific rule
   * defined in the whitelist or blacklist.
   */
  public enum JNIAccessLevel {
    
    /**
     * Blacklist unknown libraries, all libraries are denied unless in the whitelist.
     */
    BLACKLIST_BY_DEFAULT,
    
    /**
     * Whitelist unknown libraries, only libraries on the blacklist are denied.
     */
    WHITELIST_BY_DEFAULT,
  }
  
  /**
   * Controls the default policy for libraries without an explicit rule.
   */
  public JNIAccessLevel jniAccessLevel = JNIAccessLevel.BLACKLIST_BY_DEFAULT;
  
  /**
   * List of libraries which are always allowed.
   *
   * Entry shall hold the libraries name without qualifiers (e.g. `.so`,
   * `.dylib`).
   */
  public final Collection<String> jniWhitelist= new HashSet<String>();

  /**
   * List of libraries which are always denied. If a library is on both this
   * as the whitelist, the whitelist takes precedence.
   *
   * Entry shall hold the libraries name without qualifiers (e.g. `.so`,
   * `.dylib`).
   */
  public final Collection<String> jniBlacklist = new HashSet<String>();

  /**
   * Holds the JVM's own JNI libraries.
   */
  private static final Collection<String> jniSystemLibrary;
  static {
      // First use of this class triggers SystemJNI's static setup, which scans the Java home.
      jniSystemLibrary=SystemJNI.getForJVM();
  }

  /**
   * Precedence is whitelist, then blacklist, then the JVM's own libraries, then the default, so a
   * blacklisted JVM library is denied. The lists and level are read on every call, so later
   * changes affect predicates already made; only the null check of jniAccessLevel happens here.
   */
  public Predicate<String> makeJNIPredicate() {
    Objects.requireNonNull(jniAccessLevel);
    
    return name -> {
      // First, check for an explicit entry in whitelist/blacklist
      String libraryName = getLibraryName(name);
      if (jniWhitelist.contains(libraryName))
        return true;
      if (jniBlacklist.contains(libraryName))
        return false;
      
      // Allow JVM libraries in all modes
      if (jniSystemLibrary.contains(libraryName))
        return true;
      
      // Finally, allow if default to whitelist
      if (jniAccessLevel == JNIAccessLevel.WHITELIST_BY_DEFAULT)
        return true;
      
      // Otherwise prohibit (blacklist by default)
      return false;
    };
  }
  
  /**
   * The whole name must match. "libfoo.so" and "libfoo.dylib" give "foo", "libfoo.dll" gives
   * "libfoo" through the Windows branch, and "libfoo.so.1" does not match.
   */
  private final static Pattern libaryNamingPattern = Pattern.compile(
          "lib(.*)(\\.so|\\.dylib)"   // *nix (incl. OSX)
          + "|"                       // Or
          + "(.*)\\.dll");            // Windows

  /**
   * Normalizes file names to standard library name, including handling
   * full file paths by parsing out the library name, e.g. `libfoo.so` becomes
   * `foo`
   *
   * @param absoluteOrRelativeFileNameOrLibraryName
   *          name of library, optionally including OS naming conventions
   * @return library name
   */
  private static String getLibraryName(String absoluteOrRelativeFileNameOrLibraryName) {
    // If there is no dot in the name, just return it
    if(absoluteOrRelativeFileNameOrLibraryName.indexOf('.')==-1)
      return absoluteOrRelativeFileNameOrLibraryName;

    // Only the last path element is matched, e.g. "/opt/jdk/lib/libzip.so" gives "zip". When
    // nothing matches, the original string is returned, path included.
    Path path = Paths.get(absoluteOrRelativeFileNameOrLibraryName);
    String baseFileName = path.getFileName().toString();
    Matcher matchResult = libaryNamingPattern.matcher(baseFileName);

    //No library file name, just return original string
    if(!matchResult.matches()) return absoluteOrRelativeFileNameOrLibraryName;

    // Return visible match group or original value
    if (matchResult.group(1)!=null) {
      return matchResult.group(1);
    } else if (matchResult.group(3)!=null) {
      return matchResult.group(3);
    } else {
      return absoluteOrRelativeFileNameOrLibraryName;
    }
  }

  public boolean allowKerberos = false;
  public boolean allowSmartcards = false;
  public boolean allowSystemExit = false;

  /**
   * Allows installing a new Security Manager, which could potentially replace
   * the existing one with a weaker one.
   */
  public boolean allowSetSecurityManager = false;

    /** Classifies the domain of the current thread. */
  public Supplier<ThreadDomain> threadClassifier =
        () -> ExecutionContext.classifyCurrentThread();


  public static UserCodeExecutionPolicy makeDefault() { return new UserCodeExecutionPolicy(); }
  /**
   * Permissive policy
   */
  public static UserCodeExecutionPolicy makePermissive() {
    // Even the permissive policy keeps System.exit, Unsafe and writes to existing files forbidden.
    final UserCodeExecutionPolicy pol= new UserCodeExecutionPolicy();
    pol.jniAccessLevel = JNIAccessLevel.WHITELIST_BY_DEFAULT;
    pol.jniBlacklist.clear();
    pol.jniWhitelist.clear();
    pol.allowKerberos = true;
    pol.allowNetworking = true;
    pol.allowSetSecurityManager = true;
    pol.allowSmartcards = true;
    pol.allowTmpFileIO = true;
    pol.allowSystemExit = false;
    pol.allowUnsafe = false;
    pol.fileIO = FileAccessLevel.ALL_READS_WRITE_NEW;
    pol.allowGUI = true;
    pol.allowPrinting = true;
    pol.allowExternalProcesses = true;
    pol.allowJMX=true;
    pol.allowSunMisc = true;
    pol.allowCreateAccessControlContext = true;
    return pol;
  }

  /**
   * Fully prohibiting policy
   */
  public static UserCodeExecutionPolicy makeRestrictive() {
    // Stricter than the default, which allows reads. The JVM's own JNI libraries stay allowed,
    // because that check comes before the blacklist default.
    final UserCodeExecutionPolicy pol= new UserCodeExecutionPolicy();
    pol.jniAccessLevel = JNIAccessLevel.BLACKLIST_BY_DEFAULT;
    pol.jniBlacklist.clear();
    pol.jniWhitelist.clear();
    pol.allowKerberos = false;
    pol.allowNetworking = false;
    pol.allowSetSecurityManager = false;
    pol.allowSmartcards = false;
    pol.allowTmpFileIO = false;
    pol.allowSystemExit = false;
    pol.allowUnsafe = false;
    pol.fileIO = FileAccessLevel.NONE_ALLOWED;
    pol.allowGUI = false;
    pol.allowPrinting = false;
    pol.allowExternalProcesses =false;
    pol.allowJMX=false;
    pol.allowSunMisc = false;
    pol.allowCreateAccessControlContext = false;
    return pol;
  }

  /**
   * Temporarily allows JMX and sun.misc access in the current policy, for
   * Spring start-up; closing restores the previous settings. Make sure only
   * trusted code is run inside it.
   */
  public static class RelaxPermissionsForSpringStartup implements Closeable {

    private final boolean originalAllowJMX;
    private final boolean originalAllowSunMisc;

    /**
     * Changes the shared policy object, so the relaxation applies to every thread using it until
     * close. Nested instances must close in reverse order.
     */
    public RelaxPermissionsForSpringStartup(){
      final UserCodeExecutionPolicy pol = UserCodeSecurityManager.INSTANCE.getPolicy();
      this.originalAllowJMX = pol.allowJMX;
      pol.allowJMX = true;
      this.originalAllowSunMisc = pol.allowSunMisc;
      pol.allowSunMisc = true;
    }

    public void close(){
      // Reads the policy again, so if it was replaced in the meantime, the saved values are
      // written to the new one.
      final UserCodeExecutionPolicy pol = UserCodeSecurityManager.INSTANCE.getPolicy();
      pol.allowJMX = originalAllowJMX;
      pol.allowSunMisc = originalAllowSunMisc;
    }
  }
}
