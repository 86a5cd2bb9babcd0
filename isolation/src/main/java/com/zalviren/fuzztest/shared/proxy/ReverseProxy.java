package com.zalviren.fuzztest.shared.proxy;

/**
 * The isolation jar's end of the reverse proxy: the host hands it the factory through which code
 * in the isolation class loader calls back into the host (IsolationProxyFactory.configureInstance).
 * One factory serves the whole isolation class loader.
 */
public final class ReverseProxy implements ReverseProxyControl {

  private static volatile ReverseProxyAbstractFactory abstractFactory;

  @Override
  public void setAbstractFactory(ReverseProxyAbstractFactory abstractFactory) {
    ReverseProxy.abstractFactory = abstractFactory;
  }

  /**
   * @return the host's factory, null until the host has set one
   */
  public static ReverseProxyAbstractFactory getAbstractFactory() {
    return abstractFactory;
  }
}
