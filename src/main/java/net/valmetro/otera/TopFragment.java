/*
 * Runs the app's top screen: it builds the search form and the shortcut grid, restores the last
 * search conditions from shared preferences, and swaps other screens into the R.id.fragment
 * container with back-stack entries. In onStart it connects a GoogleApiClient and starts
 * background fetches over HttpURLConnection whose HTML is split into div ids with Jsoup: notice
 * text and badge codes, a popup shown once per id, and, for non-premium users, two banners each
 * picked at random from up to three candidates. onResume walks the fine-location permission flow
 * and, after a settings check, registers this fragment as the location listener, so
 * onLocationChanged keeps lastLatitude and lastLongitude current for the search handlers. onPause
 * removes that listener and disconnects. Both onResume and onPause rebuild the activity's AdView
 * for non-premium users, and onPause also decides whether the next ad request asks for a
 * collapsible banner.
 */
package net.valmetro.otera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * TOP画面
 *
 */
public class TopFragment extends TemplateFragment  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Fused location client, created in onCreate only when Google Play services report success and
     * the updates flag is still false; onConnected uses it to read the last known location once,
     * while continuous updates go through mGoogleApiClient instead.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code passed to requestPermissions for ACCESS_FINE_LOCATION, and the only code
     * onRequestPermissionsResult acts on. It has the same value 1 as REQUEST_CHECK_SETTINGS, but
     * the two come back through different callbacks, permission results and activity results, so
     * they are never compared against each other.
     */
    private static final int MY_LOCATION_REQUEST_CODE = 1;

    /**
     * Request code for the location-settings prompt started by startLocationUpdates and onResult
     * when the settings need a change; onActivityResult switches on it and, on RESULT_OK, requests
     * location updates without running the settings check again.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Filled only by buildLocationSettingsRequest from mLocationRequest; startLocationUpdates
     * builds its own local settings request rather than reading this field.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Last known location fetched once in onConnected; while it is still null, each new connection
     * asks again, and once set, updateLocationUI copies it into lastLatitude and lastLongitude so
     * searches can run before the first live update arrives.
     */
    private Location mCurrentLocation;

    /**
     * Notice text and link for the first marquee line, filled in onStart's background task from
     * the div ids "message" and "url". messageTextViewListener reads url at tap time, and
     * AsyncTask runs onPostExecute, which attaches that listener, only after doInBackground has
     * set both fields.
     */
    String message = "";
    String url = "";

    /**
     * Same pair for the second marquee line, read from the div ids "message2" and "url2" and used
     * by message2TextViewListener in the same way.
     */
    String message2 = "";
    String url2 = "";

    /**
     * Badge codes for the fifteen shortcut buttons, one per div id "sign01" to "sign15". onStart's
     * onPostExecute maps "1", "2" and "3" to the new, update and recommend drawables on
     * signImageView01 to signImageView15; any other code leaves that ImageView untouched.
     */
    String sign01 = "";
    String sign02 = "";
    String sign03 = "";
    String sign04 = "";
    String sign05 = "";
    String sign06 = "";
    String sign07 = "";
    String sign08 = "";
    String sign09 = "";
    String sign10 = "";
    String sign11 = "";
    String sign12 = "";
    String sign13 = "";
    String sign14 = "";
    String sign15 = "";

    /**
     * Tutorial dialog shown on first launch. It is kept as a field so that a later onStart, while
     * the dialog is still showing, does not stack a second copy, and so that the WebViewClient can
     * dismiss it when the tutorial page navigates to close.html.
     */
    Dialog tutorialDialog;
    /**
     * Set true in onCreate when the fused client is created, and reset to false when the user
     * refuses the location permission, either with the rationale dialog's negative button or in
     * the final permission result; onCreate skips creating the client again while it is true.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Update request built by createLocationRequest with high accuracy, a 10 000 ms desired
     * interval and a 1 000 ms fastest interval; startLocationUpdates and onActivityResult both
     * pass this same object to requestLocationUpdates.
     */
    private LocationRequest mLocationRequest;

    /**
     * Entries of the search-kind spinner. The selected position is saved under "kind", picks the
     * keyword hint, and becomes the "kind" argument for SearchResultFragment: positions 0 to 3 are
     * sent as their own digit, position 4 takes the geocoding path with "6", and position 5 is
     * sent as "8".
     */
    private String[] _kindArray = {
            "お寺名で検索",
            "御本尊で検索",
            "住所検索",
            "宗派検索",
            "駅名検索",
            "全文検索"
    };

    /**
     * Entries of the prefecture spinner, with a placeholder at index 0 so the 47 prefectures sit
     * at positions 1 to 47 and the overseas entry at 48. The search sends the position padded to
     * two digits: 北海道 becomes "01", 東京都 at position 13 becomes "13", and the placeholder becomes
     * "00".
     */
    private String[] _prefectureArray = {
            "都道府県を選択",
            "北海道",
            "青森県",
            "岩手県",
            "宮城県",
            "秋田県",
            "山形県",
            "福島県",
            "茨城県",
            "栃木県",
            "群馬県",
            "埼玉県",
            "千葉県",
            "東京都",
            "神奈川県",
            "新潟県",
            "富山県",
            "石川県",
            "福井県",
            "山梨県",
            "長野県",
            "岐阜県",
            "静岡県",
            "愛知県",
            "三重県",
            "滋賀県",
            "京都府",
            "大阪府",
            "兵庫県",
            "奈良県",
            "和歌山県",
            "鳥取県",
            "島根県",
            "岡山県",
            "広島県",
            "山口県",
            "徳島県",
            "香川県",
            "愛媛県",
            "高知県",
            "福岡県",
            "佐賀県",
            "長崎県",
            "熊本県",
            "大分県",
            "宮崎県",
            "鹿児島県",
            "沖縄県",
            "海外"
    };

    /**
     * Progress dialog shown while the station-name lookup runs; it is created in onPreExecute and
     * dismissed in onPostExecute only if it is still showing, because the user may already have
     * closed it with the back key.
     */
    private ProgressDialog progressDialog;

    /**
     * Popup fields set by getPopup's onPostExecute from the div ids popupId, popupImageUrl and
     * popupLinkUrl; popupLinkUrl is read again later, when the popup image is tapped.
     */
    String popupId = "";
    String popupImageUrl = "";
    String popupLinkUrl = "";

    /**
     * Random indices of the candidate chosen for the first and second banner buttons in
     * getButtonLink; both are recomputed on every run of getButtonLink.
     */
    int rand;
    int rand2;

    /**
     * Latest coordinates, written by onLocationChanged and updateLocationUI and read at tap time
     * by both search listeners. They keep the default 0 until a fix arrives, and
     * searchNearListener refuses to search while either one is 0.
     */
    double lastLatitude;	// 緯度
    double lastLongitude;	// 経度

    /**
     * Location client built in onCreate by buildGoogleApiClient, connected in onStart and
     * disconnected in onPause; the settings check, requestLocationUpdates and
     * removeLocationUpdates all go through it, so they only work between onStart and onPause.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Near-me search. It cannot run without a fix, so it stops with a notice while either
     * coordinate is still 0; otherwise it hands the coordinates and the three filter checkboxes to
     * SearchResultFragment with kind "7" and no keyword.
     */
    View.OnClickListener searchNearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The checkboxes are looked up through getView() at tap time, so the values sent are
            // whatever the user has ticked at that moment, not what was restored in onCreateView.
            CheckBox recordCheckBox = (CheckBox) getView().findViewById(R
                    .id.recordCheckBox);
            CheckBox autographExistCheckBox = (CheckBox)getView().findViewById(R
                    .id.autographExistCheckBox);
            CheckBox mainJbCheckBox = (CheckBox)getView().findViewById(R.id
                    .mainJbCheckBox);

            // Each coordinate is tested on its own, so a fix in which either value is exactly 0 is
            // refused as well; until onLocationChanged or updateLocationUI has run, both are still
            // at their default 0 and the notice tells the user to wait or enable location.
            if (lastLatitude == 0 || lastLongitude == 0) {
                // 現在地を取得できていない場合は検索しない

                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("現在地が取得できませんでした。取得に時間がかかる場合がありますので、しばらくお待ち下さい。お待ちいただいても変わらない場合、アプリを再起動してください。\n位置情報サービスは有効に設定してください。")
                        .setPositiveButton("OK", null)
                        .show();

                // Returning here leaves the keyboard open and the screen unchanged, so the user
                // can simply tap again once a fix has arrived.
                return;
            }

            // ソフトキーボードを閉じる
            InputMethodManager im = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed with the tapped button's window token before the screen is
            // replaced, so it does not stay open over the result screen.
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Each search replaces whatever is in R.id.fragment and adds the change to the back
            // stack, so the back key returns to this screen, whose view is rebuilt by onCreateView
            // from the saved preferences.
            FragmentTransaction transaction = getFragmentManager
                    ().beginTransaction();
            Bundle bundle = new Bundle();

            bundle.putDouble("latitude", lastLatitude);
            bundle.putDouble("longitude", lastLongitude);
            // Unlike searchListener, this handler writes nothing to preferences and sends no
            // prefecture; the result screen receives only the position, kind "7" and the three
            // filters.
            bundle.putString("kind", "7");
            bundle.putBoolean("recordCheckBox", recordCheckBox.isChecked());
            bundle.putBoolean("autographExistCheckBox", autographExistCheckBox
                    .isChecked());
            bundle.putBoolean("mainJbCheckBox", mainJbCheckBox.isChecked());

            SearchResultFragment searchResultFragment = new
                    SearchResultFragment();
            searchResultFragment.setArguments(bundle);
            // The fragment's simple class name is used as its tag, the same tagging used by the
            // other navigations in this class.
            transaction.replace(R.id.fragment, searchResultFragment,
                    searchResultFragment.getClass().getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    /**
     * Main search. It trims the keyword, checks it, saves the whole form to preferences, and then
     * either geocodes the keyword as a station or place name (kind position 4) or opens
     * SearchResultFragment at once with a kind derived from the spinner position.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 検索ワードを取得
            final String keyword = StringUtil.trimUni(((EditText)
                    getView().findViewById(R.id.keywordEditText)).getText
                    ().toString());

            // The spinners and checkboxes are read fresh from getView() on each tap; getView() is
            // only non-null while this fragment's view exists, which is the case whenever the
            // button can be tapped.
            Spinner kindSpinner = (Spinner)getView().findViewById(R.id
                    .spinner);
            // Declared final because the station branch reads this spinner's visibility and
            // position later, inside the background task's onPostExecute.
            final Spinner prefectureSpinner = (Spinner)getView().findViewById
                    (R.id.prefectureSpinner);
            CheckBox recordCheckBox = (CheckBox) getView().findViewById(R
                    .id.recordCheckBox);
            CheckBox autographExistCheckBox = (CheckBox)getView().findViewById(R
                    .id.autographExistCheckBox);
            CheckBox mainJbCheckBox = (CheckBox)getView().findViewById(R.id
                    .mainJbCheckBox);

            // お寺名検索を選んだ場合は、キーワードが無いとエラーにする
            if (keyword.length() == 0 && kindSpinner.
                    getSelectedItemPosition() == 0) {
                // Only position 0 rejects an empty keyword. With an empty keyword and, for
                // example, 宗派検索 at position 3, the search still goes through and sends an empty
                // keyword with kind "3", so the other kinds can search by prefecture and filters
                // alone.
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("検索条件を入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // ソフトキーボードを閉じる
            InputMethodManager im = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closing the keyboard before saving and navigating keeps it from covering the
            // progress dialog or the next screen.
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // 検索条件を保存
            SharedPreferences settings = getActivity()
                    .getSharedPreferences(
                            getText(R.string.prefs_name).toString(),
                            Activity.MODE_PRIVATE);

            // Every form value is stored under a fixed key that onCreateView reads back, so
            // renaming a key here requires the same change there; commit writes synchronously, so
            // the values are on disk before the search starts.
            SharedPreferences.Editor editor = settings.edit();
            // 設定項目に入力値を保存
            editor.putString("keyword", keyword);
            // Spinner positions are stored, not labels, so reordering _kindArray or
            // _prefectureArray would make onCreateView restore a different entry for users who
            // already have saved values.
            editor.putInt("prefecture", prefectureSpinner
                    .getSelectedItemPosition());
            editor.putInt("kind", kindSpinner.getSelectedItemPosition());
            editor.putBoolean("recordCheckBox", recordCheckBox.isChecked());
            editor.putBoolean("autographExistCheckBox", autographExistCheckBox
                    .isChecked());
            editor.putBoolean("mainJbCheckBox", mainJbCheckBox.isChecked());
            // 入力値を保存
            editor.commit();

            // 駅名検索の場合は経度・緯度を取得する
            if (kindSpinner.getSelectedItemPosition() == 4) {

                // 経度・緯度取得の非同期処理を開始する
                new AsyncTask<Void, Void, Void>() {

                    // Coordinates are kept as strings in which "0" means not found; doInBackground
                    // overwrites both only when the geocoder returns an address, and onPostExecute
                    // parses them back with Double.parseDouble.
                    String lng = "0";
                    String lat = "0";

                    @Override
                    protected void onPreExecute() {
                        // プログレスダイアログを初期化
                        progressDialog = new ProgressDialog(getActivity());
                        // The dialog is set up on the UI thread before the lookup starts. Back can
                        // close it but an outside touch cannot, and closing it does not cancel the
                        // task, so onPostExecute still runs and may still navigate.
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(
                                ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        // 処理中ダイアログを表示
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // A Geocoder with the Japanese locale resolves the free-text keyword,
                            // such as a station or facility name, to coordinates; the call blocks
                            // on the network, which is why it runs in doInBackground.
                            Geocoder geocoder = new Geocoder(getContext(),
                                    Locale.JAPANESE);


                            // Asks for a single result, so only the best match is used. Any
                            // exception, such as no network, is swallowed and leaves both values
                            // at "0", which onPostExecute reports as not found.
                            List<Address> list_location = geocoder
                                    .getFromLocationName( keyword, 1);
                            // An empty result list means nothing matched and likewise leaves both
                            // strings at "0".
                            if (list_location.size() > 0) {

                                Address location = list_location.get(0);

                                lat = Double.toString(location.getLatitude());
                                lng = Double.toString(location.
                                        getLongitude());

                            }
                        } catch (Exception e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // This part runs on the UI thread and is wrapped in try because the
                        // fragment may have left its activity during the lookup, in which case
                        // building dialogs or transactions can fail; the exception is printed and
                        // ignored.
                        try {

                            // 経度・緯度取得スレッド完了後の処理

                            if (progressDialog != null && progressDialog
                                    .isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Both strings are still "0" only when no address was found, since a
                            // found address overwrites both; in that case the user gets a
                            // not-found notice and the screen stays as it is.
                            if (lng.equals("0") && lat.equals("0")) {
                                // 経度・緯度が取得できなかった場合（0として返ってくる場合）は検索失敗
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("この駅名では見つかりませんでした。")
                                        .setPositiveButton("OK", null)
                                        .show();

                            } else {
                                // 経度・緯度が取得できたら検索開始

                                FragmentTransaction transaction =
                                        getFragmentManager()
                                            .beginTransaction();

                                // The geocoded point becomes the search centre. The keyword itself
                                // is not passed on, only the coordinates, kind "6", the optional
                                // prefecture and the three filters.
                                Bundle bundle = new Bundle();
                                bundle.putDouble("latitude", Double
                                        .parseDouble(lat));
                                bundle.putDouble("longitude", Double
                                        .parseDouble(lng));
                                // The starting radius is 5, which the existing comment gives in
                                // kilometres; SearchResultFragment reads it from the "distance"
                                // argument.
                                bundle.putInt("distance", 5); // 初期距離：5km
                                bundle.putString("kind", "6");
                                // The prefecture goes into the arguments only while its spinner is
                                // visible; a visible spinner left on the placeholder is still
                                // sent, as "00".
                                if (prefectureSpinner.getVisibility() == View
                                        .VISIBLE) {
                                    bundle.putString("prefecture", String
                                            .format("%02d",
                                                    prefectureSpinner.getSelectedItemPosition()));
                                }
                                bundle.putBoolean("recordCheckBox",
                                        recordCheckBox.isChecked());
                                bundle.putBoolean("autographExistCheckBox",
                                        autographExistCheckBox.isChecked());
                                bundle.putBoolean("mainJbCheckBox",
                                        mainJbCheckBox.isChecked());

                                SearchResultFragment searchResultFragment =
                                        new SearchResultFragment();
                                searchResultFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment,
                                        searchResultFragment,
                                        searchResultFragment.getClass().
                                                getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 画面が閉じられていて遷移できなかった場合は何もしない
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else { // 駅名検索以外の場合は通常の検索処理
                // The other kinds open the result screen at once, passing the keyword together
                // with the current coordinates, which are still 0 if no fix has arrived yet.
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putString("keyword", keyword);
                bundle.putDouble("latitude",lastLatitude);
                bundle.putDouble("longitude",lastLongitude);
                // Position 5 (全文検索) is sent as "8"; positions 0 to 3 are sent as their own digit,
                // so 御本尊で検索 at position 1 becomes "1". Position 4 never reaches this branch.
                if (kindSpinner.getSelectedItemPosition() == 5) {
                    // 全文検索選択時は全文検索
                    bundle.putString("kind", "8");
                } else {
                    bundle.putString("kind", Integer.toString(kindSpinner
                            .getSelectedItemPosition()));
                }
                // Same visibility rule as the station branch: a hidden prefecture spinner sends no
                // prefecture at all, and a visible one sends its two-digit position.
                if (prefectureSpinner.getVisibility() == View.VISIBLE) {
                    bundle.putString("prefecture", String.format( "%02d",
                            prefectureSpinner
                                    .getSelectedItemPosition()));
                }
                bundle.putBoolean("recordCheckBox", recordCheckBox.isChecked());
                bundle.putBoolean("autographExistCheckBox", autographExistCheckBox
                        .isChecked());
                bundle.putBoolean("mainJbCheckBox", mainJbCheckBox.isChecked());

                SearchResultFragment searchResultFragment = new
                        SearchResultFragment();
                searchResultFragment.setArguments(bundle);
                transaction.replace(R.id.fragment, searchResultFragment,
                        searchResultFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    };

    /**
     * Opens the first notice's link in the browser after logging a SELECT_CONTENT analytics event
     * with item id "Message"; when url is null or empty, a tap does nothing.
     */
    View.OnClickListener messageTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The listener is attached only when the notice has text, but url comes from its own
            // div, so a notice without a link stays tappable yet does nothing.
            if (url != null && url.length() != 0) {
                // 分析用ログを出力
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity
                        ());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,
                        "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event
                        .SELECT_CONTENT, bundle);

                // NEW_TASK together with MULTIPLE_TASK starts the browser in a task of its own
                // instead of on top of this app's back stack.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Counterpart of messageTextViewListener for the second notice line; it reads url2 and logs
     * item id "Message2", and is otherwise the same.
     */
    View.OnClickListener message2TextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (url2 != null && url2.length() != 0) {
                // 分析用ログを出力
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity
                        ());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,
                        "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event
                        .SELECT_CONTENT, bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Cleared in onDetach so the fragment no longer holds a listener after it leaves its activity.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Prepares the location client objects before any view exists. Every failure, including a
     * non-Activity context in the Play services check, is caught and printed, so the screen still
     * opens without location.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // GoogleAPIクライアントを生成
            buildGoogleApiClient();


            // Google Play開発者サービスが利用可能かをチェック
            if (isPlayServicesAvailable(getActivity())) {
                // The flag stops a second client from being created while updates are already
                // marked as requested; it goes back to false only when the user refuses the
                // permission.
                if (!mRequestingLocationUpdates) {
                    mRequestingLocationUpdates = true;

                    // This client is used only for getLastLocation in onConnected; if Play
                    // services are missing it stays null and that call fails inside onConnected's
                    // try.
                    mFusedLocationClient = LocationServices
                            .getFusedLocationProviderClient(getActivity());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for any other status it shows the Play
     * services error dialog and returns false. The context is cast to Activity for that dialog, so
     * callers must pass an Activity, as onCreate does with getActivity().
     */
    public static boolean isPlayServicesAvailable(Context context) {
        final int status = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, whether missing, outdated, disabled or invalid services,
        // leads to the same dialog and false result; the number 2 is the request code handed to
        // getErrorDialog.
        if (status != ConnectionResult.SUCCESS) {
            // Google Play Services is missing or update is required
            //  return code can be
            // SUCCESS,
            // SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
            // SERVICE_DISABLED, SERVICE_INVALID.

            GoogleApiAvailability.getInstance().getErrorDialog((Activity)context,
                    status, 2).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the form and the shortcut grid, wires every control, and only then restores the saved
     * search conditions. Because the kind spinner's listener is attached before the saved kind is
     * applied, the restored kind also gets its matching keyword hint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ツールバーにメニューアイコンを出すために必要
        setHasOptionsMenu(true);

        // フラグメントのルートになるビューを生成
        final View v = inflater.inflate(R.layout.top, container, false);

        // 都道府県Spinnerにアイテム（都道府県）を設定
        final Spinner prefectureSpinner = (Spinner)v.findViewById(R.id
                .prefectureSpinner);
        // The adapter shows _prefectureArray in its own order, so a spinner position is the same
        // number that the search later sends as the two-digit prefecture code.
        ArrayAdapter<String> prefectureAdapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_spinner_item,
                        _prefectureArray);
        prefectureAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(prefectureAdapter);

        // 種別Spinnerにアイテム（種別）を設定
        Spinner spinner = (Spinner)v.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, _kindArray);
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Each kind gets its own hint so the keyword field shows what to type; the six branches
        // match the six entries of _kindArray, so every position has a hint.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                EditText hintEditText = (EditText) v.findViewById(R.id
                        .keywordEditText);
                // For example, choosing 駅名検索 at position 4 shows the station or facility hint,
                // which matches the branch in searchListener that geocodes the keyword as a place
                // name.
                if (position == 0) {
                    hintEditText.setHint("お寺名(漢字/よみがな)");
                }else if(position == 1){
                    hintEditText.setHint("本尊(例:阿弥陀如来)");
                }else if(position == 2){
                    hintEditText.setHint("市区町村を入力");
                }else if(position == 3){
                    hintEditText.setHint("宗派(例:真言宗)");
                }else if(position == 4){
                    hintEditText.setHint("駅名や施設名を入力");
                }else if(position == 5){
                    hintEditText.setHint("キーワードを入力");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 近くを探す
        ImageButton searchNearButton = (ImageButton) v.findViewById(R.id
                .searchNearButton);
        // Both search buttons use the listener fields declared above, so their behaviour is
        // defined there rather than in this method.
        searchNearButton.setOnClickListener(searchNearListener);

        // 検索ボタン
        ImageButton searchButton = (ImageButton)v.findViewById(R.id
                .searchButton);
        searchButton.setOnClickListener(searchListener);

        // エンターキーでソフトキーボードを閉じる
        EditText keywordEditText = (EditText) v.findViewById(R.id.keywordEditText);
        // Enter only closes the keyboard and is consumed by returning true; it does not start a
        // search, which happens only through the search button.
        keywordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so the matching ACTION_UP of the same Enter press
                // returns false and passes on unhandled.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // ソフトキーボードを閉じる
                        InputMethodManager im = (InputMethodManager)getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        return true;
                    }
                }
                return false;
            }
        });

        // These references are kept for the restore step at the end of this method; the listeners
        // look the same views up again through getView() at tap time.
        final CheckBox recordCheckBox = (CheckBox)v.findViewById(R.id.recordCheckBox);
        final CheckBox autographExistCheckBox = (CheckBox)v.findViewById(R.id.autographExistCheckBox);
        final CheckBox mainJbCheckBox = (CheckBox)v.findViewById(R.id.mainJbCheckBox);

        // タイムライン
        View timelineButton = v.findViewById(R.id.timelineButton);
        // Opens TimelineFragment on the back stack; the keyboard is closed with the root view's
        // window token, which belongs to the same window as the button.
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                TimelineFragment timelineFragment = new TimelineFragment();

                transaction.replace(R.id.fragment, timelineFragment,
                        timelineFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // ショートカットボタン01
        ImageButton imageButton01 = (ImageButton) v.findViewById(R.id
                .imageButton01);
        // Shortcut 01 opens CategoryFragment in R.id.fragment with a back-stack entry. Shortcuts
        // 03, 05, 07, 12, 13, 14 and 15 follow the same pattern for VisitHistoryFragment,
        // OmamoriTopFragment, UserRankingFragment, BasicKnowledgeFragment, AppsFragment,
        // JoinPremiumFragment and PreferenceFragment.
        imageButton01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントを置き換え
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                  CategoryFragment categoryFragment = new
                          CategoryFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, categoryFragment,
                        categoryFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // ショートカットボタン02
        ImageButton imageButton02 = (ImageButton) v.findViewById(R.id
                .imageButton02);
        // Shortcut 02 is the personal menu. Without both a stored email and a stored hashed
        // password it offers login or registration through NoLoginListener; with both it shows an
        // eight-item chooser in which some entries are gated on membership.
        imageButton02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Login state is judged only from these two preference values; their keys come
                // from string resources rather than literals, and onOptionsItemSelected reads the
                // same two keys.
                SharedPreferences settings = getActivity()
                        .getSharedPreferences(
                                getText(R.string.prefs_name).toString(),
                                Activity.MODE_PRIVATE);
                String email = settings.getString(
                        getText(R.string.email).toString(), "");
                String hashedPassword = settings.getString(
                        getText(R.string.hashedPassword).toString(), "");

                // Either value being empty counts as logged out, so a stored email with an empty
                // hash still gets the registration dialog.
                if (email.length() == 0 || hashedPassword.length() == 0) {
                    // 　アカウント未登録の場合

                    new AlertDialog.Builder(getActivity())
                            .setTitle("自分の部屋")
                            .setMessage("この機能のご利用には会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    // The array order fixes the which index in the click handler below: 0
                    // timeline, 1 own visit records, 2 own stamp book, 3 own statue posts, 4
                    // favourite temples, 5 saved search conditions, 6 stamp book management, 7
                    // recommendation ranking.
                    final CharSequence[] items = {"タイムライン表示", "自分の参拝記録",
                            "自分の御朱印帳", "自分の仏像投稿記録", "お気に入りお寺一覧", "お気に入り検索条件", "御朱印帳管理",
                            "おすすめ度ランキング"};

                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (getActivity());
                    builder.setTitle("自分の部屋")
                            .setItems(items, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface
                                                            dialogInterface, int which) {

                                    // A transaction is begun for every choice, but it is committed
                                    // only on branches that navigate; a gated choice that shows
                                    // the membership dialog leaves it uncommitted.
                                    FragmentTransaction transaction =
                                            getFragmentManager()
                                                    .beginTransaction();

                                    if (which == 0) {
                                        OwnFragment ownFragment = new OwnFragment();
                                        transaction.replace(R.id.fragment, ownFragment,
                                                ownFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    } else if (which == 1) {
                                        OwnVisitHistoryFragment ownVisitHistoryFragment =
                                                new OwnVisitHistoryFragment();
                                        transaction.replace(R.id.fragment, ownVisitHistoryFragment,
                                                ownVisitHistoryFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    } else if (which == 2) {
                                        OwnAutographFragment ownAutographFragment =
                                                new OwnAutographFragment();
                                        transaction.replace(R.id.fragment,
                                                ownAutographFragment,
                                                ownAutographFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    } else if (which == 3) {
                                        OwnStatueFragment ownStatueFragment =
                                                new OwnStatueFragment();
                                        transaction.replace(R.id.fragment, ownStatueFragment,
                                                ownStatueFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    } else if (which == 4) {
                                        // プレミアム以外は利用不可
                                        if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                                            // Items 4, 5 and 7 are gated on the activity's
                                            // isPremium flag: "0" shows a dialog whose only
                                            // action, the neutral button, reaches
                                            // JoinPremiumFragment through JoinPremiumListener, and
                                            // any other value opens the requested screen.
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("お気に入りお寺")
                                                    .setMessage
                                                            ("この機能は、プレミアム会員・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                                    .setNeutralButton("プレミアム・Pro会員登録",
                                                            new
                                                                    JoinPremiumListener())
                                                    .setNegativeButton("キャンセル", null)
                                                    .show();
                                        } else {
                                            FavoriteFragment favoriteFragment =
                                                    new FavoriteFragment();
                                            transaction.replace(R.id.fragment, favoriteFragment,
                                                    favoriteFragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    } else if (which == 5) {
                                        // プレミアム以外は利用不可
                                        if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("お気に入り検索条件")
                                                    .setMessage
                                                            ("この機能は、プレミアム会員・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                                    .setNeutralButton("プレミアム・Pro会員登録",
                                                            new
                                                                    JoinPremiumListener())
                                                    .setNegativeButton("キャンセル", null)
                                                    .show();
                                        } else {
                                            SavedSearchFragment savedSearchFragment =
                                                    new SavedSearchFragment();
                                            transaction.replace(R.id.fragment, savedSearchFragment,
                                                    savedSearchFragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    } else if (which == 6) {
                                        // 御朱印帳管理

                                        // 広告に付与されているプレミアム会員かどうか取得
                                        if (((OteraApplication) getActivity().getApplication())
                                                .isAdPremium.equals("0")) {
                                            // プレミアム以外
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("御朱印帳管理")
                                                    .setMessage("この機能は、Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                                    .setNeutralButton("Pro会員登録", new JoinPremiumListener())
                                                    .setNegativeButton("キャンセル", null)
                                                    .show();
                                        } else {
                                            // Reached when the application's isAdPremium flag is
                                            // not "0"; item 6 is gated on that application-wide
                                            // flag rather than on the activity's isPremium used
                                            // for items 4, 5 and 7, and its refusal dialog offers
                                            // Pro membership only.
                                            OwnAutographBookFragment ownAutographBookFragment =
                                                    new OwnAutographBookFragment();
                                            transaction.replace(R.id.fragment,
                                                    ownAutographBookFragment,
                                                    ownAutographBookFragment.getClass().
                                                            getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    } else {
                                        // プレミアム以外は利用不可
                                        if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                                            // The final else catches item 7, the recommendation
                                            // ranking, with the same isPremium gate as items 4 and
                                            // 5.
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("おすすめ度ランキング")
                                                    .setMessage
                                                            ("この機能は、プレミアム会員・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                                    .setNeutralButton("プレミアム・Pro会員登録",
                                                            new
                                                                    JoinPremiumListener())
                                                    .setNegativeButton("キャンセル", null)
                                                    .show();
                                        } else {
                                            EvalRankingFragment evalRankingFragment = new EvalRankingFragment();
                                            transaction.replace(R.id.fragment, evalRankingFragment,
                                                    evalRankingFragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                }
                            }).setCancelable(true);
                    // Cancelable, so back or an outside tap closes the chooser without navigating.
                    builder.create().show();
                }
            }
        });

        // ショートカットボタン03
        ImageButton imageButton03 = (ImageButton) v.findViewById(R.id
                .imageButton03);
        imageButton03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                VisitHistoryFragment visitHistoryFragment = new
                        VisitHistoryFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, visitHistoryFragment,
                        visitHistoryFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // ショートカットボタン04
        ImageButton imageButton04 = (ImageButton) v.findViewById(R.id
                .imageButton04);
        // Shortcut 04 shows a chooser of ranking screens: daily, monthly, visit count, stamp count
        // and statue post count, each index mapped in order to one fragment in the handler below.
        imageButton04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの置き換え
                final CharSequence[] items = {"日別ランキング", "月間ランキング", "参拝数ランキング",
                        "御朱印数ランキング", "仏像投稿数ランキング"};

                // The chooser is built fresh on every tap; the transaction inside its handler is
                // begun only after the user picks an entry.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle("ランキング")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {

                                FragmentTransaction transaction = getFragmentManager()
                                        .beginTransaction();

                                //フラグメントの切り替え処理
                                if (which == 0) {
                                    RankingDailyFragment rankingDailyFragment = new RankingDailyFragment();
                                    transaction.replace(R.id.fragment, rankingDailyFragment,
                                            rankingDailyFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 1) {
                                    RankingMonthlyFragment rankingMonthlyFragment = new
                                            RankingMonthlyFragment();
                                    transaction.replace(R.id.fragment,
                                            rankingMonthlyFragment,
                                            rankingMonthlyFragment.getClass().
                                                    getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 2) {
                                    VisitHistoryRankingFragment visitHistoryRankingFragment =
                                            new VisitHistoryRankingFragment();
                                    transaction.replace(R.id.fragment, visitHistoryRankingFragment,
                                            visitHistoryRankingFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 3) {
                                    AutographRankingFragment autographRankingFragment = new
                                            AutographRankingFragment();
                                    transaction.replace(R.id.fragment,
                                            autographRankingFragment,
                                            autographRankingFragment.getClass().
                                                    getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 4) {
                                    StatueRankingFragment statueRankingFragment = new
                                            StatueRankingFragment();
                                    transaction.replace(R.id.fragment, statueRankingFragment,
                                            statueRankingFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 5) {
                                    OneYearRankingFragment oneYearRankingFragment = new
                                            OneYearRankingFragment();
                                    transaction.replace(R.id.fragment, oneYearRankingFragment,
                                            oneYearRankingFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            }
                        }).setCancelable(true);
                builder.create().show();
            }
        });
        // ショートカットボタン05
        ImageButton imageButton05 = (ImageButton) v.findViewById(R.id
                .imageButton05);
        imageButton05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                OmamoriTopFragment omamoriTopFragment = new
                        OmamoriTopFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, omamoriTopFragment,
                        omamoriTopFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // ショートカットボタン06
        ImageButton imageButton06 = (ImageButton) v.findViewById(R.id
                .imageButton06);
        // Shortcut 06 offers stamp-related screens: recommended articles, everyone's stamps, the
        // user's own stamps, and a separate stamp-book app that is launched when it is installed.
        imageButton06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの置き換え
                final CharSequence[] items = {"おすすめ御朱印", "みんなの御朱印",
                        "自分の御朱印", "御朱印帳アプリ"};

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle("御朱印帳")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {

                                FragmentTransaction transaction = getFragmentManager()
                                        .beginTransaction();

                                //フラグメントの切り替え処理
                                if (which == 0) {
                                    ArticleListFragment articleListFragment = new ArticleListFragment();
                                    transaction.replace(R.id.fragment, articleListFragment,
                                            articleListFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 1) {
                                    AutographFragment autographFragment = new AutographFragment();
                                    transaction.replace(R.id.fragment, autographFragment,
                                            autographFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 2) {
                                    OwnAutographFragment ownAutographFragment = new OwnAutographFragment();
                                    transaction.replace(R.id.fragment, ownAutographFragment,
                                            ownAutographFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 3) {
                                    // 御朱印帳アプリ

                                    PackageManager p = getActivity()
                                            .getPackageManager();
                                    // getApplicationInfo throws NameNotFoundException when the
                                    // package is not installed, which sends control to
                                    // confirmMarketGoshuin; when it succeeds, the package's launch
                                    // intent is started.
                                    try {
                                        p.getApplicationInfo("net" +
                                                        ".valmetro.goshuin",
                                                0);
                                        // The launch intent comes from the package manager, so the
                                        // companion app opens at its own launcher screen.
                                        Intent i = p
                                                .getLaunchIntentForPackage
                                                        ("net.valmetro" +
                                                                ".goshuin");
                                        // NEW_TASK and MULTIPLE_TASK make the other app open in
                                        // its own task rather than on this app's back stack.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        startActivity(i);
                                    } catch (PackageManager
                                            .NameNotFoundException e) {

                                        // 「インストールされていません」ダイアログを表示
                                        confirmMarketGoshuin();
                                    }
                                }
                            }
                        }).setCancelable(true);
                builder.create().show();
            }
        });
        // ショートカットボタン07
        ImageButton imageButton07 = (ImageButton) v.findViewById(R.id
                .imageButton07);
        imageButton07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                UserRankingFragment userRankingFragment = new UserRankingFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, userRankingFragment,
                        userRankingFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // ショートカットボタン08
        ImageButton imageButton08 = (ImageButton) v.findViewById(R.id
                .imageButton08);
        // Shortcut 08 offers two companion apps; both entries use the same install check and
        // launch as shortcut 06 and fall back to their own install dialogs.
        imageButton08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの置き換え
                final CharSequence[] items = {"神社を調べる", "お城を調べる"};

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle("神社・お城")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {

                                FragmentTransaction transaction = getFragmentManager()
                                        .beginTransaction();

                                //フラグメントの切り替え処理
                                if (which == 0) {
                                    // アプリを起動

                                    PackageManager p = getActivity()
                                            .getPackageManager();
                                    try {
                                        // A missing package throws before the launch intent is
                                        // built, so the user sees confirmMarketJinja instead.
                                        p.getApplicationInfo("net" +
                                                        ".valmetro.jinja",
                                                0);
                                        Intent i = p
                                                .getLaunchIntentForPackage
                                                        ("net.valmetro" +
                                                                ".jinja");
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        startActivity(i);
                                    } catch (PackageManager
                                            .NameNotFoundException e) {

                                        // 「インストールされていません」ダイアログを表示
                                        confirmMarketJinja();
                                    }
                                } else if (which == 1) {
                                    // アプリを起動

                                    PackageManager p = getActivity()
                                            .getPackageManager();
                                    try {
                                        // Same install check for the second companion package; if
                                        // it is missing, confirmMarketOshiro is shown.
                                        p.getApplicationInfo("net" +
                                                        ".oshiro_iine" +
                                                        ".oshiro",
                                                0);
                                        Intent i = p
                                                .getLaunchIntentForPackage
                                                        ("net.oshiro_iine" +
                                                                ".oshiro");
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        startActivity(i);
                                    } catch (PackageManager
                                            .NameNotFoundException e) {

                                        // 「インストールされていません」ダイアログを表示
                                        confirmMarketOshiro();
                                    }
                                }
                            }
                        }).setCancelable(true);
                builder.create().show();
            }
        });
        // ショートカットボタン09
        ImageButton imageButton09 = (ImageButton) v.findViewById(R.id
                .imageButton09);
        // Shortcut 09 chooses between everyone's statue posts and the user's own; the own list
        // opens OwnStatueFragment directly, with no login check in this handler.
        imageButton09.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                //フラグメントの置き換え
                final CharSequence[] items = {"みんなの仏像投稿記録", "自分の仏像投稿記録"};

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle("仏像投稿記録")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {

                                FragmentTransaction transaction = getFragmentManager()
                                        .beginTransaction();

                                //フラグメントの切り替え処理
                                if (which == 0) {
                                    StatueFragment statueFragment = new StatueFragment();
                                    transaction.replace(R.id.fragment, statueFragment,
                                            statueFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (which == 1) {
                                    OwnStatueFragment ownStatueFragment = new OwnStatueFragment();
                                    transaction.replace(R.id.fragment, ownStatueFragment,
                                            ownStatueFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            }
                        }).setCancelable(true);
                builder.create().show();
            }
        });
        // ショートカットボタン10
        ImageButton imageButton10 = (ImageButton) v.findViewById(R.id
                .imageButton10);
        // Shortcut 10 launches a companion app directly, with no chooser, after closing the
        // keyboard.
        imageButton10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // アプリを起動
                PackageManager p = getActivity()
                        .getPackageManager();
                try {
                    // If the package is not installed, the exception leads to
                    // confirmMarketMyojiAndroid, which offers the store page.
                    p.getApplicationInfo("net" +
                                    ".myoji_yurai.myojiAndroid",
                            0);
                    Intent i = p
                            .getLaunchIntentForPackage
                                    ("net.myoji_yurai" +
                                            ".myojiAndroid");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(i);
                } catch (PackageManager
                        .NameNotFoundException e) {

                    // 「インストールされていません」ダイアログを表示
                    confirmMarketMyojiAndroid();
                }
            }
        });
        // ショートカットボタン11
        ImageButton imageButton11 = (ImageButton) v.findViewById(R.id
                .imageButton11);
        imageButton11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // アプリを起動
                PackageManager p = getActivity()
                        .getPackageManager();
                try {
                    // Shortcut 11 does the same for a second companion package and falls back to
                    // confirmMarketMyojiFamilyTreeNippon, which offers a web page instead of a
                    // store link.
                    p.getApplicationInfo("net" +
                                    ".myoji_yurai" +
                                    ".myojiFamilyTreeNippon",
                            0);
                    Intent i = p
                            .getLaunchIntentForPackage
                                    ("net.myoji_yurai" +
                                            ".myojiFamilyTreeNippon");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(i);
                } catch (PackageManager
                        .NameNotFoundException e) {

                    // 「インストールされていません」ダイアログを表示
                    confirmMarketMyojiFamilyTreeNippon();
                }
            }
        });

        // ショートカットボタン12
        ImageButton imageButton12 = (ImageButton) v.findViewById(R.id
                .imageButton12);
        imageButton12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                BasicKnowledgeFragment basicKnowledgeFragment = new
                        BasicKnowledgeFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, basicKnowledgeFragment,
                        basicKnowledgeFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // ショートカットボタン13
        ImageButton imageButton13 = (ImageButton) v.findViewById(R.id
                .imageButton13);
        imageButton13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                AppsFragment appsFragment = new AppsFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, appsFragment,
                        appsFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // ショートカットボタン14
        ImageButton imageButton14 = (ImageButton) v.findViewById(R.id
                .imageButton14);
        imageButton14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, joinPremiumFragment,
                        joinPremiumFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // ショートカットボタン15
        ImageButton imageButton15 = (ImageButton) v.findViewById(R.id
                .imageButton15);
        imageButton15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // フラグメントの処理
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                PreferenceFragment preferenceFragment = new PreferenceFragment();

                //フレームレイアウトにfragmentを登録し表示させる
                transaction.replace(R.id.fragment, preferenceFragment,
                        preferenceFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // お問い合わせ
        ImageButton inquiryButton = (ImageButton)v.findViewById(R.id
                        .inquiryButton);
        // Opens the contact page in the browser as a separate task; the keyboard is closed first,
        // as the shortcut buttons do.
        inquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを閉じる
                InputMethodManager im = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // ブラウザを起動
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.app-publisher.example/contact_app.html"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        });


        // お寺のマップ色分け
        Button color_button = (Button)v.findViewById(R.id.colorButton);
        // Shows a small dialog built from the color_dialog layout, titled as the explanation of
        // the temple map colours; a new dialog is created on each tap.
        color_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is local and final so the OK button's listener can dismiss exactly
                // the instance that was shown.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle("お寺のマップ色分け");
                dialog.setContentView(R.layout.color_dialog);
                View ok_button = dialog.findViewById(R.id
                        .okButton);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                    }
                });

                dialog.show();
            }
        });


        // 入力値保存領域を取得（初回起動時には作成）
        SharedPreferences settings = getActivity().
                getSharedPreferences(getText(
                R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        // キーワード欄
        keywordEditText.setText(settings.getString(
                "keyword", ""));
        // 種別スピナー
        spinner.setSelection(settings.getInt("kind", 0));
        // 都道府県スピナー
        prefectureSpinner.setSelection(settings.getInt("prefecture", 0));

        // Restored last, once the views exist and their listeners are attached; on a first launch
        // the form starts with an empty keyword, both spinners at position 0, and the first two
        // checkboxes off.
        recordCheckBox.setChecked(settings.getBoolean
                ("recordCheckBox", false));
        autographExistCheckBox.setChecked(settings
                .getBoolean("autographExistCheckBox", false));
        // mainJbCheckBox defaults to checked, unlike the other two, so a first search already
        // sends mainJbCheckBox as true.
        mainJbCheckBox.setChecked(settings.getBoolean
                ("mainJbCheckBox", true));


        // The view is returned with the listeners attached; notices, badges and banners are filled
        // in later by the tasks that onStart starts.
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Connects the location client, then starts the notice fetch, the popup fetch and, for
     * non-premium users, the banner fetch on the thread pool so they run in parallel, and finally
     * reports this screen to analytics.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Connecting leads to onConnected, which reads the last known location; onPause
        // disconnects, so every return to this screen connects again here.
        mGoogleApiClient.connect();

        // This try covers only the code running on the UI thread here; failures inside the
        // background tasks are caught within each task.
        try {
    // お知らせメッセージとボタンの表示マークを取得
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // The notice page is fetched on every onStart without caching, so changes on
                    // the server appear the next time the screen starts.
                    URL messageUrl = new URL("https://www.app-publisher" +
                            ".example/android/otera.html");
                    HttpURLConnection con = (HttpURLConnection)messageUrl
                            .openConnection();

                    // The response is read fully into a string before parsing; getInputStream
                    // throws for an error status, which the catch below turns into an empty
                    // result.
                    InputStream is = con.getInputStream();
                    InputStreamReader reader = new InputStreamReader(is);
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[1024];
                    int read;
                    // read returns -1 at the end of the stream, so the loop appends 1024-char
                    // chunks until then; only the count actually read is appended from each chunk.
                    while ((read = reader.read(buf)) >= 0) {
                        sb.append(buf, 0, read);
                    }
                    // Closing the reader also closes the underlying stream, and disconnect
                    // releases the connection.
                    reader.close();
                    con.disconnect();

                    String html = sb.toString();

                    // 全divタグ取得
                    Document document = Jsoup.parse(html);
                    // Every div is scanned and matched by id; unknown ids are ignored, and if an
                    // id repeats, the last occurrence's text wins.
                    Elements divs = document.select("div");

                    if (divs.size() != 0) {
                        for (Element aDiv : divs) {

                            if (aDiv.id().equals("message")) {
                                // Windows line breaks in the notice are turned into \n before
                                // display.
                                message = aDiv.text().replace("\r\n", "\n");
                            }else if (aDiv.id().equals("url")) {
                                url = aDiv.text();
                            }else if (aDiv.id().equals("message2")) {
                                message2 = aDiv.text().replace("\r\n",
                                        "\n");
                            }else if (aDiv.id().equals("url2")) {
                                url2 = aDiv.text();
                            }else if (aDiv.id().equals("sign01")) {
                                sign01 = aDiv.text();
                            }else if (aDiv.id().equals("sign02")) {
                                sign02 = aDiv.text();
                            }else if (aDiv.id().equals("sign03")) {
                                sign03 = aDiv.text();
                            }else if (aDiv.id().equals("sign04")) {
                                sign04 = aDiv.text();
                            }else if (aDiv.id().equals("sign05")) {
                                sign05 = aDiv.text();
                            }else if (aDiv.id().equals("sign06")) {
                                sign06 = aDiv.text();
                            }else if (aDiv.id().equals("sign07")) {
                                sign07 = aDiv.text();
                            }else if (aDiv.id().equals("sign08")) {
                                sign08 = aDiv.text();
                            }else if (aDiv.id().equals("sign09")) {
                                sign09 = aDiv.text();
                            }else if (aDiv.id().equals("sign10")) {
                                sign10 = aDiv.text();
                            }else if (aDiv.id().equals("sign11")) {
                                sign11 = aDiv.text();
                            }else if (aDiv.id().equals("sign12")) {
                                sign12 = aDiv.text();
                            }else if (aDiv.id().equals("sign13")) {
                                sign13 = aDiv.text();
                            }else if (aDiv.id().equals("sign14")) {
                                sign14 = aDiv.text();
                            }else if (aDiv.id().equals("sign15")) {
                                sign15 = aDiv.text();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure, from the network or from parsing, returns quietly and leaves
                    // the fields as they were, so a failed fetch after a successful one keeps
                    // showing the earlier notice.
                    return null;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // 画面に追加されている場合のみ表示を更新
                    if (isAdded()) {

                        // onPostExecute runs on the UI thread and touches views only while
                        // isAdded() is true, because the fragment may have left the activity
                        // during the download; anything else that fails is caught below.
                        TextViewMarquee infoTextView = (TextViewMarquee) getView()
                                .findViewById(R.id.infoTextView);
                        if (message != null && message.length() != 0) {
                            // Single line with MARQUEE ellipsizing makes a long notice scroll
                            // sideways instead of wrapping onto extra lines.
                            infoTextView.setSingleLine();
                            infoTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            infoTextView.setVisibility(View.VISIBLE);
                            infoTextView.setText(message);
                            // The background is white with alpha 170 of 255, about two thirds
                            // opaque, so the text stays readable over whatever lies behind it.
                            infoTextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                            // クリックの設定
                            infoTextView.setClickable(true);
                            // The tap handler is attached only when there is text; with no text
                            // the view is gone, so there is nothing to tap.
                            infoTextView.setOnClickListener(messageTextViewListener);

                        } else {
                            // 緊急メッセージが無い場合は非表示にする
                            infoTextView.setVisibility(View.GONE);
                        }



                        // The second line repeats the same rules with message2 and
                        // message2TextViewListener.
                        TextViewMarquee info2TextView = (TextViewMarquee)getView()
                                .findViewById(R.id.info2TextView);
                        if (message2 != null && message2.length() != 0) {
                            info2TextView.setSingleLine();
                            info2TextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            info2TextView.setVisibility(View.VISIBLE);
                            info2TextView.setText(message2);
                            info2TextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                            // クリックの設定
                            info2TextView.setClickable(true);
                            info2TextView.setOnClickListener(message2TextViewListener);

                        } else {
                            // 緊急メッセージが無い場合は非表示にする
                            info2TextView.setVisibility(View.GONE);
                        }


                        // 1:新着 2:更新 3:おすすめ のマークを表示
                        if (sign01 != null && sign01.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setVisibility(View.VISIBLE);
                        } else if (sign01 != null && sign01.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setVisibility(View.VISIBLE);
                        } else if (sign01 != null && sign01.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView01)).setVisibility(View.VISIBLE);
                        }

                        // Each badge repeats the same three-way mapping for its own
                        // signImageViewNN. No branch hides a badge, so a badge shown in an earlier
                        // onStart stays visible if its code later changes to anything other than 1
                        // to 3.
                        if (sign02 != null && sign02.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setVisibility(View.VISIBLE);
                        } else if (sign02 != null && sign02.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setVisibility(View.VISIBLE);
                        } else if (sign02 != null && sign02.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView02)).setVisibility(View.VISIBLE);
                        }

                        if (sign03 != null && sign03.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setVisibility(View.VISIBLE);
                        } else if (sign03 != null && sign03.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setVisibility(View.VISIBLE);
                        } else if (sign03 != null && sign03.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView03)).setVisibility(View.VISIBLE);
                        }

                        if (sign04 != null && sign04.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setVisibility(View.VISIBLE);
                        } else if (sign04 != null && sign04.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setVisibility(View.VISIBLE);
                        } else if (sign04 != null && sign04.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView04)).setVisibility(View.VISIBLE);
                        }

                        if (sign05 != null && sign05.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setVisibility(View.VISIBLE);
                        } else if (sign05 != null && sign05.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setVisibility(View.VISIBLE);
                        } else if (sign05 != null && sign05.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView05)).setVisibility(View.VISIBLE);
                        }

                        if (sign06 != null && sign06.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setVisibility(View.VISIBLE);
                        } else if (sign06 != null && sign06.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setVisibility(View.VISIBLE);
                        } else if (sign06 != null && sign06.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView06)).setVisibility(View.VISIBLE);
                        }

                        if (sign07 != null && sign07.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setVisibility(View.VISIBLE);
                        } else if (sign07 != null && sign07.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setVisibility(View.VISIBLE);
                        } else if (sign07 != null && sign07.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView07)).setVisibility(View.VISIBLE);
                        }

                        if (sign08 != null && sign08.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setVisibility(View.VISIBLE);
                        } else if (sign08 != null && sign08.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setVisibility(View.VISIBLE);
                        } else if (sign08 != null && sign08.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView08)).setVisibility(View.VISIBLE);
                        }

                        if (sign09 != null && sign09.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setVisibility(View.VISIBLE);
                        } else if (sign09 != null && sign09.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setVisibility(View.VISIBLE);
                        } else if (sign09 != null && sign09.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView09)).setVisibility(View.VISIBLE);
                        }

                        if (sign10 != null && sign10.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setVisibility(View.VISIBLE);
                        } else if (sign10 != null && sign10.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setVisibility(View.VISIBLE);
                        } else if (sign10 != null && sign10.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView10)).setVisibility(View.VISIBLE);
                        }

                        if (sign11 != null && sign11.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setVisibility(View.VISIBLE);
                        } else if (sign11 != null && sign11.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setVisibility(View.VISIBLE);
                        } else if (sign11 != null && sign11.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView11)).setVisibility(View.VISIBLE);
                        }

                        if (sign12 != null && sign12.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setVisibility(View.VISIBLE);
                        } else if (sign12 != null && sign12.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setVisibility(View.VISIBLE);
                        } else if (sign12 != null && sign12.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView12)).setVisibility(View.VISIBLE);
                        }

                        if (sign13 != null && sign13.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setVisibility(View.VISIBLE);
                        } else if (sign13 != null && sign13.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setVisibility(View.VISIBLE);
                        } else if (sign13 != null && sign13.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView13)).setVisibility(View.VISIBLE);
                        }

                        if (sign14 != null && sign14.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setVisibility(View.VISIBLE);
                        } else if (sign14 != null && sign14.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setVisibility(View.VISIBLE);
                        } else if (sign14 != null && sign14.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView14)).setVisibility(View.VISIBLE);
                        }

                        if (sign15 != null && sign15.equals("1")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setImageResource(R.drawable.new_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setVisibility(View.VISIBLE);
                        } else if (sign15 != null && sign15.equals("2")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setImageResource(R.drawable.update_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setVisibility(View.VISIBLE);
                        } else if (sign15 != null && sign15.equals("3")) {
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setImageResource(R.drawable.recommend_sign);
                            ((ImageView)getView().findViewById(R.id
                                    .signImageView15)).setVisibility(View.VISIBLE);
                        }


                        // 初回起動時のみ実行（チュートリアルを閉じるとfalseになる）
                        SharedPreferences settings = getActivity()
                                .getSharedPreferences(
                                        getText(R.string.prefs_name).toString(),
                                        Activity.MODE_PRIVATE);

                        // The tutorial appears while the preference "firstTime" is missing or
                        // true. It turns false only when the tutorial page navigates to a URL
                        // containing close.html, so leaving the app mid-tutorial shows it again on
                        // the next start.
                        if (settings.getBoolean("firstTime", true)) {
                            // 既にダイアログ表示されている場合は新たに表示しない（二重表示防止）

                            if (tutorialDialog == null ||
                                    !tutorialDialog.isShowing()) {

                                // チュートリアルダイアログを表示

                                // ダイアログを初期化

                                tutorialDialog = new Dialog(getActivity());
                                // requestWindowFeature has to come before setContentView, which
                                // this order keeps. Because back and outside taps cannot cancel
                                // the dialog, the close link in the page is the only way out.
                                tutorialDialog.requestWindowFeature(Window
                                        .FEATURE_NO_TITLE);
                                tutorialDialog.setContentView(R
                                        .layout.tutorial_dialog);
                                tutorialDialog.setCancelable(false);
                                tutorialDialog.setCanceledOnTouchOutside(false);

                                WebView webView =
                                        (WebView)tutorialDialog
                                                .findViewById(R
                                                        .id.webView);
                                // JavaScript is enabled for the tutorial page, which is loaded
                                // from the app's own assets rather than from the network.
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.loadUrl("file:///android_asset/html" +
                                        "/tutorial/tutorial.html");

                                // リンクタップ時の処理
                                webView.setWebViewClient(new WebViewClient() {

                                    // Every navigation from the page is intercepted and swallowed
                                    // by returning true, so no link ever leaves the dialog; a URL
                                    // containing close.html also stores firstTime as false and
                                    // dismisses the dialog.
                                    @Override
                                    public boolean shouldOverrideUrlLoading(
                                            WebView view, String url) {

                                        if (url == null) return true;

                                        if(url.contains("close.html")) {

                                            SharedPreferences.Editor editor =
                                                    settings.edit();

                                            // チュートリアル完了済みを保存
                                            editor.putBoolean("firstTime",
                                                    false);
                                            // 入力値を保存
                                            editor.commit();

                                            // チュートリアルを閉じる
                                            tutorialDialog.dismiss();
                                        }

                                        return true;
                                    }
                                });

                                //ダイアログの表示
                                tutorialDialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // 画面が閉じられていて遷移できなかった場合は何もしない
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // 動的にポップアップ取得
            getPopup();


            // The banner fetch runs only when the application's isAdPremium is "0"; for any other
            // value both banner buttons keep the state the layout gives them.
            if(((OteraApplication)getActivity()
                    .getApplication()).isAdPremium.equals("0")) {
                // プレミアム会員でない場合はバナーを取得
                getButtonLink();
            }

            // 画面遷移記録を送信
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen( getActivity(), getClass().getSimpleName(),
                            getClass().getSimpleName() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the activity's AdView for non-premium users and then runs the location permission
     * flow. Both share one try, so a missing view or a failed cast prints the exception and skips
     * the location part too.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The AdView belongs to the activity's layout, not to this fragment, so it is looked up
        // through getActivity().
        try {

        //AdViewクラスのローカル変数を作成する
        AdView AdViewTop = null;
        //AdView参照する
        AdViewTop = (AdView)getActivity().findViewById(R.id.adView);
            // 広告に付与されているプレミアム会員かどうか取得
        if (((OteraApplication)getActivity()
                    .getApplication()).isAdPremium.equals("1") && AdViewTop != null) {
             // プレミアム会員の場合は広告を非表示
            AdViewTop.setVisibility(View.GONE);

        } else if (AdViewTop != null) {
         // 一般会員の場合は広告を再生成して読み込む

        AdRequest ad_request = null;

        ad_request = new AdRequest.Builder()
                .build();

        // The old AdView is removed from its parent and a fresh one with the same id is added in
        // its place, so later findViewById(R.id.adView) calls, including onPause's, find the new
        // view.
        ViewGroup v = (ViewGroup) AdViewTop.getParent();
        v.removeView(AdViewTop);

        AdViewTop = new AdView(getActivity());
        AdViewTop.setId(R.id.adView);
        AdViewTop.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The ad size comes from the hosting TemplateActivity, so this fragment must run inside
        // that activity or the cast throws into the catch below.
        AdViewTop.setAdSize(((TemplateActivity)getActivity
                ()).getAdSize());
        // addView appends, so the new AdView becomes the parent's last child rather than taking
        // the old one's index.
        v.addView(AdViewTop);
        AdViewTop.loadAd(ad_request);

        }



            // Three cases: permission already granted starts updates; a refusal for which the
            // platform allows a rationale shows showRationaleDialog; otherwise the system dialog
            // asks, and its answer arrives in onRequestPermissionsResult with
            // MY_LOCATION_REQUEST_CODE.
            if( ActivityCompat.checkSelfPermission( getActivity(), android.Manifest.permission
                    .ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                startLocationUpdates();
            } else if( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), android
                    .Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                // 「許可しない」が押されても再度ダイアログを表示
                showRationaleDialog();

            } else {
                // 許可/不許可の選択ダイアログを表示
                requestPermissions( new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION
                        }, MY_LOCATION_REQUEST_CODE );
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the AdView as onResume does, but may ask for a collapsible banner; then it stops
     * location updates and disconnects, and calls super.onPause last.
     */
    @Override
    public void onPause() {

        // Unlike onResume, this method has no try, so its casts and lookups must succeed while the
        // fragment is still in its activity.
        AdView adView = null;

        adView = (AdView)getActivity().findViewById(R.
                id.adView);
        // 広告に付与されているプレミアム会員かどうか取得
        if (((OteraApplication)getActivity()
                .getApplication()).isAdPremium.equals("1") && adView != null) {
            // プレミアム会員の場合は広告を非表示
            adView.setVisibility(View.GONE);

        } else if (adView != null) {
            // 一般会員の場合は広告を再生成して読み込む


            // 初回起動日以外で表示回数が上限未満ならコラプシブルバナーを表示

            String date = new SimpleDateFormat("yyyyMMdd")
                    .format(new Date());

        // 入力値保存領域を取得（初回起動時には作成）
        SharedPreferences settings = getActivity().
                getSharedPreferences(getText(
                        R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

            // 広告のロードオプションを設定
            Bundle extras = new Bundle();

        // A collapsible banner is requested only when the application's feature flag is on,
        // today's yyyyMMdd string differs from the stored firstBootDate, and the shared counter is
        // below its maximum. A missing firstBootDate defaults to today and so never qualifies;
        // with a count of 2 and a maximum of 3, this pause still asks, and the increment below
        // raises the count to 3, so later pauses do not.
        if(((OteraApplication)getActivity()
                .getApplication()).showCollapsibleBanner &&
                    !settings.getString("firstBootDate", date)
                            .equals(date)
                && ((OteraApplication)getActivity()
                .getApplication()).collapsibleBannerCount
                    < ((OteraApplication)getActivity()
                        .getApplication()).maxCollapsibleBanner) {
                // This extra reaches the ad request through addNetworkExtrasBundle with
                // AdMobAdapter below; without it the request is an ordinary banner.
                extras.putString("collapsible", "bottom");
            }

            // コラプシブルバナーの表示回数を加算
            ((OteraApplication)getActivity()
                    .getApplication()).collapsibleBannerCount++;

                // The counter above is raised on every non-premium pause that finds an AdView,
                // whether or not this request asked for a collapsible banner.
                AdRequest ad_request = null;

                ad_request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                // Same remove-and-replace as in onResume, so the view that is visible after this
                // pause carries the request built here.
                ViewGroup v = (ViewGroup) adView.getParent();
                v.removeView(adView);

                adView = new AdView(getActivity());
                adView.setId(R.id.adView);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(((TemplateActivity)getActivity
                        ()).getAdSize());
                v.addView(adView);
                adView.loadAd(ad_request);

        }



        // Updates are removed only while connected, because removal goes through the client;
        // onStart connects again and onResume requests updates again.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }



        // super.onPause comes after the ad and location work, which still relies on getActivity()
        // and the connected client.
        super.onPause();
    }

    /**
     * Sets the action bar title; any exception from the action bar lookup is printed and the title
     * stays as it was.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getActivity().getActionBar().setTitle("お寺がいいね");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Handles the answer to the fine-location request. A grant starts updates; a refusal for which
     * a rationale is still allowed shows showRationaleDialog, which can ask again; a permanent
     * refusal clears mRequestingLocationUpdates and shows a toast pointing to the system settings.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        if( requestCode == MY_LOCATION_REQUEST_CODE ) {
            // An empty grantResults, as happens when the request is interrupted, is handled like a
            // refusal and goes on to the rationale check.
            if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                // 許可された
                startLocationUpdates();
            } else if( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                // 「許可しない」が押されても再度ダイアログを表示
                showRationaleDialog();
            } else {
                // 権限取得失敗
                mRequestingLocationUpdates = false;
                Toast.makeText( getActivity(), "このアプリの機能を有効にするには端末の設定画面からアプリの位置情報パーミッションを有効にして下さい。", Toast.LENGTH_SHORT ).show();
            }
        }
    }

    /**
     * パーミッションリクエストを行うダイアログを表示する
     */
    private void showRationaleDialog() {
        // Not cancelable, so the user must choose: 許可する issues the same permission request again,
        // and しない shows a toast and clears mRequestingLocationUpdates.
        new AlertDialog.Builder( getActivity() )
                .setPositiveButton( "許可する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        requestPermissions( new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION
                        }, MY_LOCATION_REQUEST_CODE );
                    }
                } )
                .setNegativeButton( "しない", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        Toast.makeText( getActivity(), "位置情報パーミッションが許可されませんでした。", Toast.LENGTH_SHORT ).show();
                        mRequestingLocationUpdates = false;
                    }
                } )
                .setCancelable( false )
                .setMessage( "このアプリは位置情報の利用を許可する必要があります。" )
                .show();
    }

    //現在地を取得（位置情報の更新）

    @Override
    public void onConnected(Bundle connectionHint) {

        // Runs after mGoogleApiClient connects. It reads the last known location only while
        // mCurrentLocation is still null and fine location is granted, so once a location is
        // stored, later connections skip this step.
        try {
            // 前回の取得値がなければ一度だけ取得をかけておく
            if( mCurrentLocation == null && ActivityCompat.checkSelfPermission( getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                // The listener is tied to the activity, so the Tasks API removes it when that
                // activity stops and a late result is not delivered after leaving.
                mFusedLocationClient.getLastLocation()
                        .addOnCompleteListener( getActivity(), new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete( Task<Location> task ) {
                                // A successful task can still carry a null location when the
                                // device has no recent fix, so both conditions must hold before
                                // updateLocationUI copies the coordinates.
                                if( task.isSuccessful() && task.getResult() != null ) {
                                    mCurrentLocation = task.getResult();
                                    updateLocationUI();
                                }
                            }
                        } );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is done here; the coordinates keep their last values until a later connection or
     * update.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // onConnectionSuspended()が呼ばれたときの処理
    }

    /**
     * A failed connection is not handled here either, so no updates arrive until onStart connects
     * again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // onConnectionFailed()が呼ばれたときの処理
    }

    // 位置情報更新時
    @Override
    public void onLocationChanged(Location location) {
        // Called by the fused location API for each update requested in startLocationUpdates or
        // onActivityResult; it only stores the coordinates, which the search handlers read at tap
        // time.
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();

    }

    /**
     * Result handler for a settings check: SUCCESS starts updates, RESOLUTION_REQUIRED opens the
     * system prompt with REQUEST_CHECK_SETTINGS, and SETTINGS_CHANGE_UNAVAILABLE does nothing.
     * startLocationUpdates attaches its own anonymous callback with the same three cases.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // A failed prompt intent is ignored, which leaves location updates off until the
                // next onResume runs the flow again.
                try {
                    status.startResolutionForResult(getActivity(),
                            REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                }
                break;
            // When the settings cannot be changed, no prompt is shown and no updates are
            // requested.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
    }

    /**
     * GoogleAPIクライアントを生成
     */
    protected synchronized void buildGoogleApiClient() {
        // Synchronized on the fragment. The client is built with this fragment as both connection
        // callback and failure listener and with the location API added; onStart connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // mLocationRequest must exist before startLocationUpdates or onActivityResult can pass it
        // to the API, which is why it is created together with the client.
        createLocationRequest();
    }

    /**
     * 位置情報更新リクエストを作成
     */
    private void createLocationRequest() {
        // The request wants updates every 10 s at high accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);

        // The 1 s fastest interval lets fixes obtained for other requesters be delivered here up
        // to once a second, more often than the 10 s the request itself asks for.
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest
                .PRIORITY_HIGH_ACCURACY);
    }

    /**
     * 位置情報更新設定のリクエストを作成
     */
    protected void buildLocationSettingsRequest() {
        // Wraps mLocationRequest in a settings request stored in mLocationSettingsRequest;
        // createLocationRequest must have run first so that there is a request to add.
        LocationSettingsRequest.Builder builder = new
                LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Reads the system LOCATION_MODE setting and reports true for any mode other than off. If the
     * setting is missing, the mode stays at its initial 0, which is the value of
     * LOCATION_MODE_OFF, so the method returns false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // For example, a high-accuracy or battery-saving mode yields true, and only the off mode
        // yields false.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Asks the settings API whether the device settings satisfy mLocationRequest. Only on SUCCESS,
     * and only with fine location granted, is this fragment registered as the listener;
     * RESOLUTION_REQUIRED hands over to the system prompt, whose answer comes back through
     * onActivityResult.
     */
    private void startLocationUpdates() {
        LocationSettingsRequest.Builder builder = new
                LocationSettingsRequest.Builder().addLocationRequest(
                mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // The check goes through mGoogleApiClient, so it relies on the client having been built in
        // onCreate; its result arrives later on the callback set here.
        LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                locationSettingsRequest
        ).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // The permission is checked again because the result arrives
                        // asynchronously. Any exception from the request, such as the client not
                        // yet being connected, is swallowed and leaves updates off.
                        try {if( ActivityCompat.checkSelfPermission( getActivity(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                                    TopFragment.this);
                        }} catch (Exception e) {

                        }
                        break;
                    // Same prompt as in onResult; the request code sends the user's answer to
                    // onActivityResult.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(
                                    getActivity(),
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    /**
     * 現在地を保持する
     */
    private void updateLocationUI() {
            // Copies a known location into the search coordinates; when no location is known, it
            // starts continuous updates instead.
            if( mCurrentLocation != null ) {
                lastLatitude = mCurrentLocation.getLatitude();
                lastLongitude = mCurrentLocation.getLongitude();
            } else {
                startLocationUpdates();
            }
    }


    /**
     * 現在地の更新を停止
     */
    protected void stopLocationUpdates() {
        // Removing this fragment as the listener stops further onLocationChanged calls; removal
        // needs a connected client, which onPause checks before calling.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Handles only REQUEST_CHECK_SETTINGS: RESULT_CANCELED leaves location off, and RESULT_OK
     * requests updates directly, without another settings check; other request and result codes do
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // Cancelling the prompt leaves the coordinates at their last values, which are
                    // still 0 if no fix ever arrived.
                    case Activity.RESULT_CANCELED: {
                        // 位置情報の設定変更がキャンセルされた場合
                        return;
                    }
                    // After the user accepts, the permission is checked once more, since the
                    // request throws without it; any failure is swallowed.
                    case Activity.RESULT_OK: {

                        try {
                            if( ActivityCompat.checkSelfPermission( getActivity(),
                                    android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                                LocationServices.FusedLocationApi
                                        .requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                                                this);
                            }
                        } catch (Exception e) {

                        }

                        return;
                    }
                }
                break;
        }
    }

    /**
     * Clearing first removes items added by the activity or by earlier fragments, so only
     * menu_top's items show on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // メニューを一旦クリア
        menu.clear();

        // メニューを設定
        inflater.inflate(R.menu.menu_top, menu);
    }

    /**
     * menu_add leads to the temple editor only for logged-in users, after a notice dialog; menu_qa
     * reopens the tutorial as HowToUseFragment with the argument name "tutorial"; all other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add) {

            // ログイン済みの場合のみお寺編集画面に遷移させる
            SharedPreferences settings = getActivity()
                    .getSharedPreferences(
                            getText(R.string.prefs_name).toString(),
                            Activity.MODE_PRIVATE);
            String email = settings.getString(
                    getText(R.string.email).toString(), "");
            String hashedPassword = settings.getString(
                    getText(R.string.hashedPassword).toString(), "");

            // Logged in means both stored values are non-empty, the opposite of the test shortcut
            // 02 uses; otherwise the user gets the same login-or-register dialog through
            // NoLoginListener.
            if (email.length() != 0 && hashedPassword.length() != 0) {
                // 　ログイン済みの場合(email・hashedPasswordが取得できている場合）

                new AlertDialog.Builder(getActivity())
                        .setTitle("お寺情報の新規追加")
                        .setMessage("お寺情報を追加できます。お寺がいいねに登録されていないお寺の情報を入力ください。" +
                                "ただし、間違った情報を入れてしまいますと、多くのユーザーが混乱してしまいますので、" +
                                "正しい情報のみを入力ください。\nなお、お寄せ頂きました情報が正確ではなかった場合、" +
                                "当会にて精査させて頂き、編集・削除させていただくこともございます。\nまた、お寄せいた" +
                                "だいた情報が公開されるまで時間がかかる場合があります。")
                        .setPositiveButton("新規追加", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {

                                FragmentTransaction transaction =
                                        getFragmentManager()
                                                .beginTransaction();

                                JbEditFragment jbEditFragment =
                                        new JbEditFragment();
                                transaction.replace(R.id.fragment,
                                        jbEditFragment,
                                        jbEditFragment.getClass().
                                                getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            } else {
                // 　ログイン済みでない場合

                new AlertDialog.Builder(getActivity())
                        .setTitle("編集")
                        .setMessage("お寺情報を編集するには、無料会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                        .setPositiveButton("ログイン画面", new
                                TopFragment.NoLoginListener())
                        .setNeutralButton("新規登録", new
                                TopFragment.NoLoginListener())
                        .setNegativeButton("キャンセル", null)
                        .show();
            }

            return true;
        } else if (id == R.id.menu_qa) {
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            // ヘルプ画面（チュートリアル）を再表示させる
            Bundle bundle = new Bundle();

            // HowToUseFragment receives "tutorial" under "name", which lets the help screen be
            // reached again after the first-launch dialog has been closed for good.
            bundle.putString("name", "tutorial");
            HowToUseFragment howToUseFragment = new HowToUseFragment();
            howToUseFragment.setArguments(bundle);

            //フレームレイアウトにfragmentを登録し表示させる
            transaction.replace(R.id.fragment, howToUseFragment,
                    howToUseFragment.getClass().getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads the popup page in the background and, on the UI thread, shows a fading-in image
     * popup over topFrameLayout only when the page's popupId differs from the id stored under
     * lastPopupId. The new id is stored as soon as it is seen, so each popup is shown at most
     * once, even if the user never closes it or its image fails to load.
     */
    void getPopup() {

        // ポップアップの非同期処理を開始する
        new AsyncTask<Void, Void, Void>() {

            // Raw page text; it stays null on any failure, which onPostExecute treats as nothing
            // to show.
            String result;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    URL url = new URL("https://www.app-publisher" +
                            ".example/popup/oteraAndroid.html");

                    HttpURLConnection con =
                            (HttpURLConnection)url.openConnection();
                    // A fixed ClientName header is sent with the request, the same one
                    // getButtonLink sends.
                    con.setRequestProperty("ClientName", "myojiAndroid");
                    InputStream is = con.getInputStream();
                    InputStreamReader reader = new InputStreamReader(is);
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[1024];
                    int read;
                    while ((read = reader.read(buf)) >= 0) {
                        sb.append(buf, 0, read);
                    }
                    reader.close();
                    con.disconnect();
                    // The text is only stored here; unlike the notice fetch, parsing happens in
                    // onPostExecute, where preferences are also read and written.
                    result = sb.toString();

                } catch (Exception e) {
                }

                // Failures are swallowed so that result stays null and onPostExecute returns
                // early.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Stays false unless a popupId div is present and differs from the stored id, so a
                // page without that div never shows a popup.
                boolean showPopup = false;
                try {
                    // 画面に追加されていない場合は処理を終了
                    if (!isAdded()) return;

                    if(result == null || result.length() == 0) {
                        // データ取得に失敗した場合は処理を終了
                        return;
                    }


                    // The same preferences file as the search form holds lastPopupId.
                    SharedPreferences settings = getActivity().
                            getSharedPreferences(getText(
                            R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

                    // 取得したHTMLからJsoupで各種情報を分解
                    // 全divタグ取得
                    Document document = Jsoup.parse(result);
                    // All divs are scanned; the image and link can come in any order relative to
                    // popupId, because the popup is built only after the loop ends.
                    Elements divs = document.select("div");

                    if (divs.size() != 0) {
                        for (Element aDiv : divs) {

                            // popupId alone decides whether to show; the image and link values are
                            // taken on every fetch, even when nothing is shown.
                            if (aDiv.id().equals("popupId")) {
                                popupId = aDiv.text();
                                // 前回表示したものでない場合だけ表示するフラグを有効化
                                if(!settings.getString("lastPopupId",
                                        "").equals(popupId)) {
                                    // Storing the id right away means a later onStart that
                                    // receives the same popupId finds it already recorded and
                                    // skips the popup.
                                    showPopup = true;

                                    // 最新のpopupIdをセット
                                    SharedPreferences.Editor editor = settings.edit();
                                    // 設定項目に表示した最後のポップアップIDを保存
                                    editor.putString("lastPopupId", popupId);
                                    // 入力値を保存
                                    editor.commit();
                                }
                            }else if (aDiv.id().equals("popupImageUrl")) {
                                popupImageUrl = aDiv.text();
                            }else if (aDiv.id().equals("popupLinkUrl")) {
                                popupLinkUrl = aDiv.text();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The popup is added to the activity's topFrameLayout rather than to this
                // fragment's view; any failure while building it, such as the container being
                // missing, is printed and ignored.
                if (showPopup) {
                    try {
                        // fl is used later inside the close listener, which removes the same frame
                        // from it.
                        FrameLayout fl = (FrameLayout)getActivity().
                                findViewById(R.id.topFrameLayout);
                        LayoutInflater inflater = (LayoutInflater)getActivity()
                                .getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                        final FrameLayout frame = (FrameLayout) inflater.inflate
                                (R.layout.popup, null);
                        fl.addView(frame);

                        // The image is loaded asynchronously through getImageAsync, so the frame
                        // can appear before its picture has arrived.
                        ImageButton popupImageButton =
                                (ImageButton)frame.findViewById(R
                                        .id.popupImageButton);
                        // 画像は非同期で取得
                        getImageAsync(popupImageUrl, popupImageButton);

                        // フェードイン
                        final AlphaAnimation animation;
                        // Fades the frame in from fully transparent to opaque over 300 ms.
                        animation = new AlphaAnimation(0, 1);
                        animation.setDuration(300);
                        frame.startAnimation(animation);

                        // Asks the container to redraw now that the frame has been added.
                        fl.invalidate();

                        ImageButton popupCloseImageButton =
                                (ImageButton)frame.findViewById(R
                                        .id.popupCloseImageButton);
                        popupCloseImageButton.setOnClickListener(
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Removing the frame is the only way the popup disappears; the
                                // dialog is not tied to back-key handling.
                                fl.removeView(frame);
                            }
                        });
                        popupImageButton.setOnClickListener(
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // A tap with no link does nothing; otherwise the link opens in the
                                // browser and the popup stays until the user closes it.
                                if (popupLinkUrl != null &&
                                        popupLinkUrl.length() != 0) {

                                    Uri uri = Uri.parse(popupLinkUrl);

                                    // ブラウザを起動
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    // This intent sets no task flags, unlike the other browser
                                    // launches in this class.
                                    startActivity(intent);
                                }

                            }
                        });

                    } catch (Exception e) {

                        e.printStackTrace();
                        // 画面が閉じられていて遷移できなかった場合は何もしない
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // 非同期で画像を取得
    public void getImageAsync(final String imageUrl, final ImageButton imageButton) {

        // Downloads and decodes a bitmap off the UI thread, then puts it on the button only while
        // the fragment is still added. A failed download yields null, and the button is made
        // visible anyway.
        new AsyncTask<String, Integer, Bitmap>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Bitmap doInBackground(String... params) {

                // try-with-resources closes the stream even when decoding throws; decodeStream
                // also returns null for data it cannot decode.
                try (InputStream in = new URL(imageUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                }

                return null;

            }

            @Override
            protected void onPostExecute(Bitmap image) {

                try{
                    // 画面に追加されていない場合は処理を終了
                    if (!isAdded()) return;

                    // image may be null here, which sets no picture while still making the button
                    // visible.
                    imageButton.setImageBitmap(image);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 未インストールならマーケットに行くダイアログ：自分の名字
     */
    private void confirmMarketMyojiAndroid() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_android_not_installed);
        dialog.setMessage(R.string.myoji_android_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=net.myoji_yurai.myojiAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：ニュースアプリ
     */
    private void confirmMarketMnkNews() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.mnk_news_not_installed);
        dialog.setMessage(R.string.mnk_news_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=net.mnk_news.mnkNews");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：家紋
     */
    private void confirmMarketMyojiKamon() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_kamon_not_installed);
        dialog.setMessage(R.string.myoji_kamon_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=net.myoji_yurai.myojiKamon");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：家系図ニッポン
     */
    private void confirmMarketMyojiFamilyTreeNippon() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_familytree_nippon_not_installed);
        dialog.setMessage(R.string
                .myoji_familytree_nippon_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 紹介ページへ遷移
                Uri uri = Uri.parse(
                        "https://www.app-publisher" +
                                ".example/landingpage/FamilyTreeNippon/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：名字戦国
     */
    private void confirmMarketMyojiSengoku() {
        // Same pattern as the previous method, opening another web introduction page on yes.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_sengoku_not_installed);
        dialog.setMessage(R.string.myoji_sengoku_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 紹介ページへ遷移
                Uri uri = Uri.parse(
                        "https://www.app-publisher" +
                                ".example/landingpage/Sengoku1/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：名字戦国３
     */
    private void confirmMarketMyojiSengoku3() {
        // Same pattern, but yes opens an https store URL, which a browser can handle when no store
        // app handles it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_sengoku3_not_installed);
        dialog.setMessage(R.string.myoji_sengoku3_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "https://play.google" +
                                ".com/store/apps/details?id" +
                                "=net.myoji_yurai.myojiSengoku3");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：家系図
     */
    private void confirmMarketMyojiFamilyTree() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.myoji_family_tree_not_installed);
        dialog.setMessage(R.string.myoji_family_tree_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=" +
                                "net.myoji_yurai.myojiFamilyTree");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：神社
     */
    private void confirmMarketJinja() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.jinja_not_installed);
        dialog.setMessage(R.string.jinja_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=" +
                                "net.valmetro.jinja");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：御朱印帳
     */
    private void confirmMarketGoshuin() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.goshuin_not_installed);
        dialog.setMessage(R.string.goshuin_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "market://details?id=" +
                                "net.valmetro.goshuin");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    /**
     * 未インストールならマーケットに行くダイアログ：お城
     */
    private void confirmMarketOshiro() {
        // Used by shortcut 08's second entry; yes opens an https store URL for that package.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.oshiro_not_installed);
        dialog.setMessage(R.string.oshiro_confirm_goto_market);
        dialog.setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // マーケットへ遷移
                Uri uri = Uri.parse(
                        "https://play.google" +
                                ".com/store/apps/details" +
                                "?id=net.oshiro_iine.oshiro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }




    // トップページのバナーリンクを動的に取得
    void getButtonLink() {

        // 非同期処理を開始する
        new AsyncTask<Void, Void, Void>() {

            // Holds the state of one banner fetch: the raw page text plus, for each of two banner
            // buttons, up to three candidates, each with an image URL, an analytics id and a
            // target URL. The task parses in the background and then picks one candidate per
            // button on the UI thread.
            String result;
            String bannerTop1_1image;
            String bannerTop1_1analytics;
            String bannerTop1_1url;
            String bannerTop1_2image;
            String bannerTop1_2analytics;
            String bannerTop1_2url;
            String bannerTop1_3image;
            String bannerTop1_3analytics;
            String bannerTop1_3url;

            // The second button's candidates, parsed from the same page and chosen independently
            // of the first button's.
            String bannerTop2_1image;
            String bannerTop2_1analytics;
            String bannerTop2_1url;
            String bannerTop2_2image;
            String bannerTop2_2analytics;
            String bannerTop2_2url;
            String bannerTop2_3image;
            String bannerTop2_3analytics;
            String bannerTop2_3url;



            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {

                    // Same fetch as getPopup, but Jsoup parsing runs here in doInBackground, so
                    // only the extracted strings are handed to the UI thread.
                    URL url = new URL("https://www" +
                            ".app-publisher.example/android/otera/bannerLink.html");
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    // The same fixed ClientName header as in getPopup.
                    con.setRequestProperty("ClientName", "myojiAndroid");
                    InputStream is = con.getInputStream();
                    InputStreamReader reader = new InputStreamReader(is);
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[1024];
                    int read;
                    while ((read = reader.read(buf)) >= 0) {
                        sb.append(buf, 0, read);
                    }
                    reader.close();
                    con.disconnect();
                    // The raw text is kept in result, but from here on only the parsed fields are
                    // used.
                    result = sb.toString();

                    // 取得したHTMLからJsoupで各種情報を分解
                    // 全divタグ取得
                    Document document = Jsoup.parse(result);
                    Elements divs = document.select("div");

                    if (divs.size() != 0) {
                        for (Element aDiv : divs) {

                            // Each div id maps to exactly one field; an absent div leaves its
                            // field null, and a candidate whose image field is null is left out of
                            // the list later.
                            if (aDiv.id().equals("bannerTop1_1image")) {
                                // 画像ファイルパス
                                bannerTop1_1image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop1_1analytics")) {
                                bannerTop1_1analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop1_1url")) {
                                bannerTop1_1url = aDiv.text();
                            }else if (aDiv.id().equals("bannerTop1_2image")) {
                                // 画像ファイルパス
                                bannerTop1_2image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop1_2analytics")) {
                                bannerTop1_2analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop1_2url")) {
                                bannerTop1_2url = aDiv.text();
                            }else if (aDiv.id().equals("bannerTop1_3image")) {
                                // 画像ファイルパス
                                bannerTop1_3image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop1_3analytics")) {
                                bannerTop1_3analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop1_3url")) {
                                bannerTop1_3url = aDiv.text();
                            }else if (aDiv.id().equals("bannerTop2_1image")) {
                                // 画像ファイルパス
                                bannerTop2_1image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop2_1analytics")) {
                                bannerTop2_1analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop2_1url")) {
                                bannerTop2_1url = aDiv.text();
                            }else if (aDiv.id().equals("bannerTop2_2image")) {
                                // 画像ファイルパス
                                bannerTop2_2image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop2_2analytics")) {
                                bannerTop2_2analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop2_2url")) {
                                bannerTop2_2url = aDiv.text();
                            }else if (aDiv.id().equals("bannerTop2_3image")) {
                                // 画像ファイルパス
                                bannerTop2_3image = aDiv.text();
                            } else if (aDiv.id().equals
                                    ("bannerTop2_3analytics")) {
                                bannerTop2_3analytics = aDiv.text();
                            } else if (aDiv.id().equals("bannerTop2_3url")) {
                                bannerTop2_3url = aDiv.text();
                            }

                        }
                    }


                } catch (Exception e) {
                }

                // Any failure leaves the fields null, so onPostExecute builds empty lists and
                // shows nothing.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {



                    // A candidate enters the list only when its image URL is non-empty; its url
                    // and analytics may still be null, and both are checked again before use.
                    List<Map<String, String>> buttonList = new
                            ArrayList<Map<String, String>>();
                    if(bannerTop1_1image != null &&
                            bannerTop1_1image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop1_1image);
                        hashmap.put("url", bannerTop1_1url);
                        hashmap.put("analytics", bannerTop1_1analytics);
                        buttonList.add(hashmap);
                    }
                    if(bannerTop1_2image != null &&
                            bannerTop1_2image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop1_2image);
                        hashmap.put("url", bannerTop1_2url);
                        hashmap.put("analytics", bannerTop1_2analytics);
                        buttonList.add(hashmap);
                    }
                    if(bannerTop1_3image != null &&
                            bannerTop1_3image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop1_3image);
                        hashmap.put("url", bannerTop1_3url);
                        hashmap.put("analytics", bannerTop1_3analytics);
                        buttonList.add(hashmap);
                    }

                    // The index is Math.random() in [0, 1) times the candidate count, truncated.
                    // It always lands in 0 to n-1; with 3 candidates, 0.72 gives 2.16 and then 2.
                    // The click listener below keeps its own copy of rand for tap time.
                    if (!buttonList.isEmpty()) {

                        // 配列が取得できていたらランダムで１広告分の画像ＵＲＬと遷移先を取得
                        rand =
                                (int)(Math.random() * buttonList.size());

                        // getView() can be null if the fragment has left its screen; the resulting
                        // exception lands in the catch at the end and nothing is shown.
                        ImageButton ib = (ImageButton) getView().findViewById
                                (R.id.bannerButton);

                        // The button is made visible as soon as a candidate exists, before its
                        // image has loaded.
                        ib.setVisibility(View.VISIBLE);

                        if (buttonList.get(rand).get("image") != null &&
                                buttonList.get(rand)
                                        .get("image").length() !=
                                        0) {
                            // GIF images go through Glide so they animate; other images go through
                            // getImageAsyncBanner, which decodes a single still frame.
                            if (buttonList.get(rand)
                                    .get("image").endsWith(".gif")) {
                                // gifアニメも再生させたいのでglideを利用する
                                Glide.with(getActivity())
                                        .load(buttonList.get(rand)
                                                .get("image"))
                                        .into(ib);

                            } else {
                                // 画像は単発のため非同期で取得すればよい
                    getImageAsyncBanner(buttonList.get(rand).get("image"),ib);
                            }
                        }

                        // The previous listener is cleared first, so a candidate without a URL
                        // does not keep the target of a banner shown earlier on this button.
                        ib.setOnClickListener(null);
                        if (buttonList.get(rand)
                                .get("url") != null &&
                                buttonList.get(rand)
                                        .get("url").length() != 0) {

                            final int tapRand = rand;
                            ib.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The tap is logged only when the candidate has a non-empty
                                    // analytics id, which becomes the ITEM_ID of a SELECT_CONTENT
                                    // event in the bannerTop category.
                                    if (buttonList.get(tapRand)
                                            .get("analytics") != null &&
                                            buttonList.get(tapRand)
                                                    .get("analytics").length() !=
                                                    0) {
                                        // 分析用ログを出力
                                        FirebaseAnalytics mFirebaseAnalytics;
                                        mFirebaseAnalytics =
                                                FirebaseAnalytics.getInstance
                                                        (getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics
                                                        .Param.ITEM_ID,
                                                buttonList.get(tapRand)
                                                        .get("analytics"));
                                        bundle
                                                .putString(FirebaseAnalytics
                                                .Param.ITEM_NAME,
                                                "Tap");
                                        bundle.putString(FirebaseAnalytics
                                                        .Param.ITEM_CATEGORY,
                                                "bannerTop");
                                        mFirebaseAnalytics.logEvent(
                                                FirebaseAnalytics.Event
                                                        .SELECT_CONTENT, bundle);
                                    }

                                    // ブラウザを起動
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(buttonList.get(tapRand)
                                            .get("url")));
                                    // The target opens in the browser without task flags, on top
                                    // of this app's task.
                                    startActivity(intent);
                                }
                            });

                        }

                    }


                    // The second banner button repeats the same list building and random choice
                    // with its own three candidates and rand2.
                    List<Map<String, String>> buttonList2 = new
                            ArrayList<Map<String, String>>();
                    if(bannerTop2_1image != null &&
                            bannerTop2_1image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop2_1image);
                        hashmap.put("url", bannerTop2_1url);
                        hashmap.put("analytics", bannerTop2_1analytics);
                        buttonList2.add(hashmap);
                    }
                    if(bannerTop2_2image != null &&
                            bannerTop2_2image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop2_2image);
                        hashmap.put("url", bannerTop2_2url);
                        hashmap.put("analytics", bannerTop2_2analytics);
                        buttonList2.add(hashmap);
                    }
                    if(bannerTop2_3image != null &&
                            bannerTop2_3image.length() != 0) {
                        Map<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("image", bannerTop2_3image);
                        hashmap.put("url", bannerTop2_3url);
                        hashmap.put("analytics", bannerTop2_3analytics);
                        buttonList2.add(hashmap);
                    }

                    // For example, with only bannerTop2_2image present the list has one entry and
                    // rand2 is always 0.
                    if (!buttonList2.isEmpty()) {

                        // 配列が取得できていたらランダムで１広告分の画像ＵＲＬと遷移先を取得
                        rand2 =
                                (int)(Math.random() * buttonList2.size());

                        // Same visibility, image and listener steps as the first button, applied
                        // to banner2Button.
                        ImageButton ib = (ImageButton) getView().findViewById
                                (R.id.banner2Button);

                        ib.setVisibility(View.VISIBLE);

                        if (buttonList2.get(rand2).get("image") != null &&
                                buttonList2.get(rand2)
                                        .get("image").length() !=
                                        0) {
                            // Same GIF rule: animated files through Glide, still images through
                            // getImageAsyncBanner.
                            if (buttonList2.get(rand2)
                                    .get("image").endsWith(".gif")) {
                                // gifアニメも再生させたいのでglideを利用する
                                Glide.with(getActivity())
                                        .load(buttonList2.get(rand2)
                                                .get("image"))
                                        .into(ib);

                            } else {
                                // 画像は単発のため非同期で取得すればよい
                    getImageAsyncBanner(buttonList2.get(rand2).get("image"),ib);
                            }
                        }

                        // Cleared for the same reason as on the first button, so a URL-less
                        // candidate leaves the button untappable.
                        ib.setOnClickListener(null);
                        if (buttonList2.get(rand2)
                                .get("url") != null &&
                                buttonList2.get(rand2)
                                        .get("url").length() != 0) {

                            // Taken once here so each tap uses the index chosen for this run, as
                            // on the first button.
                            final int tapRand2 = rand2;
                            ib.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (buttonList2.get(tapRand2)
                                            .get("analytics") != null &&
                                            buttonList2.get(tapRand2)
                                                    .get("analytics").length() !=
                                                    0) {
                                        // 分析用ログを出力
                                        FirebaseAnalytics mFirebaseAnalytics;
                                        mFirebaseAnalytics =
                                                FirebaseAnalytics.getInstance
                                                        (getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics
                                                        .Param.ITEM_ID,
                                                buttonList2.get(tapRand2)
                                                        .get("analytics"));
                                        bundle
                                                .putString(FirebaseAnalytics
                                                .Param.ITEM_NAME,
                                                "Tap");
                                        bundle.putString(FirebaseAnalytics
                                                        .Param.ITEM_CATEGORY,
                                                "bannerTop");
                                        mFirebaseAnalytics.logEvent(
                                                FirebaseAnalytics.Event
                                                        .SELECT_CONTENT, bundle);
                                    }

                                    // ブラウザを起動
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(buttonList2.get(tapRand2)
                                            .get("url")));
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                    // 画面が閉じられていた場合は何もしない
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

//  非同期で画像を取得
    public void getImageAsyncBanner(final String imageUrl,
                             final ImageButton imageButton) {

        // Same download and decode as getImageAsync, except that onPostExecute sets the bitmap
        // without checking isAdded; exceptions there are printed.
        new AsyncTask<String, Integer, Bitmap>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Bitmap doInBackground(String... params) {

                try (InputStream in = new URL(imageUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                }

                return null;

            }

            @Override
            protected void onPostExecute(Bitmap image) {

                try{

                    // A null image sets no picture, while the button, already made visible in
                    // getButtonLink, is made visible again.
                    imageButton.setImageBitmap(image);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /*インターフェース*/
    public interface OnFragmentInteractionListener {
        /**
         * Callback for a hosting activity; this class keeps one in mListener and clears it in
         * onDetach.
         */
        void onFragmentInteraction( Uri uri );
    }

    /**
     * Listener for the membership dialogs in shortcut 02: only the neutral button, the
     * registration action, opens JoinPremiumFragment on the back stack, and other buttons do
     * nothing here.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Those dialogs attach this listener only to their neutral button, so BUTTON_NEUTRAL
            // is the one case that arrives.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    // pro会員
                    {
                    FragmentTransaction transaction = getFragmentManager
                            ().beginTransaction();

                    JoinPremiumFragment joinPremiumFragment = new
                            JoinPremiumFragment();
                    transaction.replace(R.id.fragment, joinPremiumFragment
                            , joinPremiumFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                    break;
            }
        }
    }

    // 未ログイン時のダイアログ用リスナ
    public class NoLoginListener implements DialogInterface.OnClickListener{
        /**
         * Shared by the logged-out dialogs of shortcut 02 and of menu_add; the button pressed
         * decides between the login screen and registration.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            FragmentTransaction transaction = getFragmentManager
                    ().beginTransaction();

            // BUTTON_POSITIVE opens PreferenceFragment as the login screen and BUTTON_NEUTRAL
            // opens UserRegistSelectFragment; the tags are literal names that match the classes'
            // simple names.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ログイン
                    transaction.replace(R.id.fragment,
                            new PreferenceFragment(),
                            "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // 新規登録
                    transaction.replace(R.id.fragment,
                            new UserRegistSelectFragment(),
                            "UserRegistSelectFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }

        }
    }
}
