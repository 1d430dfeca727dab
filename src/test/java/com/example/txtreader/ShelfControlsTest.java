/*
 * Drives MainActivity's shelf screen under Robolectric with native graphics, checking its top
 * picture, search field, collapsing bar, drawer, day and night mode and settings screen. Each test
 * builds its activity through launch, which keeps the controller so a test can pause, stop or
 * destroy the activity and launch again against the same preferences and storage. The dialog
 * helpers always act on the latest dialog Robolectric recorded, so each must be called right after
 * the step that shows one. Picture picks are answered by calling onActivityResult directly with
 * request code 3 and a file URI.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.ui.StatusBarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shelf's top picture, search field, drawer, day and night, and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfControlsTest extends AppTestBase {

    /**
     * Kept so a test can drive the lifecycle of the activity that launch built; launch replaces it
     * on every call.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Builds MainActivity through create, start and resume, then idles before any assertion looks
     * at its views.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Clicks the given button of the most recent dialog, so it has to follow the step that shows
     * that dialog.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Writes a width by height PNG filled with one opaque colour into storage. The name carries
     * only the width, so two calls with the same width overwrite each other. Tests compare pixel
     * (0, 0) of the shown picture against this colour to tell it from the default picture.
     */
    private File picture(int width, int height) throws Exception {
        File file = new File(storage, "top" + width + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Casts the top picture view's drawable to BitmapDrawable and returns its bitmap, which can
     * still be null.
     */
    private Bitmap shownPicture() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cp)).getDrawable()).getBitmap();
    }

    @Test
    public void topPictureHintAndChoices() throws Exception {
        grantStorage();
        launch();
        // Window focus is delivered by hand; the hint dialog asserted next appears only after it.
        activity.onWindowFocusChanged(true);
        assertEquals(activity.getString(R.string.cv), Shadows.shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("main_top_pref", 0).getBoolean("main_top_know_edit", false));
        assertEquals(activity.findViewById(R.id.aj).getHeight(), shownPicture().getHeight());
        // Pixel of the default picture, kept so the neutral button can later be shown to bring it
        // back.
        int standard = shownPicture().getPixel(0, 0);

        activity.findViewById(R.id.cp).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive choice starts a pick activity for a result, which the test answers itself
        // on the next line.
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(2000, 1000))));
        assertEquals(0xff336699, shownPicture().getPixel(0, 0));

        activity.findViewById(R.id.cp).performClick();
        // The neutral choice goes back to the default picture, so pixel (0, 0) matches the one
        // saved before any pick.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(standard, shownPicture().getPixel(0, 0));
    }

    @Test
    public void pictureIsCroppedToTheBarAndScaledUpWhenShort() throws Exception {
        grantStorage();
        launch();
        activity.onWindowFocusChanged(true);
        int bar = activity.findViewById(R.id.aj).getHeight();
        int screen = activity.getResources().getDisplayMetrics().widthPixels;

        // A picture wider than the screen and twice the bar's height must come out exactly screen
        // wide and bar high, so it is cropped rather than squeezed.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(4000, bar * 2))));
        assertEquals(screen, shownPicture().getWidth());
        assertEquals(bar, shownPicture().getHeight());

        // A picture half the bar's height raises the toast and is scaled up to the bar height. The
        // width gets 8 pixels of slack for rounding in that scaling.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(2000, bar / 2))));
        assertEquals(activity.getString(R.string.dt), ShadowToast.getTextOfLatestToast());
        assertEquals(bar, shownPicture().getHeight());
        assertEquals(screen, shownPicture().getWidth(), 8);
    }

    @Test
    public void pictureAndSearchTextAreKeptOverARestart() throws Exception {
        grantStorage();
        launch();
        activity.onWindowFocusChanged(true);
        File chosen = picture(2000, 1000);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        ((EditText) activity.findViewById(R.id.cq)).setText("my shelf");
        // Tearing the activity down fully means the text and picture seen after the next launch
        // must come from stored state.
        controller.pause().stop().destroy();

        launch();
        // The search text is back right after launch, while the picture is checked only after
        // window focus is delivered again.
        assertEquals("my shelf", ((EditText) activity.findViewById(R.id.cq)).getText().toString());
        activity.onWindowFocusChanged(true);
        assertEquals(0xff336699, shownPicture().getPixel(0, 0));
    }

    @Test
    public void searchFieldShowsCancelMovesAndGivesUpFocus() throws Exception {
        launch();
        EditText search = (EditText) activity.findViewById(R.id.cq);
        TextView cancel = (TextView) activity.findViewById(R.id.cr);
        // Focus makes the cancel view appear. Clicking cancel hides it again and takes the focus
        // off the field.
        search.requestFocus();
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals(View.GONE, cancel.getVisibility());
        assertFalse(search.hasFocus());

        // A layout pass first gives getLeft and getTop real positions to compare against.
        layOut();
        int left = search.getLeft();
        int top = search.getTop();
        long down = SystemClock.uptimeMillis();
        // A down at (10, 10) followed by moves to (40, 15) and (40, -25) adds up to 30 right and
        // 35 up. After the next layout pass the field must sit exactly that far from where it
        // started.
        search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 40, 15, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 40, -25, 0));
        layOut();
        assertEquals(left + 30, search.getLeft());
        assertEquals(top - 35, search.getTop());

        search.requestFocus();
        ((AppBarLayout) activity.findViewById(R.id.aj)).setExpanded(false);
        assertEquals(View.GONE, cancel.getVisibility());
        assertFalse(search.hasFocus());
    }

    /** Measures and lays out the window as a frame does. */
    private void layOut() {
        // Uses the decor's current size as exact specs, so a pass can run without a real frame and
        // moved views get their new bounds.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** Moves a finger on the list from y by dy, a frame between moves, and lifts it slowly. */
    private void slideList(View list, int y, int dy) {
        // Before each of the 20 moves, 100 ms of looper time pass. Each move adds a twentieth of
        // dy, rounded by integer division, and the up event lands exactly at y + dy. Example: y
        // 780 and dy -760 put the first move at 742 and the last at 20.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int step = 1; step <= 20; step++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 20, y + dy * step / 20, 0));
            layOut();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y + dy, 0));
        layOut();
    }

    @Test
    public void scrollingTheListCollapsesTheBarAndPullingAtItsTopExpandsIt() throws Exception {
        // rows that fit the screen once the bar has collapsed
        for (int i = 0; i < 5; i++) {
            // Inserted before launch, so the first shelf load shows them.
            insert(BookTable.uri, "book_name", "book" + i, "book_path", write(new File(storage, i + ".txt"), "", 2000).getPath());
        }
        launch();
        layOut();
        View bar = activity.findViewById(R.id.aj);
        View list = activity.findViewById(R.id.ej);
        EditText search = (EditText) activity.findViewById(R.id.cq);
        // Focus is given first so the collapse below can be seen to take it away.
        search.requestFocus();
        int barHeight = bar.getHeight();

        // Starting 20 pixels above the list's bottom and ending 20 below its top, the finger
        // travels the list height minus 40 upward. That must push the bar fully out, leaving its
        // top at minus its height.
        slideList(list, list.getHeight() - 20, -list.getHeight() + 40);
        assertEquals(-barHeight, bar.getTop());
        assertEquals(View.GONE, activity.findViewById(R.id.cr).getVisibility());
        assertFalse(search.hasFocus());

        // The opposite slide must bring the list back to scroll 0 and the bar back to top 0.
        slideList(list, 20, list.getHeight() - 40);
        assertEquals(0, list.getScrollY());
        assertEquals(0, bar.getTop());
    }

    @Test
    public void aPickedFileThatIsNoPictureShowsTheDefaultBackground() throws Exception {
        grantStorage();
        launch();
        activity.onWindowFocusChanged(true);
        // A text file handed back as the picked result, which cannot be decoded as a picture.
        File text = write(new File(storage, "notes.txt"), "", 2000);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        layOut();
        View decor = activity.getWindow().getDecorView();
        // Drawing the whole window once runs the draw pass with the failed pick in place before
        // the check.
        decor.draw(new android.graphics.Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // shownPicture casts the drawable and reads its bitmap, so null here means the view holds
        // a BitmapDrawable without a bitmap.
        assertEquals(null, shownPicture());
    }

    /**
     * Clicks the first direct TextView child of the drawer whose text equals the given string.
     * With no match, the test fails with the item's title.
     */
    private void chooseInDrawer(int titleId) {
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.cu);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(activity.getString(titleId))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + activity.getString(titleId));
    }

    @Test
    public void drawerOpensAndItsItemsAct() {
        launch();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.cu);
        // Clicking this view must open the drawer, whose header shows the version text.
        activity.findViewById(R.id.cs).performClick();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.cn)).isDrawerOpen(drawer));
        assertEquals("Version 1.0", ((TextView) drawer.findViewById(R.id.ew)).getText().toString());

        chooseInDrawer(R.string.about);
        assertEquals(activity.getString(R.string.a1), Shadows.shadowOf(dialog()).getMessage());
        chooseInDrawer(R.string.rate);
        assertEquals("market://details?id=com.example.txtreader", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        chooseInDrawer(R.string.feedback);
        assertEquals("mailto:feedback@mail.example", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("feedback@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Clearing the clipboard makes the next check prove that the copy item writes the address
        // itself, rather than the feedback item having left it there.
        clipboard.clearPrimaryClip();
        chooseInDrawer(R.string.copy_address);
        assertEquals("feedback@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.b0), ShadowToast.getTextOfLatestToast());
        chooseInDrawer(R.string.settings);
        assertEquals(BookSettingActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void dayNightItemSwitchesTheThemeAndNamesTheOtherMode() {
        // With automatic switching off and the mode at 1, choosing the drawer item must move it to
        // 2, which isNightTime treats as night.
        app.getSharedPreferences("reader_settings", 0).edit().putBoolean("auto_day_night_switch", false).putInt("time_mode", 1).commit();
        launch();
        chooseInDrawer(R.string.d6);
        assertEquals(2, app.getSharedPreferences("reader_settings", 0).getInt("time_mode", 0));
        activity = controller.get();
        assertTrue(DayNightMode.isNightTime(activity));
        // A fresh launch must take the night theme, and the drawer item must then carry the title
        // for the other mode.
        launch();
        assertEquals(R.style.dt, (int) Shadows.shadowOf(activity).callGetThemeResId());
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.cu);
        assertEquals(activity.getString(R.string.bd), drawer.getMenu().findItem(R.id.fw).getTitle().toString());
    }

    @Test
    public void backFinishesEveryOpenScreen() {
        launch();
        // The settings screen is built on top of the shelf; one back press on the shelf must
        // finish both.
        Activity settings = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsHideTheTopPictureAndReturnOk() {
        launch();
        BookSettingActivity settings = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.settings_photo)).setChecked(false);
        settings.finish();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());
        assertFalse(app.getSharedPreferences("reader_settings", 0).getBoolean("photoshow_switch", true));

        // Delivering that result with request code 5 and no data must hide the bar.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.aj).getVisibility());
    }

    @Test
    public void bookOpenedOutsideReloadsTheShelfOnResume() throws Exception {
        launch();
        // Inserted after launch, so the book shows only if the resume reloads the shelf, which the
        // flag set next asks for.
        insert(BookTable.uri, "book_name", "outside", "book_path", write(new File(storage, "outside.txt"), "", 2000).getPath());
        app.getSharedPreferences("main_top_pref", 0).edit().putBoolean("open_book_outside", true).commit();
        controller.pause().resume();
        // the list changes on the UI thread only, which reads it
        Thread.sleep(300);
        // The shelf was empty at launch and the main looper has not run since the resume, so items
        // is still empty. The book appears only once the wait below lets the reload reach the
        // list.
        assertEquals(0, activity.items.size());
        waitFor(() -> rows(activity.findViewById(R.id.ej)).getChildCount() == 1);
        assertEquals("outside", ((com.example.txtreader.model.TxtInfo) activity.items.get(0)).getTitle());
    }

    @Test
    public void dayNightRules() {
        android.content.SharedPreferences settings = app.getSharedPreferences("reader_settings", 0);
        settings.edit().putBoolean("auto_day_night_switch", false).putInt("time_mode", 2).commit();
        // With automatic switching off, mode 2 means night and mode 1 means day, whatever the
        // clock says.
        assertTrue(DayNightMode.isNightTime(app));
        settings.edit().putInt("time_mode", 1).commit();
        assertFalse(DayNightMode.isNightTime(app));

        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        // With automatic switching on and the mode changed today, the stored mode 2 still decides.
        settings.edit().putBoolean("auto_day_night_switch", true).putInt("time_mode", 2).putInt("last_time_mode_change_date", today).commit();
        assertTrue(DayNightMode.isNightTime(app));

        // Summer is any month after May and before October.
        boolean summer = now.get(Calendar.MONTH) > Calendar.MAY && now.get(Calendar.MONTH) < Calendar.OCTOBER;
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // By the clock, night starts at hour 19 in summer and 18 otherwise, and lasts through hour
        // 5 in summer and 7 otherwise. For example, hour 6 counts as night only outside summer.
        boolean byClock = hour >= (summer ? 19 : 18) || hour <= (summer ? 5 : 7);
        // Mode 0 follows the clock alone.
        settings.edit().putInt("time_mode", 0).commit();
        assertEquals(byClock, DayNightMode.isNightTime(app));
        // today % 28 + 1 is always a day other than today, for example 5 gives 6 and 30 gives 3,
        // so the manual choice counts as made on another day. Before the morning boundary the test
        // expects day; from that boundary on it expects the clock rule.
        settings.edit().putInt("time_mode", 1).putInt("last_time_mode_change_date", today % 28 + 1).commit();
        assertEquals(hour >= (summer ? 5 : 7) ? byClock : false, DayNightMode.isNightTime(app));
    }

    @Test
    public void lightColors() {
        // White and a pale warm colour must count as light, and a near-black one must not.
        assertTrue(StatusBarUtils.isLightColor(0xffffffff));
        assertTrue(StatusBarUtils.isLightColor(0xffefe3ce));
        assertFalse(StatusBarUtils.isLightColor(0xff141414));
    }
}
