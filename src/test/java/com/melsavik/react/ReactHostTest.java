/*
 * Checks that the application, cast to ReactApplication, returns a MainApplicationReactNativeHost,
 * returns the same instance on a second call, and that the host yields a React instance manager.
 */
package com.melsavik.react;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Application hands out the app's one React Native host.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostTest {

	@Test
	public void theApplicationHandsOutItsReactHost() {
		ReactNativeHost host = ((ReactApplication) TestSupport.app()).getReactNativeHost();

		assertTrue(host instanceof MainApplicationReactNativeHost);
		assertSame(host, ((ReactApplication) TestSupport.app()).getReactNativeHost());
		assertNotNull(host.getReactInstanceManager());
	}
}
