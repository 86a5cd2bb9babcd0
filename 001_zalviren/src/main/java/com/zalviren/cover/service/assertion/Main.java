package com.zalviren.cover.service.assertion;

import com.zalviren.assertion.generator.a.a;
import com.zalviren.cover.b.h.d;

import java.io.IOException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;

public class Main extends com.zalviren.cover.service.a.a.b {

  private static final Logger LOGGER =
      com.zalviren.cover.logging.b.a(com.zalviren.cover.service.assertion.a.b.class);

  @Override
  protected final String a() {
    // Fixed name this service reports.
    return "assertion-suggestion";
  }

  public static void main(String[] args) {
    a.a(LOGGER, "Starting server with args:", args);
    com.zalviren.cover.logging.b.c();
    d.b();
    d.a();
    // The process exit status is the value a returns for these arguments and default settings;
    // System.exit also ends the JVM regardless of other running threads.
    System.exit(new Main().a(args, new com.zalviren.cover.service.a.a.d()));
  }

  @Override
  protected final com.zalviren.cover.service.a.a.c a(com.zalviren.cover.service.a.a.d settings,
      com.zalviren.cover.service.a.b.a_2 options)
      throws IOException, CertificateException {
    return new com.zalviren.cover.service.assertion.a.b(settings.getServiceLifespan());
  }
}
