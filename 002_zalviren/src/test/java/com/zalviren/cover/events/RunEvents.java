package com.zalviren.cover.events;

import com.zalviren.combiner.progress.ProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/** Records the events of a generation run that reach its listener, in order. */
final class RunEvents implements TestGenerationListener {

  final List<String> seen = new ArrayList<>();

  @Override
  public void onError(String key, String value) {
    seen.add("error " + key + ": " + value);
  }

  @Override
  public void onErrorWithCause(String key, String value, Throwable cause) {
    seen.add("error " + key + ": " + cause.getClass().getSimpleName());
  }

  @Override
  public void onMessage(String key, String value) {
    seen.add("message " + key);
  }

  @Override
  public void onItem(ProgressUpdate update) {
    seen.add("progress " + update.text + " " + update.status);
  }
}
