/*
 * Runs the real MainActivity once on a 411 x 891 dp xxhdpi device with native graphics and saves
 * its first screen as an image. The books are copied before launch because launching starts the
 * scan; the test then waits for MainActivity.scanning to clear, drains the main looper, and
 * measures and lays out the decor view twice around a focus change before drawing it.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: `mvn test -Dtest=StartApp -Dbooks=FOLDER` copies FOLDER's .txt files into the
 * emulated external storage, launches the shelf with the storage permissions granted, and writes
 * what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String books = System.getProperty("books");
        // A missing property, a missing path or a plain file all leave files null, and the loop
        // then runs over an empty array, so the shelf is drawn with no copied books.
        File[] files = books == null ? null : new File(books).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Only top-level files are copied, and the extension check ignores case.
            if (file.getName().toLowerCase().endsWith(".txt")) {
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 50 waits of 100 ms, about 5 s; a scan still running then is drawn as it stands.
        for (int i = 0; i < 50 && MainActivity.scanning; i++) Thread.sleep(100);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        int width = 1080, height = 2340;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // the host gives the window focus once it is laid out
        activity.onWindowFocusChanged(true);
        // The second pass lays out whatever the focus handler changed before the draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }
}
