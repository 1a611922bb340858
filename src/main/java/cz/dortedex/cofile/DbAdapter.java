/*
 * Keeps a SQLite database and serves it two ways. One is directly, through open(), getCntRow() and
 * close() on an instance built with a Context. The other is as a content provider whose query,
 * insert, update and delete choose a table by matching the URI path against the names in
 * DbContract. Both ways go through the nested DatabaseHelper, which creates the schema on first
 * open and upgrades older databases in place. The direct methods need open() first, because it
 * sets mDb and mDbHelper.
 */
package cz.dortedex.cofile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Database access helper and content provider for the favorite, computers
 * and ftp tables.
 */
public class DbAdapter extends ContentProvider {

	private static final String DATABASE_NAME = "CoFile";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist. A
	 * fresh install gets only onCreate, which already builds the ftp table and the favorite port
	 * column.
	 */
	private static final int DATABASE_VERSION = 3;

	public final static String TABLE_FAVORITE = "favorite";
	public final static String TABLE_COMPUTERS = "computers";
	public final static String TABLE_FTP = "ftp";

	public final static String COL_ID = "_id";

	public final static String COL_NAME = "name";
	public final static String COL_TYPE = "type";

	public final static String COL_DIRECTORY = "directory";
	public final static String COL_DOMAIN = "domain";
	public final static String COL_SHARED_DIR = "shared_dir";
	public final static String COL_PORT = "port";

	public final static String COL_COMPUTER_NAME = "computer_name";
	public final static String COL_USER_PASSW = "user_passw";
	public final static String COL_USER_NAME = "user_name";
	public final static String COL_CREATED = "created";
	public final static String COL_MODIFIED = "modified";

    public final static int FAV_TYPE_LOCAL = 1;
    public final static int FAV_TYPE_SHARE = 2;
    public final static int FAV_TYPE_FTP = 3;
    public final static int FAV_TYPE_GDRIVE = 4;


    /**
     * Each array names every column of its table in the order onCreate declares them: eleven for
     * favorite and nine each for computers and ftp. Used as a projection, it selects all columns
     * by name.
     */
    public static final String[] colsFavorite = { COL_ID, COL_NAME, COL_TYPE, COL_DIRECTORY, COL_COMPUTER_NAME,
            COL_DOMAIN,  COL_PORT, COL_USER_NAME,COL_USER_PASSW,
            COL_CREATED, COL_MODIFIED
    };

    public static final String[] colsComputers = { COL_ID, COL_NAME,
            COL_COMPUTER_NAME, COL_DOMAIN, COL_SHARED_DIR, COL_USER_NAME,
            COL_USER_PASSW, COL_CREATED, COL_MODIFIED };

