/*
 * Runs over every screen from Screens.parameters, and each test makes its own Host. One test
 * checks that the launcher entry carrying the screen's title starts that screen, and that the
 * screen shows the titles its arrays give and the launcher's title. The other checks that the rows
 * come back the same after the screen is destroyed and opened again on the same host.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher lists the screen and opens it, the screen shows its playlist, and a
 * saved playlist is loaded back when the screen starts again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends AndromoActivity> screen;

    public StartTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        Host host = new Host();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int index = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The entry is matched against the screen's _activity_title string; if titles repeat,
            // the last match wins.
            if (list.getAdapter().getItem(i).equals(launcher.getString(launcher.getResources().getIdentifier(
                    screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName())))) index = i;
        }
        assertTrue(index >= 0);
        shadowOf(list).performItemClick(index);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());

        // The screen is opened with the launcher's intent, so it starts as it would from the
        // launcher.
        AndromoActivity activity = Screens.open(host, screen, opened).get();
        assertEquals(Screens.sampleTitles(activity), Screens.rows(activity));
        assertEquals(launcher.getString(launcher.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName())), activity.getTitle().toString());
    }

    @Test
    public void screenStartedAgainShowsTheSavedPlaylist() throws Exception {
        Host host = new Host();
        ActivityController<? extends AndromoActivity> first = Screens.open(host, screen, null);
        List<String> rows = Screens.rows(first.get());
        // Destroying the first instance and then running the host lets its playlist be saved
        // before the second instance opens on the same host.
        first.pause().stop().destroy();
        host.run();
        // An expandable screen could not expand its playlist again now.
        StubHost.feed = null;
        assertEquals(rows, Screens.rows(Screens.open(host, screen, null).get()));
    }
}
