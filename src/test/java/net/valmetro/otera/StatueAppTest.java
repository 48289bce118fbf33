package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ortiz.touchview.TouchImageView;

import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Helpers for the statue screens: open them from the home screen, wait for loads, drive the map. */
abstract class StatueAppTest extends AppTest {

    /** Taps a home-screen button and an item of its dialog, then waits for the screen's load. */
    <T extends Fragment> T open(int button, int item, Class<T> type) {
        launch();
        activity.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        T f = type.cast(current());
        loaded();
        return f;
    }

    /** Waits until the progress dialog of the latest load has closed and images have come. */
    void loaded() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof ProgressDialog) waitFor(() -> !d.isShowing());
        idle();
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(Fragment f, int id) {
        f.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Picks an item of the sort dialog and waits for the reload. */
    void sort(Fragment f, int item) {
        menu(f, R.id.menu_ranking_switch);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        loaded();
    }

    /** Hands the fragment a map, as Play services would; returns it with the markers it got. */
    GoogleMap map(OnMapReadyCallback f, List<MarkerOptions> markers) {
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<BitmapDescriptorFactory> b = mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> c = mockStatic(CameraUpdateFactory.class)) {
            f.onMapReady(map);
        }
        ArgumentCaptor<MarkerOptions> options = ArgumentCaptor.forClass(MarkerOptions.class);
        verify(map, atLeast(0)).addMarker(options.capture());
        markers.addAll(options.getAllValues());
        return map;
    }

    /** Taps the info window of a marker whose tag is jbId. */
    void tapInfoWindow(GoogleMap map, String jbId) {
        ArgumentCaptor<GoogleMap.OnInfoWindowClickListener> l = ArgumentCaptor.forClass(GoogleMap.OnInfoWindowClickListener.class);
        verify(map).setOnInfoWindowClickListener(l.capture());
        Marker marker = mock(Marker.class);
        when(marker.getTag()).thenReturn(jbId);
        l.getValue().onInfoWindowClick(marker);
    }

    void assertDetail(int jbId) {
        Fragment f = current();
        assertTrue(String.valueOf(f), f instanceof DetailFragment);
        assertEquals(jbId, f.requireArguments().getInt("jbId"));
    }

    /** Goes back to the screen before and waits for its reload. */
    void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        loaded();
    }

    /** The zoomable photo of the latest dialog, once its picture has loaded. */
    TouchImageView photo() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> ((TouchImageView) v).getDrawable() != null);
        return (TouchImageView) v;
    }

    void assertOpened(String url) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stand-in's data sections and uploads (reset before each test). */
    @SuppressWarnings("unchecked")
    <T> T state(String key) {
        return (T) ((Map<String, Object>) replies()).get(key);
    }

    /** The stand-in's state: while a test holds its lock, the stand-in answers nothing. */
    static Object replies() {
        return System.getProperties().get("stub.StubServer.state");
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs steps and returns what was thrown uncaught on any thread meanwhile (each a crash of the app). */
    static List<Throwable> crashes(Steps steps) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return crashes;
    }

    List<Map<String, String>> data(String section) {
        return state(section);
    }

    /** Adds n public posts of email to the stand-in, each of a new temple in Nara (ids from 114). */
    void addPosts(int n, String email) {
        for (int i = 0, id = 100 + data("temples").size(); i < n; i++, id++) {
            data("temples").add(new HashMap<>(Map.of("jbId", "" + id, "prefecture", "29", "jbName", "寺" + id,
                    "address", "奈良市" + id, "latitude", "34.6", "longitude", "135.8")));
            data("statues").add(new HashMap<>(Map.of("statueId", "" + id, "jbId", "" + id, "email", email,
                    "statueDate", "" + id * 60000L, "privateFlg", "0", "accessCount", "0")));
        }
    }
}
