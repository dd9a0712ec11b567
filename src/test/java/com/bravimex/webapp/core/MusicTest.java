/*
 * Tests the page's audio bridge against Robolectric's MediaPlayer shadow: looped music, one-shot
 * sounds, MIDI, a song the user picks, interruptions by a call, loss of audio focus or pausing,
 * and the cache for remote loops. media records every player the app creates in creation order, so
 * the tests refer to players by index. play moves the main looper's clock forward so that the 1 s
 * clips complete. Finished sounds are observed through the JavaScript calls the page receives.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MusicTest extends WebAppTestBase {

    /**
     * Every MediaPlayer the app creates, in creation order; index 0 is the player for the first
     * call a test makes.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    // every source lasts 1 s; a call in the wrong state fails as on a device
    @Before
    public void media() {
        // Each data source reports a 1000 ms duration, so advancing 1100 ms lets any one-shot clip
        // finish.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> {
            s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(mp);
        });
    }

    /**
     * Advances the main looper's clock by ms and runs every callback that falls due, such as
     * playback completions.
     */
    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True only while player i is in the STARTED state.
     */
    private boolean playing(int i) {
        return shadowOf(players.get(i)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void musicAndSounds() {
        page.loopAudio("beep");
        page.playSoundClip("beep", 0.5f);
        page.playAudio("beep");
        play(1100);
        // After 1100 ms, the one-shot playAudio instance has completed and reported itself, while
        // the loop keeps playing.
        assertEquals("javascript:wacSoundInstanceDone('beep');", lastPageCall());
        page.playMidi("tune");
        play(1100);
        assertEquals("javascript:wacMidiPlaybackComplete();", lastPageCall());
        // the loop goes on until stopped
        assertTrue(playing(0) && players.get(0).isLooping());
        page.playAudio("beep");
        // Stopping reports the instance done at once, without waiting for the clip to end.
        page.stopAudio("beep");
        assertEquals("javascript:wacSoundInstanceDone('beep');", lastPageCall());
        // The stopped instance's player is released, which is the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(4)).getState());
        page.stopLoop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // the user's own song
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "music";
        picker.activityInfo.name = "music.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);
        page.pickSong();
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // The retriever shadow gives the picked URI a title, and the page receives it with the
        // apostrophe escaped for the JavaScript string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, song), MediaMetadataRetriever.METADATA_KEY_TITLE, "Joe's Song");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals("javascript:wacCustomSongPicked('Joe\\'s Song');", lastPageCall());
        // The picked song plays as a new looping player.
        assertTrue(playing(5) && players.get(5).isLooping());
    }

    @Test
    public void callOrOtherAppStopsMusic() {
        page.loopAudio("beep");
        page.playMidi("tune");
        idle();
        // A ringing call stops both the loop and the MIDI player.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing(0) || playing(1));
        page.loopAudio("beep");
        idle();
        AudioManager am = activity.getSystemService(AudioManager.class);
        // A permanent focus loss, delivered to the listener the app passed with its last focus
        // request, stops the new loop.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing(2));
        // no music without the focus
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        page.loopAudio("beep");
        page.playMidi("tune");
        assertEquals(3, players.size());
    }

    @Test
    public void musicPausesWithTheApp() {
        page.loopAudio("beep");
        page.playMidi("tune");
        idle();
        // Pausing the activity stops both players, and resuming starts both again.
        controller.pause();
        assertFalse(playing(0) || playing(1));
        controller.resume();
        assertTrue(playing(0) && playing(1));
    }

    @Test
    public void remoteMusicIsKeptOnlyWhenServed() throws Exception {
        // The server answers every path with the body "tune", with status 200 for /song.mp3 and
        // 404 for any other path.
        HttpServer web = HttpServer.create(new InetSocketAddress("10.203.0.1", 47310), 0);
        web.createContext("/", ex -> {
            byte[] body = "tune".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/song.mp3") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        try {
            // This path gets a 404, so nothing may be cached for it.
            page.loopAudio("http://10.203.0.1:47310/gone.mp3");
            page.loopAudio("http://10.203.0.1:47310/song.mp3");
            // the downloads run one after another; this runs after both
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The server stops in finally, so a timed-out wait still frees the port.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            web.stop(0);
        }
        // Downloaded loops are stored under files/app/audio, named after the last segment of the
        // URL.
        File audio = new File(activity.getFilesDir(), "app/audio");
        assertEquals("tune", new String(Files.readAllBytes(new File(audio, "song.mp3").toPath())));
        assertFalse(new File(audio, "gone.mp3").exists());
    }
}
