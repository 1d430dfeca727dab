/*
 * Holds shared colours, the external storage root path and a toast helper.
 */
package com.example.txtreader.data;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UiHelper {

    public static final int nightBackground = Color.parseColor("#141414");
    public static final int paperBackground = Color.parseColor("#EFE3CE");
    /**
     * The eight-digit value carries an alpha byte, so the highlight is drawn translucent.
     */
    public static final int highlightColor = Color.parseColor("#3000baff");

    public static String getStoragePath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void showToast(final Context context, final int message, final int length){
        // Posting to the main looper lets callers on any thread show a toast. message is a string
        // resource id and length a Toast duration.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, length).show();
            }
        });
    }

}
