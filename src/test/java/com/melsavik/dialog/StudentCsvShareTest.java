package com.melsavik.dialog;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.confirmLatest;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 4: a CSV of students shared into the app by another app (ACTION_SEND, the file in
 * EXTRA_STREAM) imports its students.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentCsvShareTest {

	private static Set<String> surnames(Group group) {
		group.resetStudentGroupList();
		Set<String> surnames = new HashSet<>();
		for (StudentGroup member : group.getStudentGroupList()) {
			surnames.add(member.getStudent().getSurname());
		}
		return surnames;
	}

	@Test
	public void sharedCsvImportsItsStudents() throws Exception {
		Group target = newGroup("Target");
		File csv = new File(TestSupport.app().getCacheDir(), "shared.csv");
		try (FileOutputStream out = new FileOutputStream(csv)) {
			out.write(("name;surname;id;address1;address2;phone;email;birthday\n"
					+ "Ada;Lovelace;;;;;;\nAlan;Turing;T-1;;;;;\n").getBytes(StandardCharsets.UTF_8));
		}
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv))
				.setClass(TestSupport.app(), MainActivity.class);
		MainActivity main = TestSupport.start(MainActivity.class, share);

		StudentCSVImportDlgFragment importer = dialog(main, "StudentImportDlgFragment");
		assertNotNull(importer);
		((Spinner) importer.getView().findViewById(R.id.sp_groups)).setSelection(0);
		click(importer.getView().findViewById(R.id.txt_import));
		confirmLatest();
		TestSupport.waitFor(() -> surnames(target).size() == 2, 10000);

		assertEquals(new HashSet<>(Arrays.asList("Lovelace", "Turing")), surnames(target));
	}
}
