package com.melsavik.testing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsavik.additio.MainActivity;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.User;
import com.melsavik.server.AppServer;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.synchronization.SynchronizationManager;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's server replacement (AppServer) for a test: started on a free local port and set as the
 * app's custom host (BaseURLManager), with TestSupport's teacher signed up as a device signs up.
 */
public final class ServerSupport {

	public static final String PASSWORD = "secret-password";

	private ServerSupport() {
	}

	/** Starts the replacement and points the app at it. */
	public static AppServer start() throws IOException {
		AppServer server = AppServer.start(0);
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getPort());
		return server;
	}

	/** TestSupport's teacher, signed up with the app's own sign-up call. */
	public static User signUpTeacher() {
		return new SynchronizationManager().getService(TestSupport.app(), TestSupport.EMAIL, PASSWORD).signupUser(
				LoginAndLicenseManager.getInstance().getSynchronizationSignupUser("Ada", "Teacher", TestSupport.EMAIL, PASSWORD, null));
	}

	/**
	 * The main screen of a teacher logged in with the given plan, opened while the device is
	 * offline (so the start-up licence check, which the replacement refuses, is not made), then
	 * back online: the state just behind the licence check.
	 */
	public static MainActivity mainBehindLicenceCheck(int plan) {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		return mainOpenedOffline();
	}

	/** The main screen opened while the device is offline (no start-up licence check), then back online. */
	public static MainActivity mainOpenedOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = TestSupport.start(MainActivity.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return main;
	}
}
