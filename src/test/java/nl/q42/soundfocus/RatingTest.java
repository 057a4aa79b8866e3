/*
 * Checks how ContentRatingHelper picks a rating system for a Production and what that system
 * yields: the drawable ids of its rating icons, its age icon and its age text. Each case builds a
 * bare Production with only age, kijkwijzer and bbfc set. The tests run under Robolectric, so the
 * helper gets the test Application as its Context.
 */
package nl.q42.soundfocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.q42.soundfocus.api.json.Production;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private static Production production(Integer age, List<String> kijkwijzer, List<String> bbfc) {
        Production p = new Production();
        p.age = age;
        p.kijkwijzer = kijkwijzer;
        p.bbfc = bbfc;
        return p;
    }

    /**
     * Lets the chosen system fill a fresh list through getContentRatingIcons and keeps only each
     * icon's resourceId, so the assertions compare plain drawable ids in order.
     */
    private static List<Integer> icons(Production p) {
        List<ContentRatingSystem.ContentRatingIcon> icons = new ArrayList<>();
        ContentRatingHelper.findContentRatingSystem(RuntimeEnvironment.getApplication(), p).getContentRatingIcons(icons, p);
        List<Integer> ids = new ArrayList<>();
        for (ContentRatingSystem.ContentRatingIcon icon : icons) ids.add(icon.resourceId);
        return ids;
    }

    private static String age(Production p) {
        return ContentRatingHelper.buildAgeString(RuntimeEnvironment.getApplication(), p);
    }

    @Test
    public void kijkwijzerGivesTheAgeBadgeFirstThenTheKnownContentIcons() {
        // Both lists are set, yet Kijkwijzer is expected to win. Of "g", "x" and "a", only "x"
        // gets no icon, and the age 12 badge comes before the content icons.
        Production p = production(12, Arrays.asList("g", "x", "a"), Arrays.asList("bbfc-15"));
        assertTrue(ContentRatingHelper.findContentRatingSystem(RuntimeEnvironment.getApplication(), p) instanceof KijkwijzerRatingSystem);
        assertEquals(Arrays.asList(R.drawable.kijkwijzer12, R.drawable.kijkwijzerg, R.drawable.kijkwijzera), icons(p));
        assertEquals("Kijkwijzer: 12", age(p));

        // Age 0 is expected to give the all-ages badge and the words "all ages" instead of a
        // number.
        Production allAges = production(0, Arrays.asList(), null);
        assertEquals(Arrays.asList(R.drawable.kijkwijzeral), icons(allAges));
        assertEquals("Kijkwijzer: all ages", age(allAges));

        // Age 14 with no content descriptors is expected to give no icon at all.
        assertEquals(Arrays.asList(), icons(production(14, Arrays.asList(), null)));
    }

    @Test
    public void bbfcHasNoAgeBadgeAndFallsBackToTheAge() {
        // "bogus" is skipped, so the icons and the text keep only 12A and 15, in list order. BBFC
        // gives no age icon.
        Production p = production(15, null, Arrays.asList("bbfc-12a", "bogus", "bbfc-15"));
        assertEquals(Arrays.asList(R.drawable.bbfc_12a, R.drawable.bbfc_15), icons(p));
        assertNull(ContentRatingHelper.findContentRatingSystem(RuntimeEnvironment.getApplication(), p).getAgeIcon(p));
        assertEquals("BBFC: 12A, 15", age(p));
        // With no known rating the text shows "?", but with an empty list it falls back to the
        // plain age, 15.
        assertEquals("BBFC: ?", age(production(15, null, Arrays.asList("bogus"))));
        assertEquals("BBFC: 15", age(production(15, null, Arrays.asList())));
    }

    @Test
    public void withoutRatingsKijkwijzerIsTheFallback() {
        // With nothing set, Kijkwijzer is still chosen and yields empty text and no icons.
        Production p = production(null, null, null);
        assertTrue(ContentRatingHelper.findContentRatingSystem(RuntimeEnvironment.getApplication(), p) instanceof KijkwijzerRatingSystem);
        assertEquals("", age(p));
        assertEquals(Arrays.asList(), icons(p));
    }
}
