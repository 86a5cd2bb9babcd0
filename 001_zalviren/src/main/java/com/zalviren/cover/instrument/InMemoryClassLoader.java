/*
 * Defines classes from bytes held in memory and keeps those bytes so getResourceAsStream can
 * return them. For any other name it defers to the inherited lookup.
 */
package com.zalviren.cover.instrument;

import com.zalviren.cover.commons.classloading.Classpath;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class loader that can define classes from bytes held in memory and serves
 * those bytes back as resources (see `getResourceAsStream`).
 * It extends `CodeUnderTestClassLoader` so all that machinery is used
 */
public final class InMemoryClassLoader extends CodeUnderTestClassLoader {

  /**
   * Keyed by resource path such as com/example/Foo.class; filled only after a successful
   * defineClass, so failed definitions are never served.
   */
  private final Map<String, byte[]> definedClassBytes = new LinkedHashMap<>();

  public static InMemoryClassLoader createFromClasspath(Classpath classpath) {
    return createFromUrls(classpath.toUrls());
  }

  public static InMemoryClassLoader createFromUrls(URL... urls) {
    return new InMemoryClassLoader(urls);
  }

  public static InMemoryClassLoader createWithParent(
    ClassLoader parent,
    URL... urls) {
    return new InMemoryClassLoader(urls, parent);
  }

  private InMemoryClassLoader(URL[] unResolvedDependencies) {
    // The parent is the system class loader here; asserts are enabled by default for classes this
    // loader defines afterwards.
    super(unResolvedDependencies, ClassLoader.getSystemClassLoader());
    this.setDefaultAssertionStatus(true);
  }

  private InMemoryClassLoader(URL[] unResolvedDependencies, ClassLoader parent) {
    super(unResolvedDependencies, parent);
    this.setDefaultAssertionStatus(true);
  }

  @Override
  public final void addURL(URL url) {
    super.addURL(url);
  }

  public final Class<?> defineClassFromBytes(
    String className,
    byte[] bytes,
    boolean debug) {
    // For example com.example.Foo becomes com/example/Foo.class, the form used both for the
    // resource lookup and as the cache key.
    String classNameForUrlWithDotClass = className.replace('.', '/').concat(".class");
    URL url = this.getResource(classNameForUrlWithDotClass);
    CodeSource codeSource = null;
    // If the class also exists on a URL, that location becomes the code source; otherwise the
    // class gets a null code source.
    if (url != null) {
      codeSource = new CodeSource(
        url,
        (CodeSigner[]) null
      );
    }
    try {
      // Defining the same name twice in this loader throws LinkageError, and the cache is then
      // left unchanged.
      Class<?> definedClass = super.defineClass(className, bytes, 0, bytes.length, codeSource);
      this.definedClassBytes.put(classNameForUrlWithDotClass, bytes);
      return definedClass;
    } catch (LinkageError e) {
      throw e;
    }
  }

  @Override
  public final InputStream getResourceAsStream(String classNamePlusExtension) {
    // Callers must pass the same slash-separated path, without a leading slash, to hit the cache.
    if (this.definedClassBytes.containsKey(classNamePlusExtension)) {
      return new ByteArrayInputStream(this.definedClassBytes.get(classNamePlusExtension));
    }
    return super.getResourceAsStream(classNamePlusExtension);
  }
}
