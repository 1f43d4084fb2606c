/*
 * Builds its list from the activities declared in the app's own package, skipping itself. It keeps
 * each activity's class name at the same position as its label, so a tapped row maps straight to
 * the screen to start.
 */
package com.GalreNia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's playlist screens by title and opens the one tapped. It is the
 * parent the screens return to with Up.
 */
public class MainActivity extends ListActivity {
    /**
     * Class names, at the same positions as the adapter's titles.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            PackageManager packageManager = getPackageManager();
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Looking up the app's own package is not expected to fail; if it does, creation stops
            // with this exception.
            throw new IllegalStateException(ex);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override protected void onListItemClick(ListView list, View view, int position, long id) {
        // Starts the screen by its class name within this app.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
