/*
 * Drives the account screens under Robolectric: registering, logging in, the terms overlay, a
 * forgotten password, changing the password, and the profile with logout and play log upload.
 * AppTest supplies app, api and helpers such as waitFor, next, text and shown. The tests use
 * waitFor to hold until a later reply has changed the screen, and next to follow the activity a
 * screen started. They set api.offline to make requests fail.
 */
package nl.q42.soundfocus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.q42.soundfocus.AppTest;
import nl.q42.soundfocus.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The screens block touch by setting FLAG_NOT_TOUCHABLE on their window while a request runs,
     * so a cleared flag means the form can be used again.
     */
    private static boolean touchable(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void registersThenLogsInWithTheNewToken() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button submit = register.findViewById(R.id.buttonSubmitCreateAccount);
        // Submit stays disabled until the terms switch is on.
        assertFalse(submit.isEnabled());
        ((Switch) register.findViewById(R.id.acceptTermsOfServiceSwitch)).setChecked(true);
        assertTrue(submit.isEnabled());

        // nanoTime makes the address new on each run, so the server never answers that it is
        // already taken.
        String email = "new-" + System.nanoTime() + "@example.com";
        type(register, R.id.userName, "New Listener");
        type(register, R.id.userEmail, email);
        type(register, R.id.userPassword, "secret");
        submit.performClick();
        // Register finishes once the account exists and has stored a login token for the new
        // email.
        waitFor(register::isFinishing);
        assertEquals(email, app.getLoginToken().email);

        // Register hands over to Login, which logs in with that token by itself and then opens
        // Main. There the profile carries the name given at registration.
        LoginActivity login = next(register, LoginActivity.class);
        waitFor(login::isFinishing);
        next(login, MainActivity.class);
        assertEquals("New Listener", app.getUserProfile().data.userName);
    }

    @Test
    public void registeringAnEmptyOrTakenEmailShowsTheRefusal() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((Switch) register.findViewById(R.id.acceptTermsOfServiceSwitch)).setChecked(true);
        // The email is left empty on purpose to get the first refusal.
        type(register, R.id.userPassword, "secret");
        register.findViewById(R.id.buttonSubmitCreateAccount).performClick();
        waitFor(() -> text(register, R.id.errorMessage).equals("Fill in an email address and a password"));
        // After a refusal the window is touchable again, so the user can correct the form.
        assertTrue(touchable(register));
        type(register, R.id.userEmail, "demo@example.com");
        register.findViewById(R.id.buttonSubmitCreateAccount).performClick();
        waitFor(() -> text(register, R.id.errorMessage).equals("This email address already has an account"));
    }

    @Test
    public void theTermsShowOnceLoadedAndClose() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        WebView webView = register.findViewById(R.id.webview);
        register.findViewById(R.id.showTermsOfServiceButton).performClick();
        // The shadow WebView loads nothing. The overlay therefore stays hidden until the test
        // calls onPageFinished itself, as a real page load would.
        assertEquals("https://api.service.example/web/terms/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shown(register.findViewById(R.id.termsOfServiceOverlay)));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shown(register.findViewById(R.id.termsOfServiceOverlay)));
        register.findViewById(R.id.closeTextViewButton).performClick();
        assertFalse(shown(register.findViewById(R.id.termsOfServiceOverlay)));
    }

    @Test
    public void logsInAndShowsTheServersRefusal() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userEmail, "demo@example.com");
        type(login, R.id.userPassword, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        // Right after the click the request is still running, so the window is blocked.
        assertFalse(touchable(login));
        waitFor(() -> text(login, R.id.errorMessage).length() > 0);
        assertEquals("Wrong email address or password", text(login, R.id.errorMessage));
        // Once the refusal arrives, the spinner is hidden and touch comes back.
        assertFalse(shown(login.findViewById(R.id.spinner)));
        assertTrue(touchable(login));

        type(login, R.id.userPassword, "demo1234");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        next(login, MainActivity.class);
        assertEquals("demo@example.com", app.getLoginToken().email);
        assertEquals("Demo Listener", app.getUserProfile().data.userName);
    }

    @Test
    public void aRefusedTokenBringsTheFormAndNoNetworkOpensTheApp() {
        // The stored token is refused, so Login must show its form and stay open.
        app.setLoginToken("demo@example.com", "expired");
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> refused.findViewById(R.id.buttonLogin) != null);
        assertFalse(refused.isFinishing());

        // Offline, the stored token cannot be checked, yet Login still finishes and opens Main.
        api.offline = true;
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(offline::isFinishing);
        assertNotNull(offline.findViewById(android.R.id.content));
        next(offline, MainActivity.class);
    }

    @Test
    public void forgotPasswordTellsKnownFromUnknownEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userEmail, "demo@example.com");
        login.findViewById(R.id.buttonLostPassword).performClick();
        waitFor(() -> text(login, R.id.errorMessage).length() > 0);
        assertEquals(login.getString(R.string.check_email), text(login, R.id.errorMessage));

        type(login, R.id.userEmail, "nobody@example.com");
        login.findViewById(R.id.buttonLostPassword).performClick();
        waitFor(() -> text(login, R.id.errorMessage).equals("Unknown email address"));
    }

    /**
     * The profile is a fragment in MainActivity. Its logout button exists only once the fragment's
     * view is made, so callers wait for it.
     */
    private MainActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navProfile).performClick();
        waitFor(() -> main.findViewById(R.id.logout_button) != null);
        return main;
    }

    @Test
    public void changesThePasswordFromTheProfile() {
        // A fresh account keeps the password change away from the demo account that other tests
        // log in with.
        String email = "change-" + System.nanoTime() + "@example.com";
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((Switch) register.findViewById(R.id.acceptTermsOfServiceSwitch)).setChecked(true);
        type(register, R.id.userEmail, email);
        type(register, R.id.userPassword, "first");
        register.findViewById(R.id.buttonSubmitCreateAccount).performClick();
        waitFor(register::isFinishing);
        LoginActivity login = next(register, LoginActivity.class);
        waitFor(login::isFinishing);

        MainActivity main = openProfile();
        main.findViewById(R.id.change_password_button).performClick();
        // The change form reuses RegisterActivity, with a different button label and no email
        // field.
        RegisterActivity change = next(main, RegisterActivity.class);
        assertEquals(change.getString(R.string.change_password_button), text(change, R.id.buttonSubmitCreateAccount));
        assertFalse(shown(change.findViewById(R.id.userEmail)));

        // A wrong current password must be refused before the new one is accepted.
        type(change, R.id.oldPassword, "wrong");
        type(change, R.id.userPassword, "second");
        change.findViewById(R.id.buttonSubmitCreateAccount).performClick();
        waitFor(() -> text(change, R.id.errorMessage).equals("The current password is wrong"));

        type(change, R.id.oldPassword, "first");
        change.findViewById(R.id.buttonSubmitCreateAccount).performClick();
        waitFor(change::isFinishing);
        // Clearing the login and logging in with the new password proves the change reached the
        // server.
        app.clearLogin();
        logIn(email, "second");
    }

    @Test
    public void theProfileShowsTheUserAndLogsOutAfterARetry() {
        logIn("demo@example.com", "demo1234");
        MainActivity main = openProfile();
        assertEquals("Demo Listener", text(main, R.id.user_name));

        main.findViewById(R.id.faqButton).performClick();
        // The FAQ opens outside the app through a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Offline, logout fails and a dialog offers a retry. The token stays until logout
        // succeeds.
        api.offline = true;
        main.findViewById(R.id.logout_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(app.getLoginToken().isSet());

        api.offline = false;
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry, with the network back, clears the token and restarts at IntroActivity.
        // FLAG_ACTIVITY_CLEAR_TASK drops every screen beneath it.
        waitFor(() -> !app.getLoginToken().isSet());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void uploadsThePlayLogAndKeepsItWhenTheUploadFails() throws Exception {
        logIn("demo@example.com", "demo1234");
        // The log is play.log in the app's external files dir.
        File log = new File(app.getExternalFilesDir(null), "play.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("PLAY 4000:0000\n");
        }
        MainActivity main = openProfile();
        Button upload = main.findViewById(R.id.send_log_button);
        // The label counts bytes. "PLAY 4000:0000\n" is 4 letters, a space, 9 characters and a
        // newline, 15 in all.
        assertEquals("Upload play log (15 bytes)", upload.getText().toString());

        // A failed upload shows a toast and keeps the file, so it can be sent later.
        api.offline = true;
        upload.performClick();
        waitFor(() -> "Could not upload log, try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(log.exists());

        api.offline = false;
        upload.performClick();
        // After a good upload the button is disabled and relabelled, and the file is deleted. Its
        // text must be the last log the server received.
        waitFor(() -> !upload.isEnabled());
        assertEquals("No logs found", upload.getText().toString());
        assertFalse(log.exists());
        assertEquals("PLAY 4000:0000\n", api.logs.get(api.logs.size() - 1));
    }

    @Test
    public void aLogUploadThatEndsAfterTheProfileIsLeftStillSaysHowItWent() throws Exception {
        logIn("demo@example.com", "demo1234");
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(null), "play.log"))) {
            writer.write("PLAY 4000:0000\n");
        }
        MainActivity main = openProfile();
        // Kept so the finally block can point later uploads back at it.
        String uploadUrl = System.getProperty("log.uploadUrl");
        // A log server that takes the upload and answers only once the profile is left.
        try (ServerSocket logServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("log.uploadUrl", "http://127.0.0.1:" + logServer.getLocalPort() + "/");
            main.findViewById(R.id.send_log_button).performClick();
            // Leaving the profile before the server answers is the case under test.
            main.onBackPressed();
            // The connection is taken and closed without a reply, so the upload fails only after
            // the profile is gone.
            logServer.accept().close();
        } finally {
            System.setProperty("log.uploadUrl", uploadUrl);
        }
        // The failure toast must still appear, even though its screen has been left.
        waitFor(() -> "Could not upload log, try again later".equals(ShadowToast.getTextOfLatestToast()));
    }
}
