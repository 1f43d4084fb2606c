/*
 * Looks up the application's label resource id and turns a string resource id into its text.
 */
package com.GalreNia;

import android.content.Context;

/**
 * The app's name, as shown in texts such as "Listening to ...".
 */
public class AppInfo {
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
