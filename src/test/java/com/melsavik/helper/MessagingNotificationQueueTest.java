/*
 * Checks PendingEdvoiceNotificationService on a logged-in PLAN_PLUS app, with a local AppServer
 * started before each test and stopped after it. setUp turns on communications for a sample group
 * and lists one absence icon in its config. mark then edits the first lesson's cell for the first
 * student and passes the old and new values to the service, and queued reads the notification
 * table back from the database. The tests check that an absence queues two rows and that
 * correcting it marks them deletable; that present marks, and groups with communications off,
 * queue nothing; and that a sync keeps the queue when the server cannot be reached and clears it
 * when it can.
 */
package com.melsavik.helper;

import com.melsavik.domain.AppCommons;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.PendingEdvoiceNotification;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.server.AppServer;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Automatic notifications of attendance marks (PendingEdvoiceNotificationService): which saved
 * values are queued, on which channels, withdrawn when the mark changes back, and the flush to
 * /pendingedvoicenotifications/sync.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingNotificationQueueTest {

	private AppServer server;
	private AppCommons app;
	private DaoSession session;
	private Group group;
	private ColumnConfig lesson;
	private StudentGroup pupil;
	private String present;
	/**
	 * present is the attendance mark type's default icon, and absent is any other icon found on
	 * the attendance tab, the last one met in the loop.
	 */
	private String absent;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		session = app.getDaoSession();
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		Tab attendance = group.getAssistanceTab();
		lesson = attendance.getAllColumnConfigList().get(0);
		pupil = group.getStudentGroupList().get(0);
		MarkType markType = MarkType.getAssistanceMarkType(session);
		present = markType.getDefaultValue();
		for (ColumnValue value : attendance.getColumnValueList()) {
			if (value.getIconNameValue() != null && !present.equals(value.getIconNameValue())) {
				absent = value.getIconNameValue();
			}
		}
		assertNotNull(absent);
		group.setCommunicationsStatus(1);
		group.setCommunicationsAttendanceMode(1);
		group.setCommunicationsAttendanceVisibility(4);
		// The config names only the absent icon, and the tests expect that icon to queue while the
		// default present icon does not.
		group.setCommunicationsConfig("{\"values\":[{\"icon_image\":\"" + absent + "\"}]}");
		// The settings are written to the database so the service sees them.
		session.getGroupDao().update(group);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ColumnValue mark(String icon) {
		ColumnValue value = lesson.getColumnValueByStudentGroup(pupil);
		// The clone keeps the value as it was, so the service receives both the old and the new
		// mark; the new one is saved before the call.
		ColumnValue before = value.clone();
		value.setIconNameValue(icon);
		value.update();
		new PendingEdvoiceNotificationService(app).handleSaveColumnValueNotification(value, before);
		return value;
	}

	private List<PendingEdvoiceNotification> queued() {
		// clear drops cached entities, so the list comes from stored rows.
		session.clear();
		return session.getPendingEdvoiceNotificationDao().queryBuilder().list();
	}

	@Test
	public void anAbsenceIsQueuedForStudentAndParentsAndWithdrawnWhenCorrected() {
		ColumnValue value = mark(absent);

		List<PendingEdvoiceNotification> rows = queued();
		// One row is stored for each channel, the student's guid followed by "1" or "2"; the order
		// of the rows is not fixed, so each channel is looked for in either row.
		assertEquals("one row per channel", 2, rows.size());
		for (PendingEdvoiceNotification row : rows) {
			assertEquals(value.getGuid(), row.getExternalGuid());
			assertEquals(Integer.valueOf(PendingEdvoiceNotificationService.MESSAGE_TYPE_ATTENDANCE), row.getType());
			assertEquals(Integer.valueOf(0), row.getDeletable());
			// The text is the lesson title, ": ", the icon tag, then the icon name.
			assertEquals(lesson.getTitle() + ": " + PendingEdvoiceNotificationService.TAG_ICON_MARK + absent, row.getText());
			assertEquals(group.getTitle(), row.getGroupTitle());
		}
		assertTrue(rows.get(0).getChannel().equals(pupil.getGuid() + "1") || rows.get(1).getChannel().equals(pupil.getGuid() + "1"));
		assertTrue(rows.get(0).getChannel().equals(pupil.getGuid() + "2") || rows.get(1).getChannel().equals(pupil.getGuid() + "2"));

		mark(present);
		rows = queued();
		// Marking present changes the two existing rows instead of adding new ones, setting
		// deletable from 0 to 1.
		assertEquals("the same rows, not new ones", 2, rows.size());
		for (PendingEdvoiceNotification row : rows) {
			assertEquals("a corrected absence withdraws its notification", Integer.valueOf(1), row.getDeletable());
		}
	}

	@Test
	public void presentMarksAndGroupsWithoutCommunicationsQueueNothing() {
		mark(present);
		assertEquals(0, queued().size());

		// Status 0 turns communications off, and the same absence then queues nothing.
		group.setCommunicationsStatus(0);
		session.getGroupDao().update(group);
		session.clear();
		mark(absent);
		assertEquals(0, queued().size());
	}

	@Test
	public void theQueueIsSentAndClearedAndKeptWithoutTheServer() {
		mark(absent);
		// The base URL is pointed at port 9 of the local host, where the test expects the send to
		// fail.
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");
		PendingEdvoiceNotificationService service = new PendingEdvoiceNotificationService(app);
		// A true result reports the failure, and getLastError holds its detail.
		assertTrue("a failed pack is reported", service.startSynchronization());
		assertNotNull(service.getLastError());
		assertEquals("and stays queued", 2, queued().size());

		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getPort());
		// Pointed at the test server, the sync returns false, meaning no error, and empties the
		// queue.
		assertTrue(!service.startSynchronization());
		assertEquals(0, queued().size());
		// The body the server recorded under pendingedvoicenotifications holds both channels of
		// the student.
		String sent = server.recorded("pendingedvoicenotifications").toString();
		assertTrue(sent, sent.contains(pupil.getGuid() + "1") && sent.contains(pupil.getGuid() + "2"));
	}
}
