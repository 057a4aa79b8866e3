/*
 * Shows the title of a Production.Fragment passed in the intent and starts playing the video at
 * the URI in its video field.
 */
package nl.q42.soundfocus.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.json.Production;

/**
 * Plays one preview fragment of a production.
 */
public class PreviewActivity extends Activity {
    public final static String PREVIEW_URL_EXTRA = PreviewActivity.class.getCanonicalName() + ".PREVIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);

        // The extra must hold a Production.Fragment; without it, fragment is null and the next
        // line fails.
        Production.Fragment fragment = (Production.Fragment) getIntent().getSerializableExtra(PREVIEW_URL_EXTRA);
        ((TextView) findViewById(R.id.previewTitle)).setText(fragment.title);
        VideoView video = findViewById(R.id.previewVideo);
        video.setVideoURI(Uri.parse(fragment.video));
        video.start();
    }
}
