/*
 * Stores per-widget settings in a private shared preferences file, one entry per widget and
 * setting, keyed by the widget id plus a suffix. Each setter commits at once, so the value is
 * written before the call returns. Getters fall back to defaults: an empty category, position 0,
 * not configured, and the current time for the last update.
 */
package com.handmark.mpp.Fierce;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class WidgetPreferences
{
    public static final String PREFS_NAME = "widgets";

    /**
     * Removes one widget's configured flag, category and position; its last-update time is kept.
     */
    public static void removeConfig(Context context, int widget_id)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(widget_id) + "_widget_configured");
        editor.remove(String.valueOf(widget_id) + "_widget_catid");
        editor.remove(String.valueOf(widget_id) + "_widget_position");
        editor.commit();
    }

    public static void setLastUpdated(Context context, int widget_id, Long value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        String namekey = String.valueOf(widget_id) + "_lastupdated";
        editor.putLong(namekey, value);
        editor.commit();
    }

    /**
     * Defaults to the current time when nothing is stored, so a widget that was never updated
     * reads as just updated, and isStale returns false for it.
     */
    public static Long getLastUpdated(Context context, int widget_id)
    {
        Long now = new Date().getTime();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String namekey = String.valueOf(widget_id) + "_lastupdated";
        return settings.getLong(namekey, now);
    }

    public static void SetCategoryId(Context context, int widget_id,
            String catID)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        String namekey = String.valueOf(widget_id) + "_widget_catid";
        editor.putString(namekey, catID);
        editor.commit();
    }

    public static String GetCategoryId(Context context, int widget_id)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String namekey = String.valueOf(widget_id) + "_widget_catid";

        // An empty string means no category, and NewsWidget then shows no story.
        return prefs.getString(namekey, "");
    }

    public static void SetConfigured(Context context, int widget_id)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        String namekey = String.valueOf(widget_id) + "_widget_configured";
        editor.putBoolean(namekey, true);
        editor.commit();
    }

    public static boolean isConfigured(Context context, int widget_id)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String namekey = String.valueOf(widget_id) + "_widget_configured";

        // Stays false until SetConfigured runs, which keeps unconfigured widgets out of both
        // update paths.
        return prefs.getBoolean(namekey, false);
    }

    public static void SetPosition(Context context, int widget_id, int position)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        String namekey = String.valueOf(widget_id) + "_widget_position";
        editor.putInt(namekey, position);
        editor.commit();
    }

    public static int GetPosition(Context context, int widget_id)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String namekey = String.valueOf(widget_id) + "_widget_position";

        return prefs.getInt(namekey, 0);

    }

}
