/*
 * Stores book groups through the content provider, each with a name and a folder_sequence that
 * sets display order, listed in descending sequence. A new folder takes its own id as its
 * sequence. Swapping two folders exchanges their sequences both in the table and in the objects
 * passed in. Membership lives in the books' book_place3, which getAllFolders counts per folder.
 */
package com.example.txtreader.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtReaderContentProvider;

import java.util.ArrayList;
import java.util.List;

public class FolderDao {

    public static int getFolderId(ContentResolver contentResolver, String aPlaceName) {
        // Returns the _id of the first folder with exactly this name, or -1 when there is no match
        // or no cursor.
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.FolderUris.uri, new String[]{"_id"}, "folder_name = ?", new String[]{aPlaceName}, null);
        if (cursor == null) {
            return -1;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return -1;
        } else {
            cursor.moveToNext();
            int folderId = cursor.getInt(0);
            cursor.close();
            return folderId;
        }
    }

    public static int insertFolder(BookGroup bookGroup, ContentResolver contentResolver) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_name", bookGroup.getName());
        contentValues.put("folder_sequence", bookGroup.getSequence());
        // The new row's id is parsed from the returned URI's path, from index 14 on. A null URI or
        // a non-numeric remainder throws. The sequence from bookGroup is then replaced with this
        // id, so each new folder's sequence equals its id.
        int lastId = Integer.parseInt(Uri.encode(contentResolver.insert(TxtReaderContentProvider.FolderUris.uri, contentValues).getPath()).substring(14));
        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("folder_sequence", lastId);
        contentResolver.update(TxtReaderContentProvider.FolderUris.uri, contentValues2, "_id = ? ", new String[]{lastId + ""});
        return lastId;
    }

    public static List<BookGroup> getAllFolders(ContentResolver contentResolver) {
        List<BookGroup> folders = new ArrayList<>();
        // Each folder listed here costs one extra count query for its books.
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.FolderUris.uri, new String[]{"_id", "folder_name", "folder_sequence"}, null, null, "folder_sequence desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookGroup bookGroup = new BookGroup();
                bookGroup.setId(cursor.getInt(0));
                bookGroup.setName(cursor.getString(1));
                bookGroup.setSequence(cursor.getInt(2));
                bookGroup.setCount(BookDao.countBooksInPlace(contentResolver, bookGroup.getId()));
                folders.add(bookGroup);
            }
            cursor.close();
        }
        return folders;
    }

    /**
     * bookGroup2's row takes bookGroup's sequence and bookGroup's row takes bookGroup2's, in two
     * separate updates.
     */
    public static void swapFolderSequences(BookGroup bookGroup, BookGroup bookGroup2, ContentResolver contentResolver) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_sequence", bookGroup.getSequence());
        contentResolver.update(TxtReaderContentProvider.FolderUris.uri, contentValues, "_id = ?", new String[]{bookGroup2.getId() + ""});
        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("folder_sequence", bookGroup2.getSequence());
        contentResolver.update(TxtReaderContentProvider.FolderUris.uri, contentValues2, "_id = ?", new String[]{bookGroup.getId() + ""});
        // the groups carry the sequences just stored, so a later swap starts from them
        int sequence = bookGroup.getSequence();
        bookGroup.setSequence(bookGroup2.getSequence());
        bookGroup2.setSequence(sequence);
    }

    public static boolean renameFolder(int aFolderId, String aNewFolderName, ContentResolver contentResolver) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_name", aNewFolderName);
        // True when at least one row was renamed.
        return contentResolver.update(TxtReaderContentProvider.FolderUris.uri, contentValues, "_id = ?", new String[]{aFolderId + ""}) != 0;
    }

    public static boolean deleteFolder(BookGroup bookGroup, ContentResolver contentResolver) {
        // True when a row with this id was removed.
        return contentResolver.delete(TxtReaderContentProvider.FolderUris.uri, "_id = ?", new String[]{bookGroup.getId() + ""}) != 0;
    }
}
