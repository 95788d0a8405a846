/*
 * Caches three sections of text content (news, programs and collections) in a local SQLite
 * database. Each section uses a pair of tables: an index table of groups and a data table of
 * items, each item pointing through cat_id to its group row's id. The constructor opens the
 * database through the nested OpenHelper, which creates the tables on first use, and compiles one
 * reusable insert statement per table. The fill methods wipe one section's two tables and rewrite
 * them from a TxtSection, and getSection rebuilds a TxtSection from the same tables in insertion
 * order. checkDataExists looks only at the news index, and close must be called last because every
 * method uses db.
 */
package ru.obdarel.m24;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class DBHelper 
{ 
    private static final String DATABASE_NAME = "m24_ru.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops all six tables
     * together with their cached content.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String NEWS_INDEX_TABLE_NAME = "news";
    private static final String NEWS_DATA_TABLE_NAME = "news_data";
    private static final String PROGRAMS_INDEX_TABLE_NAME = "programs";
    private static final String PROGRAMS_DATA_TABLE_NAME = "programs_data";
    private static final String COLLECTIONS_INDEX_TABLE_NAME = "collections";
    private static final String COLLECTIONS_DATA_TABLE_NAME = "collections_data";

    /**
     * Shared by the three index inserts; a group binds its name at position 1 and its type at
     * position 2.
     */
    private static final String INDEX_FIELDS = "(name, type) values (?, ?)";
    /**
     * The fill methods bind by these ten positions, from cat_id at 1 to text at 10, so reordering
     * this list means renumbering every bind call that uses it.
     */
    private static final String DATA_FIELDS = "(cat_id, title, description, type, pubdate, link, image, bigimage, video, text) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static final String INSERT_NEWS_INDEX = "insert into " + NEWS_INDEX_TABLE_NAME + " " + INDEX_FIELDS;
    private static final String INSERT_NEWS_DATA = "insert into " + NEWS_DATA_TABLE_NAME + " " + DATA_FIELDS;
    private static final String INSERT_PROGRAMS_INDEX = "insert into " + PROGRAMS_INDEX_TABLE_NAME + " " + INDEX_FIELDS;
    private static final String INSERT_PROGRAMS_DATA = "insert into " + PROGRAMS_DATA_TABLE_NAME + " " + DATA_FIELDS;
    private static final String INSERT_COLLECTIONS_INDEX = "insert into " + COLLECTIONS_INDEX_TABLE_NAME + " " + INDEX_FIELDS;
    private static final String INSERT_COLLECTIONS_DATA = "insert into " + COLLECTIONS_DATA_TABLE_NAME + " " + DATA_FIELDS;

    private Context context;
    
    /**
     * Each statement is compiled once here and reused for every row; each executeInsert uses
     * whatever values were last bound to it.
     */
    private SQLiteStatement insertStmt_insertNewsIndex;
    private SQLiteStatement insertStmt_insertNewsData;
    private SQLiteStatement insertStmt_insertProgramsIndex;
    private SQLiteStatement insertStmt_insertProgramsData;
    private SQLiteStatement insertStmt_insertCollectionsIndex;
    private SQLiteStatement insertStmt_insertCollectionsData;
    
    private SQLiteDatabase db;
    
    /**
     * getWritableDatabase creates the file and runs OpenHelper.onCreate when no database exists
     * yet, so the tables are in place before the statements are compiled against them.
     */
    public DBHelper(Context context) 
    {
    	this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
        
        this.insertStmt_insertNewsIndex = this.db.compileStatement(INSERT_NEWS_INDEX);
        this.insertStmt_insertNewsData = this.db.compileStatement(INSERT_NEWS_DATA);
        this.insertStmt_insertProgramsIndex = this.db.compileStatement(INSERT_PROGRAMS_INDEX);
        this.insertStmt_insertProgramsData = this.db.compileStatement(INSERT_PROGRAMS_DATA);
        this.insertStmt_insertCollectionsIndex = this.db.compileStatement(INSERT_COLLECTIONS_INDEX);
        this.insertStmt_insertCollectionsData = this.db.compileStatement(INSERT_COLLECTIONS_DATA);
    }

    /**
     * Every other method needs db to be open, so this must be the last call on the helper.
     */
    public void close()
    {
    	this.db.close();
    }
    
    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
     * onCreate for a new file or onUpgrade for an older one.
     */
    private static class OpenHelper extends SQLiteOpenHelper
    {

        OpenHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // id INTEGER PRIMARY KEY is an alias for the SQLite rowid, so the value executeInsert
            // returns for a group is the same id that the group's data rows store in cat_id.
            db.execSQL("CREATE TABLE " + NEWS_INDEX_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
            db.execSQL("CREATE TABLE " + PROGRAMS_INDEX_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
            db.execSQL("CREATE TABLE " + COLLECTIONS_INDEX_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
            
            db.execSQL("CREATE TABLE " + NEWS_DATA_TABLE_NAME + "(id INTEGER PRIMARY KEY, cat_id INTEGER, title TEXT, description TEXT, type TEXT, pubdate TEXT, link TEXT, image TEXT, bigimage TEXT, video TEXT, text TEXT)");
            db.execSQL("CREATE TABLE " + PROGRAMS_DATA_TABLE_NAME + "(id INTEGER PRIMARY KEY, cat_id INTEGER, title TEXT, description TEXT, type TEXT, pubdate TEXT, link TEXT, image TEXT, bigimage TEXT, video TEXT, text TEXT)");
            db.execSQL("CREATE TABLE " + COLLECTIONS_DATA_TABLE_NAME + "(id INTEGER PRIMARY KEY, cat_id INTEGER, title TEXT, description TEXT, type TEXT, pubdate TEXT, link TEXT, image TEXT, bigimage TEXT, video TEXT, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Cached rows are discarded rather than migrated; the new tables stay empty until one
            // of the fill methods runs again.
            db.execSQL("DROP TABLE IF EXISTS " + NEWS_INDEX_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_INDEX_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + COLLECTIONS_INDEX_TABLE_NAME);
            
            db.execSQL("DROP TABLE IF EXISTS " + NEWS_DATA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_DATA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + COLLECTIONS_DATA_TABLE_NAME);
            
            onCreate(db);
        }
        
        @Override
        public synchronized void close() 
        {

            super.close();

        }
    }

    /**
     * Returns true as soon as the news index has at least one row, even when the programs and
     * collections tables are empty; an empty news index gives false.
     */
    public boolean checkDataExists()
    {
    	boolean retVal = false;
    	
        Cursor cursor = this.db.query(NEWS_INDEX_TABLE_NAME, new String[] { "id" }, null, null, null, null, null);
        if (cursor.getCount() > 0 ) 
        	retVal = true;
        cursor.close();
    	
    	return retVal;
    }
    
    /**
     * For "news", "programs" or "collections", walks that section's index table in id order and
     * runs one item query per group, filtered by the group's id, to build TxtGroups with their
     * items. Any other name returns the new TxtSection without calling setGroups on it.
     */
    public TxtSection getSection(String name)
    {
    	TxtSection retVal = new TxtSection(name, "");
    	List<TxtGroup> groups = new ArrayList<TxtGroup>();
    	
    	Cursor groupCursor;
    	
    	if (name.equals("news"))
    	{
	        // Sorting by id gives back the order in which a fill method inserted the groups,
	        // because each insert gets a larger id than the one before.
	        groupCursor = this.db.query(NEWS_INDEX_TABLE_NAME, new String[] { "id", "name", "type" }, null, null, null, null, "id asc");
	        // moveToFirst returns false on an empty table, so the loop body never runs and the
	        // section gets an empty group list.
	        if (groupCursor.moveToFirst())
	        {
	        	do
	        	{
	        		TxtGroup tmp_group = new TxtGroup(groupCursor.getString(1), groupCursor.getString(2));
	        		
	        		long cat_id = groupCursor.getLong(0);
	        		List<TxtItem> items = new ArrayList<TxtItem>();
	        		
	        		Cursor itemCursor;
	        		// The selected columns are not in table order. Indexes 0 (title), 4 (link) and
	        		// 8 (text) feed the TxtItem constructor, and 1 (description), 2 (type), 3
	        		// (pubdate), 5 (image), 6 (bigimage) and 7 (video) go to the setters below.
	        		itemCursor = this.db.query(NEWS_DATA_TABLE_NAME, new String[] { "title", "description", "type", "pubdate", "link", "image", "bigimage", "video", "text" }, "cat_id = " + cat_id, null, null, null, "id asc");
	        		if (itemCursor.moveToFirst())
	        		{
	        			do
	        			{
	        				TxtItem tmp_item = new TxtItem(itemCursor.getString(0), itemCursor.getString(4), itemCursor.getString(8));
	        				tmp_item.setDescription(itemCursor.getString(1));
	        				tmp_item.setType(itemCursor.getString(2));
	        				tmp_item.setImage(itemCursor.getString(5));
	        				tmp_item.setBigImage(itemCursor.getString(6));
	        				tmp_item.setVideo(itemCursor.getString(7));
	        				tmp_item.set_PubDate(itemCursor.getString(3));
	        				items.add(tmp_item);
	        			}
	        			while (itemCursor.moveToNext());
	        		}
	        		// Each item cursor is closed before the next group is read, so at most one
	        		// item cursor is open alongside the group cursor.
	        		if (itemCursor != null && !itemCursor.isClosed())
	        			itemCursor.close();
	        		
	        		// A group with no matching items is still added, with an empty list.
	        		tmp_group.setItems(items);
        			groups.add(tmp_group);
	        	}
	        	while (groupCursor.moveToNext());
	        }
	        if (groupCursor != null && !groupCursor.isClosed())
	        	groupCursor.close();
	        
	        retVal.setGroups(groups);
    	}
    	else if (name.equals("programs"))
    	{
    		// Same steps as the news branch, reading the programs index and data tables.
    		groupCursor = this.db.query(PROGRAMS_INDEX_TABLE_NAME, new String[] { "id", "name", "type" }, null, null, null, null, "id asc");
	        if (groupCursor.moveToFirst())
	        {
	        	do
	        	{
	        		TxtGroup tmp_group = new TxtGroup(groupCursor.getString(1), groupCursor.getString(2));
	        		
	        		long cat_id = groupCursor.getLong(0);
	        		List<TxtItem> items = new ArrayList<TxtItem>();
	        		
	        		Cursor itemCursor;
	        		itemCursor = this.db.query(PROGRAMS_DATA_TABLE_NAME, new String[] { "title", "description", "type", "pubdate", "link", "image", "bigimage", "video", "text" }, "cat_id = " + cat_id, null, null, null, "id asc");
	        		if (itemCursor.moveToFirst())
	        		{
	        			do
	        			{
	        				TxtItem tmp_item = new TxtItem(itemCursor.getString(0), itemCursor.getString(4), itemCursor.getString(8));
	        				tmp_item.setDescription(itemCursor.getString(1));
	        				tmp_item.setType(itemCursor.getString(2));
	        				tmp_item.setImage(itemCursor.getString(5));
	        				tmp_item.setBigImage(itemCursor.getString(6));
	        				tmp_item.setVideo(itemCursor.getString(7));
	        				tmp_item.set_PubDate(itemCursor.getString(3));
	        				items.add(tmp_item);
	        			}
	        			while (itemCursor.moveToNext());
	        		}
	        		if (itemCursor != null && !itemCursor.isClosed())
	        			itemCursor.close();
	        		
	        		tmp_group.setItems(items);
        			groups.add(tmp_group);
	        	}
	        	while (groupCursor.moveToNext());
	        }
	        if (groupCursor != null && !groupCursor.isClosed())
	        	groupCursor.close();
	        
	        retVal.setGroups(groups);
    	}
    	else if (name.equals("collections"))
    	{
    		// Same steps as the news branch, reading the collections index and data tables.
    		groupCursor = this.db.query(COLLECTIONS_INDEX_TABLE_NAME, new String[] { "id", "name", "type" }, null, null, null, null, "id asc");
	        if (groupCursor.moveToFirst())
	        {
	        	do
	        	{
	        		TxtGroup tmp_group = new TxtGroup(groupCursor.getString(1), groupCursor.getString(2));
	        		
	        		long cat_id = groupCursor.getLong(0);
	        		List<TxtItem> items = new ArrayList<TxtItem>();
	        		
	        		Cursor itemCursor;
	        		itemCursor = this.db.query(COLLECTIONS_DATA_TABLE_NAME, new String[] { "title", "description", "type", "pubdate", "link", "image", "bigimage", "video", "text" }, "cat_id = " + cat_id, null, null, null, "id asc");
	        		if (itemCursor.moveToFirst())
	        		{
	        			do
	        			{
	        				TxtItem tmp_item = new TxtItem(itemCursor.getString(0), itemCursor.getString(4), itemCursor.getString(8));
	        				tmp_item.setDescription(itemCursor.getString(1));
	        				tmp_item.setType(itemCursor.getString(2));
	        				tmp_item.setImage(itemCursor.getString(5));
	        				tmp_item.setBigImage(itemCursor.getString(6));
	        				tmp_item.setVideo(itemCursor.getString(7));
	        				tmp_item.set_PubDate(itemCursor.getString(3));
	        				items.add(tmp_item);
	        			}
	        			while (itemCursor.moveToNext());
	        		}
	        		if (itemCursor != null && !itemCursor.isClosed())
	        			itemCursor.close();
	        		
	        		tmp_group.setItems(items);
        			groups.add(tmp_group);
	        	}
	        	while (groupCursor.moveToNext());
	        }
	        if (groupCursor != null && !groupCursor.isClosed())
	        	groupCursor.close();
	        
	        retVal.setGroups(groups);
    	}
    	
    	return retVal;
    }
    
    /**
     * Empties both news tables, then writes each group followed by its items. For a section with
     * groups of three items and of zero items, the emptied index gets ids 1 and 2, and the data
     * table gets three rows with cat_id 1.
     */
    public void fillNews(TxtSection section)
    {
    	//Удаляем существующие данные
    	this.db.delete(NEWS_INDEX_TABLE_NAME, null, null);
    	this.db.delete(NEWS_DATA_TABLE_NAME, null, null);
    	
    	for (int i = 0; i < section.getGroups().size(); i++)
    	{
			TxtGroup group = section.getGroups().get(i);
    		
			insertStmt_insertNewsIndex.bindString(1, group.getName());
			insertStmt_insertNewsIndex.bindString(2, group.getType());
			// executeInsert returns the new row's rowid, which here is the group's id; its items
			// store this value in cat_id.
			long group_id = insertStmt_insertNewsIndex.executeInsert();
			
			for (int j = 0; j < group.getItems().size(); j++)
			{
				TxtItem item = group.getItems().get(j);
				// All ten positions are bound again for every item, so no value carries over from
				// the previous row.
				insertStmt_insertNewsData.bindLong(1, group_id);
				// Every item field must be non-null, since SQLiteProgram.bindString throws
				// IllegalArgumentException on a null value.
				insertStmt_insertNewsData.bindString(2, item.getTitle());
				insertStmt_insertNewsData.bindString(3, item.getDescription());
				insertStmt_insertNewsData.bindString(4, item.getType());
				insertStmt_insertNewsData.bindString(5, item.get_PubDate());
				insertStmt_insertNewsData.bindString(6, item.getLink());
				insertStmt_insertNewsData.bindString(7, item.getImage());
				insertStmt_insertNewsData.bindString(8, item.getBigImage());
				insertStmt_insertNewsData.bindString(9, item.getVideo());
				insertStmt_insertNewsData.bindString(10, item.getText());
				insertStmt_insertNewsData.executeInsert();
			}
    	}
    }
    
    /**
     * Same delete-then-insert steps as fillNews, applied to the programs tables and their compiled
     * statements.
     */
    public void fillPrograms(TxtSection section)
    {
    	//Удаляем существующие данные
    	this.db.delete(PROGRAMS_INDEX_TABLE_NAME, null, null);
    	this.db.delete(PROGRAMS_DATA_TABLE_NAME, null, null);
    	
    	for (int i = 0; i < section.getGroups().size(); i++)
    	{
			TxtGroup group = section.getGroups().get(i);
    		
			insertStmt_insertProgramsIndex.bindString(1, group.getName());
			insertStmt_insertProgramsIndex.bindString(2, group.getType());
			// The returned id becomes cat_id for each item of this group, which is how
			// getSection's programs branch finds them again.
			long group_id = insertStmt_insertProgramsIndex.executeInsert();
			
			for (int j = 0; j < group.getItems().size(); j++)
			{
				TxtItem item = group.getItems().get(j);
				insertStmt_insertProgramsData.bindLong(1, group_id);
				insertStmt_insertProgramsData.bindString(2, item.getTitle());
				insertStmt_insertProgramsData.bindString(3, item.getDescription());
				insertStmt_insertProgramsData.bindString(4, item.getType());
				insertStmt_insertProgramsData.bindString(5, item.get_PubDate());
				insertStmt_insertProgramsData.bindString(6, item.getLink());
				insertStmt_insertProgramsData.bindString(7, item.getImage());
				insertStmt_insertProgramsData.bindString(8, item.getBigImage());
				insertStmt_insertProgramsData.bindString(9, item.getVideo());
				insertStmt_insertProgramsData.bindString(10, item.getText());
				insertStmt_insertProgramsData.executeInsert();
			}
    	}
    }
    
    /**
     * Same delete-then-insert steps as fillNews, applied to the collections tables and their
     * compiled statements.
     */
    public void fillCollections(TxtSection section)
    {
    	//Удаляем существующие данные
    	this.db.delete(COLLECTIONS_INDEX_TABLE_NAME, null, null);
    	this.db.delete(COLLECTIONS_DATA_TABLE_NAME, null, null);
    	
    	for (int i = 0; i < section.getGroups().size(); i++)
    	{
			TxtGroup group = section.getGroups().get(i);
    		
			insertStmt_insertCollectionsIndex.bindString(1, group.getName());
			insertStmt_insertCollectionsIndex.bindString(2, group.getType());
			// The returned id becomes cat_id for each item of this group, which is how
			// getSection's collections branch finds them again.
			long group_id = insertStmt_insertCollectionsIndex.executeInsert();
			
			for (int j = 0; j < group.getItems().size(); j++)
			{
				TxtItem item = group.getItems().get(j);
				insertStmt_insertCollectionsData.bindLong(1, group_id);
				insertStmt_insertCollectionsData.bindString(2, item.getTitle());
				insertStmt_insertCollectionsData.bindString(3, item.getDescription());
				insertStmt_insertCollectionsData.bindString(4, item.getType());
				insertStmt_insertCollectionsData.bindString(5, item.get_PubDate());
				insertStmt_insertCollectionsData.bindString(6, item.getLink());
				insertStmt_insertCollectionsData.bindString(7, item.getImage());
				insertStmt_insertCollectionsData.bindString(8, item.getBigImage());
				insertStmt_insertCollectionsData.bindString(9, item.getVideo());
				insertStmt_insertCollectionsData.bindString(10, item.getText());
				insertStmt_insertCollectionsData.executeInsert();
			}
    	}
    }
}
