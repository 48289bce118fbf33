/*
 * Robolectric tests of the search result screen, which is reached either from the home form
 * (search, tap) or from a Bundle of arguments that another screen passes (open). Each entry point
 * counts the requests to SEARCH before acting. It then waits until a new one has been answered and
 * no progress dialog is showing, so the asserts that follow see the finished result. drawMap swaps
 * in a Mockito GoogleMap and static factory mocks. Through them, the icon of each marker goes into
 * colours, each marker into markers and each camera move into camera. JUnit builds a new test
 * instance per test, so these fields start empty in every test.
 */
package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atMostOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** B1-B5: the search result screen, reached by a search from the home screen. */
public class SearchResultFragmentTest extends AppTest {

    /**
     * Path of the search endpoint; the waits compare its request count before and after an action.
     */
    private static final String SEARCH = "/mapp/searchResultJSON.htm";

    /** Markers drawn by the test's map: title -> icon resource; title -> marker. */
    private final Map<String, Integer> colours = new LinkedHashMap<>();
    /**
     * Keyed by marker title, so a later marker with the same title replaces the earlier one; the
     * info-window test looks markers up here.
     */
    private final Map<String, Marker> markers = new HashMap<>();
    /** Camera moves the map was asked for, as text. */
    private final List<String> camera = new ArrayList<>();

    /** Fills the home screen's form, taps search and waits for the result. */
    private SearchResultFragment search(String keyword, int kind, int prefecture, boolean... boxes) {
        // The activity is launched only once, so a test can search repeatedly and keep its login.
        if (activity == null) {
            launch();
        }
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText(keyword);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(kind);
        ((Spinner) activity.findViewById(R.id.prefectureSpinner)).setSelection(prefecture);
        // The boxes argument sets these check boxes in this order; boxes not given stay as they
        // are, so "true, true, false" sends showRecord and autographExistFlg and drops isMain.
        int[] ids = {R.id.recordCheckBox, R.id.autographExistCheckBox, R.id.mainJbCheckBox};
        for (int i = 0; i < boxes.length; i++) {
            ((CheckBox) activity.findViewById(ids[i])).setChecked(boxes[i]);
        }
        return tap(activity.findViewById(R.id.searchButton));
    }

