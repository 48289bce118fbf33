/*
 * Robolectric tests of the screen listing the logged-in user's own statue posts, driven through
 * the host activity rather than by calling the fragment directly. Each test logs in or stays
 * logged out, opens the screen from the home button's dialog and waits for the list reply. It then
 * compares the parameters of the latest /mapp/ownStatueJSON.htm request, the row order in the
 * fragment's statueList, and the grid, list and map views. Sorting and searching each send a new
 * request, so every check reads the newest request. In e1, the menu_switch item moves the display
 * from the grid to the list and then to the map.
 */
package net.valmetro.otera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** E1-E2: the user's own statue posts, opened from the home screen's statue dialog (item 1). */
public class OwnStatueFragmentTest extends StatueAppTest {

    private OwnStatueFragment open() {
        // Taps imageButton09 and picks item 1 of the dialog it raises, expecting an
        // OwnStatueFragment to become the current screen.
        return open(R.id.imageButton09, 1, OwnStatueFragment.class);
    }

    private OwnStatueFragment openAsKukai() {
        login("kukai@example.com", "hash1");
        OwnStatueFragment f = open();
        // The tests treat a non-null adImageUrl as the sign that the first reply has been handled;
        // asserting on statueList before that point could race the load.
        waitFor(() -> f.adImageUrl != null);
        return f;
    }

    private GridView grid() {
        return activity.findViewById(R.id.gridView);
    }

    private LinearLayout list() {
        return activity.findViewById(R.id.linearLayout);
    }

    private String ids(OwnStatueFragment f) {
        StringBuilder b = new StringBuilder();
        // A row carrying a "banner" key is written as "A", any other row as its statueId, so "4 3
        // A 2 1" means the ad sits in the third slot between posts 3 and 2.
        for (Map<String, Object> s : f.statueList) b.append(s.containsKey("banner") ? "A" : s.get("statueId")).append(' ');
        return b.toString().trim();
    }

    private Map<String, String> lastRequest() {
        List<Map<String, String>> r = server.requests("/mapp/ownStatueJSON.htm");
        // Takes the newest recorded request and throws if none was made, so call it only after the
        // screen has loaded at least once.
        return r.get(r.size() - 1);
    }

    private String condition() {
        return text(activity.findViewById(R.id.fragment), R.id.searchConditionTextView);
    }

    private void search(String name) {
        ((EditText) activity.findViewById(R.id.nameEditText)).setText(name);
        activity.findViewById(R.id.searchButton).performClick();
        // loaded() holds the test until the reply to the search is in, so the following asserts
        // see the new rows.
        loaded();
    }

    private void assertEdit(int jbId, String jbName, int statueId) {
        Fragment f = current();
        assertTrue(String.valueOf(f), f instanceof StatueEditFragment);
        Bundle a = f.requireArguments();
        assertEquals(jbId, a.getInt("jbId"));
        assertEquals(jbName, a.getString("jbName"));
        assertEquals(statueId, a.getInt("statueId"));
        // The serialized statue map must carry the same statueId as the plain argument, so the
        // form edits the post that was tapped.
        assertEquals(statueId, ((Map<?, ?>) a.getSerializable("statue")).get("statueId"));
    }

