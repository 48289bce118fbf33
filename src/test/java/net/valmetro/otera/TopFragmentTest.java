/*
 * Drives the home screen from a fresh launch through each of its jobs. These are the search form
 * and the arguments it hands to SearchResultFragment, station search through a shadowed Geocoder,
 * near search from the last reported location, the location permission and settings flows,
 * notices, tutorial, popup, banners, shortcut buttons and the login gates. Helpers act on the
 * newest item: alert, message, click and item on the latest AlertDialog, started on the queue of
 * started activities. tap and back drain the main looper, so the fragment read afterwards is the
 * one on screen. asks and answerPermission share the ask field and must run in that order.
 */
package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A1-A11: the jobs of the home screen, run from the start against the server stand-in. */
public class TopFragmentTest extends AppTest {

    /** The geocoder's answer (the host's part); ShadowGeocoder does not reach the synchronous call. */
    @Implements(Geocoder.class)
    public static class StationGeocoder {
        /**
         * Static, so both lists outlive a test; the station test sets answer and clears asked
         * before it launches.
         */
        static List<Address> answer = new ArrayList<>();
        static List<String> asked = new ArrayList<>();

        /**
         * Records each name asked and returns answer as it is, whatever max is.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked.add(name);
            return answer;
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idling lets posted transactions run, so current() returns the screen the click opened.
     */
    private Fragment tap(int id) {
        view(id).performClick();
        idle();
        return current();
    }

