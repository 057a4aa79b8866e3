/*
 * Shows the signed-in user's name and wires four buttons: change password, log out, open an FAQ
 * page in the browser, and upload the play log. The buttons are set up again in each onResume, so
 * each listener replaces the one from the previous resume. Logout sends the stored email and token
 * to the account service, then either clears the login and restarts at the intro screen, or shows
 * a dialog whose Retry starts the same call again. The log upload runs sendLog on a worker thread
 * and posts the result back to the main thread, where the log file is deleted only after a
 * successful upload.
 */
package nl.q42.soundfocus.activities.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.IntroActivity;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.activities.RegisterActivity;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.api.json.SessionToken;
import nl.q42.soundfocus.api.json.UserProfile;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends Fragment {

    /**
     * Each Retry click starts one new logout request, and there is no limit on how many times the
     * user can retry.
     */
    private void logout() {
        final EarcatchApp app = (EarcatchApp)getActivity().getApplication();
        EarcatchApp.LoginData token = app.getLoginToken();
        Api.accountService.logout(token.email, token.token, new Callback<Result<SessionToken>>() {
            @Override
            public void success(Result<SessionToken> sessionTokenResult, Response response) {
                app.clearLogin();

                // Restart app
                Intent intent = new Intent(getContext(), IntroActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole existing back stack, so Back
                // from the intro screen cannot return to this logged-out profile.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(getResources().getString(R.string.network_or_server_error));
                dlgAlert.setTitle(getResources().getString(R.string.logout_failed));
                dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                // Being cancelable lets the user dismiss the dialog without retrying, which leaves
                // them logged in.
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Does blocking file and network I/O, so it must run off the main thread, as the upload
     * button's worker thread does. It returns true only when the server answers 201 Created. Any
     * exception, including a missing log file or a failed connection, is printed and turned into
     * false.
     */
    private boolean sendLog() {
        HttpURLConnection client = null;
        File file = new File(getContext().getExternalFilesDir(null), "play.log");
        try (final FileInputStream input = new FileInputStream(file)) {
            // Each run of characters outside the allowed set becomes one '-', so an adapter name
            // of "My Phone (2)" yields "My-Phone-2-" before the build fields are appended.
            String deviceName = (BluetoothAdapter.getDefaultAdapter().getName() + "-" +
                    Build.MANUFACTURER + "-" + Build.PRODUCT + "-Android-" + Build.VERSION.RELEASE)
                    .replaceAll("[^0-9a-zA-Z-_.]+", "-");
            String secret = "UPLOAD_KEY_PLACEHOLDER";

            // The upload base comes from the "log.uploadUrl" system property when it is set, and
            // from the built-in default otherwise. The key and the cleaned device name follow as
            // two path segments.
            URL postURL = new URL(System.getProperty("log.uploadUrl", "https://logs.example/app-logs/upload_log/") + secret + "/" + deviceName);
            client = (HttpURLConnection) postURL.openConnection();
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            client.setDoOutput(true);
            // The request body is declared as exactly file.length() bytes. If the file grows or
            // shrinks during the upload, the write or the response fails and sendLog returns
            // false.
            client.setFixedLengthStreamingMode(file.length());
            client.connect();
            OutputStream output = new BufferedOutputStream(client.getOutputStream());
            byte[] buf = new byte[8192];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = input.read(buf)) > 0) {
                output.write(buf, 0, length);
            }
            output.flush();
            output.close();
            // The response code is read only after the body has been flushed and closed, because
            // the server answers once the whole body has arrived.
            return client.getResponseCode() == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The connection is released on both the success path and the failure path, but only
            // if it was opened.
            if (client != null)
                client.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TextView usernameView = getView().findViewById(R.id.user_name);
        UserProfile profile = ((EarcatchApp)getContext().getApplicationContext()).getUserProfile();
        usernameView.setText(profile.data.userName);

        Button changePassword = getView().findViewById(R.id.change_password_button);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        });

        Button logoutButton = getView().findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        Button showFaqButton = getView().findViewById(R.id.faqButton);
        showFaqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.audioguide.example/web/faq/"));
                startActivity(browserIntent);
            }
        });

        Button uploadButton = getView().findViewById(R.id.send_log_button);
        // The file is checked once per resume, so the size on the label is the size at that
        // moment.
        File file = new File(getContext().getExternalFilesDir(null), "play.log");
        if (file.exists()) {
            // For example, a 2048-byte log gives the label "Upload play log (2048 bytes)".
            uploadButton.setText(String.format("Upload play log (%d bytes)", file.length()));
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Network calls are not allowed on the Android main thread, so the upload runs
                    // on a new thread and only the UI update goes back through the main looper.
                    new Thread(new Runnable() {
                        public void run() {
                            final boolean success = sendLog();
                            // The fragment may be detached by now, so neither uses its context.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (success) {
                                        // The file is deleted only on success, so after a failed
                                        // upload the same log can be sent again. The button is
                                        // then put into the same state as the branch where no log
                                        // exists.
                                        file.delete();
                                        uploadButton.setText("No logs found");
                                        uploadButton.setEnabled(false);
                                        Toast.makeText(view.getContext(), "Log successfully uploaded", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(view.getContext(), "Could not upload log, try again later", Toast.LENGTH_LONG).show();
                                    }
                                }});
                        }
                    }).start();

                }
            });
            // Re-enables the button in case an earlier resume or upload had disabled it.
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setText("No logs found");
            uploadButton.setEnabled(false);
        }

        ((MainActivity)getActivity()).setTitle(getResources().getString(R.string.profile));
        ((MainActivity)getActivity()).setActiveNavButton(MainNavFragment.PROFILE);
    }
}
