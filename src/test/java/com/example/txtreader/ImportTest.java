/*
 * Robolectric tests for importing books: each seeds BookTable2 with scanned-file rows and real
 * files on disk, then drives FileSelectActivity, SearchTxtActivity and the add-button dialog of
 * MainActivity, and checks what ends up in BookTable, FolderUris, the preferences and the visible
 * lists. Every fixture goes through found(), so a row's book_path always points at a file that
 * exists until a test removes it. After each click the tests call idle() so queued work settles
 * before asserting. MainActivity.importing and MainActivity.scanning are static flags, so the
 * dialog test sets and clears them directly.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable2;
import com.example.txtreader.model.TxtReaderContentProvider.FolderUris;
import com.example.txtreader.ui.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The add button's import dialog and the two import screens. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppTestBase {

    /** A found file that is not on the shelf. */
    private String found(String folder, String name, int size) throws Exception {
        // Uses the storage root from the base class, so every fixture made this way shares one
        // sd_root.
        return found(storage, folder, name, size);
    }

    /** A found file on this storage root that is not on the shelf. */
    private String found(File root, String folder, String name, int size) throws Exception {
        // The file is written before its row is inserted so the row never names a missing file; an
        // empty folder gives root + "/" + name, a file directly under the root.
        File file = write(new File(root, folder + "/" + name + ".txt"), "", size);
        // book_name_firstletter is the uppercased first character, e.g. apple gives A;
        // last_modify_time is fixed because the search list shows it verbatim; if_opened 0 marks
        // it as not yet opened.
        insert(BookTable2.uri, "book_name", name, "book_path", file.getPath(), "book_length", size,
                "book_name_firstletter", name.substring(0, 1).toUpperCase(), "last_modify_time", "2026-01-02 03:04",
                "parent_path", folder, "sd_root", root.getPath(), "if_opened", 0);
        // The path is returned so tests can look the book up in BookTable by book_path or check
        // that its file was deleted.
        return file.getPath();
    }

    private FileSelectActivity fileSelect() {
        // setup() runs the activity through its start, and idle() then lets the folder list fill
        // before rows are read.
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        idle();
        return select;
    }

    /** Adds the folder of the first row as a new group. */
    private void addFirstFolder(ViewGroup rows) {
        // The click on the row's ez view is expected to raise an AlertDialog, which is confirmed
        // with its positive button; idle() then lets the add complete.
        rows.getChildAt(0).findViewById(R.id.ez).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aFolderOfExactlyFourHundredBooksIsAddedOnce() throws Exception {
        // 400 files of 16 bytes in one folder; after a single add exactly 400 BookTable rows must
        // exist, none missing or doubled, and the folder row must leave the list.
        for (int i = 0; i < 400; i++) found("big", "book" + i, 16);
        ViewGroup rows = rows(fileSelect().findViewById(R.id.import_list));
        addFirstFolder(rows);
        assertEquals(app.getString(R.string.ce), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows.getChildCount());
        assertEquals(400, count(BookTable.uri, null));
    }

    @Test
    public void booksOfTheFolderShownAreSelectedAddedAndDeleted() throws Exception {
        // Three books in one folder, so the list shows one folder row until it is clicked open.
        String a = found("books", "apple", 2048);
        found("books", "banana", 2048);
        String c = found("books", "cherry", 2048);
        FileSelectActivity select = fileSelect();
        ViewGroup rows = rows(select.findViewById(R.id.import_list));
        // The click opens the folder, and the long press on its first book (apple) enters
        // selection mode with only that book chosen.
        rows.getChildAt(0).performClick();
        idle();
        rows.getChildAt(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, select.findViewById(R.id.import_actions).getVisibility());
        // Adding puts only apple on the shelf and removes its row, leaving banana and cherry.
        select.findViewById(R.id.import_add).performClick();
        idle();
        assertEquals(1, count(BookTable.uri, "book_path = ?", a));
        assertEquals(2, rows.getChildCount());

        // A long press followed by back leaves selection mode without adding or deleting, so
        // banana stays first.
        rows.getChildAt(0).performLongClick();
        select.onBackPressed();
        idle();
        assertEquals(View.GONE, select.findViewById(R.id.import_actions).getVisibility());
        assertEquals("banana", text(rows.getChildAt(0), R.id.bf));

        rows.getChildAt(0).performLongClick();
        // import_all chooses every remaining book, and delete removes their files; the emptied
        // folder shows import_empty.
        select.findViewById(R.id.import_all).performClick();
        select.findViewById(R.id.import_delete).performClick();
        idle();
        assertFalse(new File(c).exists());
        assertEquals(View.VISIBLE, select.findViewById(R.id.import_empty).getVisibility());
        // Back returns to the folder level, where the folder row is expected to read "0 books".
        select.onBackPressed();
        idle();
        assertEquals("0 books", text(rows.getChildAt(0), R.id.ex));
        assertEquals(View.GONE, select.findViewById(R.id.import_empty).getVisibility());
    }

    @Test
    public void sameNamedFoldersOfTwoStorageRootsStayApart() throws Exception {
        found("novels", "dune", 2048);
        // A second root named card beside the default one holds a folder with the same name,
        // novels.
        found(new File(storage.getParentFile(), "card"), "novels", "emma", 2048);
        ViewGroup rows = rows(fileSelect().findViewById(R.id.import_list));
        // Two rows, one per root, show that folders are told apart by root as well as by name;
        // adding the first adds just its one book.
        assertEquals(2, rows.getChildCount());
        assertEquals("1 books", text(rows.getChildAt(1), R.id.ex));
        addFirstFolder(rows);
        assertEquals(1, count(BookTable.uri, null));
    }

    @Test
    public void importDialogKeepsItsChoiceAndWaitsForTheFirstScan() throws Exception {
        // import_mode 1 is stored in advance so the dialog can be checked for restoring it as the
        // fl choice.
        app.getSharedPreferences("main_top_pref", 0).edit().putInt("import_mode", 1).commit();
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity may start its own scan at launch; the test waits until both flags are clear
        // before setting importing itself.
        waitFor(() -> !MainActivity.importing && !MainActivity.scanning);
        // as while the first scan runs
        MainActivity.importing = true;
        activity.findViewById(R.id.ct).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.fj);
        assertEquals(R.id.fl, group.getCheckedRadioButtonId());
        dialog.findViewById(R.id.ev).performClick();
        // While importing is true, confirming the dialog only shows the w toast.
        assertEquals(activity.getString(R.string.w), ShadowToast.getTextOfLatestToast());

        // With the flag cleared, choosing fk and confirming starts SearchTxtActivity for a result
        // and stores import_mode 0; reading with default 1 shows that a value was actually
        // written.
        MainActivity.importing = false;
        activity.findViewById(R.id.ct).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.fj)).check(R.id.fk);
        dialog.findViewById(R.id.ev).performClick();
        idle();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchTxtActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, app.getSharedPreferences("main_top_pref", 0).getInt("import_mode", 1));
    }

    @Test
    public void addButtonAsksForStorageThenScansBehindTheLoadingDialog() throws Exception {
        // The file exists before the scan so the scan can find it; storage permission is not
        // granted yet.
        write(new File(storage, "late.txt"), "", 2048);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ct).performClick();
        // The first add click asks for storage permission with request code 101, the code passed
        // back below.
        assertEquals(101, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting shows a LoadingDialog while the scan runs; the wait ends when the latest dialog
        // holds the fj view, and late.txt must by then be in BookTable2.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.fj) != null);
        assertEquals(1, count(BookTable2.uri, "book_name = ?", "late"));
    }

    @Test
    public void searchListsFoundBooksByLetterAndAddsOrReadsThem() throws Exception {
        // Sizes are chosen for the size column: 1536 bytes is 1536 / 1024 = 1.5, shown as "1.50
        // KB"; avocado gets 3145728 / 1024 = 3072 bytes.
        String apple = found("books", "apple", 1536);
        found("books", "avocado", 3145728 / 1024);
        String gone = found("books", "berry", 2048);
        // berry keeps its row but loses its file, and cherry is also put on the shelf; both stay
        // listed.
        new File(gone).delete();
        String cherry = found("other", "cherry", 2048);
        insert(BookTable.uri, "book_path", cherry);
        found("other", "date", 2048);
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        ViewGroup rows = rows(search.findViewById(R.id.import_list));
        // Nine rows are expected: letter headers A, B, C and D plus the five books, e.g. A, apple,
        // avocado, B, berry and so on.
        assertEquals(9, rows.getChildCount());
        assertEquals("A", text(rows.getChildAt(0), R.id.fm));
        assertEquals("apple", text(rows.getChildAt(1), R.id.bf));
        assertEquals("1.50 KB", text(rows.getChildAt(1), R.id.fn));
        assertEquals("2026-01-02 03:04", text(rows.getChildAt(1), R.id.fo));
        // The fp column shows the book's folder as a full path ending in a slash.
        assertEquals(storage.getPath() + "/books/", text(rows.getChildAt(1), R.id.fp));

        rows.getChildAt(1).findViewById(R.id.ez).performClick();
        idle();
        assertEquals(1, count(BookTable.uri, "book_path = ?", apple));
        assertEquals(search.getString(R.string.ce), ShadowToast.getTextOfLatestToast());
        // After apple is added and removed, row 3 is berry; adding it shows the d9 toast naming it
        // and deletes its BookTable2 row, so its B header also leaves and C becomes row 2.
        rows.getChildAt(3).findViewById(R.id.ez).performClick();
        idle();
        assertEquals(search.getString(R.string.d9, "berry"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(BookTable2.uri, "book_path = ?", gone));
        assertEquals("A", text(rows.getChildAt(0), R.id.fm));
        assertEquals("C", text(rows.getChildAt(2), R.id.fm));
        // Row 3 is now cherry, already on the shelf, so adding it shows the a0 toast.
        rows.getChildAt(3).findViewById(R.id.ez).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(search.getString(R.string.a0)));

        // The fq view of the same row opens the book in ReadActivity, after which two rows are
        // expected.
        rows.getChildAt(3).findViewById(R.id.fq).performClick();
        idle();
        assertEquals(ReadActivity.class.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, rows.getChildCount());
        search.finish();
        // Finishing returns an intent with searchtxt_notify_update set, telling the caller its
        // shelf changed.
        Intent result = Shadows.shadowOf(search).getResultIntent();
        assertTrue(result.getBooleanExtra("searchtxt_notify_update", false));
    }

    @Test
    public void selectionModeAddsOrDeletesTheChosenBooks() throws Exception {
        String a = found("books", "apple", 2048);
        String b = found("books", "banana", 2048);
        String c = found("books", "cherry", 2048);
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        ViewGroup rows = rows(search.findViewById(R.id.import_list));
        // Rows are A, apple, B, banana, C, cherry; the long press selects apple and the checkbox
        // adds banana.
        rows.getChildAt(1).performLongClick();
        idle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.import_actions).getVisibility());
        ((CheckBox) rows.getChildAt(3).findViewById(R.id.bu)).setChecked(true);
        // Adding the two chosen books leaves selection mode and keeps only the C header and
        // cherry.
        search.findViewById(R.id.import_add).performClick();
        idle();
        assertEquals(1, count(BookTable.uri, "book_path = ?", a));
        assertEquals(1, count(BookTable.uri, "book_path = ?", b));
        assertEquals(View.GONE, search.findViewById(R.id.import_actions).getVisibility());
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(1).performLongClick();
        idle();
        // Select all must tick cherry's checkbox, and delete then removes its file and its
        // BookTable2 row, emptying the list.
        search.findViewById(R.id.import_all).performClick();
        idle();
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.bu)).isChecked());
        search.findViewById(R.id.import_delete).performClick();
        idle();
        assertFalse(new File(c).exists());
        assertEquals(0, count(BookTable2.uri, "book_path = ?", c));
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.import_empty).getVisibility());
    }

    @Test
    public void fileSelectTurnsAFolderIntoAGroup() throws Exception {
        // Fixtures: a nested folder books/sf, a book directly in books, a book directly under the
        // root, and an existing group already named books.
        found("books/sf", "dune", 2048);
        found("books", "emma", 2048);
        found("", "loose", 2048);
        insert(FolderUris.uri, "folder_name", "books", "folder_sequence", 1);
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        ViewGroup rows = rows(select.findViewById(R.id.import_list));
        // Two top rows are expected; the books row counts two, so dune in its subfolder counts
        // toward its parent.
        assertEquals(2, rows.getChildCount());
        assertEquals("books", text(rows.getChildAt(0), R.id.bf));
        assertEquals("2 books", text(rows.getChildAt(0), R.id.ex));

        // Opening books lists the subfolder sf before the book emma; back returns to the top
        // level.
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("sf", text(rows.getChildAt(0), R.id.bf));
        assertEquals("emma", text(rows.getChildAt(1), R.id.bf));
        select.onBackPressed();
        idle();
        assertEquals("books", text(rows.getChildAt(0), R.id.bf));

        // Adding the folder raises a dialog with message a8; its negative button leads to a second
        // dialog with message a5, whose positive button creates the group.
        rows.getChildAt(0).findViewById(R.id.ez).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(select.getString(R.string.a8), Shadows.shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(select.getString(R.string.a5), Shadows.shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new group is stored even though a group named books exists, giving two rows with
        // that name.
        assertEquals(2, count(FolderUris.uri, "folder_name = ?", "books"));
        assertEquals(1, rows.getChildCount());
        select.finish();
        // Finishing sets a result, which the shelf below handles with request code 4.
        assertTrue(Shadows.shadowOf(select).getResultIntent() != null);

        grantStorage();
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shelf is expected to put the new group first, holding its two books.
        shelf.onActivityResult(4, Activity.RESULT_OK, new Intent());
        BookGroup made = (BookGroup) shelf.items.get(0);
        assertEquals(2, made.getCount());
    }
}
