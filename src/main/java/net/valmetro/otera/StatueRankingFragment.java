/*
 * Shows a ranked list from the server, one row per item with its rank, count, name, address and
 * picture, optionally filtered by a prefecture chosen in a spinner, with ad slots mixed into the
 * list. Each load shows a progress dialog and starts a worker thread. Its run() fetches house
 * banner data when isAdPremium is "0", then fetches the ranking through doGet() and stores the
 * body in the response field. The handler then parses that body with parseJSON() and rebuilds the
 * list on the thread that created the fragment. Native ads requested in onCreate fill three
 * FrameLayout containers, which the handler places at rows 3, 21 and 32 whenever no house banner
 * was parsed for that slot. The prefecture field, the banner lists and their random indices are
 * written before or on the worker thread and read afterwards by the handler and the tap listeners.
 */
package net.valmetro.otera;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own Runnable: both the initial load in onCreateView and each search start a new
 * Thread on this instance, so run() executes once per load.
 */
public class StatueRankingFragment extends Fragment implements Runnable{

    private OnFragmentInteractionListener mListener;

    /**
     * Holds the most recent native ad for each slot; each one is destroyed when a newer ad arrives
     * for the same slot and again in onDetach.
     */
    NativeAd nativeAd1, nativeAd2, nativeAd3;
    /**
     * Containers created in onCreate that belong to the fragment rather than to its view. The ad
     * callbacks add the native ad view into them whenever the ad loads, and the handler moves them
     * into the list, so an ad that arrives after the list is built still appears in its row.
     */
    FrameLayout view1, view2, view3;

    /**
     * House banner candidates for slots 1, 2 and 3, filled by getButtonLink on the worker thread.
     * Each map holds image, url, analytics and jbId strings, and only entries with a non-empty
     * image are added.
     */
    List<Map<String, String>> banner1List = new ArrayList<>();
    List<Map<String, String>> banner2List = new ArrayList<>();
    List<Map<String, String>> banner3List = new ArrayList<>();
    /**
     * Index of the chosen candidate in the matching banner list, drawn in getButtonLink. It is
     * used both when the banner is drawn and when it is tapped, so the tap acts on the banner that
     * was shown.
     */
    int rand = 0;
    int rand2 = 0;
    int rand3 = 0;

    /** ProgressDialog */
    private ProgressDialog progressDialog;

