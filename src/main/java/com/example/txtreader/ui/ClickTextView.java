/*
 * TextView made clickable when built, so it receives click events before any listener is set on
 * it.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * A clickable TextView, used for the swatches and entries of the style popup.
 */
public class ClickTextView extends TextView {

    public ClickTextView(Context context) {
        super(context);
        setClickable(true);
    }
}
