/*
 * Base of the page readers: it maps the text file read-only, loads page settings from shared
 * preferences, and walks the file one paragraph at a time in either direction, with book.bufBegin
 * and book.bufEnd as the edges of the loaded window. Subclasses lay out pages and implement the
 * abstract touch, progress and seek calls; the constructor calls their initLists and onCreate
 * last, after every field here is set. Each setter updates its field and writes the matching
 * preference key, so applySettings replays the stored values through the same setters.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;

import com.example.txtreader.data.BookSerializer;
import com.example.txtreader.data.DisplayUtil;
import com.example.txtreader.data.FileNameUtil;
import com.example.txtreader.data.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Reads a book paragraph by paragraph around a window of the file: book.bufBegin is the byte
 * offset of the first paragraph loaded and book.bufEnd the offset after the last one. A paragraph
 * ends after its line break. The page settings are kept in "reader_settings".
 */
public abstract class BaseReader {
    protected final Activity context;
    protected final TxtInfo book;
    protected final SharedPreferences prefs;
    /**
     * The whole file, mapped once; its capacity becomes the book length, and an empty buffer is
     * used when the file cannot be mapped.
     */
    protected ByteBuffer fileBuffer;
    /** Set when the window starts at an arbitrary offset that must first move to a paragraph start. */
    protected boolean needsAlign = false;
    protected String indent = "\u3000\u3000";
    protected int paragraphSpacing;
    protected int lineSpacing;
    protected int screenHeight;
    protected boolean scrollLocked = false;
    protected boolean pagingLocked = false;
    protected int marginLeft;
    protected int marginRight;
    protected int marginTop;
    protected int marginBottom;
    protected int textSize;
    protected int textColor;
    protected boolean hideFooter;
    protected String footerSuffix;
    protected boolean boldText;
    //bytes of one character unit
    private final int unit;

