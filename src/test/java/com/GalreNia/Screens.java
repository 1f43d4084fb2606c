package com.GalreNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist screens in the build, which every job's test runs over, and what the tests read
 * off a screen.
 */
final class Screens {
    static final List<Class<? extends AndromoActivity>> ALL = Arrays.<Class<? extends AndromoActivity>>asList(
            Audio628212.class);

    static List<Object[]> parameters() {
        List<Object[]> parameters = new ArrayList<Object[]>();
        for (Class<? extends AndromoActivity> screen : ALL) parameters.add(new Object[]{screen.getSimpleName(), screen});
        return parameters;
    }

    /**
     * Starts a screen and lets the host run what it asks for until its list shows.
     */
    static ActivityController<? extends AndromoActivity> open(Host host, Class<? extends AndromoActivity> screen, Intent intent) throws Exception {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        host.await(() -> rows(controller.get()).size() > 0);
        return controller;
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * The titles the list shows.
     */
    static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<String>();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Screens() {
    }
}
