/*
 * Checks the screen of everyone's statue posts from start to finish. Each test opens it through
 * the home screen's statue dialog, waits for its load, then drives the sort dialog, the page
 * buttons and the grid/list/map switch. Results are read two ways: lastRequest gives the query
 * parameters of the newest statueJSON request the server recorded, and ids renders the fragment's
 * statues list in order, with "A" for the ad entry. Several tests edit data("statues") before a
 * sort, so that the sort's reload shows the change.
 */
package net.valmetro.otera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** C1-C3: everyone's statue posts, opened from the home screen's statue dialog (item 0). */
public class StatueFragmentTest extends StatueAppTest {

    private StatueFragment open() {
        return open(R.id.imageButton09, 0, StatueFragment.class);
    }

    private GridView grid() {
        return activity.findViewById(R.id.gridView);
    }

    /**
     * Builds keys such as "7 6 A 5": each entry adds its statueId, or "A" when it carries a
     * "banner" key. trim drops the trailing space, so an empty list gives "".
     */
    private String ids(StatueFragment f) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> s : f.statues) b.append(s.containsKey("banner") ? "A" : s.get("statueId")).append(' ');
        return b.toString().trim();
    }

    /**
     * Throws IndexOutOfBoundsException when no statue request has been recorded yet, because
     * size() - 1 is then -1.
     */
    private Map<String, String> lastRequest() {
        List<Map<String, String>> r = server.requests("/mapp/statueJSON.htm");
        return r.get(r.size() - 1);
    }

    @Test
    public void c1_pageOfPostsAsGridListAndMapWithTheAdCell() {
        StatueFragment f = open();
        assertEquals("仏像投稿(1ページ)", activity.getActionBar().getTitle());
        // The sort reload starts only after the ad image URL has arrived, so the expected order
        // includes the ad entry.
        waitFor(() -> f.adImageUrl != null);
        sort(f, 1);
        // Sort dialog item 1 is sent as sort code 2, always asking for page 1.
        assertEquals(Map.of("page", "1", "jbKind", "2", "sort", "2"), lastRequest());
        assertEquals("投稿順", activity.getActionBar().getSubtitle());
        // Six posts, with the ad entry third, at index 2.
        assertEquals("7 6 A 5 3 2 1", ids(f));
        // getView builds a fresh cell from the adapter, so the check does not depend on the grid
        // having laid out its children.
        View cell = grid().getAdapter().getView(0, null, grid());
        assertEquals("東大寺", text(cell, R.id.jbNameTextView));
        assertTrue(text(cell, R.id.dateTextView).endsWith("(最澄さん)"));
        assertEquals("200", text(cell, R.id.accessCountTextView));
        assertEquals(View.GONE, cell.findViewById(R.id.editButton).getVisibility());
        // Position 2 is the ad entry: it shows the PR label, hides the detail button and opens its
        // link when tapped.
        View ad = grid().getAdapter().getView(2, null, grid());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.prTextView).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.detailButton).getVisibility());
        grid().performItemClick(ad, 2, 2);
        assertOpened("https://www.app-publisher.example/ad/autograph.html");

        // Each menu_switch press moves from grid to list to map and back to grid, as the three
        // presses below show.
        menu(f, R.id.menu_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        LinearLayout list = activity.findViewById(R.id.linearLayout);
        // Six rows for seven entries: the list leaves out the ad entry.
        assertEquals(6, list.getChildCount());
        assertEquals("奈良県奈良市雑司町406-1", text(list.getChildAt(0), R.id.addressTextView));
        assertEquals("南大門の金剛力士像", text(list.getChildAt(0), R.id.commentTextView));
        // Row images load asynchronously, so the test waits for the second row's drawable.
        waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);

        menu(f, R.id.menu_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapView).getVisibility());
        List<MarkerOptions> markers = new ArrayList<>();
        map(f, markers);
        // One marker per post and none for the ad, so index 1 is post 6, second in the current
        // order.
        assertEquals(6, markers.size());
        assertEquals("寛永寺", markers.get(1).getTitle());
        assertEquals("東京都台東区上野桜木1-14-11", markers.get(1).getSnippet());
        menu(f, R.id.menu_switch);
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void c2_gridTapShowsTheZoomablePhotoAndCountsTheView() {
        open();
        // The tap needs a laid-out cell whose thumbnail has arrived, because the zoomable photo is
        // shown from that cell.
        waitFor(() -> grid().getChildCount() > 1
                && ((ImageView) grid().getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        assertNotNull(photo());
        // The view is counted by an asynchronous request; exactly one insertStatueAccess call is
        // expected, carrying statueId 6 and a ClientName header.
        waitFor(() -> server.accessCount(6) == 11);
        assertEquals(List.of(Map.of("statueId", "6")), server.requests("/mapp/insertStatueAccess.htm"));
        assertEquals("myojiAndroid", server.headers("/mapp/insertStatueAccess.htm").get(0).get("ClientName"));
    }

    @Test
    public void c3_detailButtonListRowAndMapOpenTheTemple() {
        StatueFragment f = open();
        // In the default order the first cell is post 7, whose temple is jbId 10.
        grid().getChildAt(0).findViewById(R.id.detailButton).performClick();
        assertDetail(10);
        back();
        menu(f, R.id.menu_switch);
        ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(1).performClick();
        assertDetail(3);
        back();
        // After back the screen is in grid mode again, so two switches are needed to reach the
        // map.
        menu(f, R.id.menu_switch);
        menu(f, R.id.menu_switch);
        GoogleMap map = map(f, new ArrayList<>());
        tapInfoWindow(map, "6");
        assertDetail(6);
    }

    @Test
    public void eachSortOrderAsksTheServerFromPageOne() {
        // Each row pairs the subtitle with the expected order for sort dialog item i, which is
        // sent as sort code i + 1; the ad entry stays third in every order.
        String[][] orders = {{"撮影日順", "7 6 A 3 1 2 5"}, {"投稿順", "7 6 A 5 3 2 1"}, {"名前順", "7 6 A 5 3 2 1"},
                {"撮影日順(古い順)", "5 2 A 1 3 6 7"}, {"投稿順(古い順)", "1 2 A 3 5 6 7"}, {"名前順(逆順)", "3 2 A 1 7 6 5"}};
        StatueFragment f = open();
        waitFor(() -> f.adImageUrl != null);
        for (int i = 0; i < orders.length; i++) {
            sort(f, i);
            assertEquals(Map.of("page", "1", "jbKind", "2", "sort", "" + (i + 1)), lastRequest());
            assertEquals(orders[i][0], activity.getActionBar().getSubtitle());
            assertEquals(orders[i][1], ids(f));
        }
    }

    @Test
    public void pagesOfFiftyWithTheAdCellThirdAndLastOnAFullPage() {
        // Fifty more posts take ids 114 to 163. Sort item 4 (code 5) lists the oldest posts first,
        // so page 1 holds posts 1, 2, 3, 5, 6 and 7 plus 114 to 157. That is 50 posts, plus ad
        // entries in third and last place, for 52 entries.
        addPosts(50, "saicho@example.com");
        StatueFragment f = open();
        waitFor(() -> f.adImageUrl != null);
        sort(f, 4);
        assertEquals(52, f.statues.size());
        assertTrue(ids(f).startsWith("1 2 A 3 5 6 7 114 ") && ids(f).endsWith(" 157 A"));
        View next = activity.findViewById(R.id.nextButton), previous = activity.findViewById(R.id.previousButton);
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());
        next.performClick();
        loaded();
        assertEquals(Map.of("page", "2", "jbKind", "2", "sort", "5"), lastRequest());
        assertEquals("仏像投稿(2ページ)", activity.getActionBar().getTitle());
        // Page 2 gets the remaining six posts, 158 to 163, again with the ad third, and there is
        // no next page.
        assertEquals("158 159 A 160 161 162 163", ids(f));
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        previous.performClick();
        loaded();
        assertEquals("1", lastRequest().get("page"));
        assertEquals(52, f.statues.size());
        next.performClick();
        loaded();
        // Changing the sort while on page 2 requests page 1 again.
        sort(f, 4);
        assertEquals("1", lastRequest().get("page"));
    }

    @Test
    public void fewerThanThreePostsGetNoAdCellAndNoneGiveTheNotYetDialog() {
        // With only posts 1 and 2 left, the order has no ad entry; with no posts left, the reload
        // shows the not-yet-registered dialog.
        data("statues").removeIf(s -> Integer.parseInt(s.get("statueId")) > 2);
        StatueFragment f = open();
        waitFor(() -> f.adImageUrl != null);
        sort(f, 0);
        assertEquals("1 2", ids(f));
        data("statues").clear();
        sort(f, 0);
        assertEquals("まだ登録されていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aPostWithoutADateIsShownWithoutOne() {
        StatueFragment f = open();
        waitFor(() -> f.adImageUrl != null);
        // The emptied date is expected on the last cell of the posting order, position 6, which
        // shows only a line break before the poster's name.
        data("statues").get(0).put("statueDate", "");
        sort(f, 1);
        assertEquals("7 6 A 5 3 2 1", ids(f));
        assertEquals("\n(空海さん)", text(grid().getAdapter().getView(6, null, grid()), R.id.dateTextView));
    }
}