    private AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    /**
     * The button's listener may post more work, which the looper drain runs before the test reads
     * the result.
     */
    private void click(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment item(int which) {
        shadowOf(alert()).clickOnItem(which);
        return current();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next Intent started, past the permission requests of each resume. */
    private Intent started() {
        Intent i;
        do {
            i = shadowOf(activity).getNextStartedActivity();
        } while (i != null && i.getAction() != null && i.getAction().endsWith("REQUEST_PERMISSIONS"));
        return i;
    }

    /**
     * Empties the queue of started activities, so the next started() sees only what the following
     * click starts.
     */
    private void drain() {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /**
     * Returns the result screen's arguments, or null when the tap left the home screen in place,
     * as when a validation dialog is shown or a station search is still geocoding.
     */
    private Bundle search(String keyword, int kind, int prefecture) {
        ((EditText) view(R.id.keywordEditText)).setText(keyword);
        ((Spinner) view(R.id.spinner)).setSelection(kind);
        ((Spinner) view(R.id.prefectureSpinner)).setSelection(prefecture);
        Fragment f = tap(R.id.searchButton);
        return f instanceof SearchResultFragment ? f.getArguments() : null;
    }

    private TopFragment top() {
        return (TopFragment) current();
    }

    @Test
    public void a1SearchOpensResultsAndFormIsRestoredOnReturn() {
        launch();
        ((CheckBox) view(R.id.recordCheckBox)).setChecked(true);
        ((CheckBox) view(R.id.mainJbCheckBox)).setChecked(false);
        // Kind 1 and prefecture position 26 arrive as codes "1" and "26". No location is used, so
        // latitude stays 0.0, and the autograph box keeps its unchecked default.
        Bundle b = search("阿弥陀如来", 1, 26);

        assertEquals("阿弥陀如来", b.getString("keyword"));
        assertEquals("1", b.getString("kind"));
        assertEquals("26", b.getString("prefecture"));
        assertEquals(0.0, b.getDouble("latitude"), 0);
        assertTrue(b.getBoolean("recordCheckBox"));
        assertFalse(b.getBoolean("autographExistCheckBox"));
        assertFalse(b.getBoolean("mainJbCheckBox"));

        // Returning restores the keyword, both spinners and both check boxes as they were.
        back();
        assertTrue(current() instanceof TopFragment);
        EditText keyword = view(R.id.keywordEditText);
        assertEquals("阿弥陀如来", keyword.getText().toString());
        assertEquals(1, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
        assertEquals(26, ((Spinner) view(R.id.prefectureSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) view(R.id.recordCheckBox)).isChecked());
        assertFalse(((CheckBox) view(R.id.mainJbCheckBox)).isChecked());
        // The hint follows the kind, the restored one first.
        String[] hints = {"お寺名(漢字/よみがな)", "本尊(例:阿弥陀如来)", "市区町村を入力", "宗派(例:真言宗)",
                "駅名や施設名を入力", "キーワードを入力"};
        // Starts with the restored kind, 1, then visits the rest; the idle lets the spinner's
        // selection listener change the hint before it is read.
        for (int kind : new int[]{1, 5, 4, 3, 2, 0}) {
            ((Spinner) view(R.id.spinner)).setSelection(kind);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(hints[kind], keyword.getHint().toString());
        }
    }

    @Test
    public void searchSendsKindAndPrefectureCodesAndNeedsAKeywordForNames() {
        launch();
        // spinner position, prefecture position -> kind code, prefecture code
        Object[][] rows = {{0, 0, "0", "00"}, {2, 1, "2", "01"}, {3, 13, "3", "13"}, {5, 48, "8", "48"}};
        for (Object[] r : rows) {
            Bundle b = search("　阿弥陀　", (int) r[0], (int) r[1]);
            assertEquals("阿弥陀", b.getString("keyword"));
            assertEquals(r[2], b.getString("kind"));
            assertEquals(r[3], b.getString("prefecture"));
            assertEquals(r[0], prefs().getInt("kind", -1));
            back();
        }
        // Only a name search needs a keyword; a blank one (full-width spaces) is empty.
        assertEquals("", search("", 1, 0).getString("keyword"));
        back();
        // A name search with only a full-width space counts as empty, so no result screen opens
        // and the home screen asks for conditions.
        assertNull(search("　", 0, 13));
        assertTrue(current() instanceof TopFragment);
        assertEquals("検索条件を入力してください", message());
    }

    @Test
    @Config(shadows = StationGeocoder.class)
    public void a2StationSearchGeocodesTheKeyword() {
        Address ueno = new Address(Locale.JAPANESE);
        ueno.setLatitude(35.7138);
        ueno.setLongitude(139.7773);
        // A mutable copy, because this list itself is handed back as the geocoder's answer.
        StationGeocoder.answer = new ArrayList<>(List.of(ueno));
        StationGeocoder.asked.clear();
        launch();
        // Geocoding finishes asynchronously, so the result screen is awaited instead of being read
        // from search().
        search("上野駅", 4, 13);
        waitFor(() -> current() instanceof SearchResultFragment);

        Bundle b = current().getArguments();
        assertEquals(List.of("上野駅"), StationGeocoder.asked);
        // A station search arrives as kind "6" with distance 5 and the first address's
        // coordinates; the prefecture is passed on, but the keyword is not.
        assertEquals("6", b.getString("kind"));
        assertEquals(5, b.getInt("distance"));
        assertEquals(35.7138, b.getDouble("latitude"), 1e-9);
        assertEquals(139.7773, b.getDouble("longitude"), 1e-9);
        assertEquals("13", b.getString("prefecture"));
        assertNull(b.getString("keyword"));

        back();
        // With no address the home screen stays, a not-found dialog appears, and the chosen kind
        // is still saved.
        StationGeocoder.answer = new ArrayList<>();
        search("存在しない駅", 4, 0);
        waitFor(() -> alert() != null && alert().isShowing()
                && "この駅名では見つかりませんでした。".equals(message()));
        assertTrue(current() instanceof TopFragment);
        assertEquals(4, prefs().getInt("kind", -1));
    }

    @Test
    public void a3NearSearchUsesTheLastFix() {
        launch();
        // Before any location has arrived, the near search only shows a dialog.
        tap(R.id.searchNearButton);
        assertTrue(current() instanceof TopFragment);
        assertTrue(message().startsWith("現在地が取得できませんでした。"));

        Location fix = new Location("gps");
        fix.setLatitude(35.7148);
        fix.setLongitude(139.7967);
        // The location is fed straight to the fragment's listener, and the next near search sends
        // it as kind "7".
        top().onLocationChanged(fix);
        ((CheckBox) view(R.id.autographExistCheckBox)).setChecked(true);
        Fragment f = tap(R.id.searchNearButton);

        assertTrue(f instanceof SearchResultFragment);
        Bundle b = f.getArguments();
        assertEquals("7", b.getString("kind"));
        assertEquals(35.7148, b.getDouble("latitude"), 1e-9);
        assertEquals(139.7967, b.getDouble("longitude"), 1e-9);
        assertTrue(b.getBoolean("autographExistCheckBox"));
        assertTrue(b.getBoolean("mainJbCheckBox"));
        assertNull(b.getString("keyword"));
        // The checked box travels in the arguments but is not written to preferences.
        assertFalse(prefs().getBoolean("autographExistCheckBox", false));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locationPermissionRationaleAndSettingsFlows() throws Exception {
        launch();
        // Play services are absent: the client is the host's part.
        GoogleApiClient client = mock(GoogleApiClient.class);
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        BaseImplementation.ApiMethodImpl<LocationSettingsResult, ?> pending =
                mock(BaseImplementation.ApiMethodImpl.class);
        when(client.enqueue(any())).thenReturn(pending);
        Field field = TopFragment.class.getDeclaredField("mGoogleApiClient");
        field.setAccessible(true);
        field.set(top(), client);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;

        // Asked on resume; denied once -> rationale; "許可する" asks again.
        assertEquals(1, asks());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        // Denied while a rationale is due: the rationale dialog opens, and no new request starts
        // until its positive button is pressed.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("このアプリは位置情報の利用を許可する必要があります。", message());
        assertEquals(0, asks());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, asks());
        // Denied for good -> the settings hint.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(fine, false);
        // Denied with no rationale due: only a toast points to the device settings.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("端末の設定画面"));

        // Asked again on the next resume; granted -> settings check; SUCCESS -> updates;
        // RESOLUTION_REQUIRED -> the settings dialog, whose result (code 1) the activity hands on.
        tap(R.id.imageButton01);
        back();
        assertEquals(1, asks());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ArgumentCaptor<ResultCallback<LocationSettingsResult>> callback =
                ArgumentCaptor.forClass(ResultCallback.class);
        // Granting starts a location settings check, whose result callback is captured here.
        verify(pending).setResultCallback(callback.capture());
        callback.getValue().onResult(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.SUCCESS), null));
        // SUCCESS leads to exactly one client.execute call.
        verify(client, times(1)).execute(any());
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("settings"),
                PendingIntent.FLAG_IMMUTABLE);
        callback.getValue().onResult(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution), null));
        // RESOLUTION_REQUIRED launches the resolution with request code 1; a cancelled result adds
        // no execute call, while an OK result adds one more.
        assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        verify(client, times(1)).execute(any());
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        verify(client, times(2)).execute(any());
    }

