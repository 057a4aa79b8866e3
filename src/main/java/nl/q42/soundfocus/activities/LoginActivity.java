/*
 * Signs a user in by first trying a stored email and token, showing the login form only when no
 * token is stored or the server answers the check with an HTTP error. tryExistingLogin asks the
 * account service for the profile; on success the profile is stored in the application and the
 * task is restarted on MainActivity. The form's login button stores the new token and loops back
 * through tryExistingLogin, so a fresh login goes through the same profile check. While a login
 * request runs, showSpinner hides the buttons and makes the window ignore touches until
 * hideSpinner undoes both.
 */
package nl.q42.soundfocus.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.Empty;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.api.json.SessionToken;
import nl.q42.soundfocus.api.json.UserProfile;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity {
    /**
     * Endless animator that spins the spinner image. It is created each time the form is built and
     * cancelled in onDestroy.
     */
    private ObjectAnimator rotation;

    private void tryExistingLogin() {
        final EarcatchApp.LoginData login = ((EarcatchApp) getApplication()).getLoginToken();
        // The stored token is validated by fetching the profile, not used as is.
        if (login.isSet()) {
            Api.accountService.profile(
                    login.email,
                    login.token,
                    new Callback<Result<UserProfile>>() {
                        @Override
                        public void success(Result<UserProfile> userProfileResult, Response response) {
                            ((EarcatchApp) getApplication()).setUserProfile(userProfileResult.data);
                            Intent startMain = new Intent(getApplicationContext(), MainActivity.class);
                            // Clearing the task removes the intro and login screens, so back from
                            // the main screen does not return here.
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(startMain);
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Only an HTTP error sends the user to the form. Any other kind of
                            // failure still opens MainActivity without a fresh profile.
                            if (error.getKind() == RetrofitError.Kind.HTTP) {
                                // Profile request failed with a HTTP error
                                // The password is probably wrong.
                                showActualLogin();
                            } else {
                                // A network error occurred. Do not show the login page,
                                // we are possibly working offline.
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                finish();
                            }
                        }
                    });
        } else {
            showActualLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set here; the form is inflated only by showActualLogin, so a valid stored
        // login never shows it.
        super.onCreate(savedInstanceState);

        tryExistingLogin();
    }

    private void showSpinner() {
        Button passwordButton = findViewById(R.id.buttonLostPassword);
        Button loginButton = findViewById(R.id.buttonLogin);
        ImageView spinner = findViewById(R.id.spinner);

        loginButton.setVisibility(View.GONE);
        passwordButton.setVisibility(View.GONE);

        spinner.setVisibility(View.VISIBLE);
        // FLAG_NOT_TOUCHABLE blocks all input to the window, which prevents a second submit while
        // the request is pending. hideSpinner must run on every path that ends on the form to
        // clear it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void hideSpinner() {
        Button passwordButton = findViewById(R.id.buttonLostPassword);
        Button loginButton = findViewById(R.id.buttonLogin);
        ImageView spinner = findViewById(R.id.spinner);

        loginButton.setVisibility(View.VISIBLE);
        passwordButton.setVisibility(View.VISIBLE);

        spinner.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void showActualLogin() {
        // Every view lookup in this class, including those in showSpinner and hideSpinner, depends
        // on this layout having been inflated first.
        setContentView(R.layout.activity_login);

        final TextView errorMessage = findViewById(R.id.errorMessage);
        final EditText userEmail = findViewById(R.id.userEmail);
        final EditText userPassword = findViewById(R.id.userPassword);
        Button passwordButton = findViewById(R.id.buttonLostPassword);
        Button loginButton = findViewById(R.id.buttonLogin);

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset request uses whatever is typed in the email field; the password field
                // is not read.
                final String email = userEmail.getText().toString();
                errorMessage.setText("");

                Api.accountService.forgot(
                        email,
                        new Callback<Result<Empty>>() {
                            @Override
                            public void success(Result<Empty> voidObject, Response response) {
                                // On success the check_email text is shown and the user stays on
                                // the form.
                                errorMessage.setText(getResources().getText(R.string.check_email));
                                hideSpinner();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Response response = error.getResponse();
                                errorMessage.setText(Api.getErrorMessage(getApplicationContext(), response));
                                hideSpinner();
                            }
                        }
                );
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpinner();

                errorMessage.setText("");
                final String email = userEmail.getText().toString();
                String password = userPassword.getText().toString();

                Api.accountService.login(
                        email,
                        password,
                        new Callback<Result<SessionToken>>() {
                            @Override
                            public void success(Result<SessionToken> s, Response response) {
                                ((EarcatchApp) getApplication()).setLoginToken(email, s.data.token);
                                tryExistingLogin();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Response response = error.getResponse();

                                // The message text is built from the error response by
                                // Api.getErrorMessage.
                                errorMessage.setText(Api.getErrorMessage(getApplicationContext(), response));
                                hideSpinner();
                            }
                        }
                );
            }
        });

        // Puts the freshly inflated form in its idle state, with buttons visible and touches
        // enabled.
        hideSpinner();

        final ImageView spinner = findViewById(R.id.spinner);
        rotation = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        // This replaces the 0 to 360 values given to ofFloat, so the spinner turns
        // counter-clockwise at constant speed under the linear interpolator, one full turn every
        // 1000 ms.
        rotation.setFloatValues(0.0f, -360f);
        rotation.setDuration(1000);
        rotation.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // The spinner turns without end once the form is shown, so it stops with the screen.
        if (rotation != null) rotation.cancel();
        super.onDestroy();
    }
}
