/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): keeps the state
 * of persistent components in the files their @State/@Storage name, one XML properties file each.
 */
package com.intellij.host;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.Transient;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Loads and stores component state: fields of primitive, String and enum type, and fields with a converter. */
public class StateStore {
  private final Path dir;

  public StateStore(Path dir) {
    this.dir = dir;
  }

  public Path getDirectory() {
    return dir;
  }

  /** The file a component's state is kept in, or null when it names none. */
  public Path fileOf(PersistentStateComponent<?> component) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null) {
      return null;
    }
    String name = state.storages().length > 0 && !state.storages()[0].value().isEmpty()
        ? state.storages()[0].value() : state.name() + ".xml";
    return dir.resolve(name);
  }

  /** Gives the component its stored state, or tells it there is none. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void load(PersistentStateComponent component) {
    Path file = fileOf(component);
    if (file == null || !Files.exists(file)) {
      component.noStateLoaded();
      component.initializeComponent();
      return;
    }
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.loadFromXML(in);
      Object state = newStateObject(component);
      for (Field f : fields(state.getClass())) {
        String v = p.getProperty(f.getName());
        if (v != null) {
          f.set(state, fromText(f, v));
        }
      }
      component.loadState(state);
    } catch (IOException | ReflectiveOperationException e) {
      System.err.println("[host] cannot load " + file + ": " + e);
    }
    component.initializeComponent();
  }

  /** Writes the component's current state. */
  public void save(PersistentStateComponent<?> component) {
    Path file = fileOf(component);
    Object state = component.getState();
    if (file == null || state == null) {
      return;
    }
    Properties p = new Properties();
    try {
      for (Field f : fields(state.getClass())) {
        Object v = f.get(state);
        if (v != null) {
          p.setProperty(f.getName(), toText(f, v));
        }
      }
      Files.createDirectories(dir);
      try (OutputStream out = Files.newOutputStream(file)) {
        p.storeToXML(out, component.getClass().getName());
      }
    } catch (IOException | ReflectiveOperationException e) {
      System.err.println("[host] cannot save " + file + ": " + e);
    }
  }

  private static Object newStateObject(PersistentStateComponent<?> component) throws ReflectiveOperationException {
    Class<?> type = stateType(component.getClass());
    if (type == null || type.isInstance(component)) {
      return component.getClass().getConstructor().newInstance();
    }
    java.lang.reflect.Constructor<?> k = type.getDeclaredConstructor();
    k.setAccessible(true);
    return k.newInstance();
  }

  private static Class<?> stateType(Class<?> c) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Type t : k.getGenericInterfaces()) {
        if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == PersistentStateComponent.class) {
          Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
          return a instanceof Class ? (Class<?>) a : null;
        }
      }
    }
    return null;
  }

  private static java.util.List<Field> fields(Class<?> c) {
    java.util.List<Field> result = new java.util.ArrayList<>();
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      for (Field f : k.getDeclaredFields()) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Transient.class)) {
          continue;
        }
        if (stored(f)) {
          f.setAccessible(true);
          result.add(f);
        }
      }
    }
    return result;
  }

  private static boolean stored(Field f) {
    Class<?> t = f.getType();
    return converter(f) != null || t.isPrimitive() || t == String.class || t.isEnum() || Number.class.isAssignableFrom(t)
        || t == Boolean.class;
  }

  @SuppressWarnings("rawtypes")
  private static Converter converter(Field f) {
    OptionTag tag = f.getAnnotation(OptionTag.class);
    if (tag == null || tag.converter() == Converter.class) {
      return null;
    }
    try {
      java.lang.reflect.Constructor<? extends Converter> k = tag.converter().getDeclaredConstructor();
      k.setAccessible(true);
      return k.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static String toText(Field f, Object v) {
    Converter<Object> c = converter(f);
    return c != null ? c.toString(v) : v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object fromText(Field f, String v) {
    Converter<Object> c = converter(f);
    Class<?> t = f.getType();
    if (c != null) {
      return c.fromString(v);
    } else if (t == String.class) {
      return v;
    } else if (t.isEnum()) {
      return Enum.valueOf((Class<Enum>) t, v);
    } else if (t == boolean.class || t == Boolean.class) {
      return Boolean.valueOf(v);
    } else if (t == int.class || t == Integer.class) {
      return Integer.valueOf(v);
    } else if (t == long.class || t == Long.class) {
      return Long.valueOf(v);
    } else if (t == double.class || t == Double.class) {
      return Double.valueOf(v);
    } else if (t == float.class || t == Float.class) {
      return Float.valueOf(v);
    }
    return null;
  }
}
