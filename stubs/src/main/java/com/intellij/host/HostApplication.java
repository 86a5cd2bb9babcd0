/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the running
 * application. It creates services on first request, loads and stores persistent state, and runs
 * read/write actions and EDT work.
 */
package com.intellij.host;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.util.Computable;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The application: application-level services and threads. */
public class HostApplication implements Application {
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
  private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "host pooled thread");
    t.setDaemon(true);
    return t;
  });
  private final List<Future<?>> pooled = new CopyOnWriteArrayList<>();
  private final StateStore store;
  private volatile boolean disposed;

  public HostApplication() {
    this(Paths.get(System.getProperty("host.config.path",
        Paths.get(System.getProperty("user.home"), ".zalviren-host", "config").toString())));
  }

  public HostApplication(Path configDir) {
    this.store = new StateStore(configDir);
  }

  /** Registers the class that implements a service interface (plugin.xml serviceImplementation). */
  public void registerService(Class<?> serviceInterface, Class<?> implementation) {
    implementations.put(serviceInterface, implementation);
  }

  public StateStore getStateStore() {
    return store;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    Object s = services.get(serviceClass);
    if (s == null) {
      synchronized (services) {
        s = services.get(serviceClass);
        if (s == null) {
          s = create(implementations.getOrDefault(serviceClass, serviceClass), null);
          services.put(serviceClass, s);
        }
      }
    }
    return (T) s;
  }

  /** Creates a service: by its no-argument constructor or one taking the given owner; loads its state. */
  Object create(Class<?> c, Object owner) {
    try {
      Object o = null;
      if (owner != null) {
        for (java.lang.reflect.Constructor<?> k : c.getDeclaredConstructors()) {
          if (k.getParameterCount() == 1 && k.getParameterTypes()[0].isInstance(owner)) {
            k.setAccessible(true);
            o = k.newInstance(owner);
          }
        }
      }
      if (o == null) {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        o = k.newInstance();
      }
      if (o instanceof PersistentStateComponent) {
        store.load((PersistentStateComponent<?>) o);
      }
      return o;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create service " + c.getName(), e);
    }
  }

  /** Stores the state of every persistent service created so far. */
  public void saveSettings() {
    for (Object s : services.values()) {
      if (s instanceof PersistentStateComponent) {
        store.save((PersistentStateComponent<?>) s);
      }
    }
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  /** Stores the settings, disposes the services that hold resources, ends the pooled threads. */
  public void dispose() {
    saveSettings();
    for (Object s : services.values()) {
      if (s instanceof com.intellij.openapi.Disposable) {
        try {
          ((com.intellij.openapi.Disposable) s).dispose();
        } catch (RuntimeException e) {
          System.err.println("[host] dispose of " + s.getClass().getName() + " failed: " + e);
        }
      }
    }
    disposed = true;
    pool.shutdownNow();
  }

  @Override
  public void runReadAction(Runnable action) {
    lock.readLock().lock();
    try {
      action.run();
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public <T> T runReadAction(Computable<T> computation) {
    lock.readLock().lock();
    try {
      return computation.compute();
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void runWriteAction(Runnable action) {
    lock.writeLock().lock();
    try {
      action.run();
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public <T> T runWriteAction(Computable<T> computation) {
    lock.writeLock().lock();
    try {
      return computation.compute();
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  /** Runs it on the event thread; what it throws goes to the error pool, as the IDE's event queue logs it. */
  public void invokeLater(Runnable runnable) {
    EventQueue.invokeLater(() -> {
      try {
        runnable.run();
      } catch (RuntimeException | LinkageError e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(HostApplication.class).error(e.toString(), e);
      }
    });
  }

  @Override
  public void invokeAndWait(Runnable runnable) {
    if (EventQueue.isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(runnable);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw new IllegalStateException(t);
    }
  }

  @Override
  public Future<?> executeOnPooledThread(Runnable action) {
    Future<?> f = pool.submit(action);
    pooled.add(f);
    return f;
  }

  @Override
  public <T> Future<T> executeOnPooledThread(Callable<T> action) {
    Future<T> f = pool.submit(action);
    pooled.add(f);
    return f;
  }

  /** Waits until the work started on pooled threads has ended, with the work it started in turn. */
  public void awaitPooledThreads() {
    for (Future<?> f : pooled) {
      try {
        f.get();
      } catch (Exception e) {
        // the task reports its own failure
      }
      pooled.remove(f);
    }
  }

  @Override
  public boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

  @Override
  public boolean isUnitTestMode() {
    return false;
  }

  @Override
  public boolean isHeadlessEnvironment() {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  @Override
  public boolean isReadAccessAllowed() {
    return true;
  }
}