    /**
     * The newest permission request intent, set by asks and answered by answerPermission.
     */
    private Intent ask;

    /** Counts the permission requests started since the last call, as the system sees them. */
    private int asks() {
        int n = 0;
        // Every started intent is taken off the queue, and those that are not permission requests
        // are dropped without counting.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getAction() != null && i.getAction().endsWith("REQUEST_PERMISSIONS")) {
                ask = i;
                n++;
            }
        }
        return n;
    }

    /** The user's answer to the last permission request, delivered as the system delivers it. */
    private void answerPermission(int result) {
        // Takes pending requests first, so ask is the newest one and a later asks() counts only
        // requests made after this answer; if none is pending, ask keeps its earlier value.
        asks();
        // The result is keyed to the request intent and carries the names and results extras that
        // a permission request result holds.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void a4NoticeBarsAndMarks() {
        launch();
        // The notice bars fill asynchronously.
        waitFor(() -> view(R.id.infoTextView).getVisibility() == View.VISIBLE);
        TextView info = view(R.id.infoTextView);
        TextView info2 = view(R.id.info2TextView);
        assertEquals("新しいお寺を追加しました", info.getText().toString());
        assertEquals("仏像ランキングを更新しました", info2.getText().toString());
        assertEquals(TextUtils.TruncateAt.MARQUEE, info2.getEllipsize());

        // Clears the intents started at launch, so started() returns the notice link.
        drain();
        info.performClick();
        Intent i = started();
        assertEquals("https://www.app-publisher.example/news/1.html", i.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, i.getFlags());
        info2.performClick();
        assertEquals("https://www.app-publisher.example/news/2.html", started().getDataString());

        // sign01..15 of the stand-in's page: 1 new, 2 updated, 3 recommended, else no mark.
        String signs = "123001020300100";
        int[] marks = {0, R.drawable.new_sign, R.drawable.update_sign, R.drawable.recommend_sign};
        for (int n = 1; n <= 15; n++) {
            // The views are looked up by resource name, signImageView01 to signImageView15.
            ImageView sign = view(activity.getResources().getIdentifier(
                    String.format("signImageView%02d", n), "id", activity.getPackageName()));
            int kind = signs.charAt(n - 1) - '0';
            assertEquals("sign" + n, kind == 0 ? View.GONE : View.VISIBLE, sign.getVisibility());
            if (kind != 0) {
                assertEquals("sign" + n, marks[kind], shadowOf(sign.getDrawable()).getCreatedFromResId());
            }
        }
    }

    /**
     * The tutorial is any showing dialog that holds a webView; returns null when none is shown.
     */
    private Dialog tutorial() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.webView) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void a5TutorialOnFirstRunAndHelpMenu() throws Exception {
        launch();
        waitFor(() -> tutorial() != null);
        Dialog dialog = tutorial();
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/tutorial/tutorial.html", shadowOf(web).getLastLoadedUrl());
        // Other tutorial pages are handled by the client, which returns true, and the dialog stays
        // open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "file:///android_asset/html/tutorial/other.html"));
        assertTrue(dialog.isShowing());
        // The close page dismisses the dialog and records that the first run is over.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "file:///android_asset/html/tutorial/close.html");
        assertFalse(dialog.isShowing());
        assertFalse(prefs().getBoolean("firstTime", true));

        // The second launch finds firstTime false and shows no tutorial.
        launch();
        waitFor(() -> view(R.id.infoTextView).getVisibility() == View.VISIBLE);
        assertNull(tutorial());

        top().onOptionsItemSelected(new RoboMenuItem(R.id.menu_qa));
        Fragment help = current();
        assertTrue(help instanceof HowToUseFragment);
        assertEquals("tutorial", help.getArguments().getString("name"));
        assertEquals("file:///android_asset/html/tutorial/tutorial.html",
                shadowOf((WebView) help.getView()).getLastLoadedUrl());
        WebView helpWeb = (WebView) help.getView();
        // In the help screen other pages load normally, with false returned; the close page is
        // intercepted and, after idling, leads back to the home screen.
        assertFalse(shadowOf(helpWeb).getWebViewClient().shouldOverrideUrlLoading(helpWeb,
                "file:///android_asset/html/tutorial/other.html"));
        assertTrue(shadowOf(helpWeb).getWebViewClient().shouldOverrideUrlLoading(helpWeb,
                "file:///android_asset/html/tutorial/close.html"));
        idle();
        assertTrue(current() instanceof TopFragment);
        // The pages HowToUseFragment shows; the tutorial's only way out is its close link.
        for (String name : new String[]{"tutorial", "guideline"}) {
            // Reads both asset pages; only the tutorial page contains a close link.
            String page = new String(activity.getAssets().open("html/" + name + "/" + name + ".html")
                    .readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(name.equals("tutorial"), page.contains("href=\"close.html\""));
        }
    }

    @Test
    public void a6PopupOncePerId() throws Exception {
        launch();
        ViewGroup frame = view(R.id.topFrameLayout);
        // The popup adds a second child to the frame and saves its id.
        waitFor(() -> frame.getChildCount() == 2 && view(R.id.popupImageButton).getVisibility() == View.VISIBLE);
        assertEquals("popup-001", prefs().getString("lastPopupId", ""));
        drain();
        view(R.id.popupImageButton).performClick();
        assertEquals("https://www.app-publisher.example/news/3.html", started().getDataString());
        // Closing the popup removes it, leaving one child.
        view(R.id.popupCloseImageButton).performClick();
        assertEquals(1, frame.getChildCount());

        launch();
        // The relaunch fetches the popup page a second time, but with the id already saved the
        // popup is not added again.
        waitFor(() -> server.requests("/popup/oteraAndroid.html").size() == 2);
        idle();
        assertEquals(1, ((ViewGroup) view(R.id.topFrameLayout)).getChildCount());
    }

    @Test
    public void a7HouseBannersAndAdViewReplacedOnResumeAndPause() {
        // A saved first boot date is kept by launch and not overwritten.
        prefs().edit().putString("firstBootDate", "20240401").commit();
        launch();
        assertEquals("20240401", prefs().getString("firstBootDate", ""));
        waitFor(() -> view(R.id.bannerButton).getVisibility() == View.VISIBLE
                && view(R.id.banner2Button).getVisibility() == View.VISIBLE);
        drain();
        view(R.id.bannerButton).performClick();
        // The first banner opens one of two news links.
        assertTrue(started().getDataString().matches("https://www.app-publisher.example/news/[45].html"));
        view(R.id.banner2Button).performClick();
        assertEquals("https://www.app-publisher.example/news/6.html", started().getDataString());

        OteraApplication app = (OteraApplication) activity.getApplication();
        // Leaving the screen and returning to it each replace the AdView; the application's
        // collapsible banner count goes from 0 to 1 to 2 over the two leaves.
        AdView resumed = view(R.id.adView);
        assertEquals(0, app.collapsibleBannerCount);
        tap(R.id.imageButton01);
        AdView paused = view(R.id.adView);
        assertNotSame(resumed, paused);
        assertEquals(1, app.collapsibleBannerCount);
        back();
        assertNotSame(paused, view(R.id.adView));
        // The new AdView takes the old one's place in its parent rather than sitting beside it.
        assertEquals(1, ((ViewGroup) view(R.id.adView).getParent()).getChildCount());
        tap(R.id.imageButton01);
        assertEquals(2, app.collapsibleBannerCount);
    }

    @Test
    public void a8ShortcutsOpenTheirScreensAppsAndStorePages() {
        launch();
        // button, dialog item (-1 none), screen class or Intent data
        Object[][] rows = {
                {R.id.imageButton01, -1, CategoryFragment.class},
                {R.id.imageButton03, -1, VisitHistoryFragment.class},
                {R.id.imageButton04, 0, RankingDailyFragment.class},
                {R.id.imageButton04, 1, RankingMonthlyFragment.class},
                {R.id.imageButton04, 2, VisitHistoryRankingFragment.class},
                {R.id.imageButton04, 3, AutographRankingFragment.class},
                {R.id.imageButton04, 4, StatueRankingFragment.class},
                {R.id.imageButton05, -1, OmamoriTopFragment.class},
                {R.id.imageButton06, 0, ArticleListFragment.class},
                {R.id.imageButton06, 1, AutographFragment.class},
                {R.id.imageButton06, 2, OwnAutographFragment.class},
                {R.id.imageButton06, 3, "market://details?id=net.valmetro.goshuin"},
                {R.id.imageButton07, -1, UserRankingFragment.class},
                {R.id.imageButton08, 0, "market://details?id=net.valmetro.jinja"},
                {R.id.imageButton08, 1, "https://play.google.com/store/apps/details?id=net.oshiro_iine.oshiro"},
                {R.id.imageButton09, 0, StatueFragment.class},
                {R.id.imageButton09, 1, OwnStatueFragment.class},
                {R.id.imageButton10, -1, "market://details?id=net.myoji_yurai.myojiAndroid"},
                {R.id.imageButton11, -1, "https://www.app-publisher.example/landingpage/FamilyTreeNippon/"},
                {R.id.imageButton12, -1, BasicKnowledgeFragment.class},
                {R.id.imageButton13, -1, AppsFragment.class},
                {R.id.imageButton14, -1, JoinPremiumFragment.class},
                {R.id.imageButton15, -1, PreferenceFragment.class},
                {R.id.timelineButton, -1, TimelineFragment.class},
                {R.id.inquiryButton, -1, "https://www.app-publisher.example/contact_app.html"},
        };
        for (Object[] r : rows) {
            // Failure label made of the button's resource name and the dialog item.
            String row = activity.getResources().getResourceEntryName((int) r[0]) + " " + r[1];
            // Drained so that started() returns only this row's intent.
            drain();
            Fragment f = tap((int) r[0]);
            if ((int) r[1] >= 0) {
                f = item((int) r[1]);
            }
            if (r[2] instanceof Class) {
                assertEquals(row, r[2], f.getClass());
                // Each screen is added with its class's simple name as its tag.
                assertEquals(row, ((Class<?>) r[2]).getSimpleName(), f.getTag());
                back();
            } else {
                // The inquiry button opens its page at once; every other external row first asks
                // whether to open the store page.
                if (r[0].equals(R.id.inquiryButton)) {
                    assertTrue(row, f instanceof TopFragment);
                } else {
                    assertEquals(row, "ストアのページを開きますか？", message());
                    click(AlertDialog.BUTTON_POSITIVE);
                }
                Intent i = started();
                assertEquals(row, Intent.ACTION_VIEW, i.getAction());
                assertEquals(row, r[2], i.getDataString());
            }
        }
    }

    @Test
    public void a8InstalledAppIsLaunched() {
        launch();
        ComponentName main = new ComponentName("net.valmetro.jinja", "net.valmetro.jinja.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a launcher activity registered for that package, item 0 starts the installed app
        // itself, not its store page, with the new-task and multiple-task flags.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        drain();
        tap(R.id.imageButton08);
        item(0);
        Intent i = started();
        assertEquals("net.valmetro.jinja", i.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, i.getFlags());
    }

    @Test
    public void a9OwnRoomNeedsLoginAndKeepsPaidItemsBehindTheirChecks() {
        launch();
        // Login gate: both email and hashed password are needed.
        login("kukai@example.com", "");
        tap(R.id.imageButton02);
        assertEquals("自分の部屋", shadowOf(alert()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof PreferenceFragment);
        back();
        tap(R.id.imageButton02);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(current() instanceof UserRegistSelectFragment);
        back();

        login("kukai@example.com", "hash1");
        Class<?>[] screens = {OwnFragment.class, OwnVisitHistoryFragment.class,
                OwnAutographFragment.class, OwnStatueFragment.class};
        // With both set, the dialog lists eight items. Items 0 to 3 open their screens, while 4 to
        // 7 show a membership notice (item 6 names Pro, the rest premium) whose neutral button
        // opens JoinPremiumFragment.
        for (int which = 0; which < 8; which++) {
            tap(R.id.imageButton02);
            assertEquals(8, alert().getListView().getCount());
            Fragment f = item(which);
            if (which < 4) {
                assertEquals(screens[which], f.getClass());
                back();
            } else {
                assertTrue(f instanceof TopFragment);
                assertTrue(message().startsWith(which == 6 ? "この機能は、Pro会員" : "この機能は、プレミアム会員"));
                click(AlertDialog.BUTTON_NEUTRAL);
                assertTrue(current() instanceof JoinPremiumFragment);
                back();
            }
        }
        // None of these steps changes the premium flags, which stay "0".
        assertEquals("0", activity.isPremium);
        assertEquals("0", ((OteraApplication) activity.getApplication()).isAdPremium);
    }

    @Test
    public void a10AddTempleNeedsLoginThenNotice() {
        launch();
        // An empty email with a hash set still blocks adding a temple.
        login("", "hash1");
        top().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        assertEquals("編集", shadowOf(alert()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof PreferenceFragment);
        back();

        login("kukai@example.com", "hash1");
        top().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        assertEquals("お寺情報の新規追加", shadowOf(alert()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Fragment f = current();
        assertTrue(f instanceof JbEditFragment);
        // A new temple opens the editor with no arguments.
        assertNull(f.getArguments());
    }

    @Test
    public void a11ColourLegendClosesOnOk() {
        launch();
        tap(R.id.colorButton);
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        legend.findViewById(R.id.okButton).performClick();
        assertFalse(legend.isShowing());
    }
}
