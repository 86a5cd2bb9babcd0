package com.zalviren.fuzztest.shared.proxy;

/**
 * The host's handle on the reverse proxy in the isolation class loader.
 */
public interface ReverseProxyControl {

  /**
   * Sets the factory through which the isolated side calls back into the host.
   */
  void setAbstractFactory(ReverseProxyAbstractFactory abstractFactory);
}
