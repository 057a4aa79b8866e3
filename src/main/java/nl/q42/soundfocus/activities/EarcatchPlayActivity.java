/*
 * Full-screen playback screen for the one production passed in its intent. It starts and binds
 * PlayService and hands it a Callbacks object. It then turns the service's state changes, status
 * messages and Wi-Fi or location errors into UI updates and modal dialogs. Service callbacks are
 * posted to a main-looper handler before they touch views. Every dialog reuses one overlay view,
 * which is detached from the layout in onCreate and shown inside a PopupWindow by DialogBuilder.
 * Playback starts only once all permissions the service reports as required are granted. While the
 * activity lives, a background thread copies logcat output into a file.
 */
package nl.q42.soundfocus.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.wasabeef.blurry.Blurry;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.playback.PlayService;

public class EarcatchPlayActivity extends Activity {

    /**
     * Key under which the Production travels to this activity, and which
     * getNotificationProductionExtra hands to the service for its notification.
     */
    public static final String PRODUCTION_EXTRA = ProductionDetailActivity.class.getCanonicalName() + ".PRODUCTION";
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the poster load from
     * being collected before it finishes.
     */
    Target posterLoadTarget;
    Production production;
    /**
     * The dialog that is currently open, or null; closeDialog and DialogBuilder.show dismiss it
     * before it is replaced.
     */
    public PopupWindow popupWindow;
    /**
     * Error overlay that is detached from the layout in onCreate, so it can become the content of
     * each PopupWindow.
     */
    ViewGroup dialogContainer;
    /**
     * Created in onCreate, before onStart binds the service, so it exists before any callback
     * posts to it.
     */
    private Handler playServiceHandler;

    /**
     * Set once bound and cleared on disconnect and in onDestroy; click handlers check it for null.
     */
    private PlayService playService;


