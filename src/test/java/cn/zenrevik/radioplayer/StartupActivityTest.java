/*
 * Checks StartupActivity under Robolectric. It must open PlayActivity once, and only after
 * App.config.startup_load_tm has passed on the Host clock. With no active network, it must instead
 * send ACTION_STOP to AudioPlayerService and show a non-cancelable dialog with net_err_tips, and
 * its positive button must finish the activity. Each test builds its own Host and calls settle
 * before building the activity, then advances time with host.run and reads the started intents
 * from the activity's shadow.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void opensThePlayerOnceTheStartupDelayHasPassed() throws Exception {
        Host host = new Host();
        host.settle();
        // Paused and resumed again before the delay is up: still one player.
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().pause().resume().get();
        // The delay is split into startup_load_tm - 20 and then 20. This checks that nothing
        // starts before the last 20 of those milliseconds and that the player has started once
        // they have passed.
        host.run(App.config.startup_load_tm - 20);
        assertNull(shadowOf(startup).getNextStartedActivity());
        host.run(20);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a non-null value here would
        // mean a second launch. A whole further delay with none shows that the pause and resume
        // scheduled no extra start.
        host.run(App.config.startup_load_tm);
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void withoutANetworkStopsPlaybackAndShowsTheNetworkDialog() throws Exception {
        Host host = new Host();
        host.settle();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes ConnectivityManager report no connection, which is the
        // branch this test drives.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The running service is taken before the activity is built, so that its shadow can later
        // show whether the service stopped itself.
        AudioPlayerService kept = host.service.get();
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        // peekNextStartedService reads the queued intent without removing it.
        Intent stop = shadowOf(startup).peekNextStartedService();
        assertEquals(AudioPlayerService.ACTION_STOP, stop.getAction());
        assertEquals(AudioPlayerService.class.getName(), stop.getComponent().getClassName());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(App.config.net_err_tips, shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(startup).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 100 ms after the click gives the activity and the service time to act before
        // finishing and stopSelf are checked.
        host.run(100);
        assertTrue(startup.isFinishing());
        assertTrue(shadowOf(kept).isStoppedBySelf());
    }
}
