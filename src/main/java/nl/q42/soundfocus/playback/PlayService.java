/*
 * Runs audio description playback for one production, kept in step with a time source that reports
 * where the production is. onStartCommand builds the time source, ad data source and player from
 * the static factories, and play() starts listening, holds a wake lock and enters the foreground.
 * Each TimeMatch passed to postTime sets playEpoch, the system time at ad time zero, and schedules
 * the next token on a background handler thread. Each finished ad chains the following one. State
 * changes, messages and debug text go to Callbacks, and the last message is replayed when
 * callbacks are attached.
 */
package nl.q42.soundfocus.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.EarcatchPlayActivity;
import nl.q42.soundfocus.api.json.Production;

public class PlayService extends Service {
    /**
     * Intent extra key under which onStartCommand expects the serialized Production.
     */
    public static final String PRODUCTION = PlayService.class.getCanonicalName() + ".production";

    /**
     * Set to STOPPED in onCreate and afterwards changed through setState, so callbacks hear of
     * every change.
     */
    private State state;

    private static final int NOTIFICATION_ID = 1;
    private final IBinder binder = new PlayBinder();

    private Production production;

    private PowerManager.WakeLock wakeLock;

    /**
     * These factories are read by onStartCommand, so they must be assigned before the service
     * receives a non-null intent.
     */
    public static TimeSourceFactory timeSourceFactory;
    public static ADPlayerFactory adPlayerFactory;
    public static ADDataSourceFactory adDataSourceFactory;
    /**
     * Null until setCallbacks; startForeground before Android O reads the activity class and extra
     * key from it.
     */
    Callbacks callbacks;
    private HandlerThread serviceThread;
    /**
     * Runs on serviceThread's looper; the delayed play and finish runnables execute there, off the
     * main thread.
     */
    private Handler handler;

    private TimeSource timeSource;
    private ADDataSource adDataSource;
    private ADPlayer adPlayer;

    /**
     * Zero means no time match yet, which getAdTime reports as -1; stop() resets it to zero.
     */
    private long playEpoch = 0;
    /**
     * The token most recently scheduled; a scheduled runnable plays only while this is still its
     * own token, so abortNext or a later enqueue cancels earlier ones.
     */
    private ADToken nextToken;
    private Object tokenLock = new Object();


    /**
     * Pushes the current state at once and replays the last stored message, so a newly attached UI
     * catches up; the argument must not be null.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
        callbacks.onChangeState(state);
        if (last_message_string_id != null) callbacks.postNotification(last_message_string_id, last_message_args);
    }

    /**
     * Cleared by play, stop and error so a stale message is not replayed to new callbacks.
     */
    private Integer last_message_string_id;
    private Object[] last_message_args;

    private void setState(State state) {
        // Don't ignore state changes to ERROR state, even if it's the same.
        if (state == State.ERROR || state != this.state) {
            this.state = state;
            notifyStateChange();
        }
    }

    /**
     * Returns whether the epoch changed. Example: matchTime 100000 and adTime 40000 give 60000;
     * with playEpoch at 61500 the difference is 1500, so it is kept unless forced.
     */
    private boolean setEpoch(long systemTime, long adTime, boolean force) {
        long newEpoch = systemTime - adTime;

        // Leave some room for error: unless forced, differences of up to 2000 ms are ignored.
        if (force || Math.abs(newEpoch - playEpoch) > 2000) {
            playEpoch = newEpoch;
            return true;
        }
        postDebugMessage(String.format("Ignoring new time, difference too small (old %d, new %d)", playEpoch, newEpoch));
        return false;
    }

    // Returns -1 if the timings to the server are not yet known
    public long getAdTime() {
        // Example: with playEpoch 60000 at system time 100500 this returns 40500 ms into the
        // production.
        if (playEpoch == 0)
            return -1l;
        else
            return System.currentTimeMillis() - playEpoch;
    }

