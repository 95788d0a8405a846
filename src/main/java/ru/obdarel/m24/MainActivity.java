/*
 * Main screen that shows three sections of material (news, programs, collections) as pages of a
 * ViewPager, with one action-bar tab per group of the active section. onCreate decides whether the
 * loadNews task reads the sections from the local database or the network. That task fills the
 * static section fields, binds activeStruct to one of them and builds the pager adapter, and
 * renewPager rebuilds the tabs from it. The section buttons rebind activeStruct and call
 * renewPager again. The loadAdl task fills adl in parallel, and the options menu is rebuilt from
 * it when the task finishes. Tabs and pager keep each other in step through the listeners below.
 */
package ru.obdarel.m24;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener,
		ViewPager.OnPageChangeListener
{
	private ProgressDialog pDialog;

	/**
	 * Static, so the chosen section survives the activity being recreated; loadNews uses its name
	 * to rebind it to freshly loaded data.
	 */
	public static TxtStruct activeStruct;//хранит активную рубрику
	/**
	 * Index of the selected group, set from both tab clicks and pager swipes.
	 */
	public static int active_tab;

	public static TxtSection news;
	public static TxtSection collections;
	public static TxtSection programs;

	public static TxtAdl adl;

	public static TxtItem selected_material;

	/**
	 * Item IDs let onOptionsItemSelected tell the menu entries apart.
	 */
	private static final int WEATHER_MENU = 101;
	private static final int WEATHER_TOMORROW_MENU = 102;
	private static final int JAMS_MENU = 103;
	private static final int LASTUPDATE = 104;
	private static final int SENDNEWS = 105;
	private static final int SETTINGS = 106;
	
	
	public static String XML_URL = "http://203.0.113.10/ios/android.php";//адрес для парсинга
	public static String XML_ADL_URL = "http://203.0.113.10/ios/weather.php";//адрес для парсинга

	public static String TAG_ID = "id";
	public static String TAG_GROUP_ID = "group_id";
	public static String TAG_TITLE = "title";
	public static String TAG_LINK = "link";
	public static String TAG_PUB_DATE = "pubDate";
	public static String TAG_DESCRIPTION = "description";
	public static String TAG_IMAGE = "image";

	Parser rssParser;

	private static final int REFRESH = 5;

	View.OnTouchListener gestureListener;

	ViewPager mPager;
	SectionsAdapter sectAdapter;

	ActionMode mMode;
	
	static GoogleAnalyticsTracker tracker;

	@SuppressLint("NewApi")
		@Override
	public void onCreate(
			Bundle savedInstanceState)
	{
		// Replaces the UI-thread StrictMode policy with one that permits everything, so disk or
		// network work done on the main thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) { 
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		    StrictMode.setThreadPolicy(policy); 
		} 
		
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		setContentView(R.layout.main);

		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.startNewSession("UA-00000000-0",20,this);
	    tracker.setCustomVar(1,"Device",android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL);
	    tracker.trackPageView("/Новости");
		
		//установка текущих данных
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);

		//включение табов
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Loaded before any data task starts, so other code can read the month names through this
		// static field.
		MonthStrs = getResources().getStringArray(R.array.months_str);
		
		/////////////КНОПКИ
		Button button = (Button) findViewById(R.id.btn_news); 
		// Clears the background of every sibling button, highlights the pressed one, then points a
		// new TxtStruct at the already-loaded news section and rebuilds pager and tabs.
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            			ViewGroup vg = (ViewGroup)v.getParent();
            			for(int i = 0; i<vg.getChildCount();i++){
            				vg.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            			}
            			v.setBackgroundColor(Color.BLACK);
            			activeStruct = new TxtStruct("news");
            			activeStruct.setSection(news);
            			renewPager();
            			tracker.trackPageView("/Новости");
            }
		 });		
		Button button1 = (Button) findViewById(R.id.btn_air); 
		button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            			// Starts a separate screen through an implicit action string and leaves
            			// the section highlighting unchanged.
            			Intent airActivity = new Intent("ru.obdarel.m24.air");
                        startActivity(airActivity);
            }
		 });
		Button button2 = (Button) findViewById(R.id.btn_programs); 
		button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            			ViewGroup vg = (ViewGroup)v.getParent();
            			for(int i = 0; i<vg.getChildCount();i++){
            				vg.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            			}
            			v.setBackgroundColor(Color.BLACK);
            			activeStruct = new TxtStruct("programs");
            			activeStruct.setSection(programs);
            			renewPager();
            			tracker.trackPageView("/Программы");
            }
		 });
		Button button3 = (Button) findViewById(R.id.btn_collections); 
		button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            			ViewGroup vg = (ViewGroup)v.getParent();
            			for(int i = 0; i<vg.getChildCount();i++){
            				vg.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            			}
            			v.setBackgroundColor(Color.BLACK);
            			activeStruct = new TxtStruct("collections");
            			activeStruct.setSection(collections);
            			renewPager();
            			tracker.trackPageView("/Подборки");
            }
		 });

		
		//Загрузка изображений
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( getApplicationContext() )
        .threadPoolSize( 3 )
        .threadPriority( 3 )
        .memoryCacheSize( 5500000 )
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator( new Md5FileNameGenerator() )
        .imageDownloader( new URLConnectionImageDownloader(2000,20000))
        .build();
		// Sets up the shared image loader: 3 download threads, an in-memory cache of about 5.5 MB,
		// MD5-based disc file names, and 2 s connect and 20 s read timeouts.
		ImageLoader.getInstance().init( config );


		//Прогрессбар
		pDialog = new ProgressDialog( this );
		// An indeterminate, non-cancelable dialog, so the user cannot dismiss it while a load is
		// running.
		pDialog.setIndeterminate( true );
		pDialog.setCancelable( false );
		
		//класс погоды/курсы валют/ пробки
		adl = new TxtAdl(XML_ADL_URL);
		// Weather, currency and traffic data load alongside the news, and the menu is refreshed
		// when they arrive.
		new loadAdl().execute();
		
		//загрузка данных
		boolean fromCache = false;
		
		DBHelper dh = new DBHelper(getBaseContext());
		boolean CacheExists = dh.checkDataExists();
		dh.close();
		// With cached data present the cache is used unless the device is online and the
		// preference for its connection type says otherwise. Example: online, connection type 1,
		// "gprsNotUseCache" never set, so its default true applies, fromCache becomes false and
		// the load goes to the network. When offline, fromCache stays true.
		if(CacheExists){
			fromCache = true;
			if(Utils.isOnline()){
				int conType = Utils.getConnectionType(getBaseContext());
				if(conType == 2){
					if(prefs.getBoolean("wifiNotUseCache", false) == true)
						fromCache = false;
				}else if(conType == 1){
					if(prefs.getBoolean("gprsNotUseCache", true) == true)
						fromCache = false;
				}
			}
			new loadNews( pDialog, MainActivity.this, fromCache ).execute();
		}else{
			// On first run with no cache and no connection nothing is loaded, and the dialog's
			// only button closes the activity.
			if(!Utils.isOnline()){
				new AlertDialog.Builder(MainActivity.this)
				.setTitle("Москва 24")
				.setMessage( "Для первой загрузки приложения необходимо подключение к интернету." )
				.setPositiveButton("Выход", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(
							DialogInterface dialog,
							int which )
					{
						finish();
					}
				}).show();
			}else{
				new loadNews( pDialog, MainActivity.this, fromCache ).execute();
			}
		}
	}

	/**
	 * Needs the adapter set by loadNews.onPostExecute. It swaps in the active section's group
	 * list, returns to the first page and rebuilds the tabs to match.
	 */
	private void renewPager()
	{
		SectionsAdapter s = (SectionsAdapter) mPager.getAdapter();
		
		s.changeList( activeStruct.getSection().getGroups() );
		s.notifyDataSetChanged();
		mPager.setCurrentItem( 0 );
		fillTabs();
	}
	
	
	/**
	 * Each tab's tag is its group index, which onTabSelected uses as the pager page. Tabs are
	 * removed first so switching sections does not add to the old ones.
	 */
	public void fillTabs()
	{
		if ( getSupportActionBar().getTabCount() > 0 )
			getSupportActionBar().removeAllTabs();
		
		for ( int i = 0; i < activeStruct.getSection().getGroups().size(); i++ )
		{
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText( activeStruct.getSection().getGroups().get( i ).getName() );
			tab.setTag( i );
			tab.setTabListener( this );
			getSupportActionBar().addTab( tab );
		}
		
		getSupportActionBar().setSelectedNavigationItem( 0 );
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft )
	{
		// The tag is an Integer set in fillTabs, so the unboxing cast matches the page index.
		active_tab = (Integer) tab.getTag();
		mPager.setCurrentItem( active_tab );
	}

	@Override
	public void onTabUnselected(
			ActionBar.Tab tab,
			FragmentTransaction ft )
	{}

	@Override
	public void onTabReselected(
			ActionBar.Tab tab,
			FragmentTransaction ft )
	{}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu )
	{
		// Refresh is always added first; the adl entries only appear after loadAdl has set the
		// updated flag.
		menu.add( 0, REFRESH, 0, "" ).setIcon( R.drawable.updates ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		
		if ( adl.updated )
		{
			String nowWeather = adl.getWeatherNow()+" °C";
			
			String jams = "";
			if ( !adl.getJams_level().equals( "" ) )
			{
				// Chooses the Russian plural form of the word for points. Example: 1 gives "1
				// балл", 3 gives "3 балла", 0 or 7 gives "баллов" after the number. A non-numeric
				// level would make parseInt throw.
				int jam_lvl = Integer.parseInt( adl.getJams_level() );
				
				if(jam_lvl ==1 )
					jams = "1 балл";
				else if ( jam_lvl > 1 && jam_lvl < 5 )
					jams = jam_lvl + " балла";
				else
					jams = jam_lvl + " баллов";
			}
			String tomorrowWeather;
			// When no value for tomorrow is present, the daytime value for today is shown instead.
			if ( adl.getWeatherTomorrow().equals( "" ) )
				tomorrowWeather = "Днем " +adl.getWeatherToday()+" °C";
			else
				tomorrowWeather = "Завтра " +adl.getWeatherTomorrow()+" °C";
			
			String currency ="$: "  + adl.getUsd() + ", €: " + adl.getEuro();
			
			
			menu.add( 0, WEATHER_MENU, 0, nowWeather ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			menu.add( 0, WEATHER_TOMORROW_MENU, 0, tomorrowWeather ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			menu.add( 0, JAMS_MENU, 0, "Пробки "+jams ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			// Uses item ID 0, which onOptionsItemSelected does not handle, so tapping it does
			// nothing.
			menu.add( 0, 0, 0, currency ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			
		}
		
		menu.add( 0, SENDNEWS, 0, "Отправить новость" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		menu.add( 0, SETTINGS, 0, "Настройки" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item )
	{
		// Refresh only acts when online: both tasks run again and the news load is forced to the
		// network. A fresh dialog is created for loadNews to use. Offline, the tap is silently
		// ignored.
		if(item.getItemId() == REFRESH || item.getItemId() == LASTUPDATE)
		{
			if(Utils.isOnline()){
				pDialog = new ProgressDialog( this );
				pDialog.setIndeterminate( true );
				pDialog.setCancelable( false );
				
				new loadAdl().execute();
				
				new loadNews( pDialog, MainActivity.this, false ).execute();
			}
			
		}else if(item.getItemId() == SENDNEWS){
			Intent sendActivity = new Intent("ru.obdarel.m24.send");
            startActivity(sendActivity);
		}else if(item.getItemId() == SETTINGS){
			Intent settingsActivity = new Intent("ru.obdarel.m24.settings");
            startActivity(settingsActivity);
		}
		return true;
		
	}

	public static String[] MonthStrs;


	@Override
	public void onPageScrollStateChanged(
			int state )
	{}

	@Override
	public void onPageScrolled(
			int position,
			float positionOffset,
			int positionOffsetPixels )
	{
	}

	@Override
	public void onPageSelected(
			int position )
	{
		// Keeps active_tab and the selected tab in step with a swipe. When the tabs are shown as a
		// drop-down list, that list is updated too.
		active_tab = position;
		getSupportActionBar().setSelectedNavigationItem( position );
		selectInSpinnerIfPresent(position, true);
	}
	
	
	/**
	 * Runs adl.update off the UI thread. onPostExecute runs on the UI thread and invalidates the
	 * menu, so onCreateOptionsMenu reads the new adl values.
	 */
	class loadAdl extends AsyncTask< String, String, String >
	{

		public loadAdl() {

		}
		@Override
		protected String doInBackground(
				String... params )
		{
			adl.update();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(
				String args )
		{
			invalidateOptionsMenu();
		}

	}

	class loadNews extends AsyncTask< String, String, String >
	{
		/**
		 * Dialog shown during the load; onCreate and the refresh handler pass in the activity's
		 * pDialog.
		 */
		private ProgressDialog progress;
		private Context context;
		private boolean FromCache;

		public loadNews(ProgressDialog progress, Context context, boolean FromCache) {
		    this.progress = progress;
		    this.context =  context;
		    this.FromCache = FromCache;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Sections, adapter, pager pages and tabs are cleared before loading, so the static
			// sections stay null until doInBackground assigns them.
			news = null;
			collections = null;
			programs = null;
			sectAdapter = null;
			mPager.removeAllViews();
			getSupportActionBar().removeAllTabs();
			
			if(FromCache)
				progress.setMessage( "Идет восстановление загруженных материалов" );
			else
				progress.setMessage( "Выполняется загрузка данных" );
				
			progress.show();
		}

		@Override
		protected String doInBackground(
				String... args )
		{

			// The FromCache flag decides the source; each section is then read out of the parser
			// by its name.
			rssParser = new Parser( XML_URL, context, FromCache );
			
			//заполнение структур для всех разделов
			
			news = rssParser.getStructFromDB("news");
			collections = rssParser.getStructFromDB("collections");
			programs = rssParser.getStructFromDB("programs");
			
			// activeStruct is null only when no earlier load in this process has set it. Otherwise
			// it is rebound by name to the newly loaded section; any other name keeps its old
			// section.
			if ( activeStruct == null )//это событие происходит только при первом запуске приложения
			{
				activeStruct = new TxtStruct("news");
				activeStruct.setSection( news );
			}else{
				if(activeStruct.getName().equals("news")){
					activeStruct.setSection( news );
				}else if(activeStruct.getName().equals("programs")){
					activeStruct.setSection( programs );
				}else if(activeStruct.getName().equals("collections")){
					activeStruct.setSection( collections);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(
				String args )
		{
				// Builds a new adapter from the active section's groups and refreshes the menu.
				// renewPager then resets the page and builds tabs for the new data.
				sectAdapter = new SectionsAdapter( getSupportFragmentManager(), activeStruct.getSection().getGroups() );
				mPager.setAdapter( sectAdapter );
				sectAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();

				renewPager();
				
				mPager.requestLayout();
				mPager.setVisibility( android.view.View.VISIBLE );
				
				// Dismisses the dialog only if it is still showing.
				if(progress.isShowing()){
					progress.dismiss();
				}	
		}
		
	}
	
	/**
	 * Uses reflection to reach the tab drop-down list the action bar uses in place of tabs. It
	 * first looks for the view under the action bar library's own ID, then falls back to the
	 * platform's "action_bar" ID. It then reads the private mTabScrollView and mTabSpinner fields
	 * and calls setSelection(int, boolean), which is declared on the spinner's superclass. Any of
	 * the caught reflection failures is printed and ignored, leaving the list unchanged.
	 */
	private void selectInSpinnerIfPresent(int position, boolean animate) {
        //Do the same workaround for overmenu, to ensure the actionbar is selected
        try {
                View actionBarView = findViewById(R.id.abs__action_bar);
               
                if (actionBarView == null) {
                        int id = getResources().getIdentifier("action_bar", "id", "android");
                        actionBarView = findViewById(id);
                }
               
                Field mTabScrollViewField = actionBarView.getClass().getDeclaredField("mTabScrollView");
                mTabScrollViewField.setAccessible(true);
               
                Object mTabScrollView = mTabScrollViewField.get(actionBarView);
               
                if (mTabScrollView != null) {
                        Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner"); 
                        mTabSpinnerField.setAccessible(true);
                       
                        Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
                       
                        if (mTabSpinner != null) {
                                Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", int.class, boolean.class);
                               
                                setSelectionMethod.invoke(mTabSpinner, position, animate);
                        }
                }
        } catch (IllegalArgumentException e) {
                e.printStackTrace();
        } catch (IllegalAccessException e) {
                e.printStackTrace();
        } catch (NoSuchFieldException e) {
                e.printStackTrace();
        } catch (NoSuchMethodException e) {
                e.printStackTrace();
        } catch (InvocationTargetException e) {
                e.printStackTrace();
        }
}
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Ends the analytics session started in onCreate.
	    tracker.stopSession();
	}
}
