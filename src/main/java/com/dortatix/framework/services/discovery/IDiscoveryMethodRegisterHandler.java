package com.dortatix.framework.services.discovery;

/**
 * Takes each discovery method into the registry as it initializes.
 */
public interface IDiscoveryMethodRegisterHandler {
	void registerDiscoveryMethod(String discoveryMethodName, DiscoveryMethod discoveryMethod);
}
