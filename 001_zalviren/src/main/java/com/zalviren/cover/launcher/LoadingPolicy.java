package com.zalviren.cover.launcher;

/** Where a {@link FilteringClassLoader} looks for a class. */
public enum LoadingPolicy {
  /** Only the parent loader. */
  DELEGATE_ONLY,
  /** The parent loader first, then this loader's URLs. */
  DELEGATE_THEN_LOCAL,
  /** Only this loader's URLs. */
  LOCAL_ONLY
}
