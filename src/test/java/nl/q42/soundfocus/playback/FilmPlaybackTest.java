/*
 * Tests film playback under Robolectric, from the microphone permission dialog to hearing the
 * soundtrack, timing the audio descriptions, pausing, ending the service's threads and taking new
 * time matches. filmPlaysFrom installs a ShadowAudioRecord source that feeds the service's
 * recording the soundtrack at real-time speed. PlayTest's pressPlay and play then start the screen
 * and its service. Checks read the status text, service.getAdTime() and played(), which lists the
 * "earcatch" log lines. Playback runs on the service's threads, so each step polls with waitFor
 * rather than asserting at once.
 */
package nl.q42.soundfocus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.EarcatchPlayActivity;
import nl.q42.soundfocus.api.json.Production;
import stubs.Soundtrack;

@RunWith(RobolectricTestRunner.class)
public class FilmPlaybackTest extends PlayTest {
    /**
     * The order matters: continueOnPermissionDialog compares the requested list in order, and the
     * result arrays passed to onRequestPermissionsResult line up with it index by index.
     */
    private static final String[] MICROPHONE = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};

    /**
     * The room's sound: the film's soundtrack from the given second on, which the microphone hears
     * as it plays, and silence after its end.
     */
    private static void filmPlaysFrom(float seconds) {
        // The same production and variant that ApiServer hashes into the package, so the app can
        // match what it hears against that package.
        float[] soundtrack = Soundtrack.of(101, "nl");
        // A one-element array, so the anonymous source can advance it. It starts 1000 samples
        // before the given second.
        int[] position = {(int) (seconds * Soundtrack.SAMPLE_RATE) - 1000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] audioData, int offset, int size, boolean isBlocking) {
                // Past the end, from is clamped to the length, so the copy count falls to zero and
                // no sample is copied.
                int from = Math.min(position[0], soundtrack.length);
                System.arraycopy(soundtrack, from, audioData, offset, Math.min(size, soundtrack.length - from));
                position[0] += size;
                try {
                    // The thread sleeps for the chunk's duration, which keeps the recording at
                    // real-time speed; a chunk of SAMPLE_RATE / 2 samples takes 500 ms.
                    Thread.sleep(size * 1000L / Soundtrack.SAMPLE_RATE);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples, which lets the service's recording
                    // thread stop.
                    return 0;
                }
                return size;
            }
        });
    }

    @Test
    public void asksForTheMicrophoneAndClosesWhenRefused() {
        pressPlay(101);
        continueOnPermissionDialog(MICROPHONE);

        // One denied permission out of two is enough for the microphone error dialog.
        screen.onRequestPermissionsResult(200, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> dialog() != null);
        assertEquals(android.view.View.VISIBLE, dialog().getContentView().getVisibility());
        assertEquals(screen.getString(R.string.microphone_access_error),
                ((android.widget.TextView) dialog().getContentView().findViewById(R.id.error_message)).getText().toString());
        pressDialogButton(R.string.abort_playback);
        waitFor(screen::isFinishing);
    }

    @Test
    public void aGrantStartsListening() {
        filmPlaysFrom(3);
        pressPlay(101);
        continueOnPermissionDialog(MICROPHONE);
        // The grant is made on the shadow first, so that any permission check the screen makes
        // afterwards also sees both permissions granted.
        shadowOf(app).grantPermissions(MICROPHONE);
        screen.onRequestPermissionsResult(200, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Either status passes, because listening can turn into playing before the poll sees it.
        waitFor(() -> status().equals(screen.getString(R.string.listening)) || status().equals(screen.getString(R.string.playing)));
    }

    @Test
    public void hearsTheFilmAndPlaysTheDescriptionsInTime() {
        filmPlaysFrom(1);
        pressPlay(101, MICROPHONE);
        assertNull(dialog());
        waitFor(() -> status().equals(screen.getString(R.string.listening)));
        waitFor(() -> status().equals(screen.getString(R.string.playing)));
        // The match is for the start of the recording, second 1; the recording took 2.5 s.
        long heard = service.getAdTime();
        // The expected time is 1000 + 2500 = 3500 ms; the window allows 50 ms less and up to 700
        // ms of delay.
        assertTrue("heard at " + heard, heard >= 3450 && heard < 4200);

        waitFor(() -> played().size() == 1);
        // Each log line reads "PLAY <time>:<index>", with runs of spaces collapsed by played().
        assertEquals(Arrays.asList("PLAY 4000:0000"), played());
        assertTrue(service.getAdTime() >= 4000 - 50);
        waitFor(() -> played().size() == 2);
        assertEquals("PLAY 6500:0001", played().get(1));
        assertTrue(service.getAdTime() >= 6500 - 50);

        screen.findViewById(R.id.play_status_visual).performClick();
        waitFor(() -> status().equals(screen.getString(R.string.paused)));
        // While paused, the service reports no film time, which is -1.
        assertEquals(-1, service.getAdTime());
        screen.findViewById(R.id.play_status_visual).performClick();
        waitFor(() -> status().equals(screen.getString(R.string.listening)));
    }

    @Test
    public void listeningAgainDuringADescriptionPlaysNoMoreOfThem() {
        filmPlaysFrom(1);
        pressPlay(101, MICROPHONE);
        waitFor(() -> played().size() == 1);
        service.postListening(); // as the time source does when it loses the film
        // Waiting past 6500 ms, where the second description is due, gives meaning to its absence
        // in the next check.
        waitFor(() -> service.getAdTime() >= 7000);
        assertEquals(Arrays.asList("PLAY 4000:0000"), played());
    }

    @Test
    public void aFilmWithoutItsFilesStillListens() {
        Production film = new Production();
        film.id = 101;
        film.title = "The Lighthouse Keeper";
        shadowOf(app).grantPermissions(MICROPHONE);
        // The production carries only an id and a title, with no downloaded package.
        play(new Intent(app, EarcatchPlayActivity.class).putExtra(EarcatchPlayActivity.PRODUCTION_EXTRA, film));
        waitFor(() -> status().equals(screen.getString(R.string.listening)));
    }

    @Test
    public void aDestroyedServiceEndsItsThreads() {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        filmPlaysFrom(1);
        pressPlay(101, MICROPHONE);
        waitFor(() -> status().equals(screen.getString(R.string.listening)));
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // Only the two threads that the service names are counted, which leaves out threads that
        // Robolectric or the recording start.
        started.removeIf(t -> !t.getName().equals("EarcatchPlayServiceThread") && !t.getName().equals("HashTimeSourceHandler"));
        assertEquals(2, started.size());
        service.onDestroy();
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void pastTheLastDescriptionTheScreenCloses() {
        // Starting at 25 s puts the film past its last description, so nothing plays before the
        // screen closes.
        filmPlaysFrom(25);
        pressPlay(101, MICROPHONE);
        waitFor(screen::isFinishing);
        assertTrue(played().isEmpty());
    }

    @Test
    public void aNewTimeWithinTwoSecondsKeepsTheSchedule() {
        filmPlaysFrom(25);
        pressPlay(101, MICROPHONE);
        long now = System.currentTimeMillis();
        service.postTime(new TimeMatch("nl", 10000, now));
        // The first match fixes the film's start at now - 10000, so getAdTime should track the
        // clock from there.
        long epoch = now - 10000;
        // 11500 is within 2000 ms of the running schedule's 10000, so it is logged as ignored and
        // the epoch stays.
        service.postTime(new TimeMatch("nl", 11500, now));
        assertTrue(Math.abs(service.getAdTime() - (System.currentTimeMillis() - epoch)) < 100);
        boolean ignored = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Time Source Debug Message")) ignored |= item.msg.startsWith("Ignoring new time");
        assertTrue(ignored);
        // 2500 lies 7500 ms away from the schedule, so it replaces the schedule and the time drops
        // below 3000.
        service.postTime(new TimeMatch("nl", 2500, now));
        assertTrue(service.getAdTime() < 3000);
    }
}
