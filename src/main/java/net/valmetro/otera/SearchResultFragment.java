/*
 * Shows temple search results as a paged list and as a Google map, and lets the user save the
 * search or add a temple. onCreate copies the fragment arguments into fields. onStart and the page
 * buttons then show a progress dialog and start a worker thread running run(). run() calls doGet
 * to send the search as a GET query, turns the JSON reply into results and signals the handler. On
 * the UI thread the handler rebuilds the list rows, the paging buttons, the condition text and the
 * title, then asks the map for onMapReady, which draws coloured markers and moves the camera. The
 * page, shownPage, responseText, results and progressDialog fields are shared between these
 * threads and callbacks.
 */
package net.valmetro.otera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Runnable, the fragment itself is the fetch job passed to new Thread(this). As an
 * OnMapReadyCallback, every getMapAsync(this) call ends in onMapReady, which redraws the map from
 * the current results.
 */
public class SearchResultFragment extends Fragment implements Runnable, OnMapReadyCallback {

    private OnFragmentInteractionListener mListener;

    /**
     * These keys name entries in the argument Bundle read by onCreate and written by
     * onSaveInstanceState. Only ARG_PARAM1 is read without a containsKey check, so arguments
     * without it leave keyword null.
     */
    private static final String ARG_PARAM1 = "keyword";
    private static final String ARG_PARAM2 = "prefecture";
    private static final String ARG_PARAM3 = "kind";
    private static final String ARG_PARAM4 = "longitude";
    private static final String ARG_PARAM5 = "latitude";
    private static final String ARG_PARAM6 = "categoryId";
    private static final String ARG_PARAM7 = "categoryName";
    private static final String ARG_PARAM8 = "distance";
    private static final String ARG_PARAM9 = "zoom";
    private static final String ARG_PARAM10 = "visitedFlg";
    private static final String ARG_PARAM11 = "planFlg";
    private static final String ARG_PARAM12 = "unVisitedFlg";
    private static final String ARG_PARAM13 = "autographFlg";
    private static final String ARG_PARAM14 = "favoriteFlg";
    private static final String ARG_PARAM15 = "jbName";
    private static final String ARG_PARAM16 = "gods";
    private static final String ARG_PARAM17 = "oldCountry";
    private static final String ARG_PARAM18 = "address";
    private static final String ARG_PARAM19 = "denomination";
    private static final String ARG_PARAM20 = "recordCheckBox";
    private static final String ARG_PARAM21 = "autographExistCheckBox";
    private static final String ARG_PARAM22 = "mainJbCheckBox";

    SqliteUserData sqliteUserData;
    /**
     * The worker thread writes this and the handler reads it. null means doGet threw, and an empty
     * body or "fail" is treated as having no usable results.
     */
    String responseText; //サーバーから取得したテキスト
    /**
     * This is kept as a string because it goes straight into the "page" query parameter. The page
     * buttons change it before a fetch, and the handler puts it back to shownPage when the fetch
     * gives nothing usable.
     */
    String page = "1"; //ページ数
    /**
     * The handler sets this to the last page it drew successfully. Example: on page 3, pressing
     * next makes page "4"; if that fetch fails, page returns to "3", so the next press asks for 4
     * again instead of 5.
     */
    String shownPage = "1"; //表示中のページ数
    String keyword = ""; //キーワード
    /**
     * Integer.parseInt of this indexes prefectureKanji. The default "00" parses to 0, the empty
     * first entry, so no prefecture name is shown.
     */
    String prefecture = "00"; //都道府県
    /**
     * The search type code, which picks the condition label, the query parameters and the camera
     * rule. Going by the labels built in onCreateView: "0" temple name, "1" main deity, "2"
     * address, "3" denomination, "4" category, "5" old province, "6" within a distance of a
     * position, "7" nearby temples, "8" full text. "00" and "" send the whole set of detailed
     * filter fields.
     */
    String kind = "0"; //検索の種類
    /**
     * run() replaces this only on a usable response, so it can still hold the previous page. Each
     * map has the keys set in parseJSON. It is read by the handler, by the row click listeners
     * when a row is tapped, and by onMapReady.
     */
    List<Map<String, Object>> results; //サーバーから取得し、JSONオブジェクトを変換したものを格納するリスト

    /**
     * distance is a radius in km and is sent only when non-zero. zoom is used by onMapReady only
     * for kinds "00" and "", and a value of 0 there means the fixed zoom of 13.
     */
    int distance = 0;
    int zoom = 0;
    /**
     * An exact 0 in either coordinate counts as "no location": it is not saved in
     * onSaveInstanceState, not sent by doGet, and not used to place the camera.
     */
    double longitude;
    double latitude;
    String categoryId;
    String categoryName;
    String visitedFlg;
    String planFlg;
    String unVisitedFlg;
    String autographFlg;
    String favoriteFlg;
    String jbName;
    String gods;
    String oldCountry;
    String address;
    String denomination;
    /**
     * doGet can switch recordCheckBox from false to true based on the "recordCheckBox" preference,
     * and it never switches it back. mainJbCheckBox starts true, so isMain=1 is sent unless the
     * arguments say false.
     */
    boolean recordCheckBox = false;
    boolean autographExistCheckBox = false;
    boolean mainJbCheckBox = true;

    /**
     * One field is shared by every fetch and by the save task. Each start creates a new dialog and
     * overwrites the reference, and the handler and onPostExecute dismiss whichever dialog the
     * field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private MapView mMapView;
    private GoogleMap mGoogleMap;

    private String[] strings = {"お寺名で検索", "御本尊で検索", "住所検索", "宗派検索", "駅名検索", "全文検索"};

    //都道府県名
    List<String> prefectureKanji = Arrays.asList(
            "", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
            "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県",
            "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府",
            "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県",
            "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "鹿児島県", "沖縄県", "");

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all search
     * input arrives through setArguments and is read in onCreate.
     */
    public SearchResultFragment() {
        // Required empty public constructor
    }

