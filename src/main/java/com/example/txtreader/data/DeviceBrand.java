/*
 * Checks the device brand from Build.BRAND, lowercased, against three fixed names.
 */
package com.example.txtreader.data;

import android.os.Build;

public class DeviceBrand {

    public static boolean isVivo(){
        return Build.BRAND.toLowerCase().equals("vivo");
    }

    public static boolean isMeizu(){
        return Build.BRAND.toLowerCase().equals("meizu");
    }

    public static boolean isXiaomi(){
        return Build.BRAND.toLowerCase().equals("xiaomi");
    }
}
