/*
 * Launches the app under Robolectric from its launcher intent and follows the activities and
 * services it starts. Each pass of the loop builds the next started activity, saves a PNG of its
 * window and prints where it went, then starts any queued service. The pass ends by idling the
 * main looper and picking up the next started activity. The run stops after 10 screens, or after
 * 20 seconds with no new one.
 */
package com.meldarel.iraqchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start command (README, tools/start-app.sh), not part of the test suite: launches the app's
 * launcher activity under Robolectric as Android would, follows the screens and services it starts,
 * prints each screen reached and saves its screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> current = null;
		File dir = new File("target/screens");
		dir.mkdirs();
		int screens = 0;
		// The deadline is pushed 20 seconds further every time a screen appears, so the run ends
		// only after 20 quiet seconds.
		long quietUntil = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < quietUntil && screens < 10) {
			if (next != null) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// The previous screen is paused and stopped as if covered, unless it has already
				// finished itself.
				if (current != null && !current.get().isFinishing()) {
					current.pause().stop();
				}
				current = Robolectric.buildActivity(cls, next).setup();
				// Runs posted work first, so the screenshot shows the screen after its queued
				// updates.
				shadowOf(Looper.getMainLooper()).idle();
				screens++;
				File png = new File(dir, screens + "-" + cls.getSimpleName() + ".png");
				save(current.get().getWindow().getDecorView(), png);
				System.out.println("screen " + screens + ": " + cls.getName() + " -> " + png);
				quietUntil = System.currentTimeMillis() + 20000;
			}
			Intent service = shadowApp.getNextStartedService();
			if (service != null) {
				System.out.println("service: " + service.getComponent().getClassName());
				// The service receives flags 0 and the screen count as its start id.
				Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
						.create().startCommand(0, screens);
			}
			// The sleep lets background threads post their results before the looper runs them.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowApp.getNextStartedActivity();
		}
	}

	private static void save(View root, File png) throws Exception {
		// A window that was never laid out has zero size, so it is drawn at 480x800 instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
