/*
 * Tests ZipManager with real files in a temporary folder. zip is checked by reading the archive's
 * entry names back with ZipInputStream, and unzip by the files it leaves on disk. Archives with
 * harmful entry names are built by hand with ZipOutputStream.
 */
package com.melsavik.helper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ZipManager — zip stores files flat by name; unzip extracts and refuses entries that would
 * land outside the destination (path traversal), stopping there.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest {

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 content to a path under the temp root and creates any missing parent folders
	 * first. This lets two source files with the same name live in different folders.
	 */
	private File file(String path, String content) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The arguments alternate name and content, so the count must be even. Entry names are written
	 * exactly as given, including "../", and a second call overwrites the same crafted.zip.
	 */
	private File zipOf(String... namesAndContents) throws Exception {
		File zip = new File(tmp.getRoot(), "crafted.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * Reads the whole file as UTF-8 so its content can be compared with the text that was written.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zipStoresFilesFlatAndUnzipRestoresThem() throws Exception {
		File a = file("one/a.txt", "alpha");
		File b = file("two/b.db", "beta");
		File zip = new File(tmp.getRoot(), "out.zip");
		// The source files sit in the folders one and two, but the entries keep only their file
		// names, in the order the paths were given.
		ZipManager.zip(new String[]{a.getAbsolutePath(), b.getAbsolutePath()}, zip.getAbsolutePath());

		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		assertEquals(List.of("a.txt", "b.db"), names);

		File target = new File(tmp.getRoot(), "target");
		// The destination is passed with a trailing separator, and the target folder does not
		// exist yet, so unzip has to create it.
		ZipManager.unzip(zip.getAbsolutePath(), target.getAbsolutePath() + File.separator);
		assertEquals("alpha", read(new File(target, "a.txt")));
		assertEquals("beta", read(new File(target, "b.db")));

		// Two files of one name cannot go in one zip.
		File a2 = file("three/a.txt", "again");
		try {
			// Both paths flatten to the entry name a.txt, and ZipOutputStream rejects a duplicate
			// entry name with a ZipException.
			ZipManager.zip(new String[]{a.getAbsolutePath(), a2.getAbsolutePath()}, zip.getAbsolutePath());
			fail("duplicate names");
		} catch (ZipException expected) {
		}
	}

	@Test
	public void unzipRefusesEntriesOutsideTheDestination() throws Exception {
		File target = new File(tmp.getRoot(), "inside");
		// The entries are, in order, a normal file, one that climbs to the parent of the
		// destination, and another normal file after it.
		File zip = zipOf("ok.txt", "fine", "../escaped.txt", "evil", "after.txt", "late");

		ZipManager.unzip(zip.getAbsolutePath(), target.getAbsolutePath() + File.separator);

		assertEquals("fine", read(new File(target, "ok.txt")));
		// "../escaped.txt" would resolve to the temp root, one level above the destination, so its
		// absence shows the entry was refused.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
		// Extraction stops at the refused entry.
		assertFalse(new File(target, "after.txt").exists());

		// A sibling folder sharing the destination's name prefix is outside too.
		new File(tmp.getRoot(), "inside-other").mkdirs();
		// As plain strings, "inside-other" begins with "inside", so this checks that the refusal
		// compares whole folder names and not only a text prefix.
		File sibling = zipOf("../inside-other/x.txt", "evil");
		ZipManager.unzip(sibling.getAbsolutePath(), target.getAbsolutePath() + File.separator);
		assertFalse(new File(tmp.getRoot(), "inside-other/x.txt").exists());

		// A broken archive is only logged.
		File broken = file("broken.zip", "not a zip");
		// The call must not throw on content that is not a zip, and files extracted earlier in the
		// destination stay in place.
		ZipManager.unzip(broken.getAbsolutePath(), target.getAbsolutePath() + File.separator);
		assertTrue(new File(target, "ok.txt").exists());
	}
}
