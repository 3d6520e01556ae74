/*
 * Stores three diary notes for a sample group on different days and opens the preview dialog with
 * option 0. It then reads both the HTML file the WebView loaded and the RTF file written for
 * sending. Both outputs are checked for date order. The HTML is also checked for keeping
 * characters outside Latin-1 inside the entry markup, and the RTF for holding the entry text
 * without tags.
 */
package com.melsavik.dialog;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Rubric;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class-diary report API (PreviewReportDlgFragment option 0, which no screen opens yet): the
 * group's diary entries in date order, previewed as HTML and sent as an RTF document.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportClassDiaryTest {

	/**
	 * Inserts a non-template diary note whose diary date is day whole days after the Unix epoch
	 * (day × 86,400,000 ms). Its HTML body is the title plus " notes", wrapped in a paragraph.
	 */
	private static Note diary(DaoSession session, Group group, String title, long day) {
		Note note = new Note();
		note.setTitle(title);
		note.setHtmlText("<p>" + title + " notes</p>");
		note.setType(Constants.NOTE_TYPE_DIARY);
		note.setIsTemplate(false);
		note.setGroup(group);
		note.setDiaryDate(new Date(day * 86400000L));
		session.getNoteDao().insert(note);
		return note;
	}

	@Test
	public void theDiaryIsPreviewedAndSentInDateOrder() throws Exception {
		FilesUiSteps.forgetFileProviderRoots();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		DaoSession session = TestSupport.app().getDaoSession();
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// Days 19000, 18990 and 18980 are inserted newest first. The expected date order is
		// therefore the reverse of insertion: the euro entry, then Decimals, then Fractions.
		diary(session, group, "Fractions", 19000);
		diary(session, group, "Decimals", 18990);
		diary(session, group, "Łukasz paid 5 €", 18980);
		MainActivity main = TestSupport.start(MainActivity.class);

		PreviewReportDlgFragment.newInstance(group, 0).show(main.getSupportFragmentManager(), "previewReportDlgFragment");
		Fragment preview = FilesUiSteps.shown(main.getSupportFragmentManager(), "previewReportDlgFragment");
		WebView web = FilesUiSteps.view(preview, R.id.webView);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		// The WebView loads a file URL; that file's path is read back as UTF-8 to get the preview
		// HTML.
		String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(html.contains(group.getTitle()));
		assertTrue("characters outside Latin-1 kept", html.contains("<p>Łukasz paid 5 € notes</p>"));
		assertTrue("earlier entries first", html.indexOf("Decimals") < html.indexOf("Fractions"));
		assertTrue(html.contains("<p>Fractions notes</p>"));

		FilesUiSteps.tap(FilesUiSteps.view(preview, R.id.iv_menu));
		FilesUiSteps.pickFromPopup(R.id.txt_send);
		// The started activity carries the ACTION_SEND intent wrapped in its EXTRA_INTENT extra.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The RTF is read as ISO-8859-1 from report.doc in the app's external reports directory.
		String rtf = new String(Files.readAllBytes(new File(TestSupport.app().getExternalFilesDir("reports"), "report.doc").toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(rtf.startsWith("{\\rtf1"));
		assertTrue(rtf.indexOf("Decimals") < rtf.indexOf("Fractions"));
		assertTrue("the entry's text without its markup", rtf.contains("Fractions notes") && !rtf.contains("<p>"));
	}
}