    /**
     * Hooks that PlayService calls. The ones that change views post their work to
     * playServiceHandler, so the views are touched only on the UI thread.
     */
    private PlayService.Callbacks callbacks = new PlayService.Callbacks() {
        @Override
        public Class getNotificationActivity() {
            return EarcatchPlayActivity.class;
        }

        @Override
        public String getNotificationProductionExtra() {
            return PRODUCTION_EXTRA;
        }

        @Override
        public void onChangeState(final PlayService.State state) {

            playServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateState(state);
                }
            });

        }

        @Override
        public void postNotification(final int string_id, final Object... arguments) {
            playServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView status = findViewById(R.id.play_status);
                    status.setText(getResources().getString(string_id, arguments));
                }
            });
        }

        @Override
        public EarcatchPlayActivity getActivity() {
            return EarcatchPlayActivity.this;
        }

        @Override
        public void setDebugText(final String dbg) {
            playServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    EditText et = findViewById(R.id.debugText);
                    et.setText(dbg);
                }
            });
        }

    };


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to PlayService, cast the IBinder and get the PlayService instance
            PlayService.PlayBinder binder = (PlayService.PlayBinder) service;
            playService = binder.getService();

            // Callbacks are registered before playback can start, so the first state change
            // already reaches updateState.
            playService.setCallbacks(callbacks);

            boolean allPermissionsGranted = true;

            String[] required_permissions = playService.getRequiredPermissions();
            // Stops at the first missing permission; the dialog then asks for the whole required
            // set again.
            for (String p : required_permissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    requestRequiredPermissions();
                    break;
                }
            }

            // When nothing is missing, playback starts right away without any dialog.
            if (allPermissionsGranted) {
                startPlayback();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playService = null;
        }
    };

    /**
     * Maps a reported Wi-Fi problem to a modal dialog, and NONE dismisses whatever dialog is open.
     * The work is posted to the main handler, so callers need not be on the UI thread.
     */
    public void setWifiError(final WifiError state) {
        playServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case UNAVAILABLE:
                        // No Wi-Fi found: the only option closes the playback screen.
                        buildDialog()
                                .setTitle(R.string.wifi_not_found_caption)
                                .setMessage(R.string.wifi_not_found_error_text)
                                .addButton(new Runnable() { public void run() {
                                    finish();
                                }}, R.string.abort_playback)
                                .show();
                        break;
                    case WIFI_OFF:
                        buildDialog()
                                .setTitle(R.string.wifi_off_error_caption)
                                .setMessage(R.string.wifi_off_error_text)
                                .addButton(new Runnable() { public void run() {
                                    // The playback screen closes first, and the Wi-Fi settings
                                    // open in its place.
                                    finish();
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }}, R.string.open_wifi_menu)
                                .addButton(new Runnable() { public void run() {
                                    onBackPressed();
                                }}, R.string.abort_playback)
                                .show();
                        break;
                    case LOCATION_OFF:
                        buildDialog()
                                .setTitle(R.string.location_off_error_caption)
                                .setMessage(R.string.location_off_error_text)
                                .addButton(new Runnable() { public void run() {
                                    // Unlike the Wi-Fi case, the activity stays alive, and the
                                    // dialog is closed when the button is pressed.
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }}, R.string.open_privacy_menu)
                                .addButton(new Runnable() { public void run() {
                                    onBackPressed();
                                }}, R.string.abort_playback)
                                .show();
                        break;
                    case NONE:
                        closeDialog();
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when no dialog is open, so calling it twice is harmless.
     */
    public void closeDialog() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Fluent builder that fills the shared overlay with a title, a message and buttons, then shows
     * it; buildDialog creates a new one for each dialog.
     */
    public class DialogBuilder {
        final ViewGroup container;

        public DialogBuilder(final ViewGroup container) {
            this.container = container;
            // The same container serves every dialog, so the buttons of the previous dialog are
            // removed here; without this they would pile up.
            ViewGroup button_list = container.findViewById(R.id.error_button_list);
            button_list.removeAllViews();
        }

        public DialogBuilder setTitle(int string_id, Object... args) {
            TextView t = container.findViewById(R.id.error_title);
            t.setText(getResources().getString(string_id, args));
            return this;
        }

        public DialogBuilder setMessage(int string_id, Object... args) {
            TextView t = container.findViewById(R.id.error_message);
            t.setText(getResources().getString(string_id, args));
            return this;
        }

        public DialogBuilder addButton(final Runnable runnable, int string_id, Object... args) {
            // The style comes in through the ContextThemeWrapper, and defStyleAttr 0 keeps a
            // default button style from overriding it.
            Button b = new Button(new ContextThemeWrapper(EarcatchPlayActivity.this, R.style.frameless_button_menu), null, 0);
            b.setText(getResources().getString(string_id, args));
            ViewGroup button_list = container.findViewById(R.id.error_button_list);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is posted rather than run directly, so it runs after the click
                    // handling has finished and the dialog has been closed.
                    new Handler(Looper.getMainLooper()).post(runnable);
                    closeDialog();
                }
            });
            button_list.addView(b);
            return this;
        }

        /**
         * buildDialog passes dialogContainer, so the container filled here is the one the popup
         * shows. Any previous popup is dismissed first.
         */
        public DialogBuilder show() {
            View playMainView = findViewById(R.id.playMain);
            if (popupWindow != null) popupWindow.dismiss();
            container.setVisibility(View.VISIBLE);
            // Sized to playMain so the dialog covers the whole screen; the true flag makes the
            // popup focusable so it takes input.
            popupWindow = new PopupWindow(dialogContainer, playMainView.getWidth(), playMainView.getHeight(), true);
            popupWindow.showAtLocation(playMainView, Gravity.CENTER, 0, 0);
            return this;
        }
    }

    public DialogBuilder buildDialog() {
        return new DialogBuilder(dialogContainer);
    }



    /**
     * Needs a bound playService; it is called only from the connection callback and after
     * permissions are granted.
     */
    public void startPlayback() {
        playService.play();
    }

    /**
     * Restart playback
     */
    public void restart() {
        playService.stop();
        playService.play();
    }

    /**
     * The system request is made only after the user presses continue. Its result arrives in
     * onRequestPermissionsResult under request code 200.
     */
    private void requestRequiredPermissions() {
        buildDialog()
                .setTitle(R.string.permission_required)
                .setMessage(playService.getPermissionRationale())
                .addButton(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(playService.getRequiredPermissions(), 200);
                    }
                }, R.string.continue_label)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any permission result leads here.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        // Any single denial shows the error dialog, and that dialog's only button closes the
        // activity. An empty result array, an interrupted request, counts as a denial.
        if (grantResults.length == 0) {
            showPermissionError();
            return;
        }
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                showPermissionError();
                return;
            }
        }

        startPlayback();
    }

    /**
     * The dialog's single button ends the activity.
     */
    public void showPermissionError() {
        buildDialog()
                .setTitle(R.string.permission_required)
                .setMessage(playService.getPermissionErrorText())
                .addButton(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, R.string.abort_playback)
                .show();
    }



    // Appends the logcat output to play.log in the app's external files dir
    private class LogThread extends Thread {
        /**
         * Both fields are assigned in run; quit closes them to end the copy loop.
         */
        FileWriter fw;
        Process process;
        /**
         * Closing the writer and killing the logcat process make readLine return null or the next
         * write throw. Either way run ends, so onDestroy can join the thread.
         */
        public void quit() throws IOException {
            fw.close();
            process.destroyForcibly();

        }
        @Override
        public void run() {
            File logFile = new File(EarcatchPlayActivity.this.getExternalFilesDir(null), "play.log");

            try {
                fw = new FileWriter(logFile, true);
                // System.out output shows up in logcat, so this line marks the start of playback
                // in the captured log.
                System.out.println(String.format("Starting playback of production %d (%s)", production.id, production.title));

                // Streams every tag at verbose level until the process is destroyed.
                process = Runtime.getRuntime().exec("logcat *:V");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    fw.write(line);
                    fw.write('\n');
                    // Flushed after each line, so the file stays current even if the process is
                    // killed.
                    fw.flush();

                }
            } catch(IOException e) {
                // Expected when quit closes the writer or stream; it simply ends the thread.
                System.out.println("quitting log");
            }

        }
    }

    LogThread logThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent activityIntent = getIntent();

        production = (Production) activityIntent.getSerializableExtra(PRODUCTION_EXTRA);

        try {
            // Clears the logcat buffer and waits for that to finish, so the file gets only lines
            // from this session and the thread below does not re-read older ones.
            Runtime.getRuntime().exec("logcat -c").waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        logThread = new LogThread();
        logThread.start();
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_play);

        // A view can have only one parent, so the overlay is taken out of playMain before a
        // PopupWindow can host it.
        dialogContainer = findViewById(R.id.error_overlay);
        ((ViewGroup)findViewById(R.id.playMain)).removeView(dialogContainer);

        View backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        playServiceHandler = new Handler(getMainLooper());
        // The extra is required; starting without it fails here.
        if (production == null) {
            throw new AssertionError();
        }

        // The poster and the blurred background load only when the production has a poster image.
        if (production.poster != null && production.poster.image != null) {
            posterLoadTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView)findViewById(R.id.poster)).setImageBitmap(bitmap);
                            // A radius-80 blurred copy of the poster fills the background.
                            Bitmap blurred = Blurry.with(getApplicationContext()).radius(80).from(bitmap).get();
                            ((ImageView)findViewById(R.id.backgroundImage)).setImageBitmap(blurred);
                        }
                    });
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Resized to the poster dimensions in pixels and center-cropped; the placeholder shows
            // until the bitmap arrives.
            Picasso.get()
                    .load(production.poster.image)
                    .placeholder(R.drawable.production_load_placeholder)
                    .resize((int)getResources().getDimension(R.dimen.play_poster_width), (int)getResources().getDimension(R.dimen.play_poster_height))
                    .centerCrop()
                    .into(posterLoadTarget);
        }

        // Started as well as bound, so the service keeps running apart from the binding made in
        // onStart.
        Intent serviceIntent = new Intent(this, PlayService.class);
        serviceIntent.putExtra(PlayService.PRODUCTION, production);
        startService(serviceIntent);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    /**
     * The last state passed to updateState, or null before the first one.
     */
    PlayService.State oldState;

    /**
     * Sets the big button's icon, accessibility text and click action, plus the status text and
     * its indicator dot, for each service state.
     */
    private void updateState(PlayService.State state) {
        ImageButton status_visual = findViewById(R.id.play_status_visual);
        TextView status = findViewById(R.id.play_status);
        switch (state) {
            case LISTENING:
                status_visual.setImageResource(R.drawable.pause_big);
                status_visual.setContentDescription(getResources().getText(R.string.stop_luisteren));
                status_visual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playService != null) {
                            playService.stop();
                        }
                    }
                });
                status.setText(R.string.listening);
                status.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.playback_status_circle), null, null, null);
                break;
            case PLAYING:
                status_visual.setImageResource(R.drawable.pause_big);
                status_visual.setContentDescription(getResources().getText(R.string.stop_afspelen));
                status_visual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playService != null) {
                            playService.stop();
                        }
                    }
                });
                status.setText(R.string.playing);
                status.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.playback_status_circle), null, null, null);
                break;
            case STOPPED:
                // A STOPPED that comes right after FINISHED is ignored, so the play button is not
                // shown again while the screen closes. For example, FINISHED calls onBackPressed,
                // then STOPPED arrives with oldState FINISHED and the UI is left unchanged.
                if(oldState!= PlayService.State.FINISHED) {
                    status_visual.setImageResource(R.drawable.play_big);
                    status_visual.setContentDescription(getResources().getText(R.string.start_luisteren));
                    status_visual.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (playService != null) playService.play();
                        }
                    });
                    status.setText(R.string.paused);
                    status.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                break;
            case FINISHED:
                // A finished production closes the screen as if back were pressed.
                onBackPressed();
                break;
            default:
                break;
        }
        oldState = state;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, PlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
        // runs the permission check and starts playback.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed before teardown, so it does not outlive the activity's window.
        closeDialog();
        try {
            // quit makes the copy loop end, and join waits for the thread to exit.
            logThread.quit();
            logThread.join();
        } catch (InterruptedException |IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // Only done when bound, since unbindService needs an active binding.
        if(playService!=null) {
            if (this.isFinishing()) {
                playService.stop(); // Stop playback when the activity is closed
            }
            // The service was both started and bound, so it ends only after it is unbound and
            // stopService is called.
            unbindService(connection);
            Intent serviceIntent = new Intent(this, PlayService.class);
            stopService(serviceIntent);
            playService = null;
        }
    }



    /**
     * States that setWifiError maps to dialogs; NONE closes the open dialog.
     */
    public enum WifiError {
        NONE,
        WIFI_OFF,
        LOCATION_OFF,
        UNAVAILABLE
    }

    /**
     * Start this activity with a production
     */
    public static void play(Context context, Production production) {
        Intent i = new Intent(context, EarcatchPlayActivity.class);
        i.putExtra(EarcatchPlayActivity.PRODUCTION_EXTRA, production);
        context.startActivity(i);
    }

}