    /** Taps a view and waits until the search screen has its answer. */
    private SearchResultFragment tap(View view) {
        // Counting first lets the wait tell a fresh search request apart from earlier ones.
        int before = server.requests(SEARCH).size();
        view.performClick();
        // The latest dialog may be an AlertDialog, for example "nothing found", which does not
        // hold the wait; only a showing ProgressDialog does.
        waitFor(() -> current() instanceof SearchResultFragment && server.requests(SEARCH).size() > before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (SearchResultFragment) current();
    }

    private Map<String, String> lastRequest() {
        List<Map<String, String>> all = server.requests(SEARCH);
        return all.get(all.size() - 1);
    }

    private static LinearLayout rows(Fragment f) {
        return f.getView().findViewById(R.id.linearLayout);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> names(Fragment f) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(f).getChildCount(); i++) {
            out.add(text(rows(f).getChildAt(i), R.id.nameTextView));
        }
        return out;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Presses a button of the latest dialog; its listener runs through the main looper. */
    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps an item of the action bar's menu. */
    private void menu(int id) {
        // Checking that the item exists first makes a missing menu entry fail on its own line
        // rather than as a false return from clickMenuItem.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(id));
        assertTrue(shadowOf(activity).clickMenuItem(id));
    }

    private void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    /** Hands the fragment a map of the test's own, as Play services would, and fires its load callback. */
    private GoogleMap drawMap(SearchResultFragment f) {
        GoogleMap map = mock(GoogleMap.class);
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        Map<BitmapDescriptor, Integer> icons = new HashMap<>();
        // Each added marker's icon is mapped back to its drawable id through the icons map that
        // fromResource fills, so colours holds resource ids.
        when(map.addMarker(any())).thenAnswer(i -> {
            MarkerOptions o = i.getArgument(0);
            colours.put(o.getTitle(), icons.get(o.getIcon()));
            Marker m = mock(Marker.class);
            Object[] tag = {null};
            // The one-slot array keeps the tag, so getTag returns what the fragment set, as a real
            // Marker would.
            doAnswer(a -> tag[0] = a.getArgument(0)).when(m).setTag(any());
            when(m.getTag()).thenAnswer(a -> tag[0]);
            markers.put(o.getTitle(), m);
            return m;
        });
        // The static mocks exist only inside this block, so onMapReady and the load callback must
        // run in it for their factory calls to be recorded.
        try (MockedStatic<CameraUpdateFactory> cam = mockStatic(CameraUpdateFactory.class);
             MockedStatic<BitmapDescriptorFactory> bmp = mockStatic(BitmapDescriptorFactory.class)) {
            bmp.when(() -> BitmapDescriptorFactory.fromResource(anyInt())).thenAnswer(i -> {
                BitmapDescriptor d = mock(BitmapDescriptor.class);
                icons.put(d, i.getArgument(0));
                return d;
            });
            // Each camera update is described as "<target> zoom <level>" or "<bounds> padding
            // <px>"; the camera assertions compare against these strings.
            cam.when(() -> CameraUpdateFactory.newLatLngZoom(any(), anyFloat())).thenAnswer(i ->
                    update(i.getArgument(0) + " zoom " + i.getArgument(1)));
            cam.when(() -> CameraUpdateFactory.newLatLngBounds(any(), anyInt())).thenAnswer(i ->
                    update(i.getArgument(0) + " padding " + i.getArgument(1)));
            f.onMapReady(map);
            ArgumentCaptor<GoogleMap.OnMapLoadedCallback> loaded = ArgumentCaptor.forClass(GoogleMap.OnMapLoadedCallback.class);
            // atMostOnce also passes when no load callback was registered; then forEach simply
            // runs nothing.
            verify(map, atMostOnce()).setOnMapLoadedCallback(loaded.capture());
            loaded.getAllValues().forEach(GoogleMap.OnMapLoadedCallback::onMapLoaded);
        }
        return map;
    }

    private CameraUpdate update(String description) {
        camera.add(description);
        // Naming the mock after its description makes it print as that text in failure messages.
        return mock(CameraUpdate.class, withSettings().name(description));
    }

    /** Opens the search screen with the arguments another screen gives it, and waits for its answer. */
    private SearchResultFragment open(Bundle args) {
        int before = server.requests(SEARCH).size();
        SearchResultFragment f = new SearchResultFragment();
        f.setArguments(args);
        // The fragment is put on the back stack, so back() returns to the screen that opened it.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, f).addToBackStack(null).commit();
        waitFor(() -> server.requests(SEARCH).size() > before && !ShadowDialog.getLatestDialog().isShowing());
        return f;
    }

    /** Adds temples through the server's own form endpoint, as the temple form would (8 at a time). */
    private void addTemples(int count) throws Exception {
        OkHttpClient client = new OkHttpClient();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> replies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each form inserts a temple named "t" plus its index in prefecture 13, logged in as
            // the test user.
            FormBody form = new FormBody.Builder().add("email", "kukai@example.com").add("hashedPassword", "hash1")
                    .add("prefecture", "13").add("jbName", "t" + i).add("address", "台東区1").build();
            Request request = new Request.Builder().url("https://localhost/mapp/insertJinjaBukkaku.htm").post(form).build();
            // Requests run 8 at a time on the pool; each reply is read as text so it can be
            // checked for "success" below.
            replies.add(pool.submit(() -> client.newCall(request).execute().body().string()));
        }
        for (Future<String> reply : replies) {
            assertTrue(reply.get().contains("success"));
        }
        pool.shutdown();
    }

    // --- B1

