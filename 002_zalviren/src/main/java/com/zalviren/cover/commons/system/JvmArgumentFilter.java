package com.zalviren.cover.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Returns a filtered list of the input arguments to the current JVM.
 * By default the list is filtered using a set of prefixes that are
 * allowed.
 * Some values are always excluded - and these take precedence
 * over those that are allowed.
 */
public final class JvmArgumentFilter implements Supplier<List<String>> {

  /**
   * "-D" admits every system property, and excludedPrefixes narrows that.
   */
  private static List<String> allowedPrefixes =
      Arrays.asList("-Xmx", "-Xmn", "-Xms", "-Xss", "-D", "-Djdk.attach.allowAttachSelf");

  /**
   * Checked only after an argument is allowed, and an exclusion always wins. For example,
   * "-Dlogback.configurationFile=x" is dropped, "-Dfoo=1" is kept, and "-agentlib:x" is never
   * allowed. Plain startsWith means "-Djava.net.preferIPv" covers both the IPv4 and IPv6
   * properties.
   */
  private static List<String> excludedPrefixes =
      Arrays.asList(
          "-Dcom.diffblue.",
          "-Dcover.jar.path=",
          "-Dcover.main.class=",
          "-Djava.net.preferIPv",
          "-Dlogback.",
          "-Didea.",
          "-Djb.vmOptionsFile=",
          "-Djava.system.class.loader=",
          "-Djava.library.path=");
  private final RuntimeMXBean runtimeBean;

  private JvmArgumentFilter(RuntimeMXBean runtimeBean) {
    this.runtimeBean = runtimeBean;
  }

  public JvmArgumentFilter() {
    this(ManagementFactory.getRuntimeMXBean());
  }

  private boolean isAllowed(String inArg) {
    boolean allowed = allowedPrefixes.stream().anyMatch(inArg::startsWith);
    if (!allowed) {
      return false;
    }
    boolean notExcluded = excludedPrefixes.stream().noneMatch(inArg::startsWith);
    return notExcluded;
  }

  /**
   * Returns a filtered list of input arguments to the current JVM.
   * Only those that match a list of allowed arguments are
   * returned.
   */
  @Override
  public final List<String> get() {
    List<String> inputArguments = runtimeBean.getInputArguments();
    // Keeps the JVM's original argument order.
    return inputArguments.stream()
                         .filter(this::isAllowed)
                         .collect(Collectors.toList());
  }
}
