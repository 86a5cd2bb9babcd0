package com.zalviren.index;

import com.zalviren.cover.cache.IndexManager;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.commons.timing.SimpleStopwatch;
import com.zalviren.cover.commons.timing.TimeSeriesBuilder;
import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.testability.UnknownMessage;
import com.zalviren.index.lookup.IndexEntry;
import com.zalviren.matching.MemberMatcher;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LineNumberNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The member matcher of a project's class index: it finds the methods of the indexed classes and
 * their line numbers from their class files, and times each look-up for the run's report (the
 * "TUCI" series, reported under the timed-method group).
 */
public final class ReportingMemberMatcher implements MemberMatcher {

  private final IndexManager index;
  private final Future<Path> update;
  private final Map<String, Optional<ClassNode>> classes = new ConcurrentHashMap<>();
  private final TimeSeriesBuilder timings = new TimeSeriesBuilder("TUCI");

  ReportingMemberMatcher(final IndexManager index, final Future<Path> update) {
    this.index = index;
    this.update = update;
  }

  /**
   * The testability the index knows of a method: a method of a class the index does not hold, or
   * that its class does not declare, is unknown; of the others it has no opinion.
   */
  @Override
  public Optional<TestabilityMessage> matchTestability(final Member method) {
    return timed("matchTestability", () -> testability(method));
  }

  /** The same testability, as the analyzer service asks for it. */
  @Override
  public Optional<TestabilityMessage> getTestability(final Member method) {
    return timed("getTestability", () -> testability(method));
  }

  /** The source lines of a method, in the order of its code; none when the index lacks it. */
  @Override
  public List<Integer> getLineNumbers(final Member method) {
    return timed("score", () -> {
      final List<Integer> lines = new ArrayList<>();
      findMethod(method).ifPresent(node -> {
        for (final AbstractInsnNode instruction : node.instructions) {
          if (instruction instanceof LineNumberNode
              && !lines.contains(((LineNumberNode) instruction).line)) {
            lines.add(((LineNumberNode) instruction).line);
          }
        }
      });
      return lines;
    });
  }

  /** The methods a class declares, constructors included; none when the index lacks it. */
  @Override
  public Set<Member> findMembers(final String className) {
    return timed("findMembers", () -> {
      final Set<Member> members = new LinkedHashSet<>();
      classNode(className).ifPresent(node -> node.methods
          .forEach(m -> members.add(Member.of(className, m.name, m.desc))));
      return members;
    });
  }

  /** The time spent in each kind of look-up so far. */
  public Timing getReport() {
    synchronized (timings) {
      return new TimingReader(timings);
    }
  }

  private <T> T timed(final String name, final Supplier<T> lookup) {
    final SegmentScope segment;
    final SegmentScope total;
    synchronized (timings) {
      segment = new SegmentScope(timings.getOrCreateSegment(name, () -> new SimpleStopwatch(name)));
      total = new SegmentScope(timings.getTotalStopwatch());
    }
    try {
      return lookup.get();
    } finally {
      synchronized (timings) {
        total.close();
        segment.close();
      }
    }
  }

  private Optional<TestabilityMessage> testability(final Member method) {
    return findMethod(method).isPresent()
        ? Optional.empty()
        : Optional.of(new UnknownMessage());
  }

  private Optional<MethodNode> findMethod(final Member method) {
    return classNode(method.getClassName()).flatMap(node -> node.methods.stream()
        .filter(m -> m.name.equals(method.getMethodName()) && m.desc.equals(method.getDescriptor()))
        .findFirst());
  }

  private Optional<ClassNode> classNode(final String className) {
    return classes.computeIfAbsent(className, this::readClass);
  }

  /** Reads the class file from the class path entry the index names for the class. */
  private Optional<ClassNode> readClass(final String className) {
    awaitIndex();
    final Path location = index.lookupClass(className, null).map((IndexEntry e) -> e.location)
        .orElse(null);
    if (location == null) {
      return Optional.empty();
    }
    final String file = className.replace('.', '/') + ".class";
    try {
      final byte[] bytes;
      if (Files.isDirectory(location)) {
        bytes = Files.readAllBytes(location.resolve(file));
      } else {
        try (ZipFile jar = new ZipFile(location.toFile())) {
          final ZipEntry entry = jar.getEntry(file);
          try (InputStream in = jar.getInputStream(entry)) {
            bytes = in.readAllBytes();
          }
        }
      }
      final ClassNode node = new ClassNode();
      new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
      return Optional.of(node);
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void awaitIndex() {
    try {
      update.get();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CancellationException("Interrupted while waiting for the index");
    } catch (final ExecutionException e) {
      throw new IllegalStateException(e.getCause());
    }
  }
}
