/*
 * Runs a playlist screen for one fixed set of audio tracks, with a track list above playback,
 * shuffle and repeat controls. The playlist is built from resource arrays or requested from
 * Audio414484_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which installs the
 * list, hands it to AudioService and redraws the adapter. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes each of these steps.
 * Commands leave as startService intents whose actions come from the bound service, and state
 * returns through AudioServiceReceiver and progressUpdater. Track details come from background
 * tasks through the managed dialog calls.
 */
package com.obmeren.lsdthunderclouds;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * One instance is the click listener for the control buttons and the item-click and context-menu
 * listener for AudioListAdapter, which receives this object three times in refreshPlaylistAdapter.
 * Most members are null-guarded because both services connect asynchronously, after onCreate and
 * onStart have already run.
 */
public class Audio414484 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnTrackMenuListener {
    //
    // Activity title and action bar
    //
    private boolean refreshAnimating;
    /**
     * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu, and it
     * is set when the playlist is expandable. refreshAnimating is true only while an animation was
     * asked for before the menu item existed, so that onCreateOptionsMenu starts it late. Both
     * flags are saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the refresh item is in the menu. startRefreshAnimation and
     * stopRefreshAnimation act on it directly and use the refreshAnimating flag when it is null.
     */
    private MenuItem refreshMenuItem;
    //
    // Dialog ids
    //
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is shown first, and its onPrepareDialog branch starts a fetch task. The
     * task's callback reaches showTrackInfo, which removes the progress dialog and shows
     * DIALOG_TRACK_INFO.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    //
    // Context menu groups
    //
    final private static int CONTEXT_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the track index as
     * its item id. onContextItemSelected picks the action from the group and the track from the
     * item id, so one group per action serves every row.
     */
    final private static int CONTEXT_NOTIFICATION = 2;
    final private static int CONTEXT_ALARM = 3;
    final private static int CONTEXT_TRACK_SHARE = 4;
    final private static int CONTEXT_MENU_GROUP_TRACK_INFO_ID = 6;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_SONG = 11;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD_SONG = 12;
    final private static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXT_MENU_GROUP_PLAY_SONG = 14;
    final private static int CONTEXT_MENU_GROUP_RESUME_SONG = 15;
    final private static int CONTEXT_MENU_GROUP_PAUSE_SONG = 16;
    final private static int CONTEXT_MENU_GROUP_STOP_SONG = 17;
    final private static int CONTEXT_MENU_GROUP_RESET_SONG_PROGRESS = 18;
    final private static int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;
    /**
     * -1 means not yet known. onCreate replaces it with AppColors.getDefaultAccentColor, and the
     * share paths pass it on when they fall back to the app name.
     */
    int defaultAccentColor = -1;   // set in onCreate
    //
    // Saved instance state bundle keys
    //
    private final static String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Every key here pairs a put in onSaveInstanceState with a get in onCreate; renaming only one
     * side silently loses that value when the activity is recreated.
     */
    private final static String LAST_BAD7HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String PROGRESS_REFRESH_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarBackgroundColor;
    //
    // Pending request codes to remember which permission
    // request originated what action while waiting for the
    // result.
    //
    private final static int SET_AS_RINGTONE_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 serve both as values of pendingRequestCode and as the request codes of the
     * storage permission request, so onRequestPermissionsResult can tell which sound type was
     * wanted. 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private final static int SET_AS_NOTIFICATION_REQUEST_CODE = 2;
    private final static int SET_AS_ALARM_REQUEST_CODE = 3;
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means nothing is pending. It is set together with pendingTrackIndex before any permission
     * prompt and cleared together with it once the request is granted, refused or cancelled, so
     * the pair never refers to a half-finished request.
     */
    private int pendingRequestCode = -1;
    //
    // Miscellaneous UI bits
    //
    final static int TRACK_INFO_DESCRIPTION_SCROLL_TO_TOP = 0;
    /**
     * Vertical scroll offset of the track info description. It is read from the live ScrollView in
     * onSaveInstanceState, restored in onCreate and applied in onPrepareDialog; 0 scrolls to the
     * top.
     */
    int trackInfoScrollY;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track index waiting on a permission answer, or -1. It is read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to tell a real title from the placeholder, and
     * it is saved across recreation.
     */
    private String statusText;
    /**
     * Created on first use and then reused, with its text replaced on each showToast call.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced in applyThemeColors.
     * activeColor marks the normal controls and an enabled shuffle or repeat state; inactiveColor
     * marks a disabled state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * The six trackInfo strings are filled by showTrackInfo, saved and restored with the instance
     * state, and turned into dialog sections by onPrepareDialog. An empty or null value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info fetch now running, or null. It is kept so that the progress dialog's cancel
     * listener and onDestroy can cancel it, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml. While the two are equal, the info dialog
     * opens without starting a Shoutcast fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched. onPrepareDialog reads it to start the task, and a
     * non-null value saved across recreation makes onCreate treat the restart as a restore.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment showTrackInfo shows the details dialog until its OK button or a cancel.
     * onSaveInstanceState uses it to decide whether to save the scroll offset, and onCreate uses
     * it to choose a zero age limit for loading.
     */
    boolean showingTrackInfo;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It selects the load and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the playlist and the bound service are
     * present. The service connection and refreshPlaylistAdapter each clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance = false;
    //
    // Options menu bits
    //
    private boolean showRingtoneMenu = true;
    /**
     * These flags are all true here. Each one gates both adding its context menu entry and acting
     * on a selected entry, so turning one off removes the entry and also ignores a stale
     * selection.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    //
    // The playlist, and the services
    //
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to find the first fully visible row and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Every caller checks it for
     * null because the connection arrives only after onStart has run.
     */
    private AudioService audioService;
    /**
     * The activity's playlist. After the service connects it may be the very object the service
     * holds, and then index and mode changes made here reach the service without a copy.
     */
    private Playlist playlist;
    /**
     * Bound in onStart through cacheConnection. Download, delete and progress actions call it
     * directly when it is set, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is set once the connection arrives, and serviceBinding as soon as bindService
     * is called. onStart and playTrack test them so the playback service is bound at most once,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connect and cleared on disconnect of the cache service.
     */
    private boolean cacheBound = false;
    //
    // Broadcast receivers
    //
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when it is null, then unregistered
     * and nulled in onStop, which keeps one registration per visible period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app process; all three receivers are registered through
     * this manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    //
    // The cache server
    //
    private AudioCacheApi serviceHandle;
    //
    // Music controls
    //
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by the setters; onStop nulls trackTitleView and
     * seekBar so that they are found again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //
    // Blink the current time when paused
    //
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips currentTimeView between visible and invisible; timeVisible records
            // which state the next tick applies.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time: tick one sets INVISIBLE and flips the flag
     * to true, tick two sets VISIBLE and flips it back to false.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread. showTrackInfo and the asset failure path use it to reach dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    //
    // Track to play automatically, from the launching intent.
    //
    private int autoPlayTrackIndex = -1;
    //
    // Player type
    //
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Started from cacheConnection each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;  // for synchronizing cache item states
    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Shuffle and repeat are stored in this fixed-name file. It is separate from getPreferences,
     * which keeps the list position and playback state under this activity's own class name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.obmeren.lsdthunderclouds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the activity's playlist and to preferences, in that
     * order. getRepeatMode reads preferences first, so the stored value is what the indicator, the
     * menus and the next toggle see. commit writes synchronously before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        // Save in preferences
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Show a toast if requested
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A defaultColor of -1, as onCreate passes, takes the control color of the toolbar theme; any
     * other value, as from onToolbarSwatchReady, is used as it is. When the color is -1 and there
     * is no toolbar theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            // Derive the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeColor = defaultColor;
        }

        // Starting from the active color gives a usable inactive color even when the theme has no
        // toolbar_theme; otherwise ThemeUtils derives it from activeColor.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive color; updateShuffleIndicator
        // and updateRepeatIndicator switch them to the active color when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio414484.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist; for example, while the service plays another screen's
     * list, play is shown here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldShowPlay = !playing || !isPlayingCurrentPlaylist();

        // Hide or show the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        // Hide or show the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when the layout has no total-time view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * On connect the service is told to switch to audio_cache.dat and then to merge
     * Audio414484_cache.dat. Only after both calls return does a new CacheSyncTask start, and its
     * activity field is set before execute because doInBackground reads it at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCache("Audio414484_cache.dat");
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio414484.this; cacheSyncTask.execute();
        }

        // Only the flag and serviceHandle are cleared; cacheService keeps its reference, so
        // callers that check it for null still see the old object.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };
    /**
     * On connect this redraws the controls, resumes the pause blink, reconciles the two playlists,
     * performs any pending autoplay and finally redraws the shuffle and repeat indicators from
     * preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the view and show the currently playing track
            refreshControls();

            // Start the blinking, if paused
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            //
            // If the service has an in-memory playlist, restore it.
            // Otherwise, save the current playlist to the service.
            //
            if (playlist != null && audioService != null) {
                // There are three outcomes. If the service holds a non-empty list that
                // isSamePlaylist matches, the activity adopts the service's object. If the service
                // holds no list or an empty one, it gets the activity's list. If it holds a
                // different non-empty list, neither side changes and that list keeps playing.
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        // Adopting the service's object keeps its current index and playback
                        // state, and the adapter is pointed at it so the rows show them.
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // Give the service the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track index wins over autoPlayPending. Both are cleared so that a
                // later refreshPlaylistAdapter does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Show the state of shuffle and repeat.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Reschedules itself every 1000 ms on the seek bar only while the service reports playing, so
     * the loop ends by itself after a pause or stop. A position of -1 means none is known and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The activity playlist is reshuffled every time SHUFFLE is chosen, even if shuffle was
     * already on. The service's playlist is handled separately because it may be a different
     * object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity playlist, or when
            // hasSameOrder reports a different order from the one just shuffled. A list that
            // already matches keeps that order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode in preferences
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast if requested
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever image the view already has and only recolors it. SEQUENTIAL and any
     * other value set the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in color: inactive for OFF and active for the other two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated first, even when no title view exists, so the saved state and the
     * no_track comparisons always follow the last title set.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * May be called from a fetch task's callback. The task and the pending item are therefore
     * cleared at once, and all dialog work is posted to handler to run later on the UI thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    boolean hasShoutcastInfo = false;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no info. With info, a non-empty song title is added below the item
                    // title; for example, item Radio One and song Tune give Radio One, two line
                    // separators, then Tune.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        hasShoutcastInfo = true;
                    }
                    //
                    // Show generic metadata from the playlist item,
                    // and what we can get from the Shoutcast server.
                    //
                    String crlf = System.getProperty("line.separator");  // use the local line separator

                    // Title. If the shoutcast server passed an individual track, use it.
                    if (hasShoutcastInfo && shoutcastInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are not shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The shoutcast info, if any.
                    if (hasShoutcastInfo) {
                        StringBuilder shoutcastText = new StringBuilder();
                        // A nonzero status reads as online and zero as offline. The other lines
                        // format the listener counts and the bitrate through string resources.
                        shoutcastText.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastText.append(crlf);
                        shoutcastText.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        shoutcastText.append(crlf);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        shoutcastText.append(crlf);
                        shoutcastText.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        shoutcastText.append(crlf);
                        shoutcastText.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoShoutcast = "";
                    }

                    // The item's description.
                    trackInfoDescription = item.description;

                    // New content always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = TRACK_INFO_DESCRIPTION_SCROLL_TO_TOP;

                    // Show the dialog
                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which turns the fields set above into
                    // visible sections.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id it receives.
     * Dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With the menu item present, its action view becomes the progress layout and refreshAnimating
     * stays false. Before the menu exists, as when onCreate starts an expansion, only
     * refreshAnimating is set, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startingAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startingAnimation = false;
        }
        refreshAnimating = startingAnimation;
    }

    /**
     * Also clears a deferred request, so an animation stopped before the menu exists never starts.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Builds the share text for one item. titleText starts as the title, artistName holds
     * item.artist and albumText holds item.album. With title "Song", artist "A", album "B" and year
     * "1999" the result is "Song (A, B, 1999)"; with only a year it is "Song (1999)". A shareable
     * uri follows after one space. With no title, the uri alone is used, or an empty string. A
     * non-empty result is wrapped in listening_to; otherwise "" is returned, also for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowText = "";
        if (item != null) {
            String titleText;
            String artistName;
            String albumText;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;

            titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                artistName = item.artist;
                albumText = item.album;

                hasArtist = artistName != null && artistName.length() > 0;
                hasAlbum = albumText != null && albumText.length() > 0;
                hasYear = item.year != null && item.year.length() > 0;

                // Append the extra details if at least one of them is available
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artistName;
                        if (hasAlbum) {
                            titleText += ", " + albumText;
                            if (hasYear) {
                                titleText += ", " + item.year;
                            }
                        } else if (hasYear) {
                            titleText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        titleText += albumText;
                        if (hasYear) {
                            titleText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        titleText += item.year;
                    }
                    titleText += ")";
                }

                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } else {
                titleText = item.uri;
                if (titleText != null && titleText.length() > 0) {
                    titleText = item.uri;
                } else {
                    titleText = "";
                }
            }

            nowText = titleText;
        }
        return nowText.length() == 0 ? "" : getString(R.string.listening_to, nowText);
    }

    /**
     * Stores the request first, because a permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. Once permission is held the
     * action runs at once and the pending values are cleared.
     */
    private void checkWritePermissions(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check the storage permission first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show a rationale for the permission request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, because it
                                        // was stored before the dialog opened, so the answer
                                        // arrives in onRequestPermissionsResult under the same
                                        // code.
                                        ActivityCompat.requestPermissions(Audio414484.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Refusing the explanation drops the pending request, so a
                                    // later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // With no explanation needed, the permission is asked for directly, and
                // onRequestPermissionsResult finishes the action.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case SET_AS_RINGTONE_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First half of a two-step permission chain. The system screen is opened with
     * WRITE_SETTINGS_REQUEST_CODE, and onActivityResult checks the setting again and, if it is now
     * allowed, continues into checkWritePermissions with the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remember what action to take when we come back from saying yes or no.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.obmeren.lsdthunderclouds"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Guards run in order and each ends with a toast: external storage must be mounted, a playlist
     * must exist, the index must give an item, the item must not be a live stream, and a ringtone
     * needs a phone radio. The item, the playlist folder and the type then go to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int index, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // No SD card mounted. Tell the user we won't set the ringtone.
            Toast.makeText(Audio414484.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Don't allow live streams.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't allow ringtones without a cellular phone
                if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Have the service save the sound
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio414484.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio414484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int soundStringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundStringId);
    }

    /**
     * Defaults to true when no TelephonyManager is available, so the ringtone entry is hidden only
     * when the device reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Reads REPEAT_MODE from the mode preferences, with OFF as the default; a fresh install gives
     * OFF. valueOf never returns null and throws for an unknown name, so the fallbacks to the
     * playlist, the service and OFF run only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default;
     * an empty store gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs only when the layout manager exists. It stores the first completely visible row, or 0
     * when none is fully visible; with row 3 cut off at the top and row 4 whole, it stores 4. The
     * playback state name and the current index are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        int listPosition = 0;
        int firstVisible;

        if (layoutManager != null) {
            // Save the first completely visible item in the recycler view in preferences
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) {
                listPosition = firstVisible;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A null url is never new. Any other url that differs from lastBadHtml is new, which includes
     * every url while lastBadHtml is null.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * The stored name goes through cacheService.getFilePath before the existence check. The result
     * is false when the service is not bound or the name is null or empty. It is called from
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Checks only that the service holds the same playlist by isSamePlaylist, so it also returns
     * true while that playlist is paused or stopped. It returns false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Sends the file name and the maximum age to the manager as extras. PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED answer and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxDiskAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.action.LOAD", null, this, Audio414484_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414484_playlist.json");
        loadPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDiskAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the saved listIndex, 0 when none was saved, and handles autoplay. It does nothing
     * before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter recyclerAdapter;
        AudioListAdapter audioListAdapter;

        recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414484);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        int listPosition = 0;

        // Set list position from saved preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Autoplay if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            boolean isCurrent;
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on another list. If it is paused on this same list, the paused track is
            // left alone, and while anything plays, nothing starts.
            if (autoPlayTrackIndex >= 0) {
                isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    // Play the selected song
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is used up here even when nothing started, so a later
                // refresh does not replay it.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    // Play the first song
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the playlist description without track resources and leaves it in the manager's
     * static slot. The resource array ids go as extras for the manager, with SAVE_AFTER_EXPANDING
     * set. PlaylistManagerReceiver stops the refresh animation started here on PLAYLIST_EXPANDED
     * or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent expandPlaylistIntent = new Intent("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414484_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio414484/playlist_849961_686881_414484";
        expander.addMode = Playlist.AddMode.AUTOMATIC;
        // Modes come from preferences, so the expanded list starts with the user's current shuffle
        // and repeat settings.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio414484_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414484_track_files);
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414484_track_titles);
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414484_track_descriptions);
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414484_track_types);
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414484_playlist.json");
        expandPlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        // Save the current playlist to an internal file
        Intent savePlaylistIntent = new Intent("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.action.SAVE", null, this, Audio414484_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414484_playlist.json");
        // Copy playlist to service work area.
        Audio414484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service's list differs in
     * content from the activity's list, which callers have just set to newPlaylist, and is also
     * not the same playlist, the method returns and the service keeps its list. If the contents
     * match, no positioning is done and only the state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copy over the player state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the track current in the activity playlist. Then, if the adapter has an item there and
     * the service is bound, it gives the service the playlist and sends the play action with
     * TRACK_INDEX. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start playing the track in the service
        AudioItem item = null;
        AudioListAdapter adapter;
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Start the service
                Intent startService;
                startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startService.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", position);
                startService(startService);

                // Bind to the service to get the current state
                trackTitleView = null;
                if (!serviceBound) {
                    // If the service is not bound yet, it is bound with the same intent, and
                    // playbackConnection refreshes the controls on connect.
                    serviceBinding = true;
                    bindService(startService, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Forces the time visible after stopping. timeVisible is not reset, so after the next start
     * the first tick may leave the view visible for one more tick.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen returns here. The pending request continues only when
        // both the code and the track are set; a refusal clears them.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // If the user has already selected an audio item, set it as a ringtone/notification/alarm
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkWritePermissions(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The user decided not to set the ringtone/notification/alarm, so clear the pending tasks
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int trackIndex;
        int buttonId = view.getId();
        Intent startService;
        // Play hands the activity playlist to the service and starts at the playlist's current
        // index, or at 0 without a playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Start the service
                trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startService.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", trackIndex);
                startService.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                startService(startService);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startService);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startService);
            }
        } else if (buttonId == R.id.prev) {
            // When the service is on this list, previous and next go to the service. Otherwise
            // only the activity playlist's cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter;
                recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio414484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter recyclerAdapter;
                recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio414484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycle through off, repeat one and repeat all
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The order of steps matters. The control layout is inflated into its stub before the buttons
     * are looked up, saved state is read before the intent and the playlist decision, and theme
     * colors are applied last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio414484_activity_title);

        // Inflate the music controls layout into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation yields no view, the stub is hidden so that no empty area remains.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Music control click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assign items to the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, which lets it skip a full layout
        // pass on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            // Looked up only while the value is still -1.
            defaultAccentColor = AppColors.getDefaultAccentColor(this);
        }

        //
        // Restore activity state
        //
        Bundle sessionState = savedInstanceState;
        boolean restoringState = false;
        if (sessionState != null) {
            showingTrackInfo = sessionState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = sessionState.getString(LAST_BAD7HTML_KEY);
            pendingTrackInfoItem = sessionState.getParcelable(PENDING_TRACK_INFO_KEY);
            // An info request that was in flight when the activity was destroyed marks this start
            // as a restore, which makes an expandable playlist load with a zero age limit.
            if (pendingTrackInfoItem != null) {
                restoringState = true;
            }

            // Also restore the track info dialog, if the user was showing it.
            trackInfoTitle = sessionState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = sessionState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = sessionState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = sessionState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = sessionState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = sessionState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = sessionState.getInt(TRACK_INFO_SCROLL_Y_KEY, TRACK_INFO_DESCRIPTION_SCROLL_TO_TOP);

            // Statuses
            statusText = sessionState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Puts the saved title straight back, before any service connects.
                setTrackTitle(statusText);
            }

            // Get the state of the options menu
            refreshAnimating = sessionState.getBoolean(PROGRESS_REFRESH_KEY);
            needRefreshAction = sessionState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = sessionState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        //
        // Get the intent
        //
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Track index to autoplay, or -1; read on a fresh start only, as a recreated screen
            // gets the same intent again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //
        // Load or build the playlist, if necessary
        //
        autoPlayPending = false;

        // If the manager is not already loading, an expandable track set is loaded through the
        // manager and a plain one is built at once from resources. If a load is in progress, as
        // after recreation during one, the activity waits for its broadcast, and playlist stays
        // null until then.
        if (!Audio414484_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414484_track_types, R.array.Audio414484_track_files);
            if (playlistExpandable) {
                // Load it in the playlist manager service
                needRefreshAction = true;
                // A restored info dialog or pending info
                // request passes 0 instead.
                long maxDiskAgeInMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringState) {
                    maxDiskAgeInMillis = 0;
                }
                loadPlaylist(maxDiskAgeInMillis /* maxDiskAgeInMillis */);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio414484/playlist_849961_686881_414484";
                // withResources gets the four track arrays directly, unlike expandPlaylist, which
                // sends them to the manager.
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio414484_track_files, R.array.Audio414484_track_titles, R.array.Audio414484_track_descriptions, R.array.Audio414484_track_types);
                trackExpander.addMode = Playlist.AddMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Saved state already holds playlistExpandable, so only a fresh start computes it
                // and needRefreshAction here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio414484_track_types, R.array.Audio414484_track_files);
            }

            // See if we are expanding the playlist
            if (Audio414484_PlaylistManager.isExpanding(this)) {
                // Start the progress indicator
                startRefreshAnimation();
            }
        }

        //
        // User controls volume
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad area is loaded again from onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Called once per id until removeDialog is used. The progress dialog is always removed rather
     * than dismissed, so each info request builds a new one here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Progress while the track info is fetched
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. The pending item is dropped so that
                        // onSaveInstanceState no longer saves it and a recreation does not count
                        // as a restore.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;  // user canceled, so null this out
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The user asked for details of the current track.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving a
                // scroll offset and onCreate loads with the normal age limit.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running info task and drops the references. The services were unbound
        // earlier, in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The header shows the item's title, or a generic title when the index has no item, and track
     * info is offered only for an existing item. The ringtone entry also requires a phone radio,
     * the same check setTrackAsSound makes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasCellularPhone()) {
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_TRACK_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu, and -1 goes to the
     * superclass. Most branches return true directly; only download-and-play after queueing, and
     * play or resume, break out to the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Identify the selected menu item
        Intent intent;
        AudioItem audioItem;
        int itemId = item.getItemId();
        if (itemId == -1) {
            // Can't get to selected item
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_TRACK_INFO_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_RINGTONE:
                if (showRingtoneMenu) {
                    // Sound actions first make sure the app may write system settings and then
                    // check the storage permission. Either step can leave a pending request that
                    // completes in a callback.
                    if (canWriteSettings()) {
                        checkWritePermissions(SET_AS_RINGTONE_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case CONTEXT_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkWritePermissions(SET_AS_NOTIFICATION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case CONTEXT_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkWritePermissions(SET_AS_ALARM_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case CONTEXT_TRACK_SHARE:
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty share text, as for an item with neither title nor uri,
                            // falls back to listening to the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio414484.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio414484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Only cacheable, non-live items qualify. Two PendingIntents are built, each with a
            // fresh IdGenerator request code so they stay distinct: one reloads
            // Audio414484_playlist.json through the manager and is nested in the other, a PLAY
            // action for AudioService carrying the track index, playlist id and manager prefix.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_SONG: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        //
                        // Create a PendingIntent that plays the track in the AudioService,
                        // and have the AudioCacheService launch it when the download completes.
                        //
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent;
                        autoPlayIntent = new Intent("com.obmeren.lsdthunderclouds.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_MANAGER_PREFIX", Audio414484_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio414484_PlaylistManager.createLoadIntent(this, "Audio414484_playlist.json");
                        autoPlayIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // A null result from getService stops here with a toast.
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // started as a DOWNLOAD intent with the uri, AUTOPLAY true and the pending
                        // intent as extras.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                        } else {
                            intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", true);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_DOWNLOAD_SONG:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as download-and-play, with AUTOPLAY false and no pending
                        // intent.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Play and resume both go through playTrack, which starts the service on this playlist
            // at that index.
            case CONTEXT_MENU_GROUP_PLAY_SONG:
            case CONTEXT_MENU_GROUP_RESUME_SONG:
                playTrack(itemId);
                break;
            case CONTEXT_MENU_GROUP_PAUSE_SONG:
                // Pause and stop act only when the row is the current track of the list the
                // service holds; any other selection is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP_SONG:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_GROUP_RESET_SONG_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the track being played, the service seeks to 0 and the cache progress is
                    // reset too. For any other track only the cache progress is reset, which needs
                    // the bound cache service. The rows are redrawn only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // If it's playing, seek to the start.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        // If it's not playing, set the progress in the cache.
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter recyclerAdapter;
                        recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
                // Deleted through the bound service, or with a DELETE intent when the service is
                // not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The share item is pinned to the toolbar with the share icon. The refresh item is kept only
     * when needRefreshAction is set, and a refresh animation requested before the menu existed
     * starts here. The final call goes to the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem menuItem;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set the share item to be a toolbar action
        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Set the refresh item to be a toolbar action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Make sure it's not hanging around
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text when the service is prepared, ignoring
                // empty text and the no_track placeholder, and appends the uri of a remote current
                // item after a space. Without a prepared service it uses buildNowPlayingText for
                // the playlist's current item, and if the text is still empty the app name is
                // shared.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    //
                    // If the service has a track, get the text for the track
                    // currently playing.
                    //
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    //
                    // The service has no track, so share the playlist's
                    // current track.
                    //
                    int nowPlayingTrackIndex = playlist.getCurrentIndex();
                    if (nowPlayingTrackIndex != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(nowPlayingItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter scrolls back to it
                // after the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF /* mode */, null /* toastMessage */);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS /* mode */, null /* toastMessage */);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK /* mode */, null /* toastMessage */);
                    handled = true;
                }
                break;
        }
        // Anything not marked handled goes to the superclass, whose answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and playback state on every pause, so the next
     * refreshPlaylistAdapter restores the scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the details dialog it fills every section from the trackInfo
     * fields. For the progress dialog it starts the fetch that suits the pending item, or removes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Show each section only if it has content.
                    ScrollView scrollView;
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;

                        title = trackInfoTitle;
                        // An empty title shows the track_has_no_title text.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    // Artist, album, year, Shoutcast and description share one rule: the heading,
                    // divider and text are visible only when the value is non-empty. showTrackInfo
                    // sets artist, album and year to empty strings, so those three sections stay
                    // hidden after it.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog lays out the
                            // new text; before layout there is no content height to scroll
                            // through.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured as final for the callbacks, which may run after pendingTrackInfoItem
                // has changed.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get their info from the Shoutcast server.
                    if (item.type.isLiveStream()) {
                        // While the uri equals lastBadHtml, the dialog opens with empty Shoutcast
                        // data instead of a network fetch.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new PlaylistCallbacks.LoadListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor, and other items
                        // are fetched by uri with MetadataFetchTask. Both report through
                        // metadataListener to showTrackInfo.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder opens "a.mp3", as does a screen recreated
                                // while its playlist loads.
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to do. Dismiss the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Check marks are recomputed from preferences every time the menu opens, so they follow
     * changes made with the on-screen buttons. Any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The three request codes match those passed by checkWritePermissions, and each acts on the
     * remembered track when permission is granted. The pending pair is cleared afterwards for
     * every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. A manager status of EXPANDED triggers a new
     * expansion and SAVED a load with a one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio414484_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxDiskAgeInMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxDiskAgeInMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // Saved only when non-null; otherwise onCreate reads null and does not treat the restart
        // as a restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7HTML_KEY, lastBadHtml);

        // Save the show track info dialog flag
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save the options menu state
        outState.putBoolean(PROGRESS_REFRESH_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the cache service on every start, matching the unconditional unbind in onStop. The
     * playback service is bound with a START action only when it is neither bound nor binding.
     * After the receivers are registered, refreshControls draws from audioService if it is still
     * set, and otherwise shows the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent;
            startServiceIntent = new Intent("com.obmeren.lsdthunderclouds.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive state, position, track and error updates from the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Handle ringtone setting
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Handle playlist manager intents
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            // The filter lists the five playlist manager actions that PlaylistManagerReceiver
            // tests for.
            intentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    /**
     * A main color of -1 leaves the controls bar background unchanged. The title text color goes
     * to applyThemeColors, where -1 again means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchMainColor, int swatchTitleTextColor) {
        if (swatchMainColor != -1) {
            toolbarBackgroundColor = swatchMainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // Apply colors here based on theme
        applyThemeColors(swatchTitleTextColor);
    }

    /**
     * Has two states. While the service holds this playlist, the seek bar is enabled, sized to the
     * duration and filled from the position, and a new listener is installed on each call.
     * Otherwise everything resets to 0:00 with the no_track title, the blink stops and the rows
     * are redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the view is not cached,
                    // no status exists or the placeholder is shown. An error text set by
                    // AudioServiceReceiver therefore stays until the cached view is dropped, as by
                    // playTrack or onStop.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        currentTime = TimeFormat.format(currentTimeMillis);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int totalTimeMillis = audioService.getDuration();
                    if (totalTimeMillis != -1) {
                        totalTime = TimeFormat.format(totalTimeMillis);
                    }
                    setTotalTime(totalTime);

                    // Starts the progress loop only while playing; progressUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks only while the service holds this playlist, but the time label
                // follows the drag either way. Progress set from code passes fromUser false and is
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter recyclerAdapter;
                recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the three receivers. The services keep
     * running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A paused track's time blinks again once the service connects after the next onStart.
        stopTimeBlink();

        // Save the current playlist
        if (playlistExpandable && !Audio414484_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop any active background threads
        if (cacheSyncTask != null) {
            // Cancelling ends the sync loop at its next isCancelled check and keeps onPostExecute
            // from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // Allow the services to run, but disconnect from them, also from a bind still waiting
        // for its connection or whose service disconnected.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from the broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from the ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister from the playlist receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that refreshControls and the setters look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the modes from
     * preferences, sync the service, redraw the list and indicators, and reattach the service when
     * it had no list or this screen's old one. LOADED also saves the list and refreshes the
     * controls and blink, while EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced, because afterwards
                // isSamePlaylist would compare with the new one.
                boolean reattachService = false;
                Playlist newPlaylist;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        reattachService = true;
                    }
                }
                // Read before the swap, so the new list keeps the modes stored in preferences
                // whatever it was loaded with.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                newPlaylist = Audio414484_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Show the state of shuffle and repeat.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the current playlist
                    savePlaylist();

                    if (reattachService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Selected played track may be different
                    refreshControls();

                    // Start the blinking, if paused
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }

                            }
                        }
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it if it doesn't exist
                expandPlaylist();
            } else if ("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattachService = false;
                Playlist newPlaylist;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        reattachService = true;
                    }
                }
                // Same order as for LOADED: the reattach decision and the modes are taken before
                // the new list replaces the old one.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                newPlaylist = Audio414484_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Show the state of shuffle and repeat.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reattachService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the animation started by
                // expandPlaylist. PlaylistStatus.valueOf throws for a name it does not know.
                String statusString = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback from another screen leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;

                // Update the view to reflect the state of the service
                stateString = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.STATE");
                intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);

                // Preparing shows the coming title with the pause button and resets the progress;
                // Playing refreshes all controls; Paused shows play and starts the blink; Stopped
                // resets the progress and clears the title.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Show the title of the song to be started from the audio service
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Reset the blinking and progress bar
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink to indicate pause
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clear the title unless it shows the no track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraw the playlist, just in case the state changed.
                RecyclerView.Adapter recyclerAdapter;
                recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;
                    // A missing extra reads as 0, which moves the bar to the start.
                    seekPosition = intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String serviceTitle;
                serviceTitle = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder.
                if (serviceTitle == null || serviceTitle.length() == 0) {
                    serviceTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // Keep the title blank while stopped
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                serviceTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(serviceTitle);
            } else if ("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obmeren.lsdthunderclouds.broadcast.ERROR".equals(action)) {
                // Show the error message in the status line, if it exists.
                String errorText = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reaches the activity's playlist and services through
     * activity, which must be set before execute. It brings each known cache entry in line with
     * the files on storage and, when the playback service is bound, with the player. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio414484 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is a placeholder, and
                    // playing is used below only together with isCurrentPlaylist, so its value
                    // then does not matter.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    //
                    // Run down the tracks in the current playlist and bring
                    // their cache states up to date.
                    //
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uriString = playlistItem.uri;
                        boolean playing = playlistItem.isSameAs(currentItem);
                        if (activity.cacheService.isKnown(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            // A finished entry whose file is missing, or whose storage is
                            // unavailable, is marked unfinished. A DOWNLOADED entry becomes
                            // finished if its file exists, and NONE otherwise. For example, a
                            // finished entry whose file was deleted gets setFinished false.
                            if (cacheItem.finished) {
                                // The downloaded file is gone
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setFinished(uriString, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setFinished(uriString, true);
                                } else {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // currentState comes from the cacheItem read before the updates above.
                            // A QUEUED entry is requested again while online, and a PLAYING or
                            // STREAMING entry that is not the item being played is set to STOPPED.
                            CacheItem.CacheState currentState = cacheItem.state;
                            if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    // Tell the service to request it
                                    activity.cacheService.requestDownload(playlistItem.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !playing)) {
                                activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The item being played gets STREAMING or PLAYING while the player plays
                        // and PAUSED while it is paused; in any other player state the loop moves
                        // on without a change.
                        if (isCurrentPlaylist && playing) {
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uriString, playerState);
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run, with the same
                    // outcomes as in the loop above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uriString = playlistItem.uri;
                        if (activity.cacheService.isKnown(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            if (cacheItem.finished) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                // The downloaded file is gone
                                activity.cacheService.setFinished(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setFinished(uriString, true);
                                } else {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean done = (Boolean) param;

            // A cancelled task, as after onStop, leaves the list alone; otherwise the rows are
            // redrawn only when an entry changed.
            if (!isCancelled()) {
                if (done) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
