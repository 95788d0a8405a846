/*
 * Displays the news item MainActivity last selected, either as a streamed video or as a text
 * article. onCreate picks the branch from the item's type. The video branch wires a VideoView to a
 * MediaController and a cancellable loading dialog, starts playback once the stream is prepared
 * and finishes at the end, and touches toggle fullscreen through toggleTitles. The article branch
 * fills in the title, link, date, a cached large image and reformatted text, with a pixel font
 * size read from m24_prefs. The options menu shares the link and, for text items, steps the font
 * size and saves it back through saveTextSize.
 */
package ru.obdarel.m24;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MaterialActivity extends SherlockActivity{
    private static final int SHARE = Menu.FIRST;
    private static final int FONT_DEC = Menu.FIRST + 1;
    private static final int FONT_INC = Menu.FIRST + 2;
	/**
	 * Reference read from MainActivity.selected_material at the start of onCreate; every later
	 * method dereferences it without a null check, so that static must be set before this activity
	 * starts.
	 */
	TxtItem selected_material = null;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	public static final String PREFS_NAME = "m24_prefs";
	TextView textTv;
	float fontsize = 13f;
	/**
	 * True while the video screen is fullscreen with the title and action bar hidden; starts false
	 * and is flipped only by toggleTitles.
	 */
	boolean titles_hidden = false;
	private ProgressDialog progressDialog;
	 
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		selected_material = MainActivity.selected_material;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Москва 24");
		getSupportActionBar().setSubtitle("Новости");

		// Only the exact type string "video" takes the player path; any other type, including
		// "text", falls through to the article layout below.
		if(selected_material.getType().equals("video")){
					
			// Video needs the network, so when offline the activity shows a toast and finishes
			// before any layout is set; the return keeps the rest of onCreate from running on a
			// finishing activity.
			if(!Utils.isOnline()){
				Toast.makeText(this, "Отсутствует соединение с интернетом, показать видео невозможно.", Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}

			MainActivity.tracker.trackPageView("Видео:"+selected_material.getLink());

			getSupportActionBar().setSubtitle("Видео");
			setContentView(R.layout.activity_video);

			TextView titleTv = (TextView)findViewById(R.id.title);
			titleTv.setText(selected_material.getTitle());
			final VideoView video = (VideoView)findViewById(R.id.videoView);
			video.setVideoURI(Uri.parse(selected_material.getVideo()));
			
			// Stays up until the player reports it is prepared; cancelling it with back finishes
			// the activity rather than leaving an empty player.
			progressDialog = ProgressDialog.show(this, "", "Загрузка видео...", true, true, 
					new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					}
			} 
					);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			
			MediaController controller = new MediaController(this);
	        video.setVisibility(View.VISIBLE);
	        video.setBackgroundColor(Color.TRANSPARENT);
			video.setMediaController(controller);
			controller.setMediaPlayer(video);
			// Playback starts only here, once the stream is prepared, and the same moment removes
			// the loading dialog.
			video.setOnPreparedListener(new OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					progressDialog.dismiss();
					video.start();
				}
			});
			
			video.setOnCompletionListener(
			new OnCompletionListener() {

			     @Override
			     public void onCompletion(MediaPlayer mp) {
			    	 finish();
			     }
			 });
			video.setOnTouchListener(
					new OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							toggleTitles();
							// Returning false leaves the touch unconsumed, so the VideoView still
							// reacts to it, such as by showing its MediaController, while the
							// titles toggle.
							return false;
						}
					}
			);

		}
		else{
			setContentView(R.layout.activity_material);
			MainActivity.tracker.trackPageView("Новости:"+selected_material.getLink());
			
			TextView titleTv = (TextView)findViewById(R.id.title);
			TextView linkTv = (TextView)findViewById(R.id.link);
			textTv = (TextView)findViewById(R.id.text);
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Size is stored and applied in pixels; with no saved value the view's own
			// getTextSize, also in pixels, is the default, so a first visit keeps the layout's
			// size.
			textTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getFloat("fontSize", textTv.getTextSize()));

			TextView r_dateTv  = (TextView)findViewById(R.id.date);
			ImageView image = (ImageView)findViewById(R.id.image);
			r_dateTv.setText(selected_material.get_PubDate());
			
			options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
			
			imageLoader = ImageLoader.getInstance();
			
			imageLoader.displayImage(selected_material.getBigImage(), image, options);
			
			// Indents paragraphs: the text gets four leading spaces, each newline becomes a blank
			// line plus five spaces, then each double <br /> becomes a plain blank line. For
			// example "A\nB<br /><br />C" becomes "    A\n\n     B\n\nC"; the <br /> step runs
			// last so its breaks are not indented.
			String text = "    "+selected_material.getText(); 
			text = text.replace("\n", "\n\n     ");
			text = text.replace("<br /><br />", "\n\n");
			
			titleTv.setText(selected_material.getTitle());
			linkTv.setText(selected_material.getLink());
			textTv.setText(text);
		}
	}
	
	/**
	 * Flips between normal and fullscreen: each branch sets one window flag and clears the other,
	 * because FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, then shows or hides the title
	 * view and action bar together and records the new state in titles_hidden.
	 */
	public void toggleTitles(){
		TextView titleTv = (TextView)findViewById(R.id.title);
		if(titles_hidden){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);   
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleTv.setVisibility(View.VISIBLE);
			getSupportActionBar().show();
			titles_hidden = false;
		}
		else{
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			titleTv.setVisibility(View.GONE);
			getSupportActionBar().hide();
			titles_hidden = true;

		}		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Font buttons appear only for type "text", which always takes the article branch of
		// onCreate, so textTv is set whenever they can be tapped.
		if(selected_material.getType().equals("text")){
			menu.add(0, FONT_DEC, 0, "-a").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, FONT_INC, 0, "A+").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(0, SHARE, 0, "Поделиться")
        	.setIcon(R.drawable.share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) { 
			case android.R.id.home:
				finish();
			break;
			case SHARE:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The title, prefixed with the channel name, fills both the subject and title
				// extras, and the link is the body text.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Москва 24: "+selected_material.getTitle());
				sendIntent.putExtra(Intent.EXTRA_TITLE, "Москва 24: "+selected_material.getTitle());
				sendIntent.putExtra(Intent.EXTRA_TEXT, selected_material.getLink());
				startActivity(Intent.createChooser(sendIntent, "Поделиться"));
				result = super.onOptionsItemSelected(item);
				break;
			case FONT_DEC:
				// Each tap moves the current pixel size by one and saves it at once, so the next
				// article opens at the new size.
				textTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textTv.getTextSize()-1f);
				saveTextSize();
				result = super.onOptionsItemSelected(item);
			break;
			case FONT_INC:
				textTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textTv.getTextSize()+1f);
				saveTextSize();
				result = super.onOptionsItemSelected(item);
			break;
			default:
				// If we did not handle it, return super
				result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Writes textTv's current size in pixels under "fontSize" in the same prefs file that onCreate
	 * reads; commit writes synchronously before returning.
	 */
	public void saveTextSize(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("fontSize", textTv.getTextSize());
	    editor.commit();
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// The dialog exists only on the video path; dismissing it here keeps its window from
		// outliving the activity, for example when the screen is destroyed before the video
		// prepares.
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    super.finish();
	}	
}