    @Test
    public void e1_ownPostsAsGridListAndMapSearchedByName() {
        OwnStatueFragment f = openAsKukai();
        // Map.of equality also fails on any extra key: the first load sends sort "1" and no
        // jbName.
        assertEquals(Map.of("page", "1", "jbKind", "2", "email", "kukai@example.com", "hashedPassword", "hash1",
                "sort", "1"), lastRequest());
        // Sort position 1 sends sort "2", as the loop in
        // eachOfEightSortOrdersAsksTheServerFromPageOne shows for every position i (sent as i +
        // 1).
        sort(f, 1);
        assertEquals("4 3 A 2 1", ids(f));
        // The header counts 4 posts even though statueList holds 5 rows, because the ad row is not
        // counted.
        assertEquals("4件中1〜4件目", condition());
        assertEquals("仏像投稿(1ページ)", activity.getActionBar().getTitle());
        View cell = grid().getAdapter().getView(0, null, grid());
        assertEquals("浅草寺", text(cell, R.id.jbNameTextView));
        assertEquals("3", text(cell, R.id.accessCountTextView));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.editButton).getVisibility());
        View ad = grid().getAdapter().getView(2, null, grid());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.prTextView).getVisibility());
        // Clicking the ad cell at position 2 opens the ad's web page instead of a post.
        grid().performItemClick(ad, 2, 2);
        assertOpened("https://www.app-publisher.example/ad/autograph.html");

        menu(f, R.id.menu_switch);
        // The list shows 4 children against 5 grid rows, because the ad row has no list entry.
        assertEquals(4, list().getChildCount());
        assertEquals("東京都台東区浅草2-3-1", text(list().getChildAt(0), R.id.addressTextView));
        assertEquals("非公開のメモ", text(list().getChildAt(0), R.id.commentTextView));
        menu(f, R.id.menu_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapView).getVisibility());
        List<MarkerOptions> markers = new ArrayList<>();
        map(f, markers);
        // Only the 4 posts become markers; the ad row gets none.
        assertEquals(4, markers.size());
        assertEquals("京都府京都市南区九条町1", markers.get(1).getSnippet());
        menu(f, R.id.menu_switch);

        search("東大寺");
        // The name search keeps the sort "2" chosen earlier and adds jbName.
        assertEquals(Map.of("page", "1", "jbKind", "2", "email", "kukai@example.com", "hashedPassword", "hash1",
                "jbName", "東大寺", "sort", "2"), lastRequest());
        assertEquals("1", ids(f));
        assertEquals("1件中1〜1件目", condition());
    }

    @Test
    public void eachOfEightSortOrdersAsksTheServerFromPageOne() {
        // orders[i] is the row order expected after picking sort position i; for example i = 4
        // sends "5" and expects "2 1 A 3 4".
        String[] orders = {"4 3 A 1 2", "4 3 A 2 1", "4 3 A 2 1", "4 3 A 1 2", "2 1 A 3 4", "1 2 A 3 4", "1 2 A 3 4", "2 1 A 3 4"};
        OwnStatueFragment f = openAsKukai();
        for (int i = 0; i < orders.length; i++) {
            sort(f, i);
            assertEquals("" + (i + 1), lastRequest().get("sort"));
            // Changing the sort always goes back to page 1.
            assertEquals("1", lastRequest().get("page"));
            assertEquals(orders[i], ids(f));
        }
    }

    @Test
    public void pagesOfFiftyCountTheRowsShown() {
        // 55 added posts plus the 4 already there make 59, as the header "59件中" confirms.
        addPosts(55, "kukai@example.com");
        OwnStatueFragment f = openAsKukai();
        sort(f, 0);
        // 52 rows = 50 posts + 2 ads: one ad in the third slot and one at the end of the page.
        assertEquals(52, f.statueList.size());
        assertTrue(ids(f).startsWith("4 3 A 1 2 168 ") && ids(f).endsWith(" 123 A"));
        View next = activity.findViewById(R.id.nextButton), previous = activity.findViewById(R.id.previousButton);
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());
        next.performClick();
        loaded();
        assertEquals("2", lastRequest().get("page"));
        assertEquals("仏像投稿(2ページ)", activity.getActionBar().getTitle());
        // Page 2 holds the remaining 9 posts (122 down to 114) with a single ad in the third slot,
        // 10 rows in all.
        assertEquals("122 121 A 120 119 118 117 116 115 114", ids(f));
        assertEquals("59件中51〜59件目", condition());
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        previous.performClick();
        loaded();
        assertEquals("1", lastRequest().get("page"));
    }

    @Test
    public void fortyNineRowsAndTheirBannerHaveNoNextPage() {
        // 45 added posts plus the 4 already there make 49 posts and one ad, 50 rows; fewer than 50
        // posts leaves next disabled.
        addPosts(45, "kukai@example.com");
        OwnStatueFragment f = openAsKukai();
        sort(f, 0);
        assertEquals(50, f.statueList.size());
        assertEquals("49件中1〜49件目", condition());
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void withoutLoginTheGateOffersLoginRegistrationOrCancel() {
        // Each row pairs a button of the login gate with the screen it should lead to.
        Object[][] buttons = {{AlertDialog.BUTTON_POSITIVE, PreferenceFragment.class},
                {AlertDialog.BUTTON_NEUTRAL, UserRegistSelectFragment.class}, {AlertDialog.BUTTON_NEGATIVE, TopFragment.class}};
        for (Object[] b : buttons) {
            open();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("ログインされていません", shadowOf(d).getTitle());
            press(d, (int) b[0]);
            assertEquals(b[1], current().getClass());
        }
        // None of the three routes ever reaches the list endpoint, since no login was made.
        assertTrue(server.requests("/mapp/ownStatueJSON.htm").isEmpty());
    }

    @Test
    public void noPostsOrARefusedLoginGiveTheNotYetDialogAndItsHowTo() {
        // A wrong password and an empty email both reach the server and come back with the
        // not-yet-registered dialog.
        String[][] logins = {{"kukai@example.com", "wrong"}, {"", "hash1"}};
        for (String[] l : logins) {
            login(l[0], l[1]);
            open();
            // The request carries whatever password was stored, so a refusal comes from the server
            // rather than the app.
            assertEquals(l[1], lastRequest().get("hashedPassword"));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(d).getMessage().toString().startsWith("まだ登録されていません。"));
            press(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(HowToUseFragment.class, current().getClass());
            assertEquals("tutorial", current().requireArguments().getString("name"));
        }
        OwnStatueFragment f = openAsKukai();
        sort(f, 0);
        // A name search with no hits keeps the earlier rows on screen and only raises the not-yet
        // dialog.
        search("金閣寺");
        assertEquals("4 3 A 1 2", ids(f));
        assertEquals("まだ登録されていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[0]);
    }

    @Test
    public void e2_editButtonAndListItemOpenThePostsForm() {
        OwnStatueFragment f = openAsKukai();
        grid().getChildAt(0).findViewById(R.id.editButton).performClick();
        // The first grid cell is post 4 of 浅草寺, because the default sort "1" orders the rows "4 3
        // A 1 2".
        assertEdit(1, "浅草寺", 4);
        back();
        menu(f, R.id.menu_switch);
        // The list has no ad row, so child 2 under "4 3 A 1 2" is post 1; item 1 of its dialog
        // opens the edit form.
        list().getChildAt(2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("東大寺", shadowOf(d).getTitle());
        shadowOf(d).clickOnItem(1);
        assertEdit(10, "東大寺", 1);
    }

    @Test
    public void detailAndPhotoFromGridListAndMap() {
        OwnStatueFragment f = openAsKukai();
        // Sort position 5 sends "6" and puts post 1 first ("1 2 A 3 4").
        sort(f, 5);
        // The photo view has nothing to show until the thumbnail has loaded, so the test waits for
        // a drawable first.
        waitFor(() -> ((ImageView) grid().getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertNotNull(photo());
        grid().getChildAt(1).findViewById(R.id.detailButton).performClick();
        assertDetail(11);
        back();
        menu(f, R.id.menu_switch);
        waitFor(() -> ((ImageView) list().getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        list().getChildAt(0).performClick();
        // In the list row's dialog, item 2 opens the photo and item 0 opens the detail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNotNull(photo());
        list().getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertDetail(10);
        back();
        menu(f, R.id.menu_switch);
        menu(f, R.id.menu_switch);
        // After two switches from the list the map is showing; its info window for "6" opens that
        // detail.
        tapInfoWindow(map(f, new ArrayList<>()), "6");
        assertDetail(6);
    }

    @Test
    public void leavingWhileTheListLoadsCrashesNothing() throws Exception {
        assertEquals(List.of(), crashes(() -> {
            login("kukai@example.com", "hash1");
            launch();
            // The screen is opened, its progress dialog cancelled and the back stack popped, all
            // while the replies() monitor is held, so the list reply can only land after the
            // fragment is gone.
            synchronized (replies()) {
                activity.findViewById(R.id.imageButton09).performClick();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
                assertTrue(current() instanceof OwnStatueFragment);
                // The pause gives the list request time to be sent before the screen is left.
                Thread.sleep(500);
                ShadowDialog.getLatestDialog().cancel();
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            // idle() lets the late reply be delivered; crashes() must then report an empty list.
            idle();
        }));
    }

    @Test
    public void aPostWithoutADateIsShownWithoutOne() {
        OwnStatueFragment f = openAsKukai();
        // The server's first statue gets an empty statueDate, and the search reloads so that the
        // grid shows the edited row.
        data("statues").get(0).put("statueDate", "");
        search("東大寺");
        assertEquals("1", ids(f));
        assertEquals("", text(grid().getAdapter().getView(0, null, grid()), R.id.dateTextView));
    }
}
