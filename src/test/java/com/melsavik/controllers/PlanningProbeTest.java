package com.melsavik.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlanningProbeTest {
	@Test
	public void probe() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Group g = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0);
		Event e = new Event(); e.setTitle("Staff meeting"); e.setStartDate(c.getTime()); c.add(Calendar.HOUR, 1); e.setEndDate(c.getTime());
		TestSupport.app().getDaoSession().getEventDao().insert(e);
		MainActivity main = TestSupport.start(MainActivity.class);
		for (int pos : new int[]{0, 15, 14, 3, 16}) {
			main.displayView(pos);
			TestSupport.waitFor(() -> false, 2000);
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
			System.out.println("===== SCREEN " + pos + " " + f);
			dump(f.getView(), "");
		}
	}

	static void dump(View v, String ind) {
		if (v.getVisibility() == View.GONE) return;
		String s = ind + v.getClass().getSimpleName();
		if (v.getId() != View.NO_ID) { try { s += " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { } }
		if (v.getTag() != null) s += " tag=" + v.getTag().getClass().getSimpleName();
		if (v instanceof TextView) s += " \"" + ((TextView) v).getText() + "\"";
		if (v.getVisibility() != View.VISIBLE) s += " (hidden)";
		System.out.println(s);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}
}
