/*
 * Button that draws its text in a bold font loaded from the app's assets and shared by every
 * instance.
 */
package nl.q42.soundfocus.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomFontButton extends Button {

    private static Typeface font;

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set custom font
        if (!isInEditMode()) {
            // Loaded once, on first construction; skipped in the layout editor preview.
            if (font == null)
                font = Typeface.createFromAsset(context.getAssets(), "font/montserrat_bold.ttf");
            setTypeface(font);
        }
    }
}
