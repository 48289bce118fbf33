/*
 * Checks the statue post ranking screen, opened from the home screen's ranking dialog. Every load
 * sends statueRankingJSON with a prefecture code and jbKind 2. Rows land in one LinearLayout, each
 * with a rank text of the form "N位\nM件". Once there are enough rows, banner rows sit between the
 * ranks without taking a rank. The last test runs the fragment's own Runnable after the fragment
 * has been removed and expects no uncaught exception on any thread.
 */
package net.valmetro.otera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** D1-D2: the statue post ranking, opened from the home screen's ranking dialog (item 4). */
public class StatueRankingFragmentTest extends StatueAppTest {

    private StatueRankingFragment open() {
        return open(R.id.imageButton04, 4, StatueRankingFragment.class);
    }

    private LinearLayout rows() {
        return activity.findViewById(R.id.linearLayout);
    }

    private View row(int i) {
        return rows().getChildAt(i);
    }

    /**
     * The spinner position becomes a two-digit prefecture code: position 1 is sent as "01" and
     * position 29 as "29".
     */
    private void show(int prefecture) {
        ((Spinner) activity.findViewById(R.id.prefectureSpinner)).setSelection(prefecture);
        activity.findViewById(R.id.searchButton).performClick();
        loaded();
    }

    private Map<String, String> lastRequest() {
        List<Map<String, String>> r = server.requests("/mapp/statueRankingJSON.htm");
        return r.get(r.size() - 1);
    }

    /**
     * Banner images load asynchronously, so the button is returned only once its drawable has
     * arrived.
     */
    private ImageButton banner(int row) {
        ImageButton b = row(row).findViewById(R.id.bannerButton);
        waitFor(() -> b.getDrawable() != null);
        return b;
    }

    @Test
    public void d1_rankingByPrefectureWithThumbnailsAndRowToTheTemple() {
        open();
        assertEquals("仏像投稿数ランキング", activity.getActionBar().getTitle());
        assertEquals(Map.of("prefecture", "", "jbKind", "2"), lastRequest());
        assertEquals(5, rows().getChildCount());
        // The rank text holds the rank and the post count on two lines.
        assertEquals("1位\n3件", text(row(0), R.id.rankTextView));
        assertEquals("東大寺", text(row(0), R.id.nameTextView));
        assertEquals("奈良県奈良市雑司町406-1", text(row(0), R.id.addressTextView));
        // Five rows end at rank 4, so two temples share one rank.
        assertEquals("4位\n1件", text(row(4), R.id.rankTextView));
        for (int i : new int[]{0, 1, 2}) {
            ImageView thumb = row(i).findViewById(R.id.imageView);
            waitFor(() -> thumb.getDrawable() != null);
        }

        show(1);
        assertEquals("01", lastRequest().get("prefecture"));
        // A prefecture without posts leaves the list empty.
        assertEquals(0, rows().getChildCount());
        show(29);
        assertEquals(Map.of("prefecture", "29", "jbKind", "2"), lastRequest());
        assertEquals(2, rows().getChildCount());
        assertEquals("2位\n1件", text(row(1), R.id.rankTextView));
        assertEquals("薬師寺", text(row(1), R.id.nameTextView));
        row(1).performClick();
        assertDetail(11);
    }

    @Test
    public void d2_houseBannersBetweenTheRanksOpenTheirLinks() {
        addPosts(16, "saicho@example.com");
        StatueRankingFragment f = open();
        // Sixteen more posts give 22 rows, and row 20 is still ranked 20th.
        assertEquals(22, rows().getChildCount());
        assertEquals("20位", text(row(20), R.id.rankTextView).split("\n")[0]);
        addPosts(10, "saicho@example.com");
        show(0);
        assertEquals(33, rows().getChildCount());
        // Each pair is a row index and its rank. The rank does not advance over rows 3 and 21,
        // which hold banners, and row 32 after rank 30 is a banner as well.
        int[][] ranks = {{2, 3}, {4, 4}, {20, 20}, {22, 21}, {31, 30}};
        for (int[] r : ranks) assertEquals(r[1] + "位", text(row(r[0]), R.id.rankTextView).split("\n")[0]);

        banner(3).performClick();
        assertOpened("https://www.banner-host.example/news/1.html");
        // rand3 decides what the last banner row does: with 0 it opens a second link, with 1 it
        // opens the temple with jbId 5.
        f.rand3 = 0;
        banner(32).performClick();
        assertOpened("https://www.banner-host.example/news/2.html");
        banner(21).performClick();
        assertDetail(10);
        back();
        f.rand3 = 1;
        banner(32).performClick();
        assertDetail(5);
    }

    @Test
    public void withoutHouseBannersTheAdRowsHoldTheNativeAdSlots() {
        // Replacing the uploaded banner page with an empty page leaves no house banners. Rows 3,
        // 21 and 32 are then the fragment's view1 to view3 slots, all empty, and the same view
        // objects return after a reload.
        this.<Map<String, byte[]>>state("uploads").put("/android/otera/bannerLink.html", "<html></html>".getBytes());
        addPosts(26, "saicho@example.com");
        StatueRankingFragment f = open();
        for (int i = 0; i < 2; i++) {
            assertSame(f.view1, row(3));
            assertSame(f.view2, row(21));
            assertSame(f.view3, row(32));
            assertEquals(0, f.view1.getChildCount() + f.view2.getChildCount() + f.view3.getChildCount());
            show(0);
        }
    }

    @Test
    public void leavingBeforeTheWorkerFetchesDoesNotCrashTheApp() throws Exception {
        assertEquals(List.of(), crashes(() -> {
            launch();
            activity.findViewById(R.id.imageButton04).performClick();
            StatueRankingFragment f;
            // The worker's fetches end only after the user has left.
            synchronized (replies()) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
                f = (StatueRankingFragment) current();
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            idle();
            // A worker that starts only after the leave.
            Thread worker = new Thread(f);
            worker.start();
            worker.join();
        }));
    }
}
