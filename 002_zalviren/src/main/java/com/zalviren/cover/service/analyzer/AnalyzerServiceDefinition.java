package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.service.ClientConfig;
import com.zalviren.cover.service.ClientHandle;
import com.zalviren.cover.service.ServiceDefinition;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerClient;
import com.zalviren.cover.service.server.ManagedServiceClient;

import java.nio.file.Path;

/** Results Analysis service. */
public final class AnalyzerServiceDefinition extends ServiceDefinition<AnalyzerService> {
  /** Name of the main class for this service. */
  private static final String mainClassName = Main.class.getCanonicalName();

  /**
   * Create a new instance of this service definition.
   *
   * @param executable The path to the utility jar that contains the service main jar.
   */
  public AnalyzerServiceDefinition(Path executable) {
    // The canonical name of Main is the class launched from the executable jar.
    super(mainClassName, executable);
  }

  @Override
  public final String getServiceName() {
    // Must match Main.getServiceName().
    return "analyzer";
  }

  @Override
  public final ClientHandle<AnalyzerService> createClient(ClientConfig serviceClientInfo) {
    // AnalyzerClient::new builds the client from the channel that the managed client supplies.
    return new ManagedServiceClient<>(serviceClientInfo, AnalyzerClient::new);
  }
}
