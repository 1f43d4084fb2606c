/*
 * Drives the real launcher and one chosen screen step by step and prints what each step leaves on
 * screen. start builds the launcher, finds the entry for -Dscreen, builds the screen from the
 * intent the launcher started, and then for each step calls step, settle and show in that order.
 * settle gives background work time to post back through the host, and show prints the rows, the
 * now-playing line, new toasts, an open dialog and any started activity. ManagedDialogs replaces
 * Robolectric's dialog handling on Activity with the platform's own.
 */
package com.GalreNia;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Starts the app as Android would, under Robolectric, and prints what it shows. It opens the
 * launcher, taps the screen named by -Dscreen (its title or class name), then runs the steps of
 * -Dsteps, separated by commas:
 * tap N (a row), play, pause, prev, next, shuffle, repeat, menu NAME (an options item such as stop,
 * share, refresh, goto_current_track, shuffle_mode_on), context N TITLE (the entry of row N's
 * context menu with that title), context N (prints that menu's titles), ok (the positive button of
 * the open dialog), allow (grants the permission asked for last), seek MS (drags the seek bar),
 * rotate (the screen is recreated with its saved state), reopen (stopped and started again), wait MS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Host host;
    /**
     * Count of toasts already printed, so show prints only a toast raised by the latest step.
     */
    private int toasts;
    /**
     * Controller of the opened screen. rotate and reopen act on it, and every step reads the
     * screen through get(), so a recreated instance is picked up.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Context-menu titles gathered by a context step without a title; the next show prints and
     * clears them.
     */
    private final StringBuilder menuTitles = new StringBuilder();

    @Test
    public void start() throws Exception {
        host = new Host();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((android.app.ListActivity) launcher).getListView();
        System.out.println("== " + launcher.getTitle());
        String wanted = System.getProperty("screen", "");
        // A class name is turned into its launcher title through the _activity_title string.
        // Identifier 0 means there is no such string, and the value is then taken as the title
        // itself.
        int titleId = launcher.getResources().getIdentifier(wanted + "_activity_title", "string", launcher.getPackageName());
        if (titleId != 0) wanted = launcher.getString(titleId);
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = list.getAdapter().getItem(i).toString();
            System.out.println("  " + title);
            if (title.equals(wanted)) chosen = i;
        }
        // With no matching launcher entry, the list has already been printed and the run ends
        // without failing.
        if (chosen < 0) return;
        shadowOf(list).performItemClick(chosen);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the intent the launcher started, so it gets the same extras as
        // when it is opened from the launcher.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        settle();
        show(controller.get(), "opened");
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            // Splitting on the first two spaces only keeps a context entry's title whole: "context
            // 0 A B" gives ["context", "0", "A B"].
            step(controller.get(), step.trim().split(" ", 3));
            settle();
            show(controller.get(), step.trim());
        }
    }

    /**
     * Runs the host, then 50 more times with 20 ms sleeps in between, about a second in all, so
     * work finishing on other threads can post its results and have them run.
     */
    private void settle() throws Exception {
        host.run();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            host.run();
        }
    }

    private void step(Activity screen, String[] step) throws Exception {
        switch (step[0]) {
            case "tap":
                Screens.rows(screen);
                // Rows are laid out first so the holder at the tapped position exists.
                Screens.list(screen).findViewHolderForAdapterPosition(Integer.parseInt(step[1])).itemView.performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(step[1], "id", screen.getPackageName()));
                break;
            case "context":
                ContextMenuBuilder menu = Screens.contextMenu(screen, Integer.parseInt(step[1]));
                // Without a title, the menu's titles are gathered for show. With a title, the
                // first entry with exactly that title is selected, and a title that matches
                // nothing does nothing.
                if (step.length < 3) menuTitles.append("  context menu:\n");
                for (int i = 0; i < menu.size(); i++) {
                    if (step.length < 3) {
                        menuTitles.append("    ").append(menu.getItem(i).getTitle()).append('\n');
                    } else if (menu.getItem(i).getTitle().toString().equals(step[2])) {
                        screen.onContextItemSelected(menu.getItem(i));
                        break;
                    }
                }
                break;
            case "ok":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a support AlertDialog has its button pressed; any other dialog is left as
                // it is.
                if (dialog instanceof android.support.v7.app.AlertDialog) {
                    ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                }
                break;
            case "allow":
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                shadowOf(host.app).grantPermissions(request.requestedPermissions);
                // Answers the request with every permission granted, in the same order and with
                // the same request code.
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                break;
            case "seek":
                SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
                // The listener gets start, a change from the user, and stop, in the order a finger
                // makes them.
                SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
                finger.onStartTrackingTouch(bar);
                finger.onProgressChanged(bar, Integer.parseInt(step[1]), true);
                finger.onStopTrackingTouch(bar);
                break;
            case "rotate":
                controller.recreate();
                break;
            case "reopen":
                // The screen is stopped and started again without being destroyed, so the same
                // instance keeps its state; saveInstanceState only runs the save callbacks.
                controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
                break;
            case "wait":
                // Advances the main looper's clock by the given milliseconds, running the messages
                // that fall due in that time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step[1])));
                break;
            default:
                // shuffle and repeat map to the indicator_shuffle and indicator_repeat views.
                // Other steps, such as play, pause, prev and next, are used as view id names as
                // given, and an unknown name finds no view and fails the step.
                View control = screen.findViewById(screen.getResources().getIdentifier(
                        step[0].equals("shuffle") || step[0].equals("repeat") ? "indicator_" + step[0] : step[0],
                        "id", screen.getPackageName()));
                control.performClick();
        }
    }

    private void show(Activity screen, String after) {
        System.out.println("== " + screen.getTitle() + " (after: " + after + ")");
        int row = 0;
        for (String title : Screens.rows(screen)) System.out.println("  " + row++ + ". " + title);
        // The play state is read from which button shows: a visible pause button is printed as
        // pause.
        System.out.println("  now playing: " + Screens.text(screen, R.id.track_title) + "  "
                + Screens.text(screen, R.id.time_current) + " / " + Screens.text(screen, R.id.time_total)
                + "  [" + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "]");
        System.out.print(menuTitles);
        menuTitles.setLength(0);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // printed once.
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) System.out.println("  started: " + started + " " + started.getExtras());
    }

    /**
     * Walks the view tree depth first, printing each visible non-empty text and indenting its
     * further lines to match.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + ((TextView) view).getText().toString().replace("\n", "\n    "));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) print(((android.view.ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Android's own managed dialogs: Robolectric's prepare a dialog only when they first create it,
     * where Android prepares it on every showDialog and saves and restores it with the screen.
     * robolectric.properties puts it in place for the start and for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Each method forwards to Activity's own implementation through DirectDialogs, so the
         * platform's managed-dialog code runs in place of Robolectric's default shadow.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