    /**
     * The player is prepared before taking the lock. Delay is startTime minus current ad time,
     * e.g. 45000 - 40500 = 4500 ms; a start already passed gives a zero or negative delay, so the
     * runnable runs as soon as the thread is free.
     */
    public void enqueue(final ADToken token) {
        if(token == null) return;
        final ADPlayer.AdPlayable playable = adPlayer.preparePlayer(token);
        synchronized(tokenLock) {
            // Overwriting the token makes any earlier scheduled runnable fail its identity check
            // and skip playing.
            nextToken = token;
            long delay = token.startTime - getAdTime();
            System.out.println(String.format("Delay: %dms", delay));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(nextToken == token) {
                        // Marked before playing, so the data source records it even if playback is
                        // stopped midway.
                        adDataSource.markPlayed(token);
                        Log.d("earcatch", String.format("PLAY    %8d:%04d", token.startTime, token.ad));
                        playable.play(new ADPlayer.DoneCallback() {
                            @Override
                            public void done() {
                                // Chains the next ad after this one finishes, so playback
                                // continues without a new time match. A null result (a wait at a
                                // light cue) ends the chain silently, and so does a token that
                                // was aborted or replaced while it played.
                                if (PlayService.this.nextToken != token) return;
                                ADToken nextToken = adDataSource.findNextAd(token);
                                if (nextToken != null) {
                                    // An end token triggers the delayed finish instead of another
                                    // play.
                                    if (nextToken.isEnd()) {
                                        finish();
                                    }
                                    else {
                                        enqueue(nextToken);
                                    }
                                }
                            }
                        });
                    }
                }
            }, delay);
        }
    }

    /**
     * Runnables already queued stay queued but skip their play, and an ad already playing runs on
     * but does not chain the next one.
     */
    public void abortNext() {
        synchronized(tokenLock) {
            nextToken = null;
        }
    }

    /**
     * Ignored while STOPPED. A cue found for the offset sets a barrier and forces the epoch;
     * otherwise the epoch changes only when it moves more than 2000 ms. When the time is ignored,
     * the existing schedule continues untouched.
     */
    public void postTime(final TimeMatch match) {
        if(state == State.STOPPED)
            return;
        int cueIdx = adDataSource.findCueIdx(match.offset);
        if(cueIdx != -1) {
            adDataSource.setBarrier(cueIdx);
        } else {
            System.out.println(String.format("Could not find cue for %d", match.offset));
        }
        // Return if ignored new time
        if (!setEpoch(match.matchTime, match.offset, cueIdx != -1)) {
            System.out.println("ignoring new offset");
            return;
        }
        // Drops the schedule built from the old epoch so it cannot play alongside the new one.
        abortNext();
        System.out.println(String.format("Play time: %d", getAdTime()));
        // A null token still moves the state to PLAYING, but enqueue then returns without
        // scheduling anything.
        ADToken token = adDataSource.findNextAD(match.variant, match.offset);
        if(token != null && token.isEnd()) {
            finish();
        } else {
            System.out.println(String.format("Received new match, variant '%s', part %d, ad_time(%d) = sys_time(%d)", match.variant, match.part, match.offset, match.matchTime));
            setState(PlayService.State.PLAYING);
            enqueue(token);
        }
    }

    /**
     * Only drops the scheduled ad; an ad already playing is not stopped, but its done callback no
     * longer chains.
     */
    public void postListening() {
        if(state == State.LISTENING)
            return;
        abortNext();
        System.out.println("Listening again...");
        setState(PlayService.State.LISTENING);
    }

    /**
     * error() clears the stored message, so storing after it keeps an error message available for
     * replay in setCallbacks.
     */
    public void postMessage(TimeReceiver.MessageType type, int string_id, Object... args) {
        if (type == TimeReceiver.MessageType.ERROR) {
            error();
        }
        last_message_args = args;
        last_message_string_id = string_id;
        if (callbacks != null) callbacks.postNotification(string_id, args);
    }

    @Override
    public void onCreate() {
        // A partial wake lock keeps the CPU running during playback; play acquires it, and stop,
        // error and onDestroy release it.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) throw new AssertionError();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "earcatch:PlayServiceWakeLock");
        serviceThread = new HandlerThread("EarcatchPlayServiceThread");
        serviceThread.start();
        handler = new Handler(serviceThread.getLooper());
        state = State.STOPPED;
        // Baseline for the millisecond prefix on debug lines.
        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Android O and later require a notification channel before a foreground notification;
     * production must already be set by onStartCommand.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "nl.soundfocus.earcatch";
        String channelName = "Earcatch Play Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) throw new AssertionError();
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(production.title)
                .setContentText(this.getResources().getString(R.string.playing))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else {
            // Before Android O the notification opens the activity named by callbacks, carrying
            // the production as an extra.
            Intent playIntent = new Intent(getApplicationContext(), callbacks.getNotificationActivity());
            playIntent.putExtra(callbacks.getNotificationProductionExtra(), production);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "nl.soundfocus.earcatch")
                    .setContentTitle(production.title)
                    .setContentText(this.getResources().getString(R.string.playing))
                    .setColor(ContextCompat.getColor(this, R.color.background))
                    .setSmallIcon(R.drawable.notification)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * These permission queries delegate to timeSource, which exists only after onStartCommand
     * received an intent.
     */
    public String [] getRequiredPermissions() {
        return timeSource.getRequiredPermissions();
    }

    public int getPermissionRationale() {
        return timeSource.getPermissionRationale();
    }

    public int getPermissionErrorText() {
        return timeSource.getPermissionErrorText();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("PlayService onStartCommand");
        // A null intent leaves the production and its collaborators as they were.
        if (intent != null) {
            production = (Production) intent.getSerializableExtra(PRODUCTION);
            timeSource = timeSourceFactory.createTimeSource(this, production);
            adDataSource = adDataSourceFactory.createAdDataSource(this, production);
            adPlayer = adPlayerFactory.createPlayer(this, production);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * FINISHED is only sent to callbacks by finish and is never stored in state.
     */
    public enum State {
        LISTENING,
        PLAYING,
        STOPPED,
        FINISHED,
        ERROR
    }

    private void notifyStateChange() {
        if (callbacks != null) {
            callbacks.onChangeState(state);
        }
    }

    /**
     * Acts only from STOPPED, so a playing or errored service must be stopped first; state goes to
     * LISTENING before acquisition starts.
     */
    public void play() {
        if (state == State.STOPPED) {
            setState(PlayService.State.LISTENING);
            System.out.println("Starting to play");
            wakeLock.acquire();
            timeSource.startAcquisition();
            startForeground();
            last_message_string_id = null;
        }
    }

    /**
     * The same teardown as stop, but it keeps playEpoch and ends in ERROR, from which play() does
     * nothing until stop() runs.
     */
    private void error() {
        timeSource.stopAcquisition();
        abortNext();
        adPlayer.stop();
        stopForeground(true);
        if (wakeLock.isHeld()) wakeLock.release();
        setState(PlayService.State.ERROR);
        last_message_string_id = null;
    }

    /**
     * Resetting playEpoch makes getAdTime return -1 until the next match.
     */
    public void stop() {
        if (state != PlayService.State.STOPPED) {
            timeSource.stopAcquisition();
            abortNext();
            adPlayer.stop();
            stopForeground(true);
            if (wakeLock.isHeld()) wakeLock.release();
            setState(PlayService.State.STOPPED);
            last_message_string_id = null;
            playEpoch = 0;
        }
    }

    /**
     * After 2000 ms on the service thread this reports FINISHED to callbacks directly, leaving the
     * stored state unchanged.
     */
    public void finish() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onChangeState(State.FINISHED);
            }
        }, 2000);
    }

    public interface Callbacks {
        Class getNotificationActivity();
        String getNotificationProductionExtra();
        void onChangeState(State state);
        EarcatchPlayActivity getActivity();
        void postNotification(int string_id, Object...args);
        void setDebugText(String text);
    }

    /**
     * Accumulates every debug line for the life of the service and resends the whole text on each
     * message.
     */
    StringBuilder debugTextBuilder = new StringBuilder();
    long startTime = 0;

    public void postDebugMessage(String dbg) {
        Log.d("Time Source Debug Message", dbg);
        debugTextBuilder.append(String.format("%d ", System.currentTimeMillis() - startTime));
        debugTextBuilder.append(dbg);
        debugTextBuilder.append('\n');
        if (callbacks != null) {
            callbacks.setDebugText(debugTextBuilder.toString());
        }
    }

    @Override
    public void onDestroy() {
        // The second release is guarded by isHeld, since stop may already have released the lock.
        stop();
        serviceThread.quit();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Returned from onBind, so clients bound in the same process call this service instance
     * directly.
     */
    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    /**
     * Returns null while no callbacks are attached.
     */
    public EarcatchPlayActivity getActivity() {
        if (callbacks == null) return null;
        return callbacks.getActivity();
    }

    public enum Error {
        WIFI_OFF
    }
}
