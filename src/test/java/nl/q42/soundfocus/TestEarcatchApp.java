package nl.q42.soundfocus;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric makes this app instead of EarcatchApp for every test: a phone makes the app once per
 * process, the tests once per test, so Picasso's singleton from the test before is dropped first.
 * Like a phone, MediaPlayer knows every sound it is given: each plays for half a second.
 */
public class TestEarcatchApp extends EarcatchApp {
    @Override
    public void onCreate() {
        try {
            // The private field is reached by name, so if Picasso renames it, every test fails
            // here with an AssertionError.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The reset has to run before super.onCreate, so that whatever the app sets up meets a
        // fresh Picasso.
        super.onCreate();
    }
}
