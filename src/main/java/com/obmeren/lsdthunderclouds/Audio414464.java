/*
 * Runs a music-player screen that lists a playlist of audio tracks, binds to a playback service
 * and a cache service, and mirrors playback state in a control bar. The playlist is built at once
 * from resource arrays, or, when it is expandable, a playlist manager service loads or expands it
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. Buttons, list taps
 * and context-menu actions mostly send action intents to the playback service. Its state
 * broadcasts come back through AudioServiceReceiver, which updates the seek bar, times, title and
 * buttons. Binding and receiver registration happen in onStart and are undone in onStop. Shuffle
 * and repeat modes persist in shared preferences and are pushed into both the screen's playlist
 * and the service's; after each cache connection a background CacheSyncTask reconciles cache
 * records with files on disk and with playback state.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Plays one or more audio Files or streams
 */
public class Audio414464 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Name of the shared-preferences file read through getPrefs, holding the shuffle and repeat
     * modes. The list scroll index is not kept here but in the activity's own getPreferences
     * store.
     */
    private static final String PREFS_NAME = "com.obmeren.lsdthunderclouds.AudioActivity";
    /**
     * The modes are stored as enum constant names and parsed back with valueOf. valueOf throws on
     * an unknown name, so renaming a ShuffleMode or RepeatMode constant leaves earlier stored
     * values unreadable.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in the getPreferences store for the first fully visible list row. savePlaybackState
     * writes it and refreshTrackList scrolls back to it.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * File name the playlist manager saves to and loads from for this screen. It is also baked
     * into the pending load intent attached to cache downloads, so the service can reload this
     * playlist later.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio414464_playlist.json";

    /**
     * Ids for the managed dialogs: the finished info dialog, and the progress dialog whose
     * preparation starts the info fetch.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * sound assignment that was waiting on that permission.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE = 50;

    /**
     * Codes for the three sound assignments. Each one also serves as the runtime-permission
     * request code, so onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private static final int PENDING_REQUEST_RINGTONE = 1;
    private static final int PENDING_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PENDING_REQUEST_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while each item's id
     * carries the track index it was built for.
     */
    private static final int GROUP_MENU_RINGTONE = 1;
    private static final int GROUP_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_MENU_ALARM_SOUND = 3;
    private static final int GROUP_MENU_SHARE = 4;
    private static final int GROUP_MENU_TRACK_TAGS = 6;
    private static final int GROUP_MENU_CACHE_TRACK = 11;
    private static final int GROUP_MENU_PIN_TRACK = 12;
    private static final int GROUP_MENU_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_MENU_PLAY = 14;
    private static final int GROUP_MENU_PLAY_TRACK = 15;
    private static final int GROUP_MENU_PAUSE_TRACK = 16;
    private static final int GROUP_MENU_STOP_TRACK = 17;
    private static final int GROUP_MENU_REWIND_TRACK = 18;
    private static final int GROUP_MENU_UNPIN_TRACK = 19;

    private static boolean debugEnabled = true;

    /**
     * Single checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from AppColors. It is passed when building
     * the app-name fallback text for sharing.
     */
    int defaultAccentColor = -1;

    /**
     * Last bar color received in onToolbarSwatchReady, applied as the background of the player
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;

    /**
     * A sound assignment waiting on a permission answer: the request code and the track index. -1
     * in either means none; every completion, refusal and cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tints for controls. applyToolbarTint replaces both values, and the repeat and shuffle icons
     * choose between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindPending is set when a bind is requested and stays set until onStop. Together they
     * keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop.
     * A null field means not registered, which is how onStart decides to register again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Service instance taken from the binder. It is null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service instance, set on each cache connection; cacheBound follows that connection.
     */
    private AudioCacheService cacheService;
    /**
     * Reconciliation task started on each cache connection and cancelled in onStop.
     */
    private Audio414464.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Content view of the info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog. onSaveInstanceState reads its scroll position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored across recreation and
     * reapplied after the description is set; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Values shown in the info dialog. An empty or null value hides that row's heading, divider
     * and text; only the title has a fallback string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Non-null tells the progress dialog to run a fetch. It is
     * saved as a parcelable, so a recreated screen shows the progress dialog and fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the screen
     * is destroyed, and set to null once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL checked by isNewHtml. A live stream whose URL equals it skips the network fetch and
     * shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than being built in
     * place. It gates saving in onStop and reloading in onRestart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once both a playlist and the service are available. The
     * request is cleared as soon as it is acted on or refused.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while refreshNeeded. refreshProgressPending remembers a
     * spinner request made before the menu existed, so that onCreateOptionsMenu can show it then.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    private boolean refreshNeeded;

    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playlist shown by the adapter. It may be swapped for the service's own instance when both
     * are the same playlist, or for a freshly loaded or expanded copy, so code reads this field
     * each time rather than caching it.
     */
    private Playlist playlist;

    /**
     * Views are looked up lazily. onStop nulls seekBar and trackTitleView, and playTrack nulls
     * trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink. Each tick shows or hides the current time and flips this
     * flag.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Main-thread handler used to post dialog changes from fetch callbacks and failure paths.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when none. It is used by whichever of
     * onServiceConnected or refreshTrackList first has the playlist it needs, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioCacheApi cacheApi;

    /**
     * Connects to the audio service, then sets the playlist
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder to reach the service instance. The checks below
            // allow for audioService still being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the controls reflect the
            // service even when this screen has no playlist yet.
            refreshPlayerUi();

            // When the service holds this playlist and is paused, the time starts blinking, as the
            // Paused broadcast would do.
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Get the service's playlist, so we can compare it and the one our adapter is using.
                Playlist servicePlaylist = audioService.getPlaylist();

                // If we have a playlist, and the service doesn't, then assign it to the service
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has nothing queued, so it adopts this screen's playlist, with
                    // startIndex reset to 0 and auto start switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else {
                    // The service is playing our playlist, so use the service's instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the screen and the adapter share the object the service
                        // plays. Cursor moves and shuffles made here then act on the playlist the
                        // service is using.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Now, play track if requested, either from the intent extra or the autoPlayPending flag.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn from the stored preferences after every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };


    /**
     * Connects to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Marks the cache service as gone; cacheService keeps its last reference.
            cacheBound = false;
            cacheApi = null;
        }

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The service is pointed at the shared cache file, then this screen's cache file is
            // merged into it. The sync task is started only after both calls.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCache("Audio414464_cache.dat");
            // A new task per connection. Its activity field is set before execute because
            // doInBackground reads this screen's fields through it.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio414464.this; cacheSyncTask.execute();
        }
    };


    // Controls the blinking of the current time view
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Updates the SeekBar progress and current time while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // A position of -1 means the service has none, shown as 0:00. The text and the bar are
            // both updated from the same reading.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself each second only while playing, so it stops on its own
                    // after a pause or stop. refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Screen title reported to analytics, taken from the same string the toolbar uses.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414464_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls, sets up the list and restores dialog and refresh state. It then either
     * asks the playlist manager to load an expandable playlist or builds the playlist from
     * resources at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for the service and playlist manager broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414464_activity_title);
        // The controls come from a stub. NO_ID keeps the inflated root's own id instead of
        // overriding it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility. The other controls only need click listeners.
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

        // Set up the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so rows can change without a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a recreated screen resolves it again.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppColors.getDefaultAccentColor(this);
        }

        // True if the track info dialog was showing or being fetched
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog and an unfinished fetch both count as pending. This decides the
            // maximum age passed to loadPlaylist below.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is shown at once, before the service connects and refreshPlayerUi
            // decides whether to replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // A recreated screen gets the same intent again; its track was asked for once already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no play-from-start request.
        autoPlayPending = false;

        // A new load or build starts only when the playlist manager is neither loading nor
        // expanding.
        if (!Audio414464_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check for expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio414464_track_types, R.array.Audio414464_track_files);

            // Keeping refreshNeeded set leaves the refresh action in the menu. As a worked case,
            // the maximum age is 86,400,000 ms on a normal start and 0 while track info is open or
            // being fetched.
            if (playlistExpandable) {
                // The playlist can be expanded, so let the playlist manager service load it.
                refreshNeeded = true;
                // The maximum age is sent as
                // MAX_AGE_MILLISECS, and 0 is sent instead while the track info dialog is shown or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // The playlist is not expandable, so we create it here and refresh the track list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path and ownerClassName must match those in expandPlaylist, so both paths build
                // the same playlist.
                expander.path = "Audio414464/playlist_849961_686881_414464";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio414464_track_files,
                        R.array.Audio414464_track_titles,
                        R.array.Audio414464_track_descriptions,
                        R.array.Audio414464_track_types);
                // The stored shuffle and repeat modes go into the new playlist, so it agrees with
                // the indicator icons from the start.
                builder.addMode = Playlist.AddMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                // The adapter is created or updated right away, because no manager broadcast
                // follows a playlist built in place.
                refreshTrackList();
            }

        } else {
            // The playlist manager service is still busy loading or expanding the playlist.
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed here, so the refresh action and onStop
                // saving still apply while the manager finishes. After recreation they came from
                // the bundle instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414464_track_types, R.array.Audio414464_track_files);
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio414464_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to derive the tint from the toolbar theme. A measured text
        // color may arrive later through onToolbarSwatchReady.
        applyToolbarTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int barColor, final int textColor) {
        // A bar color of -1 leaves the background alone. The text color is still applied as the
        // tint, and -1 there falls back to the theme color.
        if (barColor != -1) {
            toolbarColor = barColor;
            // Color the player background
            LinearLayout controlBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null) {
                controlBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(textColor);
    }

    /**
     * The request code is the sound type chosen in the context menu, and pendingRequestArg holds
     * the track index. A denied or empty result assigns nothing, and other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PENDING_REQUEST_RINGTONE:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PENDING_REQUEST_NOTIFICATION_SOUND:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PENDING_REQUEST_ALARM_SOUND:
                // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including codes handled by the base class, so a stale track index
        // cannot leak into a later request.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Before API 23 this permission is granted at install, so true is returned. From API 23 on the
     * system answers through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. The permission itself is checked again, and if granted the
        // flow moves on to the storage permission step with the stored code and track.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE) {
            // Resume the pending request once the user has granted the write settings permission.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a sound assignment. It stores the pending pair, then shows a rationale, asks
     * the system, or, when the permission is already held, assigns the sound at once. The
     * asynchronous paths finish in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show a explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user; the permission is requested if they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read when the button is pressed, so
                                        // it is the one stored above unless another request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio414464.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });

                return;

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // We have to wait for the permission grant callback, so return now.
                return;
            }
        }

        // The permission is already held. The sound is assigned directly, and a code other than
        // the three sound requests does nothing.
        switch (requestCode) {
            case PENDING_REQUEST_RINGTONE:
                setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                break;

            case PENDING_REQUEST_NOTIFICATION_SOUND:
                setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PENDING_REQUEST_ALARM_SOUND:
                setAsSound(arg, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * First step when system settings are not writable. The user confirms, then the app's
     * write-settings page opens for a result, and onActivityResult continues with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.obmeren.lsdthunderclouds"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. The one toast is created on first use and only re-texted
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Writes the keys onCreate reads back. The scroll offset is saved only while the dialog shows;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress, so a restored null means there is nothing to
        // resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. Their contents are
     * refreshed in onPrepareDialog each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Inflated without a parent because the alert dialog supplies the container.
                trackInfoView = LayoutInflater.from(Audio414464.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio414464.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio414464.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog builds and prepares a fresh one. Nothing happens if no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Filled only while showingTrackInfo is set, which showTrackInfo does just before
                // showDialog.
                if (showingTrackInfo && trackInfoView != null) {

                    // Add the title name
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the no-title string, while the
                        // other rows are hidden instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // No item means nothing to fetch. Removal is posted so it runs after this
                // preparation returns.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }

                } else {
                    final AudioItem audioItem = pendingTrackInfoItem;

                    // A live stream whose URL matches lastBadHtml shows empty stream info at once;
                    // any other stream gets a network status fetch. Other items read metadata from
                    // an asset descriptor or by URI.
                    if (audioItem.type.isLiveStream()) {
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());

                        } else {
                            pendingTrackInfoItem = audioItem;
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new PlaylistCallbacks.LoadListener() {
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            });
                            // Stored so the cancel listener and onDestroy can cancel the fetch.
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        }

                    } else {
                        pendingTrackInfoItem = audioItem;
                        // The callback opens the info dialog with the item's own title and
                        // description and empty stream info.
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            public void onInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3". A
                                // screen recreated while its playlist loads has none yet.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // If the asset cannot be opened, the catch below still opens the
                                // dialog, using only the item's fields.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});

                            } catch (IOException e) {
                                // The task and item are cleared first, so a second callback cannot
                                // run. The dialog is then opened through the handler, like the
                                // success path.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callbacks);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                break;
        }

    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml. With lastBadHtml "a", the URL "a"
     * gives false and "b" gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends a fetch. It clears the task and the item at once, then on the main thread swaps the
     * progress dialog for the info dialog. With real stream info the title gains the song and the
     * stream row lists status, listeners and bitrate; otherwise only the item's title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // Compared by identity with the shared empty instance, which callers pass when
                    // there is no stream info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String brk = System.getProperty("line.separator");
                        // Worked case: title "Radio" and song "Live" give "Radio", a blank line,
                        // then "Live". An empty song title leaves just "Radio".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                audioItem.title + brk + brk + shoutcastInfo.getSongTitle() : audioItem.title;
                        // A status of 0 shows the offline string; any other value shows online.
                        trackInfoShoutcast = "" +
                                getString(
                                        shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + brk + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + brk + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + brk + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + brk + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those rows stay hidden in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has telephony. Each failure
     * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int selectedIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio414464.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony may still set notification and alarm sounds; only
                    // the ringtone is refused.
                    if (!this.hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio414464.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder goes with the item because asset URIs are stored relative to it,
                    // as the asset path in onPrepareDialog shows.
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio414464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio414464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio414464.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers pass
     * only the three sound types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Keeping the item lets showRefreshProgress and hideRefreshProgress swap its action
            // view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode in the submenu
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeId;
                // An unknown repeat mode is shown as off.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String description = "";
                // The share text prefers the service's now-playing text plus the URI of a remote
                // item. Without a prepared service it describes the playlist's current track, and
                // if still empty it names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        // The no-track placeholder is never shared as a title.
                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, audioTitle);
                        }
                    }

                    // Add the url of the current item where it applies
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    description = describeTrack(currentTrack);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop is sent as a start command with the service's own stop action, so it
                    // reaches the service even without a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a loaded playlist. Without one the item is not handled here and
            // goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                handled = true;
                // The list position and current track are saved first. The playlist is then
                // rebuilt by expansion, and the spinner stays until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (item.getGroupId()) {
            case GROUP_MENU_TRACK_TAGS:
                if (this.playlist != null) {

                    // Either kind of item goes to the progress dialog, whose preparation picks the
                    // right fetch for its type.
                    AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        if (!selectedItem.type.isLiveStream()) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);

                        } else {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            case GROUP_MENU_SHARE:
                // Shares the selected track's description, falling back to the app name. No intent
                // is started when the playlist or the item is missing.
                if (shareEnabled) {
                    String description = "";
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            description = describeTrack(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                            }

                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;


            // Each sound type first makes sure system settings are writable, then asks for storage
            // permission, and only then calls setAsSound.
            case GROUP_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_REQUEST_NOTIFICATION_SOUND, selectedIndex);

                    } else {
                        requestWriteSettingsPermission(PENDING_REQUEST_NOTIFICATION_SOUND, selectedIndex);
                    }
                }
                break;

            case GROUP_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_REQUEST_RINGTONE, selectedIndex);

                    } else {
                        requestWriteSettingsPermission(PENDING_REQUEST_RINGTONE, selectedIndex);
                    }
                }
                break;

            case GROUP_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_REQUEST_ALARM_SOUND, selectedIndex);

                    } else {
                        requestWriteSettingsPermission(PENDING_REQUEST_ALARM_SOUND, selectedIndex);
                    }
                }
                break;

            case GROUP_MENU_PLAY:
            case GROUP_MENU_PLAY_TRACK:
                // Both play groups play the chosen index; no check of the current track is needed.
                playTrack(selectedIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;


            case GROUP_MENU_PAUSE_TRACK: {
                // Pause and stop are sent only when the service holds our playlist and the index
                // is the current one, so a menu on this screen cannot control another playlist.
                boolean hasActivePlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedIndex);
                if (hasActivePlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_MENU_STOP_TRACK: {
                boolean hasActivePlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedIndex);
                if (hasActivePlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // If the index is the service's current track, playback seeks to 0 and its stored
            // progress is reset. Otherwise only the stored progress for that URI is reset. Either
            // change redraws the list so progress shown in rows updates.
            case GROUP_MENU_REWIND_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedIndex);
                    if (hasActivePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Caches a track, then plays it. A pending play intent for the track carries the
            // playlist id, the manager prefix and a pending load intent, so the service can reload
            // this playlist from its file. Each PendingIntent gets a fresh IdGenerator code, so an
            // earlier pending intent is not replaced by a later one.
            case GROUP_MENU_CACHE_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String uri = audioItem.uri;
                        String trackTitle = audioItem.title;

                        Intent playerIntent = new Intent("com.obmeren.lsdthunderclouds.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", selectedIndex);
                        playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_MANAGER_PREFIX", Audio414464_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio414464_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playerIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same download is asked for by a
                            // start intent carrying the autoplay extras.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(uri, false, true, pendingIntent);

                            } else {
                                Intent intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", uri);
                                intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", true);
                                intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Pinning downloads the track for keeping, with no autoplay.
            case GROUP_MENU_PIN_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);

                        } else {
                            Intent intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; no fallback intent is sent.
            case GROUP_MENU_CANCEL_DOWNLOAD: {
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Unpinning deletes the cached file. A DELETE intent is used when the cache service is
            // not bound.
            case GROUP_MENU_UNPIN_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);

                        } else {
                            Intent intent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled) {
            // do nothing
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //--------------------------------------------------------------------------------------------
    // View.OnClickListener Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // A null view returns before any id check.
        int id = v != null ? v.getId() : 0;

        if (v == null) {
            return;
        }

        // Play gives the service this playlist and plays its current index; with no playlist the
        // index is 0. When the service is not bound nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }


        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }


        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous or next
            // track. Otherwise only the screen's cursor moves and the list redraws, without
            // starting playback.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio414464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio414464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }


        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getResources().getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getResources().getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getResources().getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True when the service holds our playlist (isSamePlaylist), even if it is paused or stopped.
     */
    private boolean isPlayingCurrent() {
        // Buttons and receivers use this to ignore a service that is busy with another playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //--------------------------------------------------------------------------------------------
    // AudioListAdapter.ItemClickListener Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onTrackSelected(int trackSelected) {
        // A negative index means no row was picked.
        if (trackSelected < 0) {
            return;
        }

        playTrack(trackSelected);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackSelected) {
        if (playlist != null && playlist.isValidIndex(trackSelected)) {
            AudioItem selectedItem = playlist.getItem(trackSelected);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(GROUP_MENU_TRACK_TAGS, trackSelected, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_MENU_RINGTONE, trackSelected, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_MENU_NOTIFICATION_SOUND, trackSelected, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_MENU_ALARM_SOUND, trackSelected, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_MENU_SHARE, trackSelected, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist cursor first. If the adapter has an item at the index and the service
     * exists, it hands over the playlist and sends play with that index. Without a service only
     * the cursor moves.
     */
    private void playTrack(int trackSelected) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackSelected);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackSelected) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", trackSelected);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindPending = true;
                    // bindService will call onServiceConnected(), which will then call refreshPlayerUi().
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                } else {
                    // already bound, so refresh the playing UI state (e.g., seekbar max, position, etc.)
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playback-service broadcasts into control-bar updates. Broadcasts are dropped unless
     * the service holds this screen's playlist, so another playlist's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.STATE");
                intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                // The sender must put a PlaybackState constant name in STATE; valueOf throws on a
                // missing or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped looks the seek bar up again if onStop cleared it, resets progress,
                    // and blanks the title unless the placeholder is already shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list, so rows can show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped, a real title is
                // blanked instead of updated.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obmeren.lsdthunderclouds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Builds share text. For title "Song", artist "Band" and year "1999" with no album it gives
     * "Song (Band, 1999)"; a remote item then adds a space and its URI. Without a title it uses
     * the URI alone, and a null item gives "".
     */
    private String describeTrack(AudioItem currentTrack) {
        String description = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            String artist = currentTrack.artist;
            String album = currentTrack.album;
            String year = currentTrack.year;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }

                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }

                if (currentTrack.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentTrack.uri;
                }

            } else {
                if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                    description = currentTrack.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one lets the caller
        // fall back to the app name.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Walks the playlist in the background and repairs cache records. A finished entry whose file
     * is gone is unmarked; a downloaded entry is marked finished or reset by whether its file
     * exists. With the audio service bound it also restarts queued downloads when online, and
     * keeps PLAYING, STREAMING and PAUSED marks only on the service's current track. It returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; every field access in the background goes through it.
         */
        Audio414464 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean outOfSync = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        // Checked once per track, so cancelling in onStop ends the walk at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.finished) {
                                    // Files are checked only when storage is available; otherwise
                                    // the file counts as missing and the entry is unmarked.
                                    boolean exists = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setFinished(uri, false);
                                        outOfSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setFinished(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    outOfSync = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart only when online and only for cacheable
                                // items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        outOfSync = true;
                                    }

                                } else if (state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        outOfSync = true;
                                    }
                                }
                            }

                            // The current track's mark follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service leaves
                            // the mark as set above.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    outOfSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    outOfSync = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service, only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.finished) {
                                    boolean exists = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setFinished(uri, false);
                                        outOfSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setFinished(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    outOfSync = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(outOfSync);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean outOfSync = (Boolean) result;

            if (!this.isCancelled()) {
                if (outOfSync) {

                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only while playing and while
     * the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is only shown while our playlist is the one playing
        boolean showPause = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the placeholder
     * comparisons still see it.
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

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * -1 derives the active color from the toolbar theme's control color, keeping the previous
     * value when the theme attribute is absent. The inactive color is then derived from the active
     * one by the theme. Transport buttons and time texts get the active color; shuffle and repeat
     * start inactive until their icon updates run.
     */
    private void applyToolbarTint(int aTint) {
        if (aTint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                aTint = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = aTint;
            }

        } else {
            activeColor = aTint;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView trackPosition = (TextView) findViewById(R.id.time_current);
        if (trackPosition != null) {
            trackPosition.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through a static setter, not the intent, so it must be set
     * before startService. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.SAVE", null, this, Audio414464_PlaylistManager.class);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio414464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the same path, owner and modes used in onCreate, then asks the
     * manager to fill it from the four resource arrays and save it afterwards. The result arrives
     * as PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414464_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio414464.this);
        builder.path = "Audio414464/playlist_849961_686881_414464";
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio414464_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414464_track_files);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414464_track_titles);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414464_track_descriptions);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414464_track_types);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.LOAD", null, this, Audio414464_PlaylistManager.class);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this screen as its listeners, and afterwards only swaps its
     * playlist. It then restores the scroll position and applies any pending auto-play.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        // Create an adapter and supply the data to be displayed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414464));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Play a pending track if we have a service
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Worked case: a service paused on this same playlist gets no auto-play, but a
                // stopped service, or one paused on another playlist, starts the requested track.
                boolean onSamePlaylistAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylistAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean onSamePlaylistAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylistAsService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * The stored preference wins, defaulting to OFF when the key is missing. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String simpleName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(simpleName);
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
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String simpleName = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(simpleName);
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
     * Sets the mode on the screen's playlist and on the service's, shuffling each when the mode is
     * SHUFFLE. The result is then stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // When there is no screen playlist, the service's playlist is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same instance twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, then to the playlist, the icon and the stored preference,
     * in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shared-preferences file for the modes, separate from the activity's getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores its playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Remember the list position and the current track
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference. Unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A null TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saving on every pause keeps the list position that refreshTrackList restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads with
     * a one-day maximum age. Any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio414464_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // The same 24 h value is used as the maximum age when returning to a
                // playlist that was last saved.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the cache service on each start, and each connection runs a new sync. It binds the
     * audio service with the START action, registers the three receivers and refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless we are bound or a bind is already in progress
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.obmeren.lsdthunderclouds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to listen for broadcast audioService state changes
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }


        // Register a receiver to listen for SetRingtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        // Register a receiver to listen for Audio414464_PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Reverses onStart: saves the playlist, cancels the sync, unbinds both services, unregisters
     * the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A paused track's time blinks again once the service connects after the next onStart.
        stopBlinking();

        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Audio414464_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding so the background walk stops at its next check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // Both flags are reset so that onStart binds again. A bind still waiting for its
        // connection, or whose service disconnected, is released too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Updates the seek bar, times, track title and play/pause buttons from the audio service state.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // With no service, or a service holding another playlist, the bar is disabled and
            // zeroed, the placeholder title is shown and blinking stops.
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when the view was not yet looked up,
                // no text exists, or the placeholder is showing. Text such as an error message set
                // by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Init progress values from service
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // Start bar updater if needed
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each refresh. Only user drags seek, and only when the
            // service holds this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Does nothing until the time view has been looked up; afterwards it stops the controller and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Applies playlist manager outcomes. A loaded or expanded playlist replaces the screen's,
     * keeps the stored modes and is handed to the service. A failed load falls back to expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean wasOnOurPlaylist;
            Playlist newPlaylist;

            if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the same playlist as this screen.
                wasOnOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio414464_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylistAndPosition(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Let the service use the loaded playlist instance if it was on our playlist
                    if (wasOnOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }

            // A load that did not succeed falls back to building the playlist by expansion.
            if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasOnOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio414464_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylistAndPosition(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasOnOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }

            if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only an expansion error changes
                    // the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Keeps the service on the same track when its playlist is replaced by a reloaded or expanded
     * copy. If the service holds a different playlist (not isSamePlaylist), it returns early and leaves
     * that playlist alone.
     */
    private void setServicePlaylistAndPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // Both callers set the playlist field to newPlaylist first, so this compares the
                // service's playlist with the new one. Equal contents skip the index search and
                // only copy the state.
                if (!audioPlaylist.contentEquals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Same playlist with new contents: try to retain the current track
                    int audioTrackIndex = audioPlaylist.getCurrentIndex();
                    // Worked case: the service's cursor is at 2 but the item there is no longer
                    // the current item. The current item is looked up by equality, then by URI; if
                    // it is found at 5 the new cursor is 5, and if not found the cursor stays.
                    if (audioTrackIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioTrackIndex = newPlaylist.indexOf(currentItem);
                            if (audioTrackIndex == -1) {
                                audioTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {
                            audioTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(audioTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioTrackIndex);
                    }
                }

                // Use the updated state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE only changes the tint to active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Swaps the refresh item's view for a spinner. Before the menu exists it sets the pending
     * flag, which onCreateOptionsMenu acts on.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            // Shown once the options menu is created
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view and clears any pending spinner request, even when
     * the menu was never built.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

}
