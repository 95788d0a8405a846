/*
 * Renders each TxtItem of a news list as a list_row view with a title, date, description and
 * thumbnail. The connection type is taken once from Utils.getConnectionType in the constructor.
 * Each getView checks it against the wifiDownloadImages preference and either loads the thumbnail
 * through the shared ImageLoader, with memory and disk caching and power-of-two downsampling, or
 * hides the image view. The base ArrayAdapter and this class hold the same list, which is read
 * here by position.
 */
package ru.obdarel.m24;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class NewsListAdapter extends ArrayAdapter<TxtItem> {
	private Context context;
	private List<TxtItem> group;
	private ImageLoader imageLoader; 
	private DisplayImageOptions options;
	private int conType = 0;
	/**
	 * Set only to true in getView and never cleared, so once one row enables images every later
	 * row loads them too.
	 */
	private boolean getImages = false;
		
	public NewsListAdapter(Activity activity, int resource, List<TxtItem> list) {
		super(activity.getApplicationContext(), resource, list);
		this.context = activity.getApplicationContext();
		this.group = list;

		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
		
		// Read once when the adapter is built; rows drawn later use this value even if the
		// connection changes.
		conType = Utils.getConnectionType(this.context);
		 
		getImages = false;
		
      }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    TxtItem item = group.get(position);
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call and convertView is not reused; with a null parent,
	    // the root layout params from list_row are not applied.
	    View itemLayout = inflater.inflate(R.layout.list_row, null);
	    itemLayout.postInvalidate();

	    // Set header
	    TextView txtTitle = (TextView) itemLayout.findViewById(R.id.title);
	    txtTitle.setText(item.getTitle());
	    TextView txtPubDate = (TextView) itemLayout.findViewById(R.id.pubdate);
	    txtPubDate.setText(item.get_PubDate());

	    ImageView t_image = (ImageView) itemLayout.findViewById(R.id.thumbnail);
	    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    // Types 1 and 2 both consult the same "wifiDownloadImages" preference, which defaults to
	    // true; any other type leaves getImages as it already is.
	    if(conType  == 2){
		    if(prefs.getBoolean("wifiDownloadImages", true)){
		    	getImages = true;
		    }
	    }
	    else if(conType == 1){
		    if(prefs.getBoolean("wifiDownloadImages", true)){
		    	getImages = true;
		    }
	    }
	    if(getImages){
			imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(item.getImage(), t_image, options);
	    }
	    else
	    	t_image.setVisibility(View.GONE);
	    
	    TextView txtDescription = (TextView) itemLayout.findViewById(R.id.description);

	    txtDescription.setText(item.getDescription());
	    return itemLayout;
	  }
}