    @Test
    public void b1SearchShowsHeaderRowsAndThumbnails() {
        launch();
        // Clearing Picasso's cache for this image makes it load over the network, so exactly one
        // request is recorded for it below.
        Picasso.get().invalidate("https://localhost/uploadImages/senso1.png");
        AdView banner = activity.findViewById(R.id.adView);
        ViewGroup bannerArea = (ViewGroup) banner.getParent();
        SearchResultFragment f = search("寺", 0, 13);

        // Spinner position 0 sends kind "0", prefecture position 13 sends "13", and the untouched
        // main-temple box sends isMain "1".
        assertEquals(Map.of("page", "1", "name", "寺", "prefecture", "13", "jbKind", "2", "kind", "0", "isMain", "1"), lastRequest());
        assertEquals("【お寺名で検索】お寺名：寺\n4件中1〜4件目", text(f.getView(), R.id.searchConditionTextView));
        assertEquals("検索結果(1ページ)", activity.getActionBar().getTitle());
        assertEquals(List.of("浅草寺", "増上寺", "寛永寺", "護国寺"), names(f));
        assertEquals("東京都台東区浅草2-3-1", text(rows(f).getChildAt(0), R.id.addressTextView));
        ImageView photo = rows(f).getChildAt(0).findViewById(R.id.imageView);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, server.requests("/uploadImages/senso1.png").size());
        ImageView none = rows(f).getChildAt(2).findViewById(R.id.imageView);
        // A row without a photo shows the no_photo drawable.
        assertEquals(R.drawable.no_photo, shadowOf(none.getDrawable()).getCreatedFromResId());
        assertFalse(f.getView().findViewById(R.id.previousButton).isEnabled());
        assertFalse(f.getView().findViewById(R.id.nextButton).isEnabled());
        // The banner stand-in is replaced by a fresh one with the same id.
        View now = activity.findViewById(R.id.adView);
        // The new AdView must be a different object and the last child of the banner's old parent.
        assertTrue(now != banner && now instanceof AdView && now == bannerArea.getChildAt(bannerArea.getChildCount() - 1));
    }

    @Test
    public void b1NearSearchShowsDistanceAndCentresMap() {
        launch();
        Location here = new Location("gps");
        here.setLatitude(34.69);
        here.setLongitude(135.84);
        ((TopFragment) current()).onLocationChanged(here);
        SearchResultFragment f = tap(activity.findViewById(R.id.searchNearButton));

        // The near search sends kind "7" and prefecture "00", with the coordinates as strings.
        assertEquals(Map.of("page", "1", "longitude", "135.84", "latitude", "34.69", "prefecture", "00", "jbKind", "2",
                "kind", "7", "isMain", "1"), lastRequest());
        assertEquals("東大寺", names(f).get(0));
        assertEquals(13, names(f).size());
        // Address and distance share one text view on two lines; the distance is shown to two
        // decimals in km.
        assertTrue(text(rows(f).getChildAt(0), R.id.addressTextView).matches("奈良県奈良市雑司町406-1\n現在地から0\\.\\d\\dkm"));
        assertEquals("【近くのお寺を検索】\n13件中1〜13件目", text(f.getView(), R.id.searchConditionTextView));
        assertFalse(f.getView().findViewById(R.id.nextButton).isEnabled());
        // Its map is centred on the user's place.
        drawMap(f);
        // The map first shows (35.68, 139.76) at zoom 8, then moves to the user's place at zoom
        // 13.
        assertEquals(List.of(new LatLng(35.68, 139.76) + " zoom 8.0", new LatLng(34.69, 135.84) + " zoom 13.0"), camera);
    }

    @Test
    public void b1ParametersForEachKind() {
        launch();
        // spinner position, keyword, kind sent, parameter the keyword goes under, rows found
        Object[][] home = {
                {1, "薬師如来", "1", "gods", 3}, {2, "京都市", "2", "address", 4},
                {3, "浄土宗", "3", "denomination", 3}, {5, "盧舎那仏", "8", "name", 1}};
        for (Object[] c : home) {
            SearchResultFragment f = search((String) c[1], (Integer) c[0], 0);
            assertEquals(Map.of("page", "1", (String) c[3], (String) c[1], "prefecture", "00", "jbKind", "2",
                    "kind", (String) c[2], "isMain", "1"), lastRequest());
            assertEquals(c[4], names(f).size());
            back();
        }
        // For an address search, the header names the chosen prefecture ahead of the keyword.
        assertEquals("【住所で検索】住所：京都府南区", text(search("南区", 2, 26).getView(), R.id.searchConditionTextView).split("\n")[0]);
        back();

        // Logged in, with the three check boxes turned over.
        login("kukai@example.com", "hash1");
        search("寺", 0, 0, true, true, false);
        // Logging in adds email and hashedPassword; the unchecked third box removes isMain.
        assertEquals(Map.of("email", "kukai@example.com", "hashedPassword", "hash1", "page", "1", "name", "寺",
                "prefecture", "00", "jbKind", "2", "kind", "0", "showRecord", "true", "autographExistFlg", "1"), lastRequest());
        back();

        // Kinds given by other screens: category, old country, position, detailed search.
        Bundle category = new Bundle();
        category.putString("kind", "4");
        category.putString("categoryId", "3");
        category.putString("categoryName", "カテゴリ3");
        SearchResultFragment f = open(category);
        assertEquals("3", lastRequest().get("categoryId"));
        assertEquals(List.of("護国寺", "東寺", "南禅寺"), names(f));
        // The save button is hidden for searches that come from a category.
        assertEquals(View.GONE, f.getView().findViewById(R.id.saveButton).getVisibility());
        Bundle old = new Bundle();
        old.putString("keyword", "大和国");
        old.putString("kind", "5");
        assertEquals(List.of("東大寺", "薬師寺", "法隆寺"), names(open(old)));
        assertEquals("大和国", lastRequest().get("oldCountryName"));
        Bundle place = new Bundle();
        place.putString("kind", "6");
        place.putDouble("latitude", 35.0);
        place.putDouble("longitude", 135.79);
        place.putInt("distance", 2);
        assertEquals(List.of("清水寺", "知恩院", "南禅寺"), names(open(place)));
        assertEquals("2", lastRequest().get("distance"));
        Bundle detailed = new Bundle();
        detailed.putString("kind", "00");
        detailed.putString("gods", "阿弥陀如来");
        detailed.putString("visitedFlg", "1");
        f = open(detailed);
        assertEquals(List.of("増上寺"), names(f));
        assertEquals("1", lastRequest().get("visitedFlg"));
        // A detailed search also hides the save button.
        assertEquals(View.GONE, f.getView().findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void b1PagesOf500() throws Exception {
        // The 488 new temples and the 13 already on the server make 501, so page 1 shows 500 rows
        // and page 2 shows one.
        addTemples(488);
        SearchResultFragment f = search("", 1, 0);
        View next = f.getView().findViewById(R.id.nextButton), previous = f.getView().findViewById(R.id.previousButton);
        assertEquals(500, rows(f).getChildCount());
        assertTrue(text(f.getView(), R.id.searchConditionTextView).endsWith("501件中1〜500件目"));
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());

        tap(next);
        assertEquals("2", lastRequest().get("page"));
        List<Map<String, String>> temples = server.temples();
        // The single row on page 2 is the last temple in the server's list.
        assertEquals(List.of(temples.get(temples.size() - 1).get("jbName")), names(f));
        assertTrue(text(f.getView(), R.id.searchConditionTextView).endsWith("501件中501〜501件目"));
        assertEquals("検索結果(2ページ)", activity.getActionBar().getTitle());
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());

        tap(previous);
        assertEquals("1", lastRequest().get("page"));
        assertEquals(500, rows(f).getChildCount());
        assertFalse(previous.isEnabled());
    }

    @Test
    public void b1NothingFound() {
        SearchResultFragment f = search("該当なし", 0, 0);
        assertEquals("この条件では見つかりませんでした。", message(dialog()));
        // "Nothing found" comes as a dialog, with the rows left empty.
        assertEquals(0, rows(f).getChildCount());
    }

    @Test
    public void b1AFailedSearchIsNotShownAsNothingFound() {
        server.fail(SEARCH);
        search("寺", 0, 0);
        // A failed request gives the retry message rather than the "nothing found" one.
        assertEquals("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", message(dialog()));
    }

    // --- B2

    @Test
    public void b2RowAndInfoWindowOpenDetail() {
        SearchResultFragment f = search("寺", 0, 13);
        rows(f).getChildAt(1).performClick();
        assertTrue(current() instanceof DetailFragment);
        // Row 1 is 増上寺, the second result, which opens detail with jbId 2.
        assertEquals(2, current().getArguments().getInt("jbId"));

        back();
        f = (SearchResultFragment) current();
        // Going back rebuilds the screen, so the test waits for its 4 rows to return before
        // drawing the map.
        waitFor(() -> rows((Fragment) current()).getChildCount() == 4);
        GoogleMap map = drawMap(f);
        ArgumentCaptor<GoogleMap.OnInfoWindowClickListener> info = ArgumentCaptor.forClass(GoogleMap.OnInfoWindowClickListener.class);
        verify(map).setOnInfoWindowClickListener(info.capture());
        info.getValue().onInfoWindowClick(markers.get("護国寺"));
        assertTrue(current() instanceof DetailFragment);
        // The info window of the 護国寺 marker opens detail with jbId 4.
        assertEquals(4, current().getArguments().getInt("jbId"));
    }

    // --- B3

    @Test
    public void b3MapMarkersColouredByStatusAndFitted() {
        launch();
        login("kukai@example.com", "hash1");
        // An empty keyword with the first check box ticked returns all 13 temples, so every marker
        // gets a status colour.
        SearchResultFragment f = search("", 1, 0, true);
        menu(R.id.menu_switch);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.mapView).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.searchResultLinearLayout).getVisibility());

        drawMap(f);
        assertEquals(13, colours.size());
        assertEquals((Integer) R.drawable.marker_otera_green, colours.get("浅草寺"));
        assertEquals((Integer) R.drawable.marker_otera_green, colours.get("東大寺"));
        assertEquals((Integer) R.drawable.marker_otera_blue, colours.get("増上寺"));
        assertEquals((Integer) R.drawable.marker_otera_yellow, colours.get("清水寺"));
        assertEquals((Integer) R.drawable.marker_otera_pink, colours.get("東寺"));
        assertEquals((Integer) R.drawable.marker_otera, colours.get("寛永寺"));
        // The bounds padding is 30 dp turned into pixels with the screen density.
        int padding = (int) (30 * activity.getResources().getDisplayMetrics().density);
        assertEquals(List.of(new LatLng(35.68, 139.76) + " zoom 8.0",
                new LatLngBounds(new LatLng(34.6147, 135.5117), new LatLng(35.7222, 139.7967)) + " padding " + padding), camera);

        menu(R.id.menu_switch);
        assertEquals(View.GONE, f.getView().findViewById(R.id.mapView).getVisibility());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.searchResultLinearLayout).getVisibility());
    }

    @Test
    public void b3OneResultCentredAndPlainWithoutRecords() {
        launch();
        login("kukai@example.com", "hash1");
        drawMap(search("東大寺", 0, 0, false));
        // A single result is centred at zoom 8 instead of fitted, and without the first check box
        // its marker is plain.
        assertEquals(List.of(new LatLng(35.68, 139.76) + " zoom 8.0", new LatLng(34.689, 135.8398) + " zoom 8.0"), camera);
        assertEquals(Map.of("東大寺", R.drawable.marker_otera), colours);
    }

    // --- B4

    @Test
    public void b4SaveSearchUploadsIt() {
        launch();
        login("kukai@example.com", "hash1");
        // isPremium is set on the activity directly, which opens the save feature.
        activity.isPremium = "1";
        SearchResultFragment f = search("薬師如来", 1, 26);
        f.getView().findViewById(R.id.saveButton).performClick();
        assertEquals("検索条件を保存します。よろしいですか？", message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The server already holds one saved search, so a count of 2 means the new one has
        // arrived.
        waitFor(() -> server.savedSearches().size() == 2 && message(dialog()).startsWith("お気に入り検索条件を保存しました。"));

        Map<String, String> saved = server.savedSearches().get(1);
        assertEquals("kukai@example.com", saved.get("email"));
        assertEquals("薬師如来", saved.get("keyword"));
        assertEquals("26", saved.get("prefecture"));
        assertEquals("1", saved.get("kind"));
        assertEquals("2", saved.get("jbKind"));
        // The upload must carry the ClientName header.
        assertEquals("myojiAndroid", server.headers("/mapp/insertSavedSearch.htm").get(0).get("ClientName"));
    }

    @Test
    public void b4SaveSearchServerErrorIsNotShownAsSaved() {
        launch();
        login("kukai@example.com", "hash1");
        activity.isPremium = "1";
        SearchResultFragment f = search("薬師如来", 1, 26);
        // The failure is set after the search, so only the save request fails.
        server.fail("/mapp/insertSavedSearch.htm");
        f.getView().findViewById(R.id.saveButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "おしらせ".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("保存できませんでした。しばらくお待ちいただき、再度お試しください。", message(dialog()));
        // The count stays at the one search already stored.
        assertEquals(1, server.savedSearches().size());
    }

    @Test
    public void loginAndPremiumGates() {
        // Save search and add temple: without a login, the login screen or the registration.
        Object[][] gates = {
                {R.id.saveButton, AlertDialog.BUTTON_POSITIVE, PreferenceFragment.class},
                {R.id.saveButton, AlertDialog.BUTTON_NEUTRAL, UserRegistSelectFragment.class},
                {R.id.menu_add, AlertDialog.BUTTON_POSITIVE, PreferenceFragment.class},
                {R.id.menu_add, AlertDialog.BUTTON_NEUTRAL, UserRegistSelectFragment.class}};
        // An empty prefecture with keyword "寺" gives 12 rows; the loop waits for them after each
        // back().
        SearchResultFragment f = search("寺", 0, 0);
        for (Object[] g : gates) {
            if ((Integer) g[0] == R.id.saveButton) {
                f.getView().findViewById(R.id.saveButton).performClick();
            } else {
                menu(R.id.menu_add);
            }
            assertTrue(message(dialog()).contains("「ログイン画面」からログインをお願いします"));
            press((Integer) g[1]);
            assertEquals(g[2], current().getClass());
            back();
            waitFor(() -> rows(current()).getChildCount() == 12);
        }

        // Logged in but not premium: the join dialog, never the upload.
        login("kukai@example.com", "hash1");
        f.getView().findViewById(R.id.saveButton).performClick();
        // A logged-in user without premium gets the join dialog instead of the upload.
        assertEquals("この機能は、プレミアム会員・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。", message(dialog()));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(current() instanceof JoinPremiumFragment);
        assertEquals(1, server.savedSearches().size());
    }

    // --- B5

    @Test
    public void b5AddTempleAndColourLegend() {
        launch();
        login("kukai@example.com", "hash1");
        SearchResultFragment f = search("寺", 0, 0);
        f.getView().findViewById(R.id.colorButton).performClick();
        // The colour legend is a plain Dialog, not an AlertDialog, so it is fetched through
        // ShadowDialog.
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        assertEquals("お寺のマップ色分け", shadowOf(legend).getTitle());
        legend.findViewById(R.id.okButton).performClick();
        assertFalse(legend.isShowing());

        menu(R.id.menu_add);
        assertTrue(message(dialog()).startsWith("本アプリに収録されていないお寺の情報を追加できます"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof JbEditFragment);
        // The temple form opens with no arguments, so it adds a new temple instead of editing one.
        assertNull(current().getArguments());
    }
}
