/*
 * Caches the discovery_url system property when the class loads. load() reads it again, and the
 * getter returns null if the property is unset.
 */
package com.welvavia.michi.discovery.config;

public class DiscoveryConfig {
	private static String discoveryUrl;

	static {
		load();
	}

	public DiscoveryConfig() {

	}

	public static void load() {
		discoveryUrl = System.getProperty("discovery_url");
	}

	public static String getDiscoveryUrl() {
		return discoveryUrl;
	}
}
