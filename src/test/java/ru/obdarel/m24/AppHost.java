package ru.obdarel.m24;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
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
		server = new ContentServer(new File("stubs/data"), new File("target/received"));
		server.start();
		server.useAsProxy();
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** A fresh start of the app: no section chosen yet, the tasks run as they are started. */
	public static ActivityController<MainActivity> startMain() {
		MainActivity.activeStruct = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the action-bar items that the activity makes now. */
	public static List<String> actionBarItems(MainActivity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}
}
