package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;

/**
 * Property factory over an {@link ApplicationConfig}; properties follow every change of its layers.
 */
public class DynamicPropertyFactory extends DefaultPropertyFactory {
	private final ApplicationConfig config;

	public DynamicPropertyFactory(ApplicationConfig config) {
		super(config);
		// Kept with its own type, so getConfig returns ApplicationConfig without a cast.
		this.config = config;
	}
	@Override
	public ApplicationConfig getConfig() {
		return config;
	}
	public static DynamicPropertyFactory from(ApplicationConfig config) {
		return new DynamicPropertyFactory(config);
	}
}
