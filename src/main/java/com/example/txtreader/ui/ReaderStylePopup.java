/*
 * Builds the reader's style panel as a full-width, focusable popup. The constructor inflates the
 * layout, attaches the caller's click, long-click and seek-bar listeners to its controls, seeds
 * the default color lists into the "reader_settings" preferences once, and opens on the background
 * tab. The three show...Tab methods each clear and refill itemContainer, the single row shared by
 * background photos, color swatches and font samples. Colors are stored as one string of integer
 * ARGB values joined by "a~a". loadSavedItems reads that string back, and each swatch's long-click
 * handler edits it in place.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.R;
import com.example.txtreader.data.DisplayUtil;
import com.example.txtreader.data.UiHelper;

import java.io.File;
import java.util.Arrays;

/**
 * Every view field is looked up once in the constructor from the inflated layout. The fields are
 * public, so code holding the popup can reach and restyle them directly.
 */
public class ReaderStylePopup extends PopupWindow {
    private final Context context;
    private SharedPreferences prefs;

    public final TextView bgTab, extraTab, boldText;
    public final LinearLayout itemContainer;
    public final SeekBar seekBar;

    public final TextView textOne, textTwo, textThree, textFour, textFive, textSix, textSeven, textEight, textNine, textTen, textEleven;

    public final LinearLayout colorContainer;
    /**
     * Kept so that the swatches, photos and font samples created later by addColorView,
     * addPhotoView and showFontTab get the same click handler. It stays null when the constructor
     * received none, and those views then get no click handler.
     */
    private View.OnClickListener mOnClickListener;