    public BaseReader(Activity activity, TxtInfo book) {
        this.context = activity;
        this.book = book;
        prefs = activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        File file = new File(book.getPath());
        // The charset is detected from the file only when the book has none yet; element 1 of
        // readBookInfo's result is taken as the charset name.
        if (book.getCharset() == null) {
            book.setCharset(FileNameUtil.readBookInfo(file)[1]);
        }
        // isLineBreakAt treats any unit other than 1 as two bytes, and every position stepped
        // through in this class moves by unit.
        unit = BookSerializer.codeUnit(book.getCharset());
        // try-with-resources closes the file after mapping; a mapped buffer stays valid after its
        // channel is closed.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            fileBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
        } catch (IOException e) {
            Logger.warn("BaseReader", e.getMessage());
            fileBuffer = ByteBuffer.allocate(0);
        }
        // Length comes from the mapped buffer, so a file that could not be mapped counts as empty
        // and isAtEnd reports true at once.
        book.setLength(fileBuffer.capacity());
        // The window starts empty at the saved bufBegin; readNextParagraph grows it forward from
        // there.
        book.bufEnd = book.bufBegin;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        textSize = prefs.getInt("reader_text_size", DisplayUtil.dipToPx(activity, 18));
        marginLeft = marginRight = prefs.getInt("reader_margin", DisplayUtil.dipToPx(activity, 16));
        marginTop = prefs.getInt("reader_margin_top", DisplayUtil.dipToPx(activity, 8));
        marginBottom = prefs.getInt("reader_margin_bottom", DisplayUtil.dipToPx(activity, 4));
        lineSpacing = prefs.getInt("reader_line_spacing", 0);
        paragraphSpacing = prefs.getInt("reader_paragraph_spacing", 0);
        hideFooter = prefs.getBoolean("reader_hide_footer", false);
        boldText = prefs.getBoolean("reader_settings_text_bold", false);
        // Registering a null receiver for the sticky battery intent only returns the last battery
        // broadcast and subscribes to nothing.
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Battery percent for the footer, e.g. level 45 of scale 50 gives 45 * 100 / 50 = 90%; a
        // missing intent or extra, or a zero scale, leaves the suffix empty.
        footerSuffix = level < 0 || scale <= 0 ? "" : level * 100 / scale + "%";
        // Subclass hooks run last, once settings and the buffer are ready; fields a subclass
        // assigns in its own constructor or initializers are not yet set while these run.
        initLists();
        onCreate();
    }

    /**
     * Applies the stored page settings to the bound views.
     */
    public void applySettings() {
        // Each setter also writes its value back, so this rewrites every stored key with the
        // current values.
        setTextSizeScale(textSize);
        setMarginSize(marginLeft);
        setMarginTop(marginTop);
        setBottomMargin(marginBottom);
        setLineSpacingSize(lineSpacing);
        setBoldText(boldText);
        applyVisibility();
    }

    public boolean isAtEnd() {
        return book.bufEnd >= book.getLength();
    }

    private boolean isLineBreakAt(long position) {
        // Single-byte charsets: a line break is the byte '\n' at this offset.
        if (unit == 1) {
            return fileBuffer.get((int) position) == '\n';
        }
        // With two-byte units both bytes must lie inside the file, so a lone trailing byte never
        // counts as a break.
        if (position + 1 >= book.getLength()) {
            return false;
        }
        byte first = fileBuffer.get((int) position);
        byte second = fileBuffer.get((int) position + 1);
        // Only the name UTF-16BE puts the zero byte first; any other two-byte charset is read as
        // little-endian, '\n' then 0.
        return book.getCharset().equals("UTF-16BE") ? first == 0 && second == '\n' : first == '\n' && second == 0;
    }

    private String decode(long start, long end) {
        // Absolute get calls copy the span without moving the buffer's position, so reads in
        // either direction never disturb each other.
        byte[] bytes = new byte[(int) (end - start)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = fileBuffer.get((int) (start + i));
        }
        return new String(bytes, Charset.forName(book.getCharset()));
    }

    /**
     * The paragraph that starts at bufEnd; bufEnd moves past it.
     */
    protected String readNextParagraph() {
        // At the end of the file start equals end, the window is unchanged and the result is an
        // empty string.
        long start = book.bufEnd;
        long end = start;
        // The break's own unit is stepped over before the loop stops, so it belongs to this
        // paragraph; e.g. UTF-8 "ab\ncd" read from 0 ends at 3 and returns "ab\n".
        while (end < book.getLength()) {
            boolean lineBreak = isLineBreakAt(end);
            end += unit;
            if (lineBreak) break;
        }
        // With two-byte units and an odd file length the last step can pass the end, e.g. length 5
        // gives 6, clamped to 5.
        end = Math.min(end, book.getLength());
        book.bufEnd = end;
        return decode(start, end);
    }

    /**
     * The paragraph that ends at bufBegin, or null at the start of the file; bufBegin moves to its
     * start.
     */
    protected String readPreviousParagraph() {
        long end = book.bufBegin;
        if (end <= 0) {
            return null;
        }
        // Starting one unit back puts the break that ends the previous paragraph inside this one
        // instead of taking it as this paragraph's start.
        long start = Math.max(0, end - unit);
        // Walks back until the unit before start is a break or the file begins; e.g. in "ab\ncd\n"
        // with bufBegin 6 it stops at 3 and returns "cd\n", and with bufBegin 3 it reaches 0 and
        // returns "ab\n".
        while (start > 0 && !isLineBreakAt(start - unit)) {
            start -= unit;
        }
        book.bufBegin = start;
        return decode(start, end);
    }

    /**
     * Loads the page at this percent of the file, moved on to the next paragraph start; at or past
     * the start of the last paragraph, that paragraph's page.
     */
    public void seekToProgress(double progress) {
        // Percent to byte offset rounded down to a unit boundary, e.g. 25.0 of 1000 bytes gives
        // 250; with two-byte units 251 becomes 250.
        long position = (long) (book.getLength() * progress / 100);
        position -= position % unit;
        // the last paragraph starts after the last line break but one that ends the file
        long last = book.getLength() - 2 * unit;
        // Starting two units from the end skips a break that closes the file; e.g. "ab\ncd\n"
        // (length 6) checks 4, 3 and then 2, the break, so lastStart is 3; with no break at all
        // last drops below 0 and lastStart is 0.
        while (last >= 0 && !isLineBreakAt(last)) {
            last -= unit;
        }
        long lastStart = Math.max(0, last + unit);
        BookSerializer.readOffset = -1;
        // Alignment is wanted only strictly inside the file, since offset 0 and an offset clamped
        // to lastStart already sit on a paragraph start.
        needsAlign = position > 0 && position < lastStart;
        seekTo(Math.min(position, lastStart));
    }

    public void setTextSizeScale(int progress) {
        textSize = progress;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so setters do not block the caller.
        prefs.edit().putInt("reader_text_size", progress).apply();
    }

    public void setMarginSize(int progress) {
        // One value sets both side margins, stored under a single key.
        marginLeft = marginRight = progress;
        prefs.edit().putInt("reader_margin", progress).apply();
    }

    public void setTextMarginSize(int progress) {
        setMarginSize(progress);
    }

    public void setLineSpacingSize(int size) {
        lineSpacing = size;
        prefs.edit().putInt("reader_line_spacing", size).apply();
    }

    public void setBottomMargin(int progress) {
        marginBottom = progress;
        prefs.edit().putInt("reader_margin_bottom", progress).apply();
    }

    public void setFooterMargin(int progress) {
        setBottomMargin(progress);
    }

    public void setMarginTop(int progress) {
        marginTop = progress;
        prefs.edit().putInt("reader_margin_top", progress).apply();
    }

    public void setHeaderMargin(int size) {
        setMarginTop(size);
    }

    /**
     * Shows or hides the footer as "reader_hide_footer" says.
     */
    public void applyVisibility() {
        // Only re-reads the flag from preferences; no view is changed here.
        hideFooter = prefs.getBoolean("reader_hide_footer", false);
    }

    public void setPageSpacing(int pageSpacingSize) {
        // Stored under reader_paragraph_spacing, the key the constructor reads back into
        // paragraphSpacing.
        paragraphSpacing = pageSpacingSize;
        prefs.edit().putInt("reader_paragraph_spacing", pageSpacingSize).apply();
    }

    public void setBoldText(boolean checked) {
        boldText = checked;
        prefs.edit().putBoolean("reader_settings_text_bold", checked).apply();
    }

    /**
     * The window starts again at the paragraph on screen.
     */
    public void resetPosition() {
        // bufEnd is left as it was; only the start of the window moves to the subclass's current
        // position.
        book.bufBegin = getPosition();
    }

    public abstract String appendNextPage();

    public abstract void initLists();

    public abstract void onCreate();

    public abstract void onResume();

    public abstract boolean onTouchDown(MotionEvent event);

    public abstract boolean onTouchMove(MotionEvent event);

    public abstract boolean onTouchUp(MotionEvent event);

    public abstract double getProgress();

    public abstract void progressBackward();

    public abstract void progressForward();

    public abstract void setTextColor(int textColor);

    public abstract void setTypeface(Typeface typeface);

    public abstract void onDetach();

    public abstract void refresh();

    public abstract void bindTextView(View textView);

    public abstract String currentText();

    public abstract void seekTo(long position);

    public abstract long getPosition();
}
