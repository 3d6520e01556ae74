/*
 * Checks the help dialogs under Robolectric with the activity from
 * ServerSupport.mainBehindLicenceCheck for a Plus user. HelpDlgFragment shows each page in a
 * WebView, and the tests read the last loaded URL through its shadow. help() fetches the current
 * dialog by tag and fails when none is shown. Without a network, opening help gives an alert
 * instead of a dialog. The Spanish drawer offers an academy entry, and the rubric list shows a
 * video card whose closing is remembered in shared preferences.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsavik.adapter.DrawerItem;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help center, academy and video tutorials.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellHelpTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	/**
	 * The tag is looked up on each call, so after the tutorial tap this returns the newer dialog
	 * under the same tag.
	 */
	private HelpDlgFragment help() {
		HelpDlgFragment help = (HelpDlgFragment) main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment");
		assertNotNull(help);
		return help;
	}

	private static String loaded(HelpDlgFragment help) {
		return shadowOf((WebView) help.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void theHelpCenterShowsItsPageAndOffersTheTutorialDossier() throws Exception {
		main.displayView(20);
		TestSupport.idle(500);
		HelpDlgFragment center = help();
		assertEquals(main.getString(R.string.additio_for_teachers_help_center_url), loaded(center));

		// Idles 1100 before each tap on a help dialog's link.
		TestSupport.idle(1100);
		center.getView().findViewById(R.id.txt_view_tutorial).performClick();
		TestSupport.idle(500);
		// A new HelpDlgFragment takes the same tag. It loads the dossier URL wrapped in an
		// embedded document viewer address and hides its own tutorial link.
		HelpDlgFragment dossier = help();
		assertFalse(dossier == center);
		String viewer = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + main.getString(R.string.dossier_url);
		assertEquals(viewer, loaded(dossier));
		assertEquals(View.GONE, dossier.getView().findViewById(R.id.txt_view_tutorial).getVisibility());

		TestSupport.idle(1100);
		dossier.getView().findViewById(R.id.txt_open).performClick();
		// The open button hands the same viewer URL to an ACTION_VIEW intent, read here as the
		// next started activity.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(viewer, browser.getDataString());
	}

	@Test
	public void withoutAConnectionHelpExplainsInsteadOfOpening() throws Exception {
		// Removing the active network through the shadow of ConnectivityManager makes help answer
		// with the no-connection alert.
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.displayView(20);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.noInternetConnection)));
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment"));
	}

	@Test
	@Config(qualifiers = "es")
	public void inSpanishTheDrawerOffersTheAcademyWhichOpensItsSite() throws Exception {
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		// The entry is found by its DrawerItem index 21 rather than by list position; -1 means it
		// is missing.
		int academy = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((DrawerItem) drawer.getAdapter().getItem(i)).getIndex() == 21) {
				academy = i;
			}
		}
		assertTrue("the academy entry is in the drawer", academy >= 0);
		// The click passes a freshly built view for the item, with its position given as both
		// position and id.
		drawer.performItemClick(drawer.getAdapter().getView(academy, null, drawer), academy, academy);
		TestSupport.idle(500);
		AcademyDlgFragment dialog = (AcademyDlgFragment) main.getSupportFragmentManager().findFragmentByTag("AcademyDlgFragment");
		assertNotNull(dialog);

		dialog.getView().findViewById(R.id.btn_see_academy).performClick();
		TestSupport.idle(500);
		assertEquals("https://academy.example/", loaded(help()));
	}

	@Test
	public void anEmptyRubricListOffersItsVideoUntilClosed() throws Exception {
		// The rubric list opened here must show the video card.
		main.displayView(7);
		TestSupport.idle(500);
		Fragment rubrics = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		VideoTutorialController video = rubrics.getView().findViewById(R.id.video_tutorial_view_rubrics);
		assertEquals(View.VISIBLE, video.getVisibility());

		video.findViewById(R.id.ll_youtube_video).performClick();
		// The video tap starts an activity whose URI is the vnd.youtube: scheme followed by the
		// rubric video string.
		Intent watch = shadowOf(main).getNextStartedActivity();
		assertEquals("vnd.youtube:" + main.getString(R.string.video_help_rubrics), watch.getDataString());

		// Closing makes the card invisible rather than gone and saves the hide preference as true.
		video.findViewById(R.id.btn_close).performClick();
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_RUBRICS, false));

		// Going to view 0 and back builds a new list fragment, and the saved preference keeps its
		// card hidden.
		main.displayView(0);
		TestSupport.idle(300);
		main.displayView(7);
		TestSupport.idle(500);
		rubrics = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals("a closed video stays hidden", View.INVISIBLE,
				rubrics.getView().findViewById(R.id.video_tutorial_view_rubrics).getVisibility());
	}
}
