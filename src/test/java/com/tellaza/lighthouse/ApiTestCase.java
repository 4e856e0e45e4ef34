package com.tellaza.lighthouse;

import org.junit.After;

/** A test that runs the app against the stub API server, which it stops after each test. */
public abstract class ApiTestCase {

	protected StubApi api;

	@After
	public void stopApi() throws Exception {
		if (api != null) {
			api.stop();
		}
	}
}
