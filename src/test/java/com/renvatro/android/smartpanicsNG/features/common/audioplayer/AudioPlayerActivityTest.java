package com.renvatro.android.smartpanicsNG.features.common.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import accounts.AccountsFragment;
import accounts.AccountsScreen;
import app.calls.CallsFragment;
import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    @Test
    public void aRecordingIsDownloadedPlayedSkippedSoughtRewoundAtTheEndAndPausedOnLeave() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        AccountsFragment accounts = AccountsScreen.tab(home, "MIS CUENTAS", AccountsFragment.class);
        RecyclerView recorded = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountCalls, CallsFragment.class)
                .requireView().findViewById(R.id.listGrabadas);
        AppRun.waitUntil("the recordings", () -> recorded.getChildCount() == 1);
        recorded.getChildAt(0).performClick();
        Intent intent = AppRun.nextIntent(home);

        RenvaTroApplication app = RenvaTroApplication.getInstance();
        File cached = new File(app.getExternalFilesDir(null), "SmartPanics/Calls/grabacion_81.mp3");
        assertFalse(cached.exists());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity screen = controller.get();
        AppRun.makeVisible(screen);
        AppRun.waitUntil("the downloaded recording", () -> player[0] != null);
        assertEquals(1251, cached.length());
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.tvEta)).getText().toString());

        screen.findViewById(R.id.ibPlay).performClick();
        AppRun.waitUntil("two seconds played", () -> "00:02".equals(((TextView) screen.findViewById(R.id.tvTime)).getText().toString()));
        int at = player[0].getCurrentPosition();
        screen.findViewById(R.id.ibNxtFive).performClick();
        AppRun.waitUntil("+5 s", () -> player[0].getCurrentPosition() >= at + 5000);
        screen.findViewById(R.id.ibPrvFive).performClick();
        AppRun.waitUntil("-5 s", () -> player[0].getCurrentPosition() < at + 1500);
        screen.findViewById(R.id.ibPlay).performClick();
        assertFalse(player[0].isPlaying());
        screen.findViewById(R.id.ibPlay).performClick();
        assertTrue(player[0].isPlaying());

        // Dragging the bar to nine tenths seeks there; +5 s near the end lands half a second before it.
        SeekBar bar = screen.findViewById(R.id.sbAudio);
        float x = bar.getPaddingLeft() + 0.9f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        }
        AppRun.waitUntil("the sought place", () -> Math.abs(player[0].getCurrentPosition() - 54_000) < 1000);
        screen.findViewById(R.id.ibNxtFive).performClick();
        AppRun.waitUntil("+5 s near the end", () -> player[0].getCurrentPosition() >= 59_500);
        AppRun.waitUntil("the end", () -> !player[0].isPlaying() && player[0].getCurrentPosition() == 0
                && bar.getProgress() == 0 && "00:00".equals(((TextView) screen.findViewById(R.id.tvTime)).getText().toString()));

        // Played again, then the screen is left: playback pauses.
        screen.findViewById(R.id.ibPlay).performClick();
        assertTrue(player[0].isPlaying());
        controller.pause().stop();
        assertFalse(player[0].isPlaying());
    }
}
