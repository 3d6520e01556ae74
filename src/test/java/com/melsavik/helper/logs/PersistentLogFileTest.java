package com.melsavik.helper.logs;

import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * The logger the app starts with writes each line to the log file in its files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentLogFileTest {

	@Test
	public void recalculatedMarksAreLoggedToTheFile() throws Exception {
		// The sample group's calculated columns are worked out as the splash creates it.
		Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));

		File file = new File(TestSupport.app().getFilesDir(), "logs.txt");
		String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains(System.lineSeparator() + "LOG_CALC     After => ("));
	}
}
