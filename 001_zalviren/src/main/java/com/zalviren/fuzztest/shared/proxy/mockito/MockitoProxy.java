package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * Mockito as created in the isolation class loader, over the Mockito on the user's class path.
 * {@code IsolationProxyFactory.getMockitoProxy()} hands it out; its members come with the Mockito
 * side of the isolation layer.
 */
public interface MockitoProxy {
}
