/*
 * Robolectric tests, with native graphics on a fixed 411 by 891 dp xxhdpi screen, that write
 * generated books in several charsets, open them in ReadActivity through a TxtInfo extra and check
 * the page text, the footer, the popup settings and what is stored in BookTable and the
 * reader_settings preferences. book() and offset() share line(), so a byte offset computed for
 * paragraph n matches the written file exactly; tests seed book_buf_begin with such offsets to
 * start mid-book. Pages are expected to show each paragraph indented by two U+3000 spaces and
 * ended with CRLF. controller and reader hold the most recently opened activity and are replaced
 * on each open().
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and destroy the reader before reopening a book to check what
     * was saved.
     */
    private ActivityController<ReadActivity> controller;
    private ReadActivity reader;

    /** Byte offset where paragraph n of a book made by book() starts. */
    private static long offset(String charset, int n) throws Exception {
        // Sums the encoded lengths of paragraphs 0 to n-1; in UTF-8 line(0) is 23 bytes (3 for
        // each of the two CJK characters, 1 for the digit, 16 for the rest), so offset("UTF-8", 1)
        // is 23.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) text.append(line(i));
        // UTF-16LE adds 2 for the FF FE mark that book() writes first; line(0) is 19 chars, so
        // offset("UTF-16LE", 1) is 38 + 2 = 40, and n of 0 points just past the mark.
        return text.toString().getBytes(charset).length + (charset.equals("UTF-16LE") ? 2 : 0);
    }

    private static String line(int i) {
        // Paragraph numbers gain digits as i grows, so paragraph lengths differ and offsets are
        // not a plain multiple.
        return "第" + i + "段 paragraph text\n";
    }

    private String book(String name, String charset, int paragraphs) throws Exception {
        File file = new File(storage, name + ".txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < paragraphs; i++) text.append(line(i));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only UTF-16LE gets a byte order mark here; UTF-8 and GBK files start directly with
            // paragraph 0.
            if (charset.equals("UTF-16LE")) out.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
            out.write(text.toString().getBytes(charset));
        }
        return file.getPath();
    }

    private void open(String path) {
        // The TxtInfo carries only a path, so the reader itself has to find or create the book's
        // BookTable row.
        TxtInfo info = new TxtInfo();
        info.setPath(path);
        controller = Robolectric.buildActivity(ReadActivity.class, new Intent(app, ReadActivity.class).putExtra("txt_info", info)).setup();
        reader = controller.get();
        idle();
    }

    private String page() {
        return ((TextView) reader.findViewById(R.id.read_text)).getText().toString();
    }

    @Test
    public void opensEachCharsetWithFooter() throws Exception {
        // Each charset goes to its own file, since the file name is used as the footer title.
        for (String charset : new String[]{"UTF-8", "GBK", "UTF-16LE"}) {
            open(book("book" + charset, charset, 20));
            // The first page must start at paragraph 0, so both the mark and charset detection are
            // handled before decoding.
            assertTrue(charset, page().startsWith("\u3000\u3000第0段 paragraph text\r\n\u3000\u3000第1段 paragraph text\r\n"));
            assertEquals("book" + charset, ((TextView) reader.findViewById(R.id.footer_title)).getText().toString());
            assertEquals("0.00%", ((TextView) reader.findViewById(R.id.footer_progress)).getText().toString());
            assertTrue(((TextView) reader.findViewById(R.id.footer_time)).getText().toString().matches("\\d\\d:\\d\\d/.*"));
        }
    }

    private TextView footerPercent() {
        return (TextView) reader.findViewById(R.id.footer_progress);
    }

    private ScrollView scroll() {
        return (ScrollView) reader.findViewById(R.id.read_scroll);
    }

    @Test
    public void scrollingAppendsAtTheBottomAndPrependsAtTheTop() throws Exception {
        String path = book("long", "UTF-8", 600);
        // Starting at paragraph 300 of 600, the first page holds paragraphs 300 to 399 and nothing
        // from 400.
        insert(BookTable.uri, "book_name", "long", "book_path", path, "book_place1", "UTF-8", "book_buf_begin", "" + offset("UTF-8", 300));
        open(path);
        assertTrue(page().startsWith("\u3000\u3000第300段"));
        assertTrue(page().contains("第399段") && !page().contains("第400段"));
        String before = footerPercent().getText().toString();

        // Scrolling to the bottom appends text, reaching at least paragraph 499.
        scroll().scrollTo(0, scroll().getChildAt(0).getHeight());
        idle();
        assertTrue(page().contains("第499段"));
        // Two scrolls, first away from the top and then back to it, so the move to the top is seen
        // as a scroll; five earlier paragraphs, from 295, are expected to be prepended and the
        // footer percent to change.
        scroll().scrollTo(0, 100);
        scroll().scrollTo(0, 0);
        idle();
        assertTrue(page().startsWith("\u3000\u3000第295段"));
        assertTrue(!before.equals(footerPercent().getText().toString()));
    }

    @Test
    public void pastFiveScreensTheOldestParagraphsGo() throws Exception {
        // Scrolling to the bottom up to 12 times with 2000 paragraphs; the loop stops once
        // paragraph 0 has been dropped from the page.
        open(book("huge", "UTF-8", 2000));
        for (int i = 0; i < 12 && page().contains("第0段"); i++) {
            scroll().scrollTo(0, scroll().getChildAt(0).getHeight());
            idle();
        }
        assertTrue(!page().contains("第0段"));
        // After the trim the page still begins at a whole paragraph.
        assertTrue(page().startsWith("\u3000\u3000第"));
    }

    @Test
    public void jumpsLandOnParagraphStartsInEveryCharset() throws Exception {
        for (String charset : new String[]{"UTF-8", "GBK", "UTF-16LE"}) {
            open(book("jump" + charset, charset, 1000));
            // A click on the text shows the popup, whose e_ view is expected to move about 1% into
            // a 1000-paragraph book, near paragraph 10.
            reader.findViewById(R.id.read_text).performClick();
            reader.popup.getContentView().findViewById(R.id.e_).performClick();
            idle();
            assertTrue(charset + page().substring(0, 20), page().matches("(?s)\u3000\u3000第(9|10|11)段 paragraph text\r\n.*"));
            reader.popup.getContentView().findViewById(R.id.e9).performClick();
            idle();
            assertTrue(charset, page().startsWith("\u3000\u3000第0段") || page().startsWith("\u3000\u3000第1段"));
            // seekToProgress(50) must land on a paragraph start between 490 and 509, with
            // getProgress() within 0.5 of 50.
            reader.reader.seekToProgress(50);
            assertTrue(charset, page().matches("(?s)\u3000\u3000第(49\\d|50\\d)段 paragraph text\r\n.*"));
            assertEquals(50.0, reader.reader.getProgress(), 0.5);
        }
    }

    /** A book with a byte order mark whose paragraphs are these. */
    private String bookWithMark(String name, String charset, String... paragraphs) throws Exception {
        File file = new File(storage, name + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // U+FEFF encoded in the given charset gives the mark in that charset's form, e.g. FE
            // FF in UTF-16BE and EF BB BF in UTF-8; paragraphs are joined by newlines with a
            // trailing newline.
            out.write(("\uFEFF" + String.join("\n", paragraphs) + "\n").getBytes(charset));
        }
        return file.getPath();
    }

    private void jump(int button) {
        reader.findViewById(R.id.read_text).performClick();
        popupView(button).performClick();
        idle();
    }

    @Test
    public void jumpsAtTheEndStayOnTheLastParagraph() throws Exception {
        String path = book("end", "UTF-8", 150);
        open(path);
        // 98.7% of 150 paragraphs is already within the last one; two e_ jumps must both stay on
        // paragraph 149.
        reader.reader.seekToProgress(98.7);
        for (int i = 0; i < 2; i++) {
            jump(R.id.e_);
            assertTrue(page().startsWith("\u3000\u3000第149段 paragraph text\r\n"));
            // The footer is offset of paragraph 149 times 100 divided by the file length, with two
            // decimals, so progress is counted by bytes.
            assertEquals(String.format("%.2f%%", offset("UTF-8", 149) * 100.0 / new File(path).length()), footerPercent().getText().toString());
        }
        reader.finish();
        // On finish the reader stores the start of paragraph 149 as book_buf_begin.
        assertEquals(1, count(BookTable.uri, "book_buf_begin = ?", "" + offset("UTF-8", 149)));
    }

    @Test
    public void jumpsInUtf16ChineseBooksLandOnParagraphStarts() throws Exception {
        String[] paragraphs = new String[1000];
        // Only CJK text, so every character is two bytes in both UTF-16 orders.
        for (int i = 0; i < paragraphs.length; i++) paragraphs[i] = "第" + i + "段回到中文内容";
        for (String charset : new String[]{"UTF-16LE", "UTF-16BE"}) {
            open(bookWithMark("wide" + charset, charset, paragraphs));
            jump(R.id.e_);
            // The e_ jump must land on paragraph 11 to 13 with the footer about 1%, and e9 must go
            // back to paragraph 0 or 1.
            assertTrue(charset + page().substring(0, 20), page().matches("(?s)\u3000\u3000第1[1-3]段回到中文内容\r\n.*"));
            assertEquals(1.0, Double.parseDouble(footerPercent().getText().toString().replace("%", "")), 0.2);
            jump(R.id.e9);
            assertTrue(charset, page().startsWith("\u3000\u3000第0段") || page().startsWith("\u3000\u3000第1段"));
        }
    }

    @Test
    public void theFirstChapterAfterAByteOrderMarkIsFound() throws Exception {
        String path = bookWithMark("marked", "UTF-8", "第1章 开始", "正文", "第2章 继续", "正文");
        open(path);
        // % is a LIKE wildcard, so the six percent signs match any text; the pattern requires the
        // first chapter title first, then a 0 before the ~~~~~~ separator, then the second title,
        // showing that the mark did not hide chapter 1.
        waitFor(() -> count(BookTable.uri, "book_chapters LIKE ?", "第1章 开始%%%%%%0~~~~~~第2章 继续%") == 1);
        // Closing and reopening checks that the saved current_chapter_title is the first chapter.
        controller.pause().stop().destroy();
        open(path);
        reader.finish();
        assertEquals(1, count(BookTable.uri, "current_chapter_title = ?", "第1章 开始"));
    }

    @Test
    public void leavingStoresThePositionAndTheShelfMovesTheBook() throws Exception {
        grantStorage();
        String first = book("first", "UTF-8", 600);
        String second = book("second", "UTF-8", 600);
        // last_read_time 2 against 1 sets the starting order; second also gets a chapter list in
        // which 第450段 begins at offset(450).
        insert(BookTable.uri, "book_name", "first", "book_path", first, "last_read_time", "2");
        insert(BookTable.uri, "book_name", "second", "book_path", second, "last_read_time", "1",
                "book_chapters", "第0段 paragraph text%%%%%%0~~~~~~第450段 paragraph text%%%%%%" + offset("UTF-8", 450) + "~~~~~~");
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 2; i++) {
            // the shelf opens its second row; the reader jumps on and is left
            tapRow(shelf.findViewById(R.id.ej), 1);
            // The reader is built from the intent the shelf started, not from open(), so its
            // result goes back through onActivityResult with request code 2.
            controller = Robolectric.buildActivity(ReadActivity.class, Shadows.shadowOf(shelf).getNextStartedActivityForResult().intent).setup();
            reader = controller.get();
            reader.reader.seekToProgress(80);
            reader.finish();
            Intent result = Shadows.shadowOf(reader).getResultIntent();
            if (i == 1) {
                ((TxtInfo) result.getSerializableExtra("txt_info")).setProgress(100);
            }
            shelf.onActivityResult(2, Activity.RESULT_OK, result);
            idle();
            if (i == 0) {
                // After the first pass the book just read, second, heads the list, and its row
                // shows the Read percent with one or two decimals.
                assertEquals(second, ((TxtInfo) shelf.items.get(0)).getPath());
                assertTrue(text(rows(shelf.findViewById(R.id.ej)).getChildAt(0), R.id.da).matches("Read: \\d+\\.\\d\\d?%"));
            }
        }
        // 80% of 600 paragraphs is about paragraph 480, past 450, so the stored chapter title is
        // the 450 entry and book_buf_begin lies beyond its offset.
        android.database.Cursor cursor = resolver.query(BookTable.uri, new String[]{"book_progress", "book_buf_begin", "current_chapter_title", "last_read_time"},
                "book_path = ?", new String[]{second}, null);
        cursor.moveToNext();
        assertEquals(80.0, cursor.getDouble(0), 0.5);
        assertTrue(cursor.getLong(1) > offset("UTF-8", 450));
        assertEquals("第450段 paragraph text", cursor.getString(2));
        // last_read_time must have been replaced by a value larger than first's seeded 2.
        assertTrue(cursor.getLong(3) > 2);
        cursor.close();
        assertEquals(second, ((TxtInfo) shelf.items.get(0)).getPath());
        assertEquals(first, ((TxtInfo) shelf.items.get(1)).getPath());
        assertEquals("first", text(rows(shelf.findViewById(R.id.ej)).getChildAt(1), R.id.d_));
    }

    @Test
    public void aBookOpenedOutsideTheShelfIsPutOnItAndFlagged() throws Exception {
        String path = book("outside", "GBK", 50);
        open(path);
        // Opening by path alone puts the book on the shelf and sets open_book_outside.
        assertEquals(1, count(BookTable.uri, "book_path = ?", path));
        assertTrue(app.getSharedPreferences("main_top_pref", 0).getBoolean("open_book_outside", false));
        // book_place2 is written after opening, so the test waits for it rather than asserting at
        // once.
        waitFor(() -> count(BookTable.uri, "book_place2 > 0") == 1);
    }

    private View popupView(int id) {
        return reader.popup.getContentView().findViewById(id);
    }

    private android.widget.LinearLayout shownItems() {
        return reader.popup.itemContainer;
    }

    private int color(View view) {
        // Only works while the background is a ColorDrawable; it throws a ClassCastException for
        // the photo background.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void stylePopupChangesThePageAndKeepsTheChoices() throws Exception {
        // The automatic switch is turned off and time_mode 1 set, so the page starts on
        // paperBackground.
        app.getSharedPreferences("reader_settings", 0).edit().putBoolean("auto_day_night_switch", false).putInt("time_mode", 1).commit();
        String path = book("styled", "UTF-8", 50);
        open(path);
        TextView text = (TextView) reader.findViewById(R.id.read_text);
        assertEquals(com.example.txtreader.data.UiHelper.paperBackground, color(reader.findViewById(R.id.read_root)));
        text.performClick();
        assertTrue(reader.popup.isShowing());

        // Item 1 of the shown list is expected to set a plain 0xffffffff background.
        View white = shownItems().getChildAt(1);
        white.performClick();
        assertEquals(0xffffffff, color(reader.findViewById(R.id.read_root)));
        popupView(R.id.du).performClick();
        shownItems().getChildAt(3).performClick();
        assertEquals(0xff1e3a5f, text.getCurrentTextColor());
        popupView(R.id.dt).performClick();
        assertTrue(((TextView) shownItems().getChildAt(0)).getText().toString().contains("/txtReader/fonts"));
        popupView(R.id.eb).performClick();
        assertTrue(text.getPaint().isFakeBoldText());
        // After dx, a seek value of 40 is expected to give a text size of 60.
        popupView(R.id.dx).performClick();
        reader.onProgressChanged(reader.popup.seekBar, 40, true);
        assertEquals(60f, text.getTextSize(), 0.01);

        popupView(R.id.ef).performClick();
        // ed starts an ACTION_PICK; the result with a file URI is stored as read_background_photo,
        // tagged on item 0 and drawn as a BitmapDrawable.
        popupView(R.id.ed).performClick();
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(reader).getNextStartedActivityForResult().intent.getAction());
        File photo = new File(storage, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        reader.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        assertEquals(photo.getPath(), app.getSharedPreferences("reader_settings", 0).getString("read_background_photo", null));
        assertEquals(photo.getPath(), shownItems().getChildAt(0).getTag());
        assertTrue(reader.findViewById(R.id.read_root).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        // Clicking item 2 after the photo leaves a white background, which the reopened reader
        // must restore.
        shownItems().getChildAt(2).performClick();

        // Destroying and reopening checks that background, text colour, bold and size were all
        // stored.
        controller.pause().stop().destroy();
        open(path);
        text = (TextView) reader.findViewById(R.id.read_text);
        assertEquals(0xffffffff, color(reader.findViewById(R.id.read_root)));
        assertEquals(0xff1e3a5f, text.getCurrentTextColor());
        assertTrue(text.getPaint().isFakeBoldText());
        assertEquals(60f, text.getTextSize(), 0.01);
    }

    @Test
    public void savedColoursAreAddedFromThePaletteAndRemovedByALongPress() throws Exception {
        open(book("colours", "UTF-8", 10));
        android.content.SharedPreferences settings = app.getSharedPreferences("reader_settings", 0);
        // Saved colours are signed int strings joined by a~a, five by default; -1 is the int form
        // of 0xffffffff.
        assertEquals("-1055794a~a-1a~a-3348273a~a-2301199a~a-15461356", settings.getString("read_bg_color_user_again", null));
        ViewGroup palette = (ViewGroup) ((ViewGroup) popupView(R.id.e0)).getChildAt(0);
        // The palette's first swatch adds 0xfffff8e1 as the sixth item and appends it;
        // concatenating the int writes it in signed decimal.
        palette.getChildAt(0).performClick();
        assertEquals(6, shownItems().getChildCount());
        assertEquals(0xfffff8e1, color(shownItems().getChildAt(5)));
        assertTrue(settings.getString("read_bg_color_user_again", "").endsWith("a~a" + 0xfffff8e1));

        // A long press on item 1 removes the -1 entry, so shown items map one to one onto the
        // stored list in order.
        shownItems().getChildAt(1).performLongClick();
        assertEquals(5, shownItems().getChildCount());
        assertEquals("-1055794a~a-3348273a~a-2301199a~a-15461356a~a" + 0xfffff8e1, settings.getString("read_bg_color_user_again", null));
    }

    @Test
    public void nightPageAndTheReadersDayNightSwitch() throws Exception {
        android.content.SharedPreferences settings = app.getSharedPreferences("reader_settings", 0);
        // time_mode 2 with the automatic switch off opens on nightBackground.
        settings.edit().putBoolean("auto_day_night_switch", false).putInt("time_mode", 2).commit();
        open(book("night", "UTF-8", 10));
        assertEquals(com.example.txtreader.data.UiHelper.nightBackground, color(reader.findViewById(R.id.read_root)));
        // A long press on cz switches to time_mode 1 and records today's day of month as the
        // change date.
        popupView(R.id.cz).performLongClick();
        idle();
        assertEquals(1, settings.getInt("time_mode", 0));
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH), settings.getInt("last_time_mode_change_date", 0));
        // The reader is fetched again from the controller before its background is checked.
        reader = controller.get();
        assertEquals(com.example.txtreader.data.UiHelper.paperBackground, color(reader.findViewById(R.id.read_root)));
    }

    @Test
    public void paragraphsReadBackwardInEveryCharset() throws Exception {
        for (String charset : new String[]{"GBK", "UTF-16LE"}) {
            String path = book("back" + charset, charset, 200);
            insert(BookTable.uri, "book_name", "back", "book_path", path, "book_place1", charset, "book_buf_begin", "" + offset(charset, 10));
            open(path);
            // Starting at paragraph 10 in GBK and UTF-16LE, going to the top must prepend exactly
            // paragraphs 5 to 9, so backward decoding keeps paragraph boundaries in multibyte
            // charsets.
            assertTrue(charset, page().startsWith("\u3000\u3000第10段 paragraph text\r\n"));
            scroll().scrollTo(0, 100);
            scroll().scrollTo(0, 0);
            idle();
            assertTrue(charset, page().startsWith("\u3000\u3000第5段 paragraph text\r\n\u3000\u3000第6段"));
        }
    }

    @Test
    public void aSpacingChangeKeepsTheTextWholeAboveAndBelow() throws Exception {
        String path = book("spacing", "UTF-8", 200);
        insert(BookTable.uri, "book_name", "spacing", "book_path", path, "book_place1", "UTF-8", "book_buf_begin", "" + offset("UTF-8", 10));
        open(path);
        scroll().scrollTo(0, scroll().getChildAt(0).getHeight() / 3);
        popupView(R.id.ds).performClick();
        // A spacing value of 25 set while scrolled a third of the way down must reload so that
        // paragraph 10 is no longer on the page.
        reader.onProgressChanged(reader.popup.seekBar, 25, true);
        assertTrue(!page().contains("第10段"));
        // Twelve scrolls to the top prepend back to the start of the book.
        for (int i = 0; i < 12; i++) {
            scroll().scrollTo(0, 100);
            scroll().scrollTo(0, 0);
            idle();
        }
        reader.onProgressChanged(reader.popup.seekBar, 25, true);
        StringBuilder whole = new StringBuilder();
        // Expected text: paragraphs 0 to 109, each indented and followed by two CRLFs.
        for (int i = 0; i < 110; i++) whole.append("\u3000\u3000").append(line(i).trim()).append("\r\n\r\n");
        assertEquals(whole.toString(), page());
    }

    @Test
    public void leavingAtAnEndOfShortParagraphsStoresThePosition() throws Exception {
        File file = new File(book("short", "UTF-8", 20));
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // 80 short ab lines after 20 normal paragraphs; leaving at the bottom of them must
            // still store exactly one row.
            for (int i = 0; i < 80; i++) out.write("ab\n".getBytes("UTF-8"));
        }
        open(file.getPath());
        scroll().scrollTo(0, scroll().getChildAt(0).getHeight());
        reader.finish();
        assertEquals(1, count(BookTable.uri, "book_path = ?", file.getPath()));
    }

    @Test
    public void popupSettingControlsReachTheReadersSetters() throws Exception {
        open(book("settings", "UTF-8", 100));
        TextView text = (TextView) reader.findViewById(R.id.read_text);
        // Each control is opened and its seek bar set to 50.
        int[] controls = {R.id.dz, R.id.ea, R.id.ds, R.id.e5, R.id.dw};
        for (int control : controls) {
            popupView(control).performClick();
            reader.onProgressChanged(reader.popup.seekBar, 50, true);
        }
        // The shown values after setting 50: a left margin of 50, line spacing extra of 25, three
        // CRLFs between paragraphs, and a scroll top margin of 50 with a bottom margin above 50.
        assertEquals(50, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin);
        assertEquals(25f, text.getLineSpacingExtra(), 0.01);
        assertTrue(page().startsWith("\u3000\u3000第0段 paragraph text\r\n\r\n\r\n\u3000\u3000第1段"));
        android.widget.RelativeLayout.LayoutParams scrollParams = (android.widget.RelativeLayout.LayoutParams) scroll().getLayoutParams();
        assertEquals(50, scrollParams.topMargin);
        assertTrue(scrollParams.bottomMargin > 50);
        // e6 hides the footer; after dv the page still starts at paragraph 0.
        popupView(R.id.e6).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.read_footer).getVisibility());
        popupView(R.id.dv).performClick();
        assertTrue(page().startsWith("\u3000\u3000第0段"));
        // Reopening dz must show the stored 50 on the seek bar.
        popupView(R.id.dz).performClick();
        assertEquals(50, reader.popup.seekBar.getProgress());
    }
}
