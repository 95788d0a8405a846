/*
 * Drives the main screen from a fresh start: loading the feed into the cache, the exit-only dialog
 * when offline, the section buttons and their tabs, tabs and pager kept in step, the weather,
 * traffic and rates items and their wording, and refresh with and without the server. The static
 * helpers tabs, page, row and text are shared with the other screen tests.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	static List<String> tabs(MainActivity activity) {
		ActionBar bar = activity.getSupportActionBar();
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.add(bar.getTabAt(i).getText().toString());
		return tabs;
	}

	/**
	 * Takes the pager's child at that index as the page, and its ListView under android.R.id.list.
	 */
	static ListView page(MainActivity activity, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return (ListView) pager.getChildAt(page).findViewById(android.R.id.list);
	}

	/**
	 * Passing null as convertView makes the adapter inflate and bind a fresh row.
	 */
	static View row(MainActivity activity, int page, int row) {
		ListView list = page(activity, page);
		return list.getAdapter().getView(row, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartOnlineShowsTheNewsFromTheFeed() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.startMain().get();

		assertEquals(List.of("Главное", "Город"), tabs(activity));
		View row = row(activity, 0, 0);
		assertEquals("В Москве открылась новая станция метро", text(row, R.id.title));
		// The feed's pubDate shows in the day, month word and time form made by Parser.showDate.
		assertEquals("14 декабря 09:30", text(row, R.id.pubdate));
		assertEquals("Станция приняла первых пассажиров.", text(row, R.id.description));
		assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail).getVisibility());
		// The first tab holds two items; the second is the video item that MaterialActivityTest
		// opens.
		assertEquals(2, page(activity, 0).getAdapter().getCount());
		DBHelper cache = new DBHelper(activity);
		// The load wrote to the cache, not only to the screen.
		assertTrue(cache.checkDataExists());
		cache.close();
	}

	@Test
	public void firstStartOfflineOffersOnlyTheExit() throws Exception {
		// The proxy setting points at the stand-in, which is down.
		AppHost.startServer();
		AppHost.stopServer();
		MainActivity activity = AppHost.startMain().get();

		// With no server reachable on a first start, this dialog shows in place of the content.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Для первой загрузки приложения необходимо подключение к интернету.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The positive button finishes the activity once the main looper has run.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sectionButtonsSwitchTheSectionAndAirOpensTheBroadcast() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.startMain().get();

		activity.findViewById(R.id.btn_programs).performClick();
		assertEquals(List.of("Интервью", "Репортажи"), tabs(activity));
		assertEquals("Интервью недели", text(row(activity, 0, 0), R.id.title));
		// The chosen section's button turns black and the others turn transparent.
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.btn_programs).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.findViewById(R.id.btn_news).getBackground()).getColor());

		activity.findViewById(R.id.btn_collections).performClick();
		assertEquals(List.of("Зима"), tabs(activity));
		activity.findViewById(R.id.btn_news).performClick();
		assertEquals(List.of("Главное", "Город"), tabs(activity));

		activity.findViewById(R.id.btn_air).performClick();
		// Checks only that the air button asks for AirActivity through its action.
		AppHost.open(activity, "ru.obdarel.m24.air", AirActivity.class);
	}

	@Test
	public void tabsAndPagesFollowEachOther() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.startMain().get();
		ActionBar bar = activity.getSupportActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		// Selecting a tab moves the pager and sets the static active_tab; moving the pager selects
		// the tab and sets it as well.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, MainActivity.active_tab);

		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals(0, MainActivity.active_tab);
	}

	@Test
	public void actionBarShowsWeatherTrafficAndRates() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.startMain().get();

		// The order is fixed: the refresh item with an empty title, weather now, tomorrow,
		// traffic, rates, then the send and settings items.
		assertEquals(List.of("", "-3 °C", "Завтра -5 °C", "Пробки 4 балла", "$: 78.50, €: 91.20", "Отправить новость", "Настройки"),
				AppHost.actionBarItems(activity));
	}

	/** The traffic level's Russian ending, the day value without tomorrow's, and no data at all. */
	@Test
	public void weatherItemsFollowTheData() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.startMain().get();

		// Each call swaps MainActivity.adl for one read from a temporary file and reads the menu
		// again; with no tomorrow value, the day value shows after Днем.
		assertTrue(weatherItems(activity, "<weather now='1' today='2'/><jams level='1'/>").containsAll(List.of("Днем 2 °C", "Пробки 1 балл")));
		// The word after the level follows Russian plural rules: 1 балл, 2 to 4 балла, 0 and 11
		// баллов.
		assertTrue(weatherItems(activity, "<jams level='0'/>").contains("Пробки 0 баллов"));
		assertTrue(weatherItems(activity, "<jams level='11'/>").contains("Пробки 11 баллов"));
		// With no jams element the level is empty and the item keeps its trailing space.
		assertTrue(weatherItems(activity, "").contains("Пробки "));

		// A failed read leaves updated false, and then only the refresh, send and settings items
		// show.
		MainActivity.adl = new TxtAdl(new File(folder.getRoot(), "missing.xml").toURI().toString());
		MainActivity.adl.update();
		assertEquals(List.of("", "Отправить новость", "Настройки"), AppHost.actionBarItems(activity));
	}

	private List<String> weatherItems(MainActivity activity, String data) throws Exception {
		File file = folder.newFile();
		// The bytes are written as given, and XML without a declaration is read as UTF-8.
		Files.write(file.toPath(), ("<adl>" + data + "</adl>").getBytes(StandardCharsets.UTF_8));
		MainActivity.adl = new TxtAdl(file.toURI().toString());
		MainActivity.adl.update();
		return AppHost.actionBarItems(activity);
	}

	@Test
	public void refreshReloadsFromTheNetworkAndDoesNothingOffline() throws Exception {
		// A copy, so the test can rewrite the feed and weather files.
		File data = AppHost.copyData(folder.newFolder());
		AppHost.startServer(data, folder.newFolder());
		MainActivity activity = AppHost.startMain().get();

		File feed = new File(data, "feed.xml");
		String changed = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace("новая станция", "вторая станция");
		Files.write(feed.toPath(), changed.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "weather.xml").toPath(), "<adl><jams level='2'/></adl>".getBytes(StandardCharsets.UTF_8));
		// The refresh item is the one with the empty title; afterwards both the changed feed and
		// the changed weather show.
		AppHost.select(activity, "");
		AppHost.idle();
		assertEquals("В Москве открылась вторая станция метро", text(row(activity, 0, 0), R.id.title));
		assertTrue(AppHost.actionBarItems(activity).contains("Пробки 2 балла"));

		AppHost.stopServer();
		// The latest dialog before the offline refresh; a loading dialog shown by that refresh
		// would replace it.
		Dialog lastLoad = ShadowDialog.getLatestDialog();
		AppHost.select(activity, "");
		AppHost.idle();
		assertSame(lastLoad, ShadowDialog.getLatestDialog());
		// The cached tabs stay on screen.
		assertEquals(List.of("Главное", "Город"), tabs(activity));
	}
}
