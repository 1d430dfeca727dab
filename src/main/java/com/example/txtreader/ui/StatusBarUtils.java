/*
 * Colors the status and navigation bars and switches status-bar icons between light and dark. On
 * API 21 and later it lays content out behind the bars and sets their colors directly. On API
 * 19–20 it instead paints, or inserts, a status-bar-height view at the top of the content frame.
 * Icon contrast follows the color's luminance. It uses the system light-status-bar flag on API 23
 * and later, and otherwise vendor-specific fields and methods reached by reflection, which return
 * false when they are absent.
 */
package com.example.txtreader.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.example.txtreader.data.DeviceBrand;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * White maps to a transparent bar and leaves the icon mode unchanged.
     */
    public static void setStatusBarColor(Activity activity) {
        setStatusBarColor(activity, Color.WHITE);
    }

    // Color.WHITE (-1) means "no color": the bar becomes transparent.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int statusColor) {
        // The translucent flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added because
        // setStatusBarColor takes effect only in that state. The layout flags let content extend
        // under both bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Only non-white colors update icon contrast. The navigation bar always receives the
            // same final color as the status bar.
            if (statusColor == Color.WHITE) {
                statusColor = Color.TRANSPARENT;
            } else {
                setLightStatusBarForColor(activity, statusColor);
            }

            activity.getWindow().setStatusBarColor(statusColor);
            activity.getWindow().setNavigationBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Reuses the content frame's first child as the bar when its measured height equals
            // the status bar height. Otherwise it inserts a new full-width view of that height at
            // index 0, so later calls can find it.
            ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
            int color = statusColor == Color.WHITE ? Color.TRANSPARENT : statusColor;
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null && mChildView.getMeasuredHeight() == getStatusBarHeight(activity)) {
                mChildView.setBackgroundColor(color);
            } else {
                View statusBarView = new View(activity);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
                statusBarView.setBackgroundColor(color);
                mContentView.addView(statusBarView, 0, params);
            }
        }
    }

    /**
     * On API 23 and later, only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is toggled and the other
     * visibility bits are kept. Below that, one of two vendor branches is chosen, and on any other
     * device nothing changes.
     */
    public static void setLightStatusBar(Activity context, boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int vis = context.getWindow().getDecorView().getSystemUiVisibility();
            if (isLight) {
                context.getWindow().getDecorView().setSystemUiVisibility(vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                context.getWindow().getDecorView().setSystemUiVisibility(vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else if (DeviceBrand.isMeizu()) {
            setMeizuLightStatusBar(context.getWindow(), isLight);
        } else if (DeviceBrand.isXiaomi()) {
            setMiuiLightStatusBar(context, isLight);
        }
    }

    /**
     * Luminance runs from 0 for black to 1 for white. Mid grey #808080 gives about 0.22, so it
     * counts as dark; white gives 1.0 and counts as light.
     */
    public static boolean isLightColor(int color) {
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }

    /**
     * Reads a static bit and an instance flags field from WindowManager.LayoutParams by
     * reflection. It sets the bit when the argument is true and clears it otherwise, then
     * reapplies the attributes. Returns true only if every step succeeds, and false for a null
     * window or a missing field.
     */
    public static boolean setMeizuLightStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                // fields only exist on Meizu builds
            }
        }
        return result;
    }

    /**
     * Reads a flag constant from a window parameters class found by name and calls the window's
     * setExtraFlags(value, mask). Passing the flag as the value sets it, and passing 0 clears it.
     * Any reflection failure returns false at once and skips the second step.
     */
    public static boolean setMiuiLightStatusBar(Activity activity, boolean darkMode) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkMode) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
                return result;
            }

            // On API 23 and later, the whole visibility value is then replaced: the light flag
            // plus layout-fullscreen when true, or 0 otherwise. This drops bits set earlier, such
            // as the layout flags from setStatusBarColor.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (darkMode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Light backgrounds request dark icons by passing true; dark backgrounds pass false.
     */
    public static void setLightStatusBarForColor(Activity activity, int color) {
        setLightStatusBar(activity, isLightColor(color));
    }
}
