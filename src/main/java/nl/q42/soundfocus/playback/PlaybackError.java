/*
 * Abstract base for playback errors shown to the user: subclasses give a title and description. By
 * default there is one recovery option, captioned with the OK string, whose action does nothing.
 * RecoveryOption pairs a caption with an action run against the play activity.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.EarcatchPlayActivity;

public abstract class PlaybackError {
    public interface RecoveryOption {
        public String getCaption();
        public void runAction(EarcatchPlayActivity activity);
    }

    protected PlaybackError(Context context) {
        this.context = context;
    }

    public abstract String getTitle();
    public abstract String getDescription();
    public RecoveryOption[] getRecoveryOptions() {
        return new RecoveryOption[]{
            new RecoveryOption() {
                @Override
                public String getCaption() {
                    return context.getResources().getString(R.string.ok);
                }

                @Override
                public void runAction(EarcatchPlayActivity activity) {
                }
            }
        };
    }

    /**
     * Used to resolve the default option's caption.
     */
    Context context;
}
