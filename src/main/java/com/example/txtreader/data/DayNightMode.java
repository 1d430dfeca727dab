/*
 * Decides whether night colours apply now, from the reader_settings preferences and the current
 * hour.
 */
package com.example.txtreader.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class DayNightMode {
    public static boolean isNightTime(Context aContext) {
        SharedPreferences sharedPreferences = aContext.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        int prefDayNightMode = sharedPreferences.getInt("time_mode", 0);

        Calendar calendar = Calendar.getInstance();
        int nowDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // A missing stored date defaults to today, so in timed mode the stored choice is kept.
        int lastDayOfMonth = sharedPreferences.getInt("last_time_mode_change_date", nowDayOfMonth);

        int currentMonth = calendar.get(Calendar.MONTH);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar months are zero-based, so summer runs from June to September. In summer, night
        // covers hour 19 through hour 5 inclusive, so 05:30 still counts as night; other months
        // use 18 and 7.
        boolean isSummer = currentMonth > Calendar.MAY && currentMonth < Calendar.OCTOBER;
        int sunRise = isSummer ? 5 : 7;
        int sunSet = isSummer ? 19 : 18;
        //是否开启了自动日夜晚切换
        boolean enableAutoDayNight = sharedPreferences.getBoolean("auto_day_night_switch", true);
        if (!enableAutoDayNight) {
            //自动日夜晚切换关闭，根据用户选择的模式来判断
            return prefDayNightMode == 2;
        } else {
            if (prefDayNightMode == 0) {
                //完全自动模式
                return hourOfDay >= sunSet || hourOfDay <= sunRise;
            } else {
                //定时模式
                if (lastDayOfMonth != nowDayOfMonth && hourOfDay >= sunRise) {
                    //新的一天，且已经到达日出时间
                    return hourOfDay >= sunSet || hourOfDay <= sunRise;
                } else {
                    //否则默认为打开上次手动设置的模式
                    return prefDayNightMode == 2;
                }
            }
        }

    }

}
