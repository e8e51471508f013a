/*
 * Plays call recordings in AudioPlayerActivity with Robolectric's ShadowMediaPlayer. The first
 * test reaches the player from an account's recordings list and checks the download. It then
 * covers play, the 5 s skips both ways, pause, a drag to nine tenths, the rewind at the end and a
 * pause when the screen is left. The second test starts from a truncated cache file and checks
 * that it is downloaded again. It also checks that the player carries on after a stop and restart
 * and is released on destroy, and that an early error leaves the screen usable.
 */
package com.renvatro.android.smartpanicsNG.features.common.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.io.FileOutputStream;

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
        // nextIntent gives the intent the recordings row started; the test builds the player
        // screen from it.
        Intent intent = AppRun.nextIntent(home);

        RenvaTroApplication app = RenvaTroApplication.getInstance();
        File cached = new File(app.getExternalFilesDir(null), "SmartPanics/Calls/grabacion_81.mp3");
        // The cache file is absent, so the screen must download it first.
        assertFalse(cached.exists());
        // The shadow needs the file's media info before the player opens it: 60,000 ms long with
        // no preparation delay, which the screen shows as 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // A lambda cannot assign a local variable, so the created player is kept in a one-element
        // array.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity screen = controller.get();
        AppRun.makeVisible(screen);
        AppRun.waitUntil("the downloaded recording", () -> player[0] != null);
        // 1251 bytes is the full file from the test server; the second test uses the same length
        // to tell a whole file from a cut one.
        assertEquals(1251, cached.length());
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.tvEta)).getText().toString());

        screen.findViewById(R.id.ibPlay).performClick();
        AppRun.waitUntil("two seconds played", () -> "00:02".equals(((TextView) screen.findViewById(R.id.tvTime)).getText().toString()));
        // at is read after about two seconds of play, so the skips below are measured from it.
        int at = player[0].getCurrentPosition();
        screen.findViewById(R.id.ibNxtFive).performClick();
        AppRun.waitUntil("+5 s", () -> player[0].getCurrentPosition() >= at + 5000);
        screen.findViewById(R.id.ibPrvFive).performClick();
        // Going back 5,000 ms from at plus at least 5,000 lands near at again; the 1,500 ms margin
        // allows for the time that played between the two clicks.
        AppRun.waitUntil("-5 s", () -> player[0].getCurrentPosition() < at + 1500);
        screen.findViewById(R.id.ibPlay).performClick();
        assertFalse(player[0].isPlaying());
        screen.findViewById(R.id.ibPlay).performClick();
        assertTrue(player[0].isPlaying());

        // Dragging the bar to nine tenths seeks there; +5 s near the end lands half a second before it.
        SeekBar bar = screen.findViewById(R.id.sbAudio);
        // x is nine tenths of the track width inside the padding; on a 60,000 ms recording that is
        // about 54,000 ms.
        float x = bar.getPaddingLeft() + 0.9f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down, move and up at the same point make one touch gesture that the SeekBar takes as a
        // seek.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        }
        AppRun.waitUntil("the sought place", () -> Math.abs(player[0].getCurrentPosition() - 54_000) < 1000);
        screen.findViewById(R.id.ibNxtFive).performClick();
        // From about 54,000 ms, a 5,000 ms skip would pass the 60,000 ms end, so the check accepts
        // any position of 59,500 or more.
        AppRun.waitUntil("+5 s near the end", () -> player[0].getCurrentPosition() >= 59_500);
        // At the end the player stops, and the position, the bar progress and the time label are
        // all back to zero.
        AppRun.waitUntil("the end", () -> !player[0].isPlaying() && player[0].getCurrentPosition() == 0
                && bar.getProgress() == 0 && "00:00".equals(((TextView) screen.findViewById(R.id.tvTime)).getText().toString()));

        // Played again, then the screen is left: playback pauses.
        screen.findViewById(R.id.ibPlay).performClick();
        assertTrue(player[0].isPlaying());
        // Pausing and stopping the activity is the leave, and playback must stop with it.
        controller.pause().stop();
        assertFalse(player[0].isPlaying());
    }

    @Test
    public void aCutCachedFileIsFetchedAgainAndThePlayerOutlivesAStopTheScreenAndAnEarlyError() throws Exception {
        AppRun.login("Ana Lopez", "1155550101");
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        File cached = new File(app.getExternalFilesDir(null), "SmartPanics/Calls/grabacion_81.mp3");
        cached.getParentFile().mkdirs();
        // An earlier download was cut short; the player opens only the whole file.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[100]);
        }
        MediaPlayer[] player = new MediaPlayer[1];
        // Media info is registered and the player recorded only when the file has its full length,
        // so a player made on the 100-byte file is ignored and the wait below proves a fresh
        // download.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            if (cached.length() == 1251) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
                player[0] = created;
            }
        });
        // The intent is built by hand with the audio name and the test server's URL for the
        // recording.
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra(AudioPlayerActivity.KEY_AUDIO_NAME, "grabacion_81")
                .putExtra(AudioPlayerActivity.KEY_AUDIO_URL, AppRun.serverUrl() + "/gallery/grabacion_81.mp3");
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity screen = controller.get();
        AppRun.waitUntil("the recording downloaded again", () -> player[0] != null);

        // Left while playing and come back to: one press plays on, with the time going.
        screen.findViewById(R.id.ibPlay).performClick();
        // Played first, then stopped and brought back through restart and resume.
        controller.pause().stop().restart().resume();
        screen.findViewById(R.id.ibPlay).performClick();
        assertTrue(player[0].isPlaying());
        AppRun.waitUntil("the time going", () -> !"00:00".equals(((TextView) screen.findViewById(R.id.tvTime)).getText().toString()));
        // Paused with the button and closed: the player is let go.
        screen.findViewById(R.id.ibPlay).performClick();
        controller.pause().stop().destroy();
        // END is the state ShadowMediaPlayer reports after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        // The whole file is played as it is; an error before any press leaves the screen working.
        ActivityController<AudioPlayerActivity> again = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The time label still reads 00:00 after the error.
        assertEquals("00:00", ((TextView) again.get().findViewById(R.id.tvTime)).getText().toString());
    }
}
