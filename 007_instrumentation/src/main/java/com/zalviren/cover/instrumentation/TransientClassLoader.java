package com.zalviren.cover.instrumentation;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.support.ClassPath;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.List;

import org.slf4j.Logger;

/** ClassLoader for repeated dynamic loading and unloading of classes. */
public class TransientClassLoader extends UserCodeClassLoader {

  private static final Logger logger = LogSupport.getLogger(TransientClassLoader.class);

  /**
   * The String and ClassPath overloads turn the classpath into a URL list, failing with
   * MalformedURLException on an entry that is no valid URL. Without a parent, the system
   * class loader is used.
   */
  public static TransientClassLoader create(String classpath)
      throws MalformedURLException {
    final ClassPath cp = ClassPath.parse(classpath);
    return create(cp);
  }

  public static TransientClassLoader create(ClassPath classpath)
      throws MalformedURLException {
    return create(classpath.toUrls());
  }

  public static TransientClassLoader create(List<URL> urls) {
    return new TransientClassLoader(urls.toArray(new URL[0]));
  }

  public static TransientClassLoader create(String classpath, ClassLoader classLoader)
      throws MalformedURLException {
    final ClassPath cp = ClassPath.parse(classpath);
    return create(cp, classLoader);
  }

  public static TransientClassLoader create(ClassPath classpath, ClassLoader classLoader)
      throws MalformedURLException {
    return create(classpath.toUrls(), classLoader);
  }

  public static TransientClassLoader create(List<URL> urls, ClassLoader classLoader) {
    return new TransientClassLoader(urls.toArray(new URL[0]), classLoader);
  }

  /**
   * Creates a class loader with no URLs of its own that delegates to the given parent.
   *
   * @param parent The parent for the class loader.
   */
  public TransientClassLoader(ClassLoader parent) {
    super(new URL[0], parent);

    // Assertions are enabled by default for classes this loader defines from now on.
    this.setDefaultAssertionStatus(true);
  }

  /**
   * Constructs a {@code TransientClassLoader} instance with the given class file locations.
   *
   * @param urls URLs where to find missing classes.
   * @param parent The parent for the class loader.
   */
  public TransientClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);

    this.setDefaultAssertionStatus(true);
  }

  /**
   * Constructs a {@code TransientClassLoader} with the system class loader as parent.
   *
   * @param urls URLs where to find missing classes.
   */
  public TransientClassLoader(URL[] urls) {
    super(urls, ClassLoader.getSystemClassLoader());

    this.setDefaultAssertionStatus(true);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  /**
   * Converts the passed byte array to a Class and loads it into memory.
   *
   * @param className the class name
   * @param classBytes the class byte array containing the class byte code
   * @param propagateErrors The preference to propagate errors or return null.
   */
  public Class<?> addInterceptingClass(
      String className, byte[] classBytes, boolean propagateErrors) {
    // Example: "a.b.C" is looked up as "a/b/C.class". The lookup uses normal resource delegation,
    // so a parent's copy may be found.
    URL resource = getResource(className.replace('.', '/').concat(".class"));

    // Without a resource, the class is defined with no code source.
    CodeSource codeSource = null;
    if (resource != null) {
      codeSource = new CodeSource(resource, (CodeSigner[]) null);
    }

    Class<?> result = null;

    try {
      result = super.defineClass(className, classBytes, 0, classBytes.length, codeSource);
    } catch (LinkageError err) {
      if (propagateErrors) {
        throw err;
      }
      try {
        result = loadClass(className, true);
      } catch (ClassNotFoundException
          | TypeNotPresentException
          | ExceptionInInitializerError ignoredException) {
        // Returns null when the class cannot be found or its initialiser fails. Other errors from
        // loadClass still propagate.
        return null;
      }
    }

    return result;
  }
}
