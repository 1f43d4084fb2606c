/*
 * Runs over every screen from Screens.parameters. Each test opens the screen with external storage
 * mounted and write settings allowed, picks a row's context-menu entry by group id or an options
 * item, and then checks the toast, the stored default sound or the share intent. Permission steps
 * follow the screen's own order: an optional confirm dialog, the write-settings screen, then the
 * storage request that grantStorage answers. assertSoundSet lets the host finish the started work
 * before reading the result.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A track set as ringtone, notification or alarm sound, and the refusals; the two shares; going
 * to the current track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundTest {
    /**
     * Context-menu group ids, matched against each entry's group id by Screens.chooseContextItem
     * and hasContextItem.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    /**
     * Row positions every screen's sample list is taken to share: row 0 is the asset track titled
     * Bell, row 1 the file track titled Chime, and row 2 a live stream.
     */
    private static final int ASSET_ROW = 0, FILE_ROW = 1, STREAM_ROW = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends AndromoActivity> screen;
    private Host host;
    private AndromoActivity activity;

    public SoundTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /**
     * Each test starts with mounted storage and write settings allowed, so a test that needs a
     * refusal turns one off after opening.
     */
    private void open() throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        activity = Screens.open(host, screen, null).get();
    }

    private void allowWriteSettings(boolean allowed) {
        Context app = host.app;
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks the positive button of the latest dialog, which must be a support AlertDialog. It
     * then idles the main looper so work the click posted runs before the next check.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the storage permission the screen has asked for and answers its request.
     */
    private void grantStorage() {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant goes into the shadow app before the result is delivered, so a permission check
        // the screen repeats on the result sees it granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void assertSoundSet(int type, String typeName) throws Exception {
        // Lets the host run the work the choice started before reading the toast and the default
        // sound URI, which is non-null once the sound is stored.
        host.run();
        assertEquals(activity.getString(R.string.sound_set, "Bell", typeName), ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreen() throws Exception {
        open();
        // Denying write settings after opening makes the ringtone choice go through a confirm
        // dialog and then the system write-settings screen for this package.
        allowWriteSettings(false);
        Screens.chooseContextItem(activity, ASSET_ROW, RINGTONE);
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.GalreNia", settings.getDataString());
        // Allowed again before the result comes back, so the screen's check on return passes and
        // it moves on to ask for storage.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        grantStorage();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, activity.getString(R.string.ringtone));
    }

    @Test
    public void notificationSoundAfterThePermissionRationale() throws Exception {
        open();
        // With the rationale flag set, the screen first shows a dialog with the permission message
        // instead of asking at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Screens.chooseContextItem(activity, ASSET_ROW, NOTIFICATION);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        grantStorage();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, activity.getString(R.string.notification_sound));
    }

    @Test
    public void alarmSoundWithEverythingGranted() throws Exception {
        open();
        // With storage already granted, no dialog or request appears and the sound is set
        // directly.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.chooseContextItem(activity, ASSET_ROW, ALARM);
        assertSoundSet(RingtoneManager.TYPE_ALARM, activity.getString(R.string.alarm_sound));
    }

    @Test
    public void refusals() throws Exception {
        open();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.chooseContextItem(activity, STREAM_ROW, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // An item id of 99 is no row of the list, so the screen reports that it could not get the
        // selected item.
        RoboMenuItem noItem = new RoboMenuItem(99);
        noItem.setGroupId(NOTIFICATION);
        activity.onContextItemSelected(noItem);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screens.chooseContextItem(activity, ASSET_ROW, NOTIFICATION);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the following checks fail only for their own reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone type, the ringtone entry is left out of the menu. Selecting it by hand
        // still gives the wifi toast and starts no SetRingtoneService.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Screens.hasContextItem(activity, ASSET_ROW, RINGTONE));
        RoboMenuItem ringtone = new RoboMenuItem(ASSET_ROW);
        ringtone.setGroupId(RINGTONE);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())).count());
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A share may come wrapped in a chooser; its inner intent is the ACTION_SEND checked here.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareWhatIsPlayingElseTheAppName() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Audio628226 plays its first track on a fresh start, as its code means to, and shares that.
        assertEquals(activity.getString(R.string.listening_to, activity instanceof Audio628226 ? "Bell" : activity.getString(R.string.app_name)), shared());

        // Tapping the file row plays it. After the host runs, the share text is the formatted
        // title, then a space, then the row's file entry.
        Screens.list(activity).findViewHolderForAdapterPosition(FILE_ROW).itemView.performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Chime") + " " + Screens.array(activity, "files")[FILE_ROW], shared());
    }

    @Test
    public void shareOneTrack() throws Exception {
        open();
        Screens.chooseContextItem(activity, ASSET_ROW, SHARE);
        assertEquals(activity.getString(R.string.listening_to, "Bell"), shared());
        Screens.chooseContextItem(activity, FILE_ROW, SHARE);
        // Here the file entry goes inside the formatted argument, while the menu share in the
        // previous test appends it after the formatted text.
        assertEquals(activity.getString(R.string.listening_to, "Chime " + Screens.array(activity, "files")[FILE_ROW]), shared());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
