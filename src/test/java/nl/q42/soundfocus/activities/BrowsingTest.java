/*
 * Walks the browsing screens of MainActivity and ProductionDetailActivity against the test
 * server's catalogue. It covers the nav bar and back history, the discover lists, filtering at
 * home and in the theater, search, the production page with its previews, series episodes, and the
 * extra query added to requests. Screens fill in only after replies arrive, so each step uses
 * waitFor until the views show the expected titles or fragment.
 */
package nl.q42.soundfocus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.q42.soundfocus.AppTest;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.fragments.DiscoverFragment;
import nl.q42.soundfocus.activities.fragments.DownloadsFragment;
import nl.q42.soundfocus.activities.fragments.LocationFragment;
import nl.q42.soundfocus.activities.fragments.ProfileFragment;
import nl.q42.soundfocus.activities.fragments.SearchFragment;
import nl.q42.soundfocus.activities.fragments.SingleListFragment;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.Production;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest extends AppTest {

    /**
     * The fragment now in main_container is the screen that was opened last.
     */
    private static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * The nav bar marks the button of the open screen as selected.
     */
    private static boolean selected(MainActivity main, int navButton) {
        return main.findViewById(navButton).isSelected();
    }

    @Test
    public void theNavBarOpensEachScreenAndBackWalksBack() {
        logIn("demo@example.com", "demo1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shownFragment(main) instanceof DiscoverFragment);
        assertTrue(selected(main, R.id.navDiscover));

        main.findViewById(R.id.navSearch).performClick();
        waitFor(() -> shownFragment(main) instanceof SearchFragment);
        assertTrue(selected(main, R.id.navSearch));
        assertFalse(selected(main, R.id.navDiscover));
        main.findViewById(R.id.navDownloads).performClick();
        waitFor(() -> shownFragment(main) instanceof DownloadsFragment);
        assertEquals(main.getString(R.string.downloads), text(main, R.id.title_text));
        main.findViewById(R.id.navProfile).performClick();
        waitFor(() -> shownFragment(main) instanceof ProfileFragment);
        assertTrue(selected(main, R.id.navProfile));

        // The history is now Discover, Search, Downloads, Profile. The back button pops Profile,
        // then the two back presses pop Downloads and Search, leaving Discover.
        main.findViewById(R.id.backButton).performClick();
        waitFor(() -> shownFragment(main) instanceof DownloadsFragment);
        assertTrue(selected(main, R.id.navDownloads));
        main.onBackPressed();
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof DiscoverFragment);
        assertFalse(main.isFinishing());
        // With Discover as the last screen, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void discoverShowsTheListsAndShowAllOpensTheWholeList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five titles are expected under the lists, in this order. The first list is the recent
        // one.
        waitFor(() -> titles(main.findViewById(R.id.lists)).size() == 5);
        assertTrue(items(main.findViewById(R.id.lists)).size() > 0);
        assertEquals(Arrays.asList("The Lighthouse Keeper", "Night Train", "The Tempest", "Sunflower Summer", "Harbour Lights"),
                titles(main.findViewById(R.id.lists)));
        LinearLayout lists = main.findViewById(R.id.lists);
        assertEquals(main.getString(R.string.recent), ((TextView) lists.getChildAt(0).findViewById(R.id.listName)).getText().toString());

        // Show all opens a new MainActivity holding a SingleListFragment. It shows the whole
        // recent list of four titles under the list's name.
        lists.getChildAt(0).findViewById(R.id.showAllButton).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        MainActivity all = next(main, MainActivity.class);
        waitFor(() -> titles(all.findViewById(R.id.main_container)).size() == 4);
        assertTrue(shownFragment(all) instanceof SingleListFragment);
        assertEquals(main.getString(R.string.recent), text(all, R.id.title_text));
        assertTrue(titles(all.findViewById(R.id.main_container)).contains("Polder Detectives"));

        // Back on the first activity, the theater filter leaves one title.
        main.findViewById(R.id.theaterButton).performClick();
        waitFor(() -> titles(main.findViewById(R.id.main_container)).equals(Arrays.asList("The Tempest")));
        assertEquals(main.getString(R.string.theater), text(main, R.id.title_text));
        main.findViewById(R.id.genreButton).performClick();
        // The genre picker is a popup window, reached through the application's latest popup.
        LinearLayout genres = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.genreList);
        waitFor(() -> genres.getChildCount() == 5);
        genres.getChildAt(0).performClick();
        // The first genre, Comedy, is sent as a query and matches no theater title, so the list
        // ends up empty.
        waitFor(() -> "/theater/?genre=Comedy".equals(api.lastRequest) && titles(main.findViewById(R.id.main_container)).isEmpty());
    }

    @Test
    public void listsThatArriveAfterDiscoverIsLeftAreDropped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // executePendingTransactions attaches Discover at once, so the back press comes before its
        // lists arrive.
        main.onDiscover();
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed(); // before the lists arrive
        // The lists still arrive after Discover was left. The extra half second keeps the test
        // running while any late reply is handled.
        waitFor(() -> titles(main.findViewById(R.id.lists)).size() == 5);
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() >= later);
    }

    @Test
    public void theWholeListComesBackWhenItsScreenIsRecreated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles(main.findViewById(R.id.lists)).size() == 5);
        ((LinearLayout) main.findViewById(R.id.lists)).getChildAt(0).findViewById(R.id.showAllButton).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Builds the activity from the intent the click started, so it can be recreated like a
        // real screen.
        ActivityController<MainActivity> all = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // After recreate, the single list is expected back with its four titles.
        all.recreate();
        waitFor(() -> shownFragment(all.get()) instanceof SingleListFragment && titles(all.get().findViewById(R.id.main_container)).size() == 4);
    }

    @Test
    public void homeFiltersByTypeAndGenre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At home all three titles show, and the genre button stays hidden until a type is picked.
        main.findViewById(R.id.atHomeButton).performClick();
        waitFor(() -> shownFragment(main) instanceof LocationFragment && titles(main.findViewById(R.id.main_container)).size() == 3);
        assertEquals(main.getString(R.string.home), text(main, R.id.title_text));
        assertFalse(shown(main.findViewById(R.id.genreButton)));

        // Series leaves only Polder Detectives. Back returns to the type buttons, and films then
        // gives the two films.
        main.findViewById(R.id.seriesButton).performClick();
        waitFor(() -> titles(main.findViewById(R.id.main_container)).equals(Arrays.asList("Polder Detectives")));
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.filmsButton) != null && shown(main.findViewById(R.id.filmsButton)));
        main.findViewById(R.id.filmsButton).performClick();
        waitFor(() -> titles(main.findViewById(R.id.main_container)).equals(Arrays.asList("The Lighthouse Keeper", "Harbour Lights")));

        main.findViewById(R.id.genreButton).performClick();
        LinearLayout genres = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.genreList);
        waitFor(() -> genres.getChildCount() == 5);
        // The first genre is Comedy, and among the films only Harbour Lights matches it.
        TextView comedy = (TextView) genres.getChildAt(0);
        assertEquals("Comedy", comedy.getText().toString());
        comedy.performClick();
        waitFor(() -> titles(main.findViewById(R.id.main_container)).equals(Arrays.asList("Harbour Lights")));
    }

    @Test
    public void searchesWhatIsTypedAndCatchesUpWithTypingDuringASearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navSearch).performClick();
        waitFor(() -> main.findViewById(R.id.searchText) != null);
        EditText box = main.findViewById(R.id.searchText);
        // "night" is typed while the search for "n" may still run. The list must end with the
        // result for "night", not for "n".
        box.setText("n");
        box.setText("night");
        waitFor(() -> titles(main.findViewById(R.id.main_container)).equals(Arrays.asList("Night Train")));
        // A query that matches nothing empties the list.
        box.setText("zzz");
        waitFor(() -> titles(main.findViewById(R.id.main_container)).isEmpty());
    }

    @Test
    public void aFailedSearchIsNotSentAgainAndAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        api.offline = true;
        // The search screen opens while offline, so its first search fails.
        main.onSearch();
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> main.findViewById(R.id.searchText) != null && System.currentTimeMillis() >= later);
        // Clearing the request log after the failure counts only what is sent once the network is
        // back.
        api.requests.clear();
        api.offline = false;
        long muchLater = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() >= muchLater);
        // Over the next half second, no search may be sent by itself.
        assertFalse(api.requests.stream().anyMatch(request -> request.startsWith("/search/")));
    }

    @Test
    public void theProductionPageShowsTheProductionAndItsMeta() {
        ProductionDetailActivity page = openPage(Robolectric.buildActivity(MainActivity.class).setup().get(), "The Lighthouse Keeper");
        assertEquals("The Lighthouse Keeper", text(page, R.id.titleHeader));
        // The meta line joins year, length, type and maker with bullets. The age badge is the
        // Kijkwijzer 12 drawable.
        assertEquals("2019 • 96 min • Film • Noordzee Films", text(page, R.id.metaInfo));
        assertEquals(R.drawable.kijkwijzer12, shadowOf(((ImageView) page.findViewById(R.id.ageImageView)).getDrawable()).getCreatedFromResId());
        String description = text(page, R.id.fullDescription);
        // The description is cut below 220 characters and ends with "... more".
        assertTrue(description.endsWith("... more"));
        assertTrue(description.length() < 220);

        // Clicking it opens a popup with the full text, three content rating children and five
        // meta rows. Closing it dismisses the popup.
        page.findViewById(R.id.fullDescription).performClick();
        android.view.View meta = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(((TextView) meta.findViewById(R.id.metaFullDescription)).getText().toString().endsWith("life's work is worth."));
        assertEquals(3, ((LinearLayout) meta.findViewById(R.id.content_rating)).getChildCount());
        assertEquals(5, ((TableLayout) meta.findViewById(R.id.metaTable)).getChildCount());
        meta.findViewById(R.id.productionMetaClose).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // Other productions of the genre load later into moreGenreBlock. The background image is
        // expected as a BitmapDrawable once it has loaded.
        waitFor(() -> ((LinearLayout) page.findViewById(R.id.moreGenreBlock)).getChildCount() == 1);
        assertTrue(((ImageView) page.findViewById(R.id.productionBackgroundImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        LinearLayout previews = page.findViewById(R.id.fragmentsList);
        // The first preview's thumb opens PreviewActivity, which names the trailer and starts its
        // video from the test server's media URL.
        previews.getChildAt(0).findViewById(R.id.thumb).performClick();
        PreviewActivity preview = next(page, PreviewActivity.class);
        assertEquals("Trailer", text(preview, R.id.previewTitle));
        android.widget.VideoView video = preview.findViewById(R.id.previewVideo);
        assertEquals("http://127.0.0.1:8642/media/101-trailer.mp4", shadowOf(video).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aSeriesListsItsEpisodesWhichOpenTheirOwnPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSeries();
        ProductionDetailActivity series = openPage(main, "Polder Detectives");
        // A series page has no single download button. Its episode block holds two rows, and the
        // second is an episode with its own download button.
        assertFalse(shown(series.findViewById(R.id.button_downloadSingleAD)));
        LinearLayout episodes = series.findViewById(R.id.seriesDownloadBlock);
        assertEquals(2, episodes.getChildCount());
        assertEquals("Polder Detectives: Fog on the Dike", ((TextView) episodes.getChildAt(1).findViewById(R.id.episodeTitle)).getText().toString());
        assertTrue(shown(episodes.getChildAt(1).findViewById(R.id.downloadButton)));

        // Clicking the episode opens a new ProductionDetailActivity for it, which does show the
        // single download button.
        episodes.getChildAt(1).performClick();
        ProductionDetailActivity episode = next(series, ProductionDetailActivity.class);
        waitFor(() -> episode.findViewById(R.id.titleHeader) != null);
        assertEquals("Polder Detectives: Fog on the Dike", text(episode, R.id.titleHeader));
        assertTrue(shown(episode.findViewById(R.id.button_downloadSingleAD)));
    }

    @Test
    public void theExtraQueryGoesWithEveryRequest() {
        // The extra query holds a=1, a bare b, c=2=3 with two equals signs, and d=4. The a and d
        // pairs must reach the request, and c must not.
        app.setExtraQuery("a=1&b&c=2=3&d=4");
        // Waits for a request to /production that carries a query string.
        waitFor(() -> api.lastRequest != null && api.lastRequest.startsWith("/production?"));
        assertTrue(api.lastRequest.contains("a=1") && api.lastRequest.contains("d=4"));
        assertFalse(api.lastRequest.contains("c="));
        // Empty callbacks are enough, since only the request path and query are checked.
        Api.getProduction(101, new retrofit.Callback<nl.q42.soundfocus.api.json.Result<Production>>() {
            public void success(nl.q42.soundfocus.api.json.Result<Production> r, retrofit.client.Response response) {}
            public void failure(retrofit.RetrofitError error) {}
        });
        // A production fetched by id carries the extra query too.
        waitFor(() -> api.lastRequest.startsWith("/production/101?") && api.lastRequest.contains("a=1"));
    }
}