    /**
     * Serves as the spinner labels and also as the lookup table for the numeric prefecture code in
     * each ranking item. Position 0 is the nationwide entry, and positions 1 to 47 follow the
     * order of the codes, so code "13" maps to 東京都.
     */
    List<String> prefectureKanji = Arrays.asList("全国","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県");
    /**
     * Raw body from doGet, written by the worker thread just before it posts to the handler and
     * read there; null means the request failed.
     */
    String response;
    /**
     * Query value for the prefecture parameter: empty for the nationwide entry, otherwise the
     * two-digit spinner position. It starts empty, so the first load asks for the nationwide
     * ranking.
     */
    String prefecture = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any layout exists, so the ads loading below always have a container
        // to attach to, whatever the order in which ads and list data arrive.
        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());
        view3 = new FrameLayout(getActivity());

        // Ads are requested only when the application's isAdPremium flag is "0". Otherwise the
        // containers stay empty and no banner lists are fetched, so the handler places these empty
        // containers at the ad rows.
        if (((OteraApplication) getActivity().getApplication()).isAdPremium.equals("0")) {
            // Three separate loaders, one per ad unit, each feeding its own field and container.
            // The three blocks differ only in the unit, the field and the container they use.
            AdLoader.Builder builder1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001");
            AdLoader adLoader1 = builder1.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Runs whenever the ad arrives, which may be after the fragment has
                            // lost its context. Any failure while inflating or binding is caught
                            // and printed instead of propagating out of the ad callback.
                            try {
                                if (nativeAd1 != null) {
                                    // Releases the ad being replaced before the field loses its
                                    // only reference to it.
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = nativeAd;
                                // Inflated without a parent; the view gets its layout parameters
                                // only when it is added to the container.
                                NativeAdView adView1 = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView1);
                                if (view1 != null) {
                                    view1.addView(adView1);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
            ).withAdListener(new AdListener() {
                // Load failures are ignored and leave the container empty, so the row still takes
                // its place in the list but shows nothing.
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder()
                    .build()).build();
            // The request starts here, before the view exists, and the result is delivered later
            // through the listener above.
            adLoader1.loadAd(new AdRequest.Builder().build());


            AdLoader.Builder builder2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002");
            AdLoader adLoader2 = builder2.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = nativeAd;
                                NativeAdView adView2 = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView2);
                                if (view2 != null) {
                                    view2.addView(adView2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder()
                    .build()).build();
            adLoader2.loadAd(new AdRequest.Builder().build());


            AdLoader.Builder builder3 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000003");
            AdLoader adLoader3 = builder3.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = nativeAd;
                                NativeAdView adView3 = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView3);
                                if (view3 != null) {
                                    view3.addView(adView3);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder()
                    .build()).build();
            adLoader3.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Each ad is destroyed only if it has loaded; slots whose load failed or never ran hold
        // null.
        if (nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
        if (nativeAd3 != null) {
            nativeAd3.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Skips logging when the fragment is not attached, since getActivity() would then be
            // null.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both the screen name and the screen class.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(),this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The ranking_daily layout provides the prefecture spinner, the search button and the
        // LinearLayout that the handler fills.
        View view = inflater.inflate(R.layout.ranking_daily, container, false);

        // spinner 参照
        Spinner prefectureSpinner = view.findViewById(R.id.prefectureSpinner);
        // ArrayAdapter
        ArrayAdapter<String> prefectureAdapter= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, prefectureKanji);
        prefectureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is backed directly by prefectureKanji, so the selected position equals the
        // index into that list; the search handler's two-digit code relies on this.
        prefectureSpinner.setAdapter(prefectureAdapter);

        // searchButton ボタン押したら処理
        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        // Each tap opens a new progress dialog and starts another fetch with the prefecture
        // currently selected. The handler dismisses whichever dialog the field holds when the
        // fetch finishes.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ProgressDialog
                progressDialog = new ProgressDialog(getActivity());
                // Setup
                // タイトル
                progressDialog.setTitle("通信中");
                // メッセージ
                progressDialog.setMessage("データ取得中・・・");
                // 進捗の中間の表記 false
                progressDialog.setIndeterminate(false);
                // 円で作成
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // 戻るキーの使用
                progressDialog.setCancelable(true);
                // ダイアログ外タッチでのキャンセル無効
                progressDialog.setCanceledOnTouchOutside(false);
                // ダイアログの描写
                progressDialog.show();

                //　prefecturePos    選択されたアイテムの位置情報
                Spinner prefectureSpinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                // The position is formatted to two digits: 北海道 at position 1 becomes "01" and 東京都
                // at position 13 becomes "13", while position 0 would give "00" and is replaced
                // right after.
                int prefecturePos = prefectureSpinner.getSelectedItemPosition();

                // 都道府県によってゼロ埋めした数にする(String.format%02d)
                prefecture = String.format("%02d", prefecturePos);
                // 全国のみ空文字
                if (prefectureSpinner.getSelectedItemPosition() == 0) {
                    prefecture = "";
                }

                // The prefecture field is set before the thread starts, so doGet on the worker
                // thread sees the new value.
                new Thread(StatueRankingFragment.this).start();

            }
        });


        // progressDialog start

        // ProgressDialogのインスタンスを生成する
        progressDialog = new ProgressDialog(getActivity());
        // ProgressDialogのタイトルを設定する
        progressDialog.setTitle("通信中");
        // ProgressDialogのメッセージを設定する
        progressDialog.setMessage("データ取得中・・・");
        // ProgressDialogのスタイル（円スタイルもしくは、水平線スタイル）を設定する
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // バックキーでキャンセル可能とする
        progressDialog.setCancelable(true);
        // ProgressDialogが表示されてから、処理完了してProgressDialogを落とすまでProgressDialog外をタッチすると閉じる設定をfalseとする
        progressDialog.setCanceledOnTouchOutside(false);
        // ProgressDialogを表示する
        progressDialog.show();
        // progressDialog end

        new Thread(StatueRankingFragment.this).start();

        // Returned while the first fetch is still running. The handler later finds linearLayout
        // through getView(), which is non-null only once this view has been returned.
        return view;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public StatueRankingFragment() {
        // Required empty public constructor
    }

    /**
     * A Handler built with the no-argument constructor is bound to the looper of the thread that
     * constructs the fragment, so handleMessage runs there and may touch views. run() posts an
     * empty message; only the response field carries data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null result from doGet, an empty body and the literal "fail" all skip the
                // rebuild and leave the previous list on screen, but the progress dialog below is
                // still dismissed.
                if (response != null && response.length() != 0 && !response.equals("fail")) {

                    // parseJSON returns an empty list rather than null when the body is not the
                    // expected JSON, so a bad body clears the list and adds no rows.
                    List<Map<String, Object>> ranking = parseJSON(response);

                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Density converts the 60 dp thumbnail size to pixels: at density 2.0 the
                    // image is resized to 120 by 120.
                    float scale = metrics.density;

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Old rows and any placed ad containers are removed first, so a new search
                    // replaces the list instead of appending to it.
                    linearLayout.removeAllViews();

                    if (ranking != null) {
                        int size = ranking.size();

                        // Adds one row per ad slot that falls inside the list. Exactly 30 items
                        // get three slots (33 rows), any other count of 20 or more gets two (rows
                        // 3 and 21), 3 to 19 items get one (row 3), and fewer than 3 get none.
                        if (size == 30) {
                            size++;
                            size++;
                            size++;
                        } else if (size >= 20) {
                            size++;
                            size++;
                        } else if (size >= 3) {
                            size++;
                        }

                        // Row index i walks the combined sequence of items and ad slots. The first
                        // three branches handle the ad rows, and every other row maps back to an
                        // item through dataIndex.
                        for (int i = 0; i < size; i++) {

                            // Rows 3, 21 and 32 are ad slots and must match the slot counts added
                            // to size above and the shifts in dataIndex below. Changing one
                            // without the others skips or repeats items, or reads past the end of
                            // ranking.
                            if (i == 3) {

                                // A view can have only one parent, and the container may still be
                                // attached to another layout, for example one from a previously
                                // created view. It is detached first because adding an attached
                                // view throws.
                                ViewGroup viewGroup1 = (ViewGroup) view1.getParent();
                                if ( viewGroup1 != null) {
                                    viewGroup1.removeView(view1);
                                }

                                // A parsed house banner takes precedence over the native ad
                                // container for this slot; the container is used only when
                                // banner1List is empty.
                                if ( banner1List.size() != 0 ) {
                                    FrameLayout view1_1 = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = view1_1.findViewById(R.id.bannerButton);
                                    // URLs ending in .gif go through Glide, which can play
                                    // animated GIFs; all other images are downloaded and decoded
                                    // into a still bitmap by getImageAsyncBanner.
                                    if (banner1List.get(rand).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner1List.get(rand).get("image")).into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner1List.get(rand).get("image"), imageButton);
                                    }
                                    // The listener reads banner1List and rand at tap time rather
                                    // than capturing the map, so it relies on them being unchanged
                                    // since the row was drawn.
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A tap is logged only when the banner supplies an
                                            // analytics id, with the slot name as the category.
                                            if (banner1List.get(rand).get("analytics") != null && banner1List.get(rand).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"StatueRankingBanner1");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            // A non-empty url wins and opens an external viewer;
                                            // otherwise a non-empty jbId opens DetailFragment for
                                            // that id, and a banner with neither does nothing
                                            // beyond the optional log. jbId must be an integer
                                            // string, or parseInt throws out of the listener.
                                            if (banner1List.get(rand).get("url") != null && banner1List.get(rand).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(rand).get("url")));
                                                startActivity(intent);
                                            } else if (banner1List.get(rand).get("jbId") != null && banner1List.get(rand).get("jbId").length() != 0) {
                                                // Performs the same navigation as a ranking row: it
                                                // replaces the R.id.fragment container and pushes
                                                // the change onto the back stack, so Back returns to
                                                // this list.
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(view1_1);
                                } else {
                                    linearLayout.addView(view1);
                                }

                            } else if (i == 21) {

                                // Slot 2 repeats the slot 1 logic with banner2List, rand2, view2
                                // and its own analytics category.
                                ViewGroup viewGroup2 = (ViewGroup) view2.getParent();
                                if ( viewGroup2 != null) {
                                    viewGroup2.removeView(view2);
                                }

                                if ( banner2List.size() != 0 ) {
                                    FrameLayout view2_1 = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = view2_1.findViewById(R.id.bannerButton);
                                    if (banner2List.get(rand2).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner2List.get(rand2).get("image")).into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner2List.get(rand2).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (banner2List.get(rand2).get("analytics") != null && banner2List.get(rand2).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"StatueRankingBanner2");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            if (banner2List.get(rand2).get("url") != null && banner2List.get(rand2).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(rand2).get("url")));
                                                startActivity(intent);
                                            } else if (banner2List.get(rand2).get("jbId") != null && banner2List.get(rand2).get("jbId").length() != 0) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(view2_1);
                                } else {
                                    linearLayout.addView(view2);
                                }

                            } else if (i == 32) {

                                // Slot 3 repeats the same logic with banner3List, rand3 and view3;
                                // row 32 exists only when the list holds exactly 30 items.
                                ViewGroup viewGroup3 = (ViewGroup) view3.getParent();
                                if ( viewGroup3 != null) {
                                    viewGroup3.removeView(view3);
                                }

                                if ( banner3List.size() != 0 ) {
                                    FrameLayout view3_1 = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = view3_1.findViewById(R.id.bannerButton);
                                    if (banner3List.get(rand3).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner3List.get(rand3).get("image")).into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner3List.get(rand3).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (banner3List.get(rand3).get("analytics") != null && banner3List.get(rand3).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(rand3).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"StatueRankingBanner3");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            if (banner3List.get(rand3).get("url") != null && banner3List.get(rand3).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner3List.get(rand3).get("url")));
                                                startActivity(intent);
                                            } else if (banner3List.get(rand3).get("jbId") != null && banner3List.get(rand3).get("jbId").length() != 0) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner3List.get(rand3).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(view3_1);
                                } else {
                                    linearLayout.addView(view3);
                                }

                            } else {

                                // 広告枠の分だけずらしたデータ位置
                                int dataIndex = i;
                                // Subtracts one for each ad row already passed: the slot at i == 3
                                // shifts every later item down by one and the slot at i == 21 by
                                // one more. With 30 items, i 2 gives item 2, i 4 gives item 3, and
                                // i 31 gives item 29, the last one.
                                if (dataIndex > 3) {
                                    dataIndex--;
                                }
                                // Compares the already shifted index, so i == 20 becomes 19 and
                                // stays 19, while i == 22 becomes 21 and then 20, making items 19
                                // and 20 consecutive across the slot at row 21.
                                if (dataIndex >= 20) {
                                    dataIndex--;
                                }

                                // Inflated with the application-context inflater and no parent;
                                // the row is attached to linearLayout at the end of this branch.
                                View row = inflater.inflate(R.layout.ranking_list, null);

                                TextView rankTextView = (TextView) row.findViewById(R.id.rankTextView);
                                TextView nameTextView = (TextView) row.findViewById(R.id.nameTextView);
                                TextView addressTextView = (TextView) row.findViewById(R.id.addressTextView);
                                ImageView imageView = (ImageView) row.findViewById(R.id.imageView);

                                Map<String, Object> data = ranking.get(dataIndex);

                                // The rank is the item's position plus one, so the server's order
                                // defines the rank: item 0 shows 1位, then its statueCount followed
                                // by 件 on the next line.
                                rankTextView.setText( (dataIndex+1) + "位\n" + data.get("statueCount").toString() + "件");
                                nameTextView.setText(data.get("jbName").toString());
                                // prefecture arrives as a numeric string that indexes
                                // prefectureKanji, so "13" prints 東京都 before the address. A value
                                // outside 0 to 47 or a non-number throws and ends the rebuild at
                                // this row.
                                addressTextView.setText(prefectureKanji.get(Integer.parseInt((data.get("prefecture").toString()))) + data.get("address").toString());

                                // Image errors are swallowed so one bad picture does not stop the
                                // list. The thumbnail URL is built from the serverUrl string
                                // resource and the uploadImages path.
                                try {
                                    if (data.get("jbPicture") != null && data.get("jbPicture").toString().length() != 0) {
                                        // Picasso loads the image asynchronously and resizes it to
                                        // a 60 dp square; centerInside keeps the whole picture
                                        // inside that box without cropping.
                                        Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + data.get("jbPicture").toString()).resize((int)(60 * scale), (int)(60 * scale)).centerInside().into(imageView);
                                    } else {
                                        imageView.setImageResource(R.drawable.no_photo);
                                    }
                                } catch(Exception e) {
                                }

                                // Captured as a final copy because the listener needs the shifted
                                // item index, not the row index i.
                                final int position = dataIndex;

                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Looks the item up at tap time in the local ranking list,
                                        // which belongs to this rebuild only, so a later search
                                        // does not change what an existing row opens.
                                        Map<String, Object> data = ranking.get(position);
                                        // jbId is stored as a string by parseJSON and must parse
                                        // as an int here.
                                        int jbId = Integer.parseInt(data.get("jbId").toString());
                                        // 画面遷移
                                        FragmentManager manager = getFragmentManager();
                                        // getFragmentManager() returns null once the fragment is
                                        // no longer attached, so a late tap does nothing.
                                        if (manager != null) {
                                            FragmentTransaction transaction = manager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("jbId", jbId);
                                            DetailFragment detailFragment = new DetailFragment();
                                            detailFragment.setArguments(bundle);
                                            transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                });

                                linearLayout.addView(row);
                            }
                        }
                    }
                }

                // ProgressDialog end
                if ( progressDialog != null && progressDialog.isShowing()) {
                    // Dismisses the dialog currently in the field, which is the most recently
                    // created one, both after a built list and after a failed fetch.
                    progressDialog.dismiss();
                }
                // ProgressDialog end

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Action Bar タイトル変更
        try {
            // getActionBar() returns null when the activity has no platform action bar; the
            // resulting exception is caught and printed, and the title stays unchanged.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("仏像投稿数ランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on a worker thread. House banners are fetched only for non-premium users, and
        // before the ranking, so the banner lists and random indices are ready when the handler
        // builds the list. Nothing is fetched once the user has left the screen.
        if (getActivity() == null) {
            return;
        }
        if (((OteraApplication) getActivity().getApplication()).isAdPremium.equals("0")) {
            // banner
            getButtonLink();
        }
        // URLを作成して接続
        response = doGet();

        // The send happens even when doGet returned null, so the handler still runs and closes the
        // dialog.
        handler.sendEmptyMessage(0);
    }

    /**
     * Performs a blocking GET on the calling thread, so it has to run off the main thread, where
     * Android rejects network access. It returns the body as a string, or null on any exception,
     * including an error status, for which getInputStream throws.
     */
    public String doGet() {
        try {
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/statueRankingJSON.htm?";
            // 送信先（転送元）のURL
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("prefecture", prefecture));
            params.add(new BasicNameValuePair("jbKind", "2"));
            // URLEncodedUtils joins the pairs with & and percent-encodes them as UTF-8. Tokyo
            // gives prefecture=13&jbKind=2, and the nationwide entry gives prefecture=&jbKind=2.
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            // The base URL already ends in ?, so the encoded pairs are appended directly.
            URL connectUrl = new URL(url + paramString);

            HttpURLConnection con = (HttpURLConnection) connectUrl.openConnection();
            // Sends a fixed ClientName header with the request, as getButtonLink does too.
            con.setRequestProperty("ClientName", "myojiAndroid");
            // データの読み取りに使うInputStreamReaderのInputStreamはHttpURLConnectionから取得
            InputStream is = con.getInputStream();
            // Without an explicit charset the reader uses the platform default, which is UTF-8 on
            // Android.
            InputStreamReader isr = new InputStreamReader(is);
            // bodyから返されたデータの加工
            StringBuilder sb = new StringBuilder();
            // 読み取り用のバッファ
            char[] b = new char[1024];
            // 読み取ったデータをStringBuilderに追加していく
            int count;
            // read returns -1 at the end of the stream, which ends the loop; a zero count just
            // appends nothing and reads again.
            while(0 <= (count = isr.read(b))) {
                sb.append(b, 0, count);
            }
            isr.close();
            con.disconnect();
            return sb.toString();
        } catch (Exception e) {
            // Any failure, whether in building the URL, connecting or reading, yields null, which
            // the handler treats as no data.
            return null;
        }
    }

    /**
     * Expects an object whose "list" array holds items with jbId, jbName, prefecture, address,
     * jbPicture and statueCount. Each value is read with getString, which turns numbers into their
     * string form.
     */
    public List<Map<String, Object>> parseJSON(String response) {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        JSONObject jsonObject;
        JSONArray jsonArray;
        try {
            // A missing key, a missing list or malformed JSON throws JSONException, which is
            // swallowed. Items parsed before the failure are kept, the rest are dropped, and a
            // failure on the first item returns an empty list.
            jsonObject = new JSONObject(response);
            jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("jbId", jsonArray.getJSONObject(i).getString("jbId"));
                map.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                map.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                map.put("address", jsonArray.getJSONObject(i).getString("address"));
                map.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));
                map.put("statueCount", jsonArray.getJSONObject(i).getString("statueCount"));
                list.add(map);
            }
        } catch (JSONException e) {
        }

        return list;
    }

    /**
     * Runs on the worker thread and downloads an HTML page. It reads the text of div elements
     * whose ids follow the pattern bannerStatueRanking, then the slot, an underscore, the
     * candidate number and the field name, and turns them into up to three candidates for each of
     * the three slots.
     */
    void getButtonLink() {
        try {
            URL url = new URL("https://www.banner-host.example/android/otera/bannerLink.html");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("ClientName","myojiAndroid");
            // データの読み取りに使うInputStreamReaderのInputStreamはHttpURLConnectionから取得
            InputStream is = c.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            // bodyから返されたデータの加工
            StringBuilder sb = new StringBuilder();
            // 読み取り用のバッファ
            char[] b = new char[1024];
            // 読み取ったデータをStringBuilderに追加していく
            int count;
            while(0 <= (count = isr.read(b))) {
                sb.append(b, 0, count);
            }
            isr.close();
            c.disconnect();

            String response = sb.toString();
            Document doc = Jsoup.parse(response);
            // Only div elements are searched, so matching ids on any other tag are ignored.
            Elements htmlList = doc.select("div");
            int size = htmlList.size();

            // Every field starts empty, so a candidate without a url, analytics or jbId div still
            // gets a non-null empty value.
            String banner1_1Image = "", banner1_1Analytics = "", banner1_1Url = "", banner1_1JbId = "";
            String banner1_2Image = "", banner1_2Analytics = "", banner1_2Url = "", banner1_2JbId = "";
            String banner1_3Image = "", banner1_3Analytics = "", banner1_3Url = "", banner1_3JbId = "";

            String banner2_1Image = "", banner2_1Analytics = "", banner2_1Url = "", banner2_1JbId = "";
            String banner2_2Image = "", banner2_2Analytics = "", banner2_2Url = "", banner2_2JbId = "";
            String banner2_3Image = "", banner2_3Analytics = "", banner2_3Url = "", banner2_3JbId = "";

            String banner3_1Image = "", banner3_1Analytics = "", banner3_1Url = "", banner3_1JbId = "";
            String banner3_2Image = "", banner3_2Analytics = "", banner3_2Url = "", banner3_2JbId = "";
            String banner3_3Image = "", banner3_3Analytics = "", banner3_3Url = "", banner3_3JbId = "";

            if (size != 0) {
                // If the same id appears more than once, the last matching div wins, since each
                // match overwrites the variable.
                for ( Element elem : htmlList) {
                    if (elem.id().equals("bannerStatueRanking1_1image")) {
                        banner1_1Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_1analytics")) {
                        banner1_1Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_1url")) {
                        banner1_1Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_1jbId")) {
                        banner1_1JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_2image")) {
                        banner1_2Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_2analytics")) {
                        banner1_2Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_2url")) {
                        banner1_2Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_2jbId")) {
                        banner1_2JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_3image")) {
                        banner1_3Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_3analytics")) {
                        banner1_3Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_3url")) {
                        banner1_3Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking1_3jbId")) {
                        banner1_3JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_1image")) {
                        banner2_1Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_1analytics")) {
                        banner2_1Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_1url")) {
                        banner2_1Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_1jbId")) {
                        banner2_1JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_2image")) {
                        banner2_2Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_2analytics")) {
                        banner2_2Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_2url")) {
                        banner2_2Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_2jbId")) {
                        banner2_2JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_3image")) {
                        banner2_3Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_3analytics")) {
                        banner2_3Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_3url")) {
                        banner2_3Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking2_3jbId")) {
                        banner2_3JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_1image")) {
                        banner3_1Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_1analytics")) {
                        banner3_1Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_1url")) {
                        banner3_1Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_1jbId")) {
                        banner3_1JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_2image")) {
                        banner3_2Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_2analytics")) {
                        banner3_2Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_2url")) {
                        banner3_2Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_2jbId")) {
                        banner3_2JbId = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_3image")) {
                        banner3_3Image = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_3analytics")) {
                        banner3_3Analytics = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_3url")) {
                        banner3_3Url = elem.text();
                    } else if (elem.id().equals("bannerStatueRanking3_3jbId")) {
                        banner3_3JbId = elem.text();
                    }
                }
            }

            // A candidate is added only when its image text is non-empty; url, analytics and jbId
            // may be empty and are then skipped at tap time.
            if ( !banner1_1Image.isEmpty() ) {
                Map<String, String> banner1_1Map = new HashMap<>();
                banner1_1Map.put("image", banner1_1Image);
                banner1_1Map.put("url", banner1_1Url);
                banner1_1Map.put("analytics", banner1_1Analytics);
                banner1_1Map.put("jbId", banner1_1JbId);
                banner1List.add(banner1_1Map);
            }

            if ( !banner1_2Image.isEmpty() ) {
                Map<String, String> banner1_2Map = new HashMap<>();
                banner1_2Map.put("image", banner1_2Image);
                banner1_2Map.put("url", banner1_2Url);
                banner1_2Map.put("analytics", banner1_2Analytics);
                banner1_2Map.put("jbId", banner1_2JbId);
                banner1List.add(banner1_2Map);
            }

            if ( !banner1_3Image.isEmpty() ) {
                Map<String, String> banner1_3Map = new HashMap<>();
                banner1_3Map.put("image", banner1_3Image);
                banner1_3Map.put("url", banner1_3Url);
                banner1_3Map.put("analytics", banner1_3Analytics);
                banner1_3Map.put("jbId", banner1_3JbId);
                banner1List.add(banner1_3Map);
            }
            // Banner1 random
            if ( !banner1List.isEmpty() ) {
                // Math.random() returns a value in [0, 1), so the index always stays within the
                // list: with 3 candidates, a draw of 0.7 gives 2.1, which truncates to 2.
                rand = (int) (Math.random() * banner1List.size());
            }

            if ( !banner2_1Image.isEmpty() ) {
                Map<String, String> banner2_1Map = new HashMap<>();
                banner2_1Map.put("image", banner2_1Image);
                banner2_1Map.put("url", banner2_1Url);
                banner2_1Map.put("analytics", banner2_1Analytics);
                banner2_1Map.put("jbId", banner2_1JbId);
                banner2List.add(banner2_1Map);
            }

            if ( !banner2_2Image.isEmpty() ) {
                Map<String, String> banner2_2Map = new HashMap<>();
                banner2_2Map.put("image", banner2_2Image);
                banner2_2Map.put("url", banner2_2Url);
                banner2_2Map.put("analytics", banner2_2Analytics);
                banner2_2Map.put("jbId", banner2_2JbId);
                banner2List.add(banner2_2Map);
            }

            if ( !banner2_3Image.isEmpty() ) {
                Map<String, String> banner2_3Map = new HashMap<>();
                banner2_3Map.put("image", banner2_3Image);
                banner2_3Map.put("url", banner2_3Url);
                banner2_3Map.put("analytics", banner2_3Analytics);
                banner2_3Map.put("jbId", banner2_3JbId);
                banner2List.add(banner2_3Map);
            }
            // Banner2 random
            if ( !banner2List.isEmpty() ) {
                // Uses the same draw for slot 2; with 2 candidates, a draw of 0.5 gives index 1.
                rand2 = (int) (Math.random() * banner2List.size());
            }

            if ( !banner3_1Image.isEmpty() ) {
                Map<String, String> banner3_1Map = new HashMap<>();
                banner3_1Map.put("image", banner3_1Image);
                banner3_1Map.put("url", banner3_1Url);
                banner3_1Map.put("analytics", banner3_1Analytics);
                banner3_1Map.put("jbId", banner3_1JbId);
                banner3List.add(banner3_1Map);
            }

            if ( !banner3_2Image.isEmpty() ) {
                Map<String, String> banner3_2Map = new HashMap<>();
                banner3_2Map.put("image", banner3_2Image);
                banner3_2Map.put("url", banner3_2Url);
                banner3_2Map.put("analytics", banner3_2Analytics);
                banner3_2Map.put("jbId", banner3_2JbId);
                banner3List.add(banner3_2Map);
            }

            if ( !banner3_3Image.isEmpty() ) {
                Map<String, String> banner3_3Map = new HashMap<>();
                banner3_3Map.put("image", banner3_3Image);
                banner3_3Map.put("url", banner3_3Url);
                banner3_3Map.put("analytics", banner3_3Analytics);
                banner3_3Map.put("jbId", banner3_3JbId);
                banner3List.add(banner3_3Map);
            }
            // Banner3 random
            if ( !banner3List.isEmpty() ) {
                // Uses the same draw for slot 3; with a single candidate the index is always 0.
                rand3 = (int) (Math.random() * banner3List.size());
            }

        } catch(Exception e) {
            // Any failure, including a network error, is printed. The lists keep whatever was
            // added before it, and the rand values keep their previous value, which starts at 0.
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes the image on the shared AsyncTask thread pool, then sets it on the
     * button in onPostExecute on the main thread; used for banner images that are not GIFs.
     */
    public void getImageAsyncBanner(String url, ImageButton imageButton) {
        new AsyncTask<String, Integer, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // try-with-resources closes the stream even when decoding fails, and any exception
                // yields a null bitmap.
                try (InputStream is = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(is);
                } catch(Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap clears the button's image, and the button is made visible either
                // way.
                try {
                    //取得した画像をセットする
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds the ad's headline, body and call-to-action text to the views in native_ad_list and
     * registers those views and the media view with the NativeAdView. setNativeAd is called last,
     * so all asset views are registered before the ad is attached.
     */
    private void displayNativeAd(NativeAd ad, NativeAdView adView) {

        // フィールドのidを指定
        // mediaView
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        // The MediaView is only registered here; the SDK fills it with the ad's main image or
        // video when setNativeAd runs.
        adView.setMediaView(mediaView);

        // headlineにTextViewを指定してTextをセットする
        TextView headline = adView.findViewById(R.id.headlineTextView);
        headline.setText(ad.getHeadline());
        adView.setHeadlineView(headline);

        // bodyにTextViewを指定してTextをセットする
        TextView body = adView.findViewById(R.id.bodyTextView);
        body.setText(ad.getBody());
        adView.setBodyView(body);

        // callToActionにButtonを指定してTextをセットする
        Button callToAction = adView.findViewById(R.id.button);
        callToAction.setText(ad.getCallToAction());
        adView.setCallToActionView(callToAction);

        // 広告をセット
        adView.setNativeAd(ad);
    }
}
