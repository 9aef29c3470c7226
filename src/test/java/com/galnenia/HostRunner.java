package com.galnenia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with org.apache.http.* loaded from httpclient, as a device's Apache HTTP
 * library gives it, instead of the few classes of it that Android's jar holds.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// These classes are left to the parent class loader, so they are neither instrumented nor
		// shadowed.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
			.doNotAcquirePackage("org.apache.http.").build();
	}
}
