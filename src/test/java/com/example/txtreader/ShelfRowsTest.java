/*
 * Exercises the rows of MainActivity's shelf list: sliding a book row open, the row buttons that
 * delete, move out, reset, rename, ungroup and expand, and long-press drags that group, merge or
 * reorder rows. Each test writes books and groups straight into the provider tables before launch,
 * so the first load shows them. book gives each book a later last_read_time than the one before,
 * and the tests expect the most recently read book to be listed first. Touches reach the
 * RecyclerView through touch, and results are checked both in the rows and in the tables through
 * place and count.
 */
package com.example.txtreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable2;
import com.example.txtreader.model.TxtReaderContentProvider.FolderUris;
import com.example.txtreader.ui.SlidingButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShelfRowsTest extends AppTestBase {

    private MainActivity activity;
    private RecyclerView list;

    /**
     * Builds a fresh activity on every call, so a second launch in a test reads the stored order
     * and groups again.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.ej);
        // without the storage permission the shelf asks for it, and does not scan
        Shadows.shadowOf(activity).getNextStartedActivity();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Gives the event the current time as its event time and recycles it after dispatch. Idling
     * after each event lets work the list posted run before the next one.
     */
    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * Position among the rows currently laid out, not among all items.
     */
    private View row(int i) {
        return rows(list).getChildAt(i);
    }

    /** Puts a book on the shelf and slides its row left over this share of its width, a move every 10 ms. */
    private SlidingButtonView slideBookRow(int step, float share) throws Exception {
        // Assumes this book gives the only row and that the row is a SlidingButtonView. For a
        // width of 1000, share 0.9 and step 20: right is 990 and left is 90, so moves run from 970
        // down to 90, 45 in all, 10 ms apart, before the finger lifts at 90.
        insert(BookTable.uri, "book_name", "one", "book_path", write(new File(storage, "one.txt"), "", 2000).getPath());
        launch();
        SlidingButtonView slider = (SlidingButtonView) row(0);
        float y = slider.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int right = slider.getWidth() - 10;
        int left = right - (int) (slider.getWidth() * share);
        touch(MotionEvent.ACTION_DOWN, right, y, down);
        for (int x = right - step; x >= left; x -= step) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(MotionEvent.ACTION_MOVE, x, y, down);
        }
        touch(MotionEvent.ACTION_UP, left, y, down);
        return slider;
    }

    @Test
    public void openRowMenuKeepsTapFromOpeningTheBook() throws Exception {
        // A slide over 90 percent of the row's width leaves its menu open.
        SlidingButtonView slider = slideBookRow(20, 0.9f);
        assertTrue(slider.isMenuOpen());

        float y = slider.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A tap on the row while its menu is open must start nothing.
        touch(MotionEvent.ACTION_DOWN, 50, y, down);
        touch(MotionEvent.ACTION_UP, 50, y, down);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // Once the menu is closed, the same tap opens ReadActivity.
        slider.closeMenu();
        assertFalse(slider.isMenuOpen());
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, y, down);
        touch(MotionEvent.ACTION_UP, 50, y, down);
        assertEquals(ReadActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortQuickSlideLeavesTheRowMenuClosed() throws Exception {
        // shorter than half the buttons' width
        SlidingButtonView slider = slideBookRow(30, 0.3f);
        // Runs the row's scroller for 60 frames of 16 ms, about a second, so any settling
        // animation has ended before the scroll is read.
        for (int frame = 0; frame < 60; frame++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            slider.computeScroll();
        }
        assertEquals(0, slider.getScrollX());
    }

    /**
     * Starts at 1000 and grows by one per book, so insertion order is also read order.
     */
    private long time = 1000;

    /** A book on the shelf; each is read more lately than the one before. */
    private String book(String name, Object... more) throws Exception {
        String path = write(new File(storage, name + ".txt"), "", 2000).getPath();
        // The first six slots hold the name, path and read time, and the caller's column and value
        // pairs follow. For example, book("a", "book_place3", "5") fills eight entries.
        Object[] pairs = new Object[more.length + 6];
        pairs[0] = "book_name";
        pairs[1] = name;
        pairs[2] = "book_path";
        pairs[3] = path;
        pairs[4] = "last_read_time";
        pairs[5] = "" + time++;
        System.arraycopy(more, 0, pairs, 6, more.length);
        insert(BookTable.uri, pairs);
        return path;
    }

    private int group(String name, int sequence) {
        // Returns the id insert reports for the new folder row; books point at it through
        // book_place3.
        return (int) insert(FolderUris.uri, "folder_name", name, "folder_sequence", sequence);
    }

    /**
     * Returns the book_place3 of the book with that path, or null when it is in no group. The
     * result of moveToNext is not checked, so such a row has to exist.
     */
    private String place(String path) {
        Cursor cursor = resolver.query(BookTable.uri, new String[]{"book_place3"}, "book_path = ?", new String[]{path}, null);
        cursor.moveToNext();
        String place = cursor.getString(0);
        cursor.close();
        return place;
    }

    private void click(int row, int id) {
        row(row).findViewById(id).performClick();
        idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Types the name into the latest dialog's field and clicks its confirm view.
     */
    private void enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.f0)).setText(name);
        dialog.findViewById(R.id.ev).performClick();
        idle();
    }

    @Test
    public void bookRowDeletesRecordOrFile() throws Exception {
        String gone = book("gone");
        String kept = book("kept");
        insert(BookTable2.uri, "book_name", "gone", "book_path", gone);
        launch();

        // kept was read last, so it is row 0. Its button removes only the shelf record and leaves
        // the file, which makes gone the new row 0.
        click(0, R.id.db);
        assertEquals(0, count(BookTable.uri, "book_path = ?", kept));
        assertTrue(new File(kept).exists());
        // This button removes the file and the book's records in both tables.
        click(0, R.id.dc);
        assertFalse(new File(gone).exists());
        assertEquals(0, count(BookTable.uri, null));
        assertEquals(0, count(BookTable2.uri, null));
        assertEquals(activity.getString(R.string.bt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list).getChildCount());
    }

    @Test
    public void movingTheLastBookOutOfAGroupDeletesTheGroup() throws Exception {
        int g = group("Tales", 1);
        String path = book("inside", "book_place3", "" + g);
        book("outside");
        launch();
        // The group row comes first. Expanding it puts the grouped book at row 1, whose button is
        // titled to take the book out.
        click(0, R.id.d9);
        assertEquals("inside", text(row(1), R.id.d_));
        assertEquals(activity.getString(R.string.e6), text(row(1), R.id.dd));

        // Taking out the group's only book clears its book_place3 and deletes the emptied group,
        // leaving two books with the older one, inside, last.
        click(1, R.id.dd);
        assertNull(place(path));
        assertEquals(0, count(FolderUris.uri, null));
        assertEquals(2, activity.items.size());
        assertEquals("inside", ((TxtInfo) activity.items.get(1)).getTitle());
    }

    @Test
    public void resetReadStatusClearsShelfAndGroups() throws Exception {
        String path = book("read");
        insert(BookTable2.uri, "book_name", "read", "book_path", path, "if_opened", 1);
        group("Tales", 1);
        launch();
        // The empty group is row 0 and the book is row 1. The book's button asks first; confirming
        // empties the shelf and groups and marks the book unopened in the second table.
        click(1, R.id.dd);
        assertEquals(activity.getString(R.string.ca), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        confirm();
        assertEquals(0, count(BookTable.uri, null));
        assertEquals(0, count(FolderUris.uri, null));
        assertEquals(1, count(BookTable2.uri, "if_opened = 0"));
        assertEquals(0, activity.items.size());
    }

    @Test
    public void groupRowExpandsRenamesUngroupsAndDeletes() throws Exception {
        // Tales has the higher sequence and is listed above Poems.
        int tales = group("Tales", 2);
        int poems = group("Poems", 1);
        String a = book("a", "book_place3", "" + tales);
        book("b", "book_place3", "" + tales);
        String c = book("c", "book_place3", "" + poems);
        launch();

        // Expanding Tales shows its two books under it with a 10 pixel left margin, for 4 rows; a
        // second click collapses it back to the two group rows.
        click(0, R.id.d9);
        assertEquals(4, rows(list).getChildCount());
        assertEquals(activity.getString(R.string.c7), text(row(0), R.id.de));
        assertEquals(10, ((ViewGroup.MarginLayoutParams) row(1).getLayoutParams()).leftMargin);
        click(0, R.id.d9);
        assertEquals(2, rows(list).getChildCount());

        // An empty name raises a toast and keeps the dialog open; a real name renames both the row
        // and the folder record.
        click(0, R.id.dc);
        enterName("");
        assertEquals(activity.getString(R.string.ch), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        enterName("Stories");
        assertEquals("Stories", text(row(0), R.id.d_));
        assertEquals(1, count(FolderUris.uri, "folder_name = ?", "Stories"));

        // Ungrouping frees the group's books and drops its folder, so Poems moves to the top.
        // Deleting Poems then removes both its folder and its book's shelf record, leaving a and
        // b.
        click(0, R.id.dd);
        assertNull(place(a));
        assertEquals(1, count(FolderUris.uri, null));
        assertEquals("Poems", text(row(0), R.id.d_));
        click(0, R.id.db);
        assertEquals(0, count(FolderUris.uri, null));
        assertEquals(0, count(BookTable.uri, "book_path = ?", c));
        assertEquals(2, activity.items.size());
        assertEquals(2, rows(list).getChildCount());
    }

    /** Long-presses row from, then moves the finger by dy and lifts it. */
    private void drag(int from, float dy) {
        // Presses the row at its vertical middle and holds for 1000 ms of looper time so the press
        // becomes a long press. It then makes a single move and lifts; callers give dy in
        // multiples of rowStep.
        float y = row(from).getTop() + row(from).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 10, y, down);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_MOVE, 10, y + dy, down);
        touch(MotionEvent.ACTION_UP, 10, y + dy, down);
    }

    /**
     * Distance between the tops of the first two rows, which assumes at least two rows are laid
     * out.
     */
    private int rowStep() {
        return row(1).getTop() - row(0).getTop();
    }

    @Test
    public void droppingABookOnABookMakesAGroupAtTheTop() throws Exception {
        String a = book("a");
        String b = book("b");
        launch();
        // Moving one row step plus 10 pixels drops the first book on the second, which asks for a
        // name; an empty name only raises a toast.
        drag(0, rowStep() + 10);
        enterName("");
        assertEquals(activity.getString(R.string.ch), ShadowToast.getTextOfLatestToast());
        enterName("Pair");
        // Both books now point at the new folder, and the shelf shows just the group with a count
        // of 2.
        int id = groupId("Pair");
        assertEquals("" + id, place(a));
        assertEquals("" + id, place(b));
        assertEquals("Pair", ((BookGroup) activity.items.get(0)).getName());
        assertEquals(1, activity.items.size());
        assertEquals("2 books", text(row(0), R.id.da));
    }

    private int groupId(String name) {
        return com.example.txtreader.data.FolderDao.getFolderId(resolver, name);
    }

    @Test
    public void droppingABookOnAGroupAddsItAfterAsking() throws Exception {
        int g = group("Tales", 1);
        String a = book("a");
        launch();
        // Moving up a row step plus 20 drops the book on the group above, which asks first; the
        // first answer is no.
        drag(1, -rowStep() - 20);
        Dialog asked = ShadowDialog.getLatestDialog();
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // a drag let go where it began asks nothing
        drag(1, 0);
        // No new dialog appeared, so the latest one is still the one already answered.
        assertEquals(asked, ShadowDialog.getLatestDialog());
        drag(1, -rowStep() - 20);
        assertEquals(activity.getString(R.string.a6), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // After confirming, the book belongs to the group and only the group row is left.
        confirm();
        assertEquals("" + g, place(a));
        assertEquals(1, activity.items.size());
        assertEquals("1 books", text(row(0), R.id.da));
    }

    @Test
    public void droppingAGroupOnAGroupMergesThem() throws Exception {
        int tales = group("Tales", 2);
        int poems = group("Poems", 1);
        String a = book("a", "book_place3", "" + tales);
        book("b", "book_place3", "" + poems);
        book("loose");
        launch();
        // Dropping Tales on Poems asks first, then moves Tales' books into Poems and deletes the
        // Tales folder.
        drag(0, rowStep() + 10);
        assertEquals(activity.getString(R.string.a7), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        confirm();
        assertEquals("" + poems, place(a));
        assertEquals(0, count(FolderUris.uri, "_id = ?", "" + tales));
        assertEquals("Poems", text(row(0), R.id.d_));
        assertEquals("2 books", text(row(0), R.id.da));
    }

    @Test
    public void draggingAGroupPastHalfOfAnotherSwapsAndStoresTheOrder() throws Exception {
        group("Tales", 2);
        group("Poems", 1);
        book("loose");
        launch();
        // A move of one and three quarter row steps goes past the middle of the next group, so the
        // two swap instead of merging and no dialog is shown.
        drag(0, rowStep() + rowStep() * 3 / 4);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Poems", ((BookGroup) activity.items.get(0)).getName());
        assertEquals("Poems", text(row(0), R.id.d_));

        // Dragging the row that is now second back up by the same amount swaps the groups again.
        drag(1, -rowStep() - rowStep() * 3 / 4);
        assertEquals("Tales", text(row(0), R.id.d_));

        // A relaunch must show the order kept in the stored sequences.
        launch();
        assertEquals("Tales", text(row(0), R.id.d_));
        assertEquals("Poems", text(row(1), R.id.d_));
    }

    @Test
    public void groupsSwapWhenEveryBookIsInACollapsedGroup() throws Exception {
        // No loose book sits below the groups here, so the swap has to work with group rows only.
        book("a", "book_place3", "" + group("Tales", 2));
        book("b", "book_place3", "" + group("Poems", 1));
        launch();
        drag(0, rowStep() + rowStep() * 3 / 4);
        assertEquals("Poems", text(row(0), R.id.d_));
    }

    @Test
    public void aGroupMadeByADragSwapsWithAnotherAndKeepsTheOrder() throws Exception {
        group("Tales", 1);
        book("a");
        book("b");
        book("c");
        launch();
        // Dropping book row 1 onto row 2 forms Pair, which takes the top row and pushes Tales to
        // row 1. Pair is then dragged past Tales, and the new order must survive a relaunch.
        drag(1, rowStep() + 10);
        enterName("Pair");
        assertEquals("Tales", text(row(1), R.id.d_));
        drag(0, rowStep() + rowStep() * 3 / 4);
        assertEquals("Tales", text(row(0), R.id.d_));

        launch();
        assertEquals("Tales", text(row(0), R.id.d_));
        assertEquals("Pair", text(row(1), R.id.d_));
    }
}
