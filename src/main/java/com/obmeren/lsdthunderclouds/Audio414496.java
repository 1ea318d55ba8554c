/*
 * Shows one playlist of audio tracks in a list, plays it through a bound AudioService, and offers
 * per-track actions such as setting a system sound, sharing, showing track details and caching.
 * onCreate either builds the playlist from the track resource arrays at once or asks the
 * Audio414496_PlaylistManager service to load or expand it. That service answers with local
 * broadcasts, which PlaylistManagerReceiver turns into the playlist field, a synced service
 * playlist and a refreshed list. onStart binds the player and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so every service call must allow for
 * a null service. Player broadcasts drive the seek bar, time labels, play/pause buttons and the
 * paused-time blink, while shuffle and repeat choices persist in a shared preferences file and are
 * reapplied to every playlist that arrives.
 */
package com.obmeren.lsdthunderclouds;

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
 * Acts as click listener for the player buttons and as the adapter's listener for row taps and row
 * context menus; updatePlaylistView passes this activity to the adapter it creates.
 */
public class Audio414496 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    int themeColor = -1;
    /**
     * The screen's own playlist. It is null until built in onCreate or delivered by
     * PlaylistManagerReceiver, and onServiceConnected replaces it with the service's instance when
     * both describe the same playlist, so other code must not keep an old reference.
     */
    private Playlist playlist;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 when no permission request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position paired with pendingRequestCode. Both are set before any permission or
     * settings prompt and reset to -1 once the answer is handled or the prompt is dismissed, so
     * onActivityResult acts only while neither is -1.
     */
    private int pendingTrackIndex = -1;
    private AudioCacheApi audioCacheBinding;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These are start values only. applyIconColor, run from onCreate and onToolbarSwatchReady,
     * replaces both, and the shuffle and repeat icons use the secondary one for their off states.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * true from a bind request until onStop. Together they decide whether onStop must unbind and
     * whether onStart may bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the entries added in onCreateTrackContextMenu and their handling
     * in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every run of blinkTimer's runnable; the value before the flip picks the
     * visibility of the current time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * A Handler built without a looper is tied to the thread that creates the activity, so posted
     * runnables run there. showStreamTrackInfo and the dialog fallbacks in onPrepareDialog use it
     * to touch dialogs from fetch callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * is consumed once by onServiceConnected or updatePlaylistView, whichever finds both the
     * playlist and the service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection, used for binding by onStart and playTrackAt and for unbinding by onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. serviceRef.get() can yield null, and each
            // following step allows for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist decision below, so they show the service
            // as it is at connection time.
            Audio414496.this.updatePlayerControls();
            Playlist playlist;
            // A paused track of this playlist restarts the blinking time that onStop turned off.
            if (audioService != null && Audio414496.this.isPlayingOwnPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // There are three outcomes. A service with no playlist or an empty one receives ours
            // without auto start. A service holding the same playlist keeps its instance, which
            // this screen and its adapter adopt, so the service's current index and state show. If
            // another playlist is playing, it is left untouched.
            if (Audio414496.this.playlist != null && audioService != null) {
                playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio414496.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (Audio414496.this.playlist.isSamePlaylist(playlist)) {
                    Audio414496.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An autoplay request from the intent wins over refreshPending, and both are
                // cleared, so each request starts playback only once.
                if (autoPlayTrack >= 0) {
                    Audio414496.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Audio414496.this.playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read before
            // looking at the playlist or service.
            Audio414496.this.updateShuffleIcon(Audio414496.this.getShuffleMode());
            Audio414496.this.updateRepeatIcon(Audio414496.this.getRepeatMode());
            return;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            return;
        }
    };
    /**
     * Cache service connection, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The service is pointed at "audio_cache.dat" before this screen's
            // "Audio414496_cache.dat" is merged into it. CacheSyncTask starts only after that, and
            // it needs the bound service because it changes nothing while audioCacheService is
            // null.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio414496_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field is set before execute; onStop cancels and drops the task.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio414496.this; cacheSyncTask.execute();
            return;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheBinding = null;
            return;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view, a
     * posted scrollTo in onPrepareDialog reapplies it, and it is reset to 0 for every newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * These texts are the only content of dialog 2. fillStreamTrackInfo, the tags listener in
     * onPrepareDialog and its asset fallback fill them, and they survive recreation through the
     * saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context menu choice until the
     * fetch delivers or is cancelled, and onCreate treats a restored one as a fetch in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch behind dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared in isNewStreamUrl: a stream whose address equals it gets empty
     * status info instead of a new fetch. Volatile makes a write from any thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded into a playlist. It selects loading over
     * building in onCreate, saving in onStop and reloading in onRestart, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the playlist and service meet. onServiceConnected starts it
     * at once, while updatePlaylistView does so only when the service is stopped or paused on
     * another playlist; both clear the flag.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, non-null only while onCreateOptionsMenu keeps it. Its action view is
     * swapped for the refresh_progress layout while a refresh runs.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It becomes true only for expandable
     * playlists and is kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing; its OK and cancel handlers clear it. When it is
     * restored as true, onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Run repeatedly while playback is paused, switching the current time between visible and
     * invisible. stopTimeBlink makes it visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each run picks visibility from the flag before flipping it. With the flag false the time
        // hides and the flag becomes true, so the next run shows it again. Nothing happens until
        // currentTimeView has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }

            return;
        }
    });
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so pausing or stopping ends the loop; updatePlayerControls starts it. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio414496.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio414496.this.setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }

                }
            }

            return;
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends a space and the
     * uri for remote items; with no title the uri alone is used, without the remote check.
     * Example: title "Song", artist "A", no album, year "1999", remote uri "u" gives "Song (A,
     * 1999) u" before wrapping. A null item, or one with no title and no uri, gives "".
     */
    private String buildShareText(AudioItem item) {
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
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays "Song". The branches join the present parts with ", " and never begin with
                // a separator.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so the remote case always puts a space before
                // the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int requestType, int track) {
        // The pair is stored before any prompt because the answer comes back through dialog
        // callbacks, onRequestPermissionsResult or onActivityResult, and each of them reads it
        // from these fields.
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = track;
        // Storage write permission must be granted before SetRingtoneService is started. When the
        // platform asks for a rationale, a dialog explains first, and only its OK button sends the
        // real request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons (see showPermissionDialog), so the
                        // button is told apart by which; any choice other than OK drops the
                        // pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio414496.this.pendingRequestCode = -1;
                                    Audio414496.this.pendingTrackIndex = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio414496.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio414496.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Audio414496.this.pendingRequestCode = -1;
                                    Audio414496.this.pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio414496.this.pendingRequestCode = -1;
                        Audio414496.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly. The pair stays set for
            // onRequestPermissionsResult, which clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // With permission already granted, the request type is mapped to the RingtoneManager type
        // and the pair is cleared at once, since no callback will follow.
        switch (requestType) {
            case 1:
                setSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.action.LOAD", null, this,
                Audio414496_PlaylistManager.class);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414496_playlist.json");
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With stream status, the title becomes the item title, two line separators and the current
     * song, e.g. "Radio", a blank line, then "Tune". Without a song title, or without status, only
     * the item title remains. Status is checked against null and, by reference, against
     * ShoutcastInfo.empty().
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline (status != 0), current and unique listeners,
            // peak, maximum and bitrate. Each comes from its string resource and is separated by
            // the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Tag fields are emptied so values from a track shown earlier do not appear under a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when the stream status fetch delivers, so the dialog work is posted to the handler's
     * thread. The task and pending item are dropped first, so a recreation meanwhile does not
     * start another fetch.
     */
    void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog 3 is removed, the fields are filled, the
                    // scroll is reset and the flag is set. Only then is dialog 2 shown, so
                    // onPrepareDialog reads the new fields.
                    Audio414496.this.removeDialog(3);
                    Audio414496.this.fillStreamTrackInfo(item, metadata);
                    Audio414496.this.trackInfoScrollY = 0;
                    Audio414496.this.showingTrackInfo = true;
                    Audio414496.this.showDialog(2);
                    Audio414496.this.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the secondary colour. Without the button
     * nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Updates and reshuffles the screen's playlist, then the service's playlist, then the icon and
     * the "PLAYLIST_MODE" preference. The service's list is reshuffled only if its order differs
     * from ours, so a single instance shared by both is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the next getShuffleMode call sees the new value,
        // including calls from the receivers and onPrepareOptionsMenu.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the toolbar button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the secondary colour. ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, and both end up tinted with the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Works like setPlaylistMode but for repeat: the service first, then the screen's playlist,
     * the icon and the "REPEAT_MODE" preference. No reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button id. The cancel
     * listener covers dismissal by the back key or an outside touch, which no button reports.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The pause button replaces the play button only while this screen's own playlist plays;
     * playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingOwnPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Both buttons are looked up on first use and cached in fields; onStop does not drop them,
        // unlike titleView and seekBar.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise the file at
     * the service's path for that name must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null address that differs from lastBadHtml, which includes every non-null
     * address while lastBadHtml is null.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Writing system settings needs a special access screen. OK opens it for this package with
     * request code 50, and onActivityResult resumes with the pair kept here.
     */
    private void requestWriteSettings(int requestType, int track) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio414496.this.pendingRequestCode = -1;
                            Audio414496.this.pendingTrackIndex = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.obmeren.lsdthunderclouds"));
                            Audio414496.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio414496.this.pendingRequestCode = -1;
                            Audio414496.this.pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio414496.this.pendingRequestCode = -1;
                Audio414496.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it plays. A
     * service without a playlist simply receives it. A service whose playlist equals it in content
     * passes on only its playback state. A service playing another playlist is left alone.
     * Otherwise the current index is carried over: for example, a service index of -1 with the
     * playing item at position 3 of the new list gives 3.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.contentEquals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept while it still points at the item the
                    // service reports. Only otherwise is the item searched for, first as an item
                    // and then by its uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the new playlist's rows show play or pause correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 here as in every other place that calls setPlaylist on the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and afterwards only its text changes, so a
            // new message replaces one still on screen.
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
     * -1 means take the control colour of the toolbar theme; if that attribute is missing, the
     * previous primary colour stays. The secondary colour starts equal to the primary and becomes
     * the theme's inactive variant of it when the theme resolves.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryIconColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, themeRes));
            }
        } else {
            this.primaryIconColor = color;
        }
        secondaryIconColor = this.primaryIconColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), this.primaryIconColor);
        }
        // The playback buttons, track title and both times get the primary colour. Shuffle and
        // repeat get the secondary one until updateShuffleIcon or updateRepeatIcon tint them by
        // mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryIconColor);
        }
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSound(int track, int ringtoneType) {
        // Checks run in a fixed order: storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a
        // playlist present, a valid index, not a live stream, and telephony for ringtones. Each
        // failure shows one long toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                // An invalid index yields a null item here rather than an exception, which leads
                // to the could-not-get-item toast below.
                if (item != null) {
                    // A live stream cannot become a sound file. The literal 1 passed as duration
                    // equals Toast.LENGTH_LONG.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    // hasTelephony also returns true when no TelephonyManager is found, so only
                    // devices reporting PHONE_TYPE_NONE are refused, and only for ringtones.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work runs in SetRingtoneService, which gets the item, the
                    // playlist folder and the RingtoneManager type; its result comes back as a
                    // RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                1).show();
    }

    /**
     * Looks the view up on first use and drops the text when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is stored on the playlist first, so the list marks the choice even with no service
     * connected. Playback starts only when the adapter has an item at the index and the service is
     * connected; the playlist is then handed over without auto start, and the play action carries
     * the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            // If the connection was lost, the play intent is also used to bind again and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for error toasts. Any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and setSound passes only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * The text is stored even without a view, so onSaveInstanceState and updatePlayerControls can
     * compare against it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager and saves
     * it afterwards. The built playlist is handed over through
     * Audio414496_PlaylistManager.setCurrentPlaylist before the service starts, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio414496_PlaylistManager.class);
        // The builder carries only identity and modes: path, automatic add mode, the stored
        // shuffle and repeat modes, and this class name as owner. The track data goes in below as
        // resource ids.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio414496/playlist_849961_686881_414496";
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio414496_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio414496_track_files);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio414496_track_titles);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio414496_track_descriptions);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio414496_track_types);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414496_playlist.json");
        // The manager saves the result itself. Unlike the LOADED branch, the PLAYLIST_EXPANDED
        // branch of PlaylistManagerReceiver has no savePlaylist call.
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshProgress();
    }

    /**
     * Does nothing without a recycler view. The first call creates the adapter with this screen's
     * row layout; later calls only swap its playlist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio414496));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences opens this activity's own preferences file. "listIndex" is written by
        // saveListState and defaults to the top row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto start needs both the playlist and the service. It plays only when the service is
        // stopped or paused on another playlist, so a paused track of this playlist is not
        // restarted; the request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * A fixed file name, not derived from this class, holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.obmeren.lsdthunderclouds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name is parsed with valueOf and defaults to OFF when the key is absent. The
     * fallback to the playlist, then the service, then OFF applies only when no preferences object
     * is returned. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Follows the same pattern as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index. It is called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both are present and the service holds this screen's playlist. Most
     * service-driven UI updates are skipped otherwise.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no special settings access, so writing settings is
     * taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item exists, its progress starts now. Otherwise startProgressWhenReady remembers
     * the request, and onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // startProgressWhenReady is true only while progress is waiting for the menu item.
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the waiting flag, so a later onCreateOptionsMenu does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player area from the service. With this playlist in the service, the bar is
     * enabled; once prepared it takes the duration as maximum, shows position and times, and
     * restarts the once-a-second updater while playing. Otherwise everything resets to zero, the
     * title shows the no-track text and the blink stops.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the no-track text, so a message set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks only while this playlist
                // is in the service, but the time label follows the drag either way; changes made
                // in code arrive with fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio414496.this.audioService != null) {
                            if (Audio414496.this.isPlayingOwnPlaylist()) {
                                Audio414496.this.audioService.seekTo(progress);
                            }
                            Audio414496.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            // The list is redrawn so its rows reflect that nothing from this playlist is playing.
            // recyclerView must already exist here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses the same handover as expandPlaylist: the static holder gets the playlist before the
     * manager service starts. The result arrives as PLAYLIST_SAVED, which PlaylistManagerReceiver
     * takes no action on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.action.SAVE", null, this,
                Audio414496_PlaylistManager.class);
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", "Audio414496_playlist.json");
        Audio414496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is forced visible because the blink may stop while the time is hidden. Nothing
     * happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The track info entry needs a non-null item and the
     * ringtone entry also needs telephony; an invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen class names come from the activity_000_classes array resource.
     */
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
        // Checked through the shared static sParentChecker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 belongs to the write-settings screen opened by requestWriteSettings.
        // With access granted, the pending request runs again through setSoundWithPermission,
        // which may still ask for storage permission; without access the pair is dropped. super
        // runs for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 without a playlist; PLAYER_TYPE 0 matches the value onStart binds with.
                    // With no service connected, play, pause and stop clicks do nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Prev and next control the service only while this playlist is in it.
                    // Otherwise they move the screen's own current index and redraw the list, and
                    // without a playlist they show an error.
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The button toggles between the two modes and shows a toast for each.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id selects the action; an item id of -1 goes
     * to the superclass. Groups 1 to 4 come from onCreateTrackContextMenu, 6 opens track info, and 11 to
     * 19 are cache and playback actions. Unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                outer: switch (groupId) {
                    // Groups 1 to 3 check settings-write access first and storage permission
                    // second. A disabled entry breaks out of the switch and the method still
                    // returns true.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildShareText(selected);
                                    // An empty share text falls back to the listening_to text with
                                    // the app name. A null item or playlist shows an error toast
                                    // and starts no share.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppColors.getAppName(this, themeColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            // Cases that end the inner switch with break record the analytics
                            // names and return true; break outer skips that and also ends in
                            // returning true.
                            Intent cacheIntent;
                            Intent controlIntent;
                            switch (groupId) {
                                // Download then play: a PLAY PendingIntent for AudioService
                                // carries the index, the playlist id, the manager's action prefix,
                                // an optional title and a second PendingIntent that reloads the
                                // playlist file, so playback can start after the download without
                                // this screen. Live streams and items that are not cacheable are
                                // skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable()
                                                && !selected.type.isLiveStream()) {
                                            // Each PendingIntent gets a fresh request code from
                                            // IdGenerator, because the platform treats
                                            // PendingIntents whose intents differ only in extras
                                            // as the same.
                                            int requestCode = IdGenerator.next();
                                            Playlist playlist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent(
                                                    "com.obmeren.lsdthunderclouds.audio.action.PLAY", null, this,
                                                    AudioService.class);
                                            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_ID",
                                                        playlist.id);
                                            }
                                            playIntent.putExtra(
                                                    "com.obmeren.lsdthunderclouds.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio414496_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio414496_PlaylistManager.createLoadIntent(this,
                                                    "Audio414496_playlist.json");
                                            playIntent.putExtra(
                                                    "com.obmeren.lsdthunderclouds.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                            // A bound cache service queues the download directly.
                                            // Otherwise a DOWNLOAD intent with AUTOPLAY true
                                            // starts the cache service and hands it the play
                                            // PendingIntent.
                                            if (playPendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.enqueueDownload(selected.uri, false, true,
                                                            playPendingIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent(
                                                        "com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra(
                                                        "com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                    .show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Download only: same checks as group 11, with AUTOPLAY false when
                                // the service is unbound.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable()
                                                && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.requestDownload(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent(
                                                    "com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI",
                                                    selected.uri);
                                            cacheIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Cancelling needs the bound cache service; unlike download and
                                // delete, there is no intent fallback.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Groups 14 and 15 both play the row.
                                case 14:
                                case 15:
                                    playTrackAt(itemId);
                                    break;
                                // Pause and stop act only on the row the service is playing from
                                // this playlist; other rows fall through without effect.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        controlIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break outer;
                                // Rewind: the row the service is playing is sought to 0 and its
                                // stored cache progress zeroed. Any other row only has its cache
                                // progress zeroed, which needs the bound cache service. The list
                                // is redrawn when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoStart(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Deletes the cached file through the bound service or, when it is
                                // unbound, through a DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent(
                                                    "com.obmeren.lsdthunderclouds.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI",
                                                    selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onStart, which runs after this, needs the manager to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414496_activity_title);
        // The player controls are inflated into the stub, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead
            // of taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired once here; updatePlayPauseButtons later switches which of play and
        // pause is visible.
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
        // The recycler view is used without null checks elsewhere, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset; the default is then taken from AppColors and later used in the fallback
        // share text.
        if (themeColor == -1) {
            themeColor = AppColors.getDefaultAccentColor(this);
        }
        boolean trackInfoPending;
        // Restores the track info texts, the status line and the menu flags. A restored fetch item
        // also counts as pending track info for the load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // A recreated screen gets the same intent again; its track was asked for once already.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not loading, an expandable playlist is loaded from its file with
        // DateUtils.DAY_IN_MILLIS as the usual max age. A non-expandable one is built straight
        // from the resource arrays and shown at once.
        if (!Audio414496_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414496_track_types,
                    R.array.Audio414496_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead while a track info dialog is
                // showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio414496/playlist_849961_686881_414496";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio414496_track_files,
                        R.array.Audio414496_track_titles,
                        R.array.Audio414496_track_descriptions,
                        R.array.Audio414496_track_types);
                resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414496_track_types, R.array.Audio414496_track_files);
            }
            if (Audio414496_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the display rotation is stored in rotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 derives the icon colour from the toolbar theme; onToolbarSwatchReady may apply
        // another later.
        applyIconColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 the indeterminate progress while it is
        // fetched. Both are managed dialogs, so onPrepareDialog runs each time one is shown.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio414496.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio414496.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress stops the fetch and removes the dialog, so the next
                    // showDialog(3) builds a fresh one. With no task running, the dialog just
                    // closes.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio414496.this.trackInfoTask != null) {
                                Audio414496.this.trackInfoTask.cancel(true);
                                Audio414496.this.trackInfoTask = null;
                                Audio414496.this.pendingTrackInfoItem = null;
                                Audio414496.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // The refresh item stays only when needRefreshAction is set; progress requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference cleared before the superclass tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The list position is saved before expanding, so updatePlaylistView can
                    // scroll back to it when the new playlist arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // Repeat choices need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text when the service is prepared, plus the uri of
            // a remote current item. Otherwise it uses the screen's current item, and when both
            // yield nothing, the app name.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppColors.getAppName(this, themeColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass. This includes the two shuffle items, which
        // are applied first.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Each section's
        // heading, divider and text are hidden when its text is null or empty.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new texts are laid out; only a
                        // visible description reaches it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio414496.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the stored item. A live stream with a new address
            // fetches its status through ShoutcastInfoTask; one matching lastBadHtml shows empty
            // status at once.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        PlaylistCallbacks.LoadListener statusListener = new PlaylistCallbacks.LoadListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo metadata) {
                                Audio414496.this.showStreamTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(statusListener);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // When results arrive, the listener clears the task and pending item, closes
                // dialog 3 and fills the texts from the tags, keeping the item title when the tag
                // title is empty, then shows dialog 2.
                TrackInfoListener tagsListener = new TrackInfoListener() {
                    @Override
                    public void onInfoLoaded(TrackMetadata metadata) {
                        String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
                        Audio414496.this.trackInfoTask = null;
                        Audio414496.this.pendingTrackInfoItem = null;
                        Audio414496.this.removeDialog(3);
                        Audio414496.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio414496.this.trackInfoAlbum = album;
                        Audio414496.this.trackInfoArtist = artist;
                        Audio414496.this.trackInfoYear = year;
                        Audio414496.this.trackInfoShoutcast = "";
                        Audio414496.this.trackInfoDescription = item.description;
                        Audio414496.this.trackInfoScrollY = 0;
                        Audio414496.this.showingTrackInfo = true;
                        Audio414496.this.showDialog(2);
                    }
                };
                // Asset items are read through a file descriptor of the packaged asset; any other
                // item is fetched from its uri by MetadataFetchTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // An asset path is folder + "/" + uri, or the uri alone when the folder is
                        // null or empty; folder "music" with uri "a.mp3" gives "music/a.mp3". A
                        // screen recreated while its playlist loads has none yet.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio414496.this.removeDialog(3);
                                    Audio414496.this.trackInfoTitle = item.title;
                                    Audio414496.this.trackInfoAlbum = "";
                                    Audio414496.this.trackInfoArtist = "";
                                    Audio414496.this.trackInfoYear = "";
                                    Audio414496.this.trackInfoShoutcast = "";
                                    Audio414496.this.trackInfoDescription = item.description;
                                    Audio414496.this.trackInfoScrollY = 0;
                                    Audio414496.this.showingTrackInfo = true;
                                    Audio414496.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask urlTask = new MetadataFetchTask(tagsListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, and the progress dialog is removed, again
            // after the current preparation ends.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio414496.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the checked sub-menu entries follow the stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the request type passed by setSoundWithPermission. setSound runs only when
     * the first grant result is granted, and the pending pair is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to the screen re-runs an expansion that finished while away, or reloads a saved
     * playlist with the same 24-hour value as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists need no reload, and status values other than EXPANDED and SAVED
        // leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio414496_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, so onCreate can treat the fetch as
        // still pending.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no key
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the player. serviceBinding keeps onStart and
     * playTrackAt from binding twice before the connection arrives. Each receiver is registered
     * with the local broadcast manager once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Here START serves only as the bind intent and carries no track.
            Intent intent = new Intent("com.obmeren.lsdthunderclouds.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.lsdthunderclouds.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This usually runs before the connection arrives, showing the idle state until
        // onServiceConnected refreshes it.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is saving, cancels the cache sync, and unbinds and
     * unregisters what onStart set up. It also drops the cached title view and seek bar so the
     * next start finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A paused track's time blinks again once the service connects after the next onStart.
        stopTimeBlink();
        if (playlistExpandable && !Audio414496_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks them up again; updatePlayerControls also looks up the
        // seek bar again on every call.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means there is no background colour. The icon colour is passed on unchanged, and in
        // applyIconColor -1 again means theme-derived.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout must provide the ids used in this class, including recycler, music_controls
        // and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean pushToService = true;
            // pushToService is decided from the playlist shown before this one: the new playlist
            // goes to the service only when the service is connected and holds either no playlist
            // or that same one.
            if (loaded) {
                if (Audio414496.this.audioService == null
                        || Audio414496.this.audioService.getPlaylist() != null
                        && !Audio414496.this.audioService.getPlaylist().isSamePlaylist(Audio414496.this.playlist)) {
                    pushToService = false;
                }
                // The stored modes override those in the loaded file. The service is then synced,
                // the list and icons refreshed, and the playlist saved back.
                Playlist.RepeatMode repeatMode = Audio414496.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio414496.this.getShuffleMode();
                Playlist playlist = Audio414496_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio414496.this.playlist = playlist;
                    Audio414496.this.playlist.repeatMode = repeatMode;
                    Audio414496.this.playlist.shuffleMode = mode;
                    Audio414496.this.syncServicePlaylist(Audio414496.this.playlist);
                    Audio414496.this.updatePlaylistView();
                    Audio414496.this.updateModeIcons();
                    Audio414496.this.savePlaylist();
                    if (pushToService) {
                        Audio414496.this.audioService.setPlaylist(Audio414496.this.playlist);
                        Audio414496.this.audioService.startIndex = 0;
                    }
                    Audio414496.this.updatePlayerControls();
                    // A paused track of this playlist restarts the time blink.
                    if (Audio414496.this.audioService != null && Audio414496.this.isPlayingOwnPlaylist()
                            && Audio414496.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio414496.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resources.
            if ("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio414496.this.expandPlaylist();
                return;
            }
            // Handled like a load but without savePlaylist (expandPlaylist asks the manager to
            // save after expanding). The refresh progress ends whether or not a playlist was
            // delivered.
            if ("com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio414496.this.audioService == null
                        || Audio414496.this.audioService.getPlaylist() != null
                        && !Audio414496.this.audioService.getPlaylist().isSamePlaylist(Audio414496.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio414496.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio414496.this.getShuffleMode();
                Playlist playlist = Audio414496_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio414496.this.playlist = playlist;
                    Audio414496.this.playlist.repeatMode = repeatMode;
                    Audio414496.this.playlist.shuffleMode = mode;
                    Audio414496.this.syncServicePlaylist(Audio414496.this.playlist);
                    Audio414496.this.updatePlaylistView();
                    Audio414496.this.updateModeIcons();
                    if (pushToService) {
                        Audio414496.this.audioService.setPlaylist(Audio414496.this.playlist);
                        Audio414496.this.audioService.startIndex = 0;
                    }
                }
                Audio414496.this.stopRefreshProgress();
                return;
            }
            if (!"com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING stops the
                // refresh progress here. valueOf throws for a name that is not a constant.
                String statusName = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio414496.this.stopRefreshProgress();
                            return;
                        default:
                            return;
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
            // Broadcasts are ignored while the service plays another playlist or is not connected.
            if (!Audio414496.this.isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.STATE");
                intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Stopped resets progress and clears a real title. Playing rebuilds the
                    // controls, which restarts the updater. Paused shows the play button and
                    // blinks the time.
                    case Preparing:
                        if (Audio414496.this.audioService != null) {
                            Audio414496.this.setStatusText(Audio414496.this.audioService.getNowPlayingText());
                        }
                        Audio414496.this.updatePlayPauseButtons(true);
                        Audio414496.this.stopTimeBlink();
                        if (Audio414496.this.seekBar != null) {
                            Audio414496.this.seekBar.setProgress(0);
                        }
                        Audio414496.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio414496.this.resetProgress();
                        Audio414496.this.updatePlayPauseButtons(false);
                        Audio414496.this.stopTimeBlink();
                        if (Audio414496.this.statusText != null
                                && !Audio414496.this.statusText.equals(Audio414496.this.getString(R.string.no_track))) {
                            Audio414496.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio414496.this.updatePlayerControls();
                            Audio414496.this.updatePlayPauseButtons(true);
                            Audio414496.this.stopTimeBlink();
                            break;
                        }
                    case Paused:
                        Audio414496.this.updatePlayPauseButtons(false);
                        Audio414496.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows follow the new state.
                RecyclerView.Adapter adapter = Audio414496.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The service's seek position moves both bar and label; without a seek bar it is
            // ignored.
            if ("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio414496.this.seekBar != null) {
                    int position = intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.SEEK_POSITION", 0);
                    Audio414496.this.seekBar.setProgress(position);
                    Audio414496.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                return;
            }
            // An empty or missing text becomes the no-track text. A text arriving while stopped,
            // while a real title is shown, is blanked, as the Stopped state handling does.
            if ("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio414496.this.audioService != null
                            && Audio414496.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio414496.this.statusText != null
                            && !Audio414496.this.statusText.equals(Audio414496.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio414496.this.getString(R.string.no_track);
                }
                Audio414496.this.setStatusText(nowPlayingText);
                return;
            }
            // Error broadcasts show their message as the title.
            if (!"com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obmeren.lsdthunderclouds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio414496.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio414496 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. For each item the
         * cache knows, a finished entry whose file is missing, or whose storage is unavailable, is
         * unmarked. An unfinished DOWNLOADED entry becomes finished if its file exists and is
         * reset to NONE otherwise. Both loops check isCancelled, so onStop ends them early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // With the player connected, the current item is compared only when the
                    // service holds this playlist; otherwise the comparison is against
                    // AudioItem.empty().
                    boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.finished) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFinished(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry is requested again when online and the item is
                                // cacheable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the current item of this playlist becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!ownPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (ownPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run, so playing states stay as they
                    // are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.finished) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFinished(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws the list only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
