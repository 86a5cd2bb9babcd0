package com.zalviren.cover.agent.readwrite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** User code for {@link ReadWriteRecordingTest}: a copy is loaded through the transformer pipeline. */
public class Account {
  int balance;
  final int[] history = new int[4];
  final List<String> owners = new ArrayList<>();

  public void deposit(int amount) {
    balance += amount;
    history[1] = amount;
  }

  public int total() {
    return balance + history[1];
  }

  public void addOwner(String name) {
    owners.add(name);
  }

  public boolean hasOwner(String name) {
    return owners.contains(name);
  }

  public void removeFirstOwner() {
    Iterator<String> it = owners.iterator();
    it.next();
    it.remove();
  }

  public boolean isAdmin(String name) {
    return "admin".equals(name);
  }

  public String describe() {
    String inside = "inside";
    return org.sample.Labels.label().concat(inside);
  }

  public boolean isCode(String text) {
    return text.matches("[0-9]+");
  }

  public int readInto(Readable source, java.nio.CharBuffer target) throws java.io.IOException {
    return source.read(target);
  }
}
