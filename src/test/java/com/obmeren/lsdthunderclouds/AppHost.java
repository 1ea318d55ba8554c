package com.obmeren.lsdthunderclouds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric: starts a screen from its launcher intent,
 * binds the screen to the real AudioService and AudioCacheService, and runs the services the app
 * starts, one at a time, as Android would.
 */
public class AppHost {
    static final String P = "com.obmeren.lsdthunderclouds.";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    public AppHost() {
        freshProcess();
        audioService = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cacheService = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Each start of the app is a new process on Android, but Robolectric keeps static fields
     * between tests: the LocalBroadcastManager singleton (with earlier receivers), the registries
     * of cache maps and playlists and the managers' current playlists start empty again.
     */
    private static void freshProcess() {
        try {
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            setStatic(AudioCacheService.class, "cacheMaps", null);
            Field playlists = AudioService.class.getDeclaredField("playlists");
            playlists.setAccessible(true);
            ((Map<?, ?>) playlists.get(null)).clear();
            for (Class<?> manager : new Class<?>[]{Audio414464_PlaylistManager.class, Audio414477_PlaylistManager.class,
                    Audio414484_PlaylistManager.class, Audio414496_PlaylistManager.class}) {
                setStatic(manager, "currentPlaylist", null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private <T extends Service> T bound(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls, controller);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller.get();
    }

    /** Starts the named screen as the launcher does, and lets it settle. */
    public <A extends Activity> ActivityController<A> launch(Class<A> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs posted work and every service started meanwhile until nothing is left. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runNextStartedService());
    }

    private boolean runNextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Robolectric records each bind among the started services; a bind starts nothing.
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(controller.get())).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /**
     * The media shadows' data source of an asset, as AudioService and the track-info tasks open
     * it: every openFd gives a new descriptor, so a source is known by its offset in the APK.
     */
    public DataSource assetSource(String path) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** The screen's own playlist (its private field). */
    public static Playlist playlist(Activity screen) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /** The screen's title, one line per track row and the player line. */
    public static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("title: ").append(screen.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(row.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
                    .append(text(row, R.id.row_title)).append(" | ").append(text(row, R.id.row_description)).append('\n');
        }
        return out.append("player: ").append(text(screen.getWindow().getDecorView(), R.id.track_title)).append(" ")
                .append(text(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(screen.getWindow().getDecorView(), R.id.time_total)).toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
