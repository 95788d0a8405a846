/*
 * Robolectric tests for the settings screen's defaults, and for how the connection type and those
 * settings choose between the cached feed and a fresh download and decide whether list thumbnails
 * load. AppHost serves copied data from a local server, and a test edits the served feed.xml
 * between runs of MainActivity. The shadow ConnectivityManager is switched between runs, and each
 * assertion reads the first row's title to see which feed was shown.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndCacheTest {
	/**
	 * Gives each test new, empty folders for the copied data and the inbox, and deletes them after
	 * the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit runs this after every test, passed or failed, so a server that a test started is
	 * stopped before the next test.
	 */
	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** Wi-Fi (2), mobile (1) or no connection (0), as Utils.getConnectionType reads them. */
	private static void connection(int type) {
		// A nonzero type other than 2 gives mobile, so 1 and 3 both give TYPE_MOBILE; 0 sets no
		// active network at all.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type == 2 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static SettingsActivity openSettings(MainActivity main) {
		// Reaches the settings through the main screen's "Настройки" entry, then opens
		// SettingsActivity under the settings action.
		AppHost.select(main, "Настройки");
		return AppHost.open(main, "ru.obdarel.m24.settings", SettingsActivity.class);
	}

	/**
	 * findPreference on a PreferenceActivity is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static CheckBoxPreference setting(SettingsActivity settings, String key) {
		// A key that names a preference other than a checkbox fails here with ClassCastException.
		return (CheckBoxPreference) settings.findPreference(key);
	}

	private static String firstTitle(MainActivity main) {
		return MainActivityTest.text(MainActivityTest.row(main, 0, 0), R.id.title);
	}

	private static void setFeedTitle(File data, String title) throws Exception {
		// The first <title> in the served feed is the one shown in the first row, as the
		// assertions that follow depend on.
		File feed = new File(data, "feed.xml");
		String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// The new title is the replacement string of replaceFirst, so a "$" or "\" in it would be
		// read as a group reference or an escape.
		Files.write(feed.toPath(), text.replaceFirst("<title>[^<]*</title>", "<title>" + title + "</title>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void settingsScreenHoldsTheSettingsWithTheCodesDefaults() throws Exception {
		AppHost.startServer();
		SettingsActivity settings = openSettings(AppHost.startMain().get());

		// The expected defaults are: Wi-Fi keeps the cache, mobile reloads, and Wi-Fi downloads
		// images.
		assertFalse(setting(settings, "wifiNotUseCache").isChecked());
		assertTrue(setting(settings, "gprsNotUseCache").isChecked());
		assertTrue(setting(settings, "wifiDownloadImages").isChecked());
	}

	/** Wi-Fi keeps the cache unless the setting says otherwise; mobile reloads; offline the cache shows. */
	@Test
	public void connectionAndSettingsChooseCacheOrNetwork() throws Exception {
		// Works on a copy, so that setFeedTitle changes only this test's feed.
		File data = AppHost.copyData(folder.newFolder());
		AppHost.startServer(data, folder.newFolder());
		// This first start fills the cache with the original feed; main is kept so that the
		// settings can be opened from it later.
		MainActivity main = AppHost.startMain().get();

		setFeedTitle(data, "Вторая");
		connection(2);
		// The server now serves "Вторая", but with wifiNotUseCache still off the cached original
		// title is shown.
		assertEquals("В Москве открылась новая станция метро", firstTitle(AppHost.startMain().get()));

		setting(openSettings(main), "wifiNotUseCache").setChecked(true);
		// With the setting checked, the Wi-Fi start reloads and shows the changed title.
		assertEquals("Вторая", firstTitle(AppHost.startMain().get()));

		setFeedTitle(data, "Третья");
		connection(1);
		// gprsNotUseCache is on by default, so a mobile start reloads and shows "Третья".
		assertEquals("Третья", firstTitle(AppHost.startMain().get()));

		AppHost.stopServer();
		// The shadow still reports mobile, but with the server stopped the screen must come from
		// the cache last written, which holds "Третья" and both tabs.
		MainActivity offline = AppHost.startMain().get();
		assertEquals(List.of("Главное", "Город"), MainActivityTest.tabs(offline));
		assertEquals("Третья", firstTitle(offline));
	}

	@Test
	public void thumbnailsLoadOnlyWhenConnectionAndSettingAllow() throws Exception {
		AppHost.startServer();
		MainActivity main = AppHost.startMain().get();
		List<TxtItem> items = MainActivity.news.getGroups().get(0).getItems();

		// A new adapter with a null convertView builds a new row, so each check reflects the
		// connection and setting current at that moment.
		ImageView thumbnail = (ImageView) new NewsListAdapter(main, 0, items).getView(0, null, null).findViewById(R.id.thumbnail);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// The image arrives asynchronously, so this polls at most 100 × 50 ms = 5 s, calling
		// AppHost.idle between waits, and stops as soon as a drawable is set.
		for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertNotNull(thumbnail.getDrawable());

		connection(0);
		// With no active network the thumbnail is hidden.
		assertEquals(View.GONE, new NewsListAdapter(main, 0, items).getView(0, null, null).findViewById(R.id.thumbnail).getVisibility());
		connection(2);
		setting(openSettings(main), "wifiDownloadImages").setChecked(false);
		// On Wi-Fi with wifiDownloadImages off, the thumbnail is hidden as well.
		assertEquals(View.GONE, new NewsListAdapter(main, 0, items).getView(0, null, null).findViewById(R.id.thumbnail).getVisibility());
	}
}
