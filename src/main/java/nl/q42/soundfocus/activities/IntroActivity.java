/*
 * Shows a three-page introduction, with one activity instance per page. Each page is started with
 * its index in an Intent extra, and the next and back actions finish the current instance and
 * start a new one with the index moved by one. A shared configurations table, indexed by page,
 * sets which of the three action buttons are shown, the help text, the icon and which progress dot
 * is highlighted. When a login token is already stored, the intro is skipped and the login screen
 * opens instead.
 */
package nl.q42.soundfocus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.R;

public class IntroActivity extends Activity {

    public final static String PAGE = EarcatchPlayActivity.class.getCanonicalName() + ".page";
    /**
     * Index of the page on display. It is set by setScreen and read by the next and back handlers
     * to compute the neighbouring page.
     */
    int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        EarcatchApp app = (EarcatchApp)getApplication();

        // With a token stored, no layout is inflated and the activity closes right away, handing
        // over to LoginActivity, which checks the token against the server.
        if (app.getLoginToken().isSet()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            finish();
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_intro_page);

            // visibleViews is filled in the same order as viewIds, so index i in each
            // configuration's visibility array refers to the same button.
            for (int i = 0; i < viewIds.length; ++i) {
                visibleViews[i] = findViewById(viewIds[i]);
            }

            for (int i = 0; i < stepIds.length; ++i) {
                stepViews[i] = findViewById(stepIds[i]);
            }

            Button nextButton = findViewById(R.id.nextButton);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advancing replaces this instance instead of stacking a new one, so the back
                    // stack holds a single intro page. On the last page this button is GONE, which
                    // keeps step + 1 within 0..2.
                    Intent i = new Intent(getApplicationContext(), IntroActivity.class);
                    i.putExtra(PAGE, step + 1);

                    finish();

                    startActivity(i);
                    overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
                }
            });

            Button loginButton = findViewById(R.id.loginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
                }
            });

            Button createAccountButton = findViewById(R.id.createAccountButton);
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                    overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
                }
            });

            Intent startIntent = getIntent();
            // A missing extra yields page 0, the first intro page.
            int page = startIntent.getIntExtra(PAGE, 0);

            setScreen(page);
        }
    }

    /**
     * Applies configurations[screen] to the cached views. screen must lie in 0..2, or the array
     * lookup throws.
     */
    private void setScreen(int screen) {
        this.step = screen;

        for (int i = 0; i < viewIds.length; ++i) {
            visibleViews[i].setVisibility(configurations[screen].visibility[i]);
        }

        TextView descr = findViewById(R.id.descriptionText);
        descr.setText(getResources().getString(configurations[screen].helpText));

        ImageView hintIcon = findViewById(R.id.hintIcon);
        hintIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), configurations[screen].icon, null));

        // Only the dot whose index equals screen gets the active colour; the others are white.
        for (int i = 0; i < stepViews.length; ++i) {
            stepViews[i].setColorFilter(ContextCompat.getColor(this, i == screen ? R.color.page_dot_active : R.color.white));
        }

        View pages = findViewById(R.id.pages);
        // Passes a one-based page number and the dot count, so screen 1 supplies 2 and 3.
        pages.setContentDescription(getResources().getString(R.string.page_n, screen + 1, stepViews.length));
    }

    /**
     * One entry per page, indexed by page number, with each visibility array in viewIds order:
     * create account, login, next. The first two pages show only next, and the last shows create
     * account and login and hides next.
     */
    final Configuration[] configurations = {
        new Configuration(
            new int[] {View.GONE, View.INVISIBLE, View.VISIBLE},
            R.string.intro0,
            R.drawable.intro_icon_0
        ),

        new Configuration(
            new int[] {View.GONE, View.INVISIBLE, View.VISIBLE},
            R.string.intro1,
            R.drawable.intro_icon_1
        ),

        new Configuration(
            new int[] {View.VISIBLE, View.VISIBLE, View.GONE},
            R.string.intro2,
            R.drawable.intro_icon_2
        )
    };

    final int viewIds[] = { R.id.createAccountButton, R.id.loginButton, R.id.nextButton };
    final View visibleViews[] = new View[viewIds.length];

    final int stepIds[] = {R.id.step0, R.id.step1, R.id.step2 };
    final ImageView[] stepViews = new ImageView[stepIds.length];

    /**
     * Immutable per-page settings: visibility flags, a string resource id and a drawable resource
     * id.
     */
    private static class Configuration {
        final int[] visibility;
        final int helpText;
        final int icon;

        public Configuration(int[] visibility, int helpText, int icon) {
            this.visibility = visibility;
            this.helpText = helpText;
            this.icon = icon;
        }
    }

    @Override
    public void onBackPressed() {
        // Going back from page n finishes this instance and opens page n - 1 in a fresh instance.
        // On page 0, finishing alone leaves the intro.
        finish();

        if (step > 0) {
            Intent i = new Intent(getApplicationContext(), IntroActivity.class);
            i.putExtra(PAGE, step - 1);
            startActivity(i);
            overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
        }
    }
}
