/*
 * Opens items from the main screen's pages and checks the material screen. A text item shows its
 * fields, a text size that carries over to the next opening, and a share chooser. A video item
 * shows a loading dialog until prepared, hides its title and action bar on touch, and closes at
 * its end. With no server, the video closes with a toast and shows no dialog.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MaterialActivityTest {
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		AppHost.startServer();
		main = AppHost.startMain().get();
	}

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** Taps a row of a page of the main screen and opens the material screen that it asks for. */
	private MaterialActivity open(int page, int row) {
		// The tab is selected first so that the pager shows that page before its list is read.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(page));
		ListView list = MainActivityTest.page(main, page);
		// Passing row as both position and id clicks that item as a tap would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return AppHost.open(main, "ru.obdarel.m24.material", MaterialActivity.class);
	}

	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent, at (1, 1); the screens under test react to it without an up.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void textMaterialShowsTheItemChangesTextSizeAndShares() {
		MaterialActivity material = open(1, 0);

		assertEquals("Парки готовятся к праздникам", MainActivityTest.text(material.getWindow().getDecorView(), R.id.title));
		assertEquals("http://203.0.113.10/news/3", MainActivityTest.text(material.getWindow().getDecorView(), R.id.link));
		assertEquals("13 декабря 18:40", MainActivityTest.text(material.getWindow().getDecorView(), R.id.date));
		TextView text = (TextView) material.findViewById(R.id.text);
		// The body is expected with a four-space indent before the item's text.
		assertEquals("    В парках города устанавливают ёлки.", text.getText().toString());

		float size = text.getTextSize();
		AppHost.select(material, "A+");
		AppHost.select(material, "A+");
		AppHost.select(material, "-a");
		// Two steps up and one down leave the size one unit larger.
		assertEquals(size + 1, text.getTextSize(), 0.01);
		// Opening another item while this one still exists shows the new size, so the setting is
		// kept outside the activity.
		TextView reopened = (TextView) open(0, 0).findViewById(R.id.text);
		assertEquals(size + 1, reopened.getTextSize(), 0.01);

		AppHost.select(material, "Поделиться");
		Intent chooser = shadowOf(material).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent that carries the link and the subject.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://203.0.113.10/news/3", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Москва 24: Парки готовятся к праздникам", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void videoMaterialPlaysUntilItsEnd() {
		MaterialActivity material = open(0, 1);
		VideoView video = (VideoView) material.findViewById(R.id.videoView);
		ShadowVideoView player = shadowOf(video);
		Dialog loading = ShadowDialog.getLatestDialog();

		assertEquals("http://203.0.113.10/video/snow.mp4", player.getVideoURIString());
		assertTrue(loading.isShowing());
		// A video item offers no text-size items.
		assertFalse(AppHost.actionBarItems(material).contains("A+"));
		player.getOnPreparedListener().onPrepared(null);
		assertFalse(loading.isShowing());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		View title = material.findViewById(R.id.title);
		touch(video);
		assertEquals(View.GONE, title.getVisibility());
		assertFalse(material.getSupportActionBar().isShowing());
		touch(video);
		assertEquals(View.VISIBLE, title.getVisibility());

		// Playing to the end finishes the screen.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(material.isFinishing());
	}

	@Test
	public void videoMaterialOfflineClosesWithAToast() {
		AppHost.stopServer();
		// Counts the dialogs shown so far; the offline open must add none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		MaterialActivity material = open(0, 1);

		assertEquals("Отсутствует соединение с интернетом, показать видео невозможно.", ShadowToast.getTextOfLatestToast());
		assertTrue(material.isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
