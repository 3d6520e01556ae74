package com.melsavik.probe;

import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.testing.AccountServerStandIn;
import com.melsavik.testing.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellProbeTest {
	@Test
	public void probe() throws Exception {
		AccountServerStandIn server = new AccountServerStandIn();
		server.answer("POST", "/users/login", 401, "{\"code\":1,\"message\":\"bad\"}");
		long t = System.currentTimeMillis();
		try {
			new SynchronizationManager().getService(TestSupport.app(), "a@b.c", "pw").loginUser(com.melsavik.domain.LoginAndLicenseManager.getInstance().getSynchronizationDevice(), "statistics");
		} catch (Throwable e) {
			System.out.println("PROBE EX " + e + " kind " + ((e instanceof retrofit.RetrofitError) ? ((retrofit.RetrofitError) e).getKind() : ""));
			if (e.getCause() != null) e.getCause().printStackTrace(System.out);
		}
		System.out.println("PROBE took " + (System.currentTimeMillis() - t) + " requests " + server.requests.size());
		server.close();
	}
}
