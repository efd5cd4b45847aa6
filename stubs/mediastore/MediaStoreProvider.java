/*
 * Serves every media URI from one in-memory SQLite table, unlike the device provider, which keeps
 * its rows on disk and tells URIs apart.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the device's media provider (authority "media"): one in-memory SQLite table of
 * files with the columns that MediaLoader reads, plus media_type and date_modified. Queries hand
 * projection, selection, arguments and order to SQLite; insert adds a row.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + MediaStore.Files.FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.MediaColumns.DATA + " TEXT, "
                + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                + MediaStore.MediaColumns.WIDTH + " INTEGER, "
                + MediaStore.MediaColumns.HEIGHT + " INTEGER, "
                + MediaStore.MediaColumns.DURATION + " INTEGER, "
                + MediaStore.MediaColumns.SIZE + " INTEGER, "
                + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                + MediaStore.MediaColumns.BUCKET_ID + " TEXT, "
                + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
                + MediaStore.MediaColumns.ORIENTATION + " INTEGER, "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + " INTEGER, "
                + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and answers 0, where the device provider removes matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
