/*
 * Every screen built on this class adds itself to the AppManager singleton right after the
 * framework's onCreate, and removes itself just before the framework's onDestroy, so the list
 * spans each screen's lifetime.
 */
package com.example.txtreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.txtreader.model.AppManager;

/**
 * Base activity of the app: every open screen is kept in AppManager's list.
 */
public class BoboboAy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
