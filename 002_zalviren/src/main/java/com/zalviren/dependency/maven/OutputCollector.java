package com.zalviren.dependency.maven;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.shared.invoker.InvocationOutputHandler;

/** Keeps the lines a Maven run writes to one of its streams. */
public class OutputCollector implements InvocationOutputHandler {
  private final List<String> lines = new ArrayList<>();

  @Override
  public void consumeLine(String line) {
    lines.add(line);
  }

  public List<String> getLines() {
    return lines;
  }

  /** The lines, one to a line. */
  public String getOutput() {
    return String.join(System.lineSeparator(), lines);
  }
}
