/*
 * Checks the messaging information screen that the group menu opens when a group has messaging
 * off. setUp logs in and creates a sample group with a sample rubric. It then opens that group's
 * details fragment in the main activity. Two tests select the messaging menu item directly on that
 * fragment and read, through Robolectric's shadow activity, which activity was started for a
 * result. The third test starts the information activity with its own HTML extra, taps each link
 * span in turn and checks the data string of the intent each tap starts.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group menu ▸ messaging, for a group whose messaging is off: the information screen, with its
 * links to the web and to the request form.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingInfoTest {

	private MainActivity main;
	private Group group;
	private GroupDetailsFragment details;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// The group is created before the main activity starts, so the details fragment opened
		// next has stored data to show.
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
		details = FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), group);
	}

	/**
	 * Taps a link by calling the span's onClick directly, with no touch event. The index follows
	 * the order getSpans returns, which the third test takes to be text order. An index past the
	 * last link throws.
	 */
	private static void tapLink(TextView text, int index) {
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		links[index].onClick(text);
	}

	@Test
	public void theGroupMenuExplainsMessagingWhenItIsOff() {
		// Passing a RoboMenuItem to onOptionsItemSelected skips inflating and showing the menu.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edvoice));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("the messaging information opens", started);
		assertEquals(EdvoiceYoutubeActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(150, started.requestCode);

		EdvoiceYoutubeActivity info = TestSupport.start(EdvoiceYoutubeActivity.class, started.intent);
		assertEquals(main.getString(R.string.edvoice_info), ((TextView) info.findViewById(R.id.txt_info)).getText().toString());
		// The default intent from the menu carries no video, so the player and the email button
		// are both expected to be hidden.
		assertEquals("without a video the screen is text only", View.GONE, info.findViewById(R.id.youtube_view).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btn_send_email).getVisibility());
		FilesUiSteps.tap(info.findViewById(R.id.txt_close));
		assertTrue(info.isFinishing());
	}

	@Test
	public void aGroupWithMessagingOnDoesNotShowTheInformation() {
		// Only the in-memory group is changed here. The test then expects nothing to be started
		// for a result at all.
		group.setCommunicationsStatus(1);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edvoice));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void linksOpenTheWebAndMailLinksTheRequestForm() {
		// The extra holds two anchors, a web link first and a mailto link second, so tapLink
		// indexes 0 and 1 reach them in that order.
		Intent intent = new Intent(main, EdvoiceYoutubeActivity.class)
				.putExtra("info", "See <a href=\"https://school.example/messaging\">the guide</a> or <a href=\"mailto:info@school.example\">ask us</a>");
		EdvoiceYoutubeActivity info = TestSupport.start(EdvoiceYoutubeActivity.class, intent);
		TextView text = info.findViewById(R.id.txt_info);

		tapLink(text, 0);
		assertEquals("https://school.example/messaging", shadowOf(info).getNextStartedActivity().getDataString());
		tapLink(text, 1);
		// The mailto link is expected to start an intent whose data is the web form address, not a
		// mail address.
		assertEquals("https://forms.example/to/form-en", shadowOf(info).getNextStartedActivity().getDataString());
	}
}