    //画面が作成された時の処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its declared default. With arguments, each key other
        // than keyword replaces its default only when present: a missing "kind" stays "0" and a
        // missing "mainJbCheckBox" stays true.
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2)) {
                prefecture = getArguments().getString(ARG_PARAM2);
            }
            if (getArguments().containsKey(ARG_PARAM3)) {
                kind = getArguments().getString(ARG_PARAM3);
            }
            if (getArguments().containsKey(ARG_PARAM4)) {
                longitude = getArguments().getDouble(ARG_PARAM4);
            }
            if (getArguments().containsKey(ARG_PARAM5)) {
                latitude = getArguments().getDouble(ARG_PARAM5);
            }
            if (getArguments().containsKey(ARG_PARAM6)) {
                categoryId = getArguments().getString(ARG_PARAM6);
            }
            if (getArguments().containsKey(ARG_PARAM7)) {
                categoryName = getArguments().getString(ARG_PARAM7);
            }
            if (getArguments().containsKey(ARG_PARAM8)) {
                distance = getArguments().getInt(ARG_PARAM8);
            }
            if (getArguments().containsKey(ARG_PARAM9)) {
                zoom = getArguments().getInt(ARG_PARAM9);
            }
            if (getArguments().containsKey(ARG_PARAM10)) {
                visitedFlg = getArguments().getString(ARG_PARAM10);
            }
            if (getArguments().containsKey(ARG_PARAM11)) {
                planFlg = getArguments().getString(ARG_PARAM11);
            }
            if (getArguments().containsKey(ARG_PARAM12)) {
                unVisitedFlg = getArguments().getString(ARG_PARAM12);
            }
            if (getArguments().containsKey(ARG_PARAM13)) {
                autographFlg = getArguments().getString(ARG_PARAM13);
            }
            if (getArguments().containsKey(ARG_PARAM14)) {
                favoriteFlg = getArguments().getString(ARG_PARAM14);
            }
            if (getArguments().containsKey(ARG_PARAM15)) {
                jbName = getArguments().getString(ARG_PARAM15);
            }
            if (getArguments().containsKey(ARG_PARAM16)) {
                gods = getArguments().getString(ARG_PARAM16);
            }
            if (getArguments().containsKey(ARG_PARAM17)) {
                oldCountry = getArguments().getString(ARG_PARAM17);
            }
            if (getArguments().containsKey(ARG_PARAM18)) {
                address = getArguments().getString(ARG_PARAM18);
            }
            if (getArguments().containsKey(ARG_PARAM19)) {
                denomination = getArguments().getString(ARG_PARAM19);
            }
            if (getArguments().containsKey(ARG_PARAM20)) {
                recordCheckBox = getArguments().getBoolean(ARG_PARAM20);
            }
            if (getArguments().containsKey(ARG_PARAM21)) {
                autographExistCheckBox = getArguments().getBoolean(ARG_PARAM21);
            }
            if (getArguments().containsKey(ARG_PARAM22)) {
                mainJbCheckBox = getArguments().getBoolean(ARG_PARAM22);
            }
        }
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets()); //データベースのインスタンスを作成
    }

    //状態を保存する
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null strings, non-zero numbers and true booleans are written. A zero
        // coordinate, a zero distance or zoom, and a false checkbox are left out of the Bundle.
        if (keyword != null) {
            outState.putString(ARG_PARAM1, keyword);
        }
        if (prefecture != null) {
            outState.putString(ARG_PARAM2, prefecture);
        }
        if (kind != null) {
            outState.putString(ARG_PARAM3, kind);
        }
        if (longitude != 0) {
            outState.putDouble(ARG_PARAM4, longitude);
        }
        if (latitude != 0) {
            outState.putDouble(ARG_PARAM5, latitude);
        }
        if (categoryId != null) {
            outState.putString(ARG_PARAM6, categoryId);
        }
        if (categoryName != null) {
            outState.putString(ARG_PARAM7, categoryName);
        }
        if (distance != 0) {
            outState.putInt(ARG_PARAM8, distance);
        }
        if (zoom != 0) {
            outState.putInt(ARG_PARAM9, zoom);
        }
        if (visitedFlg != null) {
            outState.putString(ARG_PARAM10, visitedFlg);
        }
        if (planFlg != null) {
            outState.putString(ARG_PARAM11, planFlg);
        }
        if (unVisitedFlg != null) {
            outState.putString(ARG_PARAM12, unVisitedFlg);
        }
        if (autographFlg != null) {
            outState.putString(ARG_PARAM13, autographFlg);
        }
        if (favoriteFlg != null) {
            outState.putString(ARG_PARAM14, favoriteFlg);
        }
        if (jbName != null) {
            outState.putString(ARG_PARAM15, jbName);
        }
        if (gods != null) {
            outState.putString(ARG_PARAM16, gods);
        }
        if (oldCountry != null) {
            outState.putString(ARG_PARAM17, oldCountry);
        }
        if (address != null) {
            outState.putString(ARG_PARAM18, address);
        }
        if (denomination != null) {
            outState.putString(ARG_PARAM19, denomination);
        }
        if (recordCheckBox) {
            outState.putBoolean(ARG_PARAM20, recordCheckBox);
        }
        if (autographExistCheckBox) {
            outState.putBoolean(ARG_PARAM21, autographExistCheckBox);
        }
        if (mainJbCheckBox) {
            outState.putBoolean(ARG_PARAM22, mainJbCheckBox);
        }
        super.onSaveInstanceState(outState);
    }

    //画面が作成された時の処理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true); //このフラグメントでメニューを使う

        View view = inflater.inflate(R.layout.search_result, container, false);

        // The text is HTML rendered through Html.fromHtml, with the search value in red. Example:
        // kind "2", prefecture "13", keyword "千代田区" gives 【住所で検索】住所：<font
        // color=#ff0000>東京都千代田区</font>. The handler rebuilds the same text after each successful
        // fetch and adds the result count.
        String condition = "";
        //検索条件を生成
        if (kind.equals("0")) {
            condition += "【お寺名で検索】";
            condition += "お寺名：<font color=#ff0000>" + keyword + "</font>";
        } else if (kind.equals("1")) {
            condition += "【本尊で検索】";
            condition += "本尊名：<font color=#ff0000>" + keyword + "</font>";
        } else if (kind.equals("2")) {
            condition += "【住所で検索】";
            condition += "住所：<font color=#ff0000>";
            if (prefecture != null) {
                // prefectureKanji has 49 entries (indexes 0 to 48): an empty first and last entry
                // with the 47 prefectures between them. "13" selects 東京都. A value that is not a
                // number throws NumberFormatException here, while the view is being created.
                condition += prefectureKanji.get(Integer.parseInt(prefecture));
            }
            condition += keyword + "</font>";
        } else if (kind.equals("3")) {
            condition += "【宗派で検索】";
            condition += "宗派名：<font color=#ff0000>" + keyword + "</font>";
        } else if (kind.equals("7")) {
            condition += "【近くのお寺を検索】";
        } else if (kind.equals("4")) {
            // For kind "4" the category name is the whole label, with no bracketed prefix and no
            // red value.
            condition += categoryName;

            //カテゴリー検索のときは保存ボタンを表示しない
            View saveButton = view.findViewById(R.id.saveButton);
            saveButton.setVisibility(View.GONE);
        } else if (kind.equals("5")) {
            condition += "【旧国名で検索】";
            condition += "<font color=#ff0000>" + keyword + "</font>";
        } else if (kind.equals("6")) {
            condition += "【位置から検索】";
            // The label shows the distance field in km. Example: distance 5 gives 指定位置から5km以内.
            condition += "指定位置から<font color=#ff0000>" + distance + "km以内</font>";
        } else if (kind.equals("8")) {
            condition += "【全文検索】";
            condition += "<font color=#ff0000>" + keyword + "</font>";
        }
        TextView text = (TextView) view.findViewById(R.id.searchConditionTextView);
        text.setText(Html.fromHtml(condition));

        //次ページ表示ボタンのリスナーを登録
        Button nextPage = (Button) view.findViewById(R.id.nextButton);
        // Both paging listeners are fields defined below. They change page and start a new fetch
        // thread, and the handler sets whether each button is enabled after every successful page.
        nextPage.setOnClickListener(nextSearchListener);

        //前ページ表示ボタンのリスナーを登録
        Button previousPage = (Button) view.findViewById(R.id.previousButton);
        previousPage.setOnClickListener(previousSearchListener);

        //お気に入り検索保存ボタンの設定
        if (kind.equals("00") || kind.equals("")) {
            View saveButton = view.findViewById(R.id.saveButton);
            saveButton.setVisibility(View.GONE);
        }
        // There are three checks in order. If the stored email or hashed password is empty, the
        // login or register dialog appears. If the host activity's isPremium is "0", the
        // membership prompt appears. Otherwise a confirmation dialog leads to the background POST.
        view.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ログイン処理メイン
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                if (email.length() == 0 || hashedPassword.length() == 0) { //未ログインの時はログイン画面を表示する
                    new AlertDialog.Builder(getActivity())
                            .setTitle("検索条件の保存")
                            .setMessage("検索条件の保存には、プレミアム会員・Pro会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    // This casts the host activity to TemplateActivity to read its isPremium
                    // string, so the host must be that type for the save button to work.
                    if (((TemplateActivity) getActivity()).isPremium.equals("0")) { //ユーザーIDがPRO会員ではないとき
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お気に入り検索保存")
                                .setMessage("この機能は、プレミアム会員・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                .setNeutralButton("プレミアム・Pro会員登録", new JoinPremiumListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お気に入り検索保存")
                                .setMessage("検索条件を保存します。よろしいですか？")
                                .setPositiveButton("保存する", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Running on THREAD_POOL_EXECUTOR keeps this upload from
                                        // waiting in the serial AsyncTask queue behind other
                                        // tasks.
                                        new AsyncTask<Void, Void, Void>() {
                                            // This stays empty when the request throws or gets a
                                            // non-2xx status, and onPostExecute reports that the
                                            // same way as a "fail" body.
                                            String result = "";

                                            @Override
                                            protected void onPreExecute() {
                                                // This reuses the shared progressDialog field, so a
                                                // search fetch dialog that is still showing is no
                                                // longer referenced and will not be dismissed by the
                                                // handler.
                                                progressDialog = new ProgressDialog(getActivity());//インスタンスを生成
                                                progressDialog.setTitle("通信中");
                                                progressDialog.setMessage("データ保存中・・・");
                                                progressDialog.setIndeterminate(false);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progressDialog.setCancelable(true);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                                progressDialog.show();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    //送信先URL
                                                    String https_url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/insertSavedSearch.htm";

                                                    //MultipartBodyで送る内容を作成
                                                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                                    // Only keyword, prefecture, the coordinates (kinds 6
                                                    // and 7), categoryId, distance, kind and the login
                                                    // pair carry this fragment's state. The other form
                                                    // fields are sent as fixed empty strings or "0". A
                                                    // null keyword is sent as an empty string and a null
                                                    // categoryId as "0".
                                                    builder.addFormDataPart("name", "");

                                                    //jbkind
                                                    builder.addFormDataPart("jbKind", "2");

                                                    //keyword
                                                    if (keyword != null) {
                                                        builder.addFormDataPart("keyword", keyword);
                                                    } else {
                                                        builder.addFormDataPart("keyword", "");
                                                    }

                                                    //prefecture
                                                    builder.addFormDataPart("prefecture", prefecture);

                                                    //longitude
                                                    if (kind.equals("7") || kind.equals("6")) { //近くのお寺を探す、位置から探す
                                                        builder.addFormDataPart("longitude", Double.toString(longitude));
                                                        builder.addFormDataPart("latitude", Double.toString(latitude));
                                                    }

                                                    //categoryid
                                                    if (categoryId != null) {
                                                        builder.addFormDataPart("categoryId", categoryId);
                                                    } else {
                                                        builder.addFormDataPart("categoryId", "0");
                                                    }

                                                    //distance
                                                    builder.addFormDataPart("distance", Integer.toString(distance));

                                                    //oldcountry
                                                    builder.addFormDataPart("oldCountry", "");

                                                    //zoom
                                                    builder.addFormDataPart("zoom", "0");

                                                    //本尊
                                                    builder.addFormDataPart("gods", "");

                                                    //宗派
                                                    builder.addFormDataPart("denomination", "");

                                                    //お寺名
                                                    builder.addFormDataPart("jbName", "");

                                                    //訪問済
                                                    builder.addFormDataPart("visitedFlg", "0");

                                                    //予定帳
                                                    builder.addFormDataPart("planFlg", "0");

                                                    //未訪問
                                                    builder.addFormDataPart("unVisitedFlg", "0");

                                                    //お気に入り
                                                    builder.addFormDataPart("favoriteFlg", "0");

                                                    //御朱印
                                                    builder.addFormDataPart("autographFlg", "0");

                                                    //住所
                                                    builder.addFormDataPart("address", "");

                                                    //flgDel
                                                    builder.addFormDataPart("flgDel", "0");

                                                    //kind
                                                    builder.addFormDataPart("kind", kind);

                                                    //email
                                                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                                    // The same preference entries checked before the
                                                    // dialog opened supply the email and hashed
                                                    // password.
                                                    builder.addFormDataPart("email", pref.getString(getText(R.string.email).toString(), ""));

                                                    //hashedPassword
                                                    builder.addFormDataPart("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), ""));

                                                    //MultipartBodyを作成
                                                    MultipartBody req = builder.build();

                                                    //OkHttpClient（通信を行うオブジェクト）を作成
                                                    OkHttpClient client = new OkHttpClient();

                                                    //このURLに対してPOSTリクエストをする
                                                    Request request = new Request.Builder()
                                                            .header("ClientName", "myojiAndroid")
                                                            .url(https_url) //POSTするURL
                                                            .post(req) //POSTする内容
                                                            .build();

                                                    //通信結果をresponseに渡す
                                                    Response response = client.newCall(request).execute();

                                                    //通信結果をresultに代入する
                                                    if (!response.isSuccessful()) {
                                                        // The response is closed before throwing so its
                                                        // connection is released. The throw is caught below,
                                                        // which leaves result empty.
                                                        response.close();
                                                        throw new IOException("Unexpected code " + response);
                                                    }
                                                    // string() reads the whole body and closes it.
                                                    result = response.body().string();
                                                } catch (Exception e) {
                                                    //失敗した場合
                                                }
                                                // The task has no return value; the outcome is
                                                // carried to onPostExecute through the result field.
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                // This runs on the UI thread after the upload. It
                                                // dismisses the dialog, then reports failure for an
                                                // empty or "fail" result and success for any other
                                                // body text.
                                                try {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle("おしらせ")
                                                            .setMessage(result.length() == 0 || result.equals("fail") ? "保存できませんでした。しばらくお待ちいただき、再度お試しください。" : "お気に入り検索条件を保存しました。「自分の部屋」⇒「お気に入り検索条件」から参照できます。")
                                                            .setNeutralButton("OK", null)
                                                            .show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .setNegativeButton("キャンセル", null)
                                .show();
                    }
                }
            }
        });


        //マップの色わけ説明ボタン
        Button colorButton = (Button) view.findViewById(R.id.colorButton);
        // Opens a custom Dialog with the color_dialog layout that explains the marker colours used
        // in onMapReady. Its OK button only dismisses the dialog.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //カスタムダイアログの生成
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle("お寺のマップ色分け");
                dialog.setContentView(R.layout.color_dialog);

                //OKボタンのリスナー
                View okButton = dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //マップの設定
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls passed on: onCreate here, then onResume,
        // onPause, onDestroy and onLowMemory in the matching methods below.
        mMapView.onCreate(savedInstanceState); //必ずこうする

        return view;
    }

    //OnResume処理
    @Override
    public void onResume() {
        // The map is resumed before super.onResume, and the ad handling below runs inside a try so
        // that any failure in it is printed instead of ending the resume.
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();

        try {
            AdView adView = (AdView) getActivity().findViewById(R.id.adView);
            // An ad-premium user ("1") only has the banner hidden. For anyone else the existing
            // AdView is removed and a new one with the same id is appended to the same parent and
            // loaded. Because addView appends, the new banner ends up last among the parent's
            // children.
            if (((OteraApplication) getActivity().getApplication()).isAdPremium.equals("1") && adView != null) {
                adView.setVisibility(View.GONE);
            } else if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                ViewGroup parent = (ViewGroup) adView.getParent();
                parent.removeView(adView);
                adView = new AdView(getActivity());
                adView.setId(R.id.adView);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
                parent.addView(adView);
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }

        // This mirrors the onResume ad swap but is not wrapped in a try. It can also ask for a
        // collapsible banner, decided from the application's counters and the first-boot date
        // preference.
        AdView adView = (AdView) getActivity().findViewById(R.id.adView);
        if (((OteraApplication) getActivity().getApplication()).isAdPremium.equals("1") && adView != null) {
            adView.setVisibility(View.GONE);
        } else if (adView != null) {
            // Today's date in yyyyMMdd form. The firstBootDate preference defaults to today, so a
            // missing preference counts as the first boot day and no collapsible banner is
            // requested.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String date = sdf.format(new Date());

            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            Bundle bundle = new Bundle();
            //最初の起動日ではない＆＆追加広告表示フラグが立っている＆＆表示した回数が設定した回数未満の場合
            if (((OteraApplication) getActivity().getApplication()).showCollapsibleBanner
                    && !pref.getString("firstBootDate", date).equals(date)
                    && ((OteraApplication) getActivity().getApplication()).collapsibleBannerCount < ((OteraApplication) getActivity().getApplication()).maxCollapsibleBanner) {
                // The collapsible extra is added only when the application flag is on, today is
                // not the first boot day, and the count is below the maximum. Example: with a
                // maximum of 3, counts 0, 1 and 2 qualify. The count goes up on every non-premium
                // pause, even when the extra is not added.
                bundle.putString("collapsible", "bottom");
            }
            ((OteraApplication) getActivity().getApplication()).collapsibleBannerCount++;

            // The AdMobAdapter extras Bundle is attached even when it is empty, which gives a
            // plain banner request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            adView = new AdView(getActivity());
            adView.setId(R.id.adView);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
            parent.addView(adView);
            adView.loadAd(adRequest);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The map is destroyed after the fragment, and the GoogleMap reference is dropped so no
        // later callback works on a destroyed map.
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mGoogleMap != null) {
            mGoogleMap = null;
        }
    }

    @Override
    public void onLowMemory() {
        // MapView must be told about low memory as well, as part of the lifecycle forwarding set
        // up in onCreateView.
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the reference is cleared; nothing in this class sets or calls mListener.
        mListener = null;
    }

    //onStart処理
    @Override
    public void onStart() {
        // onStart runs each time the fragment becomes visible, including on return from a detail
        // or edit screen on the back stack. Each time it re-fetches the current page, and it does
        // nothing if the fragment is not attached.
        super.onStart();

        try {
            if (!isAdded()) {
                return;
            }

            //アナリティクスの処理
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            //経過表示処理
            progressDialog = new ProgressDialog(getActivity());//インスタンスを生成
            // The dialog can be cancelled with the back key but not by touching outside it.
            // Cancelling does not stop the worker thread; the handler still runs when the fetch
            // ends.
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //通信開始
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // This uses the framework action bar from getActionBar. Any exception here, such as
            // one from a host without that bar, is only printed, and the title is then not set.
            getActivity().getActionBar().setTitle("検索結果");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //オプションメニューを生成
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared so that only menu_search_result's items are shown while this
        // fragment is on screen.
        menu.clear();
        inflater.inflate(R.menu.menu_search_result, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //オプションメニュータップ時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //リスト・マップ切り替えボタン
            case R.id.menu_switch:
                // The map and the result list take turns being visible. Showing the map calls
                // getMapAsync, so onMapReady redraws the markers from the current results each
                // time.
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.searchResultLinearLayout);
                if (mMapView.getVisibility() == View.GONE) {
                    mMapView.getMapAsync(this);
                    mMapView.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                } else {
                    mMapView.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                }
                return true;

            //お寺を追加
            case R.id.menu_add:
                //ログイン処理メイン
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                if (email.length() == 0 || hashedPassword.length() == 0) { //未ログインの時
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お寺情報の新規追加")
                            .setMessage("お寺情報の新規追加には、会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お寺情報の新規追加")
                            .setMessage("本アプリに収録されていないお寺の情報を追加できます(参拝記録、御朱印はこちらではありません)。お寺を検索し地図や住所からも見つけられない場合のみ、こちらから登録ください。\n一度入力した情報は削除できません。間違った情報を入れてしまいますと、多くのユーザーが混乱してしまいますので、正しい情報のみを入力ください。\nなお、投稿内容は当会にて精査させて頂き、編集・削除させていただくこともございます。\nまた、お寄せいただいた情報が公開されるまで時間がかかる場合があります。")
                            .setPositiveButton("新規追加", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    JbEditFragment jbEditFragment = new JbEditFragment();
                                    transaction.replace(R.id.fragment, jbEditFragment, jbEditFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The contract a host can implement to receive a Uri from this fragment. The mListener field
     * is of this type.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //次ページリストボタン処理
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each press starts a new worker thread that shares responseText and results with any thread still
            // running.
            page = Integer.toString(Integer.parseInt(page) + 1); //ページ数
            progressDialog = new ProgressDialog(getActivity());//インスタンスを生成
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //ScrollView最上部にscroll
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            // The list is scrolled to the top before the new page arrives, so the new rows are
            // seen from their start.
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(SearchResultFragment.this);
            thread.start();
        }
    };

    //前ページリストボタン処理
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The handler disables this button whenever page is "1", so the interface does not
            // lead below page 1.
            page = Integer.toString(Integer.parseInt(page) - 1); //ページ数
            progressDialog = new ProgressDialog(getActivity());//インスタンスを生成
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //ScrollView最上部にscroll
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            // This matches the next-page listener: scroll to the top, then start a fresh fetch
            // thread that runs run().
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(SearchResultFragment.this);
            thread.start();
        }
    };

    //非同期処理ハンドラ
    private Handler handler = new Handler() {
        // A Handler built without a Looper argument is bound to the thread that created the
        // fragment, normally the main thread. This lets handleMessage touch views after run()
        // finishes on its worker thread.
        public void handleMessage(Message msg) {
            try {
                //サーバーから受け取ったデータが正しく入っている場合
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // The requested page becomes the shown page only here, after a usable
                    // response.
                    shownPage = page;
                    // parseJSONRowCounts returns 0 when rowCounts is missing or the body is
                    // malformed, and 0 means the count line is left out below.
                    int rowcounts = parseJSONRowCounts(responseText);

                    //リストを作成
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics); //ディスプレイ サイズ取得
                    // density converts dp to pixels for the thumbnails. Example: density 2.0 turns
                    // the 60dp size into 120 by 120 pixels.
                    float scale = metrics.density; //現在のデバイスの密度を元に、画像変化率を算式

                    //リストを表示する線形レイアウトを取得
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);

                    //一回クリアする
                    linearLayout.removeAllViews();

                    // One row is inflated per result, after the old rows were removed, so the list
                    // shows only the current page.
                    for (int i = 0; i < results.size(); i++) {
                        View addView = layoutInflater.inflate(R.layout.search_result_list, null);
                        Map map = results.get(i);

                        //レイアウトを取得
                        TextView nameTextView = (TextView) addView.findViewById(R.id.nameTextView); //お寺名
                        TextView addressTextView = (TextView) addView.findViewById(R.id.addressTextView); //住所
                        ImageView image = (ImageView) addView.findViewById(R.id.imageView); //写真

                        //お寺名を挿入
                        nameTextView.setText(map.get("jbName").toString());

                        //距離を挿入
                        String distance = "";
                        // This local distance string hides the int field inside the loop body. For
                        // kind "7" it holds the server's distance to two decimals: 1.234 gives
                        // "\n現在地から1.23km". For other kinds it is empty.
                        if (kind.equals("7")) {
                            distance = "\n現在地から" + String.format("%.2f", Double.parseDouble(map.get("distance").toString())) + "km";
                        }

                        //住所を挿入
                        addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString() + distance);

                        //写真を挿入
                        try {
                            // A null or empty jbPicture gives the no_photo drawable. Otherwise
                            // Picasso loads the file from the server's uploadImages path, scaled
                            // to fit 60dp by 60dp. Any exception is swallowed, and the row then
                            // shows the view's default image.
                            if (map.get("jbPicture") == null || map.get("jbPicture").toString().length() == 0) {
                                image.setImageResource(R.drawable.no_photo); //写真なしの画像を表示
                            } else {
                                Picasso.get()
                                        .load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString())
                                        .resize((int) (60 * scale), (int) (60 * scale)).centerInside()
                                        .into(image);
                            }
                        } catch (Exception e) {
                        }

                        //クリックイベントリスナー
                        final int position = i;
                        // The click reads jbId from results at click time, by index, not from the
                        // map captured for this row. It opens DetailFragment on the back stack.
                        addView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int jbId = Integer.parseInt(results.get(position).get("jbId").toString());

                                //Fragment遷移処理
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putInt("jbId", jbId); //お寺IDを渡す
                                DetailFragment detailFragment = new DetailFragment();
                                detailFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        });

                        //リストに追加
                        linearLayout.addView(addView);
                    }

                    //前ページ・次ページへ移動するボタン
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    // The previous button is enabled on every page except "1", and the next button
                    // is set in the check just below.
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);

                    //1ページ目のときは前ページへ移動できない
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }

                    //次ページの検索結果がないとき or 近くのお寺を探すとき
                    if (results.size() != 500 || kind.equals("7")) {
                        // A full page appears to be 500 rows. The next button stays enabled only
                        // when exactly 500 came back, and it is always disabled for nearby search
                        // (kind "7"). Example: 499 rows on page 2 means there is no page 3.
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }

                    // The same labels as in onCreateView. Outside the row loop, distance here
                    // again means the int field in km.
                    String condition = "";
                    //検索条件を生成
                    if (kind.equals("0")) {
                        condition += "【お寺名で検索】";
                        condition += "お寺名：<font color=#ff0000>" + keyword + "</font>";
                    } else if (kind.equals("1")) {
                        condition += "【本尊で検索】";
                        condition += "本尊名：<font color=#ff0000>" + keyword + "</font>";
                    } else if (kind.equals("2")) {
                        condition += "【住所で検索】";
                        condition += "住所：<font color=#ff0000>";
                        if (prefecture != null) {
                            condition += prefectureKanji.get(Integer.parseInt(prefecture));
                        }
                        condition += keyword + "</font>";
                    } else if (kind.equals("3")) {
                        condition += "【宗派で検索】";
                        condition += "宗派名：<font color=#ff0000>" + keyword + "</font>";
                    } else if (kind.equals("7")) {
                        condition += "【近くのお寺を検索】";
                    } else if (kind.equals("4")) {
                        condition += categoryName;
                    } else if (kind.equals("5")) {
                        condition += "【旧国名で検索】";
                        condition += "<font color=#ff0000>" + keyword + "</font>";
                    } else if (kind.equals("6")) {
                        condition += "【位置から検索】";
                        condition += "指定位置から<font color=#ff0000>" + distance + "km以内</font>";
                    } else if (kind.equals("8")) {
                        condition += "【全文検索】";
                        condition += "<font color=#ff0000>" + keyword + "</font>";
                    }
                    if (rowcounts != 0) {
                        // Example: rowcounts 1234, page "3" and 234 results give
                        // 1234件中1001〜1234件目, because the first row is (3-1)*500+1 and the last is
                        // (3-1)*500+234.
                        condition += "<br>" + rowcounts + "件中" + ((Integer.parseInt(page) - 1) * 500 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 500 + results.size()) + "件目";
                    }
                    TextView text = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    text.setText(Html.fromHtml(condition));

                    //タイトルに表示ページを追加
                    getActivity().getActionBar().setTitle("検索結果(" + page + "ページ)");

                    // The map markers are redrawn for the new page even when the map is hidden;
                    // onMapReady does not look at which view is visible.
                    mMapView.getMapAsync(SearchResultFragment.this);
                } else { //サーバーから正しくデータが帰ってこなかった場合
                    // When the response is empty, "fail" or null, page goes back to the last drawn
                    // page, and results and the list stay as they were.
                    page = shownPage;
                    if (getActivity() != null) {
                        // responseText is null when the fetch itself failed (doGet's catch).
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お寺検索")
                                .setMessage(responseText == null ? "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。" : "この条件では見つかりませんでした。")
                                .setNeutralButton("OK", null)
                                .show();
                    }
                }
                // The dialog is dismissed on both branches above; this line is skipped only when
                // an exception sends control to the catch block.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss(); //ダイアログを閉じる
                }
            } catch (Exception e) { //失敗した場合
                // Any exception while building the list lands here, for example a getView() that
                // returns null after the view is destroyed or an unparseable prefecture. The
                // dialog is closed and a generic error is shown, but only while the fragment is
                // still attached.
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss(); //ダイアログを閉じる
                }
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お寺検索")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    //非同期処理
    public void run() {
        // Runs on a worker thread started from onStart or the page buttons. results is replaced only
        // when the body is non-empty and not "fail", so a failed fetch keeps the previous list.
        // The handler is always signalled so it can dismiss the progress dialog or show the
        // not-found or error message.
        responseText = doGet(); //サーバーからデータを取得
        if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) { //サーバーから正しくデータが帰ってきた場合
            // parseJSON does not throw. A malformed body gives an empty or partial list, which the
            // handler then draws as that many rows.
            results = parseJSON(responseText); //受け取ったJSONをパースして代入
        }
        handler.sendEmptyMessage(0); //UIスレッドでリストを作成する
    }

    /**
     * Runs on the worker thread, yet still needs the fragment attached for getText and
     * getActivity. Any exception, including an HTTP error status, gives null, which the handler
     * reports as a fetch failure.
     */
    public String doGet() {
        //パラメーターをURLに記載してGETで検索
        String https_url = "https://" + getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<>();

            //ログイン情報
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            //記録チェック状態
            if (!recordCheckBox && pref.getBoolean("recordCheckBox", false)) {
                recordCheckBox = pref.getBoolean("recordCheckBox", false);
            }

            // The login pair is sent only when both stored values are non-empty, so a search
            // without login is still possible.
            if (pref.getString(getText(R.string.email).toString(), "").length() != 0 && pref.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
                params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
                params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));
            }
            //ページ数
            params.add(new BasicNameValuePair("page", page));

            // The keyword goes out under a different parameter name for each kind: name, gods,
            // address, denomination or oldCountryName. Kinds "7" and "6" add nothing here and rely
            // on the location parameters below. Kind "4" sends categoryId instead of the keyword.
            if (kind.equals("0") || kind.equals("8")) { //お寺名で検索or全文検索
                params.add(new BasicNameValuePair("name", keyword));
            } else if (kind.equals("1")) { //本尊名で検索
                params.add(new BasicNameValuePair("gods", keyword));
            } else if (kind.equals("2")) { //住所
                params.add(new BasicNameValuePair("address", keyword));
            } else if (kind.equals("3")) { //宗派
                params.add(new BasicNameValuePair("denomination", keyword));
            } else if (kind.equals("7")) { //近くのお寺を探すとき
            } else if (kind.equals("4")) { //カテゴリー
                params.add(new BasicNameValuePair("categoryId", categoryId));
            } else if (kind.equals("5")) { //旧国名
                params.add(new BasicNameValuePair("oldCountryName", keyword));
            } else if (kind.equals("00") || kind.equals("")) {
                params.add(new BasicNameValuePair("gods", gods));
                params.add(new BasicNameValuePair("jbName", jbName));
                params.add(new BasicNameValuePair("oldCountry", oldCountry));
                params.add(new BasicNameValuePair("visitedFlg", visitedFlg));
                params.add(new BasicNameValuePair("planFlg", planFlg));
                params.add(new BasicNameValuePair("unVisitedFlg", unVisitedFlg));
                params.add(new BasicNameValuePair("autographFlg", autographFlg));
                params.add(new BasicNameValuePair("favoriteFlg", favoriteFlg));
                params.add(new BasicNameValuePair("address", address));
                params.add(new BasicNameValuePair("denomination", denomination));
                params.add(new BasicNameValuePair("categoryId", categoryId));
            }

            //位置情報
            if (longitude != 0) {
                params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
            }
            if (latitude != 0) {
                params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
            }
            if (distance != 0) {
                params.add(new BasicNameValuePair("distance", Integer.toString(distance)));
            }

            // prefecture, jbKind "2" and kind are always sent, together with the optional record,
            // autograph and main-temple flags below.
            params.add(new BasicNameValuePair("prefecture", prefecture));
            params.add(new BasicNameValuePair("jbKind", "2"));
            params.add(new BasicNameValuePair("kind", kind));
            if (recordCheckBox) {
                params.add(new BasicNameValuePair("showRecord", "true"));
            }
            if (autographExistCheckBox) {
                params.add(new BasicNameValuePair("autographExistFlg", "1"));
            }
            if (mainJbCheckBox) {
                params.add(new BasicNameValuePair("isMain", "1"));
            }
            // The pairs are URL-encoded as UTF-8 and placed after the "?" already on the base URL.
            // Example: page "2" and kind "0" with keyword "寺" gives
            // ...?page=2&name=%E5%AF%BA&prefecture=00&jbKind=2&kind=0&isMain=1.
            String param = URLEncodedUtils.format(params, "UTF-8");
            URL url = new URL(https_url + param);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            // The request is a GET by default. For HTTP status codes of 400 and above,
            // getInputStream throws, and doGet then returns null.
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int count;
            // The reply is read in 1024-character chunks until read returns -1, using the platform
            // default charset.
            while (0 <= (count = isr.read(b))) {
                sb.append(b, 0, count);
            }
            isr.close();
            con.disconnect();
            return sb.toString();
        } catch (Exception e) { //失敗した場合
            return null;
        }
    }

    //JSONObjectのデータをリストセットにして返す
    public List<Map<String, Object>> parseJSON(String responseText) {
        // Expects an object with a "list" array. jbId, jbKind, prefecture, jbName, jbNameKana,
        // address, longitude, latitude and jbPicture are required for every item, and distance is
        // also required for kind "7". The first missing or mistyped field stops the loop, and the
        // items already parsed are returned.
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(responseText); //文字列をJSONObjectに直す
            JSONArray itemsArray = object.getJSONArray("list");
            for (int i = 0; i < itemsArray.length(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("jbId", itemsArray.getJSONObject(i).getInt("jbId"));
                map.put("jbKind", itemsArray.getJSONObject(i).getString("jbKind"));
                map.put("prefecture", itemsArray.getJSONObject(i).getString("prefecture"));
                map.put("jbName", itemsArray.getJSONObject(i).getString("jbName"));
                map.put("jbNameKana", itemsArray.getJSONObject(i).getString("jbNameKana"));
                map.put("address", itemsArray.getJSONObject(i).getString("address"));
                map.put("longitude", itemsArray.getJSONObject(i).getDouble("longitude"));
                map.put("latitude", itemsArray.getJSONObject(i).getDouble("latitude"));
                map.put("jbPicture", itemsArray.getJSONObject(i).getString("jbPicture"));

                //近くのお寺を探すとき
                if (kind.equals("7")) {
                    map.put("distance", itemsArray.getJSONObject(i).getDouble("distance"));
                }
                // The three status fields are optional and default to "0". onMapReady can
                // therefore call toString on them for every item when it picks marker colours.
                if (itemsArray.getJSONObject(i).has("worshipStatus")) {
                    map.put("worshipStatus", itemsArray.getJSONObject(i).getString("worshipStatus"));
                } else {
                    map.put("worshipStatus", "0");
                }
                if (itemsArray.getJSONObject(i).has("autographStatus")) {
                    map.put("autographStatus", itemsArray.getJSONObject(i).getString("autographStatus"));
                } else {
                    map.put("autographStatus", "0");
                }
                if (itemsArray.getJSONObject(i).has("worshipPlanStatus")) {
                    map.put("worshipPlanStatus", itemsArray.getJSONObject(i).getString("worshipPlanStatus"));
                } else {
                    map.put("worshipPlanStatus", "0");
                }

                //リストに挿入
                results.add(map);
            }
        } catch (JSONException e) { //失敗した場合
        }
        // The list is never null; it is empty when the body has no usable "list" array.
        return results;
    }

    //検索結果の総件数を返す
    public int parseJSONRowCounts(String responseText) {
        // Returns the total match count for the whole search, not just this page, or 0 when it
        // cannot be read.
        try {
            JSONObject object = new JSONObject(responseText); //文字列をJSONObjectに直す
            return object.getInt("rowCounts");
        } catch (JSONException e) { //失敗した場合
            return 0;
        }
    }

    //会員登録
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        /**
         * Only the neutral button opens JoinPremiumFragment on the back stack. The negative button
         * was given a null listener, so it never reaches here.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                //会員登録
                case AlertDialog.BUTTON_NEUTRAL:
                    //プレミアム会員登録画面へ遷移
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    JoinPremiumFragment fragment = new JoinPremiumFragment();
                    transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    //ログイン・新規登録
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Fragment遷移処理
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // A transaction is started for every click but committed only for the login (positive)
            // and register (neutral) buttons.
            switch (which) {
                //ログイン
                case AlertDialog.BUTTON_POSITIVE:
                    PreferenceFragment preferenceFragment = new PreferenceFragment();
                    transaction.replace(R.id.fragment, preferenceFragment, "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;

                //新規登録
                case AlertDialog.BUTTON_NEUTRAL:
                    UserRegistSelectFragment userRegistSelectFragment = new UserRegistSelectFragment();
                    transaction.replace(R.id.fragment, userRegistSelectFragment, "UserRegistSelectFragment");

                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    //マップの準備
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called after every getMapAsync, from the menu toggle and from each successful fetch.
        // Each call clears all markers and moves the camera back to the fixed default position at
        // zoom 8 before applying the rules below.
        this.mGoogleMap = googleMap;
        // Initialises the Maps SDK so that BitmapDescriptorFactory can build the marker icons used
        // below.
        MapsInitializer.initialize(getActivity());

        mGoogleMap.clear();
        //マップの初期位置などを設定
        double hototakasu_lat = 35.68; //初期位置緯度
        double hototakasu_lng = 139.76; //初期位置経度
        int scale = 8; //表示する縮尺
        //初期位置にカメラを移動
        CameraUpdate movoLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(hototakasu_lat, hototakasu_lng), scale);
        mGoogleMap.moveCamera(movoLatLng);

        // Only INVISIBLE is changed to visible. GONE is left alone, so a redraw after a fetch does
        // not bring back a map the user switched away from.
        if (mMapView.getVisibility() == View.INVISIBLE) {
            mMapView.setVisibility(View.VISIBLE);
        }

        //マップコントローラを表示
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        //端末の権限を取得(位置)
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            //位置情報を有効にする
            mGoogleMap.setMyLocationEnabled(true);
        }

        //表示する範囲
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //結果があるとき
        double minLatitude = 90;
        // Each minimum starts at the largest possible value and each maximum at the smallest, so
        // the first plotted point sets both bounds. Example: temples at latitudes 35.0 and 36.0
        // give 35.0 and 36.0.
        double maxLatitude = -90;
        double minLongitude = 180;
        double maxLongitude = -180;
        if (results != null) {
            for (Map map : results) {
                double latitude = Double.parseDouble(map.get("latitude").toString());
                double longitude = Double.parseDouble(map.get("longitude").toString());

                //緯度経度が0のデータは飛ばす
                if (latitude == 0 || longitude == 0) {
                    // A zero latitude or longitude is treated as no position, so that temple gets
                    // no marker and does not widen the bounds.
                    continue;
                }
                if (minLatitude > latitude) {
                    minLatitude = latitude;
                }
                if (maxLatitude < latitude) {
                    maxLatitude = latitude;
                }
                if (minLongitude > longitude) {
                    minLongitude = longitude;
                }
                if (maxLongitude < longitude) {
                    maxLongitude = longitude;
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(latitude, longitude)); //緯度経度
                markerOptions.title(map.get("jbName").toString()); //お寺名
                markerOptions.snippet(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString()); //住所

                // Colour priority, first match wins: worshipped with an autograph is green,
                // worshipped only is blue, autograph only is pink, planned is yellow, and anything
                // else uses the default marker.
                if (map.get("worshipStatus").toString() != null && map.get("worshipStatus").toString().equals("1") &&
                        map.get("autographStatus").toString() != null && map.get("autographStatus").toString().equals("1")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_green));
                } else if (map.get("worshipStatus").toString() != null && map.get("worshipStatus").toString().equals("1")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_blue));
                } else if (map.get("autographStatus").toString() != null && map.get("autographStatus").toString().equals("1")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_pink));
                } else if (map.get("worshipPlanStatus").toString() != null && map.get("worshipPlanStatus").toString().equals("1")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_yellow));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera));
                }
                Marker marker = mGoogleMap.addMarker(markerOptions);
                // The jbId string stored in the tag is read back by the info window click listener
                // to open the detail screen.
                marker.setTag(map.get("jbId").toString());
                builder.include(markerOptions.getPosition());
                builder.include(markerOptions.getPosition());
            }

            //マップ上の吹き出しをタップしたときのイベント
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                // Tapping a marker's info window opens DetailFragment for that temple's jbId on
                // the back stack, just like tapping a list row.
                @Override
                public void onInfoWindowClick(Marker marker) {
                    //クリックした吹き出しのMarkerからお寺IDを取得する
                    String jbId = marker.getTag().toString();

                    //遷移処理
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putInt("jbId", Integer.parseInt(jbId)); //お寺IDを渡す
                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        //1つのときはその位置を中心に表示する
        double averageLatitude = (minLatitude + maxLatitude) / 2;
        double averageLongitude = (minLongitude + maxLongitude) / 2;
        // With exactly one result, the min and max values are that one point, so the average is
        // its position and the camera centres on it at zoom 8.
        if (results != null && results.size() == 1) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(averageLatitude, averageLongitude), 8);
            mGoogleMap.moveCamera(cu);
        }

        //近くのお寺リスト・位置からのリストで、位置が指定されているとき
        if ((kind.equals("7") || kind.equals("00") || kind.equals(""))
                && !((kind.equals("00") || kind.equals("")) && latitude == 0)
                && longitude != 0) {
            //位置からリストのとき
            if (kind.equals("00") || kind.equals("")) {
                //ズームが指定されているとき
                if (zoom != 0) {
                    // This is reached for kinds "7", "00" and "" when longitude is non-zero, and
                    // for "00" and "" latitude must also be non-zero. A zoom passed in the
                    // arguments is used when set. Example: latitude 35.0, longitude 139.0 and zoom
                    // 0 centre the camera there at zoom 13.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
                    mGoogleMap.moveCamera(cu);
                } else {
                    //カメラを設定
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13);
                    mGoogleMap.moveCamera(cu);
                }
            } else { //近くのお寺リストのとき
                //カメラを設定
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13);
                // A nearby search always centres on the given position at zoom 13 and ignores the
                // zoom argument.
                mGoogleMap.moveCamera(cu);
            }
        } else { //他のリストのとき
            //マップが読み込まれたら
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                // For all other cases the camera is fitted once the map has loaded, with padding
                // of 30dp. Example: density 3.0 gives 90 pixels. build() throws
                // IllegalStateException when no point was included; the catch then prints it and
                // leaves the camera at its earlier position.
                @Override
                public void onMapLoaded() {
                    try {
                        //1つ以外のときは全てのマーカーが入るように表示する
                        if (results != null && results.size() != 1) {
                            LatLngBounds latLngBounds = builder.build(); //全てのマーカーが入るように
                            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics metrics = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(metrics); //ディスプレイ サイズ取得
                            float scale = metrics.density; //現在のデバイスの密度を元に、画像変化率を算式
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (30 * scale)); //余白をデバイスの密度に合わせる
                            mGoogleMap.moveCamera(cameraUpdate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
