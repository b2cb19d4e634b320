package com.cyvenor.ads;

/**
 * Allows reading the offerwall bootstrap value from the configuration.
 */
public class OfferwallBootstrap {
	
	// The config key
	private static final String BOOTSTRAP_KEY = "offerwall_bootstrap";
	
	/**
	 * Loads the bootstrap value from the configuration.
	 * @return The bootstrap value.
	 */
	public static String loadBootstrap () {
		// Blocks until the factory has finished its separate initialization.
		return AdSpot.getManager().getConfig().getString(BOOTSTRAP_KEY);
	}
	
}
