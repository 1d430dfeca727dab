package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ReaderTest extends AppTestBase {

    private ActivityController<ReadActivity> controller;
    private ReadActivity reader;

    /** Byte offset where paragraph n of a book made by book() starts. */
    private static long offset(String charset, int n) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) text.append(line(i));
        return text.toString().getBytes(charset).length + (charset.equals("UTF-16LE") ? 2 : 0);
    }

    private static String line(int i) {
        return "第" + i + "段 paragraph text\n";
    }

    private String book(String name, String charset, int paragraphs) throws Exception {
        File file = new File(storage, name + ".txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < paragraphs; i++) text.append(line(i));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (charset.equals("UTF-16LE")) out.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
            out.write(text.toString().getBytes(charset));
        }
        return file.getPath();
    }

    private void open(String path) {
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
        for (String charset : new String[]{"UTF-8", "GBK", "UTF-16LE"}) {
            open(book("book" + charset, charset, 20));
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
        insert(BookTable.uri, "book_name", "long", "book_path", path, "book_place1", "UTF-8", "book_buf_begin", "" + offset("UTF-8", 300));
        open(path);
        assertTrue(page().startsWith("\u3000\u3000第300段"));
        assertTrue(page().contains("第399段") && !page().contains("第400段"));
        String before = footerPercent().getText().toString();

        scroll().scrollTo(0, scroll().getChildAt(0).getHeight());
        idle();
        assertTrue(page().contains("第499段"));
        scroll().scrollTo(0, 100);
        scroll().scrollTo(0, 0);
        idle();
        assertTrue(page().startsWith("\u3000\u3000第295段"));
        assertTrue(!before.equals(footerPercent().getText().toString()));
    }

    @Test
    public void pastFiveScreensTheOldestParagraphsGo() throws Exception {
        open(book("huge", "UTF-8", 2000));
        for (int i = 0; i < 12 && page().contains("第0段"); i++) {
            scroll().scrollTo(0, scroll().getChildAt(0).getHeight());
            idle();
        }
        assertTrue(!page().contains("第0段"));
        assertTrue(page().startsWith("\u3000\u3000第"));
    }

    @Test
    public void jumpsLandOnParagraphStartsInEveryCharset() throws Exception {
        for (String charset : new String[]{"UTF-8", "GBK", "UTF-16LE"}) {
            open(book("jump" + charset, charset, 1000));
            reader.findViewById(R.id.read_text).performClick();
            reader.popup.getContentView().findViewById(R.id.e_).performClick();
            idle();
            assertTrue(charset + page().substring(0, 20), page().matches("(?s)\u3000\u3000第(9|10|11)段 paragraph text\r\n.*"));
            reader.popup.getContentView().findViewById(R.id.e9).performClick();
            idle();
            assertTrue(charset, page().startsWith("\u3000\u3000第0段") || page().startsWith("\u3000\u3000第1段"));
            reader.reader.seekToProgress(50);
            assertTrue(charset, page().matches("(?s)\u3000\u3000第(49\\d|50\\d)段 paragraph text\r\n.*"));
            assertEquals(50.0, reader.reader.getProgress(), 0.5);
        }
    }
}
