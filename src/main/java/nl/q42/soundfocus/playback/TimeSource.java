/*
 * Base for sources that detect the playback position: subclasses start and stop acquisition and
 * name their permissions. Matches go through postTimeMatch to the owning service's postTime. The
 * service also serves as the context.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import nl.q42.soundfocus.R;

public abstract class TimeSource {
    protected TimeSource(PlayService playService) {
        this.playService = playService;
    }

    public abstract void startAcquisition();
    public abstract void stopAcquisition();
    public abstract String[] getRequiredPermissions();
    public abstract int getPermissionRationale();
    public abstract int getPermissionErrorText();

    protected void postTimeMatch(TimeMatch match) {
        playService.postTime(match);
    }

    protected void postError(PlaybackError error) {
        playService.getActivity().buildDialog().setTitle(R.string.wifi_off_error_caption).setMessage(R.string.wifi_off_error_text).show();
    }

    public Context getContext() {
        return playService;
    }

    protected PlayService playService;
}
