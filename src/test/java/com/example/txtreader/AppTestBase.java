/*
 * Shared Robolectric setup for the app's tests: each test gets the application, its content
 * resolver and mounted external storage, with MainActivity's static scanning and importing flags
 * cleared. Helpers write text files of an exact size, insert and count provider rows, run the main
 * looper, and tap RecyclerView rows with synthetic touch events.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** What the app's tests share: storage, the provider, and waiting for the app's threads. */
public abstract class AppTestBase {
    Application app;
    ContentResolver resolver;
    File storage;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        storage = Environment.getExternalStorageDirectory();
        // Storage has to read as mounted before the code under test checks it, as
        // StorageUtil.isStorageAvailable does.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields outlive one test in the same JVM, so these flags are reset before each
        // test.
        MainActivity.scanning = false;
        MainActivity.importing = false;
    }

    void grantStorage() {
        // Tests that read or write storage call this first; permissions are not granted until
        // asked for here.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A text file of this many bytes. */
    static File write(File file, String text, int size) throws IOException {
        file.getParentFile().mkdirs();
        // The text is padded with repeated lines and then cut to exactly size characters; the
        // padding is ASCII, so that is size bytes when the given text is ASCII too, e.g. size 3000
        // yields a 3000-byte file.
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < size) builder.append("line of the book\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(builder.substring(0, size).getBytes("UTF-8"));
        }
        return file;
    }

    static void idle() {
        // Runs every task queued on the main looper now, including ones posted from other threads.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms: the sleep gives background threads time, and idle then runs
        // whatever they posted to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    int count(Uri uri, String selection, String... args) {
        Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column name and value; Integer and Double keep their types, and
        // every other value is cast to String, so a Long here throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else if (value instanceof Double) values.put((String) pairs[i], (Double) value);
            else values.put((String) pairs[i], (String) value);
        }
        // The new row's id is taken from the last path segment of the uri the provider returns.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /** The text of the view with this id in a row, or null. */
    static String text(View row, int id) {
        View view = row.findViewById(id);
        // Expects the found view to be a TextView; any other type throws ClassCastException.
        return view == null ? null : ((android.widget.TextView) view).getText().toString();
    }

    /** Taps a row of a RecyclerView. */
    static void tapRow(View recyclerView, int row) {
        // a second tap soon after the first would be a double tap
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View view = rows(recyclerView).getChildAt(row);
        // y is the row's vertical middle in its parent's coordinates; DOWN and UP share one
        // timestamp, so the detector sees a quick tap and not a long press.
        float y = view.getTop() + view.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, 10, y, 0);
            recyclerView.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The rows shown by a RecyclerView. */
    static ViewGroup rows(View recyclerView) {
        // Expects the view's first child to be the group that holds the rows.
        return (ViewGroup) ((ViewGroup) recyclerView).getChildAt(0);
    }
}
