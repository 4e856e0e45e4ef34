package com.tellaza.lighthouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tellaza.lighthouse.tabs.TabsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as its user does, through the manifest's launcher activity, and works its
 * screens: it waits for the background loads, finds views by their text and taps them.
 */
public class AppDriver {

	public final TabsActivity activity;
	private ActivityController<TabsActivity> controller;
	private final List<Runnable> heldTasks = new ArrayList<Runnable>();

	private AppDriver(TabsActivity activity) {
		this.activity = activity;
	}

	public static AppDriver start() {
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		AppDriver driver = of(controller.get());
		driver.controller = controller;
		return driver;
	}

	/** Drives a TabsActivity already started, once its tabs are built. */
	public static AppDriver of(TabsActivity activity) {
		AppDriver driver = new AppDriver(activity);
		driver.waitFor(() -> driver.activity.getCurrentTab() != null
				&& driver.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return driver;
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting; on screen: " + texts());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Holds the background tasks started from now on, as a slow network would, so that the user
	 * can leave a screen before they run.
	 */
	public void holdTasks() {
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	/** Runs the held tasks one by one, as AsyncTask does, then their results: one that throws fails. */
	public void releaseTasks() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : heldTasks) {
			task.run();
		}
		heldTasks.clear();
		idle();
	}

	public View root() {
		return activity.getWindow().getDecorView();
	}

	/** The texts of the shown views, in layout order. */
	public List<String> texts() {
		return texts(root());
	}

	/** The texts of the shown views inside this view. */
	public List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Shown and on screen, or reached by scrolling: not of no size, nor in a tab that the pager
	 * keeps beside the one shown.
	 */
	private static boolean onScreen(View view) {
		if (!view.isShown() || (view.isLaidOut() && view.getHeight() == 0)) {
			return false;
		}
		View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
		return !(parent instanceof ViewPager) || view.getLeft() == parent.getScrollX();
	}

	private static void collect(View view, List<String> texts) {
		if (!onScreen(view)) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public boolean shows(String text) {
		return texts().contains(text);
	}

	/** The shown view with exactly this text, or null. */
	public TextView find(String text) {
		return find(root(), text);
	}

	private static TextView find(View view, String text) {
		if (!onScreen(view)) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the text, then taps it: the row of a list, or the view or its clickable parent. */
	public void tap(String text) {
		waitFor(() -> find(text) != null);
		View view = find(text);
		while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof AdapterView && !view.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		idle();
	}

	public void tapTab(int position) {
		activity.getTabIconAt(position).performClick();
		idle();
	}

	public String title() {
		return activity.getActionBar().getTitle().toString();
	}

	public void back() {
		activity.onBackPressed();
		idle();
	}

	/** Back on a tab's first screen: the user leaves the app and its activity is destroyed. */
	public void leave() {
		back();
		controller.pause().stop().destroy();
	}

	/** The dialog on top, answered with its positive (yes) or negative button. */
	public void answerDialog(boolean yes) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	public Intent nextStartedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Makes the device report an app for the intents of this filter. */
	public static void installHandler(String packageName, IntentFilter filter) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo info = new ActivityInfo();
		info.packageName = packageName;
		info.name = component.getClassName();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.exported = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
