/*
 * Plays ad clips for one production through a single MediaPlayer. preparePlayer finds the clip's
 * file name in entries by variant and index, and reads the whole file into memory right away. The
 * AdPlayable it returns resets the shared player, sets that data, prepares and starts. When the
 * clip completes it calls the done callback. Because every playable shares one MediaPlayer,
 * playing or stopping any of them ends whatever clip was playing.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import nl.q42.soundfocus.api.json.Production;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class EarcatchADPlayer implements ADPlayer {
    private final Context context;
    private final HashMap<String, byte[]> ivs;

    @Override
    public AdPlayable preparePlayer(ADToken ad) {
        // The variant must be a key in entries and the index must be in range, or the lookup
        // throws before any file is read.
        String fileName = entries.get(ad.variant) [ad.ad].file;
        System.out.println("Preparing " + fileName);
        MediaDataSource source = loadEncryptedAD(fileName);
        return new AdPlayable() {
            @Override
            public void play(final DoneCallback doneCallback) {
                System.out.println("Playing " + fileName);
                // reset returns the player to idle, which setDataSource needs after an earlier
                // clip has played or been stopped.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(source);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (doneCallback != null) doneCallback.done();
                    }
                });
                try {
                    // prepare runs synchronously on the calling thread. If it throws, the error is
                    // printed, nothing plays and doneCallback is never called.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancel() {
                // The next play calls reset first, so the stopped player can be reused.
                mediaPlayer.stop();
            }
        };
    }

    private String getExternalFilePath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and here that
        // becomes an AssertionError.
        File efd = context.getExternalFilesDir(null);
        if (efd == null) {
            throw new AssertionError();
        }
        return efd.getPath();
    }


    private byte[] getIv(String filename) {
        return null;
    }

    private MediaDataSource loadEncryptedAD(String filename) {
        String cryptedPath = getExternalFilePath(context)+
                "/"+production.id+"/"+filename;
        byte[] decipheredData = new byte[1];
        try (InputStream in = new FileInputStream(cryptedPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.out.println("start decrypt");
            IOUtils.copy(in, out);
            System.out.println("finish decrypt");
            // Any exception while reading leaves the initial one-byte array as the data.
            decipheredData = out.toByteArray();
        } catch (Exception e) {
        }
        return new BufferedMediaSource(decipheredData);

    }

    @Override
    public void stop() {
        // Returns the shared player to idle, which halts any clip that is playing.
        mediaPlayer.reset();
    }

    private final Production production;

    private MediaPlayer mediaPlayer;

    /**
     * Maps variant name to entries in the same shape ADCache.loadAd returns.
     */
    private final HashMap<String, AdEntry[]> entries;

    public EarcatchADPlayer(Context context, HashMap<String, byte[]> ivs,
                            HashMap<String, AdEntry[]> entries, Production production) {
        this.context = context;
        this.ivs = ivs;
        this.production = production;
        this.entries = entries;
        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        // Android requires the WAKE_LOCK permission for it.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                );
    }
}
