/*
 * Checks the news form reached from the main screen's action bar against the inbox folder the
 * server writes into. A missing text is refused with a toast. A sent news arrives as one .txt
 * file, and the contact fields are kept for next time. An attached picture and the device
 * coordinates travel with it. The server's blocked and not-a-picture answers show their own
 * toasts.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendNewsActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File inbox;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		inbox = folder.newFolder();
		// A fresh inbox for each test, so received() sees only this test's file.
		AppHost.startServer(new File("stubs/data"), inbox);
		main = AppHost.startMain().get();
	}

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** The «Отправить новость» action of the main screen, and the screen that it asks for. */
	private SendNewsActivity open() {
		AppHost.select(main, "Отправить новость");
		return AppHost.open(main, "ru.obdarel.m24.send", SendNewsActivity.class);
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void send(Activity activity, String phone, String text) {
		((EditText) activity.findViewById(R.id.phone)).setText(phone);
		((EditText) activity.findViewById(R.id.text)).setText(text);
		activity.findViewById(R.id.sendNews).performClick();
		// Idling runs what the send posted back to the main looper.
		AppHost.idle();
	}

	/** Picks a file in the chooser that «chooseFile» opens. */
	private static void attach(SendNewsActivity activity, File file) {
		activity.findViewById(R.id.chooseFile).performClick();
		// The chooser is started for a result, and its wrapped intent must ask for images.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Answers as a picker would, with a file Uri, which Utils.getPath turns into its path.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private String received() throws Exception {
		// Exactly one .txt file is expected, so a test that calls this sends at most one accepted
		// news.
		File[] news = inbox.listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, news.length);
		return new String(Files.readAllBytes(news[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sendsTheNewsAndKeepsTheContactFields() throws Exception {
		SendNewsActivity activity = open();
		((EditText) activity.findViewById(R.id.name)).setText("Иван");
		((EditText) activity.findViewById(R.id.email)).setText("ivan@example.com");

		send(activity, "+71234567890", "");
		// An empty text is refused before any request, so nothing reaches the inbox.
		assertEquals("Чтобы отправить новость, нужен ее текст", ShadowToast.getTextOfLatestToast());
		assertEquals(0, inbox.list().length);

		// The click sends nothing on the UI thread; the task does, on a worker thread.
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are queued from here on instead of run, so the click alone cannot send anything.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		send(activity, "+71234567890", "На Тверской упало дерево");
		assertEquals(0, inbox.list().length);
		// The queued task runs on a separate thread, as an AsyncTask's background work would; the
		// toast and the finish follow only once the main looper is drained.
		Thread worker = new Thread(tasks.get(0));
		worker.start();
		worker.join();
		AppHost.idle();
		assertEquals("Спасибо, Ваша новость отправлена!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		String news = received();
		assertTrue(news.contains("name: Иван"));
		assertTrue(news.contains("text: На Тверской упало дерево"));

		// A second opening finds the name, email and phone from the first, so the form stores them
		// between openings.
		SendNewsActivity again = open();
		assertEquals("Иван", field(again, R.id.name));
		assertEquals("ivan@example.com", field(again, R.id.email));
		assertEquals("+71234567890", field(again, R.id.phone));
	}

	@Test
	public void attachesAPictureWithTheCoordinates() throws Exception {
		SendNewsActivity activity = open();
		File picture = new File("stubs/data/images/thumb1.png").getAbsoluteFile();

		attach(activity, picture);
		Button remove = (Button) activity.findViewById(R.id.choosedFile);
		assertEquals("thumb1.png", MainActivityTest.text(activity.getWindow().getDecorView(), R.id.choosedFilename));
		assertEquals("Убрать приложение", remove.getText().toString());
		assertEquals(View.VISIBLE, remove.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.chooseFile).getVisibility());
		// Attaching hid the choose button and showed the file name and a remove button; removing
		// restores both.
		remove.performClick();
		assertEquals("", MainActivityTest.text(activity.getWindow().getDecorView(), R.id.choosedFilename));
		assertEquals(View.GONE, remove.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseFile).getVisibility());

		attach(activity, picture);
		// The GPS provider is enabled and given a fix before the checkbox is turned on.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(55.75);
		location.setLongitude(37.62);
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(location);
		((CheckBox) activity.findViewById(R.id.allowcoords)).setChecked(true);
		// An empty phone does not stop the send.
		send(activity, "", "Пробка на МКАД");

		assertEquals("Спасибо, Ваша новость отправлена!", ShadowToast.getTextOfLatestToast());
		String news = received();
		assertTrue(news.contains("lat: 55.75"));
		assertTrue(news.contains("lng: 37.62"));
		// The server keeps the attachment under a name ending in -thumb1.png, with the same bytes
		// as the picked file.
		File[] kept = inbox.listFiles((dir, name) -> name.endsWith("-thumb1.png"));
		assertEquals(1, kept.length);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(kept[0].toPath()));
	}

	/** The stand-in's answers 3 (blocked sender) and 2 (the file is no picture). */
	@Test
	public void showsTheServersOtherAnswers() throws Exception {
		SendNewsActivity activity = open();
		// This phone gets the blocked answer: the toast shows and the form stays open for another
		// try.
		send(activity, "+70000000000", "Новость");
		assertEquals("Невозможно добавить новость с Вашего устройства", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		File notPicture = folder.newFile("notes.txt");
		Files.write(notPicture.toPath(), "text".getBytes(StandardCharsets.UTF_8));
		attach(activity, notPicture);
		send(activity, "+71234567890", "Новость");
		assertEquals("Спасибо! Новость успешно отправлена, но приложение не прошло", ShadowToast.getTextOfLatestToast());
		// Answer 2 still counts as sent, so the screen closes.
		assertTrue(activity.isFinishing());
	}
}
