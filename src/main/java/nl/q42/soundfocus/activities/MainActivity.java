/*
 * Hosts the app's main screens as fragments in one container and switches between them on
 * callbacks from the navigation and location fragments. The first fragment comes from a factory
 * class passed as an Intent extra and found by reflection, with DiscoverFragment as the default.
 * Each later switch goes through replaceFragment, which puts the previous fragment on the back
 * stack so back returns to it. The activity finishes once nothing is left to pop. It also manages
 * a title bar and a full-screen popup overlay.
 */
package nl.q42.soundfocus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.fragments.DiscoverFragment;
import nl.q42.soundfocus.activities.fragments.DownloadsFragment;
import nl.q42.soundfocus.activities.fragments.LocationFragment;
import nl.q42.soundfocus.activities.fragments.MainNavFragment;
import nl.q42.soundfocus.activities.fragments.ProfileFragment;
import nl.q42.soundfocus.activities.fragments.SearchFragment;

public class MainActivity extends FragmentActivity
        implements MainNavFragment.OnFragmentInteractionListener, DiscoverFragment.OnLocationChangeListener, LocationFragment.OnHomeTypeChangeListener {

    /**
     * Default factory, used when the Intent names none. It ignores the Intent and returns a
     * DiscoverFragment.
     */
    static class CreateDefaultFragment implements FragmentFactory {
        public static Fragment create(Intent intent) {
            return new DiscoverFragment();
        }
    }

    /**
     * Extra key whose value must be a Class implementing FragmentFactory, with a public static
     * create(Intent) that returns a Fragment.
     */
    public static final String DESTINATION_FRAGMENT_FACTORY_EXTRA = MainActivity.class.getCanonicalName() + ".FRAGMENT_FACTORY";

    private EarcatchApp app;
    /**
     * Set by the navigation fragment through setNavFragment. setActiveNavButton dereferences it,
     * so that call must come after.
     */
    private MainNavFragment navFragment;
    PopupWindow popupWindow;

    public void setActiveNavButton(int index) {
        navFragment.setActive(index);
    }

    public void setNavFragment(MainNavFragment fragment) {
        navFragment = fragment;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        checkAndRequestPermissions();

        Object factoryExtra = getIntent().getSerializableExtra(DESTINATION_FRAGMENT_FACTORY_EXTRA);
        Class targetFragmentFactoryClass = null;
        // Any other extra, including a missing one or a class that is not a FragmentFactory, falls
        // back to the default.
        if (factoryExtra instanceof Class && FragmentFactory.class.isAssignableFrom((Class)factoryExtra)) {
            targetFragmentFactoryClass = (Class)factoryExtra;
        }
        if (targetFragmentFactoryClass == null) {
            targetFragmentFactoryClass = CreateDefaultFragment.class;
        }

        try {
            // The factory class exposes a static create(Intent) that builds the start fragment
            Class[] argTypes = new Class[]{ Intent.class };
            // getMethod finds only public methods, so a factory whose create is not public ends in
            // NoSuchMethodException.
            Method factoryMethod = targetFragmentFactoryClass.getMethod("create", argTypes);

            // The null receiver works because create is static. The result is cast to Fragment, so
            // any other return type throws ClassCastException.
            Fragment fragment = (Fragment)factoryMethod.invoke(null, getIntent());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The start fragment is not added to the back stack, so back from it finishes the
            // activity.
            fragmentTransaction.replace(R.id.main_container, fragment);
            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.commit();

        } catch (NoSuchMethodException e) {
            // Reflection failures are only logged, which leaves the container without a fragment.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void checkAndRequestPermissions() {
    }

    public void setTitle(String title) {
        TextView title_view = findViewById(R.id.title_text);
        View spacer = findViewById(R.id.spacer);

        // A null title hides the text and shows the spacer in its place.
        if (title == null) {
            title_view.setVisibility(View.GONE);
            spacer.setVisibility(View.VISIBLE);
        } else {
            title_view.setText(title);

            title_view.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.GONE);

        // The back button's listener is attached only in the non-null branch.
        AppCompatImageView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        }
    }

    @Override
    public void onDiscover() {
        replaceFragment(new DiscoverFragment());
    }

    @Override
    public void onSearch() {
        replaceFragment(new SearchFragment());

    }

    @Override
    public void onDownloads() {
        replaceFragment(new DownloadsFragment());
    }

    @Override
    public void onProfile() {
        replaceFragment(new ProfileFragment());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate returns false when the stack is empty, which is the case on the
        // start fragment.
        if (!fragmentManager.popBackStackImmediate()) {
            finish();
        }
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Custom animations apply only to the operations added after them.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        fragmentTransaction.replace(R.id.main_container, fragment);
        // A null name leaves the entry unnamed. Each call adds one entry, so back undoes one
        // switch at a time.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onHome() {
        replaceFragment(new LocationFragment(LocationFragment.Location.HOME));
    }

    @Override
    public void onCinema() {
        replaceFragment(new LocationFragment(LocationFragment.Location.CINEMA));
    }

    @Override
    public void onTheater() {
        replaceFragment(new LocationFragment(LocationFragment.Location.THEATER));
    }

    /**
     * The film and series views reuse the home location and add only a filter.
     */
    @Override
    public void onFilm() {
        replaceFragment(new LocationFragment(LocationFragment.Location.HOME, LocationFragment.Filter.FILMS));
    }

    @Override
    public void onSeries() {
        replaceFragment(new LocationFragment(LocationFragment.Location.HOME, LocationFragment.Filter.SERIES));
    }

    public void showOverlay(View overlay) {
        View main = findViewById(R.id.mainView);
        // The popup takes the main view's current size and is focusable, so it covers the screen
        // content and takes input until it is removed.
        popupWindow = new PopupWindow(overlay, main.getWidth(), main.getHeight(), true);

        popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
    }

    public void removeOverlay() {
        // The null check lets removeOverlay be called when no overlay is shown.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Marker interface with no methods. The create method is looked up by name at runtime, not
     * through this type.
     */
    public interface FragmentFactory {
    }
}
