package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.service.DebugSupport;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerClient;

import io.grpc.ManagedChannel;

/** Constructs instances of the asynchronous client stubs that can be used to call the server. */
public final class AnalyzerServiceFactory extends DebugSupport<AnalyzerService> {

  /** Refers to the server's main class when this factory is loaded. */
  static {
    // The result is discarded; only the reference to Main matters.
    Main.class.getCanonicalName();
  }

  /**
   * Constructs the asynchronous client to use for calls to Analyzer.
   *
   * @param channel the channel to use and the argument to the stub constructor.
   * @return the newly constructed analyzer client.
   */
  private static AnalyzerService createStub(ManagedChannel channel) {
    // Each call builds a new client over the given channel. The channel is not closed here.
    return new AnalyzerClient(channel);
  }
}
