/*
 * Points the app at a local AppServer before any activity is built, so the app's first requests
 * reach it. start() then follows the launch chain, and only after that reads the window roots.
 * windowRoots() gets those roots by reflection, dump() prints each tree recursively and writePng()
 * draws the roots in order onto one bitmap. The server is stopped as the last step of start().
 */
package com.melsavik.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavik.server.AppServer;
import com.melsavik.synchronization.BaseURLManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the replacement of the app's own server (AppServer) and sets
 * the app's custom-host setting to it, runs the manifest's launcher activity under Robolectric as
 * Android would (Application first), follows the activities it starts, prints what the screen shows
 * (views, ids, texts) and writes a PNG of it to target/start-screen.png. It asserts nothing and sets no
 * other state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + context.getClass().getName());
		// The port in use is read back from getPort() for both the custom host and the printout.
		AppServer server = AppServer.start(0);
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getPort());
		System.out.println("Server replacement on 127.0.0.1:" + server.getPort() + " (the app's custom host)");
		// This is null when the manifest has no launcher activity, and then the loop below never
		// runs.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		// Each started activity may start another. The loop follows them up to four hops, so a
		// chain that keeps redirecting still ends.
		for (int hop = 0; intent != null && hop < 4; hop++) {
			String name = intent.getComponent().getClassName();
			System.out.println("Starting " + name);
			Class<? extends Activity> type;
			try {
				// A class that is not an Activity throws ClassCastException from asSubclass. That
				// exception is not caught here.
				type = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("Missing from the build: " + name);
				break;
			}
			// setup() takes the activity through create, start, postCreate, resume and visible, as
			// a launch would.
			activity = Robolectric.buildActivity(type, intent).setup().get();
			// Five seconds of main-looper time lets delayed posts run before the next started
			// activity is read.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// The next queued started intent, or null when the activity started none.
			intent = shadowOf(activity).getNextStartedActivity();
			// An implicit intent names no class to build, so the chain stops there.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("It asks the system for: " + intent);
				intent = null;
			}
		}
		List<View> roots = windowRoots();
		Resources res = context.getResources();
		for (View root : roots) {
			System.out.println("== window " + root.getClass().getName());
			dump(root, res, "  ");
		}
		if (!roots.isEmpty()) {
			writePng(roots, new File("target/start-screen.png"));
			System.out.println("Screen written to target/start-screen.png");
		}
		server.stop();
	}

	/** The root views of every window on screen, the activity's first and dialogs on top. */
	@SuppressWarnings("unchecked")
	private static List<View> windowRoots() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> roots = new ArrayList<>();
		for (View v : (List<View>) views.get(instance)) {
			// Roots that are not VISIBLE are left out of both the printout and the PNG.
			if (v.getVisibility() == View.VISIBLE) {
				roots.add(v);
			}
		}
		return roots;
	}

	/**
	 * Prints one line per visible view: its class, its id and any non-empty text. Children go two
	 * spaces deeper. A non-visible view is skipped together with its whole subtree.
	 */
	private static void dump(View view, Resources res, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(res.getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), res, indent + "  ");
			}
		}
	}

	private static void writePng(List<View> roots, File file) throws Exception {
		// 480 x 800 px matches the @Config qualifiers w480dp-h800dp-mdpi, since one dp is one
		// pixel at mdpi.
		int width = 480;
		int height = 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < roots.size(); i++) {
			View root = roots.get(i);
			// Root 0 is drawn as the activity. Every later root is drawn as a dialog over it.
			boolean window = i > 0;
			// A dialog gets 90% of the width: 480 * 9 / 10 = 432 px.
			int w = window ? width * 9 / 10 : width;
			// A dialog wraps its content up to 800 px high, while the activity fills the screen
			// exactly.
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					window ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
							: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			// save/restore keeps a dialog's translate from shifting the roots drawn after it.
			canvas.save();
			if (window) {
				// Dims everything drawn so far with semi-transparent black, before the dialog goes
				// on top.
				canvas.drawColor(0x66000000);
				// Centres the dialog. For example, a 432 px wide dialog starts at (480 - 432) / 2
				// = 24 px.
				canvas.translate((width - root.getMeasuredWidth()) / 2f, (height - root.getMeasuredHeight()) / 2f);
			}
			root.draw(canvas);
			canvas.restore();
		}
		// Creates target/ when it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
