/*
 * Runs an audio playlist screen. It builds the playlist from resources or loads a saved copy,
 * binds a playback service and a cache service, and keeps the seek bar, time labels, title and
 * play/pause buttons in step with playback. onStart binds both services and registers three local
 * broadcast receivers, and onStop cancels the cache sync task, unbinds and unregisters them, so
 * each visible period starts with new connections. Button taps, list taps and menu picks become
 * service intents or direct calls on the bound service, and service broadcasts flow back into the
 * views. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's playlist.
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

public class Audio414477 extends AndromoActivity
  implements View.OnClickListener,
  AudioListAdapter.ItemClickListener,
  AudioListAdapter.OnTrackMenuListener {
  /**
   * Set from the binder when the playback service connects and cleared in onDestroy; it is null
   * until the first connection, so callers check it before use.
   */
  private AudioService audioService;
  /**
   * The three receiver fields are non-null only while registered: onStart creates and registers
   * each one only when its field is null, and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Null while the cache service is unbound; the context-menu cache actions then fall back to
   * starting AudioCacheService with DOWNLOAD or DELETE intents.
   */
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private TrackCacheSyncTask cacheTask;
  /**
   * Last text given to setTrackTitle; it is saved across recreation and compared with the no_track
   * string to decide whether a new now-playing text may replace it.
   */
  private String statusText;
  /**
   * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * position from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info text, restored after the dialog is laid out and reset to 0
   * whenever new info arrives.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the dialog contents between the lookup finishing and dialog 2 being
   * prepared, and are saved so a recreated screen can show the same dialog again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set before progress dialog 3 opens and cleared when the
   * lookup ends, fails or is cancelled. It is saved in instance state, and a restored non-null
   * value makes onCreate load the playlist with a zero age limit.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so the progress dialog's cancel action and onDestroy can cancel
   * it.
   */
  TrackInfoTask pendingTask;
  /**
   * Holds the error text from the last failed live-stream lookup; a stream uri equal to this value
   * skips the network lookup and shows empty info instead. Marked volatile, and it is saved in
   * instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from Playlist.isExpandable resources and is therefore loaded,
   * saved and expanded through the playlist manager instead of built in place.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are ready; both
   * onServiceConnected and refreshPlaylistAdapter clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, non-null only while the options menu keeps it; showRefreshProgress and
   * hideRefreshProgress swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
   * shows it once the item is inflated; it is also kept in saved state.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should show; cleared by its OK button or by cancel, and used
   * by onPrepareDialog and onSaveInstanceState.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi boundSession;
  /**
   * -1 means not resolved yet; onCreate fills it once from AppColors and it is later passed when
   * building the app name for share text.
   */
  int defaultAccentColor = -1;
  /**
   * The pendingRequestCode and pendingTrackIndex pair remembers which ringtone kind (1 ringtone, 2
   * notification, 3 alarm) and which track to apply while a permission is requested; -1 in either
   * means nothing is pending, and every path resets both after finishing or giving up.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private int toolbarSwatchColor;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused by showToast, so a new message replaces the text of the one already on
   * screen.
   */
  private Toast toast = null;
  /**
   * Both colors are recomputed by applyToolbarColors, first from onCreate; primaryColor tints the
   * controls and active indicators, indicatorColor the inactive shuffle and repeat states.
   */
  private int primaryColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBinding is set before bindService and serviceBound once the connection arrives; onStart
   * binds only when both are false, so a bind in flight is not repeated, and onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set on cache service connect and cleared on disconnect.
   */
  private boolean cacheServiceBound = false;
  /**
   * The four menu flags decide which context-menu entries onCreateTrackContextMenu adds and
   * whether onContextItemSelected acts on them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true the share item is forced into the toolbar; when false it is removed from the menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Flipped on every blink tick; the current value picks the visibility before the flip.
   */
  private boolean timeVisibleToggle = false;
  /**
   * Created with the activity, so runnables posted from task callbacks run on the activity's UI
   * thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index named by the launching intent, -1 for none; played by whichever of
   * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service, then
   * reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * The view fields are looked up lazily; seekBar and titleView are set back to null in onStop
   * (and titleView in playTrack) so the next use finds the current view again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Connection for the playback service; it reconciles the service's playlist with this screen's
   * and runs any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; the result is checked for null below, so
      // the playlist and autoplay steps are skipped when the reference is empty.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Controls are refreshed from service state before playlist reconciliation so the seek bar
      // and buttons match whatever is already playing.
      refreshPlaybackUi();
      if (audioService != null) {
        // A paused track of this playlist gets its blinking time back, since onStop turned the
        // blink off.
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState playbackState = audioService.getState();
          if (playbackState == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      // An empty service playlist is replaced by this one without autostart. When the service
      // already holds the same playlist, this screen adopts the service's instance so the current
      // index and state come from it, and the adapter is pointed at it. A different playlist in
      // the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // An explicit track from the launching intent wins over the general autoplay flag; both
        // are cleared so the track starts only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Indicators are drawn from the stored modes after the service is known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    // Only the bound flag is cleared; serviceBinding keeps its value, so onStop still unbinds the
    // connection.
    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }    
  };
  /**
   * Connection for the cache service; on connect it prepares the cache files and starts a sync of
   * cache state against the playlist.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The service is switched to the shared cache file before this screen's own cache file is
      // merged, and only then does the sync task read cache entries for the playlist.
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio414477_cache.dat");
      // owner is set before execute because doInBackground reads the playlist and both services
      // through it.
      cacheTask = new TrackCacheSyncTask(); cacheTask.owner = Audio414477.this; cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      boundSession = null;
    }

  };
  // Blinks the elapsed time while playback is paused.
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    // Toggles the elapsed-time label between visible and invisible on each tick while the
    // controller runs.
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisibleToggle? View.VISIBLE : View.INVISIBLE);
        timeVisibleToggle = !timeVisibleToggle;
      }
    }
  });
  
  /**
   * Progress loop: each run copies the service position into the seek bar and time label and
   * reposts itself after 1000 ms only while the service reports playing, so a pause or stop ends
   * the loop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

	/*=========================================
		Overridable Properties
	=========================================*/
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414477_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * Returns "audio_event" built from the lowercased type name.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/*=========================================
		Parent Activity Info
	=========================================*/
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are named by the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through a static ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean enabled = true;
	
	/*=========================================
		Overrides
	=========================================*/

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    // the permission is now granted and a ringtone request is pending, the same request continues;
    // otherwise the pending pair is cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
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
	
	/**
	 * Maps the control-bar buttons and indicators to service intents or local playlist changes.
	 */
	@Override public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the current playlist to the service and starts at the playlist's current
          // index, or 0 without a playlist, with player type 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) trackIndex = playlist.getCurrentIndex();
          intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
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
        // When the service is playing this playlist it moves to the previous track; otherwise only
        // the local playlist cursor moves and the list redraws, and nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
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
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Same split as previous: the service advances when it plays this playlist, otherwise the
        // local cursor advances with a MANUAL trigger.
        if (isPlayingCurrentPlaylist()) {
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
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a tap returns it to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap steps the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF :
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
          case ONE_TRACK :
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
          case ALL_TRACKS :
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position and the group id the action, as set up in
    // onCreateTrackContextMenu; an id of -1 is not a track entry and goes to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 stores the track and opens progress dialog 3; onPrepareDialog for that dialog starts
    // the actual lookup.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          pendingTrackItem = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        // Groups 1 to 3 differ only in the ringtone kind. With write-settings access the flow goes
        // straight on; without it the user is asked first and the kind and position are kept for
        // onActivityResult.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      case 4:
        // Share builds the track text; when it comes back empty the "listening to" message with
        // the app name is sent instead. A missing playlist or item only shows an error toast.
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              String result = buildTrackText(trackItem);
              String shareMessage = result.length() == 0
                ? getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor)) : result;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 11:
        // Group 11 downloads and then plays a cacheable, non-live track; other tracks are ignored.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator.next(), so the play
            // intent and the load intent here, and those from earlier downloads, are not merged by
            // the system as matching PendingIntents.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;
            // The play intent carries the track index, player type 0, the playlist id, the
            // manager's action prefix, the title when present, and a pending intent that loads the
            // saved playlist file.
            Intent playIntent = new Intent("com.obmeren.lsdthunderclouds.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_MANAGER_PREFIX",
              Audio414477_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TITLE", title);
            }
            Intent loadIntent = Audio414477_PlaylistManager.createLoadIntent(this, "Audio414477_playlist.json");
            playIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // Without a pending play intent the download is not queued and only an error toast is
            // shown.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // The download goes to the bound cache service directly, or, when unbound, through a
            // DOWNLOAD intent with AUTOPLAY set and the play pending intent attached.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        // Group 12 downloads a cacheable, non-live track without autoplay, again through the bound
        // service or a DOWNLOAD intent.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(trackItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      case 13:
        // Group 13 cancels a download only while the cache service is bound; otherwise nothing
        // happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        return true;
      // Groups 14 and 15 both play the selected track.
      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause acts only when the service holds this playlist and the position is its current
        // track.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17:
        // Stop follows the same rule as pause: same playlist and current track only.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case 18:
        // Restart rewinds the service to 0 and clears stored progress when the position is the
        // service's current track of this playlist; for any other track only the stored progress
        // is cleared, which needs the cache service. The list redraws only when one of these
        // happened.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        // Group 19 deletes the cached file through the bound cache service, or through a DELETE
        // intent when unbound.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(trackItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and the list, restores saved state, then either builds the playlist or
		// asks the playlist manager for it.
		super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio414477_activity_title);
    // The control bar comes from a ViewStub; when inflating yields no view, the stub itself is
    // hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id given in their
      // own layout.
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
    // later; the other buttons only need their click listener.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultAccentColor == -1) {
      defaultAccentColor = AppColors.getDefaultAccentColor(this);
    }
		boolean trackInfoPending = false;
		// Restores the track-info fields, status text and refresh flags; a restored status text is
		// shown in the title at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A stored pending item means a lookup was under way when the screen was destroyed.
			if (pendingTrackItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");		
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
        setTrackTitle(statusText);
      }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The launching intent can name a track to play as soon as both the playlist and the
			// service are ready; a recreated screen gets the same intent again and skips it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending always starts false on create.
		autoPlayPending = false;
    // When the manager is not already loading, an expandable playlist is loaded from its saved
    // file and a plain one is built from resource arrays and shown at once. When it is loading,
    // only the flags are set and the refresh spinner shown, and the result arrives through the
    // manager receiver.
    if (!Audio414477_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
        this,
				R.array.Audio414477_track_types,
        R.array.Audio414477_track_files
			);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day; a maxAge of 0 is passed instead while a
        // track-info dialog is showing or being fetched.
        long maxAge = 86400000;
        if (showingTrackInfo || trackInfoPending) maxAge = 0;
        loadPlaylist(maxAge);
      } else {
        // The expander combines the file, title, description and type arrays under the playlist
        // path, using the stored shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio414477/playlist_849961_686881_414477";
        expander = expander.withResources(
          this,
          R.array.Audio414477_track_files,
          R.array.Audio414477_track_titles,
          R.array.Audio414477_track_descriptions,
          R.array.Audio414477_track_types
        );
        expander.addMode = Playlist.AddMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio414477.this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      } 
    } else {
      // On a fresh start the expandable flag is computed here; on recreation the restored value is
      // kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio414477_track_types,
          R.array.Audio414477_track_files
        );
        if (playlistExpandable) {
          needRefreshAction = true;
        }
      }
      if (Audio414477_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, bannerLayout);
    // The current rotation is recorded once the display is available.
    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);	
    Display display = window.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take colors from the toolbar theme until a swatch arrives.
    applyToolbarColors(-1);
	}
	
	@Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a lookup.
    switch (id) {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(trackInfoView);
		    // Both OK and cancel clear showingTrackInfo, so a later instance-state save records
		    // the dialog as closed.
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      }
      case 3:
      {
				ProgressDialog infoDialog = new ProgressDialog(this);
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup, clears the pending item and
        // removes dialog 3, so the next showDialog(3) builds a new one; with no task running,
        // cancel does nothing extra.
        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return infoDialog;
      }
    }
    return super.onCreateDialog(id);
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
		} else {
      menu.removeItem(R.id.share);
		}
    // The refresh item is kept only when needRefreshAction is set; if a spinner was requested
    // before the menu existed, it is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		// Loads the banner again into the same layout used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerLayout);
	}
	
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
      // The shuffle radio items change the mode silently and still pass the item to the
      // superclass.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
			// The repeat radio items act only when a playlist exists; without one the item goes to
			// the superclass.
			case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else handled = false;
        break;
      }
			case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else handled = false;
        break;
      }
			case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else handled = false;
        break;
      }
			// With a prepared service, the share text is the service's now-playing text (unless it
			// is the no_track string) followed by the uri for remote items. Otherwise it comes
			// from the local playlist's current item through buildTrackText.
			case R.id.share: {
				String trackName = "";
        String result = "";
        if (audioService != null && audioService.isPrepared()) {
          trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0) {
            if (!trackName.equals(getString(R.string.no_track))) {
              result = getString(R.string.listening_to, trackName);
            }
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null) {
            if (trackItem.isRemote()) {
              if (result.length() > 0) result += " ";
              result += trackItem.uri;
            }
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem trackItem = playlist.getCurrentItem();
              result = buildTrackText(trackItem);
            }
          }
        }
        // An empty text falls back to a "listening to" message built from the app name.
        if (result.length() == 0) {
          trackName = AppColors.getAppName(this, defaultAccentColor);
          result = getString(R.string.listening_to, trackName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, result);
        startActivity(shareIntent);
        break;
      }
			// This entry only shows the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
			// Refresh saves the list position and playback state before rebuilding the playlist
			// from resources.
			case R.id.refresh: {
				savePlaybackState();
				startPlaylistExpand();	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
      }
      case R.id.stop: {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        break;
      }
			default: {
        handled = false;
        break;
      }
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section shows its heading, divider line and text when its value is non-empty and
      // hides all three with GONE otherwise; the title falls back to track_has_no_title.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(
            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) 
          );
        }
        View topHeading = trackInfoView.findViewById(R.id.artist_heading);
        View topLine = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (topHeading != null) topHeading.setVisibility(View.VISIBLE);
          if (topLine != null) topLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (topHeading != null) topHeading.setVisibility(View.GONE);
          if (topLine != null) topLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        topHeading = trackInfoView.findViewById(R.id.album_heading);
        topLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (topHeading != null) topHeading.setVisibility(View.VISIBLE);
          if (topLine != null) topLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (topHeading != null) topHeading.setVisibility(View.GONE);
          if (topLine != null) topLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        topHeading = trackInfoView.findViewById(R.id.year_heading);
        topLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (topHeading != null) topHeading.setVisibility(View.VISIBLE);
          if (topLine != null) topLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (topHeading != null) topHeading.setVisibility(View.GONE);
          if (topLine != null) topLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        topHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        topLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) { 
          if (topHeading != null) topHeading.setVisibility(View.VISIBLE);
          if (topLine != null) topLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (topHeading != null) topHeading.setVisibility(View.GONE);
          if (topLine != null) topLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        topHeading = trackInfoView.findViewById(R.id.description_heading);
        topLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (topHeading != null) topHeading.setVisibility(View.VISIBLE);
          if (topLine != null) topLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the text has been laid out; scrolling before
            // layout would have no height to scroll within.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                  }
              });
            }
          }
        } else {
          if (topHeading != null) topHeading.setVisibility(View.GONE);
          if (topLine != null) topLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
      return;
    }
    // Dialog 3 chooses a lookup by track kind: live streams ask the stream server, assets read the
    // packaged file, and anything else reads metadata from its uri.
    if (id == 3) {
      final AudioItem trackInfoItem = pendingTrackItem;
      // With no pending track only a track-not-found toast is posted.
      if (trackInfoItem == null) { 
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
          @Override public final void run() {
            Toast.makeText(Audio414477.this, R.string.track_not_found, Toast.LENGTH_LONG).show();
	        }
          });
        }
        return;
      }
      // A stream whose uri matches the last failed value, or whose uri is null, skips the network
      // lookup and shows empty info.
      if (trackInfoItem.type.isLiveStream()) {
        if (isDifferentFromLastBad(trackInfoItem.uri)) {
          pendingTrackItem = trackInfoItem;
          PlaylistCallbacks.LoadListener listener = new PlaylistCallbacks.LoadListener() {
            @Override
            public final void onShoutcastInfo(final ShoutcastInfo info) {
              showTrackInfo(trackInfoItem, info);
            }

            @Override
            public final void onError(final String error, final int code) {
              pendingTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    if ((error != null) && (error.length() > 0)) {
                      lastBadHtml = error;
                    }
                    String message = getString(R.string.no_track_information);
                    if (code == -1 || code == -3) {
                      message = getString(R.string.no_cached_track_information);
                    }
                    showToast(message);
                  }
                });
              }
            }
          };
          // The task is stored before execute so cancel and onDestroy can reach it.
          ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
          pendingTask = shoutcastInfoTask;
          shoutcastInfoTask.execute(trackInfoItem.uri);
          return;
        }
        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
      } else {
        pendingTrackItem = trackInfoItem;
        // Metadata fills the fields, falling back to the item's own title and description when
        // those come back empty; a null result keeps only the item title and description and
        // blanks the rest.
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public final void onInfoLoaded(final TrackMetadata audioInfo) {
            showingTrackInfo = true;
            removeDialog(3);
            if (audioInfo != null) {
              trackInfoTitle = audioInfo.title.length() > 0 ? audioInfo.title : trackInfoItem.title;
              trackInfoArtist = audioInfo.artist;
              trackInfoAlbum = audioInfo.album;
              trackInfoYear = audioInfo.year;
              trackInfoShoutcast = "";
              String description = audioInfo.description;
              if (description != null && description.length() > 0) {
                trackInfoDescription = description;
              } else {
                trackInfoDescription = trackInfoItem.description;
              }
            } else {
              trackInfoTitle = trackInfoItem.title;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              trackInfoDescription = trackInfoItem.description;
            }
            // A fresh result always opens at the top of the text.
            trackInfoScrollY = 0;
            pendingTask = null;
            pendingTrackItem = null;
            if (mainHandler != null) {
              // The info dialog is opened through the main handler so it runs on the UI thread.
              mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are opened with openFd under the playlist folder when one is set; a missing
        // asset throws IOException, which clears the pending lookup and shows a no-information
        // toast.
        if (trackInfoItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          pendingTask = assetInfoTask;
          try {
            String fileName = trackInfoItem.uri;
            // A screen recreated while its playlist loads has none yet.
            String trackFolder = playlist != null ? playlist.folder : null;
            if (trackFolder != null && !"".equals(trackFolder)) {
              fileName = trackFolder + "/" + fileName;
            }
            assetInfoTask.execute(getAssets().openFd(fileName));
          } catch (final IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(getString(R.string.no_track_information));
                }
              });
            }
          }
        } else {
          // Non-asset tracks are looked up by uri.
          MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
          pendingTask = metadataTask;
          metadataTask.execute(trackInfoItem.uri);
        }
      }
    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    Menu shuffleMenu, repeatMenu;
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem radioItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (radioItem != null) radioItem.setChecked(true);
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
		  repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
		    int selectedItem;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK :
            selectedItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS :
            selectedItem =  R.id.repeat_mode_all;
            break;
          default :
            selectedItem = R.id.repeat_mode_off;
            break;
        }
        MenuItem radioItem = repeatMenu.findItem(selectedItem);
        if (radioItem != null) radioItem.setChecked(true);
      }
    }
		return super.onPrepareOptionsMenu(menu) && true;
	}
	
  @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
		switch (requestCode) {
			case 1: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResult);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio414477_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000;
        loadPlaylist(maxAge);
      }
    }
	}
	
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override protected void onResume() {
    super.onResume();
	}
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
	
	@Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when present, so a restore reads null otherwise.
		if (pendingTrackItem != null) 
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise no value is written and the restore uses 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);		
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.obmeren.lsdthunderclouds.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The receivers use the local broadcast manager, so they only get broadcasts sent inside this
    // process.
    if (audioServiceReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.SetRingtoneService.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
      }
    }
    // Controls are reset right away; until the service connects they show the idle "no track"
    // state.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop() {  
    super.onStop();
    // A paused track's time blinks again once the service connects after the next onStart.
    resetBlink();
    if (playlistExpandable) {
      if (!Audio414477_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
		// The sync task reads the cache service through owner, so it is cancelled before that
		// service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
    unbindService(audioCacheServiceConnection);
    // Both flags are reset so the next onStart binds again. A bind still waiting for its
    // connection, or whose service disconnected, is released too.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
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
    // Cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(toolbarColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
    // Do nothing.
  }
  
	/*=========================================
		Public Members
	=========================================*/
  
	@Override
	public void onTrackSelected(int index) {
    if (index < 0) return;
    playTrack(index);
    getAnalyticsEventName();
		getActivityTitleForAnalytics();
  }  
  
  @Override 
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    AudioItem trackItem;
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;
    if (playlist != null) {
      trackItem = playlist.getItem(position);
      if (trackItem != null) {
        contextMenu.setHeaderTitle(trackItem.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasTelephony()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
	
	/*=========================================
		Inner Classes
	=========================================*/  

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED".equals(action)) {
        String stateValueStr = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.STATE");
        intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE", 0);
        String currentTitle = "";
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an unknown
        // or null name.
        AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateValueStr);
        switch (stateValue) {
          // Stopped resets the seek bar, time and buttons and stops the blink; the title is
          // cleared to an empty string unless it already shows the no_track text.
          case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          resetBlink();
          if (statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(currentTitle);
            }
          }
          break;
          // Preparing shows the service's now-playing text and the pause button while the position
          // stays at zero.
          case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          resetBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
          // Playing runs the full refresh, which also restarts the one-second progress loop.
          case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          resetBlink();
          break;
          // Paused swaps to the play button and starts blinking the elapsed time.
          case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null) blinkTimer.start();
          break;
          default:
          break;  
        }
        // Rows redraw after any state change so they can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only when the seek bar has already been found.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.obmeren.lsdthunderclouds.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track. While the service is stopped, a title other than
        // no_track is cleared rather than replaced; in every other case the new text is shown.
        String newText = "";
        String playingTextStr = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.NOW_PLAYING_TEXT");
        if (playingTextStr != null && playingTextStr.length() != 0) {
          if (audioService != null) {
            AudioService.PlaybackState currentState = audioService.getState();
            if (currentState != AudioService.PlaybackState.Stopped) {
              newText = playingTextStr;
            } else {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  newText = "";
                } else newText = playingTextStr;
              } else newText = playingTextStr;
            }
          } else newText = playingTextStr;
        } else {
          newText = getString(R.string.no_track);
        }
        setTrackTitle(newText);
      } else if ("com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.obmeren.lsdthunderclouds.broadcast.ERROR".equals(action)) {
        // Service errors replace the title text.
        String errorMessage = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
			if ("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether to push the result to the service is decided before the playlist field changes,
        // because the test compares the service's playlist with the old one: push when the service
        // has none or holds the same playlist.
        boolean pushToService = true;
        if (audioService == null) {
          pushToService = false;
        } else {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
            pushToService = true;
          } else pushToService = false;
        }
				// The stored modes override whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio414477_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved again straight away.
          savePlaylist();
          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
        }
			} else if ("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to rebuilding the playlist from resources.
        startPlaylistExpand();
			} else if ("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion follows the load path without the extra save, since the expand request already
        // asks the manager to save; the spinner is hidden even when no playlist came back.
        boolean pushToService = true;
        if (audioService == null) {
          pushToService = false;
        } else {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
            pushToService = true;
          } else pushToService = false;
        }
				Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio414477_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
			} else if ("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand error hides the spinner; save and load errors change nothing
				// here. The status extra must name a PlaylistStatus constant.
				String statusStr = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING : 
						break;
						case ERROR_LOADING :
						break;
						case ERROR_EXPANDING :
						hideRefreshProgress();
						break;
						default :
						break;
					}
        }
      }
		}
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
	 * Background check of cache entries against files on disk and against the service's current
	 * track; returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class TrackCacheSyncTask extends AsyncTask {
		Audio414477 owner;
		
		@Override
		protected final Object doInBackground(Object[] paramArray) {
      boolean cacheChanged = false;
      Playlist pl = owner.playlist;
      if (pl != null && owner.audioCacheService != null) {
        // Storage and network state are read once per run, not per track.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.isOnline();
        AudioService service = owner.audioService;
        if (service != null) {
          // When the service plays another playlist, AudioItem.empty() stands in as the current
          // item, and isCurrentTrack is only used together with isPlayingCurrentPlaylist.
          boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = isPlayingCurrentPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            // Cancellation is checked before each track, so onStop ends the loop between tracks.
            if (isCancelled()) break;
            AudioItem track = owner.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if (owner.audioCacheService.isKnown(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                // A finished entry whose file cannot be found is marked unfinished.
                if (cacheItem.finished) {
                  boolean fileExists = false;
                  // With no storage available no file counts as present, so every finished item
                  // is marked unfinished and every downloaded item reset to NONE.
                  if (storageAvailable && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                      File file = new File(filePath);
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (!fileExists) {
                    owner.audioCacheService.setFinished(uri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (storageAvailable && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                      File file = new File(filePath);
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (fileExists) {
                    owner.audioCacheService.setFinished(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are requested again only when online and the
								// track is cacheable and not live.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable()) {
                    if (!track.type.isLiveStream()) {
                      owner.audioCacheService.requestDownload(track.uri);
                    }
                  }
                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheChanged = true;
                  }
                }
              }
              // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused; a stopped service leaves its state as it is.
              if (isPlayingCurrentPlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    cacheChanged = true;
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    cacheChanged = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the file checks run; no playing states are touched.
          final int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;
            AudioItem track = owner.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (owner.audioCacheService.isKnown(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.finished) {
                  boolean fileExists = false;
                  if (storageAvailable && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                      File file = new File(filePath);
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (!fileExists) {
                    owner.audioCacheService.setFinished(uri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (storageAvailable && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                      File file = new File(filePath);
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (fileExists) {
                    owner.audioCacheService.setFinished(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
              }
            }
          }
        }
  		}
			// Boxed because the task uses raw AsyncTask types.
			return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean)result).booleanValue();
      // A cancelled run or one with no changes leaves the list as it is.
      if (!isCancelled() && changed) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    
		@Override
		protected final void onCancelled() {}
	}
  
  /**
   * Builds the share text: title plus album, artist and year in brackets, in that order, skipping
   * empty parts. Title "Song" with only artist "Band" gives "Song (Band)". Link items append the
   * uri; with no title the uri alone is used. A non-empty result is wrapped in the "listening to"
   * string; with neither title nor uri it is empty.
   */
  private String buildTrackText(AudioItem audioItem) {
    String trackName = "";
    if (audioItem != null) {
      String itemTitle = audioItem.title;
      if ((itemTitle != null) && itemTitle.length() > 0) {
        String itemAlbum = audioItem.album;
        String itemArtist = audioItem.artist;
        String itemYear = audioItem.year;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;
        // With an album the parts read album, artist, year; without one, artist then year. Title
        // "Song", album "A" and year "1999" give "Song (A, 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          itemTitle += " (";
          if (hasAlbum) {
            itemTitle += itemAlbum;
            if (hasArtist) itemTitle += ", " + itemArtist;
            if (hasYear) {
              itemTitle += ", " + itemYear;
            }
          } else if (hasArtist) {
            itemTitle += itemArtist;
            if (hasYear) {
              itemTitle += ", " + itemYear;
            }
          } else if (hasYear) {
            itemTitle += itemYear;
          }
          itemTitle += ")";
        }
        trackName = itemTitle;
        // Remote items append their uri after a space.
        if (audioItem.isRemote()) {
          if (trackName.length() > 0) trackName += " ";
          trackName += audioItem.uri;
        }
      } else {
        // Without a title the uri alone is used, if it is non-empty.
        itemTitle = audioItem.uri;
        if ((itemTitle != null) && itemTitle.length() > 0) {
          trackName = audioItem.uri;
        }
      }
    }
    return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
  }

  /**
   * Finds the time label on first use; with no such view the text is dropped.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Redraws the control bar from the service. The seek bar is looked up on every call, and nothing
   * is drawn without one.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
				// For a prepared track the bar's maximum is the duration and the title is replaced
				// only when no title view is cached, no status is set, or the status is no_track;
				// positions or durations of -1 show 0:00.
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
					int position = audioService.getPosition();
					String timeText = "";
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
          } else {
						seekBar.setProgress(0);
            timeText = "0:00";
					}
          setCurrentTime(timeText);
					duration = audioService.getDuration();
					timeText = "";
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
          } else {
            timeText = "0:00";
					}
          setTotalTime(timeText);
					// The progress loop is started only when the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
					}
					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // With no service or another playlist playing, the bar is disabled and every label returns
        // to its idle value.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
			}
		}
  }
  
  /**
   * -1 takes the control color from the toolbar theme; a theme id of 0 keeps the previous primary
   * color. indicatorColor is the theme's inactive variant of the primary color, or the primary
   * color itself when no theme is found.
   */
  private void applyToolbarColors(int controlColor) {
    if (controlColor == -1) {
      int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyleId != 0) {
        primaryColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarStyleId));
      }
    } else {
      primaryColor = controlColor;
    }
    indicatorColor = primaryColor;
    int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyleId != 0) {
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarStyleId), primaryColor);
    }
    // Primary color tints play, pause, prev, next, the title and both time labels; the indicator
    // color tints shuffle and repeat.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(primaryColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(primaryColor);
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // Shuffle on is tinted with the primary color and keeps its current icon; any other mode
      // resets the icon and uses the inactive color.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default: 
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK shows the repeat-one icon. For ALL_TRACKS the last setColorFilter call is the
      // one in effect, so it shows the primary color like ONE_TRACK, while OFF and any other value
      // use the inactive color.
      switch (repeatMode) {
        case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
        case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
        case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
        default: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

	/**
	 * Gives the manager a new playlist built from the stored modes and path, then sends the four
	 * resource array ids and the file name; setCurrentPlaylist runs before startService so the
	 * manager already holds the playlist when the intent arrives. The result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
			"com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio414477_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio414477/playlist_849961_686881_414477";
		expander.addMode = Playlist.AddMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = Audio414477.this.getClass().getName();
		Audio414477_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio414477_track_files
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio414477_track_titles
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio414477_track_descriptions
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio414477_track_types
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME",
			"Audio414477_playlist.json"
		);
		intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
    showRefreshProgress();
	}
	
	/**
	 * The playlist is handed to the manager before the save intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.action.SAVE",
			null, this, Audio414477_PlaylistManager.class
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", 
			"Audio414477_playlist.json"
		);
		Audio414477_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The receiver handles PLAYLIST_LOADED by adopting the result and PLAYLIST_NOT_LOADED by
	 * expanding from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.action.LOAD",
			null, this, Audio414477_PlaylistManager.class
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME",
			"Audio414477_playlist.json"
		);
		intent.putExtra(
			"com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAge
		);
		startService(intent);
	}

  /**
   * Moves the service's position into a newly loaded copy of the same playlist and hands the copy
   * to the service. A service playlist that is a different playlist stops the method before
   * anything changes; one with no playlist just receives the copy.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.checkState();
        if (!audioServicePlaylist.contentEquals(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's index is kept when that slot still holds the service's current item;
          // otherwise the item is looked up in the loaded copy, first as an item and then by uri.
          // If the service was on index 3 but the item now sits at 5, the copy's index becomes 5;
          // if it is not found, the index stays as it was.
          int serviceCurrentTrack = audioServicePlaylist.getCurrentIndex();
          if (serviceCurrentTrack == -1 || 
              !AudioItem.isSameTrack(audioServicePlaylist.getItem(serviceCurrentTrack), audioService.getCurrentItem())) {
            AudioItem result = audioService.getCurrentItem();
            if (result != null) {
              serviceCurrentTrack = loadedPlaylist.indexOf(result);
              if (serviceCurrentTrack == -1) {
                serviceCurrentTrack = loadedPlaylist.indexOfUri(result.uri);
              }
            } else serviceCurrentTrack = -1;
          } 
          if (loadedPlaylist.isValidIndex(serviceCurrentTrack)) {
            loadedPlaylist.setCurrentIndex(serviceCurrentTrack);
          }
        }
        // The copy takes the service's playback state as well.
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }
	
	/**
	 * A null url counts as not different, so it never triggers a lookup.
	 */
	private boolean isDifferentFromLastBad(String url) {
	  return ((url != null) && !url.equals(lastBadHtml));
	}
	
	/**
	 * Clears the pending lookup, then fills the fields and opens dialog 2 on the UI thread.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo result) {
		pendingTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);
          // The result is compared by reference with ShoutcastInfo.empty(). A non-empty result
          // adds the current song two line separators below the station title, plus status,
          // listener counts and bitrate; status 0 reads offline, any other value online.
          if (result != null && result != ShoutcastInfo.empty()) {
            trackInfoTitle = trackItem.title;
            String lineSeparator = System.getProperty("line.separator");
            String songTitle = result.getSongTitle();
            if (songTitle.length() > 0) {
              trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + songTitle;
            }
            String shoutcastInfo = getString(
              (result.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline
            ) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = shoutcastInfo;
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
			    trackInfoArtist = "";
			    trackInfoAlbum = "";
			    trackInfoYear = "";
		      trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
					showDialog(2);
          isDifferentFromLastBad(trackItem.uri);
				}
			});
    }
	}
	
	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the local playlist, redraws the indicator, stores
	 * the mode under REPEAT_MODE with commit, and toasts the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    SharedPreferences savedPreferences = getModePreferences();
		if (savedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeat.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Switching to SHUFFLE shuffles the local playlist; the service's playlist is shuffled as well
	 * only when its order differs from the local one or no local playlist exists. SEQUENTIAL only
	 * sets the mode and reorders nothing. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
    Playlist audioServicePlaylist = null;
    if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffle;
      boolean playlistChanged = false;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          playlistChanged = !audioServicePlaylist.hasSameOrder(playlist);
        } else playlistChanged = true;
        if (playlistChanged) audioServicePlaylist.shuffle();
      }
    }
		updateShuffleIndicator(shuffle);
		SharedPreferences savedPreferences = getModePreferences();
		if (savedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffle.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives.
	 */
	private void showConfirmDialog(String messageText, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(messageText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
      .show();
	}

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (tm==null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
	
	/**
	 * Write-settings access is only checked from API 23 on; older versions always report true.
	 */
	private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } 
    return result;
  }

	/**
	 * Stores the pending pair and asks for write-settings access; OK opens the system screen for
	 * this package with request code 50, which onActivityResult handles, while cancel or dismissal
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int option) {
        switch (option) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          requestIntent.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(requestIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = -1;
					pendingTrackIndex = -1;
          break;
        default :
          pendingRequestCode = -1;
					pendingTrackIndex = -1;
         break;
        }
      }
    };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Needs WRITE_EXTERNAL_STORAGE before any ringtone is set. The request uses the ringtone kind
	 * (1, 2 or 3) as its code, so onRequestPermissionsResult can apply the same kind later; the
	 * pending pair stays set until that result arrives.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first and only OK sends
			// the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		      @Override
		      public final void onClick(DialogInterface dialog, int option) {
		        switch (option) {
		        case DialogInterface.BUTTON_POSITIVE:
		          ActivityCompat.requestPermissions(
							Audio414477.this,
			        	new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			        	pendingRequestCode
		        	);
		          break;
		        case DialogInterface.BUTTON_NEGATIVE:
		          pendingRequestCode = -1;
							pendingTrackIndex = -1;
		          break;
		        default :
		          pendingRequestCode = -1;
							pendingTrackIndex = -1;
		         	break;
		        }
		      }
		    };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
    	}
			ActivityCompat.requestPermissions(
				this,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode
			);
			return;
		}
		// With permission already granted, codes 1, 2 and 3 map to ringtone, notification and
		// alarm; any other code sets nothing, and the pair is cleared either way.
		switch (requestCode) {
      case 1:
        setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType) {
		int id =  R.string.ringtone;
		switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id =  R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id =  R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id =  R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		return getString(id);
	}
	
	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live track, and
	 * telephony when a ringtone is asked for; each failure shows its own toast. SetRingtoneService
	 * then gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFor(int trackPosition, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeStr = getTypeName(ringtoneType);
			Toast.makeText(
				Audio414477.this, 
				getString(R.string.unable_to_set_no_external_storage, typeStr), 
				Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
				Audio414477.this, 
				R.string.error_no_playlist, 
				Toast.LENGTH_LONG
			).show();
			return;
		}
		AudioItem trackItem = null;
		if (playlist.isValidIndex(trackPosition)) {
			trackItem = playlist.getItem(trackPosition);
		}
		if (trackItem != null) {
			if (trackItem.type.isLiveStream()) {
				String typeStr = getTypeName(ringtoneType);
				Toast.makeText(
					Audio414477.this, 
					getString(R.string.unable_to_set_live_stream, typeStr), 
					Toast.LENGTH_LONG
				).show();
				return;
			}
			
			if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(
					Audio414477.this, 
					R.string.unable_to_set_ringtone_on_wifi, 
					Toast.LENGTH_LONG
				).show();
				return;
			}
			
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(
				"com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_ITEM", 
				trackItem
			);
			intent.putExtra(
				"com.obmeren.lsdthunderclouds.SetRingtoneService.AUDIO_FOLDER", 
				playlist.folder
			);
			intent.putExtra(
				"com.obmeren.lsdthunderclouds.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType
			);
			startService(intent);
		} else {
			Toast.makeText(
				Audio414477.this, 
				R.string.error_could_not_get_selected_item, 
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Creates the list adapter on first use and otherwise swaps its playlist, then scrolls to the
	 * list position saved under listIndex.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new AudioListAdapter(
          this, 
					this,
					this,
          playlist,
          R.layout.audio_list_row_audio414477
        )
      );
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
		}
    SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
		if (savedPreferences != null) {
      int listIndex = savedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
		}
    // Autoplay needs both a playlist and a service. It plays when the service is stopped or paused
    // on another playlist; a service busy elsewhere skips the play, yet autoPlayTrack is still
    // reset, so the request is not retried.
    if ((playlist == null) || (audioService == null)) return;
    if (autoPlayTrack >= 0) {
      boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) playTrack(autoPlayTrack);
      autoPlayTrack = -1;
    } else if (autoPlayPending) {
      boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) playTrack(0);
    } else {
      return;
    }
    autoPlayPending = false;
	}
	
	/**
	 * With the refresh item present the spinner replaces its action view; otherwise
	 * progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
    boolean isReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      isReady = false;
    }
    progressWhenReady = isReady;
	}

	private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
	}
	
	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the per-activity file
	 * used for list position.
	 */
	private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.obmeren.lsdthunderclouds.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored name defaults to SEQUENTIAL and must match a ShuffleMode constant, since valueOf
	 * throws otherwise; the playlist or service fallback is used only when no preferences object
	 * is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
	}

	/**
	 * Same rule as getShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) and, with a playlist, its playback state
	 * and current index; refreshPlaylistAdapter scrolls back to the stored row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
			SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
			if (savedPreferences != null) {
        SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", firstItem);
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
		}
	}
	
  /**
   * True only when both the service and the playlist exist and the service holds the same
   * playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean result = false;
    if (audioService != null && (playlist != null)) {
      result = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return result;
  }
  
  /**
   * Moves the local cursor first, then fetches the item through the adapter; no item means nothing
   * is sent. Without a service only the cursor moves.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem trackItem = null;
    if (adapter != null) {
      trackItem = ((AudioListAdapter)adapter).getItem(index);
    }
    if (trackItem == null) return;
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
			audioService.setAutoStart(false);
      // The title view is dropped so the next title update looks it up again. An unbound service
      // is bound with the same play intent; a bound one gets an immediate refresh.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.obmeren.lsdthunderclouds.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
        refreshPlaybackUi();
      }
    }
  }
  
  /**
   * Only acts once the time label has been found, and leaves it visible.
   */
  private void resetBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * statusText is updated even when no title view exists yet.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Pause shows only while playing and the service holds this playlist; in every other case play
   * shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlayingCurrentPlaylist = false;
    if (playing) {
      isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingCurrentPlaylist) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingCurrentPlaylist) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

}
