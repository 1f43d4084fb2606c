/*
 * Shared test helpers: the playlist screen classes that parameterized tests run over, filtered by
 * a system property, and readers that lay out a screen's RecyclerView to get its row titles, look
 * up the screen's per-class string arrays, and build or choose entries of a row's context menu.
 * open starts a screen and waits on a Host until rows appear. The context-menu helpers lay the
 * list out first through rows, so a view holder exists for the position asked.
 */
package com.GalreNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist screens in the build, which every job's test runs over, and what the tests read
 * off a screen.
 */
final class Screens {
    static final List<Class<? extends AndromoActivity>> ALL = Arrays.<Class<? extends AndromoActivity>>asList(
            Audio628212.class,
            Audio628213.class,
            Audio628216.class,
            Audio628217.class,
            Audio628218.class,
            Audio628219.class,
            Audio628220.class,
            Audio628222.class,
            Audio628223.class,
            Audio628225.class,
            Audio628226.class,
            Audio628228.class,
            Audio628230.class,
            Audio628231.class,

            Audio628232.class,
            Audio628233.class,
            Audio628234.class,
            Audio628235.class,
            Audio628236.class,
            Audio628237.class,
            Audio628238.class,
            Audio628239.class,
            Audio628240.class,
            Audio628254.class,
            Audio628255.class,
            Audio628256.class,
            Audio628257.class,
            Audio628258.class);

    /**
     * Each parameter is {simple name, class}. With no property, split gives [""] and every screen
     * is kept. A trailing comma adds nothing, since split drops trailing empty strings, but a
     * leading or doubled comma leaves an empty entry and so selects every screen.
     */
    static List<Object[]> parameters() {
        List<Object[]> parameters = new ArrayList<Object[]>();
        // -Dscreens=Audio628212,... runs the jobs on those screens alone.
        List<String> only = Arrays.asList(System.getProperty("screens", "").split(","));
        for (Class<? extends AndromoActivity> screen : ALL) {
            if (only.contains("") || only.contains(screen.getSimpleName())) parameters.add(new Object[]{screen.getSimpleName(), screen});
        }
        return parameters;
    }

    /**
     * Starts a screen and lets the host run what it asks for until its list shows.
     */
    static ActivityController<? extends AndromoActivity> open(Host host, Class<? extends AndromoActivity> screen, Intent intent) throws Exception {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        // The host's condition reads rows, which lays the list out again on every check.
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
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its
        // children. Only rows that fit in that area become children, so a longer list is read only
        // in part.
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

    /**
     * The titles the screen's arrays give its rows: a podcast entry stands for the sample feed's
     * episodes.
     */
    static List<String> sampleTitles(Activity screen) {
        String[] titles = array(screen, "titles");
        String[] types = array(screen, "types");
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // A podcast type puts the two fixed episode titles in place of its own title: titles
            // {Bell, Feed} with types {asset, podcast} give [Bell, Episode 1, Episode 2]. The
            // types array must be at least as long as titles.
            if (types[i].equals("podcast")) expected.addAll(Arrays.asList("Episode 1", "Episode 2"));
            else expected.add(titles[i]);
        }
        return expected;
    }

    /**
     * Read from the resource file, since test parameters are made before the app runs.
     */
    static boolean isExpandable(Class<? extends AndromoActivity> screen) throws IOException {
        // The path is relative to the working directory, so the tests must run from the module
        // root. The lazy match stops at the first closing string-array tag after the screen's
        // types array, and a screen with no such array counts as not expandable.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        Matcher types = Pattern.compile("name=\"" + screen.getSimpleName() + "_track_types\">(.*?)</string-array>",
                Pattern.DOTALL).matcher(arrays);
        return types.find() && types.group(1).contains("<item>podcast</item>");
    }

    static String[] array(Activity screen, String suffix) {
        return array(screen, screen.getClass().getSimpleName(), suffix);
    }

    /**
     * Looks up an array named like Audio628212_track_titles. An unknown name gives identifier 0,
     * for which getStringArray throws Resources.NotFoundException.
     */
    private static String[] array(Context context, String name, String suffix) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(
                name + "_track_" + suffix, "array", context.getPackageName()));
    }

    /**
     * The entries a long press on a row offers, as the screen builds them through its adapter.
     */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // Laying the list out first makes a view holder exist for the position. Without it,
        // findViewHolderForAdapterPosition gives null for an unbound row.
        rows(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Chooses the entry of the given group in a row's context menu.
     */
    static void chooseContextItem(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        // Only the first entry in the group is chosen, and an absent group fails the test with an
        // AssertionError.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    static boolean hasContextItem(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return true;
        }
        return false;
    }

    private Screens() {
    }
}
