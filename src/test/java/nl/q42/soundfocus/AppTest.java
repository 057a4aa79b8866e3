package nl.q42.soundfocus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.q42.soundfocus.activities.LoginActivity;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.activities.ProductionDetailActivity;
import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.view.ProductionListItem;

import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.ApiServer;

/**
 * What the tests share: the API stand-in, the app, and a wait that runs the main looper (where
 * Retrofit's callbacks arrive) until a condition holds.
 */
public abstract class AppTest {
    protected ApiServer api;
    protected EarcatchApp app;

    @Before
    public void startStandIn() throws Exception {
        // A fresh server for every test.
        api = ApiServer.start();
        // Reset because a test may switch these flags.
        api.offline = false;
        api.streamed = false;
        // The application Robolectric created for this test.
        app = (EarcatchApp) RuntimeEnvironment.getApplication();
    }

    /** Logs in on the app's login screen, which stores the login and fetches the profile. */
    protected void logIn(String email, String password) {
        // setup() runs create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmail)).setText(email);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // The login screen finishes itself once the login is stored.
        waitFor(login::isFinishing);
    }

    /**
     * Polls for at most 20 s of real time and fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) {
        long last = System.currentTimeMillis();
        long end = last + 20000;
        while (true) {
            // Robolectric's clock, which the loopers' delays follow, keeps up with the real one.
            long now = System.currentTimeMillis();
            // Advances the looper clock by at least 1 ms per pass, so due tasks run even if no
            // real time passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the phone would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Robolectric removes the intent it returns, so a second call gives the start before it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // Built from the intent so its extras reach the new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps the list item of that title on the main screen, as a person would, and opens its page. */
    public static ProductionDetailActivity openPage(MainActivity main, String title) {
        // The list fills in asynchronously.
        waitFor(() -> itemTitled(main, title) != null);
        itemTitled(main, title).performClick();
        ProductionDetailActivity page = next(main, ProductionDetailActivity.class);
        waitFor(() -> page.findViewById(R.id.titleHeader) != null);
        return page;
    }

    private static View itemTitled(MainActivity main, String title) {
        // main_container holds the tab currently shown.
        for (ProductionListItem item : items(main.findViewById(R.id.main_container))) {
            if (title.equals(((TextView) item.findViewById(R.id.productionTitle)).getText().toString())) return item;
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The production list items that the view holds, in order. */
    public static List<ProductionListItem> items(View view) {
        List<ProductionListItem> found = new ArrayList<>();
        if (view instanceof ProductionListItem) found.add((ProductionListItem) view);
        else if (view instanceof ViewGroup) {
            // Depth-first, so the result follows view order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(items(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The titles of the productions that the lists in the view hold, shown or scrolled away. */
    public static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        if (view instanceof RecyclerView) {
            // Reads the adapter's data rather than its rows, so rows scrolled out of view still
            // count. Every RecyclerView here must use ProductionListAdapter, or the cast throws.
            ProductionList list = ((ProductionListAdapter) ((RecyclerView) view).getAdapter()).list;
            if (list != null && list.productions != null) for (ProductionInfo p : list.productions) titles.add(p.title);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }

    public static boolean shown(View view) {
        // Both INVISIBLE and GONE count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
