/*
 * Defines the app's SQLite schema as 27 public nested Table subclasses, one per table, whose
 * static Column, PrimaryKey and ForeignKey fields describe columns and keys, and runs schema
 * operations over all of them at once. The table classes are found by reflection over the nested
 * classes and cached on first use. The create, drop and truncate methods then queue one statement
 * per table in a single SQLiteTransaction and commit at the end. JSON rows enter through
 * getValuesFromJson, which reads each declared Column by its name, and through
 * insertValuesFromJson, which first maps a page type string to its table using the
 * TableReferencedColumn fields of Page. Fields marked ForeignField are filled with a key the
 * caller gives instead of a JSON value, and ForeignKey declarations point either at PAGE.page or
 * at a column of another table here.
 */
package com.syrovia.Sigue_En_LineaCom.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.util.collection.LinkedStack;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.util.db.Table;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Tables {
	
    /**
     * Package-private and empty; every member of this class is static, so nothing here needs an
     * instance.
     */
    Tables() {}
	
    /**
     * Cache of the discovered table classes. It stays null until getDeclaredTables first runs, and
     * create, drop and truncate then reuse it without rescanning.
     */
    private static LinkedStack< Class< ? extends Table > > tables;
    
    /**
     * Lazily collects every public nested class of Tables that extends Table, so adding a table
     * only needs a new public static nested subclass. A non-public nested class is not returned by
     * getClasses and would be left out of create, drop and truncate. The JVM does not specify the
     * order of getClasses, so statements queued from this list come in no guaranteed order.
     */
    private final static Iterable< Class< ? extends Table > > getDeclaredTables() 
    {
    	if(tables == null) {
    		
    		tables = new LinkedStack< Class< ? extends Table > >();
    		
    		Class< ? >[] classes = Tables.class.getClasses();
    		int length = classes.length;
    		
    		for (int i = 0; i < length; i++) {
				// isAssignableFrom drops nested types that are not Table subclasses. Every nested
				// class declared here extends Table, so all 27 are pushed.
				if(Table.class.isAssignableFrom(classes[i])) {
					// The cast is unchecked only for the compiler; the isAssignableFrom test just
					// above makes it hold at runtime.
					@SuppressWarnings("unchecked")
					Class< ? extends Table > table= (Class<? extends Table >) classes[i];
					tables.push(table);
				}
			}
    	}
    	
    	return tables;
    }
    
    /**
     * Queues the CREATE statement of every declared table and commits them together. Each class is
     * instantiated so schema() can build its SQL from the class's static fields. Any failure,
     * including a failed instantiation, is rethrown as SQLiteSchemaException naming the class,
     * which leaves the loop before commit.
     */
    static final void createTables(SQLiteDatabase database) throws SQLiteException 
    {
        SQLiteTransaction queryGroup = new SQLiteTransaction(database);
        
    	for (Class< ? extends Table > table : getDeclaredTables()) {
			try {
				// newInstance needs an accessible no-argument constructor, and each nested class
				// here relies on its implicit public one. Giving a table class only a constructor
				// with parameters would make creation fail for that table.
				queryGroup.appendRawSQL(table.newInstance().schema());
			} catch (Exception e) {
				throw new Table.SQLiteSchemaException("Exception thrown during table creation: "+table.getSimpleName());
			}
    	}
    	
    	// Reached only after every table's statement was appended; an exception in the loop exits
    	// before this line.
    	queryGroup.commit();
    }
    
    /**
     * Queues one DROP TABLE IF EXISTS per declared table, so a table that is already missing does
     * not fail the batch, then commits. The name comes from Table.tableName applied to the class,
     * so no table class is instantiated here.
     */
    static final void dropTables(SQLiteDatabase database) throws SQLiteException 
    {
    	SQLiteTransaction queryGroup = new SQLiteTransaction(database);
    	
    	for (Class< ? extends Table > table : getDeclaredTables()) {
	    	try {
	    		queryGroup.appendRawSQL("DROP TABLE IF EXISTS " + Table.tableName(table));
	    	} catch (Exception e) {
	    		throw new Table.SQLiteSchemaException("Exception thrown during table drop: "+table.getSimpleName());				
	    	}	    		    	
    	}
    	
    	// Runs only when no table raised an error while its drop was queued.
    	queryGroup.commit();
    }
    
    /**
     * Queues a truncate for each declared table through SQLiteTransaction.appendTruncate, which
     * decides the SQL that runs, then commits. A failing table is rethrown as
     * SQLiteSchemaException naming it, before commit is reached.
     */
    static final void truncateTables(SQLiteDatabase database) throws SQLiteException
    {
    	SQLiteTransaction queryGroup = new SQLiteTransaction(database);
    	
    	for (Class< ? extends Table > table : getDeclaredTables()) {
    		try {
    			queryGroup.appendTruncate(Table.tableName(table));
    		} catch (Exception e) {
    			throw new Table.SQLiteSchemaException("Exception thrown during table truncate: "+table.getSimpleName());				
    		}
    	}
    	
    	// Same rule as the other batch methods: the commit happens only after every table was
    	// queued without error.
    	queryGroup.commit();

    }
    
    /**
     * Finds the page table registered for the given page type and appends
     * an insert of the JSON values into it.
     */
    public static final void insertValuesFromJson(String type, JSONObject data, String fk, SQLiteTransaction queryGroup)
    {
    	// Every failure in the lookup, the JSON read or the queuing is caught at the end and only
    	// logged. The caller's transaction therefore carries on as if this row had never been
    	// offered.
    	try {
    		Class< ? extends Table > table = null;
    		
    		// Linear scan of Page's declared fields; only fields of type TableReferencedColumn are
    		// page-type entries, and the first whose fieldName equals type wins. For type "rss"
    		// the match is PAGE_TYPE_RSS and table becomes Rss.class. For a type such as "blog",
    		// which has no entry, table stays null.
    		for (Field field : Page.class.getDeclaredFields()) {
    			if (Table.TableReferencedColumn.class.isAssignableFrom(field.getType())) {
    				// get(null) reads the static value, which needs no setAccessible because the
    				// entries are public static fields of a public class.
    				Table.TableReferencedColumn referencedColumn = (Table.TableReferencedColumn) field.get(null);
    				if (referencedColumn.fieldName.equals(type)) {
    					table = referencedColumn.table;
    					break;
    				}
    			}
    		}
    		
    		// A null table means no page table is registered for the type, and the call then does
    		// nothing, without logging.
    		if (table != null) {
    			// silent=true makes no key mandatory, so missing keys become empty strings, and
    			// encodeToUTF8=false keeps text as parsed. Worked example: type "rss", fk "p7" and
    			// data {"name":"News"} give page=p7, name=News, url="", theme="" and icon="". The
    			// IgnoreField columns _id and lastupdated get no entry.
    			ContentValues content = getValuesFromJson(table, data, fk, false, true);
    			// The row goes to the table named for the class. The null argument and the
    			// trailing true are handed to SQLiteTransaction.appendInsert, which decides what
    			// they mean.
    			queryGroup.appendInsert(Table.tableName(table), null, content, true);
    		}
    	} catch (Exception e) {
    		// Logged with an empty message plus the exception, so the stack trace still reaches
    		// the log.
    		Log.w("DEBUG", "", e);
    	}
    }
    
    /**
     * Builds the content values of a table from a JSON object, reading each
     * declared column by its field name. Foreign fields receive the given key.
     */
    public static final ContentValues getValuesFromJson(Class< ? extends Table > table, JSONObject data, String fk,
    		boolean encodeToUTF8, boolean silent)
    {
    	// Holds one entry per Column field that is not IgnoreField, keyed by column name, so it
    	// can be handed straight to an insert.
    	ContentValues content = new ContentValues();
    	
    	try {
    		// getDeclaredFields lists only fields declared in this class, not inherited ones, in
    		// no guaranteed order. Fields whose type is not a Column, such as the JSON tag
    		// strings, fail the type test below and are skipped.
    		for (Field field : table.getDeclaredFields()) {
    			// Lets get read the field even when it is not public.
    			field.setAccessible(true);
    			// The test is on the declared type of the field, so a field declared with a Column
    			// subtype also passes.
    			if (Table.Column.class.isAssignableFrom(field.getType())) {
    				// Column fields are expected to be static, since get receives null as the
    				// instance. A non-static Column field would make get throw, which ends the
    				// loop through the catch below.
    				Table.Column column = (Table.Column) field.get(null);
    				// An IgnoreField column, such as _id or lastupdated in Rss, gets no entry at
    				// all, so an insert built from the result does not set it.
    				if (field.getAnnotation(Table.IgnoreField.class) == null) {
    					// A ForeignField column, such as Rss.PAGE or PictureData.ALBUM_URL, takes
    					// fk for every row regardless of the JSON. A null fk is stored as a null
    					// value.
    					if (field.getAnnotation(Table.ForeignField.class) != null) {
    						content.put(column.fieldName, fk);
    					} else {
    						String value;
    						// In silent mode missing mandatory values don't abort the read
    						if (!silent && (field.isAnnotationPresent(Table.NotNull.class) || column.NOTNULL)) {
    							value = data.getString(column.fieldName);
    						} else {
    							value = data.optString(column.fieldName);
    						}
    						// Worked example: "Ã©" is two characters whose ISO-8859-1 bytes C3 A9
    						// are the UTF-8 encoding of é, so the value becomes "é". A character
    						// outside ISO-8859-1 cannot be mapped and becomes '?' before the
    						// decode.
    						if (encodeToUTF8) {
    							// Re-decode text whose UTF-8 bytes were read as ISO-8859-1
    							byte[] iso88591Data = value.getBytes("ISO-8859-1");
    							value = new String(iso88591Data, "UTF-8");
    						}
    						// The column name is both the JSON key read and the ContentValues key
    						// written, so a JSON field whose key differs from every column name is
    						// never picked up.
    						content.put(column.fieldName, value);
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		// Any exception, such as a missing mandatory key, stops the loop and is logged by its
    		// message only. The method still returns the values gathered before the failure, so
    		// the caller gets a partial row rather than an error.
    		Log.w("DEBUG", e.getLocalizedMessage());
    	}
    	
    	// Never null; the result is empty when the table declares no readable Column or the first
    	// column processed failed.
    	return content;
    }
        
	/**
     * Table App_Config
     */
	public static final class AppConfig extends Table 
	{
		/**
		 * AppConfig has no TableReferencedColumn entry in Page, so insertValuesFromJson never
		 * selects it. None of its columns is IgnoreField or ForeignField, so getValuesFromJson
		 * reads every column, id included, from the JSON key of the same name.
		 */
		public static final String _tablename = "APPCONFIG"; 

	    public static final String JSON_TAG_APP = "app";
	    
	    /**
	     * Shared formatter with no zone or locale set, so it parses and formats in the device's
	     * defaults. Unlike ITUNES_DATE_FORMAT, it is not pinned to UTC.
	     */
	    @SuppressLint("SimpleDateFormat")
	    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    public static final String JSON_NAV_BAR_IMAGE_TITLE = "nav_bar_image_title";
		public static final String JSON_NAV_BAR_USE_TITLE_INSTEAD = "1";
	    
		public static final Column ID = new Column("id", ColumnType.TEXT);
		public static final Column NAVIGATION = new Column("navigation", ColumnType.TEXT);
		public static final Column BACKGROUND_IMAGE = new Column("background", ColumnType.TEXT);
	    public static final Column NAVIGATION_IMAGE = new Column("nav_bar_image_url", ColumnType.TEXT);
	    public static final Column SPLASH_IMAGE = new Column("splash_image", ColumnType.TEXT);
	    public static final Column COLOR_BG = new Column("color_background", ColumnType.TEXT);
	    public static final Column COLOR_HEADING = new Column("color_heading", ColumnType.TEXT);
	    public static final Column COLOR_SECONDARY = new Column("color_secondary", ColumnType.TEXT);
	    public static final Column COLOR_MAIN = new Column("color_main", ColumnType.TEXT);
	    public static final Column COLOR_TEXT = new Column("color_text", ColumnType.TEXT);
	    public static final Column CLSID = new Column("clsid", ColumnType.TEXT);
	    public static final Column NAME = new Column("name", ColumnType.TEXT);
	    public static final Column CATEGORY = new Column("category", ColumnType.TEXT);
	    public static final Column DATE_CREATED = new Column("date_created", ColumnType.TEXT);
	    public static final Column DATE_UPDATED = new Column("date_updated", ColumnType.TEXT);
	    public static final Column VERSION = new Column("version", ColumnType.TEXT);
	    
		/**
		 * The primary key is the TEXT id column, so rows are keyed by whatever id string the data
		 * supplies.
		 */
		protected final static PrimaryKey pk = new PrimaryKey(ID);
	}	
    
    /** 
     * Table Page
     * The customs pages list
     */
    public static final class Page extends Table 
    {
        /**
         * Page has no IgnoreField or ForeignField columns, so getValuesFromJson would read "_id"
         * from the JSON as well. insertValuesFromJson never targets Page, because it only picks
         * the classes named by the entries below.
         */
        public static final String _tablename = "PAGE";
        
        // JSON TAGS
        public static final String JSON_TAG_DATA = "data";
        public static final String JSON_TAG_PAGE = "page";
        public static final String JSON_TAG_PAGES = "pages";
        
        // GENERAL ALIAS
        public static final String ALIAS_NAME = "name";
        public static final String ALIAS_ICON = "icon";
        
        // FOREIGN KEY FOR CHILDS PAGES TABLES 
        public static final String FK_PAGE = "page";
        
        // PAGES CLSIDS
        public static final TableReferencedColumn PAGE_TYPE_RSS = new TableReferencedColumn("rss", Rss.class);
        /**
         * Each entry maps a page type string to its table class, and insertValuesFromJson finds
         * the entry by scanning Page's fields. A new page type therefore needs only a new public
         * static entry here. The type strings should stay distinct, since the first match wins;
         * for example, "photos" selects Picture.
         */
        public static final TableReferencedColumn PAGE_TYPE_PICTURE = new TableReferencedColumn("photos", Picture.class);
        public static final TableReferencedColumn PAGE_TYPE_FACEBOOK = new TableReferencedColumn("facebook", Facebook.class);
        public static final TableReferencedColumn PAGE_TYPE_MAP = new TableReferencedColumn("map", Map.class);
        public static final TableReferencedColumn PAGE_TYPE_AUDIO = new TableReferencedColumn("audio", Audio.class);
        public static final TableReferencedColumn PAGE_TYPE_BIOGRAPHY = new TableReferencedColumn("biography", Biography.class);
        public static final TableReferencedColumn PAGE_TYPE_GPLUS = new TableReferencedColumn("google_plus", Gplus.class);
        public static final TableReferencedColumn PAGE_TYPE_LIVESTREAM = new TableReferencedColumn("livestream", LiveStream.class);
        public static final TableReferencedColumn PAGE_TYPE_MCOMMERCE = new TableReferencedColumn("mcommerce", MCommerce.class);
        public static final TableReferencedColumn PAGE_TYPE_FAVTOPIC = new TableReferencedColumn("myfavoritetopic", FavTopic.class);
        public static final TableReferencedColumn PAGE_TYPE_PDF = new TableReferencedColumn("pdf", Pdf.class);
        public static final TableReferencedColumn PAGE_TYPE_TWITTER = new TableReferencedColumn("twitter", Twitter.class);
        public static final TableReferencedColumn PAGE_TYPE_VIDEOS = new TableReferencedColumn("videos", Video.class);
        public static final TableReferencedColumn PAGE_TYPE_CONTACTS = new TableReferencedColumn("contacts", Contact.class);
        public static final TableReferencedColumn PAGE_TYPE_WEB = new TableReferencedColumn("web", Web.class);
        
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        /**
         * UNIQUE and NOT NULL because every page-type table's ForeignKey references this column,
         * so each page row needs a distinct, present page value.
         */
        public static final Column PAGE_ID = new Column("page", ColumnType.TEXT, ColumnConstraint.UNIQUE, ColumnConstraint.NOTNULL);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column ICON = new Column("tab_icon", ColumnType.TEXT);
        public static final Column TYPE = new Column("data_type", ColumnType.TEXT);
        public static final Column TYPE_CLSID = new Column("data_type_clsid", ColumnType.TEXT);
        
        /**
         * The integer _id is the primary key of PAGE, while child tables link through PAGE_ID
         * rather than through it.
         */
        protected final static PrimaryKey pk = new PrimaryKey(ID);
    }
    
    
    /**
     * Table RSS
     * The RSS Page List.
     */
    public static final class Rss extends Table 
    {
    	/**
    	 * ID and LASTUPDATED are IgnoreField and PAGE is ForeignField, so a row built by
    	 * getValuesFromJson carries the JSON's name, url, theme and icon plus the given page key.
    	 */
    	public static final String _tablename = "RSS";
    	
    	@IgnoreField
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	@ForeignField public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column NAME = new Column("name", ColumnType.TEXT);
    	public static final Column URL = new Column("url", ColumnType.TEXT);
    	public static final Column THEME = new Column("theme", ColumnType.TEXT);
    	public static final Column ICON = new Column("icon", ColumnType.TEXT);    	
    	@IgnoreField
    	public static final Column LASTUPDATED = new Column("lastupdated", ColumnType.TEXT);
    	
    	protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * Ties each RSS row to a PAGE row through the page value supplied as fk.
    	 */
    	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
    }
    
    
    /**
     * Table RSS_DATA
     * The RSS Page Data, list of entries.
     */
    public static final class RssData extends Table 
    {
    	/**
    	 * None of its columns is annotated, so getValuesFromJson reads all of them from the JSON,
    	 * _id and rss_url included.
    	 */
    	public static final String _tablename = "RSS_DATA";
    	
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	public static final Column TITLE = new Column("title", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column CREATOR = new Column("creator", ColumnType.TEXT);
    	public static final Column URL = new Column("url", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column DATE = new Column("date", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column MEDIA_TITLE = new Column("media_title", ColumnType.TEXT);
    	public static final Column MEDIA_DESCRIPTION = new Column("media_description", ColumnType.TEXT);
    	public static final Column MEDIA_CONTENT = new Column("media_content", ColumnType.TEXT);
    	public static final Column MEDIA_THUMBNAIL = new Column("media_thumbnail", ColumnType.TEXT);
    	public static final Column MEDIA_VIDEO = new Column("media_video", ColumnType.TEXT);
    	
    	public static final Column RSS_URL = new Column("rss_url", ColumnType.TEXT);
    	
    	protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * RSS_URL references RSS.url but is not a ForeignField, so its value comes from the JSON
    	 * key rss_url rather than from the fk argument.
    	 */
    	protected final static ForeignKey fk_module = new ForeignKey(RSS_URL).REFERENCES("RSS", Rss.URL);
    }
    
    
    /**
     * Table PICTURE
     * The Picture Page List.
     */
    public static final class Picture extends Table
    {
    	/**
    	 * USER_ID is stored in the column named "id", separate from the ignored _id primary key,
    	 * so a JSON "id" value lands in USER_ID.
    	 */
    	public static final String _tablename = "PICTURE";
    	
    	@IgnoreField
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	@ForeignField
    	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column ALBUM = new Column("album", ColumnType.TEXT);
        public static final Column THEME = new Column("theme", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT);
        public static final Column ICON = new Column("icon", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        public static final Column USER_ID = new Column("id", ColumnType.TEXT);
        @IgnoreField
        public static final Column LASTUPDATED = new Column("lastupdated", ColumnType.TEXT);
        
        protected final static PrimaryKey pk = new PrimaryKey(ID);
    	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
    }
    
    
    /**
     * Table PICTURE_DATA
     * The Picture Page Data, list of entries.
     */
    public static final class PictureData extends Table 
    {
    	/**
    	 * The JSON tag constants are Strings, not Columns, so getValuesFromJson skips them. ID
    	 * here is a TEXT key read from the JSON key _id.
    	 */
    	public static final String _tablename = "PICTURE_DATA";
    	
    	public static final String JSON_TAG_TWITPIC_ID = "id";
        public static final String JSON_TAG_TWITPIC_NAME = "name";
        public static final String JSON_TAG_TWITPIC_TIMESTAMP = "timestamp";
        public static final String JSON_TAG_TWITPIC_MESSAGE = "message";
        public static final String JSON_TAG_TWITPIC_USERNAME = "username";
        public static final String JSON_TAG_TWITPIC_IMAGES = "images";
        public static final String JSON_TAG_TWITPIC_TYPE = "type";
    	
    	public static final Column ID = new Column("_id", ColumnType.TEXT);
    	public static final Column PICTURE = new Column("picture", ColumnType.TEXT);
    	public static final Column THUMBNAIL = new Column("thumbnail", ColumnType.TEXT);
    	public static final Column AUTHOR = new Column("author", ColumnType.TEXT);
    	public static final Column DATE = new Column("date", ColumnType.TEXT);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column KEYWORDS = new Column("keywords", ColumnType.TEXT);
        public static final Column GML = new Column("gml_point", ColumnType.TEXT);
        
        @ForeignField public static final Column ALBUM_URL = new Column("album_url", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        
        protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * ALBUM_URL is the ForeignField, so every row takes fk as its album_url, which must match
    	 * a PICTURE.url for the reference to hold.
    	 */
    	protected final static ForeignKey fk_user = new ForeignKey(ALBUM_URL).REFERENCES("PICTURE", Picture.URL);
    	
    }

    /**
     * Table Facebook
     * The Facebook Page list
     */
    public static final class Facebook extends Table 
    {
    	/**
    	 * Same shape as the other page-type tables: the ignored _id, the ForeignField page, and
    	 * the remaining columns read from the JSON.
    	 */
    	public static final String _tablename = "FACEBOOK";
    	
    	public static final String JSON_TAG_DATA = "data";
        public static final String JSON_TAG_PAGING = "paging";
        public static final String JSON_TAG_PAGING_NEXT = "next";
    	
    	@IgnoreField
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	@ForeignField
    	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column NAME = new Column("name", ColumnType.TEXT);
    	public static final Column PROFILE_ID = new Column("profile_id", ColumnType.TEXT);
    	public static final Column THEME = new Column("theme", ColumnType.TEXT);
    	public static final Column ICON = new Column("icon", ColumnType.TEXT);
        
        protected final static PrimaryKey pk = new PrimaryKey(ID);
    	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
    }
    
    /**
     * Table FacebookData
     * The Facebook Page Data
     */
    public static final class FacebookData extends Table
    {
    	public static final String _tablename = "FACEBOOK_DATA";
    	
    	public static final String ALIAS_TITLE = "title";
    	public static final String ALIAS_CONTENT = "content";
    	public static final String ALIAS_IMAGE = "image";
    	
    	public static final Column ID = new Column("id", ColumnType.TEXT);
    	public static final Column HASH = new Column("uniq_id", ColumnType.TEXT);
    	public static final Column LINK = new Column("link", ColumnType.TEXT);
    	public static final Column NAME = new Column("name", ColumnType.TEXT);
    	public static final Column STORY = new Column("story", ColumnType.TEXT);
        public static final Column MESSAGE = new Column("message", ColumnType.TEXT);
        public static final Column PICTURE = new Column("picture", ColumnType.TEXT);
        public static final Column DATE = new Column("updated_time", ColumnType.TEXT);
        public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
        public static final Column TYPE = new Column("type", ColumnType.TEXT);
        public static final Column OBJECT_ID = new Column("object_id", ColumnType.TEXT);
        
        @ForeignField public static final Column PROFILE_ID = new Column("profile_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        
        /**
         * The primary key is HASH, stored in uniq_id, while ID is an ordinary column read from the
         * JSON key id.
         */
        protected final static PrimaryKey pk = new PrimaryKey(HASH);
    	/**
    	 * PROFILE_ID is filled from fk by getValuesFromJson and references FACEBOOK.profile_id.
    	 */
    	protected final static ForeignKey fk_user = new ForeignKey(PROFILE_ID).REFERENCES("FACEBOOK", Facebook.PROFILE_ID);
    }
    
    /**
     * Table TWITTER
     * The Twitter Page list
     */
    public static final class Twitter extends Table 
    {
    	public static final String _tablename = "TWITTER";
    	
    	public static final String JSON_TAG_USER = "user";
    	public static final String JSON_TAG_RT_STATUS = "retweeted_status";
    	
    	@IgnoreField
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	@ForeignField
    	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column NAME = new Column("name", ColumnType.TEXT);
    	public static final Column URL = new Column("url", ColumnType.TEXT);
    	public static final Column ICON = new Column("icon", ColumnType.TEXT);
    	public static final Column THEME = new Column("theme", ColumnType.TEXT); 
        
        protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * Links each TWITTER row to its PAGE row through the page value supplied as fk.
    	 */
    	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
    }
    
    /**
     * Table TWITTER_USER
     * The Twitter users, authors of the tweets
     */
    public static final class TwitterUser extends Table 
    {
    	public static final String _tablename = "TWITTER_USER";
    	
    	public static final String ALIAS_RT = "_rt";
    	
    	public static final Column ID = new Column("id", ColumnType.TEXT);
    	public static final Column NAME = new Column("name", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column NICKNAME = new Column("screen_name", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column LOCATION = new Column("location", ColumnType.TEXT);
    	public static final Column URL = new Column("url", ColumnType.TEXT);
    	public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
    	public static final Column IMAGE = new Column("profile_image_url", ColumnType.TEXT);

    	/**
    	 * URL_PAGE is filled from fk by getValuesFromJson, yet no ForeignKey field is declared for
    	 * it here.
    	 */
    	@ForeignField
    	public static final Column URL_PAGE = new Column("url_page", ColumnType.TEXT);
    	
    	/**
    	 * Keyed by the TEXT id column, which is read from the JSON key id.
    	 */
    	protected final static PrimaryKey pk = new PrimaryKey(ID);
    }
    
    /**
     * Table TWEET
     * The Twitter Page Data, list of entries.
     */
    public static final class Tweet extends Table 
    {
    	public static final String _tablename = "TWEET";
    	
    	public static final Column ID = new Column("id", ColumnType.TEXT);
    	public static final Column TEXT = new Column("text", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column SOURCE = new Column("source", ColumnType.TEXT);
    	public static final Column SOURCE_RT = new Column("source_rt", ColumnType.TEXT);
    	public static final Column DATE = new Column("created_at", ColumnType.TEXT);
    	public static final Column DATE_RT = new Column("created_at_rt", ColumnType.TEXT);
    	public static final Column USER = new Column("user", ColumnType.TEXT);
    	public static final Column USER_RT = new Column("user_rt", ColumnType.TEXT);
    	
    	protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * USER and USER_RT both reference TWITTER_USER.id. Neither is a ForeignField, so both come
    	 * from the JSON keys user and user_rt.
    	 */
    	protected final static ForeignKey fk_user = new ForeignKey(USER).REFERENCES("TWITTER_USER", TwitterUser.ID);
    	protected final static ForeignKey fk_user_rt = new ForeignKey(USER_RT).REFERENCES("TWITTER_USER", TwitterUser.ID);

    }
    
    /**
     * Table WEB
     * The Web Page list
     */
    public static final class Web extends Table 
    {
    	public static final String _tablename = "WEB";
    	
    	@IgnoreField
    	public static final Column ID = new Column("_id", ColumnType.INTEGER);
    	@ForeignField
    	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    	public static final Column TYPE = new Column("web_type", ColumnType.TEXT);
    	public static final Column URL = new Column("url", ColumnType.TEXT);
    	public static final Column CONTENT = new Column("content", ColumnType.TEXT);
    	
    	protected final static PrimaryKey pk = new PrimaryKey(ID);
    	/**
    	 * Links each WEB row to its PAGE row through the page value supplied as fk.
    	 */
    	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
    }
    
    /**
     * Table VIDEO
     * The Video Page list
     */
  public static final class Video extends Table 
  {
  	public static final String _tablename = "VIDEO";
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
  	/**
  	 * VIDEO_ID uses the column name "id", distinct from the ignored _id primary key.
  	 */
  	public static final Column VIDEO_ID = new Column("id", ColumnType.TEXT);
    public static final Column NAME = new Column("name", ColumnType.TEXT);
    public static final Column URL = new Column("url", ColumnType.TEXT);
    public static final Column THEME = new Column("theme", ColumnType.TEXT);
    public static final Column SOURCE = new Column("source", ColumnType.TEXT);
    public static final Column ICON = new Column("icon", ColumnType.TEXT);
    @IgnoreField
    public static final Column LASTUPDATED = new Column("lastupdated", ColumnType.TEXT);
    
    protected final static PrimaryKey pk = new PrimaryKey(ID);
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
     
  /**
   * Table VIDEO_DATA
   * The Video Page Data, list of entries.
   */
  public static final class VideoData extends Table 
  {
  	public static final String _tablename = "VIDEO_DATA";
  	
  	public static final String JSON_TAG_VIMEO_ID = "id";
  	public static final String JSON_TAG_VIMEO_THUMBNAIL = "thumbnail_large";
  	public static final String JSON_TAG_VIMEO_UPLOAD_DATE = "upload_date";
  	
  	public static final Column ID = new Column("_id", ColumnType.TEXT);
      public static final Column TITLE = new Column("title", ColumnType.TEXT);
      public static final Column DATE = new Column("date", ColumnType.TEXT);
      public static final Column THUMBNAIL = new Column("thumbnail", ColumnType.TEXT);
      public static final Column LINK = new Column("link", ColumnType.TEXT);
      @ForeignField
      public static final Column SOURCE_URL = new Column("source_url", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
      /**
       * SOURCE_URL is the ForeignField, so every row takes fk, which must match a VIDEO.url for
       * the reference to hold.
       */
      protected final static ForeignKey fk_id = new ForeignKey(SOURCE_URL).REFERENCES("VIDEO", Video.URL);
  }
  
  /**
   * Table GPLUS
   * The Google+ Page list
   */
  public static final class Gplus extends Table
  {
  	public static final String _tablename = "GPLUS";
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
  	public static final Column NAME = new Column("name", ColumnType.TEXT);
  	public static final Column GOOGLE_ID = new Column("google_id", ColumnType.TEXT);
  	public static final Column THEME = new Column("theme", ColumnType.TEXT);
  	public static final Column ICON = new Column("icon", ColumnType.TEXT); 
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table GPLUS_DATA
   * The Gplus Data, list of entries.
   */
  public static final class GplusData extends Table 
  {
  	public static final String _tablename = "GPLUS_DATA";
  	
  	public static final String JSON_TAG_ID = "id";
  	public static final String JSON_TAG_OBJECT_TYPE = "objectType";
  	public static final String JSON_TAG_CONTENT = "content";
  	public static final String JSON_TAG_OBJECT = "object";
  	public static final String JSON_TAG_ACTOR = "actor";
  	public static final String JSON_TAG_NAME = "displayName";
  	public static final String JSON_TAG_IMAGE  = "image";
  	public static final String JSON_TAG_UPDATED = "updated";
  	public static final String JSON_TAG_URL = "url";
  	public static final String JSON_TAG_ATTACHMENTS = "attachments";
  	public static final String JSON_TAG_THUMBNAILS = "thumbnails";
  	public static final String JSON_TAG_FULL_IMAGE = "fullImage";
  	public static final String JSON_TAG_ITEMS = "items";
  	public static final String JSON_TAG_NEXT_PAGE_TOKEN = "nextPageToken";
  	
  	public static final Column ID = new Column("_id", ColumnType.TEXT);
  	public static final Column TYPE = new Column("type", ColumnType.TEXT);
  	public static final Column CONTENT = new Column("content", ColumnType.TEXT);
  	public static final Column DATE = new Column("date", ColumnType.TEXT);
      public static final Column URL = new Column("url", ColumnType.TEXT);
      public static final Column POST_IMAGE = new Column("post_image", ColumnType.TEXT);
      public static final Column ACTOR_ID = new Column("actor_id", ColumnType.TEXT);
      public static final Column ACTOR_NAME = new Column("actor_name", ColumnType.TEXT);
      public static final Column ACTOR_IMAGE = new Column("actor_image", ColumnType.TEXT);
      public static final Column GOOGLE_ID = new Column("google_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
      /**
       * GOOGLE_ID references GPLUS.google_id but is not a ForeignField, so it is read from the
       * JSON key google_id.
       */
      protected final static ForeignKey fk_id = new ForeignKey(GOOGLE_ID).REFERENCES("GPLUS", Gplus.GOOGLE_ID);
  }
  
  /**
   * Table MAP
   * The Map Page list
   */
  public static final class Map extends Table 
  {
  	public static final String _tablename = "MAP"; 
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      public static final Column NAME = new Column("name", ColumnType.TEXT);
      public static final Column LATITUDE = new Column("latitude", ColumnType.TEXT);
      public static final Column LONGITUDE = new Column("longitude", ColumnType.TEXT);
      public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
      /**
       * Links each MAP row to its PAGE row through the page value supplied as fk.
       */
      protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table AUDIO
   * The Audio Page list
   */
  public static final class Audio extends Table 
  {
  	public static final String _tablename = "AUDIO";

      public static final String JSON_TAG_RESULTS = "results";

  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      public static final Column NAME = new Column("name", ColumnType.TEXT);
      /**
       * URL is the column that AudioTrack.SOURCE_URL references.
       */
      public static final Column URL = new Column("url", ColumnType.TEXT);
      public static final Column THEME = new Column("theme", ColumnType.TEXT);
      public static final Column SOURCE = new Column("source", ColumnType.TEXT);
      public static final Column ICON = new Column("icon", ColumnType.TEXT);
  	
  	protected final static PrimaryKey pk = new PrimaryKey(ID);
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table AUDIO_ARTIST
   * The audio artist list
   */
  public static final class AudioArtist extends Table 
  {
	  public static final String _tablename = "AUDIO_ARTIST";
	  
	  // From SoundCloud
	  public static final String JSON_SOUNDCLOUD_USER_TAG = "user";
	  /**
	   * These are source JSON keys, not columns. getValuesFromJson reads only keys equal to column
	   * names, so among these only "username" matches a column (USERNAME) directly.
	   */
	  public static final String JSON_SOUNDCLOUD_ARTIST_ID = "user_id";
	  public static final String JSON_SOUNDCLOUD_ARTIST_NAME = "username";
	  public static final String JSON_SOUNDCLOUD_ARTIST_AVATAR = "avatar_url";
	  public static final String JSON_SOUNDCLOUD_ARTIST_URL = "permalink_url";
	  
	  // From iTunes
	  public static final String JSON_ITUNES_ARTIST_ID = "artistId";
	  public static final String JSON_ITUNES_ARTIST_NAME = "artistName";
	  public static final String JSON_ITUNES_ARTIST_AVATAR = "artworkUrl100";
	  public static final String JSON_ITUNES_ARTIST_URL = "artistViewUrl";
	  
	  // (SoundCloud, iTunes)
	  public static final Column ID = new Column("id", ColumnType.TEXT);
	  public static final Column USERNAME = new Column("username", ColumnType.TEXT);
	  public static final Column AVATAR = new Column("avatar", ColumnType.TEXT);
	  public static final Column LINK = new Column("link", ColumnType.TEXT);
	  
	  protected final static PrimaryKey pk = new PrimaryKey(ID);
  }
  
  /**
   * Table AUDIO_TRACK
   * The Audio Player Track list
   */
  @SuppressLint("SimpleDateFormat") 
  public static final class AudioTrack extends Table
  {
	  public static final String _tablename = "AUDIO_TRACK";
	  
	  // From Sound Cloud
	  public static final String JSON_SOUNDCLOUD_TRACK_ID = "id";
	  public static final String JSON_SOUNDCLOUD_TRACK_NAME = "title";
	  public static final String JSON_SOUNDCLOUD_TRACK_DATE = "created_at";
	  public static final String JSON_SOUNDCLOUD_TRACK_IMAGE = "artwork_url";
      public static final String JSON_SOUNDCLOUD_STREAM_URL = "stream_url";
      public static final String JSON_SOUNDCLOUD_TRACK_PURCHASE_URL = "purchase_url";
	  
	  // From iTunes
	  public static final String JSON_ITUNES_TRACK_ID = "trackId";
	  public static final String JSON_ITUNES_TRACK_NAME = "trackName";
	  public static final String JSON_ITUNES_TRACK_DATE = "releaseDate";
	  public static final String JSON_ITUNES_TRACK_IMAGE = "artworkUrl100";
	  public static final String JSON_ITUNES_STREAM_URL = "previewUrl";
	  public static final String JSON_ITUNES_ALBUM_NAME = "collectionName";
          public static final String JSON_ITUNES_TRACK_PURCHASE_URL = "collectionViewUrl";
	  public static final String JSON_ITUNES_WRAPPER = "wrapperType";
	  public static final String JSON_ITUNES_WRAPPER_COLLECTION = "collection";
	  public static final String JSON_ITUNES_WRAPPER_TRACK = "track";
	  
	  /**
	   * The quoted 'Z' matches a literal letter Z, so no offset is read. Parsed times take the
	   * formatter's own time zone, UTC, which that Z names.
	   */
	  public static final SimpleDateFormat ITUNES_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	  static {
		  // Runs when AudioTrack is initialized, before any code can reach the shared formatter.
		  ITUNES_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	  }
	  /**
	   * The unquoted Z parses a numeric offset such as +0200 from the text, so the parsed instant
	   * follows the string's own offset. Formatting uses the default zone, since none is set.
	   */
	  public static final SimpleDateFormat SOUNDCLOUD_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	  
	  // (SoundCloud, iTunes)
	  public static final Column ID = new Column("_id", ColumnType.TEXT);
	  public static final Column ARTIST_ID = new Column("artist_id", ColumnType.TEXT);
	  public static final Column ALBUM_NAME = new Column("album_name", ColumnType.TEXT);
	  public static final Column IMAGE = new Column("image", ColumnType.TEXT);
	  public static final Column DURATION = new Column("duration", ColumnType.TEXT);
	  public static final Column DATE = new Column("date", ColumnType.TEXT);
	  public static final Column TAG_LIST = new Column("tag_list", ColumnType.TEXT);
	  public static final Column TITLE = new Column("title", ColumnType.TEXT);
	  public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
	  public static final Column URL = new Column("url", ColumnType.TEXT);
	  public static final Column PURCHASE_URL = new Column("purchase_url", ColumnType.TEXT);
	  
	  @ForeignField
	  public static final Column SOURCE_URL = new Column("source_url", ColumnType.TEXT, ColumnConstraint.NOTNULL);
	  
	  protected final static PrimaryKey pk = new PrimaryKey(ID);
	  protected final static ForeignKey fk_source = new ForeignKey(SOURCE_URL).REFERENCES("AUDIO", Audio.URL);
	  /**
	   * ARTIST_ID references AUDIO_ARTIST.id and is read from the JSON. SOURCE_URL, the
	   * ForeignField, is filled from fk and references AUDIO.url.
	   */
	  protected final static ForeignKey fk_user = new ForeignKey(ARTIST_ID).REFERENCES("AUDIO_ARTIST", AudioArtist.ID);
  }
  
  /**
   * Table CONTACT
   * The Contacts Page list
   */
  public static final class Contact extends Table 
  {
  	public static final String _tablename = "CONTACT"; 
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      public static final Column NAME = new Column("name", ColumnType.TEXT);
      public static final Column IMAGE = new Column("image", ColumnType.TEXT);
      public static final Column ADDRESS = new Column("address", ColumnType.TEXT);
      public static final Column CP = new Column("cp", ColumnType.TEXT);
      public static final Column CITY = new Column("city", ColumnType.TEXT);
      public static final Column STATE = new Column("state", ColumnType.TEXT); 
      public static final Column MOBILE = new Column("mobile", ColumnType.TEXT); 
      public static final Column MAIL = new Column("mail", ColumnType.TEXT); 
      public static final Column TWITTER = new Column("twitter", ColumnType.TEXT); 
      public static final Column FACEBOOK = new Column("facebook", ColumnType.TEXT);
      public static final Column INFO = new Column("info", ColumnType.TEXT);
      public static final Column THEME = new Column("theme", ColumnType.TEXT);
  	
  	protected final static PrimaryKey pk = new PrimaryKey(ID);
  	/**
  	 * Links each CONTACT row to its PAGE row through the page value supplied as fk.
  	 */
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
    
  /**
   * Table BIOGRAPHY
   * The Biography Page List
   */
  public static final class Biography extends Table 
  {
  	public static final String _tablename = "BIOGRAPHY";
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
  	public static final Column NAME = new Column("name", ColumnType.TEXT);
  	public static final Column IMAGE = new Column("image", ColumnType.TEXT);
  	public static final Column BIRTHDAY = new Column("birthday", ColumnType.TEXT);
  	public static final Column CITY = new Column("city", ColumnType.TEXT);
  	public static final Column PROF = new Column("prof", ColumnType.TEXT);
  	public static final Column PUBS = new Column("pubs", ColumnType.TEXT);
  	public static final Column COLLABORATIONS = new Column("collaborations", ColumnType.TEXT);
  	public static final Column LIKE = new Column("like", ColumnType.TEXT);
  	public static final Column PHRASES = new Column("phrases", ColumnType.TEXT);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
  	/**
  	 * Links each BIOGRAPHY row to its PAGE row through the page value supplied as fk.
  	 */
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table LIVESTREAM
   * The Live Stream Page List
   */
  public static final class LiveStream extends Table 
  {
  	public static final String _tablename = "LIVESTREAM"; 
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      public static final Column NAME = new Column("name", ColumnType.TEXT);
      public static final Column CHANNEL = new Column("channel", ColumnType.TEXT);
      public static final Column THEME = new Column("theme", ColumnType.TEXT);
      public static final Column SOURCE = new Column("source", ColumnType.TEXT);
      public static final Column ICON = new Column("icon", ColumnType.TEXT);
      public static final Column URL = new Column("url", ColumnType.TEXT);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
  	/**
  	 * Links each LIVESTREAM row to its PAGE row through the page value supplied as fk.
  	 */
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table MCOMMERCE
   * The Mobile Commerce Page List
   */
  public static final class MCommerce extends Table 
  {
  	public static final String _tablename = "MCOMMERCE";
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
  	public static final Column USERNAME = new Column("user_name", ColumnType.TEXT);
  	public static final Column MOBICARTKEY = new Column("mobi_cart_key", ColumnType.TEXT);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
  	/**
  	 * Links each MCOMMERCE row to its PAGE row through the page value supplied as fk.
  	 */
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table FAVTOPIC
   * The Favorite Topic Page List
   */
  public static final class FavTopic extends Table 
  {
  	public static final String _tablename = "FAVTOPIC";
  	
  	@IgnoreField
  	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      public static final Column NAME = new Column("name", ColumnType.TEXT);
      public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
      /**
       * HASHTAG is the column that FavTopicData.HASHTAG references.
       */
      public static final Column HASHTAG = new Column("hashtag", ColumnType.TEXT);
      public static final Column THEME = new Column("theme", ColumnType.TEXT);
      public static final Column ICON = new Column("icon", ColumnType.TEXT);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
  /**
   * Table FAVTOPIC_DATA
   * The Favorite Topic Data Page List
   */
  public static final class FavTopicData extends Table 
  {
  	public static final String _tablename = "FAVTOPIC_DATA";
  	
  	public static final String JSON_TAG_MAXID = "max_id";
  	public static final String JSON_TAG_SINCEID = "since_id";
  	public static final String JSON_TAG_NEXT_PAGE_TOKEN = "next_page";
  	public static final String JSON_TAG_RESULTS = "results";
  	
  	public static final Column ID = new Column("id", ColumnType.TEXT);
  	public static final Column DATE = new Column("created_at", ColumnType.TEXT);
      public static final Column USER_ID = new Column("from_user", ColumnType.TEXT);
      public static final Column USER_NAME = new Column("from_user_name", ColumnType.TEXT);
      public static final Column USER_IMAGE = new Column("profile_image_url", ColumnType.TEXT);
      public static final Column SOURCE = new Column("source", ColumnType.TEXT);
      public static final Column CONTENT = new Column("text", ColumnType.TEXT);
      @ForeignField
      public static final Column HASHTAG = new Column("hashtag", ColumnType.TEXT, ColumnConstraint.NOTNULL);
      
      protected final static PrimaryKey pk = new PrimaryKey(ID);
      /**
       * HASHTAG is the ForeignField, so every row takes fk, which must match a FAVTOPIC.hashtag
       * for the reference to hold.
       */
      protected final static ForeignKey fk_id = new ForeignKey(HASHTAG).REFERENCES("FAVTOPIC", FavTopic.HASHTAG);
  }

  /**
   * Table PDF
   * The PDF Page List
   */
  public static final class Pdf extends Table 
  {
	public static final String _tablename = "PDF";
	  
	@IgnoreField
	public static final Column ID = new Column("_id", ColumnType.INTEGER);
  	@ForeignField
  	public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
	public static final Column NAME = new Column("name", ColumnType.TEXT);
    public static final Column URL = new Column("url", ColumnType.TEXT);
    public static final Column ICON = new Column("icon", ColumnType.TEXT);
      
    protected final static PrimaryKey pk = new PrimaryKey(ID);
  	/**
  	 * Links each PDF row to its PAGE row through the page value supplied as fk.
  	 */
  	protected final static ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES("PAGE", Page.PAGE_ID);
  }
  
}
