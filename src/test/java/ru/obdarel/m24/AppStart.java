/*
 * Runs as a plain Java program or as a test: main runs this class through JUnit and exits with 0
 * on success and 1 otherwise. The test starts the server and the main screen, prints the
 * action-bar titles, the tabs with the selected one marked, and each row of the selected page, and
 * stops the server even when a step fails.
 */
package ru.obdarel.m24;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (README): the content server stand-in, then MainActivity as the
 * launcher activity, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		try {
			MainActivity activity = AppHost.startMain().get();
			ActionBar bar = activity.getSupportActionBar();
			System.out.println("Action bar: " + AppHost.actionBarItems(activity));
			for (int i = 0; i < bar.getTabCount(); i++)
				System.out.println("Tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
			// Rows are built with no convertView, so each is a fresh view bound to its item.
			ListView list = MainActivityTest.page(activity, bar.getSelectedNavigationIndex());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("Row: " + MainActivityTest.text(row, R.id.title) + " | " + MainActivityTest.text(row, R.id.pubdate)
						+ " | " + MainActivityTest.text(row, R.id.description));
			}
		} finally {
			AppHost.stopServer();
		}
	}
}
