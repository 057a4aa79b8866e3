/*
 * Pages through the three intro screens, each shown as a new IntroActivity, and checks that a
 * stored login skips them. The last page swaps the next button for login and create account, and
 * back from it opens the page before.
 */
package nl.q42.soundfocus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.q42.soundfocus.AppTest;
import nl.q42.soundfocus.R;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends AppTest {

    @Test
    public void pagesThroughTheIntroToLoginAndRegister() {
        IntroActivity page0 = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(page0.getString(R.string.intro0), text(page0, R.id.descriptionText));
        // The pages view tells screen readers the position, counting from 1.
        assertEquals("Page 1 of 3", page0.findViewById(R.id.pages).getContentDescription());
        assertFalse(shown(page0.findViewById(R.id.loginButton)));

        // Next finishes this page and starts the following one.
        page0.findViewById(R.id.nextButton).performClick();
        assertTrue(page0.isFinishing());
        IntroActivity page1 = next(page0, IntroActivity.class);
        assertEquals(page1.getString(R.string.intro1), text(page1, R.id.descriptionText));

        page1.findViewById(R.id.nextButton).performClick();
        IntroActivity page2 = next(page1, IntroActivity.class);
        assertEquals(page2.getString(R.string.intro2), text(page2, R.id.descriptionText));
        assertFalse(shown(page2.findViewById(R.id.nextButton)));
        assertTrue(shown(page2.findViewById(R.id.loginButton)));
        assertTrue(shown(page2.findViewById(R.id.createAccountButton)));

        // Back from the last page starts the middle page again.
        page2.onBackPressed();
        IntroActivity back = next(page2, IntroActivity.class);
        assertEquals(page1.getString(R.string.intro1), text(back, R.id.descriptionText));

        // Both buttons on the last page are tried, and each opens its own activity.
        page2.findViewById(R.id.loginButton).performClick();
        next(page2, LoginActivity.class);
        page2.findViewById(R.id.createAccountButton).performClick();
        next(page2, RegisterActivity.class);
    }

    @Test
    public void aStoredLoginSkipsTheIntro() {
        // With a token stored, the intro finishes at once and hands over to LoginActivity.
        app.setLoginToken("demo@example.com", "some-token");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(intro.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
