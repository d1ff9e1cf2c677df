/*
 * Drives AlarmPlayerService under Robolectric by building it with an ACTION_START intent that
 * carries a ring as JSON, then moving the main looper's clock forward to watch volume, tone,
 * vibration, speech and the service stopping itself. Both tests share the AudioManager and the
 * stream maximum that play sets, so every volume is checked as a fraction of that maximum. The
 * first test follows a tone ring through its ramp and its duration to destroy. The second plays a
 * saved sound with the ramp off and ends it with a stop request.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** The alarm player, started with a ring as AlarmReceiver starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    // A fine scale, so that each step of the ramp shows.
    private final int max = 100;

    /**
     * The alarm stream's maximum is set before create and the first start command (start id 1), so
     * every volume the service sets falls on the 100-step scale; for example, 0.20 of it is 20.
     */
    private ServiceController<AlarmPlayerService> play(String ring) {
        shadowOf(audio).setStreamMaxVolume(max);
        Intent start = new Intent(app, AlarmPlayerService.class).setAction(AlarmPlayerService.ACTION_START).putExtra("ring", ring);
        return Robolectric.buildService(AlarmPlayerService.class, start).create().startCommand(0, 1);
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * idleFor runs every main-looper task that falls due within the span, so timed steps such as
     * ramp increments and the end of the duration fire as the clock advances.
     */
    private static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void toneRampsUpVibratesSpeaksAndStopsAfterDurationRestoringVolume() {
        // A volume of 3 before the ring lets the test check, after destroy, that the earlier
        // volume came back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        ServiceController<AlarmPlayerService> sc = play("{\"title\":\"Подъём\",\"volume\":80,\"duration\":60,"
                + "\"melody\":\"urgent\",\"vibe\":\"short\",\"voice\":\"Пора на пары\"}");
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        // Straight after start the stream sits at 20% of the maximum, which is 20, before any ramp
        // step.
        assertEquals(Math.round(max * 0.20f), volume());
        // Lets the service's posted work run, so that a tone has played before the check.
        Page.idle();
        assertEquals(92, ShadowToneGenerator.getPlayedTones().get(0).type());

        Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 280, 500}, shadowOf(vibrator).getPattern());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric's engine never initialises on its own, so onInit is called by hand; only
        // after SUCCESS does the voice text appear as spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Пора на пары", shadowOf(tts).getLastSpokenText());

        // At 4 s the ramp has not yet moved off its starting 20.
        after(4);
        assertEquals(Math.round(max * 0.20f), volume());
        // At 20 s in total the volume is 35, and over 20 tones have played, so the tone repeats.
        after(16);
        assertEquals(Math.round(max * 0.35f), volume());
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 20);
        // At 45 s in total it has reached the requested 80, and the 60-second duration has not yet
        // run out.
        after(25);
        assertEquals(Math.round(max * 0.80f), volume());
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        // At 60 s in total the duration is over and the service has stopped itself.
        after(15);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());

        // Destroy puts back the volume of 3, stops the vibration and shuts down the speech engine.
        sc.destroy();
        assertEquals(3, volume());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void savedSoundPlaysLoopingInsteadOfToneAndStopRequestEndsIt() throws Exception {
        // Saves the base64 data as a sound named "bell" and returns the file path that the ring
        // then names.
        String path = AlarmStore.saveSound(app, "bell", "UklGRgAAAAA=");
        // Registers a 3000 ms clip with no preparation delay, so that ShadowMediaPlayer can
        // prepare this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // With the ramp off, the volume goes straight to 50% of the maximum, and vibrate false
        // turns vibration off.
        ServiceController<AlarmPlayerService> sc = play("{\"sound\":\"" + path + "\",\"ramp\":false,\"volume\":50,\"vibrate\":false}");
        Page.idle();
        // Reads the service's private player field by reflection.
        MediaPlayer player = (MediaPlayer) Page.field(sc.get(), null, "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(Math.round(max * 0.5f), volume());

        // stop sends a start intent to the service; the test hands it to the same controller as
        // start id 2, as Android would deliver it.
        AlarmPlayerService.stop(app);
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}
