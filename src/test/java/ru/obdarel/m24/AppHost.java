/*
 * Shared test setup: one static ContentServer that serves a data folder and writes received news
 * into an inbox folder, with the JVM proxy pointed at it. Helpers start MainActivity, follow the
 * intents it starts and drive ActionBarSherlock menus without a real action bar. Tests call
 * startServer before startMain and stopServer in @After; stopServer may also run when no server
 * was started.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;

/**
 * The app's host: the content server stand-in on the sample data in stubs/, the JVM's proxy
 * setting pointed at it, and MainActivity started as the launcher starts it.
 */
public class AppHost {
	private static ContentServer server;

	public static void startServer() throws IOException {
		// Relative paths, which resolve only when tests run from the module root.
		startServer(new File("stubs/data"), new File("target/received"));
	}

	public static void startServer(File data, File inbox) throws IOException {
		server = new ContentServer(data, inbox);
		server.start();
		server.useAsProxy();
	}

	/** A copy of the sample data in stubs/ that a test may change. */
	public static File copyData(File to) throws IOException {
		File images = new File(to, "images");
		// Files.copy creates no parent folders, so images/ is made first; it also fails when a
		// target already exists, so the folder given should be empty.
		images.mkdirs();
		for (String name : new String[] { "feed.xml", "weather.xml", "air.txt", "blocked.txt", "images/thumb1.png" })
			Files.copy(new File("stubs/data", name).toPath(), new File(to, name).toPath());
		return to;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** A fresh start of the app: no section chosen yet, the tasks run as they are started. */
	public static ActivityController<MainActivity> startMain() {
		// The static field outlives a test within one JVM; clearing it makes every test a first
		// start.
		MainActivity.activeStruct = null;
		// AsyncTasks started after this run synchronously on the starting thread, so the loads
		// finish inside setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Drains whatever the start posted to the main looper.
		idle();
		return controller;
	}

	/**
	 * Opens the screen that the activity asked for last: the intent's action must be the one given
	 * and the manifest must answer it with that screen.
	 */
	public static <T extends Activity> T open(Activity from, String action, Class<T> screen) {
		// Consumes the started intent; with none started it is null, and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		// Resolving through the package manager checks the manifest's intent filter, not just the
		// class the test expects.
		assertEquals(screen.getName(), from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The action-bar items that the activity makes now. */
	public static Menu menu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		((OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Selects the action-bar item with that title, as a tap on it does. */
	public static void select(Activity activity, String title) {
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				((OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
	}

	public static List<String> actionBarItems(Activity activity) {
		Menu menu = menu(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}
}
