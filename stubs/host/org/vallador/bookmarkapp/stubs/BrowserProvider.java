// Stand-in for the system browser's bookmark provider (content://browser/bookmarks): an in-memory
// SQLite table of bookmarks (bookmark = 1) and history (bookmark = 0). Host side: the start and tests register it.
package org.vallador.bookmarkapp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Register under Robolectric with {@code Robolectric.buildContentProvider(BrowserProvider.class).create("browser")}.
 */
public class BrowserProvider extends ContentProvider {
    public static final String AUTHORITY = "browser";
    private static final String TABLE = "bookmarks";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, one per provider instance.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " url TEXT, title TEXT, favicon BLOB, date INTEGER,"
                        + " bookmark INTEGER NOT NULL DEFAULT 0, created INTEGER, visits INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw in this stub, whereas the browser's bookmark provider updates the matching
        // rows.
        throw new UnsupportedOperationException("update is not served by this stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes throw here; the browser's provider deletes the matching rows.
        throw new UnsupportedOperationException("delete is not served by this stand-in");
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/bookmark";
    }

    private static void checkUri(Uri uri) {
        // Only the bare bookmarks path passes, so a row URI such as bookmarks/5 is rejected here,
        // while the browser's provider serves it.
        if (!AUTHORITY.equals(uri.getAuthority()) || !TABLE.equals(uri.getPath().replaceAll("^/|/$", ""))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
