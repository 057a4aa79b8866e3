/*
 * Listens through the microphone and works out how far into a known audio variant the room
 * currently is, by comparing a perceptual hash of a short recording against precomputed hashes.
 * The constructor loads every ".hash" file under the production's variants directory into
 * variantHashes. startAcquisition creates a HandlerThread and a worker pool and posts the first
 * recording. Each recording runs on the handler thread and calls findMatch, which fans the
 * distance work out to the pool and then schedules the next recording. stopAcquisition must follow
 * startAcquisition, because it dereferences the handler; clearing the handler under handlerMutex
 * turns any later reposting into a no-op.
 */
package nl.q42.soundfocus.playback.classic;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.playback.PlayService;
import nl.q42.soundfocus.playback.TimeMatch;
import nl.q42.soundfocus.playback.TimeSource;

import org.apache.commons.io.FilenameUtils;
import org.ralvenor.phashaudio.AudioHashDistance;
import org.ralvenor.phashaudio.AudioHashInfo;
import org.ralvenor.phashaudio.AudioHasher;

public class HashTimeSource extends TimeSource {

	@Override
	public String[] getRequiredPermissions() {
		return new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};
	}

	@Override
	public int getPermissionRationale() {
		return R.string.microphone_rationale;
	}

	@Override
	public int getPermissionErrorText() {
		return R.string.microphone_access_error;
	}

	/**
	 * Pairs a variant name, taken from the hash file's base name, with the hash loaded from that
	 * file; the name is what goes into a posted TimeMatch.
	 */
	private static class VariantHash {
		public String variant;
		public AudioHashInfo hash;

		public VariantHash(String variant, AudioHashInfo hash) {
			this.variant = variant;
			this.hash = hash;
		}
	}

	Context context;

	private static final int SAMPLE_RATE = 8000;
	/**
	 * These samples are recorded and then thrown away at the start; 1000 samples at 8000 Hz is 125
	 * ms.
	 */
	private static final int RECORD_EXTRA_SAMPLES = 1000;
	private static final int RECORDING_LENGTH_MS = 2500;


    private AudioHasher hasher = new AudioHasher(SAMPLE_RATE);
	private ArrayList<VariantHash> variantHashes = new ArrayList<>();

	private HandlerThread acquisitionThread;
	/**
	 * Guards handler so that stopAcquisition clearing it cannot interleave with startRecording or
	 * recordAgain posting to it.
	 */
	Object handlerMutex = new Object();
	private Handler handler;

	private ExecutorService pool;

	public HashTimeSource(PlayService service, Production production) {
        super(service);

        context = service;

        // Resolves to "<external files dir>/<production id>/variants".
        String variantRoot = String.format("%s/%d/variants", getExternalFilePath(), production.id);
        File variantRootDir = new File(variantRoot);
        System.out.println(variantRootDir.toString());
        if(!variantRootDir.exists()) System.out.println("error");
        // listFiles() returns null when the directory is missing, which gives no hashes.
        for(File hashFile : variantRootDir.exists() ? variantRootDir.listFiles() : new File[0]) {
            String hashFilePath = hashFile.getAbsolutePath();
            // Only files with the extension "hash" are loaded; any other file in the directory is
            // ignored.
            if (FilenameUtils.getExtension(hashFilePath).equals("hash")) {
                loadHashInfo(hashFilePath);
            }
        }

	}

	@Override
	public void startAcquisition() {
		// The thread must be started before getLooper is called below, since the Looper only
		// exists once the thread runs.
		acquisitionThread = new HandlerThread("HashTimeSourceHandler");
		acquisitionThread.start();

		synchronized (handlerMutex) {
			handler = new Handler(acquisitionThread.getLooper());
		}

		// Uses at least two workers: one core gives 2 threads, eight cores give 8.
		pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

		startRecording();
	}

	@Override
	public void stopAcquisition() {
	    synchronized (handlerMutex) {
            // Quitting the looper drops pending delayed recordings, and the null handler makes
            // later posts no-ops. shutdownNow interrupts running distance tasks, and later
            // submissions are rejected.
            handler.getLooper().quit();
            handler = null;
            pool.shutdownNow();
        }
	}

	/**
	 * Runs on the acquisition thread and blocks on each future in turn, so a result is only posted
	 * after every submitted comparison has finished.
	 */
	private void findMatch(long recordingStarted, float[] buffer) {
		System.out.println("Calculating subHash");
		AudioHashInfo subHash = hasher.calc(buffer, 12);

		AudioHashDistance match = null;
		VariantHash bestVariant = null;

		List<Future<AudioHashDistance>> futures = new ArrayList<>();
		for (VariantHash v : variantHashes) {
			Future<AudioHashDistance> newFuture = getDistanceFuture(subHash, v.hash);
			if(newFuture != null)
				futures.add(newFuture);
		}

		for(int i=0;i<futures.size();i++) {
			Future<AudioHashDistance> f = futures.get(i);
			try {
				AudioHashDistance dist = f.get();

				// Determine closest one
				if(match == null || dist.cs > match.cs){
					match = dist;
					bestVariant = variantHashes.get(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With no result, or a best cs below 0.7, recording restarts with no delay.
		if(match == null || match.cs < 0.7) {
            recordAgain(0);
			return;
		}

		// Converts the match position to seconds, then to whole milliseconds; for example, 12.5 s
		// becomes 12500. The result is paired with the wall-clock time at which the analysed audio
		// began.
		float matchOffset = hasher.getSecsOffset(SAMPLE_RATE, match.pos);
		postTimeMatch(new TimeMatch(bestVariant.variant, (long)(matchOffset * 1000.0), recordingStarted));
        // 1000*60*5 is 300000 ms, so after a match the next attempt runs five minutes later.
        recordAgain(1000*60*5);
	}

    private Runnable recordRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Create recorder
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, 80000);

                // Timestamp when recording starts
                long recordingStarted = System.currentTimeMillis();
                recorder.startRecording();

                // 8000 * 2500 / 1000 is 20000 samples, so 21000 samples are read in one blocking
                // call.
                int lengthSamples = SAMPLE_RATE * RECORDING_LENGTH_MS / 1000;
                float[] buffer = new float[lengthSamples + RECORD_EXTRA_SAMPLES];
                int res = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                recorder.release();

                // If the read returns any count other than the full length, this attempt ends
                // without calling findMatch or posting another recording.
                if (res != buffer.length) return;

                // Crop off the first RECORD_EXTRA_SAMPLES
                float[] croppedBuffer = new float[lengthSamples];
                for (int i = 0; i < croppedBuffer.length; i++) {
                    croppedBuffer[i] = buffer[i + RECORD_EXTRA_SAMPLES];
                }

                // Shift the start time by the duration of the cropped samples
                findMatch(recordingStarted + 1000 * RECORD_EXTRA_SAMPLES / SAMPLE_RATE, croppedBuffer);

            }
        };
    }

    private void startRecording() {
	    synchronized (handlerMutex) {
            if(handler != null) {
                handler.post(recordRunnable());
            }
        }
    }

    /**
     * Returns null once the pool has been shut down, and findMatch leaves that variant out.
     */
    private Future<AudioHashDistance> getDistanceFuture(final AudioHashInfo subHash, final AudioHashInfo baseHash) {
	    try {
            return pool.submit(new Callable<AudioHashDistance>() {
                @Override
                public AudioHashDistance call() {
                    return getDistance(subHash, baseHash);
                }
            });
        } catch (RejectedExecutionException e) {
	        return null;
        }
    }

    private AudioHashDistance getDistance(AudioHashInfo subHash, AudioHashInfo baseHash) {
        AudioHashDistance dist = hasher.audiohash_distance_ber(subHash, baseHash,
                0.15f,
                12);

        System.out.println(" -> distance: " + dist.pos + " " + dist.cs + " " +
                hasher.getSecsOffset(SAMPLE_RATE,dist.pos));

        return dist;
    }

    /**
     * Each line is parsed as a long and narrowed to an int, keeping the low 32 bits, so 4294967295
     * becomes -1. A line that is not a number throws NumberFormatException out of the constructor.
     * After an I/O error the variant is still added, with whatever lines were read, which may be
     * none.
     */
    private void loadHashInfo(String variantHashFile) {
	    List<Integer> ints = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(variantHashFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                ints.add( (int)Long.parseLong(line) );
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AudioHashInfo info = new AudioHashInfo();
        info.hasharray = nl.q42.soundfocus.Util.toPrimitive(ints.toArray(new Integer[0]));

        variantHashes.add(new VariantHash( FilenameUtils.getBaseName(variantHashFile), info ));
    }

    private String getExternalFilePath(){
        File efd = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; construction then
        // fails with an AssertionError.
        if (efd == null) throw new AssertionError();
        return efd.getPath();
    }

    /**
     * A delay of 0 queues the recording at once, behind any work already on the handler thread.
     */
    private void recordAgain(int delayMs) {
        synchronized (handlerMutex) {
            if(handler != null)
                handler.postDelayed(recordRunnable(), delayMs);
        }
    }
}
