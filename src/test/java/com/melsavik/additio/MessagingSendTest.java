/*
 * Sends messages to families through a server started locally by ServerSupport, and checks both
 * what that server recorded and what the app displays. setUp starts the server and signs up a
 * teacher before logging in. It then stores a sample group with communications status 1 and role 0
 * and opens the group's details in a main activity started offline. Each test reaches a send
 * dialog by a different path, fills it, confirms, and finds the recorded request by its "sent"
 * kind through sent. The failure tests stop the server or leave the fields empty, then read the
 * latest alert instead.
 */
package com.melsavik.additio;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.FloatingAddButtonOptionView;
import com.melsavik.dialog.EdVoiceSendDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.server.AppServer;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Messages to families of a group with communications enabled: a message from the group menu, a
 * document from the resources tab, an event, marks and queued notifications, each recorded by the
 * server replacement, and how the answers are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSendTest {

	/**
	 * A new server is started in setUp and stopped in tearDown, so recordings never carry over
	 * from one test to the next.
	 */
	private AppServer server;
	private MainActivity main;
	private DaoSession session;
	private Group group;
	private GroupDetailsFragment details;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// Status and role are written back with update before the main screen opens, so the app
		// sees them when it reads the group from the database.
		group.setCommunicationsStatus(1);
		group.setRole(0);
		session.getGroupDao().update(group);
		main = ServerSupport.mainOpenedOffline();
		details = FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), group);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the server recorded as sent to the group's families with the given kind of send, or null. */
	private JsonObject sent(String kind) {
		// Walks the requests the server recorded under the group's guid, in recorded order. It
		// returns the first one whose "sent" field equals kind, for example "sendmessage" after a
		// group message, or null when none match.
		for (com.google.gson.JsonElement sent : server.recorded(group.getGuid())) {
			if (sent.getAsJsonObject().get("sent").getAsString().equals(kind)) {
				return sent.getAsJsonObject();
			}
		}
		return null;
	}

	/** Writes the message in the send dialog shown last, sends it and confirms. */
	private void send(String title, String message) {
		send("EdVoiceSendMessageDlgFragment", title, message);
	}

	/**
	 * The dialog under the given tag must already be showing. After typing the title and message,
	 * the helper taps send and then answers the confirmation alert positively. Both taps are
	 * needed before anything is posted.
	 */
	private void send(String tag, String title, String message) {
		Fragment dialog = FilesUiSteps.shown(main.getSupportFragmentManager(), tag);
		assertNotNull("the send dialog opens", dialog);
		((FloatLabeledEditText) FilesUiSteps.view(dialog, R.id.et_title)).setText(title);
		((EditText) FilesUiSteps.view(dialog, R.id.et_message)).setText(message);
		FilesUiSteps.tap(FilesUiSteps.view(dialog, R.id.txt_send));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
	}

	private String notice() throws InterruptedException {
		// Waits up to 10 seconds for the alert strip in the main activity and returns all the
		// texts inside it. If the strip is still hidden after the wait, it returns an empty text,
		// so callers that only need the wait can ignore the result.
		TestSupport.waitFor(() -> main.findViewById(R.id.fl_alert).getVisibility() == View.VISIBLE, 10000);
		View alert = main.findViewById(R.id.fl_alert);
		return alert.getVisibility() == View.VISIBLE ? FilesUiSteps.texts(alert) : "";
	}

	@Test
	public void aMessageToTheGroupIsPostedAndItsDeliveryShown() throws Exception {
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edvoice_send_message));
		send("Trip", "Bring a packed lunch on Friday");

		String shown = notice();
		// The request is looked up after notice, so the send has had time to reach the server
		// before the search.
		JsonObject body = sent("sendmessage");
		assertNotNull("the message is recorded", body);
		assertEquals("Trip", body.get("title").getAsString());
		assertEquals("Bring a packed lunch on Friday", body.get("message").getAsString());
		assertEquals("ANDROID", body.get("platform_name").getAsString());
		// Passing shown as the failure message prints the text actually displayed when the check
		// fails.
		assertTrue(shown, shown.contains(main.getString(R.string.communications_messages_common_sent_web_content)));
	}

	@Test
	public void withoutTheServerTheFailureIsExplained() throws Exception {
		// Stopping the server before sending makes the post fail. The test waits for an alert and
		// expects the generic server error text in it.
		server.stop();
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edvoice_send_message));
		send("Trip", "Bring a packed lunch");
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.error_server)));
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edvoice_send_message));
		Fragment dialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "EdVoiceSendMessageDlgFragment");
		// Tapping send with both fields untouched should raise the empty-fields alert. sent then
		// confirms that no message request was recorded.
		FilesUiSteps.tap(FilesUiSteps.view(dialog, R.id.txt_send));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.communications_message_fields_emptyFields)));
		assertNull(sent("sendmessage"));
	}

	@Test
	public void aDocumentOfTheResourcesTabIsSentToFamilies() throws Exception {
		// The link file is inserted and related to the group by guid before the resources tab is
		// opened, so the tab lists it as a row named Handout.
		File handout = File.createLink(TestSupport.app(), "Handout", "https://school.example/handout");
		handout.setRole(0);
		handout.setPosition(0);
		session.getFileDao().insert(handout);
		session.getFileRelationDao().insert(FileRelation.createFileRelationForGroup(TestSupport.app(), handout.getId(), group.getGuid()));

		// The floating button opens its option list. The option is found by its label text and
		// tapped through its enclosing FloatingAddButtonOptionView.
		FilesUiSteps.tap(FilesUiSteps.view(details, R.id.rl_fab));
		View option = FilesUiSteps.textView(details.getView(), main.getString(R.string.menu_files));
		FilesUiSteps.tap(FilesUiSteps.holder(option, FloatingAddButtonOptionView.class));
		// Waits until the list view exists and has bound the Handout row, because the tab builds
		// its list after the tap.
		TestSupport.waitFor(() -> details.getView().findViewById(R.id.rv_folder_list_items) != null
				&& FilesUiSteps.row((RecyclerView) details.getView().findViewById(R.id.rv_folder_list_items), "Handout") != null, 10000);
		View row = FilesUiSteps.row((RecyclerView) FilesUiSteps.view(details, R.id.rv_folder_list_items), "Handout");
		FilesUiSteps.tap(row.findViewById(R.id.iv_actions));
		FilesUiSteps.pickFromPopup(R.id.action_file_edvoice);
		Fragment dialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "EdVoiceSendDlgFragment");
		assertNotNull("the send dialog opens for the document", dialog);
		((FloatLabeledEditText) FilesUiSteps.view(dialog, R.id.et_title)).setText("Reading");
		FilesUiSteps.tap(FilesUiSteps.view(dialog, R.id.txt_send));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);

		notice();
		JsonObject sent = sent("senddocument");
		assertNotNull("the document is recorded", sent);
		// Either the file's guid or its URL is accepted as proof that the document itself was
		// sent.
		assertTrue(sent.toString(), sent.toString().contains(handout.getGuid()) || sent.toString().contains("https://school.example/handout"));
		assertTrue(sent.toString().contains("Reading"));
	}

	@Test
	public void anEventOfTheGroupIsSentToFamilies() throws Exception {
		Event event = new Event();
		event.setTitle("Museum visit");
		event.setGroup(group);
		event.setStartDate(new Date());
		// The event ends one hour after it starts, since 3,600,000 ms is 60 minutes.
		event.setEndDate(new Date(System.currentTimeMillis() + 3600000L));
		event.insertOrUpdate(session);

		// The event dialog is shown directly, with the details fragment as its target, and gets
		// 500 ms to build its view.
		EventDlgFragment eventDialog = EventDlgFragment.newInstance(event, true);
		eventDialog.setTargetFragment(details, 32);
		eventDialog.show(main.getSupportFragmentManager(), "eventDlgFragment");
		TestSupport.idle(500);
		FilesUiSteps.tap(FilesUiSteps.view(eventDialog, R.id.txt_actions));
		FilesUiSteps.pickFromPopup(R.id.action_event_send);
		// The event's send action is expected to open the same tagged message dialog as the group
		// menu, so the two-argument send helper applies.
		send("Museum", "Meet at 9");

		notice();
		JsonObject sent = sent("appsendeventgroup");
		assertNotNull("the event is recorded", sent);
		assertTrue(sent.toString().contains("Meet at 9"));
		assertTrue(sent.toString(), sent.toString().contains(event.getGuid()) || sent.toString().contains("Museum visit"));
	}

	@Test
	public void theAttendanceTabSendsTheQueuedMarkNotifications() throws Exception {
		com.melsavik.model.Tab attendance = group.getAssistanceTab();
		com.melsavik.model.ColumnConfig lesson = attendance.getAllColumnConfigList().get(0);
		// The assistance mark type's default value becomes the starting attendance mark, and the
		// change below is made relative to it.
		String present = com.melsavik.model.MarkType.getAssistanceMarkType(session).getDefaultValue();
		// These communication settings are saved before the change, so the notification service
		// reads them from the stored group when it handles the change. The count of one pending
		// row shows that the change was queued.
		group.setCommunicationsAttendanceMode(1);
		group.setCommunicationsAttendanceVisibility(2);
		group.setCommunicationsConfig("{\"values\":null}");
		session.getGroupDao().update(group);
		com.melsavik.model.ColumnValue value = lesson.getColumnValueByStudentGroup(group.getStudentGroupList().get(0));
		// The clone keeps the old state for the service to compare with. Appending "_changed" to
		// the default value makes the new mark differ from it.
		com.melsavik.model.ColumnValue before = value.clone();
		value.setIconNameValue(present + "_changed");
		new com.melsavik.helper.PendingEdvoiceNotificationService(TestSupport.app()).handleSaveColumnValueNotification(value, before);
		assertEquals(1, session.getPendingEdvoiceNotificationDao().count());
		// The activity was opened offline. Marking the shadow network as connected Wi-Fi lets the
		// pending notifications be sent from the attendance tab.
		android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

		FilesUiSteps.tap(FilesUiSteps.view(details, R.id.rl_fab));
		View option = FilesUiSteps.textView(details.getView(), main.getString(R.string.group_Attendance));
		FilesUiSteps.tap(FilesUiSteps.holder(option, FloatingAddButtonOptionView.class));
		TestSupport.waitFor(() -> details.getView().findViewById(R.id.layout_send_pending_edvoice_notifications) != null
				&& details.getView().findViewById(R.id.layout_send_pending_edvoice_notifications).getVisibility() == View.VISIBLE, 10000);
		View bar = details.getView().findViewById(R.id.layout_send_pending_edvoice_notifications);
		assertEquals("the attendance tab offers to send the notifications", View.VISIBLE, bar.getVisibility());
		FilesUiSteps.tap(bar);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		// Waits both for the server to record the batch and for the local queue to empty.
		// forCurrentThread gives a count query that can run on whichever thread evaluates the
		// lambda, since greenDAO queries belong to the thread that built them.
		TestSupport.waitFor(() -> !server.recorded("pendingedvoicenotifications").isEmpty()
				&& session.getPendingEdvoiceNotificationDao().queryBuilder().buildCount().forCurrentThread().count() == 0, 10000);

		String sent = server.recorded("pendingedvoicenotifications").toString();
		assertTrue(sent, sent.contains(value.getGuid()));
		// The session is cleared so the final count comes from the database, not from cached
		// entities.
		session.clear();
		assertEquals("and emptied", 0, session.getPendingEdvoiceNotificationDao().count());
	}

	@Test
	public void theMarksOfAColumnAreSentToFamilies() throws Exception {
		com.melsavik.model.ColumnConfig column = null;
		// Picks the first column, in tab order, that is outside the attendance tab, is neither
		// calculated nor a rubric column, and has at least one value. The null check keeps that
		// first match even though both loops run to the end.
		for (com.melsavik.model.Tab tab : group.getTabList()) {
			for (com.melsavik.model.ColumnConfig candidate : tab.getAllColumnConfigList()) {
				if (column == null && !tab.isAssistance() && !candidate.isCalculated() && !candidate.isRubricColumn() && candidate.getColumnValueList().size() > 0) {
					column = candidate;
				}
			}
		}
		assertNotNull(column);

		// The marks dialog is built for the chosen column and shown on the details fragment's
		// manager, with details as its target. The tag passed to send must match the one used
		// here.
		EdVoiceSendDlgFragment dialog = EdVoiceSendDlgFragment.newInstance(column);
		dialog.setShowsDialog(true);
		dialog.setTargetFragment(details, 134);
		dialog.show(details.getFragmentManager(), "EdVoiceSendDlgFragment");
		send("EdVoiceSendDlgFragment", "Exam", "Results of the exam");

		// No notice wait happens in this test, so it polls directly for the appsendmarks record.
		TestSupport.waitFor(() -> sent("appsendmarks") != null, 10000);
		JsonObject body = sent("appsendmarks");
		assertNotNull("the marks are recorded", body);
		assertEquals("Results of the exam", body.get("message").getAsString());
		assertTrue(body.toString(), body.toString().contains(column.getTitle()));
		assertTrue(body.toString(), body.toString().contains(column.getColumnValueList().get(0).getGuid()));
	}
}
