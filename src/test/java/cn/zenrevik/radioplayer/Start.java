package cn.zenrevik.radioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): the app on Robolectric as a phone would run it, against the
 * server stand-in, for about a minute of app time, printing the screen each time it changes.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long RUN_MS = 60000;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(startup).getNextStartedActivity()) == null) {
            host.run(100);
        }
        System.out.println("StartupActivity opened " + next.getComponent().getShortClassName());
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
        String shown = "";
        for (long t = 0; t <= RUN_MS; t += 100) {
            host.run(100);
            String now = screen(player);
            if (!now.equals(shown)) {
                System.out.printf("[%5.1f s] %s%n", t / 1000.0, now);
                shown = now;
            }
        }
    }

    /** What the player screen shows: channels (the selected one in brackets), song, time, toast, dialog. */
    static String screen(Activity player) {
        StringBuilder sb = new StringBuilder("channels:");
        Gallery gallery = (Gallery) player.findViewById(R.id.channel_switcher);
        for (int i = 0; i < gallery.getCount(); i++) {
            CharSequence name = ((TextView) gallery.getAdapter().getView(i, null, gallery)).getText();
            sb.append(i == gallery.getSelectedItemPosition() ? " [" + name + "]" : " " + name);
        }
        sb.append(" | song: ").append(((TextView) player.findViewById(R.id.song_name)).getText());
        sb.append(" | time: ").append(((TextView) player.findViewById(R.id.play_time_elapsed)).getText());
        PopupWindow toast = shadowOf(player.getApplication()).getLatestPopupWindow();
        if (toast != null && toast.isShowing()) {
            sb.append(" | toast: ").append(texts(toast.getContentView()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append(" | dialog:").append(texts(dialog.getWindow().getDecorView()));
        }
        return sb.toString();
    }

    /** The texts of the visible TextViews (buttons too) under view. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
