/*
 * Collects a reader's news text, contact details, optional location and optional image, then posts
 * them to a server as a multipart form. onCreate refuses to open offline, stamps timeStart and
 * refills name, email and phone from the m24_prefs values that SendNow writes back. The image path
 * flows from showFileChooser through onActivityResult into path, and fileCancel clears it. SendNow
 * builds the request on the UI thread and executes it in an AsyncTask, and showResult turns the
 * server's result header into a toast and possibly closes the screen.
 */
package ru.obdarel.m24;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SendNewsActivity extends SherlockActivity {
	/**
	 * Request code that onActivityResult matches to recognise the image chooser's result.
	 */
	private static final int FILE_SELECT_CODE = 0;

	/**
	 * Absolute path of the chosen attachment; the empty string means none, which SendNow checks
	 * before adding the file part and which fileCancel restores.
	 */
	private String path = "";
	/**
	 * Milliseconds since the epoch when the screen was created; sent as "date" and mixed into the
	 * "cr" value, so every send from one screen instance carries the same pair.
	 */
	private long timeStart;
	public static final String PREFS_NAME = "m24_prefs";
	
    @Override
	public void onCreate(Bundle savedInstanceState){
	    	super.onCreate(savedInstanceState);
	    	
			// When offline the form is never shown: a toast appears, the activity finishes, and
			// the return skips the layout and tracking.
			if(!Utils.isOnline()){
				Toast.makeText(this, "Отсутствует соединение с интернетом, отправить новость невозможно.", Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
			
			timeStart = new Date().getTime();
	    	
	    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Москва 24");
			getSupportActionBar().setSubtitle("Отправить новость");

			setContentView(R.layout.activity_send_news);
			
			MainActivity.tracker.trackPageView("Отправка новости");
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			EditText name = (EditText)findViewById(R.id.name);
			name.setText(settings.getString("m24_user_name", ""));

			EditText email = (EditText)findViewById(R.id.email);
			email.setText(settings.getString("m24_user_email", ""));

			EditText phone = (EditText)findViewById(R.id.phone);
			phone.setText(settings.getString("m24_user_phone", ""));
	        
	        Button button = (Button) findViewById(R.id.chooseFile);
	        button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showFileChooser();
				}
	        });
	        

	        Button send_button = (Button) findViewById(R.id.sendNews);
	        send_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SendNow();
				}
	        });
			
		}
		
	    private void SendNow(){
	    	EditText text = (EditText)findViewById(R.id.text);
	    	// An empty text field stops the send with a short toast; name, email and phone may be
	    	// left empty.
	    	if(text.length()==0){
	    		Toast.makeText(this, "Чтобы отправить новость, нужен ее текст", Toast.LENGTH_SHORT).show();
	    	}
	    	else{
	    		EditText name = (EditText)findViewById(R.id.name);
	    		EditText email = (EditText)findViewById(R.id.email);
	    		EditText phone = (EditText)findViewById(R.id.phone);
	    		CheckBox allowCoord = (CheckBox)findViewById(R.id.allowcoords);

				// Contact fields are saved before the request is built, so they are remembered for
				// the next visit even if the send fails.
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("m24_user_name", name.getText().toString());
				editor.putString("m24_user_email", email.getText().toString());
				editor.putString("m24_user_phone", phone.getText().toString());
			    editor.commit();
	    		
	    		// A new client is made per send, because the background task shuts its connection
	    		// manager down when done; the route planner makes it follow the default system
	    		// proxy selection.
	    		HttpClient httpClient = new DefaultHttpClient();
	    		((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	    		HttpContext localContext = new BasicHttpContext();
	    		HttpPost  httpPost = new HttpPost("http://203.0.113.10/ios/android_receive.php");

	    		// Value Utils.md5 gives for a fixed prefix plus timeStart, sent alongside the raw
	    		// timeStart as "date".
	    		String check = Utils.md5("YOUR_CHECK_KEY_"+timeStart);
	    		
	    		try {
	    			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    		    if(allowCoord.isChecked()){

	    	        	Location location = null;
	    	        	String pr_name = null;
	    	        	LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	    	      	  	List<String> providers = locManager.getProviders(true);
	    	      	  	// Providers are tried from the end of the enabled list backwards, and the
	    	      	  	// first non-null last known location wins; with [gps, network] the network
	    	      	  	// fix is used if it has one. No fresh fix is requested, so with nothing
	    	      	  	// cached the coordinates are left out.
	    	      	  	for (int i=providers.size()-1; i>=0; i--) {
	    	                pr_name = providers.get(i);
	    	                location = locManager.getLastKnownLocation(pr_name);
	    	                if (location!=null)
	    	                	break;
	    	            }
	    	      	  	if(location!=null){
	    	      	  		multipartEntity.addPart("lng", new StringBody(""+location.getLongitude(), "text/plain", Charset.forName("UTF-8")));
	    					multipartEntity.addPart("lat", new StringBody(""+location.getLatitude(), "text/plain", Charset.forName("UTF-8")));
	    	      	  	}
	    		    }
	    		    
	    		    multipartEntity.addPart("name", new StringBody(name.getText().toString(), "text/plain", Charset.forName("UTF-8")));
	    		    multipartEntity.addPart("email", new StringBody(email.getText().toString(), "text/plain", Charset.forName("UTF-8")));
	    		    multipartEntity.addPart("phone", new StringBody(phone.getText().toString(), "text/plain", Charset.forName("UTF-8")));
    				multipartEntity.addPart("text", new StringBody(text.getText().toString(), "text/plain", Charset.forName("UTF-8")));
					multipartEntity.addPart("cr", new StringBody(check));
					multipartEntity.addPart("date", new StringBody(""+timeStart));
					// Attached only when a file was chosen; FileBody reads the file when the
					// request body is written inside the background task.
					if(!path.equals(""))
						multipartEntity.addPart("file", new FileBody(new File(path)));

					httpPost.setEntity(multipartEntity);
		    		
					// The network call runs off the UI thread and captures httpClient, httpPost
					// and localContext from this method; onPostExecute hands the outcome back on
					// the UI thread.
					new AsyncTask<Void, Void, Header>() {
						@Override
						protected Header doInBackground(Void... params) {
							try {
								// Only the "result" response header is used, and a missing header
								// also yields null; any exception is turned into null, which
								// showResult reports as a failure.
								return httpClient.execute(httpPost, localContext).getFirstHeader("result");
							} catch (Exception e) {
								return null;
							} finally {
								// Runs on success and failure alike and releases the connection,
								// so this client cannot be used again.
								httpClient.getConnectionManager().shutdown();
							}
						}

						@Override
						protected void onPostExecute(Header result) {
							showResult(result);
						}
					}.execute();
								
				} catch (Exception e) {
					// Reached only if assembling the parts throws, for instance with StringBody's
					// declared UnsupportedEncodingException; errors during the request itself are
					// handled inside the task.
					Toast.makeText(this, "Не удалось отправить новость, попробуйте еще раз", Toast.LENGTH_LONG).show();			
				}
								
	    	}

	    }
	    
	    /**
	     * Maps the header value to a toast. Null and "0" mean failure; "1" and "2" finish the
	     * screen after a thank-you message; "3" and "4" show an error and keep the form open for
	     * another try; any other value does nothing.
	     */
	    private void showResult(Header result){
	    	if(result==null || result.getValue().equals("0")){
	    		Toast.makeText(this, "Не удалось отправить новость, попробуйте еще раз", Toast.LENGTH_LONG).show();						
	    	}
	    	else if(result.getValue().equals("1")){
	    		Toast.makeText(this, "Спасибо, Ваша новость отправлена!", Toast.LENGTH_LONG).show();
	    		this.finish();
	    	}
	    	else if(result.getValue().equals("2")){
	    		Toast.makeText(this, "Спасибо! Новость успешно отправлена, но приложение не прошло", Toast.LENGTH_LONG).show();
	    		this.finish();
	    	}
	    	else if(result.getValue().equals("3")){
	    		Toast.makeText(this, "Невозможно добавить новость с Вашего устройства", Toast.LENGTH_LONG).show();
	    	}
	    	else if(result.getValue().equals("4")){
	    		Toast.makeText(this, "Ошибка проверки корректности загрузки", Toast.LENGTH_LONG).show();
	    	}
	    }
	    
	    /**
	     * Asks any app that can open images for content; the pick arrives in onActivityResult
	     * under FILE_SELECT_CODE, and a toast reports when no app can handle the request.
	     */
	    private void showFileChooser() {
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	        intent.setType("image/*");
	        intent.addCategory(Intent.CATEGORY_OPENABLE);

	        try {
	            startActivityForResult(
	                    Intent.createChooser(intent, "Выберите файл для загрузки"),
	                    FILE_SELECT_CODE);
	        } catch (ActivityNotFoundException ex) {
	            Toast.makeText(this, "Нет установленного файл-менеджера", Toast.LENGTH_SHORT).show();
	        }
	    }
	    
	    /**
	     * Undoes a selection: clears path so SendNow sends no file, and swaps the remove button
	     * back for the choose button.
	     */
	    private void fileCancel(){
	    	path = "";
			Button choosedFile = (Button) findViewById(R.id.choosedFile);
			choosedFile.setVisibility(View.GONE);
			TextView choosedFilename = (TextView) findViewById(R.id.choosedFilename);
			choosedFilename.setText("");

			Button chooseButton = (Button) findViewById(R.id.chooseFile); 
			chooseButton.setVisibility(View.VISIBLE);
	    }

	    

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	            case FILE_SELECT_CODE:
	            	
	                if (resultCode == RESULT_OK) {
	                	String tmpStrings[] = null;
	                    Uri uri = data.getData();
	                    try {
							// Resolves the returned content URI to a file path; if this throws,
							// path keeps its previous value.
							path = Utils.getPath(this, uri);
						} catch (URISyntaxException e) {
							e.printStackTrace();	
			            }
	                    
	                    if(!path.equals("")){
	                    	// Only the last path segment is shown, so "/sdcard/DCIM/a.jpg"
	                    	// displays as "a.jpg".
	                    	tmpStrings = path.split("/");
	    	        	    
		    				TextView choosedFilename = (TextView) findViewById(R.id.choosedFilename);
		    				choosedFilename.setText(tmpStrings[tmpStrings.length-1]);

		    				Button c_button = (Button) findViewById(R.id.choosedFile); 
		    				c_button.setText("Убрать приложение");
		    				c_button.setVisibility(View.VISIBLE);
		    				// While a file is chosen, the choose button is hidden and this button
		    				// removes the attachment through fileCancel.
		    				c_button.setOnClickListener(new OnClickListener(){
				    				@Override
				    				public void onClick(View v) {
				    					fileCancel();
				    				}
				    	        });
	
		    				Button chooseButton = (Button) findViewById(R.id.chooseFile); 
		    				chooseButton.setVisibility(View.GONE);
	                    }
	                    
	                }
	                break;
	        }
	        super.onActivityResult(requestCode, resultCode, data);
	    }
		
	    @Override
		  public boolean onOptionsItemSelected(MenuItem item) {
			  boolean result = true;
			  // The action bar's up arrow just finishes this screen.
			  if(item.getItemId()==android.R.id.home){
		          finish();
			  }
			  else{
		    	  result = super.onOptionsItemSelected(item);
			  }
			  return result;
		  }
	    
		@Override
		public void onConfigurationChanged(Configuration newConfig){
			super.onConfigurationChanged(newConfig);
		}
}
