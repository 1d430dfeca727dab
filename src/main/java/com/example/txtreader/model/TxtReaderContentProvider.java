/*
 * Content provider that maps three fixed paths onto three SQLite tables and passes queries,
 * inserts, updates and deletes straight through to them. The UriMatcher code of each path is also
 * its index into TABLES, so the static block and TABLES must keep the same order. The helper is
 * created in onCreate and opens the database on first use; applyBatch runs a whole batch in one
 * transaction.
 */
package com.example.txtreader.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The app's data in SQLite: the shelf (BookTable), the .txt files found on storage (BookTable2)
 * and the shelf's groups (FolderUris).
 */
public class TxtReaderContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.txtreader";

    public static class BookTable {
        public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/booklist");
    }

    public static class BookTable2 {
        public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/txtfiles");
    }

    //FolderDao reads a new id after this path's single 8-character segment
    public static class FolderUris {
        public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/bookdirs");
    }

    /**
     * Indexed by matcher code: 0 books, 1 txt_files, 2 folders.
     */
    private static final String[] TABLES = {"books", "txt_files", "folders"};
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "booklist", 0);
        matcher.addURI(AUTHORITY, "txtfiles", 1);
        matcher.addURI(AUTHORITY, "bookdirs", 2);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private String table(Uri uri) {
        int match = matcher.match(uri);
        // Any other path, including one with an id appended such as booklist/5, has no match and
        // throws IllegalArgumentException.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table name comes only from the matcher, never from the caller; no grouping or having
        // is applied.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every path reports a directory type named after its table, e.g.
        // vnd.android.cursor.dir/books.
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert gives -1 when the row is not inserted, and that still comes back
        // as a uri ending in -1; callers read the id from the last segment.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As in SQLite, a null selection deletes every row of the table.
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The transaction opens before super.applyBatch sends each operation through this
        // provider's own insert, update and delete on the same database, so all of them join it.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Marked successful only after every operation returns; an exception skips this line
            // and endTransaction rolls the whole batch back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database version 1; onUpgrade does nothing, so a higher version number would change
            // no tables.
            super(context, "txtreader.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT, book_path TEXT,"
                    + " book_progress REAL DEFAULT 0, book_chapters TEXT, book_summary TEXT, last_read_time INTEGER,"
                    + " book_length INTEGER, book_place1 TEXT, book_place2 TEXT, book_place3 TEXT,"
                    + " book_buf_begin INTEGER DEFAULT 0, current_chapter_title TEXT, book_marks TEXT)");
            // if_opened starts at 0 for each found file; DataTest expects 1 once saveBooks has put
            // the file on the shelf.
            db.execSQL("CREATE TABLE txt_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_path TEXT, book_name TEXT,"
                    + " book_length INTEGER, book_name_firstletter TEXT, last_modify_time TEXT, parent_path TEXT,"
                    + " sd_root TEXT, if_opened INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_name TEXT, folder_sequence INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
