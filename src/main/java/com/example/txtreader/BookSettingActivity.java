/*
 * Two switches mirror two boolean preferences: each shows its stored value and writes every change
 * back at once with apply, so nothing needs saving on exit. The theme is chosen by the clock
 * before the layout is inflated, since a theme set later would not style the inflated views.
 */
package com.example.txtreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.example.txtreader.data.DayNightMode;

/**
 * Settings kept in "reader_settings": the shelf's top picture and day and night by the clock.
 * Leaving returns RESULT_OK, so the shelf reloads.
 */
public class BookSettingActivity extends BoboboAy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DayNightMode.isNightTime(this) ? R.style.dt : R.style.dr);
        setContentView(R.layout.settings);
        final SharedPreferences settings = getSharedPreferences("reader_settings", MODE_PRIVATE);
        bind(settings, R.id.settings_photo, "photoshow_switch");
        bind(settings, R.id.settings_auto_day_night, "auto_day_night_switch");
        setResult(RESULT_OK);
    }

    /**
     * Wires one switch to one key; a key never written reads as true, so both switches start on.
     */
    private void bind(final SharedPreferences settings, int id, final String key) {
        Switch toggle = (Switch) findViewById(id);
        toggle.setChecked(settings.getBoolean(key, true));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
