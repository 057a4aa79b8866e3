/*
 * Provides a time source that needs no permissions. On start it posts one fixed TimeMatch, built
 * from constant values and the current clock, and posts nothing afterwards.
 */
package nl.q42.soundfocus.playback;

import nl.q42.soundfocus.api.json.Production;

public class DummyTimeSourceFactory implements TimeSourceFactory {

    @Override
    public TimeSource createTimeSource(PlayService service, Production production) {
        return new TimeSource(service) {
            @Override
            public void startAcquisition() {
                // The post happens synchronously inside startAcquisition, so the service gets its
                // time before the call returns.
                service.postTime(new TimeMatch("24", 90000L, System.currentTimeMillis()));
            }

            @Override
            public void stopAcquisition() {

            }

            @Override
            public String[] getRequiredPermissions() {
                return new String[0];
            }

            // Zero is returned in place of a resource id, because there are no permissions to
            // explain.
            @Override
            public int getPermissionRationale() {
                return 0;
            }

            @Override
            public int getPermissionErrorText() {
                return 0;
            }
        };
    }
}
