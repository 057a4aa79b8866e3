/*
 * Robolectric tests of downloading a production. They cover the download button on a production
 * page, unpacking into a folder named by the production id under the external files folder, and
 * the saved list in myproductions-2.0.json. They also cover reading that list back at a next
 * start, deletion, a failed download, the Downloads tab and update flags. Each test drives the app
 * through its screens and waits with waitFor, which runs the main looper. restart builds a second
 * app object over the same storage, so the tests can check what was saved as it reads back.
 */
package nl.q42.soundfocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.activities.ProductionDetailActivity;
import nl.q42.soundfocus.activities.fragments.DownloadsFragment;

/**
 * Through AppTest, each test starts with the ApiServer online and not streaming.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTest {

    /** Opens the page of a production from the home list, as a person would. */
    private ProductionDetailActivity page(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shows the home tab, whose list openPage searches for the title.
        main.onHome();
        return openPage(main, title);
    }

    /** The next start of the app: a new EarcatchApp on the same storage. */
    private EarcatchApp restart() throws Exception {
        EarcatchApp next = new TestEarcatchApp();
        // attachBaseContext is protected, so reflection gives the new app the current app's base
        // context, and with it the same files.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, app.getBaseContext());
        // Runs the new app's start-up, after which the tests check its metas.
        next.onCreate();
        return next;
    }

    private String saved() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "myproductions-2.0.json");
        // A missing file reads as empty text, so contains checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Downloads the production of the page with its download button; waits until it is ready. */
    private void download(ProductionDetailActivity page, long id) {
        page.findViewById(R.id.button_downloadSingleAD).performClick();
        // Checked right after the click, without running the looper, so the label must change at
        // once.
        assertTrue(text(page, R.id.button_downloadingSingleAD).startsWith("Downloading "));
        waitFor(() -> app.getMeta(id) != null && app.getMeta(id).status == ProductionMeta.Status.READY);
    }

    @Test
    public void downloadsUnpacksSavesAndDeletesAProduction() throws Exception {
        ProductionDetailActivity page = page("The Lighthouse Keeper");
        download(page, 101);
        assertTrue(shown(page.findViewById(R.id.button_playSingleAD)));
        assertTrue(shown(page.findViewById(R.id.button_deleteSingleAD)));
        assertFalse(shown(page.findViewById(R.id.button_downloadSingleAD)));
        File folder = new File(app.getExternalFilesDir(null), "101");
        assertTrue(new File(folder, "variants/nl.json").exists());
        assertTrue(new File(folder, "variants/nl.hash").exists());
        assertTrue(new File(folder, "ad1.wav").exists());
        // UnZipper deletes the zip once it is unpacked.
        assertFalse(new File(app.getExternalFilesDir(null), "101.zip").exists());
        assertTrue(saved().contains("\"READY\""));
        // A sound plays when a download is done.
        waitFor(() -> app.downloadDonePlayer.isPlaying());

        EarcatchApp next = restart();
        // The status and the updated date must survive saving and reading back.
        assertEquals(ProductionMeta.Status.READY, next.getMeta(101).status);
        assertEquals(app.getMeta(101).production.updated, next.getMeta(101).production.updated);

        page.findViewById(R.id.button_deleteSingleAD).performClick();
        assertNull(app.getMeta(101));
        assertFalse(folder.exists());
        // The deleted production is also gone from the saved list.
        assertFalse(saved().contains("\"id\":101"));
        assertTrue(shown(page.findViewById(R.id.button_downloadSingleAD)));
    }

    @Test
    public void aPackageSentWithoutItsLengthIsDownloadedWhole() {
        // Per the test's name, the package then comes without its length.
        api.streamed = true;
        download(page("The Lighthouse Keeper"), 101);
        assertTrue(new File(app.getExternalFilesDir(null), "101/variants/nl.hash").exists());
    }

    @Test
    public void aProductionWhoseFilesAreGoneIsStillDeleted() throws Exception {
        ProductionDetailActivity page = page("The Lighthouse Keeper");
        download(page, 101);
        // The files are removed behind the app's back before delete is pressed.
        FileUtils.deleteDirectory(new File(app.getExternalFilesDir(null), "101"));
        page.findViewById(R.id.button_deleteSingleAD).performClick();
        assertNull(app.getMeta(101));
        assertTrue(shown(page.findViewById(R.id.button_downloadSingleAD)));
    }

    @Test
    public void anEmptySavedListStartsEmpty() throws Exception {
        // A zero-byte saved file must give an empty list, not a failure.
        new File(app.getExternalFilesDir(null), "myproductions-2.0.json").createNewFile();
        assertEquals(0, restart().getProductionMetas().length);
    }

    @Test
    public void aFailedDownloadSaysSoAndIsGoneAtTheNextStart() throws Exception {
        ProductionDetailActivity page = page("Harbour Lights");
        // Set after the page has loaded, so only the download fails.
        api.offline = true;
        page.findViewById(R.id.button_downloadSingleAD).performClick();
        waitFor(() -> page.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed production keeps a meta with no status until the next start, which drops it.
        waitFor(() -> app.getMeta(102).status == null);
        assertTrue(shown(page.findViewById(R.id.button_downloadSingleAD)));
        api.offline = false;
        assertNull(restart().getMeta(102));
    }

    @Test
    public void theDownloadsListShowsFilmsAndASeriesOnceForItsEpisodes() {
        download(page("The Lighthouse Keeper"), 101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSeries();
        ProductionDetailActivity series = openPage(main, "Polder Detectives");
        android.widget.LinearLayout episodes = series.findViewById(R.id.seriesDownloadBlock);
        episodes.getChildAt(0).findViewById(R.id.downloadButton).performClick();
        // The download of episode 201 must also leave a meta for id 200.
        waitFor(() -> app.getMeta(201) != null && app.getMeta(201).status == ProductionMeta.Status.READY && app.getMeta(200) != null);
        episodes.getChildAt(1).findViewById(R.id.downloadButton).performClick();
        waitFor(() -> app.getMeta(202) != null && app.getMeta(202).status == ProductionMeta.Status.READY);
        // The first episode then shows its play status.
        assertTrue(shown(episodes.getChildAt(0).findViewById(R.id.play_status_visual)));

        // The series is listed once, though two of its episodes are downloaded.
        assertEquals(Arrays.asList("The Lighthouse Keeper", "Polder Detectives"), downloadsTab());
        // Runs start-up again on the same app and storage, and the list must not change.
        app.onCreate(); // the next start, over the same storage
        assertEquals(Arrays.asList("The Lighthouse Keeper", "Polder Detectives"), downloadsTab());
    }

    /** The titles that a new Downloads tab lists. */
    private List<String> downloadsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onDownloads();
        // The tab loads its list later, so the test waits for both the fragment and its two
        // titles.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DownloadsFragment
                && titles(main.findViewById(R.id.main_container)).size() == 2);
        return titles(main.findViewById(R.id.main_container));
    }

    @Test
    public void anUpdateOnTheServerIsFlaggedAtTheNextStart() throws Exception {
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(null), "myproductions-2.0.json"))) {
            // A saved list written by hand, holding two READY productions with different updated
            // dates.
            writer.write("[{\"production\":{\"id\":301,\"title\":\"Night Train\",\"updated\":\"2026-01-01T00:00:00.000Z\"},\"status\":\"READY\"},"
                    + "{\"production\":{\"id\":302,\"title\":\"Sunflower Summer\",\"updated\":\"2026-11-05T10:00:00.000Z\"},\"status\":\"READY\"}]");
        }
        EarcatchApp next = restart();
        // The check against the server happens after start-up, hence the wait; only 301 is
        // expected to be flagged.
        waitFor(() -> next.getMeta(301).updateAvailable);
        assertFalse(next.getMeta(302).updateAvailable);
        // The flag is also written back to the saved list.
        assertTrue(saved().contains("\"updateAvailable\":true"));
    }

    @Test
    public void aBrokenZipIsReportedAndDeleted() throws Exception {
        File zip = new File(app.getExternalFilesDir(null), "broken.zip");
        // Text that is not a zip, so unpacking fails.
        Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        AtomicReference<Object> answer = new AtomicReference<>();
        new UnZipper().unzipAndDelete(zip.getPath(), new File(app.getExternalFilesDir(null), "broken").getPath(), (o, result) -> answer.set(result));
        // The result is posted to the main looper, which waitFor runs.
        waitFor(() -> answer.get() != null);
        assertEquals(false, answer.get());
        // The zip is deleted even though unpacking failed.
        assertFalse(zip.exists());
        assertNotNull(app.getExternalFilesDir(null));
    }
}
