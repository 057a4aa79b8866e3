/*
 * Runs one form in two modes, chosen at creation by whether the application already holds a login
 * token: without one it registers a new account, with one it changes that account's password.
 * onCreate shows only the fields of the current mode. Submit sends one account-service request,
 * whose callback either returns to the previous screen or stores the new token and opens the login
 * screen. showSpinner and hideSpinner swap the submit button for a spinning image and block or
 * restore touch input; the endless animator started in onCreate is cancelled in onDestroy.
 */
package nl.q42.soundfocus.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.api.json.SessionToken;
import nl.q42.soundfocus.api.json.UserProfile;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends Activity {
	/**
	 * Rotation of the spinner image, started once in onCreate and kept running even while the
	 * spinner is hidden.
	 */
	private ObjectAnimator rotation;
	
	private void showSpinner() {
		Button createAccountButton = findViewById(R.id.buttonSubmitCreateAccount);
		ImageView spinner = findViewById(R.id.activity_create_account_spinner);
		createAccountButton.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
		// Blocks every touch on the window while a request is in flight, so the form cannot be
		// edited or submitted twice; hideSpinner clears the flag again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	private void hideSpinner() {
		Button createAccountButton = findViewById(R.id.buttonSubmitCreateAccount);
		ImageView spinner = findViewById(R.id.activity_create_account_spinner);
		createAccountButton.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_account);
		
		final Button createAccountButton = findViewById(R.id.buttonSubmitCreateAccount);
		final EditText userName = findViewById(R.id.userName);
		final EditText userEmail = findViewById(R.id.userEmail);
		final TextView errorMessage = findViewById(R.id.errorMessage);
		final EditText oldPassword = findViewById(R.id.oldPassword);
		final Switch acceptTOSSwitch = findViewById(R.id.acceptTermsOfServiceSwitch);
		final Switch subscribeNewsletterSwitch = findViewById(R.id.subscribeNewsletterSwitch);
		final Button showTermsOfService = findViewById(R.id.showTermsOfServiceButton);
		final Button showPrivacyStatement = findViewById(R.id.showPrivacyStatementButton);
		final WebView webview = findViewById(R.id.webview);
		final Button closeTextViewButton = findViewById(R.id.closeTextViewButton);
		final LinearLayout termsOfServiceOverlay = findViewById(R.id.termsOfServiceOverlay);
		
		// The overlay is made visible only once a page has finished loading, so it appears with
		// its page rather than before it; closing hides the overlay but leaves the last page
		// loaded.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				termsOfServiceOverlay.setVisibility(View.VISIBLE);
			}
		});
		showTermsOfService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				webview.loadUrl("https://api.service.example/web/terms/");
			}
		});
		showPrivacyStatement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				webview.loadUrl("https://api.service.example/web/privacy/");
			}
		});
		closeTextViewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				termsOfServiceOverlay.setVisibility(View.GONE);
			}
		});
		
		EarcatchApp.LoginData token = ((EarcatchApp) getApplication()).getLoginToken();
		// The mode is fixed for this screen's lifetime, because the listeners and the request
		// callback below capture this value.
		final boolean isLoggedIn = token.isSet();
		
		View oldPasswordLayout = findViewById(R.id.oldPasswordLayout);
		oldPasswordLayout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
		userName.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		userEmail.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		acceptTOSSwitch.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		subscribeNewsletterSwitch.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		// In register mode submit stays disabled, at half opacity, until the terms switch is
		// turned on; in password mode that switch is hidden, so submit starts enabled.
		createAccountButton.setEnabled(isLoggedIn);
		createAccountButton.setAlpha(isLoggedIn ? 1.0f : 0.5f);
		
		acceptTOSSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Turning the switch off disables submit again.
				createAccountButton.setEnabled(checked);
				createAccountButton.setAlpha(checked ? 1.0f : 0.5f);
			}
		});
		
		String createButtonText = getResources().getString(isLoggedIn? R.string.change_password_button : R.string.create_account); 
		createAccountButton.setText(createButtonText);
		
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinner();
				
				errorMessage.setText("");
				final EditText userPassword = findViewById(R.id.userPassword);
				// In password mode the email field is hidden, and the request takes the email from
				// the stored token instead.
				final String email = userEmail.getText().toString();
				final String password = userPassword.getText().toString();
				UserProfile.UserData userData = new UserProfile.UserData();
				userData.userName = userName.getText().toString();
				userData.subscribeNewsletter = subscribeNewsletterSwitch.isChecked();

				Callback<Result<SessionToken>> callback = new Callback<Result<SessionToken>>() {
					@Override
					public void success(Result<SessionToken> result, Response response) {
						if (isLoggedIn) {
							RegisterActivity.this.onBackPressed();
						} else {
							((EarcatchApp) getApplication()).setLoginToken(email, result.data.token);
							RegisterActivity.this.startActivity(new Intent(getApplicationContext(), LoginActivity.class));
							RegisterActivity.this.finish();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Response response = error.getResponse();
						// Only an HTTP reply with a non-200 status fills the error text; a failure
						// with no response, such as no network, leaves it empty and only restores
						// the button.
						if (response != null && response.getStatus() != 200) {
							errorMessage.setText(Api.getErrorMessage(getApplicationContext(), response));
						}
						hideSpinner();
					}
				};

				if (isLoggedIn) {
					Api.accountService.changePassword(token.email, token.token, password, oldPassword.getText().toString() , callback);
				} else {
					Api.accountService.register(email, password, userData, callback);
				}
			}
		});

		ImageView spinner = findViewById(R.id.activity_create_account_spinner);
		// setFloatValues replaces the first range, so the spinner turns from 0 to -360 degrees,
		// counterclockwise, once per 1000 ms at constant speed, repeating without end.
		rotation = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setFloatValues(0, -360);
		rotation.setDuration(1000);
		rotation.start();
		
		// Hide spinner on load
		hideSpinner();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// The spinner turns without end, so it stops with the screen.
		rotation.cancel();
		super.onDestroy();
	}

}
