/*
 * Tests the temple form end to end against the base class's test server. The cases cover new
 * entries with their field checks, the similar-temple list, each server reply, editing a
 * pre-filled temple, rotation of an incoming photo, and geocoding in both directions with a map
 * preview. They also cover confirming back presses and the guideline and companion-app links.
 * Geocoder is shadowed by Geo: a test sets the static answer before tapping a lookup and reads
 * asked afterwards, and noAnswer empties the answer before each test. Map behaviour is checked on
 * a deep-stub GoogleMap mock, with the static factory classes mocked inside try-with-resources.
 */
package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.ArgumentMatchers.any;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** F1 new temple, F2 edit, F3 address and pin, F5 back, guideline and shrine app. */
@Config(shadows = JbEditFragmentTest.Geo.class)
public class JbEditFragmentTest extends FormTest {

    static final String SAVED = "保存しました。情報ありがとうございます。情報公開まで時間がかかる場合がございます。";

    /** The geocoder's answers, the host's part. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * One list serves both forward and reverse lookups; an empty list stands for no result.
         */
        static List<Address> answer = new ArrayList<>();
        /**
         * Holds the last query: the name for forward lookups and "lat,lon" for reverse ones.
         * Double.toString drops trailing zeros, so 135.7850 is recorded as 135.785.
         */
        static String asked;

