package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** F4: photo and crest (gallery, camera, turn, delete), crest search, main temple search, map location. */
public class FormActivitiesTest extends FormTest {

    static byte[] jpeg;

    @Before
    public void photos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        jpeg = out.toByteArray();
        // FileProvider caches the files folder it saw first; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** Hands the result of the activity the form started last back through the host activity. */
    ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void answer(ShadowActivity.IntentForResult request, Intent data) {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A gallery item: its image and its MediaStore orientation. */
    Intent galleryItem(String id, int orientation) {
        Uri uri = Uri.parse("content://gallery/" + id);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return orientation;
            }

            @Override
            public void close() {
            }
        });
        return new Intent().setData(uri);
    }

    String size(int imageViewId) {
        Drawable d = ((ImageView) activity.findViewById(imageViewId)).getDrawable();
        if (shadowOf(d).getCreatedFromResId() == R.drawable.no_photo) return "no_photo";
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void galleryPhotoAndCrestAreTurnedDeletedAndUploaded() {
        JbEditFragment f = form();
        fill("新光寺", 13, "台東区元浅草9-9");
        tap(R.id.image1Button);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        answer(pick, galleryItem("1", 90));
        assertEquals("320x640", size(R.id.imageView));
        tap(R.id.turnButton);
        assertEquals("640x320", size(R.id.imageView));
        tap(R.id.imageDeleteButton);
        assertEquals("no_photo", size(R.id.imageView));
        tap(R.id.image1Button);
        answer(started(), galleryItem("2", 0));
        assertEquals("640x320", size(R.id.imageView));

        tap(R.id.kamonImageSelectButton);
        answer(started(), galleryItem("3", 0));
        assertEquals("640x320", size(R.id.kamonImageView));
        tap(R.id.turnKamonButton);
        assertEquals("320x640", size(R.id.kamonImageView));

        assertEquals(JbEditFragmentTest.SAVED, saveAndReply(f));
        Map<String, String> saved = server.temples().get(14);
        assertEquals("jb15_1.jpg|kamon15.jpg", saved.get("photos") + "|" + saved.get("kamonImage"));
        tap(R.id.kamonImageDeleteButton);
        assertEquals("no_photo", size(R.id.kamonImageView));
    }

    @Test
    public void cameraPhotosFillPhotoAndCrest() throws Exception {
        JbEditFragment f = form();
        tap(R.id.photoButton);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(activity.getFilesDir(), out.getLastPathSegment()))) {
            file.write(jpeg);
        }
        answer(camera, null);
        assertEquals("10x5", size(R.id.imageView));

        // The crest photo is written to a new entry of the phone's media store.
        tap(R.id.kamonPhotoButton);
        ShadowActivity.IntentForResult crestCamera = started();
        Uri photo = crestCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        answer(crestCamera, null);
        assertEquals("40x20", size(R.id.kamonImageView));
        assertEquals("本堂名:設定なし", text(R.id.mainJbNameTextView));

        // A crest photo taken after a crest search replaces the searched crest.
        fill("新光寺", 13, "台東区元浅草9-9");
        tap(R.id.kamonImageButton);
        answer(started(), new Intent().putExtra("kamonId", "2").putExtra("kamonName", "下り藤"));
        tap(R.id.kamonPhotoButton);
        crestCamera = started();
        photo = crestCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        answer(crestCamera, null);
        assertEquals(JbEditFragmentTest.SAVED, saveAndReply(f));
        Map<String, String> sent = server.requests("/mapp/insertJinjaBukkaku.htm").get(0);
        assertEquals("0", sent.get("kamonId"));
        assertTrue(sent.containsKey("inputFileKamon"));
    }

    @Test
    public void crestFoundByNameReplacesAGalleryCrestAndFillsTheForm() {
        JbEditFragment f = form();
        fill("新光寺", 13, "台東区元浅草9-9");
        tap(R.id.kamonImageSelectButton);
        answer(started(), galleryItem("3", 0));
        tap(R.id.kamonImageButton);
        ShadowActivity.IntentForResult request = started();
        KamonSearchActivity search = Robolectric.buildActivity(KamonSearchActivity.class, request.intent).setup().get();
        ListView list = search.findViewById(R.id.listView);
        assertEquals(6, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.searchEditText)).setText("ふじ");
        search.findViewById(R.id.searchButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("2|下り藤", result.getStringExtra("kamonId") + "|" + result.getStringExtra("kamonName"));

        answer(request, result);
        assertEquals("下り藤", text(R.id.kamonNameEditText));
        waitFor(() -> !server.headers("/images/crest/2.png").isEmpty());
        assertEquals("crests.example", server.headers("/images/crest/2.png").get(0).get("Host"));
        assertEquals(JbEditFragmentTest.SAVED, saveAndReply(f));
        assertEquals("2|下り藤", server.temples().get(14).get("kamonId") + "|" + server.temples().get(14).get("kamonName"));
        assertEquals(null, server.requests("/mapp/insertJinjaBukkaku.htm").get(0).get("inputFileKamon"));
    }

    @Test
    public void mainTempleIsFoundByNameAndSaved() {
        JbEditFragment f = form();
        fill("新光寺", 13, "台東区元浅草9-9");
        tap(R.id.searchMainJbIdButton);
        ShadowActivity.IntentForResult request = started();
        JbSearchAutographActivity search = Robolectric.buildActivity(JbSearchAutographActivity.class, request.intent).setup().get();
        ListView list = search.findViewById(R.id.listView);
        EditText name = search.findViewById(R.id.searchEditText);
        name.setText("金閣寺");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> "この条件では見つかりませんでした。".equals(message()));
        name.setText("南禅");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        Map<String, String> sent = server.requests("/mapp/searchResultJSON.htm").get(1);
        assertEquals("南禅|0|2", sent.get("name") + "|" + sent.get("kind") + "|" + sent.get("jbKind"));
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("7|南禅寺", result.getIntExtra("jbId", 0) + "|" + result.getStringExtra("jbName"));

        answer(request, result);
        assertEquals("本堂名:南禅寺", text(R.id.mainJbNameTextView));
        assertEquals(JbEditFragmentTest.SAVED, saveAndReply(f));
        assertEquals("7", server.requests("/mapp/insertJinjaBukkaku.htm").get(0).get("mainJbId"));
        assertEquals("0", server.temples().get(14).get("isMain"));
    }

    @Test
    public void mapLocationIsPlacedAndFillsTheForm() {
        JbEditFragment f = form();
        fill("新光寺", 13, "台東区元浅草9-9");
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class);
             MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class)) {
            tap(R.id.mapButton);
            ShadowActivity.IntentForResult request = started();
            assertFalse(request.intent.hasExtra("latitude"));
            LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class, request.intent).setup().get();
            select.onMapReady(map);
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 5f));
            select.findViewById(R.id.okButton).performClick();
            assertEquals("ピンを設定してください", message());
            select.onMapClick(new LatLng(35.70, 139.78));
            select.findViewById(R.id.okButton).performClick();
            Intent result = shadowOf(select).getResultIntent();
            assertEquals("35.7,139.78", result.getDoubleExtra("latitude", 0) + "," + result.getDoubleExtra("longitude", 0));

            answer(request, result);
            waitFor(() -> f.lastLatitude == 35.70 && f.lastLongitude == 139.78);
            tap(R.id.mapButton);
            request = started();
            assertEquals(35.70, request.intent.getDoubleExtra("latitude", 0), 0);
            select = Robolectric.buildActivity(LocationSelectActivity.class, request.intent).setup().get();
            select.onMapReady(map);
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(35.70, 139.78), 15));
            select.findViewById(R.id.cancelButton).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        }
        ArgumentCaptor<MarkerOptions> marker = ArgumentCaptor.forClass(MarkerOptions.class);
        verify(map, times(2)).addMarker(marker.capture());
        assertEquals(new LatLng(35.70, 139.78), marker.getValue().getPosition());
        assertEquals(JbEditFragmentTest.SAVED, saveAndReply(f));
        Map<String, String> sent = server.requests("/mapp/insertJinjaBukkaku.htm").get(0);
        assertEquals("35.7,139.78", sent.get("latitude") + "," + sent.get("longitude"));
    }

    @Test
    public void aGrantedPermissionGoesOnWithTheButtonThatAskedForIt() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int[][] cases = {{R.id.image1Button, R.id.imageView}, {R.id.kamonImageSelectButton, R.id.kamonImageView},
                {R.id.kamonPhotoButton, R.id.kamonImageView}};
        for (int[] c : cases) {
            app.denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            form();
            tap(c[0]);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult next = started();
            boolean camera = c[0] == R.id.kamonPhotoButton;
            assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, next.intent.getAction());
            Uri photo = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (camera) shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
            answer(next, camera ? null : galleryItem("p" + c[0], 0));
            assertEquals(camera ? "40x20" : "640x320", size(c[1]));
        }
    }

    @Test
    public void cameraPhotoArrivesAfterTheAppWasRecreated() throws Exception {
        form();
        tap(R.id.photoButton);
        ShadowActivity.IntentForResult camera = started();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(activity.getFilesDir(), out.getLastPathSegment()))) {
            file.write(jpeg);
        }
        // The app is ended and recreated while the camera app is open.
        ActivityController<TemplateActivity> app = ReflectionHelpers.getField(shadowOf(activity), "controller");
        activity = app.recreate().get();
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals("10x5", size(R.id.imageView));
    }
}
