package cn.zenrevik.radioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/**
 * Does the phone's part that Robolectric leaves out, for the tests and the start command: the
 * server stand-in, the clock, creating and binding AudioPlayerService, handing it the intents
 * that the app starts it with, media info for each song address, mounted external storage.
 */
public class Host {
    /** App time that one step of run() moves the clock by. */
    private static final long STEP_MS = 16;

    private static RadioServer server;
    private static int devices;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The phone's subscriber id, which the app sends as its device id. */
    public final String device = "46000" + ++devices;
    public ServiceController<AudioPlayerService> service;
    private int startId;

    public Host() throws Exception {
        server();
        // Each host is a phone of its own to the stand-in, which keeps what a device told it.
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSubscriberId(device);
        // Screen frames (the app's fades) come with the clock, not ahead of it.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (RadioServer.Song song : server.songs()) {
                if (source.equals(DataSource.toDataSource(songAddress(song)))) {
                    return new MediaInfo(song.length * 1000, 0);
                }
            }
            return null;
        });
        createService();
    }

    /** The stand-in at the address that radioplayer.server names, started once for the JVM. */
    public static synchronized RadioServer server() throws Exception {
        if (server == null) {
            int port = new URI(System.getProperty("radioplayer.server")).getPort();
            server = new RadioServer(port, new File("stubs/data"));
            server.start();
        }
        return server;
    }

    /** Where the app finds the song: the stand-in's address in its replies. */
    public static String songAddress(RadioServer.Song song) {
        return System.getProperty("radioplayer.server") + "/music/" + song.id + ".mp3";
    }

    private void createService() {
        service = Robolectric.buildService(AudioPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        for (ShadowPausedLooper playThread : playThreads()) {
            playThread.pause();
        }
    }

    /** The loopers of the service's play threads, which run only when settle() lets them. */
    private static List<ShadowPausedLooper> playThreads() {
        List<ShadowPausedLooper> found = new ArrayList<ShadowPausedLooper>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Audio play thread") && looper.getThread().isAlive()) {
                found.add((ShadowPausedLooper) Shadow.extract(looper));
            }
        }
        return found;
    }

    /**
     * The stand-in's requests of that qtype from this phone, oldest first, after waiting up to
     * a few seconds for at least count of them: the app sends its reports on threads of their own.
     */
    public List<Map<String, String>> requests(String qtype, int count) throws Exception {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (int wait = 0; wait < 50 && found.size() < count; wait++) {
            if (wait > 0) {
                Thread.sleep(100);
            }
            found.clear();
            for (Map<String, String> request : server.requests(qtype)) {
                if (device.equals(request.get("mcode"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Runs the app for ms of app time and returns the toasts that it showed, in order. */
    public List<String> toasts(long ms) throws Exception {
        List<String> shown = new ArrayList<String>();
        for (long t = 0; t < ms; t += STEP_MS) {
            run(STEP_MS);
            PopupWindow toast = shadowOf(app).getLatestPopupWindow();
            if (toast != null && toast.isShowing()) {
                String text = ((TextView) toast.getContentView().findViewById(R.id.toast_text_view)).getText().toString().trim();
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                    shown.add(text);
                }
            }
        }
        return shown;
    }

    /** Runs the app for ms of app time. */
    public void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += STEP_MS) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(STEP_MS, ms - t), TimeUnit.MILLISECONDS);
        }
        settle();
    }

    /**
     * Lets the work that is due now finish: background tasks, started-service intents, and the
     * service's play thread one message at a time, with the main thread kept up to date between
     * them as a phone's would be.
     */
    public void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                createService();
            }
            // Main-thread messages that are due but held for the next screen frame go first: a
            // phone's main thread keeps up while a song is being prepared.
            Message mainNext = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
            busy = false;
            if (mainNext == null || mainNext.getWhen() > SystemClock.uptimeMillis()) {
                for (ShadowPausedLooper playThread : playThreads()) {
                    if (!playThread.isIdle()) {
                        playThread.runOneTask();
                        busy = true;
                    }
                }
            }
        }
    }
}
