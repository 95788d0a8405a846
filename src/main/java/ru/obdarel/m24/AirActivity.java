/*
 * Plays a live video stream in a VideoView. onCreate checks connectivity, shows a cancellable
 * progress dialog and asks a server for the stream address. It keeps the last line of the reply
 * and hands that address to the VideoView. The prepared listener dismisses the dialog and starts
 * playback, and the completion listener reloads the same address so the stream starts again.
 * Touching the video switches between full screen without the action bar and the normal window,
 * and titles_hidden records which state is current.
 */
package ru.obdarel.m24;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class AirActivity extends SherlockActivity {

	private VideoView mVideoView;

	private ProgressDialog progressDialog;
	
	/**
	 * Tells toggleTitles which branch to take; true means the action bar is hidden and the window
	 * is full screen.
	 */
	boolean titles_hidden = false;
	
	/**
	 * Used as the stream address whenever the server request fails, because the exception handlers
	 * below leave it unchanged.
	 */
	private String air_link = "rtsp://stream.example/r/air.sdp";
	/**
	 * Picks which of the two server queries is sent, "rtsp" or "m3u8".
	 */
	private String type = "rtsp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishes and returns before any view exists, so no listener below is ever registered in
		// this case.
		if (!Utils.isOnline())
		{
			Toast.makeText(this, "Отсутствует соединение с интернетом, показать прямой эфир невозможно.", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Москва 24");
		getSupportActionBar().setSubtitle("Прямой эфир");
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_air);
		
		MainActivity.tracker.trackPageView("Прямой эфир");
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		mVideoView = (VideoView) findViewById(R.id.air_view);

		// Cancelling the dialog, by the back key or a touch outside it, closes the whole screen
		// while the stream is still preparing.
		progressDialog = ProgressDialog.show(AirActivity.this, "", "Подготовка прямого эфира...", true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		
		// Errors here are only logged, and playback then goes ahead with whatever air_link holds:
		// the default, or the last line read before the failure.
		try {
			URL airUrl = null;
			
			if (type.equals("rtsp"))
				airUrl = new URL("http://203.0.113.1/ios/android.php?type=air");
			else if (type.equals("m3u8"))
				airUrl = new URL("http://203.0.113.1/ios/android.php?type=m3u8_air");
			
			BufferedReader in = new BufferedReader(new InputStreamReader(airUrl.openStream()));

			try {
	        // The last line of the response is the stream link
	        String inputLine;
	        // With a three-line reply, air_link ends as the third line; an empty reply leaves the
	        // default.
	        while ((inputLine = in.readLine()) != null)
	        	air_link = inputLine;
			} finally {
	        	in.close();
			}
	        
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mVideoView.setVideoURI(Uri.parse(air_link));
		// With no controller attached, no playback controls overlay the video, and touches reach
		// the listener below.
		mVideoView.setMediaController(null);
		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				progressDialog.dismiss();
				mVideoView.start();
			}
		});
		
		mVideoView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				toggleTitles();
				// This runs for each delivered MotionEvent, not once per tap; returning false
				// leaves the event to the view's own handling.
				return false;
			}
		});
		
		mVideoView.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// On any playback error the screen closes; returning true stops VideoView from
				// showing its own error dialog.
				progressDialog.dismiss();
				mVideoView = null;
				finish();
				return true;
			}
		});
		
		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Re-shows the same dialog and reloads air_link; the prepared listener is still
				// registered, so it hides the dialog and restarts playback once the stream is
				// ready.
				progressDialog.show();
				mVideoView.setVideoURI(Uri.parse(air_link));
				mVideoView.setMediaController(null);
				mVideoView.requestFocus();
			}
		});
	}
	
	/**
	 * Each call flips between two window states, setting one of FULLSCREEN and
	 * FORCE_NOT_FULLSCREEN and clearing the other, so both are never left set together.
	 */
	public void toggleTitles()
	{
		if (titles_hidden)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().show();
			titles_hidden = false;
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getSupportActionBar().hide();
			titles_hidden = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
		// This is the up arrow enabled in onCreate; it just closes this screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		super.finish();
	}
}
