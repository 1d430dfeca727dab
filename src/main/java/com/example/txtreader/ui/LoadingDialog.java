/*
 * Dialog whose only content is a spinning ProgressBar; back presses and outside touches cannot
 * cancel it, so the code that shows it must dismiss it.
 */
package com.example.txtreader.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows a spinning progress while work runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
