package com.tellaza.lighthouse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./start): starts the stub API server and the app through its launcher
 * activity, waits for the first screen, prints the tab titles and the texts on screen and writes
 * a picture of the screen to target/start-screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubApi api = new StubApi().start();
		try {
			AppDriver app = AppDriver.start();
			app.waitFor(() -> app.activity.findViewById(R.id.list_view) != null);
			StringBuilder tabs = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				if (app.activity.getTabIconAt(i).getVisibility() == View.VISIBLE) {
					tabs.append(tabs.length() > 0 ? ", " : "").append(app.activity.getString(TAB_TITLES[i]));
				}
			}
			System.out.println("Title: " + app.title());
			System.out.println("Tabs: " + tabs);
			System.out.println("On screen: " + app.texts());
			View root = app.root();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getAbsolutePath());
		} finally {
			api.stop();
		}
	}

	private static final int[] TAB_TITLES = { R.string.home_tab_title, R.string.district_tab_title,
			R.string.school_tab_title, R.string.student_tab_title, R.string.settings_tab_title };
}
