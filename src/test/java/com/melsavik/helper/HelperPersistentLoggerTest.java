/*
 * Checks the persistent logger the app starts with: that it is enabled, that its path is logs.txt
 * in the app's files folder, and which lines it writes. Every line it writes is read back through
 * Robolectric's ShadowLog under the tag PersistentLoggerCore, in order.
 */
package com.melsavik.helper;

import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.model.ColumnValue;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's persistent logger — started with the app (enabled, logs.txt in the files
 * folder), it writes the lines the sync logs while enabled and none when disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperPersistentLoggerTest {

	private static List<String> logged() {
		List<String> lines = new ArrayList<>();
		// Returns the messages logged under that tag since the test began, oldest first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PersistentLoggerCore")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void appLoggerWritesWhileEnabled() {
		// Touching the app starts it, and with it the logger.
		TestSupport.app();
		assertTrue(PersistentLogger.isEnabled());
		assertEquals(new File(TestSupport.app().getFilesDir(), "logs.txt").getAbsolutePath(), PersistentLogger.getPath());

		ColumnValue value = new ColumnValue();
		value.setTextValue("7");
		value.setNumericValue(7.0);
		// The logged value appears after the prefix as its text, its number and a third field that
		// is unset here, in brackets: "LOCAL [7, 7.0, null]".
		PersistentLogger.logColumnValue("LOCAL", value);
		PersistentLogger.log("SYNC", null);
		// A null message writes nothing, so only two lines are expected.
		PersistentLogger.log(null);
		assertEquals(List.of("LOCAL [7, 7.0, null]", "SYNC null"), logged());

		PersistentLogger.setEnabled(false);
		PersistentLogger.log("hidden");
		// While disabled, the count stays at two.
		assertEquals(2, logged().size());
		// The logger's enabled flag is static, so it is switched back on for later tests.
		PersistentLogger.setEnabled(true);
	}
}
