package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Does the Android system's part for the app under Robolectric: creates the services the app
 * starts or binds, hands them their intents and binders, registers each asset track's duration
 * with the shadow MediaPlayer and idles the main looper so that local broadcasts arrive.
 */
final class Host {
    static final String ASSET_FOLDER = "src/main/assets/Audio615469/playlist_1059213_919833_615469";

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    Host() {
        // Each test is a new run of the app, so the app's static state starts empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "maps", null);
        Audio615469_PlaylistManager.setCurrentPlaylist(null);
        // The local broadcast manager is a static singleton: a new one drops earlier runs' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // External storage is mounted and holds the shared folders, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Media is keyed by the file an asset descriptor opens, so each track has its own length.
        // Assets are packaged into one file (an asset descriptor is that file at an offset), so
        // a descriptor of a packaged track is mapped back to the track's own file.
        Map<String, String> packaged = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> packaged.getOrDefault(pathOf(fd) + "@" + offset, pathOf(fd)));
        File[] tracks = new File(ASSET_FOLDER).listFiles();
        for (File track : tracks) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(
                    ASSET_FOLDER.substring("src/main/assets/".length()) + "/" + track.getName())) {
                packaged.put(pathOf(afd.getFileDescriptor()) + "@" + afd.getStartOffset(), track.getAbsolutePath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(wavMillis(track), 0));
        }
        bindable(AudioService.class, "com.dm.alanwalkermp3fulloffline.audio.action.START");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** The running instance of a service, created on first use as Android would. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        IBinder binder = service(cls).onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bound.add(cls);
    }

    /** Delivers started intents and idles the loopers until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = deliverStarted();
            if (!delivered && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Settles repeatedly until the condition holds, for work on other threads; fails after a while. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Settles until the playlist screen's list shows its rows. */
    void waitForRows(RecyclerView list) {
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    /** Lays the list out on a phone-sized screen, so its rows exist as views. */
    static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @SuppressWarnings("unchecked")
    private boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            delivered = true;
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service(cls).onStartCommand(intent, 0, ++startId);
        }
        for (Map.Entry<Class<?>, Service> entry : new HashMap<>(services).entrySet()) {
            Service service = entry.getValue();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            // A service that stopped itself and isn't bound ends; the next intent creates a new one.
            if (!bound.contains(entry.getKey()) && shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove(entry.getKey());
                delivered = true;
            }
        }
        return delivered;
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            int number = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            return fd.toString();
        }
    }

    /** Length of a PCM WAV file from its header: data bytes over bytes per second. */
    static int wavMillis(File wav) {
        try {
            byte[] b = Files.readAllBytes(wav.toPath());
            int byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (b[31] & 0xff) << 24;
            return (int) ((b.length - 44) * 1000L / byteRate);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Managed dialogs as Android keeps them (registered in robolectric.properties): Robolectric's
     * ShadowActivity shows them without recording them in the activity, so removeDialog doesn't
     * dismiss them and a recreate neither closes nor restores them. Here the framework's own
     * showDialog, dismissDialog and removeDialog run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void showDialog(int id) {
            reflector(FrameworkDialogs.class, real).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(FrameworkDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(FrameworkDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(FrameworkDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
