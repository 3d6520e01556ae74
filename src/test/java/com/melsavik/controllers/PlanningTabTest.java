package com.melsavik.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.PlanningSectionActiviyDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnValueDao;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.Rubric;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's planning tab as the action bar's Planner opens it (landscape, where the bar has the
 * button): the week of the group's sessions, evaluable activities that become grid columns, and
 * the group's planning template.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlanningTabTest {

	private AppCommons app;
	private Group group;
	private GroupDetailsFragment details;

	@Before
	public void setUp() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(30);
		TestSupport.idle(1000);
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		details.getActionBarView().findViewById(R.id.actions_planner).performClick();
		TestSupport.waitFor(() -> false, 1500);
	}

	private Planning samplePlanning() {
		return app.getDaoSession().getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(group.getId()), PlanningDao.Properties.IsTemplate.eq(false)).unique();
	}

	@Test
	public void plannerOpensTheGroupPlanningWeek() throws Exception {
		View content = details.getView().findViewById(R.id.rl_content);
		View planning = ((android.view.ViewGroup) content).getChildAt(0);
		assertTrue(planning instanceof GroupTabPlanningViewController);
		String shown = TestSupport.viewTexts(planning);
		assertTrue(shown, shown.contains(app.getString(R.string.menu_planning)));
		assertEquals(View.VISIBLE, planning.findViewById(R.id.planning_week_view_controller).getVisibility());
		assertTrue(shown.contains(app.getString(R.string.group_week)));
	}

	@Test
	public void anEvaluableActivityBecomesAColumnOfTheChosenTab() throws Exception {
		PlanningSection section = samplePlanning().getPlanningSectionList().get(0);
		Tab tab = group.getTabListWithoutAssistance().get(0);
		MarkType markType = null;
		for (ColumnConfig column : tab.getColumnConfigList()) {
			if (markType == null && column.getMarkTypeId() != null) {
				markType = column.getMarkType();
			}
		}
		assertNotNull(markType);
		int students = group.getStudentGroupList().size();

		PlanningSectionActiviyDlgFragment dialog = PlanningSectionActiviyDlgFragment.newInstanceEvaluative(section);
		dialog.setTargetFragment(details, 142);
		dialog.show(details.getFragmentManager(), "PlanningSectionActiviyDlgFragment");
		TestSupport.idle(500);
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.et_title)).setText("Museum report");
		Intent data = new Intent();
		data.putExtra("MarkType", markType);
		dialog.onActivityResult(18, Activity.RESULT_OK, data);
		data = new Intent();
		data.putExtra("Tab", tab);
		dialog.onActivityResult(63, Activity.RESULT_OK, data);
		dialog.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(500);
		assertEquals("", TestSupport.latestAlertText());

		app.getDaoSession().clear();
		List<ColumnConfig> columns = app.getDaoSession().getColumnConfigDao().queryBuilder()
				.where(ColumnConfigDao.Properties.TabId.eq(tab.getId()), ColumnConfigDao.Properties.Title.eq("Museum report")).list();
		assertEquals(1, columns.size());
		assertEquals(markType.getId(), columns.get(0).getMarkTypeId());
		assertEquals(students, app.getDaoSession().getColumnValueDao().queryBuilder()
				.where(ColumnValueDao.Properties.ColumnConfigId.eq(columns.get(0).getId())).count());
		PlanningSectionActivity activity = app.getDaoSession().getPlanningSectionDao().load(section.getId()).getPlanningSectionActivityList().get(0);
		assertEquals("Museum report", activity.getTitle());
		assertEquals(columns.get(0).getId(), activity.getColumnConfigId());
	}

	@Test
	public void theGroupTemplateEditorSavesTheTemplate() throws Exception {
		details.getView().findViewById(R.id.btn_settings).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_planning_group_editTemplate));
		TestSupport.idle(500);
		DialogFragment editor = (DialogFragment) details.getFragmentManager().findFragmentByTag("PlanningGroupTemplateEditorDlgFragment");
		assertNotNull(editor);

		android.widget.EditText title = editor.getView().findViewById(R.id.et_planning_title);
		title.setText("Weekly plan");
		TestSupport.idle(300);
		editor.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(500);

		app.getDaoSession().clear();
		Planning template = app.getDaoSession().getGroupDao().load(group.getId()).getPlanningTemplatesList(app).get(0);
		assertEquals("Weekly plan", template.getTitle());
		assertTrue(!editor.isAdded());
	}
}
