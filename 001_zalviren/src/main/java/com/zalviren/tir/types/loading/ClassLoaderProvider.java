package com.zalviren.tir.types.loading;

import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.signature.SignatureReader;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.signature.TypeSignatureVisitor;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Gives the types of the TIR access to the classes of the code under test: it loads them by name
 * with their class loader and makes their runtime types, type terms and executables.
 */
public class ClassLoaderProvider {

  private final ClassLoader classLoader;

  public ClassLoaderProvider(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /** Returns the class loader that loads the classes of the code under test. */
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Loads a class by name: a primitive name, a binary name (dotted or slashed) or an array
   * descriptor.
   *
   * @throws ClassNotFoundException (undeclared) if the loader has no such class
   */
  private Class<?> load(String className) {
    return ReflectionUtils2.loadClassByName(className, classLoader);
  }

  /**
   * Loads the named class (a primitive name, a binary name, dotted or slashed, or an array
   * descriptor) without initializing it.
   */
  public Class<?> loadClass(String className) {
    return load(className);
  }

  /**
   * The runtime type that a JVM type signature or descriptor names, e.g.
   * <code>Ljava/util/List&lt;Ljava/lang/String;&gt;;</code>.
   */
  public Bound findBound(String typeSignature) {
    TypeSignatureVisitor visitor = new TypeSignatureVisitor(this);
    new SignatureReader("LWrapper<" + typeSignature + ">;").accept(visitor);
    return Objects.requireNonNull(visitor.getResult(), typeSignature);
  }

  /** Mockito as the isolation layer makes it over the code under test's class path, if there. */
  public Optional<MockitoProxy> getMockitoProxy() {
    return IsolationProxyFactory.getInstance(classLoader).getMockitoProxy();
  }

  /** The runtime type of the named class, without type arguments. */
  public Bound resolveClass(String className) {
    return Bound.of(load(className));
  }

  /**
   * The type term of the named class with the given type arguments; with none (null or empty) a
   * generic class is taken raw.
   */
  public TypeDescriptor2 resolveClass(String className, @Nullable List<Bound> typeArguments) {
    return forName(className, typeArguments == null ? List.of() : typeArguments).toTypeTerm();
  }

  /** The type term of the named type (a class, a primitive or an array), raw if generic. */
  public TypeDescriptor2 resolveType(String typeName) {
    return resolveClass(typeName, null);
  }

  /** The type term of the named element type of an array. */
  public TypeDescriptor2 resolveComponentType(String typeName) {
    return resolveType(typeName);
  }

  /** The term of an array of componentType. */
  public static TypeDescriptor2 arrayTypeOf(TypeDescriptor2 componentType) {
    return new ArrayTypeTerm(componentType);
  }

  /** The runtime type of the named class, without type arguments. */
  public Bound forName(String className) {
    return resolveClass(className);
  }

  /** The runtime type of the named class given the type arguments (none: taken raw). */
  public Bound forName(String className, List<Bound> typeArguments) {
    Class<?> cls = load(className);
    return typeArguments.isEmpty() ? Bound.of(cls)
        : Bound.of(cls, typeArguments.toArray(new Bound[0]));
  }

  /**
   * The runtime type of a nested class of owner, named by its binary name, given its type
   * arguments; owner carries the arguments of the enclosing class.
   */
  public Bound forNestedName(String className, Bound owner, List<Bound> typeArguments) {
    return Bound.of(load(className), owner, typeArguments.toArray(new Bound[0]));
  }

  /**
   * The call of a method of owner (declared there or inherited), chosen by name and JVM
   * descriptor, with the given bounds of the method's own type parameters.
   *
   * @throws IllegalArgumentException if owner's class has no such method
   */
  public Environment resolveMethod(Bound owner, String name, String descriptor,
      List<Bound> typeArguments) {
    for (Class<?> cls : hierarchy(owner.getRawClass())) {
      for (Method method : cls.getDeclaredMethods()) {
        if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
          return Environment.create(owner, method, typeArguments.toArray(new Bound[0]));
        }
      }
    }
    throw new IllegalArgumentException(
        "No method " + name + descriptor + " in " + owner.getRawClass().getName());
  }

  /**
   * The call of a constructor of owner's class, chosen by JVM descriptor, with the given bounds of
   * the constructor's own type parameters.
   *
   * @throws IllegalArgumentException if the class has no such constructor
   */
  public Environment resolveConstructor(Bound owner, String descriptor,
      List<Bound> typeArguments) {
    for (Constructor<?> constructor : owner.getRawClass().getDeclaredConstructors()) {
      if (Type.getConstructorDescriptor(constructor).equals(descriptor)) {
        return Environment.create(owner, constructor, typeArguments.toArray(new Bound[0]));
      }
    }
    throw new IllegalArgumentException(
        "No constructor " + descriptor + " in " + owner.getRawClass().getName());
  }

  /** The class, its superclasses and all their interfaces, nearest first. */
  private static Set<Class<?>> hierarchy(Class<?> cls) {
    Set<Class<?>> classes = new LinkedHashSet<>();
    Deque<Class<?>> queue = new ArrayDeque<>();
    queue.add(cls);
    while (!queue.isEmpty()) {
      Class<?> next = queue.poll();
      if (classes.add(next)) {
        if (next.getSuperclass() != null) {
          queue.add(next.getSuperclass());
        }
        queue.addAll(Arrays.asList(next.getInterfaces()));
      }
    }
    if (cls.isInterface()) {
      classes.add(Object.class);
    }
    return classes;
  }
}
