/*
 * Robolectric tests of MainActivity's shelf and of the storage scan it starts, using inherited
 * AppTestBase helpers to seed provider tables and write sized files under storage. Each test seeds
 * rows and files before launching, because the launch both builds the shelf and starts the scan.
 * The scan ends after launch returns, so tests poll with waitFor on table counts and on the static
 * MainActivity.scanning and importing flags. A second launch within a test acts as a later app
 * start over the same tables, files and shared preferences.
 */
package com.example.txtreader;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.ViewGroup;

import com.example.txtreader.data.ClipboardUtil;
import com.example.txtreader.data.FolderDao;
import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable2;
import com.example.txtreader.model.TxtReaderContentProvider.FolderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shelf's start and its storage scans. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppTestBase {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startListsGroupsThenUnfinishedThenFinishedBooks() throws Exception {
        grantStorage();
        // The id of this folder row becomes the grouped book's book_place3 below, which is what
        // files that book under First and gives First its 1 books count.
        int first = (int) insert(FolderUris.uri, "folder_name", "First", "folder_sequence", 1);
        insert(FolderUris.uri, "folder_name", "Second", "folder_sequence", 2);
        // A progress of 100.0 is what sends done to the end, after the unfinished reading.
        insert(BookTable.uri, "book_name", "done", "book_path", write(new File(storage, "done.txt"), "", 2000).getPath(), "book_progress", 100.0);
        // A book_place2 of 15000 is shown below as Words: 1.50w, that is 15000 / 10000 with two
        // decimals.
        insert(BookTable.uri, "book_name", "reading", "book_path", write(new File(storage, "reading.txt"), "", 2000).getPath(),
                "book_progress", 20.0, "book_place2", "15000");
        insert(BookTable.uri, "book_name", "grouped", "book_path", write(new File(storage, "grouped.txt"), "", 2000).getPath(),
                "book_place3", String.valueOf(first));

        MainActivity activity = launch();

        ViewGroup rows = rows(activity.findViewById(R.id.ej));
        // Four rows, not five: the grouped book is listed only inside its folder.
        assertEquals(4, rows.getChildCount());
        // Folders come first, the higher folder_sequence on top, so Second (2) precedes First (1).
        assertEquals("Second", text(rows.getChildAt(0), R.id.d_));
        assertEquals("First", text(rows.getChildAt(1), R.id.d_));
        assertEquals("1 books", text(rows.getChildAt(1), R.id.da));
        assertEquals("reading", text(rows.getChildAt(2), R.id.d_));
        assertEquals("Read: 20.0%\nWords: 1.50w", text(rows.getChildAt(2), R.id.da));
        assertEquals("done", text(rows.getChildAt(3), R.id.d_));
        assertEquals("Read: 100.0%", text(rows.getChildAt(3), R.id.da));
        assertEquals(android.graphics.Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void firstScanStoresEachAcceptedFileOnce() throws Exception {
        grantStorage();
        // Of these six files only novel.txt and readme三国.txt should be stored; the 100-byte
        // tiny.txt, the files under a dot folder and under Android, and the plain readme.txt must
        // all be skipped.
        File novel = write(new File(storage, "books/novel.txt"), "", 2048);
        write(new File(storage, "readme.txt"), "", 2048);
        write(new File(storage, "books/tiny.txt"), "", 100);
        write(new File(storage, ".hidden/secret.txt"), "", 2048);
        write(new File(storage, "Android/data.txt"), "", 2048);
        write(new File(storage, "readme三国.txt"), "", 2048);

        launch();
        // Waiting for at least two rows and then asserting exactly two is what catches a file
        // stored twice.
        waitFor(() -> count(BookTable2.uri, null) >= 2 && !MainActivity.scanning);

        assertEquals(2, count(BookTable2.uri, null));
        Cursor cursor = resolver.query(BookTable2.uri, new String[]{"book_name", "book_length", "book_name_firstletter", "parent_path", "sd_root", "if_opened"},
                "book_path = ?", new String[]{novel.getAbsolutePath()}, null);
        assertTrue(cursor.moveToNext());
        // The record keeps the name without .txt, the size in bytes, the upper-case first letter,
        // only the parent folder's name, the storage root as sd_root, and starts unopened.
        assertEquals("novel", cursor.getString(0));
        assertEquals(2048, cursor.getLong(1));
        assertEquals("N", cursor.getString(2));
        assertEquals("books", cursor.getString(3));
        assertEquals(storage.getAbsolutePath(), cursor.getString(4));
        assertEquals(0, cursor.getInt(5));
        cursor.close();
        assertEquals(1, count(BookTable2.uri, "book_name = ?", "readme三国"));
    }

    @Test
    public void laterLaunchAddsNewFilesAndDropsDeletedOnesAfterADay() throws Exception {
        grantStorage();
        File old = write(new File(storage, "old.txt"), "", 2048);
        launch();
        waitFor(() -> count(BookTable2.uri, null) == 1 && !MainActivity.scanning);

        old.delete();
        write(new File(storage, "new.txt"), "", 2048);
        SharedPreferences prefs = app.getSharedPreferences("main_top_pref", 0);
        // Setting this start time 25 hours back (90,000,000 ms) puts more than a day behind it,
        // which lets the next launch drop records whose files are gone.
        prefs.edit().putLong("bookchange_service_start_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        launch();
        waitFor(() -> count(BookTable2.uri, "book_name = ?", "new") == 1 && count(BookTable2.uri, "book_name = ?", "old") == 0);
        // The extra wait lets any late write land before checking that only new is left.
        Thread.sleep(200);
        assertEquals(1, count(BookTable2.uri, null));
    }

    @Test
    public void recordsOfDeletedFilesStayWithinADay() throws Exception {
        grantStorage();
        File old = write(new File(storage, "old.txt"), "", 2048);
        launch();
        waitFor(() -> count(BookTable2.uri, null) == 1 && !MainActivity.scanning);
        app.getSharedPreferences("main_top_pref", 0).edit().putInt("last_version", 30).commit();

        // bookchange_service_start_time is not set back here, so less than a day has passed and
        // the missing file's record must survive the relaunch.
        old.delete();
        launch();
        // A record that must stay cannot be awaited, so the test sleeps, then idles the main
        // looper before checking.
        Thread.sleep(300);
        idle();
        assertEquals(1, count(BookTable2.uri, "book_name = ?", "old"));
    }

    @Test
    public void longPressOnAddRescans() throws Exception {
        grantStorage();
        MainActivity activity = launch();
        // the first launch's scan clears importing, then scanning
        waitFor(() -> !MainActivity.importing && !MainActivity.scanning);
        File added = write(new File(storage, "added.txt"), "", 2048);
        // A record for a file that never existed; unlike the launch scan, the rescan must drop it
        // with no day having passed.
        insert(BookTable2.uri, "book_name", "gone", "book_path", new File(storage, "gone.txt").getPath());

        assertTrue(activity.findViewById(R.id.ct).performLongClick());
        // The f2 toast comes at once from the long press; the later f1 toast is taken as the end
        // of the rescan.
        assertEquals(activity.getString(R.string.f2), ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.getString(R.string.f1).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, count(BookTable2.uri, "book_path = ?", added.getPath()));
        assertEquals(0, count(BookTable2.uri, "book_name = ?", "gone"));
    }

    @Test
    public void withoutPermissionAsksAndScansOnceGranted() throws Exception {
        write(new File(storage, "later.txt"), "", 2048);
        MainActivity activity = launch();
        // Without the permission the launch requests it with code 100, which the result below must
        // carry.
        assertEquals(100, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        Thread.sleep(200);
        assertEquals(0, count(BookTable2.uri, null));

        grantStorage();
        // Robolectric records the request but never answers it, so the test grants on the shadow
        // and calls the result handler itself.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> count(BookTable2.uri, "book_name = ?", "later") == 1);
    }

    @Test
    public void firstLettersOfNames() {
        // A Chinese first character gives a Latin capital (三 to S, 左 to Z), a Latin letter is
        // upper-cased, and a digit or an empty name gives #.
        assertEquals("S", ClipboardUtil.getFirstLetter("三国演义"));
        assertEquals("Z", ClipboardUtil.getFirstLetter("左传"));
        assertEquals("A", ClipboardUtil.getFirstLetter("alpha"));
        assertEquals("#", ClipboardUtil.getFirstLetter("1984"));
        assertEquals("#", ClipboardUtil.getFirstLetter(""));
    }

    @Test
    public void folderIdsComeFromTheInsertedUri() {
        BookGroup group = new BookGroup();
        group.setName("Stories");
        int id = FolderDao.insertFolder(group, resolver);
        assertEquals(id, FolderDao.getFolderId(resolver, "Stories"));
        assertEquals(-1, FolderDao.getFolderId(resolver, "None"));
        Cursor cursor = resolver.query(FolderUris.uri, new String[]{"folder_sequence"}, "_id = ?", new String[]{"" + id}, null);
        assertTrue(cursor.moveToNext());
        // folder_sequence is set to the new id, so with higher sequences shown first on the shelf,
        // a folder with a larger id lists above one with a smaller id.
        assertEquals(id, cursor.getInt(0));
        cursor.close();
    }
}
