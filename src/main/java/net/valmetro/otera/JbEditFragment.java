/*
 * Shows a form for registering a new temple entry or editing an existing one, with a main photo, a
 * crest image, a linked main temple and a map pin, and submits it. Arguments seed the form: a
 * record map fills the fields, an image path becomes the starting photo, and a flag can open the
 * camera at once. Pickers, cameras and search screens report back through onActivityResult, which
 * updates the shared fields bitmap, bitmapKamon, kamonId, mainJbId and the last coordinates.
 * onMapReady and the save task later read those fields. Saving validates the form, checks new
 * entries for similar ones on the server, posts a multipart form, and closes the form when the
 * server accepts it.
 */
package net.valmetro.otera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the embedded MapView calls onMapReady after each
 * getMapAsync(this). That happens once when the view is built and again after every change of the
 * pin coordinates.
 */
public class JbEditFragment extends Fragment implements OnMapReadyCallback {

    private OnFragmentInteractionListener mListener;

    /**
     * Static, so every instance of this fragment shares it. setUserVisibleHint overwrites it with
     * the latest visibility hint.
     */
    static boolean isVisible;

    /**
     * Argument and saved-state keys. jbId selects edit mode, jbMap carries the stored record, and
     * takePhoto asks for an immediate camera launch. The imageUri key holds a file path string in
     * the arguments, but a Uri in saved state.
     */
    private static final String ARG_PARAM1 = "jbId";
    private static final String ARG_PARAM2 = "jbMap";
    private static final String ARG_PARAM3 = "imageUri";
    private static final String ARG_PARAM4 = "takePhoto";

    /**
     * Zero means a new entry: save runs the similar-entry check first and sends no jbId. Any other
     * value edits that record, skips the check and makes onBackPressed always ask before leaving.
     */
    private int jbId = 0;
    /**
     * Raw map of the stored record's values, keyed by field name and read through toString. The
     * fragment also writes updated latitude and longitude into it and removes kamonImage from it,
     * so the save sees those changes.
     */
    private HashMap jbMap;
    private boolean takePhoto = false;
    /**
     * Id of a crest chosen by search, kept as a string because it is sent as a form field. "0"
     * means none. A crest photo, a gallery crest or the crest delete button resets it to "0".
     */
    private String kamonId = "0";
    /**
     * Id of the linked main temple. 0 means none, and the save sends 0 in that case too.
     */
    int mainJbId = 0;

    /**
     * Shared by the geocode, similar-check and save tasks. Each task replaces it in onPreExecute
     * and dismisses it in onPostExecute, so only the most recent dialog is tracked.
     */
    private ProgressDialog progressDialog;
    /**
     * Codes routed by onActivityResult and onRequestPermissionsResult. 100 is a main-photo capture
     * into a MediaStore URI, 200 a crest capture and 300 the main-temple search. Captures into the
     * app's private files use 10001, crest search uses 2 and crest gallery picks use 10.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    private static final int REQUEST_CAPTURE_IMAGE_KAMON = 200;
    private static final int REQUEST_MAIN_JB = 300;
    /**
     * mImageUri and mImageKamonUri are where the camera writes the main and crest photos. file is
     * the private file that a 10001 result is decoded from, so it must still be set when that
     * result arrives.
     */
    Uri mImageUri;
    Uri mImageKamonUri;
    File file;
    /**
     * The main photo and crest photo currently in memory; null means none. The save task uploads
     * each one only when it is non-null, scaling it down first. The rotate buttons replace them in
     * place.
     */
    Bitmap bitmap;
    Bitmap bitmapKamon;
    /**
     * REQUEST_CODE serves two purposes: it is the result code of the main-image gallery pick and
     * the permission code of the main camera paths. REQUEST_CODE_GALLERY is used only for the
     * gallery button's permission request.
     */
    final static int REQUEST_CODE = 1;
    final static int REQUEST_CODE_GALLERY = 3;

