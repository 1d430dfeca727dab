/*
 * Loads the book's stored shelf row, lets it override the title, progress, charset and position
 * passed in the intent, and hands the book to a TextPageView for the text view and footer. Every
 * look setting lives in "reader_settings": popup buttons and list items write to it and re-apply
 * colours, fonts or sizes at once, and the seek bar edits whichever setting was picked last.
 * finish always saves the position first, and the day-night long press saves it before recreating,
 * so the new instance reads it back.
 */
package com.example.txtreader;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.data.FileNameUtil;
import com.example.txtreader.data.UiHelper;
import com.example.txtreader.model.TextPageView;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.ReaderStylePopup;
import com.example.txtreader.ui.TopBottomScrollView;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Reading screen for the "txt_info" book: TextPageView fills the scrolling text and the footer,
 * a tap on the page shows ReaderStylePopup. Leaving stores the position on the book's shelf row
 * and returns the book with it.
 */
public class ReadActivity extends BoboboAy implements View.OnClickListener, View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static final int PICK_BACKGROUND = 1;

    private TxtInfo book;
    //the shelf row as loadBook read it
    private TxtInfo stored;
    TextPageView reader;
    ReaderStylePopup popup;
    private View root;
    private TopBottomScrollView scrollView;
    private SharedPreferences settings;
    /**
     * Read once at creation; switching mode goes through recreate, so the theme and colours are
     * built again.
     */
    private boolean nightMode;
    //the setting that the popup's seek bar changes: one of the popup's setting controls
    private int seekTarget = R.id.dx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nightMode = DayNightMode.isNightTime(this);
        setTheme(nightMode ? R.style.dt : R.style.dr);
        setContentView(R.layout.read);
        settings = getSharedPreferences("reader_settings", MODE_PRIVATE);
        TxtInfo txtInfo = (TxtInfo) getIntent().getSerializableExtra("txt_info");
        stored = BookDao.loadBook(txtInfo.getPath(), getContentResolver());
        // The stored row wins over the intent's copy for these fields, so a stale copy from the
        // caller still opens at the saved position.
        book = txtInfo;
        book.setTitle(stored.getTitle());
        book.setProgress(stored.getProgress());
        book.setCharset(stored.getCharset());
        book.bufBegin = stored.bufBegin;
        // the shelf starts books for a result; a book opened from anywhere else changes the shelf
        if (getCallingActivity() == null) {
            getSharedPreferences("main_top_pref", MODE_PRIVATE).edit().putBoolean("open_book_outside", true).apply();
        }

        root = findViewById(R.id.read_root);
        scrollView = (TopBottomScrollView) findViewById(R.id.read_scroll);
        TextView textView = (TextView) findViewById(R.id.read_text);
        reader = new TextPageView(this, book);
        reader.bindTextView(textView);
        reader.bindFooterViews((ViewGroup) findViewById(R.id.read_footer));
        scrollView.setScrollListener(reader);
        textView.setOnClickListener(this);

        reader.applySettings();
        applyColors();
        String font = settings.getString("read_font_path", "");
        // A stored font whose file is gone is ignored, leaving the reader's current typeface.
        if (!TextUtils.isEmpty(font) && new File(font).exists()) {
            reader.setTypeface(Typeface.createFromFile(font));
        }
        popup = new ReaderStylePopup(this, this, this, this);
        reader.onResume();
    }

    /**
     * The page is paper-coloured by day, or the chosen colour or photo, and dark at night.
     */
    private void applyColors() {
        if (nightMode) {
            root.setBackgroundColor(UiHelper.nightBackground);
            reader.setTextColor(Color.GRAY);
            return;
        }
        // read_background is either a photo path starting with "/", a colour as a decimal int, or
        // empty. Opaque colours are negative ints, so they start with "-"; for example, "-1" is
        // opaque white. A photo that fails to decode falls through to the colour test and, not
        // starting with "-", gives the paper colour.
        String background = settings.getString("read_background", "");
        Drawable photo = background.startsWith("/") ? Drawable.createFromPath(background) : null;
        if (photo != null) {
            root.setBackground(photo);
        } else {
            root.setBackgroundColor(background.startsWith("-") ? Integer.parseInt(background) : UiHelper.paperBackground);
        }
        reader.setTextColor(settings.getInt("read_text_color", Color.BLACK));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        ViewGroup parent = (ViewGroup) v.getParent();
        if (id == R.id.read_text) {
            popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        } else if (id == R.id.ef) {
            popup.showBackgroundTab();
        } else if (id == R.id.du) {
            popup.showTextColorTab();
        } else if (id == R.id.dt) {
            popup.showFontTab();
        } else if (id == R.id.ed) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_BACKGROUND);
        } else if (id == R.id.eb) {
            reader.setBoldText(!settings.getBoolean("reader_settings_text_bold", false));
        } else if (id == R.id.e6) {
            settings.edit().putBoolean("reader_hide_footer", !settings.getBoolean("reader_hide_footer", false)).apply();
            reader.applyVisibility();
        } else if (id == R.id.e9 || id == R.id.e_) {
            if (id == R.id.e9) reader.progressBackward();
            else reader.progressForward();
            scrollView.scrollTo(0, 0);
            reader.updateFooter();
        } else if (id == R.id.dv) {
            reader.resetPosition();
        } else if (id == R.id.dx || id == R.id.dz || id == R.id.ea || id == R.id.ds || id == R.id.dw || id == R.id.e5) {
            // Picks which setting the seek bar edits and loads that setting's value, kept under
            // "seek_" plus the button's entry name, for example "seek_dx" for R.id.dx.
            seekTarget = id;
            popup.seekBar.setProgress(settings.getInt("seek_" + getResources().getResourceEntryName(id), 0));
        } else if (parent == popup.itemContainer) {
            chooseItem(v);
        } else if (parent.getParent() == popup.colorContainer) {
            int color = ((ColorDrawable) v.getBackground()).getColor();
            // A bg tab tagged R.id.m means the text-colour list is shown, so the new colour joins
            // that list. Saved colours form one string joined by "a~a"; for example, "-1" plus
            // -16777216 becomes "-1a~a-16777216".
            String key = popup.bgTab.getTag() != null && (Integer) popup.bgTab.getTag() == R.id.m
                    ? "read_text_color_user_again" : "read_bg_color_user_again";
            String saved = settings.getString(key, "");
            settings.edit().putString(key, saved.isEmpty() ? String.valueOf(color) : saved + "a~a" + color).apply();
            popup.addColorView(color, null, key);
        }
    }

    /**
     * A swatch, photo or font of the popup's list was chosen.
     */
    private void chooseItem(View v) {
        // With the bg tab hidden, the list holds fonts. A font item without a tag restores the
        // default typeface and stores "", so onCreate then sets no font.
        if (popup.bgTab.getVisibility() == View.GONE) {
            String font = v.getTag() == null ? "" : (String) v.getTag();
            settings.edit().putString("read_font_path", font).apply();
            reader.setTypeface(font.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(font));
        } else if ((Integer) popup.bgTab.getTag() == R.id.m) {
            settings.edit().putInt("read_text_color", ((ColorDrawable) v.getBackground()).getColor()).apply();
        } else if (v.getTag() instanceof String) {
            settings.edit().putString("read_background", (String) v.getTag()).apply();
        } else {
            settings.edit().putString("read_background", String.valueOf(((ColorDrawable) v.getBackground()).getColor())).apply();
        }
        applyColors();
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.dv) {
            // Unlike a click on dv, which calls resetPosition, a long press seeks to progress 0
            // and scrolls to the top.
            reader.seekToProgress(0);
            scrollView.scrollTo(0, 0);
            reader.updateFooter();
        } else if (v.getId() == R.id.cz) {
            //切换日夜模式，记录切换日期
            settings.edit()
                    .putInt("time_mode", !nightMode ? 2 : 1)
                    .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                    .commit();
            // time_mode is 2 after switching to night and 1 after switching to day, with the day
            // of the month stored beside it. The popup is closed and the position saved before
            // recreate, because recreate does not pass through finish, and the new instance reads
            // the position back through loadBook.
            popup.dismiss();
            saveProgress();
            recreate();
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // SeekBar reports programmatic changes, such as the setProgress in onClick, with fromUser
        // false, so loading a setting's stored value neither rewrites nor re-applies it.
        if (!fromUser) {
            return;
        }
        settings.edit().putInt("seek_" + getResources().getResourceEntryName(seekTarget), progress).apply();
        // Raw progress maps to each setting differently. Text size is 20 plus progress (10 gives
        // 30), line spacing is half of it (7 gives 3) and page spacing a 25th of it (60 gives 2);
        // the margins take it as is.
        if (seekTarget == R.id.dx) {
            reader.setTextSizeScale(20 + progress);
        } else if (seekTarget == R.id.dz) {
            reader.setMarginSize(progress);
        } else if (seekTarget == R.id.ea) {
            reader.setLineSpacingSize(progress / 2);
        } else if (seekTarget == R.id.ds) {
            reader.setPageSpacing(progress / 25);
        } else if (seekTarget == R.id.dw) {
            reader.setMarginTop(progress);
        } else if (seekTarget == R.id.e5) {
            reader.setBottomMargin(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the pick comes back empty; a uri that yields no path changes nothing.
        if (requestCode == PICK_BACKGROUND && data != null) {
            String path = FileNameUtil.getPathFromUri(this, data.getData());
            if (path != null) {
                // The path is kept both as the remembered photo and as the current background,
                // which applyColors draws as a photo when the path starts with "/".
                settings.edit().putString("read_background_photo", path).putString("read_background", path).apply();
                popup.showBackgroundTab();
                applyColors();
            }
        }
    }

    /**
     * Stores the position on the book's shelf row and hands the book back to the shelf.
     */
    private void saveProgress() {
        // This position is compared below with the chapter offsets, which are byte offsets into
        // the file.
        book.bufBegin = reader.getPosition();
        // rounded as the footer shows it, for the shelf row's "Read: …%"
        book.setProgress(new BigDecimal(reader.getProgress()).setScale(2, BigDecimal.ROUND_HALF_DOWN).doubleValue());
        String chapter = null;
        String chapters = stored.getChapters();
        // The current chapter is the last entry whose offset is at or before the position; with
        // "A%%%%%%0~~~~~~B%%%%%%500~~~~~~", position 600 gives B, 300 gives A, and a position
        // before the first offset gives null. This relies on entries in rising order, as
        // serializeChapters writes them. split drops the trailing empty piece.
        for (String entry : chapters == null ? new String[0] : chapters.split("~~~~~~")) {
            String[] titleAndOffset = entry.split("%%%%%%");
            if (titleAndOffset.length == 2 && Long.parseLong(titleAndOffset[1]) <= book.bufBegin) {
                chapter = titleAndOffset[0];
            }
        }
        book.setCurrentChapterTitle(chapter);
        ContentValues values = new ContentValues();
        values.put("book_progress", book.getProgress());
        values.put("book_buf_begin", book.bufBegin);
        values.put("current_chapter_title", chapter);
        values.put("last_read_time", System.currentTimeMillis());
        // Only the row whose book_path equals the book's path is updated; the result intent below
        // carries the same values to the caller.
        getContentResolver().update(TxtReaderContentProvider.BookTable.uri, values, "book_path = ?", new String[]{book.getPath()});
        setResult(RESULT_OK, new Intent().putExtra("txt_info", book));
    }

    @Override
    public void finish() {
        // Back and any explicit finish pass through here, so the position is stored and the result
        // set before the caller receives it.
        saveProgress();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed so its window does not outlive the activity, and the reader is
        // detached before the framework tears the screen down.
        popup.dismiss();
        reader.onDetach();
        super.onDestroy();
    }
}