    public ReaderStylePopup(Context ctx, View.OnClickListener mOnClickListener, View.OnLongClickListener mOnLongClickListener, SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.a7, null);
        context = ctx;
        // This one private preferences file holds the bold flag, both color lists and the
        // background photo path used below.
        prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);

        seekBar = (SeekBar) popupView.findViewById(R.id.dy);
        // The seek bar reports progress in the range 0 to 100.
        seekBar.setMax(100);
        textOne = (TextView) popupView.findViewById(R.id.du);
        textTwo = (TextView) popupView.findViewById(R.id.dt);
        textThree = (TextView) popupView.findViewById(R.id.dx);
        textThree.setTag(4);
        textFour = (TextView) popupView.findViewById(R.id.dz);
        textFive = (TextView) popupView.findViewById(R.id.ea);

        textSix = (TextView) popupView.findViewById(R.id.ds);
        textSeven = (TextView) popupView.findViewById(R.id.dw);
        textEight = (TextView) popupView.findViewById(R.id.e5);
        textNine = (TextView) popupView.findViewById(R.id.e6);

        colorContainer = (LinearLayout) popupView.findViewById(R.id.e0);
        textTen = (TextView) popupView.findViewById(R.id.e9);
        textEleven = (TextView) popupView.findViewById(R.id.e_);

        itemContainer = (LinearLayout) popupView.findViewById(R.id.ee);
        itemContainer.setTag(7);
        bgTab = (TextView) popupView.findViewById(R.id.ef);
        extraTab = (TextView) popupView.findViewById(R.id.ed);
        boldText = (TextView) popupView.findViewById(R.id.eb);

        // Each listener is attached only when it is non-null, so passing null leaves that group of
        // controls without a handler.
        if (mOnSeekBarChangeListener != null) {
            seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        }
        if (mOnClickListener != null) {
            this.mOnClickListener = mOnClickListener;
            textOne.setOnClickListener(mOnClickListener);
            textTwo.setOnClickListener(mOnClickListener);
            textThree.setOnClickListener(mOnClickListener);
            textFour.setOnClickListener(mOnClickListener);

            textTen.setOnClickListener(mOnClickListener);
            textEleven.setOnClickListener(mOnClickListener);

            textFive.setOnClickListener(mOnClickListener);
            textSix.setOnClickListener(mOnClickListener);
            textSeven.setOnClickListener(mOnClickListener);
            textEight.setOnClickListener(mOnClickListener);
            textNine.setOnClickListener(mOnClickListener);
            popupView.findViewById(R.id.dv).setOnClickListener(mOnClickListener);

            // The swatches in colorContainer sit one level down, inside nested LinearLayout rows.
            // Only the children of those rows get the listener, and direct children of any other
            // type are skipped.
            for (int i = 0; i < colorContainer.getChildCount(); i++) {
                View childView = colorContainer.getChildAt(i);
                if (!(childView instanceof LinearLayout)) continue;
                final int j = ((LinearLayout) childView).getChildCount();
                for (int k = 0; k < j; k++) {
                    ((LinearLayout) childView).getChildAt(k).setOnClickListener(mOnClickListener);
                }
            }

            // A view's findViewById matches the view itself, so this resolves to bgTab.
            bgTab.findViewById(R.id.ef).setOnClickListener(mOnClickListener);
            extraTab.setOnClickListener(mOnClickListener);
            boldText.setOnClickListener(mOnClickListener);
        }
        if (mOnLongClickListener != null) {
            popupView.findViewById(R.id.cz).setOnLongClickListener(mOnLongClickListener);
            popupView.findViewById(R.id.dv).setOnLongClickListener(mOnLongClickListener);
        }

        // The flag defaults to false when unset, which gives boldText the normal typeface.
        boolean bold = prefs.getBoolean("reader_settings_text_bold", false);
        boldText.setTypeface(bold ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.defaultFromStyle(Typeface.NORMAL));

        // Defaults must be seeded before showBackgroundTab reads "read_bg_color_user_again";
        // otherwise a first launch would show no color swatches.
        initColorDefaults(ctx);
        showBackgroundTab();

        setContentView(popupView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // The panel background is black at alpha 0xb0 (176/255, about 69% opaque). Together with
        // focusable and outside-touchable, a touch outside the popup dismisses it.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setOutsideTouchable(true);
    }

    /**
     * Parses each entry with Color.parseColor and joins the resulting signed ints with "a~a". For
     * example, {"#FFFFFF","#000000"} becomes "-1a~a-16777216". An empty array gives "", and an
     * unparsable entry throws before anything is stored.
     */
    private String colorJoin(String[] colorString) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < colorString.length; i++) {
            builder.append(Color.parseColor(colorString[i]));
            if (i != colorString.length - 1) builder.append("a~a");
        }
        return builder.toString();
    }

    private void addColor(final int color, final String key) {
        addColorView(color, null, key);
    }

    // Stores the default background and text colors once, on first use.
    private void initColorDefaults(Context ctx) {
        // The flag is committed last, after both lists. If building either list throws, the flag
        // stays false and seeding is retried on the next construction. Once it succeeds, later
        // user edits are never overwritten.
        if (!prefs.getBoolean("if_init_bg_color", false)) {
            prefs
                    .edit()
                    .putString("read_bg_color_user_again", colorJoin(ctx.getResources().getStringArray(R.array.a)))
                    .commit();
            prefs.edit().putString("read_text_color_user_again", colorJoin(ctx.getResources().getStringArray(R.array.e))).commit();
            prefs.edit().putBoolean("if_init_bg_color", true).commit();
        }
    }

    private boolean addBackgroundPhoto(final String path) {
        return addPhotoView(path, null);
    }

    /**
     * Appends views for one preference key to itemContainer. For the background key, it shows the
     * saved photo only if the file exists and decodes, then copies that path into the key. For
     * either color key, it splits the stored string on "a~a" and adds one swatch per integer,
     * logging and skipping entries that fail to parse. Any other key adds nothing.
     */
    private void loadSavedItems(String key) {
        String str = prefs.getString(key, null);
        if (TextUtils.equals(key, "read_bg_user_again")) {
            String backgroundPath = prefs.getString("read_background_photo", "");
            if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists() && addBackgroundPhoto(backgroundPath)) {
                prefs.edit().putString(key, backgroundPath).apply();
            }
        } else if (TextUtils.equals(key, "read_text_color_user_again") || TextUtils.equals(key, "read_bg_color_user_again")) {
            if (!TextUtils.isEmpty(str)) {
                for (String s : Arrays.asList(str.split("a~a"))) {
                    try {
                        addColor(Integer.parseInt(s), key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public void showBackgroundTab() {
        bgTab.setVisibility(View.VISIBLE);
        extraTab.setVisibility(View.VISIBLE);
        // The container is cleared first because both loads below only append. The photo therefore
        // lands before the background colors.
        itemContainer.removeAllViews();
        itemContainer.setGravity(Gravity.CENTER);
        loadSavedItems("read_bg_user_again");
        loadSavedItems("read_bg_color_user_again");

        // bgTab's tag records which tab last filled the container: R.id.l here, R.id.m in
        // showTextColorTab.
        bgTab.setTag(R.id.l);
    }

    /**
     * Adds a 28dp square swatch with 8dp side margins, at the end when index is null or at that
     * position otherwise. Its long-click handler rewrites the list under key, removes the swatch
     * and shows a toast.
     */
    public void addColorView(final int color, Integer index, final String key) {
        TextView view = new ClickTextView(context);
        view.setBackgroundColor(color);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(context, 28), DisplayUtil.dipToPx(context, 28));
        params.rightMargin = DisplayUtil.dipToPx(context, 8);
        params.leftMargin = DisplayUtil.dipToPx(context, 8);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String str = prefs.getString(key, null);
                // Drop whole entries only, so colors whose numbers contain this one stay intact
                StringBuilder kept = new StringBuilder();
                // For the stored value "-1a~a-16777216" and color -1, the result is "-16777216".
                // Every entry equal to the color is dropped, so duplicates go together.
                for (String item : str.split("a~a")) {
                    if (item.equals(String.valueOf(color))) continue;
                    if (kept.length() > 0) kept.append("a~a");
                    kept.append(item);
                }
                // commit writes synchronously, so the list is saved before the swatch disappears
                // from the row.
                prefs.edit().putString(key, kept.toString()).commit();
                itemContainer.removeView(v);
                Toast.makeText(context, R.string.bu, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        if (mOnClickListener != null) view.setOnClickListener(mOnClickListener);
        if (index == null) {
            itemContainer.addView(view, params);
        } else {
            itemContainer.addView(view, index, params);
        }
    }

    /**
     * Returns false and adds nothing when Drawable.createFromPath cannot decode the file.
     * Otherwise it adds a 28dp square with 5dp margins whose tag holds the path, and returns true.
     */
    public boolean addPhotoView(final String path, Integer index) {
        Drawable drawable = Drawable.createFromPath(path);
        if (drawable != null) {
            TextView view = new ClickTextView(context);
            view.setBackgroundDrawable(drawable);
            view.setTag(path);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(context, 28), DisplayUtil.dipToPx(context, 28));
            params.rightMargin = DisplayUtil.dipToPx(context, 5);
            params.leftMargin = DisplayUtil.dipToPx(context, 5);
            if (mOnClickListener != null) view.setOnClickListener(mOnClickListener);
            if (index != null) {
                itemContainer.addView(view, index, params);
            } else {
                itemContainer.addView(view, params);
            }
            return true;
        }
        return false;
    }

    /**
     * Expects the container to hold at least one child.
     */
    public void removeLastItem() {
        itemContainer.removeViewAt(itemContainer.getChildCount() - 1);
    }

    /**
     * Like showBackgroundTab, but it hides extraTab and loads only the text color list.
     */
    public void showTextColorTab() {
        bgTab.setVisibility(View.VISIBLE);
        extraTab.setVisibility(View.GONE);
        itemContainer.removeAllViews();
        itemContainer.setGravity(Gravity.CENTER);
        loadSavedItems("read_text_color_user_again");

        bgTab.setTag(R.id.m);
    }

    /**
     * Lists .ttf files from the fonts folder under UiHelper's storage path, creating the folder
     * when it is missing. If the folder has any entries, a sample in the default typeface comes
     * first, followed by one sample per .ttf file in that file's typeface, tagged with its
     * absolute path. If the folder is empty, a hint naming the folder is shown instead.
     */
    public void showFontTab() {
        bgTab.setVisibility(View.GONE);
        extraTab.setVisibility(View.GONE);
        itemContainer.removeAllViews();
        itemContainer.setGravity(Gravity.START);
        File f = new File(UiHelper.getStoragePath() + "/txtReader/fonts");
        if (!f.exists()) {
            f.mkdirs();
        }

        if (f.isDirectory()) {
            File files[] = f.listFiles();
            if (files != null && files.length > 0) {
                // The count includes non-font files. For example, 3 fonts plus 5 other files gives
                // 8 entries, so the row stays START-aligned; fewer than 7 entries are centered.
                if (files.length < 7) itemContainer.setGravity(Gravity.CENTER);
                TextView fontView = new ClickTextView(context);
                fontView.setTextColor(Color.WHITE);
                fontView.setText(R.string.ez);
                fontView.setGravity(Gravity.CENTER);
                // The same params are reused for every sample in the list: width wraps the text,
                // height is 28dp, and side margins are 8dp.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtil.dipToPx(context, 28));
                lp.rightMargin = DisplayUtil.dipToPx(context, 8);
                lp.leftMargin = DisplayUtil.dipToPx(context, 8);
                if (mOnClickListener != null) fontView.setOnClickListener(mOnClickListener);
                itemContainer.addView(fontView, lp);

                for (File file : files) {
                    String lowerPath = file.getAbsolutePath().toLowerCase();
                    // Matching is done on the lowercased path, so ".TTF" files are included too.
                    if (lowerPath.endsWith(".ttf")) {
                        try {
                            TextView fontFileView = new ClickTextView(context);
                            fontFileView.setTextColor(Color.WHITE);
                            // Typeface.createFromFile throws on an unreadable font. The catch
                            // below then skips the file without adding a view.
                            fontFileView.setTypeface(Typeface.createFromFile(file));
                            fontFileView.setGravity(Gravity.CENTER);
                            fontFileView.setText(R.string.ez);
                            fontFileView.setTag(file.getAbsolutePath());
                            if (mOnClickListener != null) fontFileView.setOnClickListener(mOnClickListener);
                            itemContainer.addView(fontFileView, lp);
                        } catch (Exception e) {
                            // skip fonts that fail to load
                        }
                    }
                }
            } else {
                itemContainer.setGravity(Gravity.CENTER);
                TextView fontDir = new ClickTextView(context);
                fontDir.setTextColor(Color.WHITE);
                // The string resource is used as a format pattern filled with the folder path, and
                // the result is rendered as HTML.
                fontDir.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.di), "/txtReader/fonts")));

                if (!new File("/txtReader/fonts").exists()) {
                    new File("/txtReader/fonts").mkdirs();
                }

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.rightMargin = DisplayUtil.dipToPx(context, 8);
                params2.leftMargin = DisplayUtil.dipToPx(context, 8);
                if (mOnClickListener != null) fontDir.setOnClickListener(mOnClickListener);
                itemContainer.addView(fontDir, params2);
            }
        }
    }
}