    /**
     * The index equals the prefecture code. 0 is the prompt, 1 to 47 are the prefectures in code
     * order and 48 is the overseas entry. The save sends the index padded to two digits, so index
     * 13 goes out as "13" and index 1 as "01". The similar list and reverse geocoding map codes
     * and admin-area names back through this array.
     */
    private String[] prefectureStrings = {"都道府県を選択してください", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県",
            "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県",
            "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
            "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
            "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "海外"};

    private GoogleMap mGoogleMap;
    private MapView mMapView;
    private static final int REQUEST_MAP = 1000;
    /**
     * Pin coordinates, where 0 means unset. toAddressButton refuses only when both are 0.
     * mapButton passes a start point and the save sends coordinates only when both are non-zero.
     * onMapReady draws a pin only when both are non-zero.
     */
    double lastLatitude = 0;
    double lastLongitude = 0;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. All inputs
     * arrive through the arguments bundle instead.
     */
    public JbEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A capture result can arrive after the process was recreated, so its targets come back.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable(ARG_PARAM3);
            mImageKamonUri = savedInstanceState.getParcelable("imageKamonUri");
            file = (File) savedInstanceState.getSerializable("file");
        }
        // jbId and jbMap are read only from the arguments, which the framework keeps when it
        // recreates a fragment. They are therefore back even though onCreate does not read them
        // from saved state.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) jbId = getArguments().getInt(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2)) {
                // Unchecked cast: the argument must be a HashMap. onCreateView reads jbName and
                // prefecture from a non-empty map without a null check, so such a map must contain
                // both keys. Every other key is optional.
                jbMap = (HashMap) getArguments().get(ARG_PARAM2);
            }
            if (getArguments().containsKey(ARG_PARAM3)) {
                // The imageUri argument is a plain file path, not a Uri. The EXIF orientation tag
                // becomes a rotation so the photo shows upright. For example, ROTATE_90 on a
                // 4000x3000 image yields a 3000x4000 bitmap. Any other tag, including NORMAL and
                // UNDEFINED, rotates by 0.
                String imagePath = getArguments().getString(ARG_PARAM3);
                try {
                    ExifInterface exifInterface = new ExifInterface(imagePath);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Matrix matrix = new Matrix();
                    int rotate = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                    }
                    // With rotate 0 the matrix is the identity, and createBitmap may hand back the
                    // source bitmap itself rather than a copy.
                    matrix.postRotate(rotate);
                    // If decoding fails, bitmap becomes null and createBitmap throws. The catch
                    // then leaves bitmap null, so the form shows the placeholder image.
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (getArguments().containsKey(ARG_PARAM4)) {
                takePhoto = getArguments().getBoolean(ARG_PARAM4);
                // Runs only on a fresh start: after recreation savedInstanceState is non-null, so
                // the camera is not launched a second time. The permission is READ_MEDIA_IMAGES
                // from API 33 and READ_EXTERNAL_STORAGE below it. From API 34 it is replaced by
                // READ_MEDIA_VISUAL_USER_SELECTED.
                if (takePhoto && savedInstanceState == null) {
                    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                    if (Build.VERSION.SDK_INT >= 34) {
                        permission = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
                    }
                    // From API 34, both the selected-photos permission and READ_MEDIA_IMAGES must
                    // be held. If either is missing, a rationale dialog can send the user to the
                    // app settings. Otherwise both permissions are requested together with
                    // READ_EXTERNAL_STORAGE under REQUEST_CODE.
                    if (Build.VERSION.SDK_INT >= 34 && (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            // The settings screen reports nothing back. After
                                            // granting there, the user has to start the photo flow
                                            // again.
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{permission, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                    } else if (Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                    } else {
                        // On API 29 to 33, and on 34 and above once both media grants are held,
                        // only the read permission is checked before the camera starts.
                        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("ストレージへのアクセスを許可してください")
                                        .setNegativeButton("キャンセル", null)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            } else {
                                // A grant comes back in onRequestPermissionsResult under
                                // REQUEST_CODE. That handler continues with a MediaStore capture,
                                // not with the private-file capture below.
                                requestPermissions(new String[]{permission}, REQUEST_CODE);
                            }
                        } else {
                            // The file is named after the current time to the second. Two shots
                            // started within the same second therefore get the same name and the
                            // second overwrites the first.
                            final long currentTime = System.currentTimeMillis();
                            Date date = new Date(currentTime);
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                            String fileName = df.format(date);
                            getDirPath();
                            String currentFile = fileName + ".jpg";
                            // The photo goes to the app's private files folder. The FileProvider
                            // URI, with authority package name plus ".fileprovider", and the
                            // write-grant flag let the camera app write into that folder.
                            file = new File(getActivity().getFilesDir(), currentFile);

                            mImageUri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                                    file);

                            // EXTRA_OUTPUT makes the camera write the full image to mImageUri
                            // instead of returning a small thumbnail in the result intent.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // Started from the activity, so the activity receives the 10001 result
                            // first. This fragment's onActivityResult decodes file for that code.
                            getActivity().startActivityForResult(intent, 10001);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // jbId and jbMap are saved too. onCreate restores only the capture targets from this
        // bundle.
        outState.putInt(ARG_PARAM1, jbId);
        outState.putSerializable(ARG_PARAM2, jbMap);
        outState.putParcelable(ARG_PARAM3, mImageUri);
        outState.putParcelable("imageKamonUri", mImageKamonUri);
        outState.putSerializable("file", file);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu add the save item to the action bar.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.jb_edit, container, false);

        final Spinner spinner = (Spinner) v.findViewById(R.id.prefectureSpinner);
        // Spinner positions equal indexes into prefectureStrings, which the form stores and sends
        // as the prefecture code.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The form is prefilled only from a non-empty record map; a new entry keeps both caution
        // texts and blank fields. Each optional key is copied only when present and non-empty, so
        // an empty stored value never replaces the layout's default text.
        if (jbMap != null && !jbMap.isEmpty()) {
            v.findViewById(R.id.cautionTextView).setVisibility(View.GONE);
            v.findViewById(R.id.caution2TextView).setVisibility(View.GONE);
            EditText editText = v.findViewById(R.id.jbNameEditText);
            editText.setText(jbMap.get("jbName").toString());
            // A jbNameLock of "1" disables the name field. The save still sends whatever text the
            // field holds.
            if (jbMap.get("jbNameLock") != null && jbMap.get("jbNameLock").toString().equals("1")) {
                editText.setEnabled(false);
            }
            // mainJbId is taken only when StringUtil.isNumber accepts the value. Otherwise it
            // stays 0 and the save sends no main temple link.
            if (jbMap.get("mainJbId") != null && StringUtil.isNumber(jbMap.get("mainJbId").toString())) {
                mainJbId = Integer.parseInt(jbMap.get("mainJbId").toString());
            }
            if (jbMap.get("mainJbName") != null && !jbMap.get("mainJbName").toString().equals("")) {
                ((TextView) v.findViewById(R.id.mainJbNameTextView)).setText("本堂名:" + jbMap.get("mainJbName").toString());
            }
            if (jbMap.get("jbNameKana") != null && jbMap.get("jbNameKana").toString().length() != 0)
                ((EditText) v.findViewById(R.id.jbNameKanaEditText)).setText(jbMap.get("jbNameKana").toString());
            // The image shown here is the one decoded in onCreate from the imageUri argument, or
            // the placeholder when there is none.
            final ImageView jbImageView = v.findViewById(R.id.imageView);
            if (bitmap != null) {
                jbImageView.setImageBitmap(bitmap);
            } else {
                jbImageView.setImageResource(R.drawable.no_photo);
            }
            // prefecture must be present and must parse as an int. For example, "13" selects index
            // 13, the Tokyo entry.
            spinner.setSelection(Integer.parseInt(jbMap.get("prefecture").toString()));

            if (jbMap.get("postCode") != null && jbMap.get("postCode").toString().length() != 0)
                ((EditText) v.findViewById(R.id.postCodeEditText)).setText(jbMap.get("postCode").toString());

            if (jbMap.get("address") != null && jbMap.get("address").toString().length() != 0)
                ((EditText) v.findViewById(R.id.addressEditText)).setText(jbMap.get("address").toString());

            if (jbMap.get("tel") != null && jbMap.get("tel").toString().length() != 0)
                ((EditText) v.findViewById(R.id.telEditText)).setText(jbMap.get("tel").toString());

            if (jbMap.get("fax") != null && jbMap.get("fax").toString().length() != 0)
                ((EditText) v.findViewById(R.id.faxEditText)).setText(jbMap.get("fax").toString());

            // url falls back to orgUrl when url is empty. Saving then sends orgUrl's value under
            // the url field.
            editText = v.findViewById(R.id.urlEditText);
            if (jbMap.get("url") != null && jbMap.get("url").toString().length() != 0)
                editText.setText(jbMap.get("url").toString());
            else if (jbMap.get("orgUrl") != null && jbMap.get("orgUrl").toString().length() != 0)
                editText.setText(jbMap.get("orgUrl").toString());

            if (jbMap.get("gods") != null && jbMap.get("gods").toString().length() != 0)
                ((EditText) v.findViewById(R.id.godsEditText)).setText(jbMap.get("gods").toString());

            if (jbMap.get("establish") != null && jbMap.get("establish").toString().length() != 0)
                ((EditText) v.findViewById(R.id.establishEditText)).setText(jbMap.get("establish").toString());

            if (jbMap.get("denomination") != null && jbMap.get("denomination").toString().length() != 0)
                ((EditText) v.findViewById(R.id.denominationEditText)).setText(jbMap.get("denomination").toString());

            if (jbMap.get("festDate") != null && jbMap.get("festDate").toString().length() != 0)
                ((EditText) v.findViewById(R.id.festDateEditText)).setText(jbMap.get("festDate").toString());

            if (jbMap.get("yurai") != null && jbMap.get("yurai").toString().length() != 0)
                ((EditText) v.findViewById(R.id.yuraiEditText)).setText(jbMap.get("yurai").toString());

            if (jbMap.get("comment") != null && jbMap.get("comment").toString().length() != 0)
                ((EditText) v.findViewById(R.id.commentEditText)).setText(jbMap.get("comment").toString());

            if (jbMap.get("autographTime") != null && jbMap.get("autographTime").toString().length() != 0)
                ((EditText) v.findViewById(R.id.autographTimeEditText)).setText(jbMap.get("autographTime").toString());

            // A non-zero kamonId makes the crest name field non-focusable, so the name stays as
            // the crest search set it. Without one, the name stays editable.
            if (jbMap.get("kamonName") != null && jbMap.get("kamonName").toString().length() != 0) {
                final EditText kamonNameEditText = (EditText) v.findViewById(R.id.kamonNameEditText);
                kamonNameEditText.setText(jbMap.get("kamonName").toString());
                if (jbMap.get("kamonId") != null && jbMap.get("kamonId").toString().length() != 0 && Integer.parseInt(jbMap.get("kamonId").toString()) != 0)
                    kamonNameEditText.setFocusable(false);
            }

            final ImageView kamonImageView = v.findViewById(R.id.kamonImageView);
            try {
                // Thumbnails are 60 dp, turned into pixels with the display density. At density
                // 3.0 the crest loads at 180x180 pixels, and centerInside fits it without
                // cropping.
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                float density = dm.density;
                // Priority order: a non-zero kamonId loads the crest by id and restores kamonId
                // for the save. Otherwise a stored kamonImage file name loads from the image host.
                // Otherwise the placeholder shows.
                if (jbMap.get("kamonId") != null && jbMap.get("kamonId").toString().length() != 0 && !jbMap.get("kamonId").toString().equals("0")) {
                    RequestCreator creator = Picasso.get()
                            .load("https://crests.example/images/crest/" + jbMap.get("kamonId").toString() + ".png");
                    creator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(kamonImageView);
                    kamonId = jbMap.get("kamonId").toString();
                } else if (jbMap.get("kamonImage") != null && jbMap.get("kamonImage").toString().length() != 0) {
                    RequestCreator creator = Picasso.get()
                            .load("https://shrines.example/kamonImages/" + jbMap.get("kamonImage").toString());
                    creator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(kamonImageView);
                } else {
                    kamonImageView.setImageResource(R.drawable.no_photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stored coordinates seed the pin used by the map, toAddressButton, mapButton and the
            // save.
            if (jbMap.get("latitude") != null && jbMap.get("latitude").toString().length() != 0) {
                lastLatitude = Double.parseDouble(jbMap.get("latitude").toString());
            }
            if (jbMap.get("longitude") != null && jbMap.get("longitude").toString().length() != 0) {
                lastLongitude = Double.parseDouble(jbMap.get("longitude").toString());
            }
        }
        // The search screen's choice comes back under REQUEST_MAIN_JB, which sets mainJbId and the
        // label.
        v.findViewById(R.id.searchMainJbIdButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JbSearchAutographActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_MAIN_JB);
            }
        });
        v.findViewById(R.id.mainJbIdClearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting 0 makes the next save send mainJbId 0. The label switches to the "not
                // set" text.
                mainJbId = 0;
                ((TextView) v.findViewById(R.id.mainJbNameTextView)).setText("本堂名:設定なし");
            }
        });

        // Picks the main photo from the gallery. Without the read grant it either points to the
        // app settings or asks under REQUEST_CODE_GALLERY. A grant then clicks image1Button again,
        // so the pick resumes without a second tap.
        View.OnClickListener imageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                // 既に許可しているか
                if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // 拒否していた場合
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        // ユーザーへの説明
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // 許可を求める
                        requestPermissions(new String[]{permission}, REQUEST_CODE_GALLERY);
                    }
                    return;
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The gallery result for the main image arrives with REQUEST_CODE (1). The
                    // permission request uses REQUEST_CODE_GALLERY.
                    getActivity().startActivityForResult(intent, REQUEST_CODE);
                }
            }
        };
        v.findViewById(R.id.image1Button).setOnClickListener(imageListener);

        final ImageView imageView = v.findViewById(R.id.imageView);
        v.findViewById(R.id.imageDeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With bitmap null, the save sends no inputFile1 part, and onBackPressed no longer
                // counts a photo as unsaved input.
                bitmap = null;
                imageView.setImageResource(R.drawable.no_photo);
            }
        });

        v.findViewById(R.id.kamonImageButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Result code 2 brings back kamonId and kamonName. onActivityResult then
                        // loads that crest image and drops any crest bitmap.
                        Intent intent = new Intent(getActivity(), KamonSearchActivity.class);
                        getActivity().startActivityForResult(intent, 2);
                    }
                });

        // Same flow as the main gallery button, but for the crest. Code 10 is both the permission
        // code and the pick result code, and a grant clicks kamonImageSelectButton again.
        View.OnClickListener kamonImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                // 既に許可しているか
                if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // 拒否していた場合
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        // ユーザーへの説明
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // 許可を求める
                        requestPermissions(new String[]{permission}, 10);
                    }
                    return;
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    getActivity().startActivityForResult(intent, 10);
                }
            }
        };
        v.findViewById(R.id.kamonImageSelectButton).setOnClickListener(kamonImageListener);
        final ImageView kamonImageView = v.findViewById(R.id.kamonImageView);
        v.findViewById(R.id.kamonImageDeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bitmapKamon = null;
                kamonImageView.setImageResource(R.drawable.no_photo);
                // Clearing the crest also drops the searched crest id and the stored crest file
                // name, so the next save sends kamonId "0" and no kamonImage.
                kamonId = "0";
                if (jbMap != null) jbMap.remove("kamonImage");
            }
        });

        // Takes the main photo with the camera, hiding the keyboard first. The permission checks
        // match onCreate's but without the API 34 pair. With permission already held, the shot
        // goes to a private file and returns as 10001. A grant obtained here returns under
        // REQUEST_CODE, which leads to the MediaStore capture instead.
        v.findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);

                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                // Below API 29 the write grant is checked first. From API 29 only the media read
                // grant is checked.
                if (Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{permission}, REQUEST_CODE);
                        }
                    } else {
                        final long currentTime = System.currentTimeMillis();
                        Date date = new Date(currentTime);
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String fileName = df.format(date);
                        getDirPath();
                        String currentFile = fileName + ".jpg";
                        // Each shot gets a new timestamped private file. file and mImageUri are
                        // replaced before launch, so the 10001 result decodes this shot.
                        file = new File(getActivity().getFilesDir(), currentFile);
                        mImageUri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                                file);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getActivity().startActivityForResult(intent, 10001);
                    }
                }
            }
        });

        // Each press rotates the in-memory photo 90 degrees clockwise: 640x480 becomes 480x640,
        // and four presses restore the original. The rotated bitmap is the one the save uploads.
        // Nothing happens when there is no photo.
        v.findViewById(R.id.turnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                if (bitmap != null) {
                    final ImageView imageView = getView().findViewById(R.id.imageView);
                    // 回転させたい角度だけ Matrix オブジェクトに指定する
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Bitmap 画像を回転させる
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // 回転させた画像をImageViewに設定する
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Takes the crest photo with the camera. Permission requests use
        // REQUEST_CAPTURE_IMAGE_KAMON, so a grant clicks this button again.
        v.findViewById(R.id.kamonPhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                if (Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAPTURE_IMAGE_KAMON);
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{permission}, REQUEST_CAPTURE_IMAGE_KAMON);
                        }
                    } else {
                        // getPhotoUri inserts the MediaStore row before the camera runs. Its URI
                        // stays in mImageKamonUri so the 200 result can decode the shot from it.
                        mImageKamonUri = getPhotoUri();
                        Intent intent = new Intent();
                        intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageKamonUri);
                        getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE_KAMON);
                    }
                }
            }
        });

        // Rotates the crest bitmap 90 degrees per press, like turnButton. A crest shown only
        // through a searched id has no bitmap and is not turned.
        v.findViewById(R.id.turnKamonButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                if (bitmapKamon != null) {
                    final ImageView imageView = getView().findViewById(R.id.kamonImageView);
                    // 回転させたい角度だけ Matrix オブジェクトに指定する
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Bitmap 画像を回転させる
                    bitmapKamon = Bitmap.createBitmap(bitmapKamon, 0, 0, bitmapKamon.getWidth(), bitmapKamon.getHeight(), matrix, true);
                    // 回転させた画像をImageViewに設定する
                    imageView.setImageBitmap(bitmapKamon);
                }
            }
        });

        // The MapView of an earlier view of this fragment is destroyed before it is replaced.
        if (mMapView != null) mMapView.onDestroy();
        // The MapView needs the fragment lifecycle forwarded by hand: onCreate here, and onResume,
        // onPause, onLowMemory and onDestroy below. getMapAsync calls onMapReady once the map can
        // draw.
        mMapView = v.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Geocodes the typed address. Both a prefecture and an address are required, because the
        // query is the prefecture name followed by the address text.
        v.findViewById(R.id.toMapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Spinner) getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("都道府県を選択してください")
                            .setNeutralButton("OK", null).show();
                } else if (((EditText) getView().findViewById(R.id.addressEditText)).getText().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("住所を入力してください")
                            .setPositiveButton("OK", null).show();
                } else {
                    // The spinner and text are read in onPreExecute on the main thread. The lookup
                    // runs on the thread pool, and onPostExecute applies the result back on the
                    // main thread.
                    new AsyncTask<Void, Void, Void>() {
                        String searchCondition = "";
                        String lng = "0";
                        // The string "0" in both fields means nothing was found. Any lookup
                        // exception is swallowed and leaves that state.
                        String lat = "0";
                        int prefecturePosition = 0;

                        @Override
                        protected void onPreExecute() {
                            prefecturePosition = ((Spinner) getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition();
                            searchCondition = ((EditText) getView().findViewById(R.id.addressEditText)).getText().toString();
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ取得中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Asks for at most one match. For prefecture index 13 and address
                                // text X, the query is the Tokyo entry's name directly followed by
                                // X, with no separator.
                                List<Address> addressList = new Geocoder(getContext(), Locale.JAPANESE).getFromLocationName(prefectureStrings[prefecturePosition] + searchCondition, 1);
                                if (addressList.size() > 0) {
                                    lat = Double.toString(addressList.get(0).getLatitude());
                                    lng = Double.toString(addressList.get(0).getLongitude());
                                }
                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // The check compares strings, and a found point is written with
                                // Double.toString, such as "35.0", which never equals "0". Only
                                // the untouched defaults count as not found.
                                if (lng.equals("0") && lat.equals("0")) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("お知らせ")
                                            .setMessage("この住所では見つかりませんでした。")
                                            .setPositiveButton("OK", null)
                                            .show();
                                } else {
                                    lastLatitude = Double.parseDouble(lat);
                                    lastLongitude = Double.parseDouble(lng);
                                    // Records being edited also get the new point written into
                                    // jbMap. onMapReady and the save prefer jbMap's coordinates
                                    // when it holds them.
                                    if (jbMap != null && !jbMap.isEmpty()) {
                                        jbMap.put("latitude", lastLatitude);
                                        jbMap.put("longitude", lastLongitude);
                                    }
                                    // A new getMapAsync reruns onMapReady, which clears the old
                                    // pin and draws the new one.
                                    mMapView.getMapAsync(JbEditFragment.this);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Fills the address from the pin. An existing address needs confirmation before
        // reverseGeocode overwrites it; an empty one is filled at once.
        v.findViewById(R.id.toAddressButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only both coordinates at 0 count as having no pin here.
                if (lastLatitude == 0 && lastLongitude == 0)
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ピンを設定してください")
                            .setPositiveButton("OK", null).show();
                else if (((EditText) getView().findViewById(R.id.addressEditText)).getText().length() != 0)
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("すでに入力されている住所は上書きされます。よろしいですか？")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reverseGeocode();
                                }
                            })
                            .show();
                else reverseGeocode();
            }
        });
        v.findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current pin is passed only when both coordinates are non-zero. The chosen
                // point comes back under REQUEST_MAP.
                Intent intent = new Intent(getActivity(), LocationSelectActivity.class);
                if (lastLatitude != 0 && lastLongitude != 0) {
                    intent.putExtra("latitude", lastLatitude);
                    intent.putExtra("longitude", lastLongitude);
                }
                getActivity().startActivityForResult(intent, REQUEST_MAP);
            }
        });

        // Tapping the caution text opens another app by its package name in a new task. When that
        // package is not installed, getApplicationInfo throws and confirmMarketJinja offers its
        // store page instead.
        v.findViewById(R.id.cautionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager manager = getActivity().getPackageManager();
                try {
                    manager.getApplicationInfo("net.valmetro.jinja", 0);
                    Intent intent = manager.getLaunchIntentForPackage("net.valmetro.jinja");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    confirmMarketJinja();
                }
            }
        });

        v.findViewById(R.id.guidelineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the content of R.id.fragment with the guideline page, named "guideline"
                // in its arguments. The step is added to the back stack, so Back returns here.
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Bundle args = new Bundle();
                args.putString("name", "guideline");
                HowToUseFragment fragment = new HowToUseFragment();
                fragment.setArguments(args);
                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // The MapView only draws and releases its resources when these lifecycle calls are
        // forwarded. The null checks cover calls made before the view exists.
        if (mMapView != null) mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        if (mMapView != null) mMapView.onPause();
        super.onPause();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Logs this screen to Firebase Analytics under the class's simple name, but only while
            // the fragment is attached. Failures are printed and do not stop the fragment.
            if (!isAdded()) return;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Sets the title to "temple information registration". If the activity has no action
            // bar, the call throws and the catch prints it.
            getActivity().getActionBar().setTitle("お寺情報登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_MAP, REQUEST_MAIN_JB and 10001 are tested before the shared RESULT_OK branch,
        // and each does its own result check. All other codes reach that branch only on RESULT_OK.
        if (requestCode == REQUEST_MAP) {
            if (resultCode == getActivity().RESULT_OK) {
                // The Handler binds to the main thread that runs this method. A worker sleeps
                // about one second and then posts the update back, so the coordinates are applied
                // and the map redrawn on the main thread after that delay.
                final Handler mHandler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle extras = data.getExtras();
                                // Missing extras read as 0.0, which the pin checks then treat as
                                // unset.
                                lastLatitude = extras.getDouble("latitude");
                                lastLongitude = extras.getDouble("longitude");
                                if (jbMap != null && !jbMap.isEmpty()) {
                                    jbMap.put("latitude", lastLatitude);
                                    jbMap.put("longitude", lastLongitude);
                                }
                                mMapView.getMapAsync(JbEditFragment.this);
                            }
                        });
                    }
                }).start();
            }
        } else if (requestCode == REQUEST_MAIN_JB) {
            // Code 300 returns the chosen main temple's jbId and jbName. This branch is checked
            // before the generic RESULT_OK branch below.
            if (resultCode == getActivity().RESULT_OK) {
                Bundle extras = data.getExtras();
                mainJbId = extras.getInt("jbId");
                ((TextView) getView().findViewById(R.id.mainJbNameTextView)).setText("本堂名:" + extras.getString("jbName"));
            }
        } else if (requestCode == 10001) {
            try {
                if (resultCode == getActivity().RESULT_OK) {
                    // file comes back from saved state if the fragment was recreated during the
                    // capture. inSampleSize 4 decodes a quarter of each side, so a 4000x3000 shot
                    // becomes 1000x750 and needs a sixteenth of the memory.
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, opts);
                    fileInputStream.close();
                    final ImageView imageView = getView().findViewById(R.id.imageView);
                    imageView.setImageBitmap(bitmap);
                    // The field is set as well as the view, so rotate and save work on the new
                    // photo.
                    this.bitmap = bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 2) {
                    final Bundle extras = data.getExtras();
                    // A searched crest replaces any crest bitmap, so the save sends this id and no
                    // crest file part.
                    kamonId = extras.getString("kamonId");
                    bitmapKamon = null;

                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(dm);
                    float density = dm.density;
                    final ImageView imageView = getView().findViewById(R.id.kamonImageView);
                    RequestCreator creator = Picasso.get()
                            .load("https://crests.example/images/crest/" + kamonId + ".png");
                    // Same 60 dp sizing as the prefill, computed from the current display density.
                    creator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(imageView);
                    ((EditText) getView().findViewById(R.id.kamonNameEditText)).setText(extras.getString("kamonName"));
                } else if (requestCode == REQUEST_CAPTURE_IMAGE) { // 撮影対象が画像の場合
                    if (resultCode == getActivity().RESULT_OK) {
                        // The MediaStore entry made by getPhotoUri is decoded at full size,
                        // without the downsampling of the 10001 path. The save later scales it to
                        // 640 pixels wide.
                        getPath(getActivity(), mImageUri);
                        try {
                            InputStream in = getActivity().getApplicationContext().getContentResolver().openInputStream(mImageUri);
                            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                            in.close();
                            ImageView imageView = getView().findViewById(R.id.imageView);
                            imageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestCode == REQUEST_CAPTURE_IMAGE_KAMON) { // 撮影対象が画像の場合
                    if (resultCode == getActivity().RESULT_OK) {
                        // A crest photo replaces any crest chosen by search, as a gallery one does.
                        kamonId = "0";
                        try {
                            InputStream in = getActivity().getApplicationContext().getContentResolver().openInputStream(mImageKamonUri);
                            bitmapKamon = BitmapFactory.decodeStream(new BufferedInputStream(in));
                            in.close();
                            ImageView imageView = getView().findViewById(R.id.kamonImageView);
                            imageView.setImageBitmap(bitmapKamon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestCode == REQUEST_CODE) {
                    // Gallery result for the main photo. The image is scaled to 640 pixels wide,
                    // with the height from integer division, and then rotated by the ORIENTATION
                    // column. For example, 3024x4032 becomes 640x853, and with orientation 90 ends
                    // as 853x640.
                    Uri uri = data.getData();
                    InputStream in1 = getActivity().getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(in1);
                    in1.close();
                    /*↓これで回転してるのかも*/
                    ContentResolver cr = getActivity().getContentResolver();
                    // The angle comes from the media provider's ORIENTATION column, not from EXIF.
                    // The query needs the picked URI to answer it with at least one row; otherwise
                    // the outer catch ends the handling.
                    String[] ori = {MediaStore.Images.ImageColumns.ORIENTATION};
                    Cursor c = cr.query(data.getData(), ori, null, null, null);
                    c.moveToFirst();
                    ImageView imageView = getView().findViewById(R.id.imageView);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(c.getInt(0));
                    c.close();
                    bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640 * bitmap.getHeight() / bitmap.getWidth(), false);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    imageView.setImageBitmap(bitmap);
                    /*↑これで回転してるのかも*/
                } else if (requestCode == 10) {
                    // A gallery crest replaces a searched one, so kamonId goes back to "0".
                    // Scaling and rotation follow the same steps as the main gallery photo.
                    kamonId = "0";
                    Uri uri = data.getData();
                    InputStream in1 = getActivity().getContentResolver().openInputStream(uri);
                    bitmapKamon = BitmapFactory.decodeStream(in1);
                    in1.close();
                    /*↓これで回転してるのかも*/
                    ContentResolver cr = getActivity().getContentResolver();
                    String[] ori = {MediaStore.Images.ImageColumns.ORIENTATION};
                    Cursor c = cr.query(data.getData(), ori, null, null, null);
                    c.moveToFirst();
                    ImageView imageView = getView().findViewById(R.id.kamonImageView);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(c.getInt(0));
                    c.close();
                    bitmapKamon = Bitmap.createScaledBitmap(bitmapKamon, 640, 640 * bitmapKamon.getHeight() / bitmapKamon.getWidth(), false);
                    bitmapKamon = Bitmap.createBitmap(bitmapKamon, 0, 0, bitmapKamon.getWidth(), bitmapKamon.getHeight(), matrix, true);
                    imageView.setImageBitmap(bitmapKamon);
                    /*↑これで回転してるのかも*/
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // A denial, or an empty result array, ends here without any notice. The user has to
            // press the button again to retry.
            if (requestCode == REQUEST_CODE) {
                // Only the first permission's result is checked. Any grant for REQUEST_CODE
                // continues straight into a camera capture into a MediaStore URI with
                // REQUEST_CAPTURE_IMAGE, as the main photo buttons asked for it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mImageUri = getPhotoUri();
                    Intent intent = new Intent();
                    intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    // Started from the fragment itself, not the activity, so the result comes to
                    // this onActivityResult as REQUEST_CAPTURE_IMAGE.
                    startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                    return;
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The gallery and crest buttons ask with their own codes, and a grant goes on with
                // the button's own action.
                getView().findViewById(requestCode == 10 ? R.id.kamonImageSelectButton : requestCode == REQUEST_CAPTURE_IMAGE_KAMON ? R.id.kamonPhotoButton : R.id.image1Button).performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the DATA column of a media URI and returns the file path. It returns "" when the query
     * yields no cursor or no row, or when reading the column throws.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            ContentResolver cr = context.getContentResolver();
            String[] columns = new String[]{MediaStore.Images.ImageColumns.DATA};
            Cursor c = cr.query(uri, columns, null, null, null);
            c.moveToFirst();
            String path = c.getString(0);
            c.close();
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs the lookup on the calling thread, which is the main thread when a button triggers it,
     * and uses at most one result.
     */
    void reverseGeocode() {
        try {
            Geocoder geocoder = new Geocoder(getContext(), Locale.JAPANESE);
            for (Address addr : geocoder.getFromLocation(lastLatitude, lastLongitude, 1)) {
                Spinner spinner = ((Spinner) getView().findViewById(R.id.prefectureSpinner));
                // The admin area must equal a prefecture entry exactly to be selected. A non-null
                // area with no match leaves the spinner as it was, and a null area resets it to
                // the prompt.
                if (addr.getAdminArea() != null) {
                    for (int j = 0; j < prefectureStrings.length; j++) {
                        if (prefectureStrings[j].equals(addr.getAdminArea())) {
                            spinner.setSelection(j);
                            break;
                        }
                    }
                } else
                    spinner.setSelection(0);
                EditText editText = ((EditText) getView().findViewById(R.id.addressEditText));
                // Takes the second space-separated token of the first address line and then strips
                // a leading prefecture name. A line of the form "<prefix> <prefecture><rest>"
                // therefore leaves just <rest>. A line without a space makes index 1 throw; the
                // catch then leaves the address untouched, but the prefecture has already been
                // set.
                String address = "" + addr.getAddressLine(0).split(" ")[1];
                // Index 0, the prompt, never starts a real address, so only prefecture names are
                // stripped.
                for (int k = 0; k < prefectureStrings.length; k++)
                    if (address.startsWith(prefectureStrings[k]))
                        address = address.replaceFirst(prefectureStrings[k], "");
                editText.setText(address);
                editText = ((EditText) getView().findViewById(R.id.postCodeEditText));
                // Hyphens are removed so the postal code passes the digit-only save check:
                // "123-4567" becomes "1234567".
                if (addr.getPostalCode() != null)
                    editText.setText(addr.getPostalCode().replace("-", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first means only this fragment's menu items show.
        menu.clear();
        inflater.inflate(R.menu.menu_insert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Validation runs in order and stops at the first problem: name, prefecture, address, then
        // postal code. Each failure shows a notice and still returns true, so the click counts as
        // handled.
        if (item.getItemId() == R.id.menu_save) {
            try {
                EditText editText = getView().findViewById(R.id.jbNameEditText);
                if (editText.getText().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("お寺名を入力してください")
                            .setNeutralButton("OK", null).show();
                    return true;
                }
                int prefecture = ((Spinner) getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition();
                if (prefecture == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("都道府県を選択してください")
                            .setNeutralButton("OK", null).show();
                    return true;
                }
                editText = getView().findViewById(R.id.addressEditText);
                if (editText.getText().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("住所を入力してください")
                            .setNeutralButton("OK", null).show();
                    return true;
                }
                editText = getView().findViewById(R.id.postCodeEditText);
                // An empty postal code passes. A non-empty one must satisfy StringUtil.isNumber
                // and be at most 7 characters long: "12345678" fails on length alone.
                if (editText.getText().length() != 0 && (!StringUtil.isNumber(editText.getText().toString()) || editText.getText().length() >= 8)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("郵便番号は7桁の数字で入力してください")
                            .setNeutralButton("OK", null).show();
                    return true;
                }
                // Edits skip the similar-entry check and go straight to the save confirmation.
                if (jbId != 0)
                    new AlertDialog.Builder(getActivity())
                            .setTitle("保存")
                            .setMessage("お寺情報を保存します")
                            .setPositiveButton("はい", new UpdateListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                else {
                    // The values are read on the main thread before the task starts, and the
                    // prefecture is sent as two digits.
                    final String jbName = ((EditText) getView().findViewById(R.id.jbNameEditText)).getText().toString();
                    final String prefecture2 = String.format("%02d", ((Spinner) getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
                    final String address = ((EditText) getView().findViewById(R.id.addressEditText)).getText().toString();
                    new AsyncTask<Void, Void, Void>() {

                        // Stays null when the request throws before parseJSON returns. The adapter
                        // reads it on the main thread only after the task has finished.
                        List similarList;

                        String result = "";

                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("類似のお寺をチェックしています・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // A GET request with the name, prefecture, address and a fixed jbKind
                            // of "2" as URL-encoded query parameters. The save form sends the same
                            // jbKind.
                            String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/searchSimilarJSON.htm?";
                            try {
                                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                                pairs.add(new BasicNameValuePair("jbName", jbName));
                                pairs.add(new BasicNameValuePair("prefecture", prefecture2));
                                pairs.add(new BasicNameValuePair("address", address));
                                pairs.add(new BasicNameValuePair("jbKind", "2"));
                                String param = URLEncodedUtils.format(pairs, "UTF-8");
                                URL url = new URL(urlString + param);
                                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                // The same ClientName header goes on the similarity check and on
                                // the save.
                                con.setRequestProperty("ClientName", "myojiAndroid");
                                InputStream in = con.getInputStream();
                                InputStreamReader reader = new InputStreamReader(in);
                                StringBuilder sb = new StringBuilder();
                                char[] buf = new char[1024];
                                int count;
                                // Reads the whole body in 1024-character chunks until read returns
                                // -1.
                                while ((count = reader.read(buf)) >= 0) {
                                    sb.append(buf, 0, count);
                                }
                                reader.close();
                                con.disconnect();
                                result = sb.toString();
                                // A network or parse failure leaves similarList null. onPostExecute then
                                // treats it like "no similar entries" and offers to save directly.
                                similarList = parseJSON(result);
                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // No matches, or a failed check, goes straight to the save
                                // confirmation.
                                if (similarList == null || similarList.isEmpty())
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("保存")
                                            .setMessage("お寺情報を保存します")
                                            .setPositiveButton("はい", new UpdateListener())
                                            .setNegativeButton("キャンセル", null).show();
                                else {
                                    // Otherwise a dialog lists the matches. Tapping one opens its
                                    // detail page instead of saving, OK continues to the save
                                    // confirmation, and Cancel returns to the form.
                                    final Dialog searchSimilarDialog = new Dialog(getActivity());
                                    searchSimilarDialog.setContentView(R.layout.search_similar_dialog);
                                    searchSimilarDialog.setTitle("似たお寺が見つかりました");

                                    final ListView listView = (ListView) searchSimilarDialog.findViewById(R.id.listView);

                                    final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // リスト項目とListViewを対応付けるBaseAdapterを用意する
                                    BaseAdapter adapter = new BaseAdapter() {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            // Each row is inflated fresh, without reusing
                                            // convertView. The address line is the prefecture name
                                            // for the entry's code plus its address; for example,
                                            // code "01" gives index 1, the first prefecture.
                                            View view = layoutInflater.inflate(R.layout.search_result_list, null);
                                            Map<String, Object> map = (Map<String, Object>) similarList.get(position);

                                            TextView nameTextView = view.findViewById(R.id.nameTextView);
                                            TextView addressTextView = view.findViewById(R.id.addressTextView);
                                            ImageView imageView = view.findViewById(R.id.imageView);
                                            nameTextView.setText(map.get("jbName").toString());
                                            addressTextView.setText(prefectureStrings[Integer.parseInt(map.get("prefecture").toString())] + map.get("address").toString());
                                            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                            DisplayMetrics dm = new DisplayMetrics();
                                            windowManager.getDefaultDisplay().getMetrics(dm);
                                            float density = dm.density;
                                            try {
                                                // A match's thumbnail loads from the server's upload
                                                // folder by its jbPicture name at 60 dp. Without a
                                                // name it shows the placeholder.
                                                if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                                    RequestCreator creator = Picasso.get()
                                                            .load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                                    creator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(imageView);
                                                } else
                                                    imageView.setImageResource(R.drawable.no_photo);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return view;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return similarList.get(position);
                                        }

                                        @Override
                                        public int getCount() {
                                            // The count follows the list parsed once; nothing
                                            // changes the list while the dialog is open.
                                            return similarList.size();
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return position;
                                        }
                                    };
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                            Map<String, Object> map = (Map<String, Object>) similarList.get(position);
                                            // Opening a match replaces this form in the container
                                            // and adds the step to the back stack, so Back comes
                                            // back here. Nothing is saved.
                                            int jbId = Integer.parseInt(map.get("jbId").toString());
                                            FragmentManager manager = getFragmentManager();
                                            FragmentTransaction transaction = manager.beginTransaction();
                                            Bundle args = new Bundle();
                                            args.putInt("jbId", jbId);
                                            DetailFragment fragment = new DetailFragment();
                                            fragment.setArguments(args);
                                            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();

                                            searchSimilarDialog.dismiss();
                                        }
                                    });

                                    searchSimilarDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            searchSimilarDialog.dismiss();
                                        }
                                    });
                                    searchSimilarDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // OK dismisses the list and asks for the same save
                                            // confirmation as the no-match path.
                                            searchSimilarDialog.dismiss();
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("保存")
                                                    .setMessage("お寺情報を保存します")
                                                    .setPositiveButton("はい", new UpdateListener())
                                                    .setNegativeButton("キャンセル", null).show();
                                        }
                                    });
                                    searchSimilarDialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation handler for both new and edited entries. Only the positive button starts the
     * upload.
     */
    public class UpdateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The field initializers look up the views when the task object is created on the
                // main thread, and onPreExecute copies their text there as well. doInBackground
                // therefore reads only plain strings and the shared fields.
                new AsyncTask<Void, Void, Void>() {

                    String result = "";
                    EditText jbNameEditText = (EditText) getView().findViewById(R.id.jbNameEditText);
                    EditText jbNameKanaEditText = (EditText) getView().findViewById(R.id.jbNameKanaEditText);
                    Spinner prefectureSpinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                    EditText postCodeEditText = (EditText) getView().findViewById(R.id.postCodeEditText);
                    EditText addressEditText = (EditText) getView().findViewById(R.id.addressEditText);
                    EditText telEditText = (EditText) getView().findViewById(R.id.telEditText);
                    EditText faxEditText = (EditText) getView().findViewById(R.id.faxEditText);
                    EditText urlEditText = (EditText) getView().findViewById(R.id.urlEditText);
                    EditText godsEditText = (EditText) getView().findViewById(R.id.godsEditText);
                    EditText establishEditText = (EditText) getView().findViewById(R.id.establishEditText);
                    EditText denominationEditText = (EditText) getView().findViewById(R.id.denominationEditText);
                    EditText festDateEditText = (EditText) getView().findViewById(R.id.festDateEditText);
                    EditText yuraiEditText = (EditText) getView().findViewById(R.id.yuraiEditText);
                    EditText commentEditText = (EditText) getView().findViewById(R.id.commentEditText);
                    EditText kamonNameEditText = (EditText) getView().findViewById(R.id.kamonNameEditText);
                    EditText autographTimeEditText = (EditText) getView().findViewById(R.id.autographTimeEditText);

                    String jbName;
                    String jbNameKana;
                    String prefecture;
                    String postCode;
                    String address;
                    String tel;
                    String fax;
                    String url;
                    String gods;
                    String establish;
                    String denomination;
                    String festDate;
                    String yurai;
                    String comment;
                    String kamonName;
                    String autographTime;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        jbName = jbNameEditText.getText().toString();
                        jbNameKana = jbNameKanaEditText.getText().toString();
                        // Formatted to two digits, as in the similarity check, so position 5 goes
                        // out as "05".
                        prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                        postCode = postCodeEditText.getText().toString();
                        address = addressEditText.getText().toString();
                        tel = telEditText.getText().toString();
                        fax = faxEditText.getText().toString();
                        url = urlEditText.getText().toString();
                        gods = godsEditText.getText().toString();
                        establish = establishEditText.getText().toString();
                        denomination = denominationEditText.getText().toString();
                        festDate = festDateEditText.getText().toString();
                        yurai = yuraiEditText.getText().toString();
                        comment = commentEditText.getText().toString();
                        kamonName = kamonNameEditText.getText().toString();
                        autographTime = autographTimeEditText.getText().toString();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // The URL is the scheme string, then the server string, then a fixed
                            // path.
                            String requestUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertJinjaBukkaku.htm";

                            // A multipart form, so the text fields and the optional image files go
                            // out in one POST.
                            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                            // jbId is sent only for edits; new entries send none. jbKind is always
                            // "2".
                            if (jbId != 0) requestBodyBuilder.addFormDataPart("jbId", Integer.toString(jbId));
                            requestBodyBuilder.addFormDataPart("jbKind", "2");
                            requestBodyBuilder.addFormDataPart("jbName", jbName);
                            requestBodyBuilder.addFormDataPart("jbNameKana", jbNameKana);
                            requestBodyBuilder.addFormDataPart("prefecture", prefecture);
                            requestBodyBuilder.addFormDataPart("postCode", postCode);
                            requestBodyBuilder.addFormDataPart("address", address);
                            requestBodyBuilder.addFormDataPart("tel", tel);
                            requestBodyBuilder.addFormDataPart("fax", fax);
                            requestBodyBuilder.addFormDataPart("url", url);
                            requestBodyBuilder.addFormDataPart("gods", gods);
                            requestBodyBuilder.addFormDataPart("establish", establish);
                            requestBodyBuilder.addFormDataPart("denomination", denomination);
                            requestBodyBuilder.addFormDataPart("festDate", festDate);
                            requestBodyBuilder.addFormDataPart("yurai", yurai);
                            requestBodyBuilder.addFormDataPart("comment", comment);
                            // When editing (jbId != 0), the coordinates come from jbMap, not from
                            // lastLatitude/lastLongitude, when it holds both keys.
                            if (jbId != 0 && jbMap.get("latitude") != null && jbMap.get("longitude") != null) {
                                requestBodyBuilder.addFormDataPart("latitude", jbMap.get("latitude").toString());
                                requestBodyBuilder.addFormDataPart("longitude", jbMap.get("longitude").toString());
                            } else if (lastLatitude != 0 && lastLongitude != 0) {
                                requestBodyBuilder.addFormDataPart("latitude", Double.toString(lastLatitude));
                                requestBodyBuilder.addFormDataPart("longitude", Double.toString(lastLongitude));
                            }
                            // jbRank is always empty. The old-area and access values pass through
                            // unchanged from jbMap, or go out as empty strings when there is no
                            // map or no such key.
                            requestBodyBuilder.addFormDataPart("jbRank", "");
                            requestBodyBuilder.addFormDataPart("oldCountryName", jbMap != null && jbMap.get("oldCountryName") != null ? jbMap.get("oldCountryName").toString() : "");
                            requestBodyBuilder.addFormDataPart("oldAreaName", jbMap != null && jbMap.get("oldAreaName") != null ? jbMap.get("oldAreaName").toString() : "");
                            requestBodyBuilder.addFormDataPart("access", jbMap != null && jbMap.get("access") != null ? jbMap.get("access").toString() : "");

                            requestBodyBuilder.addFormDataPart("autographTime", autographTime);
                            // kamonId is always sent, and is "0" when no searched crest is set.
                            // The stored kamonImage name is re-sent only when no new crest bitmap
                            // replaces it and the delete button has not removed it from jbMap.
                            requestBodyBuilder.addFormDataPart("kamonId", kamonId);
                            requestBodyBuilder.addFormDataPart("kamonName", kamonName);
                            if (jbMap != null && bitmapKamon == null && jbMap.get("kamonImage") != null && jbMap.get("kamonImage").toString().length() != 0)
                                requestBodyBuilder.addFormDataPart("kamonImage", jbMap.get("kamonImage").toString());

                            File tempFile = null, tempKamonFile = null;
                            // The main photo is scaled to 640 pixels wide, with the height from
                            // integer division, and compressed as JPEG at quality 60. A 1000x750
                            // photo is sent as 640x480.
                            if (JbEditFragment.this.bitmap != null) {
                                Bitmap tempbitmap = Bitmap.createScaledBitmap(JbEditFragment.this.bitmap, 640, 640 * JbEditFragment.this.bitmap.getHeight() / JbEditFragment.this.bitmap.getWidth(), false);
                                // The compressed JPEG is written to a temp*.jpg file in the app
                                // files dir. OkHttp streams the request part from that file, which
                                // is deleted after the call.
                                File file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
                                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                                tempbitmap.compress(Bitmap.CompressFormat.JPEG, 60, bas);
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(bas.toByteArray(), 0, bas.toByteArray().length);
                                fos.close();
                                tempFile = file;
                                RequestBody requestBody =
                                        RequestBody.create(MediaType.parse("image/jpg"), file);
                                requestBodyBuilder.addFormDataPart("inputFile1", file.getName(), requestBody);
                            }
                            if (JbEditFragment.this.bitmapKamon != null) {
                                // The crest goes through the same steps at 200 pixels wide, so a
                                // 640x853 crest becomes 200x266.
                                Bitmap tempbitmap = Bitmap.createScaledBitmap(JbEditFragment.this.bitmapKamon, 200, 200 * JbEditFragment.this.bitmapKamon.getHeight() / JbEditFragment.this.bitmapKamon.getWidth(), false);
                                File file = File.createTempFile("tempKamon", ".jpg", getActivity().getFilesDir());
                                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                                tempbitmap.compress(Bitmap.CompressFormat.JPEG, 60, bas);
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(bas.toByteArray(), 0, bas.toByteArray().length);
                                fos.close();
                                tempKamonFile = file;
                                RequestBody requestBody =
                                        RequestBody.create(MediaType.parse("image/jpg"), file);
                                requestBodyBuilder.addFormDataPart("inputFileKamon", file.getName(), requestBody);
                            }
                            // Sent even when no main temple is linked, as 0.
                            requestBodyBuilder.addFormDataPart("mainJbId", Integer.toString(mainJbId));

                            // The email and hashed password come from the app's private
                            // preferences; missing values go out as empty strings.
                            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                            requestBodyBuilder.addFormDataPart("email", pref.getString(getText(R.string.email).toString(), ""));
                            requestBodyBuilder.addFormDataPart("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), ""));
                            // A fixed app label is sent with every save.
                            requestBodyBuilder.addFormDataPart("appName", "お寺がいいねAndroid");

                            RequestBody requestBody = requestBodyBuilder.build();

                            // A new client for each save. execute blocks this worker thread until
                            // the server replies or the call fails.
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .header("ClientName", "myojiAndroid")
                                    .url(requestUrl)
                                    .post(requestBody)
                                    .build();
                            // リクエストを実行して、文字列で取得
                            Response response = client.newCall(request).execute();
                            // The temp files have been sent once the call returns.
                            if (tempFile != null) tempFile.delete();
                            if (tempKamonFile != null) tempKamonFile.delete();
                            // A non-2xx status closes the response and throws. The catch leaves
                            // result empty, so onPostExecute shows the failure notice and the form
                            // stays open.
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IOException("Unexpected code " + response);
                            }
                            // The body is read as one string, and its exact text selects the
                            // outcome below.
                            result = response.body().string();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Replies are matched as exact strings, so a reply with other text or
                            // extra fields counts as success. The three known refusals (too many
                            // photos, a shrine name, a wrong address) still close the form through
                            // SavedListener. Only an empty reply or the plain fail result keeps
                            // the form open.
                            if (result != null && result.length() != 0 && result.equals("{\"result\":\"photoCountOver\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("写真が規定の枚数を超過しているため、保存できませんでした。写真を削除してから再度保存してください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            } else if (result != null && result.length() != 0 && result.equals("{\"result\":\"failJbName\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした。神社は登録できませんのでご確認ください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            } else if (result != null && result.length() != 0 && result.equals("{\"result\":\"addressIncorrect\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした。住所が正しいかご確認ください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            } else if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存しました。情報ありがとうございます。情報公開まで時間がかかる場合がございます。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            } else {
                                // This branch has no listener, so the form stays open with its
                                // values for another try.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした")
                                        .setNeutralButton("OK", null)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Pops one back-stack entry when the neutral OK button is pressed, which leaves the form.
     */
    public class SavedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack();
                    break;
            }
        }
    }

    /**
     * Builds one map per entry of the reply's "list" array, with nine keys each. A missing key or
     * a bad value throws JSONException, which stops the loop and returns the entries parsed so
     * far. A reply that isn't JSON or has no "list" returns an empty list, never null.
     */
    public List<Map<String, Object>> parseJSON(String result) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject rootObject = new JSONObject(result);
            JSONArray jsonArray = rootObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                map.put("jbKind", jsonArray.getJSONObject(i).getString("jbKind"));
                map.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                map.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                map.put("jbNameKana", jsonArray.getJSONObject(i).getString("jbNameKana"));
                map.put("address", jsonArray.getJSONObject(i).getString("address"));
                map.put("longitude", jsonArray.getJSONObject(i).getDouble("longitude"));
                map.put("latitude", jsonArray.getJSONObject(i).getDouble("latitude"));
                map.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));
                list.add(map);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Overwrites the static flag on every hint change. With several instances, the last call
        // wins.
        isVisible = isVisibleToUser;
    }

    /**
     * Returns true when it shows the discard dialog, so the caller should skip its own Back
     * handling. Returns false when there is nothing to confirm.
     */
    public boolean onBackPressed() {
        EditText jbNameEditText = (EditText) getView().findViewById(R.id.jbNameEditText);
        EditText jbNameKanaEditText = (EditText) getView().findViewById(R.id.jbNameKanaEditText);
        EditText postCodeEditText = (EditText) getView().findViewById(R.id.postCodeEditText);
        EditText addressEditText = (EditText) getView().findViewById(R.id.addressEditText);
        EditText telEditText = (EditText) getView().findViewById(R.id.telEditText);
        EditText faxEditText = (EditText) getView().findViewById(R.id.faxEditText);
        EditText urlEditText = (EditText) getView().findViewById(R.id.urlEditText);
        EditText godsEditText = (EditText) getView().findViewById(R.id.godsEditText);
        EditText establishEditText = (EditText) getView().findViewById(R.id.establishEditText);
        EditText denominationEditText = (EditText) getView().findViewById(R.id.denominationEditText);
        EditText festDateEditText = (EditText) getView().findViewById(R.id.festDateEditText);
        EditText yuraiEditText = (EditText) getView().findViewById(R.id.yuraiEditText);
        EditText commentEditText = (EditText) getView().findViewById(R.id.commentEditText);

        // Edits always ask. A new entry asks only when one of these thirteen text fields has text
        // or a main photo is set. The prefecture, the crest, the crest name and the autographTime
        // field do not count.
        if (jbId != 0 ||
                jbNameEditText.getText().length() != 0 || jbNameKanaEditText.getText().length() != 0 ||
                postCodeEditText.getText().length() != 0 || addressEditText.getText().length() != 0 ||
                telEditText.getText().length() != 0 || faxEditText.getText().length() != 0 ||
                urlEditText.getText().length() != 0 || godsEditText.getText().length() != 0 ||
                establishEditText.getText().length() != 0 || denominationEditText.getText().length() != 0 ||
                festDateEditText.getText().length() != 0 ||
                yuraiEditText.getText().length() != 0 || commentEditText.getText().length() != 0 ||
                bitmap != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("お寺情報登録")
                    .setMessage("保存せず前の画面に戻ります。よろしいですか？")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentManager manager = getFragmentManager();
                            // OK pops the form without saving. Cancel's listener does nothing,
                            // which leaves the form open.
                            manager.popBackStack();
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Returns the "jinja" folder at the external storage root, creating it if needed. Returns ""
     * when the root or the folder cannot be written.
     */
    private String getDirPath() {
        File pictureDir = Environment.getExternalStorageDirectory();
        File dir = null;
        if (pictureDir.canWrite()) {
            dir = new File(pictureDir.getPath() + "/jinja");
        }
        if (dir != null) {
            if (!dir.exists()) dir.mkdirs();
            if ((dir.canWrite())) return dir.getPath();
        }
        return "";
    }

    /**
     * Inserts a new row into the external images collection, named after the current time, and
     * returns its content URI for the camera to write into. insert can return null when the
     * provider refuses the row.
     */
    private Uri getPhotoUri() {
        /* ファイル名を現在の日時とする */
        final long currentTime = System.currentTimeMillis();
        java.util.Date date = new java.util.Date(currentTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = df.format(date);

        String photoPath = getDirPath() + "/" + fileName + ".jpg";
        java.io.File photo = new java.io.File(photoPath);
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The path column is set only below Android Q, pointing into getDirPath's folder; from Q
        // the provider picks the location itself. When getDirPath returns "", the path is just "/"
        // plus the file name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.DATA, photoPath);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTime);
        // The path normally names a file that does not exist yet, so SIZE is usually left out.
        if (photo.exists()) values.put(MediaStore.Images.Media.SIZE, photo.length());
        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called after each getMapAsync. It clears earlier markers and then draws at most one pin.
        mGoogleMap = googleMap;
        // Initializes the maps library before factories such as BitmapDescriptorFactory are used.
        MapsInitializer.initialize(getActivity());
        mGoogleMap.clear();
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double latitude = 0;
        double longitude = 0;

        // A jbMap holding both coordinates wins. Otherwise, as for new entries, the last pin is
        // used.
        if (jbMap != null && jbMap.get("latitude") != null && jbMap.get("latitude").toString().length() != 0
                && jbMap.get("longitude") != null && jbMap.get("longitude").toString().length() != 0) {
            // toString works both for stored strings and for the Double values that geocoding and
            // the map picker write back into jbMap.
            latitude = Double.parseDouble(jbMap.get("latitude").toString());
            longitude = Double.parseDouble(jbMap.get("longitude").toString());
        } else {
            latitude = lastLatitude;
            longitude = lastLongitude;
        }
        // A pin needs both coordinates non-zero and shows at zoom 15 centered on it. Otherwise the
        // camera moves to a fixed center at zoom 3.
        if (latitude != 0 && longitude != 0) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(latitude, longitude));
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera));
            mGoogleMap.addMarker(markerOption);
            builder.include(markerOption.getPosition());
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
        } else {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 3f));
        }
    }

    /**
     * Shows a dialog offering that package's store page. Yes opens the market details URI, and No
     * just closes the dialog.
     */
    private void confirmMarketJinja() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.jinja_not_installed)
                .setMessage(R.string.jinja_confirm_goto_market)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=net.valmetro.jinja");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
