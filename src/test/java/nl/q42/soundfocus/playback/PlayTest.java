package nl.q42.soundfocus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import nl.q42.soundfocus.AppTest;
import nl.q42.soundfocus.ProductionMeta;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.EarcatchPlayActivity;
import nl.q42.soundfocus.activities.ProductionDetailActivity;
import nl.q42.soundfocus.api.json.ProductionInfo;

/**
 * Plays the phone for the play screen: downloads a production through its page, presses play, and
 * does what Android does with the screen's service: starts it and hands its binder to the screen.
 */
public abstract class PlayTest extends AppTest {
    protected EarcatchPlayActivity screen;
    protected PlayService service;

    protected void pressPlay(long id, String... grantedPermissions) {
        ProductionInfo info = new ProductionInfo();
        info.more = "/production/" + id + "/";
        Intent open = new Intent(app, ProductionDetailActivity.class).putExtra(ProductionDetailActivity.PRODUCTION_EXTRA, info);
        ProductionDetailActivity page = Robolectric.buildActivity(ProductionDetailActivity.class, open).setup().get();
        // The button shows only once the page has loaded its production.
        waitFor(() -> page.findViewById(R.id.button_downloadSingleAD) != null);
        page.findViewById(R.id.button_downloadSingleAD).performClick();
        // Play is pressed only on a downloaded production.
        waitFor(() -> app.getMeta(id).status == ProductionMeta.Status.READY);
        page.findViewById(R.id.button_playSingleAD).performClick();

        // Granted before the screen starts, so it asks for none of these; with none granted, it
        // shows its permission dialog.
        shadowOf(app).grantPermissions(grantedPermissions);
        // getNextStartedActivity takes the intent off the queue, so each call gets the next one.
        play(shadowOf(page).getNextStartedActivity());
    }

    /** Opens the play screen that the intent names, as the phone does. */
    protected void play(Intent play) {
        // Only created here: the service has to be built and its binder registered before start()
        // and the steps after it, so that a bind made in them reaches this service.
        ActivityController<EarcatchPlayActivity> controller = Robolectric.buildActivity(EarcatchPlayActivity.class, play).create();
        Intent start = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), service.onBind(start));
        screen = controller.start().resume().visible().get();
        // Set once the screen has registered with the service; tests may act on the screen only
        // after that.
        waitFor(() -> service.callbacks != null);
    }

    /** Playback that goes on in the service's threads ends with its test. */
    @After
    public void stopPlayback() {
        // The service is null when a test never got as far as play.
        if (service != null) service.stop();
    }

    protected String status() {
        return ((TextView) screen.findViewById(R.id.play_status)).getText().toString();
    }

    /** The dialog that the screen shows, if any: its title, message and buttons. */
    protected PopupWindow dialog() {
        // A dismissed popup counts as no dialog.
        return screen.popupWindow != null && screen.popupWindow.isShowing() ? screen.popupWindow : null;
    }

    protected String dialogTitle() {
        return ((TextView) dialog().getContentView().findViewById(R.id.error_title)).getText().toString();
    }

    /** The screen's permission dialog: Continue asks for the permissions. */
    protected void continueOnPermissionDialog(String... permissions) {
        waitFor(() -> dialog() != null);
        assertEquals(screen.getString(R.string.permission_required), dialogTitle());
        pressDialogButton(R.string.continue_label);
        assertNull(dialog());
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        // The permissions are compared in order.
        assertEquals(Arrays.asList(permissions), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    protected void pressDialogButton(int label) {
        ViewGroup buttons = dialog().getContentView().findViewById(R.id.error_button_list);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(screen.getString(label))) {
                b.performClick();
                return;
            }
        }
        // A missing button fails the test rather than passing it silently.
        throw new AssertionError("no button " + screen.getString(label));
    }

    /** The descriptions played so far, as the play log has them. */
    protected static List<String> played() {
        List<String> played = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("earcatch")) {
            // Runs of spaces are collapsed to one, so padded log lines compare as "PLAY
            // 4000:0000".
            if (item.msg.startsWith("PLAY")) played.add(item.msg.replaceAll(" +", " "));
        }
        return played;
    }
}