        @Implementation
        protected static boolean isPresent() {
            // Reports the geocoder as available on the test device.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked = name;
            return answer;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            asked = latitude + "," + longitude;
            return answer;
        }
    }

    @Before
    public void noAnswer() {
        // A fresh empty list stops an answer set by one test from leaking into the next.
        Geo.answer = new ArrayList<>();
    }

    @Test
    public void newTempleFromHomeMenuIsCheckedAndSaved() {
        JbEditFragment f = form();
        assertEquals("お寺情報登録", activity.getActionBar().getTitle());
        // Spinner position 13, as the prefecture sent as "13" shows.
        fill("新光寺", 13, "台東区元浅草9-9");
        text(R.id.postCodeEditText, "1110041");

        assertEquals(SAVED, saveAndReply(f));
        Map<String, String> similar = server.requests("/mapp/searchSimilarJSON.htm").get(0);
        assertEquals("新光寺|13|台東区元浅草9-9|2", similar.get("jbName") + "|" + similar.get("prefecture") + "|"
                + similar.get("address") + "|" + similar.get("jbKind"));
        // A new temple is sent without a jbId, so the server assigns one.
        Map<String, String> sent = server.requests("/mapp/insertJinjaBukkaku.htm").get(0);
        assertFalse(sent.containsKey("jbId"));
        assertEquals("kukai@example.com", sent.get("email"));
        // Index 14 is the fifteenth stored temple, which was given jbId 15.
        Map<String, String> saved = server.temples().get(14);
        assertEquals("15|新光寺|13|1110041", saved.get("jbId") + "|" + saved.get("jbName") + "|"
                + saved.get("prefecture") + "|" + saved.get("postCode"));
        // Dismissing the success dialog leaves the form and returns to the home screen.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(current() instanceof TopFragment);
    }

    @Test
    public void eachFormCheckStopsTheSave() {
        // Each row gives name, spinner position, address, post code and expected message. Each row
        // breaks one check; the last two reject eight digits and a letter.
        String[][] cases = {
                {"", "13", "台東区1", "", "お寺名を入力してください"},
                {"新光寺", "0", "台東区1", "", "都道府県を選択してください"},
                {"新光寺", "13", "", "", "住所を入力してください"},
                {"新光寺", "13", "台東区1", "12345678", "郵便番号は7桁の数字で入力してください"},
                {"新光寺", "13", "台東区1", "123456a", "郵便番号は7桁の数字で入力してください"}};
        JbEditFragment f = form();
        for (String[] c : cases) {
            // Fields are overwritten each round, so one form serves all cases.
            fill(c[0], Integer.parseInt(c[1]), c[2]);
            text(R.id.postCodeEditText, c[3]);
            save(f);
            assertEquals(c[4], message());
        }
        // Idling first lets any pending request run, so the empty list proves the checks stop the
        // save before the similar search.
        idle();
        assertTrue(server.requests("/mapp/searchSimilarJSON.htm").isEmpty());
    }

    @Test
    public void similarTemplesAreListedToOpenOneOrSaveAnyway() {
        JbEditFragment f = form();
        fill("浅草寺別院", 13, "台東区浅草1-1");
        Dialog similar = null;
        // Three rounds on one form: cancel, ok then decline the confirmation, and open a listed
        // row. Only opening leaves the form, so it comes last.
        for (String choice : new String[]{"cancel", "ok", "open"}) {
            save(f);
            // The similar list dialog is recognised by its okButton, since the latest dialog might
            // still be another one.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
            similar = ShadowDialog.getLatestDialog();
            ListView list = similar.findViewById(R.id.listView);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("浅草寺", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
            assertEquals("東京都台東区浅草2-3-1", ((TextView) row.findViewById(R.id.addressTextView)).getText().toString());
            if (choice.equals("open")) {
                shadowOf(list).performItemClick(0);
            } else {
                similar.findViewById(choice.equals("ok") ? R.id.okButton : R.id.cancelButton).performClick();
            }
            assertFalse(similar.isShowing());
            if (choice.equals("ok")) {
                assertEquals("お寺情報を保存します", message());
                // Declining here keeps the insert from ever being sent, which the final assertion
                // checks.
                click(AlertDialog.BUTTON_NEGATIVE);
            }
        }
        // Tapping the listed row opens that temple's detail screen, with jbId 1.
        assertTrue(current() instanceof DetailFragment);
        assertEquals(1, current().getArguments().getInt("jbId"));
        assertTrue(server.requests("/mapp/insertJinjaBukkaku.htm").isEmpty());
    }

    @Test
    public void eachServerReplyHasItsDialog() {
        // hash, name, address, reply, form stays open
        String[][] cases = {
                {"hash1", "札幌神社", "札幌市中央区1", "保存できませんでした。神社は登録できませんのでご確認ください。", "false"},
                {"hash1", "札幌寺", "東京都台東区1", "保存できませんでした。住所が正しいかご確認ください。", "false"},
                {"hash2x", "札幌寺", "札幌市中央区1", "保存できませんでした", "true"}};
        for (String[] c : cases) {
            JbEditFragment f = form();
            // form() logs in with hash1; logging in again means the save runs with this row's
            // hash.
            login("kukai@example.com", c[0]);
            fill(c[1], 1, c[2]);
            assertEquals(c[3], saveAndReply(f));
            click(AlertDialog.BUTTON_NEUTRAL);
            // Only the generic failure leaves the form open; the other two replies return to the
            // previous screen.
            assertEquals(Boolean.parseBoolean(c[4]), current() instanceof JbEditFragment);
        }
        // Still 14 temples, so none of these saves stored anything.
        assertEquals(14, server.temples().size());
    }

    @Test
    public void editOpensFilledAndSavesWithItsJbId() {
        // Prefecture "26" selects spinner position 26, and mainJbId "0" is passed as a string like
        // the rest.
        JbEditFragment f = edit(6, map("jbName", "東寺", "jbNameKana", "とうじ", "prefecture", "26",
                "address", "京都市南区九条町1", "latitude", "34.9806", "longitude", "135.7478", "kamonId", "2",
                "kamonName", "下り藤", "mainJbId", "0", "gods", "薬師如来"), null);
        assertEquals("東寺", text(R.id.jbNameEditText));
        assertEquals(26, ((Spinner) activity.findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
        assertEquals("薬師如来", text(R.id.godsEditText));
        // When editing, the caution link is hidden and the kamon name cannot take focus.
        assertEquals(View.GONE, activity.findViewById(R.id.cautionTextView).getVisibility());
        assertFalse(activity.findViewById(R.id.kamonNameEditText).isFocusable());
        text(R.id.commentEditText, "五重塔");

        assertEquals(SAVED, saveAndReply(f));
        // Saving an edit skips the similar-temple search.
        assertTrue(server.requests("/mapp/searchSimilarJSON.htm").isEmpty());
        Map<String, String> sent = server.requests("/mapp/insertJinjaBukkaku.htm").get(0);
        assertEquals("6|34.9806|2", sent.get("jbId") + "|" + sent.get("latitude") + "|" + sent.get("kamonId"));
        // Index 5 holds jbId 6, the temple that was edited.
        assertEquals("五重塔", server.temples().get(5).get("comment"));
    }

    @Test
    public void incomingPhotoIsTurnedByItsExifAndAFourthPhotoIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.jpg");
        // A 40 by 20 image tagged with a 90 degree EXIF rotation should be shown as 20 by 40.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        JbEditFragment f = edit(1, map("jbName", "浅草寺", "prefecture", "13", "address", "台東区浅草2-3-1",
                "latitude", "35.7148", "longitude", "139.7967"), file.getPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals("20x40", shown.getWidth() + "x" + shown.getHeight());

        // The server refuses for too many photos, yet the request still carried the new photo as
        // inputFile1.
        assertEquals("写真が規定の枚数を超過しているため、保存できませんでした。写真を削除してから再度保存してください。", saveAndReply(f));
        assertTrue(server.requests("/mapp/insertJinjaBukkaku.htm").get(0).containsKey("inputFile1"));
    }

    @Test
    public void editWithoutCoordinatesShowsTheWideMapAndSaves() {
        // An empty latitude counts as no coordinates.
        JbEditFragment f = edit(3, map("jbName", "寛永寺", "prefecture", "13", "address", "台東区上野桜木1-14-11",
                "latitude", ""), null);
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class)) {
            f.onMapReady(map);
            // Without coordinates the camera goes to 37.0, 138.5 at zoom 3 and no pin is placed.
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 3f));
        }
        verify(map, never()).addMarker(any());
        assertEquals(SAVED, saveAndReply(f));
    }

    static Address address(double latitude, double longitude) {
        Address a = new Address(Locale.JAPANESE);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setAdminArea("京都府");
        a.setAddressLine(0, "日本 京都府京都市東山区清水1丁目294");
        a.setPostalCode("605-0862");
        return a;
    }

    @Test
    public void addressAndPinAreLookedUpBothWaysAndPreviewed() {
        JbEditFragment f = form();
        fill("", 26, "京都市東山区清水1-294");
        // The answer must be set before the tap, since the lookup reads it when it runs.
        Geo.answer = List.of(address(34.9949, 135.7850));
        tap(R.id.toMapButton);
        // The fragment records the found latitude in lastLatitude; zero means not yet found.
        waitFor(() -> f.lastLatitude != 0);
        // The query is the prefecture name at position 26 followed by the typed address.
        assertEquals("京都府京都市東山区清水1-294", Geo.asked);
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class);
             MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class)) {
            f.onMapReady(map);
            // A found point is shown at zoom 15 with a pin on it.
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(34.9949, 135.7850), 15));
        }
        ArgumentCaptor<MarkerOptions> marker = ArgumentCaptor.forClass(MarkerOptions.class);
        verify(map).addMarker(marker.capture());
        assertEquals(new LatLng(34.9949, 135.7850), marker.getValue().getPosition());

        // Prefecture and address are changed first, so the reverse lookup can be seen to overwrite
        // both.
        fill("", 13, "別の住所");
        tap(R.id.toAddressButton);
        assertEquals("すでに入力されている住所は上書きされます。よろしいですか？", message());
        click(AlertDialog.BUTTON_POSITIVE);
        // The pin's coordinates are the query, written by Double.toString.
        assertEquals("34.9949,135.785", Geo.asked);
        // The admin area puts the spinner back to 26. The address line "日本 京都府京都市東山区清水1丁目294"
        // loses its country and prefecture prefix, and "605-0862" loses its hyphen.
        assertEquals(26, ((Spinner) activity.findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
        assertEquals("京都市東山区清水1丁目294", text(R.id.addressEditText));
        assertEquals("6050862", text(R.id.postCodeEditText));
    }

    @Test
    public void lookupsNeedTheirInputAndAnAnswer() {
        JbEditFragment f = form();
        // Each row gives spinner position, address and expected message; the last row is the empty
        // answer.
        String[][] cases = {{"0", "京都市", "都道府県を選択してください"}, {"26", "", "住所を入力してください"},
                {"26", "どこにもない町", "この住所では見つかりませんでした。"}};
        for (String[] c : cases) {
            fill("", Integer.parseInt(c[0]), c[1]);
            tap(R.id.toMapButton);
            // The expected message appears only after the progress dialog closes.
            waitFor(() -> !(dialog() instanceof ProgressDialog) && c[2].equals(message()));
        }
        // Reverse lookup needs a pin, and none was set because every forward lookup failed.
        tap(R.id.toAddressButton);
        assertEquals("ピンを設定してください", message());
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class);
             MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class)) {
            f.onMapReady(map);
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 3f));
        }
        verify(map, never()).addMarker(any());
    }

    @Test
    public void backWithInputAsksBeforeLeaving() {
        form();
        // An untouched new form leaves without asking.
        activity.onBackPressed();
        assertTrue(current() instanceof TopFragment);

        form();
        text(R.id.commentEditText, "メモ");
        activity.onBackPressed();
        assertEquals("保存せず前の画面に戻ります。よろしいですか？", message());
        // The negative button stays on the form, while the neutral one leaves it.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(current() instanceof JbEditFragment);
        activity.onBackPressed();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(current() instanceof TopFragment);

        // An opened temple asks even when nothing was typed.
        edit(3, map("jbName", "寛永寺", "prefecture", "13", "latitude", "35.7222", "longitude", "139.7736"), null);
        // An opened temple asks before leaving, so the form is still current after the back press.
        activity.onBackPressed();
        assertTrue(dialog().isShowing());
        assertTrue(current() instanceof JbEditFragment);
    }

    @Test
    public void guidelineAndShrineAppLinksOpenTheirPages() {
        form();
        tap(R.id.guidelineButton);
        assertTrue(current() instanceof HowToUseFragment);
        assertEquals("guideline", current().getArguments().getString("name"));
        activity.onBackPressed();
        assertTrue(current() instanceof JbEditFragment);

        tap(R.id.cautionTextView);
        // With the companion app not installed, the tap raises a dialog whose positive button
        // opens its store page.
        assertEquals("アプリがインストールされていません", String.valueOf(shadowOf(dialog()).getTitle()));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=net.valmetro.jinja", store.getDataString());

        // Registering the package, its main activity and a launcher filter lets the package
        // manager resolve a launch intent for it.
        PackageInfo jinja = new PackageInfo();
        jinja.packageName = "net.valmetro.jinja";
        shadowOf(activity.getPackageManager()).installPackage(jinja);
        ComponentName main = new ComponentName("net.valmetro.jinja", "net.valmetro.jinja.MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        tap(R.id.cautionTextView);
        // Once it is installed, the same tap starts the app's main activity instead.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
