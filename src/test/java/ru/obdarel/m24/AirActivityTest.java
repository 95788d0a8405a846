/*
 * Checks the broadcast screen reached from the main screen. It plays the link the server gives,
 * hides its dialog once prepared, toggles fullscreen and the action bar on touch, and closes on a
 * player error. When the server has no air.txt it plays a fixed link, and cancelling its dialog
 * closes it.
 */
package ru.obdarel.m24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AirActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** The Эфир button of the main screen, and the broadcast screen that it asks for. */
	private AirActivity openAir() {
		// startMain clears the shared state and runs tasks inline, so the click's intent is ready
		// to open at once.
		MainActivity main = AppHost.startMain().get();
		main.findViewById(R.id.btn_air).performClick();
		return AppHost.open(main, "ru.obdarel.m24.air", AirActivity.class);
	}

	private static ShadowVideoView player(AirActivity air) {
		return shadowOf((VideoView) air.findViewById(R.id.air_view));
	}

	@Test
	public void playsTheLinkFromTheServerAndTouchTogglesFullscreen() throws Exception {
		AppHost.startServer();
		AirActivity air = openAir();
		ShadowVideoView player = player(air);

		assertEquals("rtsp://203.0.113.1/live/air.sdp", player.getVideoURIString());
		// The shadow does not prepare by itself, so the test calls the listener as the player
		// would.
		player.getOnPreparedListener().onPrepared(null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		MaterialActivityTest.touch(air.findViewById(R.id.air_view));
		assertTrue((air.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(air.getSupportActionBar().isShowing());
		MaterialActivityTest.touch(air.findViewById(R.id.air_view));
		// Idling lets any work the second touch queued on the main looper run before the flags are
		// checked.
		AppHost.idle();
		assertEquals(0, air.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(air.getSupportActionBar().isShowing());

		// Handled: the VideoView then goes on to no error dialog and no completion listener.
		assertTrue(player.getOnErrorListener().onError(null, 1, 0));
		assertTrue(air.isFinishing());
	}

	@Test
	public void fallsBackToTheFixedLinkAndCancelCloses() throws Exception {
		File data = AppHost.copyData(folder.newFolder());
		AppHost.startServer(data, folder.newFolder());
		// Removed from this test's own copy after the server starts, so only this test loses the
		// link file.
		new File(data, "air.txt").delete();
		AirActivity air = openAir();

		assertEquals("rtsp://stream.example/r/air.sdp", player(air).getVideoURIString());
		// Cancelling, unlike dismissing, fires the dialog's cancel listener, and the screen is
		// expected to finish from it.
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		assertTrue(air.isFinishing());
	}
}