    public static final String[] colsFtp = { COL_ID, COL_NAME,
            COL_COMPUTER_NAME, COL_PORT, COL_SHARED_DIR, COL_USER_NAME,
            COL_USER_PASSW, COL_CREATED, COL_MODIFIED };

	
	/**
	 * Set only by the constructors and read only by open(); the provider methods use getContext()
	 * instead.
	 */
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Because _id is INTEGER PRIMARY KEY, it aliases SQLite's rowid, so the id returned by
			// SQLiteDatabase.insert is this column's value.
			db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " ("
					+ COL_ID + " INTEGER PRIMARY KEY, "
                    + COL_NAME + " TEXT,"
					+ COL_TYPE + " INT,"
					+ COL_DIRECTORY + " TEXT,"
					+ COL_COMPUTER_NAME + " TEXT," + COL_DOMAIN + " TEXT," + COL_PORT +  " INTEGER,"
					+ COL_USER_NAME + " TEXT,"+ COL_USER_PASSW + " TEXT,"
					+ COL_CREATED + " INTEGER, "
					+ COL_MODIFIED + " INTEGER "
                    + "); ");

			db.execSQL("CREATE TABLE " + TABLE_COMPUTERS + " ("
					+ COL_ID + " INTEGER PRIMARY KEY, "
					+ COL_NAME + " TEXT,"
					+ COL_COMPUTER_NAME + " TEXT,"
					+ COL_DOMAIN + " TEXT,"
					+ COL_SHARED_DIR + " TEXT,"
					+ COL_USER_NAME + " TEXT,"+ COL_USER_PASSW + " TEXT,"
					+ COL_CREATED + " INTEGER, "
					+ COL_MODIFIED + " INTEGER "
					+ "); ");


            db.execSQL("CREATE TABLE " + TABLE_FTP + " ("
                    + COL_ID + " INTEGER PRIMARY KEY, "
                    + COL_NAME + " TEXT,"
                    + COL_COMPUTER_NAME + " TEXT,"
                    + COL_PORT + " INTEGER,"
                    + COL_SHARED_DIR + " TEXT,"
                    + COL_USER_NAME + " TEXT,"+ COL_USER_PASSW + " TEXT,"
                    + COL_CREATED + " INTEGER, "
                    + COL_MODIFIED + " INTEGER "
                    + "); ");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
            // onUpgrade tries both steps whatever oldVersion is. Each step sits in its own try, so
            // if it fails (for example because the ftp table or the port column already exists)
            // the failure is ignored and the other step still runs.
            try{
                db.execSQL("CREATE TABLE " + TABLE_FTP + " ("
                        + COL_ID + " INTEGER PRIMARY KEY, "
                        + COL_NAME + " TEXT,"
                        + COL_COMPUTER_NAME + " TEXT,"
                        + COL_PORT + " INTEGER,"
                        + COL_SHARED_DIR + " TEXT,"
                        + COL_USER_NAME + " TEXT,"+ COL_USER_PASSW + " TEXT,"
                        + COL_CREATED + " INTEGER, "
                        + COL_MODIFIED + " INTEGER "
                        + "); ");
            }catch(Exception ex){
            }

            try{
                // ALTER TABLE adds port after modified. On upgraded databases the column therefore
                // sits at the end instead of after domain, which does not matter to code that
                // addresses columns by name.
                db.execSQL("ALTER table " + TABLE_FAVORITE+ " ADD COLUMN "+ COL_PORT+ " INTEGER ");
            }catch(Exception ex){}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Android uses this no-argument constructor when it instantiates the provider. The provider
	 * methods then work through the helper that onCreate builds.
	 */
	public DbAdapter() {
		this.mCtx = getContext();
	}

	/**
	 * Open the database, creating it if it does not exist yet.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		mDb.execSQL("PRAGMA foreign_keys=ON");
		return this;
	}

	/**
	 * Closes the helper's database, after which mDb must not be used until open() is called again.
	 */
	public void close() {
		mDbHelper.close();
	}

	public String getDbPath() {
		return mDb.getPath();
	}

	/**
	 * Queries only the _id column of the named table with no filter and returns the cursor's row
	 * count: a table holding three favorites gives 3. It needs open() to have set mDb.
	 */
	public int getCntRow(String sTabName) {
		Cursor notes = mDb.query(sTabName, new String[] { "_id" }, null, null,
				null, null, null);
		notes.moveToFirst();
		int iCnt = notes.getCount();
		notes.close();
		return iCnt;
	}

	/*--------------------------- Content Provider  --------------------------- */

	private static final int SELECT_FAVORITE 	= 0;
	private static final int SELECT_COMPUTERS 	= 1;
	private static final int SELECT_FTP 	= 2;
	private static final int UPDATE_FAVORITE 	= 10;
	private static final int UPDATE_COMPUTER 	= 11;
	private static final int UPDATE_FTP 	=12;
	private static final int INSERT_FAVORITE 	= 20;
	private static final int INSERT_COMPUTER 	= 22;
	private static final int INSERT_FTP 	= 23;
	private static final int DELETE_FAVORITE 	= 30;
	private static final int DELETE_COMPUTER 	= 32;
	private static final int DELETE_FTP 	=33;
 
	private static final UriMatcher uriMatcher;

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	static {
		// With NO_MATCH, match returns -1 for any unregistered path. Each path is the authority
		// plus one DbContract segment, and the codes group by operation: 0–2 select, 10–12 update,
		// 20–23 insert, 30–33 delete. The operation comes from the path, not the method, so
		// passing an insert URI to query throws.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.SELECT_FAVORITE, SELECT_FAVORITE);
		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.SELECT_COMPUTERS, SELECT_COMPUTERS);
		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.SELECT_FTP, SELECT_FTP);

		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.UPDATE_FAVORITE, UPDATE_FAVORITE);
		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.UPDATE_COMPUTER, UPDATE_COMPUTER);
        uriMatcher.addURI(DbContract.AUTHORITY, DbContract.UPDATE_FTP, UPDATE_FTP);

		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.INSERT_FAVORITE, INSERT_FAVORITE);
		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.INSERT_COMPUTER, INSERT_COMPUTER);
        uriMatcher.addURI(DbContract.AUTHORITY, DbContract.INSERT_FTP, INSERT_FTP);

		uriMatcher.addURI(DbContract.AUTHORITY, DbContract.DELETE_FAVORITE, DELETE_FAVORITE);
        uriMatcher.addURI(DbContract.AUTHORITY, DbContract.DELETE_COMPUTER, DELETE_COMPUTER);
        uriMatcher.addURI(DbContract.AUTHORITY, DbContract.DELETE_FTP, DELETE_FTP);
	}

	/**
	 * Only builds the helper; the database file is opened lazily by the first getReadableDatabase
	 * or getWritableDatabase call in a provider method.
	 */
	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return false;
	}

	/**
	 * Recognizes only the three select URIs, and all of them give the directory MIME type. Any
	 * other URI, including the insert, update and delete ones, throws IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		String contentType;

		switch (uriMatcher.match(uri)) {
			case SELECT_FAVORITE:
				contentType = DbContract.MIME_TYPE_DIR;
			break;
			case SELECT_COMPUTERS:
				contentType = DbContract.MIME_TYPE_DIR;
			break;
            case SELECT_FTP:
                contentType = DbContract.MIME_TYPE_DIR;
            break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}
 

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor;

		// projection, selection, selectionArgs and sortOrder go straight to SQLiteDatabase.query,
		// where a null projection returns all columns. The returned cursor stays open, and the
		// caller closes it.
		switch (uriMatcher.match(uri)) {
			case SELECT_FAVORITE:
				cursor = db.query(TABLE_FAVORITE, projection,  selection, selectionArgs, null, null, sortOrder);
			break;
			case SELECT_COMPUTERS:
				cursor = db.query(TABLE_COMPUTERS, projection,  selection, selectionArgs, null, null, sortOrder);
			break;
            case SELECT_FTP:
                cursor = db.query(TABLE_FTP, projection,  selection, selectionArgs, null, null, sortOrder);
                break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return cursor;
	}


	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri uriRet = null;
		Long pk = (long) -1;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// The two timestamps come from separate clock reads, so they can differ by a millisecond,
		// and they overwrite any values the caller supplied. initialValues is changed in place and
		// must not be null.
		initialValues.put(DbAdapter.COL_CREATED, System.currentTimeMillis());
		initialValues.put(DbAdapter.COL_MODIFIED, System.currentTimeMillis());

		switch (uriMatcher.match(uri)) {
			case INSERT_FAVORITE:
				pk = db.insert(TABLE_FAVORITE, null, initialValues);
				uriRet = ContentUris.withAppendedId(uri, pk);
			break;
			case INSERT_COMPUTER:
				pk = db.insert(TABLE_COMPUTERS, null, initialValues);
				uriRet = ContentUris.withAppendedId(uri, pk);
			break;
            case INSERT_FTP:
                pk = db.insert(TABLE_FTP, null, initialValues);
                uriRet = ContentUris.withAppendedId(uri, pk);
            break;

		}

		return uriRet;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int cnt = 0;
		// Every update stamps modified and leaves created alone. values is changed in place.
		values.put(DbAdapter.COL_MODIFIED, System.currentTimeMillis());

		// An unmatched URI changes nothing and returns 0, unlike query and getType, which throw.
		switch (uriMatcher.match(uri)) {
			case UPDATE_FAVORITE:
				cnt = db.update(TABLE_FAVORITE, values, selection, selectionArgs);
			break;
			case UPDATE_COMPUTER:
				cnt = db.update(TABLE_COMPUTERS, values, selection, selectionArgs);
			break;
            case UPDATE_FTP:
                cnt = db.update(TABLE_FTP, values, selection, selectionArgs);
            break;
		}

		return cnt;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int cnt = 0;

		// A null selection deletes every row of the chosen table. An unmatched URI deletes nothing
		// and returns 0.
		switch (uriMatcher.match(uri)) {
			case DELETE_FAVORITE:
				cnt = db.delete(TABLE_FAVORITE, selection, selectionArgs);
			break;
			case DELETE_COMPUTER:
				cnt = db.delete(TABLE_COMPUTERS, selection, selectionArgs);
			break;
            case DELETE_FTP:
                cnt = db.delete(TABLE_FTP, selection, selectionArgs);
                break;

		}
		return cnt;
	}
}
