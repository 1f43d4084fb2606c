package com.GalreNia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio628238 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable is
     * its only reader here.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    private static boolean firstLaunch;
    /**
     * Holds -1 from the constructor until onCreate fills it from AppInfo.getAppNameId; it is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeId;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi cacheEntry;
    /**
     * Action code of a ringtone, notification or alarm request (1, 2 or 3, the same numbers as the
     * context menu groups) that is waiting on a dialog, a permission request or the system
     * settings screen. -1 means none is waiting, and every outcome path resets it to -1.
     */
    private int pendingPermissionCode;
    /**
     * Playlist row that the waiting permission flow will act on once it resumes; -1 when nothing
     * is waiting. It is always set and cleared together with pendingPermissionCode.
     */
    private int pendingTrackIndex;
    /**
     * The CacheSyncTask started each time the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private Audio628238.CacheSyncTask cacheTask;
    private PlayerType streamType;
    /**
     * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can replay it. It is saved in and restored from the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable, because only then is there something for expandPlaylist to refresh.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable says the track resources must go through the playlist
     * manager. That decides between loading or expanding through the manager and building the
     * playlist in place.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainedConfig;
    /**
     * Scroll offset of the track-info dialog. It is read from the live scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog (id 2) should be shown. onPrepareDialog fills the dialog only
     * while this is set; both the OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Title, artist, album, year, stats text and description shown by the info dialog.
     * fillTrackInfo sets all six, and the bundle keeps them across recreation. Any empty or null
     * value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; the prepare step of dialog 3 reads it to pick a loader. It
     * is put into the bundle as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * A single Toast that showToast creates once and then reuses.
     */
    private Toast statusToast;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int accentColor;
    private int secondaryColor;
    private String statusText;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindPending;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareAction;
    private boolean shareInOptionsMenu;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Phase of the blink toggle: when true, the next tick makes the current-time view visible, and
     * when false it makes the view invisible.
     */
    private boolean titleBlinkVisible;
    private Blinker titleBlinker;
    /**
     * Created in the constructor, so posted runnables run on the thread that built the activity.
     * Loader callbacks go through it before touching dialogs.
     */
    private final Handler handler;
    /**
     * Self-rescheduling seek bar ticker; updateSeekBar first posts it on the seek bar.
     */
    private Runnable progressUpdater;
    /**
     * The running track-info loader. It is cancelled with interrupt when the progress dialog is
     * cancelled and in onDestroy, and cleared once results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value skips the HTML fetch and shows an empty result at
     * once. The value is saved and restored through the bundle under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int lastRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is used at most once,
     * either by refreshPlaylistView or by the audio service connection, whichever sees both a
     * playlist and a service first, and is then reset to -1.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Runs a set-sound action once WRITE_EXTERNAL_STORAGE is held. checkSelfPermission returning 0
     * means PERMISSION_GRANTED, so the action runs now. Otherwise a rationale dialog or a direct
     * request follows, and the pending fields carry the action and the row until the result
     * arrives.
     */
    private void handleStoragePermission(int labelRes, final int trackIndex) {
        this.pendingPermissionCode = labelRes;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Only the
                // positive button keeps the pending fields and requests the permission again with
                // the pending code as request code; any other button drops them.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio628238.this.pendingPermissionCode = -1;
                                Audio628238.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio628238.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio628238.this.pendingPermissionCode);
                                break;
                            default:
                                Audio628238.this.pendingPermissionCode = -1;
                                Audio628238.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628238.this.pendingPermissionCode = -1;
                        Audio628238.this.pendingTrackIndex = -1;
                    }
                };
                // showPermissionDialog attaches this one click listener to both buttons, so the
                // switch on which is the only thing that tells them apart.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // The action code doubles as the request code, so onRequestPermissionsResult can
                // tell from it which sound type to set. The pending fields stay set until that
                // callback clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, labelRes);
            }
        } else {
            // Action codes map to sound types 1→1, 2→2 and 3→4, the pairing that getTypeLabel uses
            // for ringtone, notification sound and alarm sound. For example, the alarm entry (code
            // 3) on row 5 calls startSetRingtone(5, 4).
            switch (labelRes) {
                case 1:
                    this.startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, 4);
            }

            // Cleared only on this immediate path; the other branches leave the fields for the
            // dialog, the permission result or onActivityResult to consume.
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Builds or updates the list adapter for the current playlist, restores the saved scroll row,
     * then may start automatic playback. It does nothing when the recycler view is missing.
     * Callers: the resource-built path in onCreate and both playlist-ready broadcasts.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as context, click listener
                // and context-menu listener. Later calls only swap the playlist into the existing
                // adapter, so listeners are set up once.
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628238);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Runs after the adapter holds the playlist, so the saved row index lands on real
            // rows.
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Because && binds tighter than ||, this reads as stopped, or paused on a
                    // different playlist. A track paused on this same playlist is therefore left
                    // paused, not restarted from the chosen index.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    // Cleared even when nothing was started, so later refreshes, such as after an
                    // expand, do not replay the launch request.
                    this.autoPlayTrackIndex = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }
        }

    }

    /**
     * Makes trackIndex current in the activity playlist, hands that playlist to the service and
     * sends the service's play action with the index. It needs the adapter to resolve the item,
     * and it does nothing further when the item or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Assumes recyclerView was set in onCreate; a missing adapter only leaves item null.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // The activity, the service class and the service's own action string build an
            // explicit intent. TRACK_INDEX tells the service which entry of the playlist it was
            // just given to play.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes the next updateSeekBar see a null view and pull the
            // title from the service's now-playing text, instead of keeping the previous track's
            // title.
            this.trackTitleView = null;
            // Binds with the same play intent when not yet bound. Flag 1 is BIND_AUTO_CREATE.
            // bindPending stops onStart from binding again and lets onStop unbind a connection
            // that has not arrived yet.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                // When already bound, the seek bar shows the new track at once instead of waiting
                // for a state broadcast.
                this.updateSeekBar();
            }
        }

    }

    /**
     * The intent carries only the file name, so the playlist itself goes to the manager through
     * its static setter, which must happen before startService. The manager answers with
     * PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628238.PlaylistManager.action.SAVE", null, this, Audio628238_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628238_playlist.json");
        Audio628238_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to read the saved json playlist, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls through
     * to expandPlaylist. onCreate and onRestart pass 86400000 (one day in milliseconds); onCreate
     * passes 0 when track info was showing or pending.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.GalreNia.Audio628238.PlaylistManager.action.LOAD", null, this, Audio628238_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628238_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Hands the manager an empty skeleton playlist carrying the id, the current modes and this
     * class name, plus the four resource arrays to expand it from. SAVE_AFTER_EXPANDING makes the
     * manager write the json itself, which is why the EXPANDED handler does not call savePlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628238.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628238_PlaylistManager.class);
        // The skeleton must be built and set as current before startService, because the manager
        // reads it from the static slot rather than from the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628238/playlist_20";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio628238_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628238_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628238_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628238_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628238_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628238_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR broadcast whose
        // status is ERROR_EXPANDING.
        this.startRefreshSpinner();
    }

    /**
     * A named file opened in private mode (0) that holds only the shuffle and repeat mode names.
     * It is separate from the per-activity file returned by getPreferences(0), which holds list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.GalreNia.AudioActivity", 0);
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index
     * into the activity preferences. It is called from onPause and before a manual refresh, and it
     * is skipped before onCreate has made the layout manager.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list or a row
            // taller than the screen, so 0 is stored instead.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Reads back only listIndex, defaulting to row 0; the player state and current track written
     * by saveListPosition are not used here.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        // Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException
        // if the stored text is not a ShuffleMode constant name. The null result arises only when
        // the preferences object itself is null.
        Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    /**
     * A stored or defaulted preference always decides the mode. The fallback order (activity
     * playlist, then service, then SEQUENTIAL) is reached only when readSavedShuffleMode returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode: preference first, and only on a null read the activity
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Tints the shuffle button with the accent color when shuffling and with the dimmer secondary
     * color otherwise. The SHUFFLE case keeps whatever drawable the button already has. Passing a
     * null mode would throw at the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon for every other mode. OFF
     * and unknown modes are tinted with the secondary color; ONE_TRACK and ALL_TRACKS end up with
     * the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Redraws both indicators from the resolved modes. It is called after the service connects and
     * after a playlist is loaded or expanded, when the stored modes may differ from what the
     * buttons last showed.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * indicator, stores the name and shows message if it is non-empty. The menu path passes null,
     * so it stays silent; the button path passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as the activity's (the service connection
        // adopts it when the two match) or a separate copy, so it is handled apart.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A second shuffle happens only when there is no activity playlist or hasSameOrder
            // reports a different order. That keeps an already reordered shared or equal list from
            // being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // The preference is written even when neither playlist exists, so a later getShuffleMode
        // returns the chosen mode.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity playlist
     * directly, then redraws, stores and optionally toasts just as setShuffleMode does. Either
     * side may be missing and is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reuses one Toast object, so quick successive mode changes replace its text and show it
     * again. Null or empty messages do nothing; duration 0 is LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", 0);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    /**
     * Returns "audio_event", built from the lowercased type name "Audio" plus the suffix.
     */
    private static String getEventPrefix() {
        String lowerCase = "Audio".toLowerCase();
        StringBuilder eventBuilder = new StringBuilder(lowerCase);
        eventBuilder.append("_event");
        return eventBuilder.toString();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built it
     * only records the request in startProgressWhenReady, and onCreateOptionsMenu replays that
     * request.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh action view if present and always drops any queued request, so a later
     * menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it reports true.
     * From 23 on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE, as on a device without telephony. A null
        // TelephonyManager counts as having a phone, so the ringtone entry is still offered then.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the exact state "mounted" passes; a read-only mount ("mounted_ro") counts as not
        // mounted.
        return "mounted".equals(state);
    }

    /**
     * True only with a service, a non-empty file name and an existing file at the path the service
     * builds for that name.
     */
    private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getPath(fileName)).exists();
    }

    /**
     * Looks the view up once and keeps it. onStop does not clear this field; it clears
     * trackTitleView and seekBar instead.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Stores the text in statusText before touching the view, so updateSeekBar, the broadcast
     * receiver and the saved bundle see it even when the view is missing.
     */
    private void setTrackTitle(String text) {
        // statusText matching the no_track string is how other code recognises that nothing is
        // playing.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Zeroes the seek bar, looking it up if not cached, and the current-time text. It is used when
     * the service reports Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Validates and then asks SetRingtoneService to apply the row's item as the given sound type.
     * Checks run in this order: storage mounted, playlist present, row valid, item not a live
     * stream, and a phone for type 1. Each failure shows a long toast (duration 1) and returns.
     * Callers here pass only types 1, 2 and 4.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checked first because the storage permission flow exists to let the service use external
        // storage.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be stored as a sound file; the toast names the requested
                    // type through getTypeLabel.
                    if (item.type.isLiveStream()) {
                        String rt = this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType));
                        Toast rtToast = Toast.makeText(this, rt, 1);
                        rtToast.show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds still
                    // go ahead on a device without a phone.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1);
                        wifiToast.show();
                        return;
                    }

                    // The intent carries the parcelable item, the playlist folder and the sound
                    // type; the result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast itemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, 1);
                    itemToast.show();
                }
            } else {
                Toast playlistToast = Toast.makeText(this, R.string.error_no_playlist, 1);
                playlistToast.show();
            }
        } else {
            String rt = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
            Toast rtToast = Toast.makeText(this, rt, 1);
            rtToast.show();
        }

    }

    /**
     * Maps a sound type to its display name: 1 to ringtone, 2 to notification sound and 4 to alarm
     * sound.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            // Type 3 and any unlisted value throw IllegalArgumentException; for example, 3 gives
            // the message "Invalid type: 3".
            case 3:
            default:
                StringBuilder error = new StringBuilder("Invalid type: ");
                error.append(ringtoneType);
                throw new IllegalArgumentException(error.toString());
            case 4:
                labelId = R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    /**
     * Syncs the control bar with the bound service: enabled with a live position when the service
     * holds this activity's playlist, and reset to "no track" otherwise. It is called from
     * onStart, after binding, from playTrack, on the Playing broadcast and after a load.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the cached reference and the layout
        // may have been recreated.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // The seek bar range is the track duration in the service's units, so seek bar
                // progress and getCurrentPosition share one scale.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service when the view is not cached (for example
                    // right after playTrack), when no status exists, or when it still says
                    // no_track. Otherwise the shown text, which may be an error, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from getCurrentPosition or getDuration means unknown; both then show
                    // "0:00" instead of formatting -1.
                    int position = this.audioService.getCurrentPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    this.setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    String totalText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTimeText(totalText);
                    // Starts the one-second ticker only while playing. Each call that sees
                    // playback posts progressUpdater again.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeks the service only for changes the user makes by dragging. Programmatic
                // setProgress calls from the ticker or broadcasts arrive with fromUser false and
                // are ignored, which stops a feedback loop.
                class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time label follows the drag even when the service has since switched
                        // playlists; only the seek itself needs the isPlayingCurrentPlaylist
                        // check.
                        if (fromUser && Audio628238.this.audioService != null) {
                            if (Audio628238.this.isPlayingCurrentPlaylist()) {
                                Audio628238.this.audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            Audio628238.this.setCurrentTimeText(timeText);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }

                // A new listener replaces the old one on every call; it reads service and playlist
                // fresh from the activity each time.
                AudioSeekListener seekListener = new AudioSeekListener();
                this.seekBar.setOnSeekBarChangeListener(seekListener);
                boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isPlaying);
            } else {
                // No service, or a service playing another playlist: controls are disabled and
                // zeroed, the title shows no_track, blinking stops and rows redraw without a
                // playing marker.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * True only when both a service and an activity playlist exist and Playlist.matches says the
     * service holds this playlist. Most controls use it to decide between acting on the service
     * and acting on the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null && currentPlaylist.matches(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A null uri returns false, so a live stream without a uri goes straight to the empty-result
     * path instead of an HTML fetch.
     */
    private boolean differsFromLastBad(String url) {
        boolean differs = url != null && !url.equals(this.lastBadHtml);
        return differs;
    }

    // Keeps the service's current track when the reloaded playlist replaces the one it is playing.
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist at
        // all, the new one is handed over without any index carried across.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still holds a playlist equal to the activity's old one, the
                // index search is skipped and only the player state is carried over below. A
                // service on an unrelated playlist is left untouched, and this method returns
                // before handing over anything.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the new list's item at it is
                    // the item the service reports as current. Otherwise the item is searched in
                    // the new list, first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Example: the service is on index 4 playing item X, and the reloaded list has
                    // X at index 6. Index 4 fails the areSame check, indexOf finds 6, and the new
                    // list becomes current at 6. An index of -1 leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets rows and controls built from the new list show
                // the correct playing or paused marker.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Start position 0 is set along with the playlist, as on every other path that hands
            // the service a playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row position, so onContextItemSelected can recover both from the chosen
     * MenuItem. Invalid rows get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the row has an item; a missing item
                // keeps only the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1 to 4 are ringtone, notification sound, alarm sound and share. Each has a
            // show flag, and the ringtone entry also needs telephony.
            if (this.showRingtoneAction && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && this.cacheService != null) {
                this.cacheService.addMenuEntries(menu, position, item.uri);
            }
        }

    }

    /**
     * Dispatches a context menu choice by group id; the item id is the playlist row set in
     * onCreateItemContextMenu. Groups 11 to 19 act on cache and playback entries that the cache
     * service adds to the menu. Any known group returns true even when its checks made it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no row position, so the choice is not one of this activity's row
        // entries and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            Intent intent = null;
            boolean changed = false;
            switch (groupId) {
                // Groups 1 to 3 need two grants in turn: write-settings first, then storage. If
                // settings writing is not allowed yet, the settings screen is opened and
                // onActivityResult resumes with the storage step using the pending fields.
                case 1:
                    if (this.showRingtoneAction) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationAction) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmAction) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the row as plain text through ACTION_SEND, using buildNowPlayingText for
                // the body and the app-name sentence if that text is empty. Missing playlist or
                // item shows an error toast and starts nothing.
                case 4:
                    if (this.showShareAction) {
                        int errorRes;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                String nowPlayingText = this.buildNowPlayingText(track);
                                String shareBody = nowPlayingText.length() == 0 ?
                                        this.getString(R.string.listening_to, AppInfo.getAppName(this,
                                                this.themeId)) : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareBody);
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                                Toast itemToast = Toast.makeText(this, errorRes, 1);
                                itemToast.show();
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                            Toast planToast = Toast.makeText(this, errorRes, 1);
                            planToast.show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info: remembers the item and shows progress dialog 3, whose
                // onPrepareDialog starts the loader that fits the item type.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for a downloadable non-stream row. A PLAY intent for this row
                // carries the playlist id, the manager prefix, the title and a pending reload of
                // the playlist json. It is wrapped in a PendingIntent and given to the cache
                // service with the download.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Every PendingIntent here gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise resolve to the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.GalreNia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.GalreNia.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra(
                                    "com.GalreNia.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.GalreNia.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628238_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.GalreNia.extra.TITLE",
                                        title);
                            }

                            // The nested load PendingIntent lets whatever fires the play intent
                            // also reload this playlist from its json file.
                            Intent loadIntent = Audio628238_PlaylistManager.createLoadIntent(this,
                                    "Audio628238_playlist.json");
                            playIntent.putExtra(
                                    "com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            // Uses the bound cache service when available; otherwise it starts the
                            // service with a DOWNLOAD intent carrying AUTOPLAY true and the same
                            // PendingIntent.
                            if (autoplayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(
                                            track.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.GalreNia.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.GalreNia.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra(
                                            "com.GalreNia.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.GalreNia.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast serviceToast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, 1);
                            serviceToast.show();
                        }
                    }
                    break;
                // Plain download of a downloadable non-stream row with AUTOPLAY false, through the
                // bound service or a DOWNLOAD intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.GalreNia.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.GalreNia.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.GalreNia.extra.AUTOPLAY",
                                        false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is silently
                // consumed.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) are sent only when the row is the current track of the
                // playlist the service holds, so a stale menu cannot pause some other track.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Rewind: the current track of the service's playlist is sought to 0, and the
                // cache service's stored progress for the row's uri is zeroed. For any other row
                // only the stored progress is zeroed, which needs the cache service. Rows redraw
                // if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.GalreNia.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.GalreNia.extra.FROM_URI",
                                        track.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCached(track.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups, including entries added by the base class, go to super.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Formats an item as the listening_to sentence. With a title it is "title (artist, album,
     * year)", skipping missing parts and the brackets when all three are empty, and a remote item
     * gets a space and its uri appended. Example: title "Intro", artist "Ann", album "Live" gives
     * "Intro (Ann, Live)". Without a title the uri alone is used, and a null item gives the
     * sentence with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present part after the first gets a ", " separator, so the brackets never
                // start or end with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder;
                    builder = new StringBuilder(title);
                    builder.append(" (");
                    title = builder.toString();
                    if (hasArtist) {
                        builder = new StringBuilder(title);
                        builder.append(artist);
                        title = builder.toString();
                        if (hasAlbum) {
                            builder = new StringBuilder(title);
                            builder.append(", ");
                            builder.append(album);
                            title = builder.toString();
                        }

                        if (hasYear) {
                            builder = new StringBuilder(title);
                            builder.append(", ");
                            builder.append(year);
                            title = builder.toString();
                        }
                    } else if (hasAlbum) {
                        builder = new StringBuilder(title);
                        builder.append(album);
                        title = builder.toString();
                        if (hasYear) {
                            builder = new StringBuilder(title);
                            builder.append(", ");
                            builder.append(year);
                            title = builder.toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder(title);
                        builder.append(year);
                        title = builder.toString();
                    }

                    builder = new StringBuilder(title);
                    builder.append(")");
                    title = builder.toString();
                }

                // Remote items show their uri so a shared message points at the stream or file
                // location.
                if (item.isRemote()) {
                    StringBuilder builder;
                    if (title.length() > 0) {
                        builder = new StringBuilder(title);
                        builder.append(" ");
                        title = builder.toString();
                    }

                    builder = new StringBuilder(title);
                    builder.append(item.uri);
                    title = builder.toString();
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when the text part is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Turns the item and a loader result into the six info fields. A non-empty result adds its
     * song title under the item title and builds the stats block. An empty result keeps the item
     * title and an empty stats text, which hides that section.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String stats;
        // The result is compared by reference with LoadResult.empty(), so only that exact object
        // counts as empty here.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title is placed below the item title, separated by two line breaks, and
            // only when it is non-empty.
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline (status non-zero
            // means online), current and unique listeners, peak, max, and bitrate.
            stats = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            stats = "";
        }

        this.trackInfoShoutcast = stats;
        // Artist, album and year are always emptied here, so those dialog sections stay hidden
        // after any fetch.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the loader callbacks with the finished result. It clears the task and item at
     * once, then posts the dialog swap through handler, so dialog calls run on the activity's
     * thread no matter which thread called.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The posted work closes progress dialog 3, fills the fields, resets the scroll to the
            // top, marks the info as showing and opens dialog 2, in that order, so onPrepareDialog
            // finds the flag and the data set.
            class InfoRunner implements Runnable {
                @Override
                public final void run() {
                    Audio628238.this.removeDialog(3);
                    Audio628238.this.fillTrackInfo(item, result);
                    Audio628238.this.trackInfoScrollY = 0;
                    Audio628238.this.showingTrackInfo = true;
                    Audio628238.this.showDialog(2);
                    Audio628238.this.differsFromLastBad(item.uri);
                }
            }

            InfoRunner runner = new InfoRunner();
            this.handler.post(runner);
        }

    }

    /**
     * Creates the two managed dialogs: 2 is the info alert built around a freshly inflated view,
     * and 3 is an indeterminate progress dialog shown while a loader runs. Content is filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Object dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView =
                        LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later prepare does not treat the
                // dialog as still wanted.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio628238.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio628238.this.showingTrackInfo = false;
                    }
                };
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, clickListener).
                        setOnCancelListener(cancelListener).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back-cancelling the progress dialog interrupts the loader and removes dialog 3,
                // so the next showDialog(3) rebuilds it and starts a fresh fetch. Without a
                // running task the cancel changes nothing.
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio628238.this.infoTask != null) {
                            Audio628238.this.infoTask.cancel(true);
                            Audio628238.this.infoTask = null;
                            Audio628238.this.pendingItem = null;
                            Audio628238.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return (Dialog) dialog;
    }

    /**
     * For dialog 2, fills each section from the track-info fields. For dialog 3, starts the loader
     * that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Skipped unless the flag is set and the view exists, so a dialog the system restores
            // without data stays as it was.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                int viewId = R.id.title_text;
                TextView titleText = (TextView) this.trackInfoView.findViewById(viewId);
                if (titleText != null) {
                    boolean trackHasTitle = false;
                    if (this.trackInfoTitle != null) {
                        int titleLength = this.trackInfoTitle.length();
                        if (titleLength > 0) {
                            trackHasTitle = true;
                        }
                    }

                    String titleValue;
                    if (trackHasTitle) {
                        titleValue = this.trackInfoTitle;
                    } else {
                        titleValue = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleValue);
                }

                // Artist, album, year, stats and description each have a heading, a rule and a
                // text view. All three are hidden (GONE) for an empty or null value and shown
                // otherwise; the same pattern repeats below for each.
                viewId = R.id.artist_heading;
                View artistHeading = this.trackInfoView.findViewById(viewId);
                viewId = R.id.artist_line;
                View artistLine = this.trackInfoView.findViewById(viewId);
                viewId = R.id.artist_text;
                TextView artistText = (TextView) this.trackInfoView.findViewById(viewId);
                boolean artistAvailable = false;
                if (this.trackInfoArtist != null) {
                    int artistLength = this.trackInfoArtist.length();
                    if (artistLength > 0) {
                        artistAvailable = true;
                    }
                }

                if (!artistAvailable) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                viewId = R.id.album_heading;
                View albumHeading = this.trackInfoView.findViewById(viewId);
                viewId = R.id.album_line;
                View albumLine = this.trackInfoView.findViewById(viewId);
                viewId = R.id.album_text;
                TextView albumText = (TextView) this.trackInfoView.findViewById(viewId);
                boolean albumAvailable = false;
                if (this.trackInfoAlbum != null) {
                    int albumLength = this.trackInfoAlbum.length();
                    if (albumLength > 0) {
                        albumAvailable = true;
                    }
                }

                if (!albumAvailable) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                viewId = R.id.year_heading;
                View yearHeading = this.trackInfoView.findViewById(viewId);
                viewId = R.id.year_line;
                View yearLine = this.trackInfoView.findViewById(viewId);
                viewId = R.id.year_text;
                TextView yearText = (TextView) this.trackInfoView.findViewById(viewId);
                boolean yearAvailable = false;
                if (this.trackInfoYear != null) {
                    int yearLength = this.trackInfoYear.length();
                    if (yearLength > 0) {
                        yearAvailable = true;
                    }
                }

                if (!yearAvailable) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                viewId = R.id.shoutcast_heading;
                View shoutcastHeading = this.trackInfoView.findViewById(viewId);
                viewId = R.id.shoutcast_line;
                View shoutcastLine = this.trackInfoView.findViewById(viewId);
                viewId = R.id.shoutcast_text;
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(viewId);
                boolean shoutcastAvailable = false;
                if (this.trackInfoShoutcast != null) {
                    int shoutcastLength = this.trackInfoShoutcast.length();
                    if (shoutcastLength > 0) {
                        shoutcastAvailable = true;
                    }
                }

                if (!shoutcastAvailable) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                viewId = R.id.description_heading;
                View descriptionHeading = this.trackInfoView.findViewById(viewId);
                viewId = R.id.description_line;
                View descriptionLine = this.trackInfoView.findViewById(viewId);
                viewId = R.id.description_text;
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(viewId);
                boolean descriptionAvailable = false;
                if (this.trackInfoDescription != null) {
                    int descriptionLength = this.trackInfoDescription.length();
                    if (descriptionLength > 0) {
                        descriptionAvailable = true;
                    }
                }

                if (!descriptionAvailable) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set description text has
                        // been laid out; scrolling before layout would be limited by the old
                        // content height.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.
                                            scrollTo(0, Audio628238.this.trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Picks a loader by item type, records it in infoTask and returns. Every path either
            // starts a task, posts a result or posts an error, so progress dialog 3 is always
            // replaced.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams go to the HTML loader unless differsFromLastBad rejects the uri;
                // then an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        HtmlTrackInfoTask.TrackLoadListener htmlCallback = new Audio628238TrackLoadListener(this, item);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(htmlCallback);
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, LoadResult.empty());
                    return;
                }

                // Non-stream items use a metadata callback shared by the asset and stream loaders.
                this.pendingItem = item;
                TrackInfoCallback metadataCallback = new Audio628238TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.infoTask = assetTask;
                    try {
                        String audioFile = item.uri;
                        String folder = this.playlist.folder;
                        // Assets are opened relative to the playlist folder. For example, folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens "a.mp3". It relies on a playlist being present.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ioException) {
                        // When the asset cannot be opened, the task is dropped and a runnable
                        // showing blank info is posted, so the progress dialog still closes.
                        ioException.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio628238BlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item is read from its uri by the stream metadata loader.
                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(metadataCallback);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after a cancel, an error runnable is posted
            // instead.
            if (this.handler != null) {
                Runnable runnable = new Audio628238TrackInfoErrorRunnable(this);
                this.handler.post(runnable);
            }
        }

    }

    /**
     * Sets up the control bar, the list and the playlist. The order matters: views and listeners
     * first, then bundle state (which can change the load age), then the launch extras, then
     * either a manager load or a resource-built playlist, and colors last, once every control
     * exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio628238_activity_title);
        // The controls are a ViewStub inflated from music_controls; the buttons below can be found
        // only after this inflation.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id, which
            // onToolbarSwatchReady finds as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed to exist; many methods use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // Restores dialog state and flags. trackInfoPending becomes true when the info dialog was
        // showing or a fetch was under way; it later forces a load age of 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Negative means no automatic start; the index is used once the playlist and service
            // are both ready.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, the playlist is either loaded through it (expandable) or built
        // here from the four resource arrays and shown at once. When the manager is busy, its
        // pending broadcast will deliver the playlist, so only flags and the spinner are set.
        if (!Audio628238_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628238_track_types,
                    R.array.Audio628238_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A load age of 0 is used while track info is showing or pending; otherwise the
                // age is one day (86400000 ms).
                this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628238/playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628238_track_files,
                        R.array.Audio628238_track_titles,
                        R.array.Audio628238_track_descriptions,
                        R.array.Audio628238_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // A fresh launch has no restored flags while the manager is busy, so expandability and
            // the refresh action are worked out again; a recreated activity keeps its restored
            // values.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628238_track_types,
                        R.array.Audio628238_track_files);
            }

            if (Audio628238_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the accent color from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        this.applyThemeColors(-1);
    }

    /**
     * Binds both services, registers the three local receivers and syncs the controls. Every step
     * is guarded by its flag or field, so a repeated onStart does not bind or register twice.
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindPending is set before binding so onStop unbinds even if onServiceConnected has not
        // run yet. The START action with player type 0 is used for a plain bind.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }

        // The boolean from bindService is kept, so a failed bind leaves cacheBound false and the
        // next onStart retries.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // Receivers go to LocalBroadcastManager and are kept in fields, so onStop can unregister
        // the same instances.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // audioService keeps its previous reference across onStop, so this can show the old
        // service state before the new connection callback arrives.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart and saves an expandable playlist first, unless the manager is already saving
     * or expanding one. Cached views are dropped and the spinner request cleared, so a restart
     * looks the views up again and does not resume a stale spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio628238_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache task reads activity fields in the background, so it is stopped before the
        // cache service reference is cleared below.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds whether the connection is live or still pending, then clears both flags so
        // onStart binds again.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        // cacheService is cleared here, but audioService is kept until onDestroy.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Interrupts any running track-info loader so its callback does not land on a destroyed
     * activity, then drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saving the list position here lets the next refreshPlaylistView scroll back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When returning from stopped with an expandable playlist, reads the manager's saved status:
     * EXPANDED triggers a fresh expand and SAVED reloads with a one-day age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628238_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes every value that onCreate restores, using the same keys. The scroll offset is taken
     * from the live scroll view only while the info dialog shows; otherwise the key is absent and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is stored only while a fetch is pending; its presence is what makes onCreate
        // treat track info as pending.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds an OK/Cancel alert that sends both buttons to one click listener and back-cancel to
     * the cancel listener, so the caller's switch on which decides the outcome.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Explains why writing system settings is needed and, on OK, opens the system screen for this
     * package with request code 50. The pending fields survive that trip, so onActivityResult can
     * continue with the storage step.
     */
    private void requestWriteSettingsPermission(final int labelRes, final int trackIndex) {
        this.pendingPermissionCode = labelRes;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio628238.this.pendingPermissionCode = -1;
                        Audio628238.this.pendingTrackIndex = -1;
                        return;
                    // -1 is BUTTON_POSITIVE; the system screen returns through onActivityResult,
                    // which checks canWriteSettings again instead of trusting the result code.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.GalreNia"));
                        Audio628238.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio628238.this.pendingPermissionCode = -1;
                        Audio628238.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio628238.this.pendingPermissionCode = -1;
                Audio628238.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu, then keeps or removes share and refresh. The refresh item is kept
     * in a field for the spinner methods, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar with its own
        // icon.
        if (this.shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without refresh the field is nulled, so startRefreshSpinner records a request instead of
        // touching a removed item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the toolbar and overflow actions; anything not marked handled also goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // The list position is saved first so the rebuilt list can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service's now-playing text, with a remote track's uri
            // appended, when the service has a track. Otherwise it comes from the current item of
            // the activity playlist, and as a last resort from the app name. For example, text
            // "Song" on a remote item becomes the listening_to sentence for "Song", a space, then
            // the uri.
            case R.id.share:
                String text = "";
                // A now-playing text equal to no_track is skipped, so the placeholder is never
                // shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text.concat(" ");
                        }

                        text = text + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(trackItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Always reports that there is no current track; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise nothing
            // changes and the base class gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode playlistMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode playlistMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode playlistMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            // Stop sends the service's stop action whenever the service is known, whichever
            // playlist it holds.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Short-circuits, so the base class is not called for handled items.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens, so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
        if (shuffleIndicator != null) {
            SubMenu shuffleSubMenu = shuffleIndicator.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedShuffle =
                        shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffle != null) {
                    selectedShuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
        int repeatMode;
        MenuItem selectedRepeat;
        if (repeatIndicator != null) {
            SubMenu repeatSubMenu = repeatIndicator.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // repeat_mode_off is the default mark for OFF and for any unlisted mode.
                repeatMode = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                }

                selectedRepeat = repeatSubMenu.findItem(repeatMode);
                if (selectedRepeat != null) {
                    selectedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control bar buttons. Play and pause always go to the service. Prev and next go
     * to the service only while it plays this playlist; otherwise they move the local current
     * index without starting playback. Shuffle and repeat cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands the service the activity playlist, then asks for its current index,
            // or 0 with no playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    String trackIndex = "com.GalreNia.extra.TRACK_INDEX";
                    String playerType = "com.GalreNia.extra.PLAYER_TYPE";
                    int currentTrack = 0;
                    // Row 0 is used when there is no playlist, so the play intent always carries
                    // an index.
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra(trackIndex, currentTrack);
                    intent.putExtra(playerType, 0);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, previous and advance only move the local
                // marker, and the rows redraw to show it.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the mode through
                // getShuffleMode so the stored preference decides the starting point.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value does nothing.
                Playlist.RepeatMode status = this.getRepeatMode();
                switch (status) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }

    }

    /**
     * The localized activity title is what the base class reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(R.string.Audio628238_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    /**
     * Handles the return from the write-settings screen (request code 50 set in
     * requestWriteSettingsPermission). If writing is now allowed and a request is pending, it
     * continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                        this.handleStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the action codes that handleStoragePermission used; a grant starts
     * the sound type 1, 2 or 4. An empty grantResults array, as when the request is interrupted,
     * starts nothing. The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int grantSuccess = PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == grantSuccess) {
                    int trackIndex = this.pendingTrackIndex;
                    this.startSetRingtone(trackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == grantSuccess) {
                    int trackIndex = this.pendingTrackIndex;
                    this.startSetRingtone(trackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == grantSuccess) {
                    int trackIndex = this.pendingTrackIndex;
                    this.startSetRingtone(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Supplies the audio_main layout that onCreate's view lookups expect.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether a parent screen can be reached, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentStatus = Audio628238.activityHelper.isReachable(this, "material");
        return parentStatus;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch color, and then the control bar background is left alone. The control
     * color is always passed on, and -1 there makes applyThemeColors use the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int controlColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(controlColor);
    }

    /**
     * Sets accentColor and secondaryColor, then tints every control: play, pause, prev, next, the
     * title and both times get the accent, and the shuffle and repeat indicators get the secondary
     * color. The update...Indicator methods later give active modes the accent.
     */
    private void applyThemeColors(int color) {
        // With -1 and an unresolved toolbar theme attribute (0), accentColor keeps its previous
        // value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // The secondary color blends the toolbar theme color with the accent, so inactive mode
        // buttons look dimmer than the accent; without a theme it equals the accent.
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts, but only while the service holds this
     * activity's playlist. Broadcasts about any other playlist are dropped at the top, so they
     * never overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio628238.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // The state text is parsed with valueOf, so a missing or unknown state name
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to empty unless it already shows no_track; the play
                    // button returns and blinking stops.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which also restarts the one-second
                    // ticker.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused swaps to the play button and blinks the current-time view to mark the
                    // pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                }

                // Rows redraw after every state change, so the playing marker moves with the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached, which is between
                // updateSeekBar and onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. While the service is stopped, new text
                // becomes empty unless no_track is showing, so a stopped player does not show a
                // track title.
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                // Error broadcasts show their message in the title line; TRACK_CHANGED is matched
                // only so that it reaches neither branch.
                if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.GalreNia.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Receives the playlist manager's results and installs the returned playlist from the
     * manager's static slot. LOADED and EXPANDED replace the activity playlist, NOT_LOADED falls
     * back to expanding, and ERROR stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean adoptPlaylist = true;
            // The adopt decision is taken before the playlist is replaced: it needs a service that
            // holds no playlist or one matching the old activity playlist. That keeps a service
            // playing some other playlist from being switched, and adoptPlaylist true also implies
            // the service is non-null.
            if ("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio628238.this.audioService == null
                        || Audio628238.this.audioService.getPlaylist() != null
                        && !Audio628238.this.audioService.getPlaylist().matches(Audio628238.this.playlist)) {
                    adoptPlaylist = false;
                }

                // Modes are read before the swap and forced onto the loaded playlist, so the
                // stored preference wins over whatever the file held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio628238_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio628238.this.playlist = loadedPlaylist;
                    Audio628238.this.playlist.repeatMode = currentRepeatMode;
                    Audio628238.this.playlist.shuffleMode = currentShuffleMode;
                    // mergePlaylist runs before the adapter sees the list, so the current index
                    // and player state already match the service when rows are drawn.
                    Audio628238.this.mergePlaylist(Audio628238.this.playlist);
                    Audio628238.this.refreshPlaylistView();
                    Audio628238.this.updateModeIndicators();
                    // Re-saving writes the merged index and modes back to the json file.
                    Audio628238.this.savePlaylist();
                    if (adoptPlaylist) {
                        Audio628238.this.audioService.setPlaylist(Audio628238.this.playlist);
                        Audio628238.this.audioService.startPosition = 0;
                    }

                    Audio628238.this.updateSeekBar();
                    if (Audio628238.this.audioService != null && isPlayingCurrentPlaylist()
                            && Audio628238.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            // No usable saved playlist, so it is rebuilt from the resource arrays; EXPANDED then
            // arrives here.
            if ("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same as LOADED except that the manager already saved the file (SAVE_AFTER_EXPANDING)
            // and the spinner stops at the end.
            if ("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio628238.this.audioService == null
                        || Audio628238.this.audioService.getPlaylist() != null
                        && !Audio628238.this.audioService.getPlaylist().matches(Audio628238.this.playlist)) {
                    adoptPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio628238_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio628238.this.playlist = expandedPlaylist;
                    Audio628238.this.playlist.repeatMode = currentRepeatMode;
                    Audio628238.this.playlist.shuffleMode = currentShuffleMode;
                    Audio628238.this.mergePlaylist(Audio628238.this.playlist);
                    Audio628238.this.refreshPlaylistView();
                    Audio628238.this.updateModeIndicators();
                    if (adoptPlaylist) {
                        Audio628238.this.audioService.setPlaylist(Audio628238.this.playlist);
                        Audio628238.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // PLAYLIST_SAVED needs no action; only ERROR goes on to check the status.
            if (!"com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628238.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, and that
                    // is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache service's per-uri records with files on disk,
     * network policy and the audio service state. The caller must set activity before execute.
     * onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628238 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or a missing list skips the redraw; the Boolean result says whether any
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            if (!this.isCancelled() && updateUi && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        // Brings the cache entries of the playlist in line with the files on disk and the player state.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads activity fields from the background thread; the loops stop early if onStop
            // cancels the task.
            Playlist activityPlaylist = this.activity.playlist;
            boolean needsUpdate = false;
            AudioCacheService cacheService = this.activity.cacheService;
            AudioService audioService = this.activity.audioService;
            if (activityPlaylist != null && cacheService != null) {
                // Cache use and downloads are each gated by NetworkPolicy, read once for the whole
                // pass.
                boolean cacheUsable = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    // When the service holds another playlist, getCurrentItem is not used, so no
                    // row here counts as the playing track.
                    boolean isPlayingPlaylist = this.activity.playlist.matches(audioService.getPlaylist());
                    AudioItem playingTrackItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = this.activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlayingTrack = AudioItem.areSame(playlistItem, playingTrackItem);
                            // Only uris the cache service already knows are reconciled; unknown
                            // rows can still get a playing state below.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available whose file is gone, or while cache use
                                // is not allowed, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(cacheUsable && this.activity.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not marked available becomes available
                                    // when its file exists and cache use is allowed, and is reset
                                    // to NONE otherwise. Example: file present and cache allowed
                                    // gives setAvailable(uri, true) and needsUpdate true, so the
                                    // adapter redraws.
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start once downloads are allowed, but only for
                                // downloadable non-stream items.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingTrack)) {
                                    // A PLAYING or STREAMING record on a track the service is not
                                    // playing is set to STOPPED, so at most the real current track
                                    // shows as active.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current track is left as it is.
                            if (isPlayingPlaylist && isPlayingTrack) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the availability rules run and no playing
                    // states change.
                    int playlistCount = this.activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A valid available entry, or an entry that is neither available
                                // nor DOWNLOADED, is skipped without marking a change.
                                if (cacheItem.available) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return needsUpdate;
        }
    }

    static {
        // Runs once when the class loads, so the helper and flag are shared by every instance.
        activityHelper = new AndromoActivity.ActivityHelper();
        firstLaunch = true;
    }

    /**
     * Sets the starting values: -1 for no theme, no pending permission, no autoplay and no
     * rotation, the default accent colors, and all menu actions shown. It also creates the
     * handler, both service connections, the blinker and the progress ticker used by the lifecycle
     * methods.
     */
    public Audio628238() {
        this.themeId = -1;
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.statusToast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.showRingtoneAction = true;
        this.showNotificationAction = true;
        this.showAlarmAction = true;
        this.showShareAction = true;
        this.shareInOptionsMenu = true;
        this.titleBlinkVisible = false;
        // Made in the constructor, so posted runnables run on the thread that creates the
        // activity.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioConnection = new ServiceConnection() {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio628238.this.serviceBound = false;
            }

            // Takes the service from the binder's serviceRef, syncs the controls and then
            // reconciles playlists. If the service already holds a non-empty matching playlist,
            // the activity adopts that object; if it holds none or an empty one, it receives the
            // activity's. bindPending stays set until onStop clears it.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Audio628238.this.audioService = (AudioService) binder.serviceRef.get();
                Audio628238.this.serviceBound = true;
                Audio628238.this.updateSeekBar();
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        Audio628238.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = Audio628238.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's own object makes later index and mode changes
                        // visible on both sides; the adapter is switched to the same object.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced so that play and the
                        // next and previous actions have something to act on.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // The launch autoplay index is used once here if the playlist was already
                    // built before the service connected, under the same
                    // stopped-or-paused-elsewhere rule as refreshPlaylistView.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                // Runs even without a playlist, because getShuffleMode and getRepeatMode fall back
                // to the service only when no preference is read.
                updateModeIndicators();
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio628238.this.cacheBound = false;
                Audio628238.this.cacheEntry = null;
            }

            // Selects the "audio_cache.dat" store and calls mergeAndDelete with
            // "Audio628238_cache.dat", then starts a new CacheSyncTask. The task is started after
            // those calls, so it reconciles the selected store, and one task starts on every
            // connection.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Audio628238.this.cacheService = (AudioCacheService) binder.serviceRef.get();
                Audio628238.this.cacheBound = true;
                Audio628238.this.cacheService.selectFile("audio_cache.dat");
                Audio628238.this.cacheService.mergeAndDelete("Audio628238_cache.dat");
                Audio628238.this.cacheTask = new CacheSyncTask();
                Audio628238.this.cacheTask.activity = Audio628238.this;
                Audio628238.this.cacheTask.execute();
            }
        };
        // Each tick toggles the current-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE
        // keeps its space, so the control bar does not shift while paused; nothing happens until
        // the view has been cached.
        this.titleBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (Audio628238.this.titleBlinkVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }

                    currentTimeView.setVisibility(visibility);
                    Audio628238.this.titleBlinkVisible = !Audio628238.this.titleBlinkVisible;
                }

            }
        });
        // Polls the service position once a second and reposts itself on the seek bar only while
        // the service is playing, so pausing or stopping ends the chain. A null seek bar after
        // onStop also ends it, because no repost happens.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio628238.this.audioService != null) {
                    if (Audio628238.this.seekBar != null) {
                        int position = Audio628238.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio628238.this.seekBar.setProgress(position);
                            Audio628238.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio628238.this.seekBar.setProgress(position);
                            Audio628238.this.setCurrentTimeText("0:00");
                        }

                        // Reposting from inside run keeps the one-second rhythm without a separate
                        // timer.
                        if (Audio628238.this.audioService.isPlaying()) {
                            Audio628238.this.seekBar.postDelayed(this, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * every other case shows play. Views are looked up lazily, and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackStartedOrPaused = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            playbackStartedOrPaused = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playbackStartedOrPaused) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playbackStartedOrPaused) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Starts the time-view blinker; the blinker does the scheduling.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }

    }

    private void stopTitleBlink() {
        // Stops only once the time view is cached, and then forces it visible so a blink cannot
        // leave it hidden after playback resumes.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row
        // starts playing through playTrack.
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }

    }
}
