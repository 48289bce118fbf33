/*
 * Shows the statue photo posts tied to the stored email and hashed password as a paged grid, a
 * text list and a map, all built from JSON fetched from the app's server. onStart checks the
 * stored login, then starts a worker thread on run(), which calls doGet, parses rows with
 * parseJSON, may splice in advertising banner entries and then signals the Handler. The Handler
 * rebuilds the grid, list, paging buttons, result-range text and map markers from that data. The
 * steps share state through fields: response, statueList, page, sort, and the ad URLs written by a
 * separate AsyncTask. Search, next, previous and sort each set page (and sort), show a progress
 * dialog and rerun the same thread, while taps on rows replace the fragment in R.id.fragment with
 * detail, edit or enlarged-photo views.
 */
package net.valmetro.otera;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.ortiz.touchview.TouchImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Runnable, so every fetch is new Thread(this), and as its own
 * OnMapReadyCallback, so each getMapAsync(this) call ends in onMapReady below.
 */
public class OwnStatueFragment extends Fragment implements Runnable, OnMapReadyCallback {
    /**
     * A new dialog is assigned before each fetch; the handler dismisses whichever dialog the field
     * holds when the result arrives.
     */
    private ProgressDialog progressDialog;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Raw body of the last list request, written by run() on the worker thread and read by the
     * handler afterwards; null means doGet hit an exception.
     */
    String response;
    /**
     * Page number kept as a decimal string and sent as the page parameter; search and sort reset
     * it to "1", next and previous add or subtract one, and the handler uses it for the button
     * states, the range text and the title.
     */
    String page = "1";
    /**
     * Rows from parseJSON plus any inserted banner entries; null until the first successful fetch,
     * which is why onCreateOptionsMenu and onMapReady check for null.
     */
    List<Map<String, Object>> statueList;
    /**
     * Sort code sent to the server, from "1" to "8", set to the chosen position of the sort dialog
     * plus one.
     */
    String sort = "1";
    private OnFragmentInteractionListener mListener;
    /**
     * Indexed by the numeric prefecture code from the server: 0 and 48 give empty text and 1 to 47
     * give prefecture names, so "13" gives 東京都, while a code outside 0 to 48 throws
     * IndexOutOfBoundsException at lookup.
     */
    List<String> prefectureKanji = Arrays.asList(
            "",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
            "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県",
            "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府",
            "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県",
            "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "鹿児島県", "沖縄県", ""
    );
    /**
     * Link and image for the banner entry, filled by the ad request in onStart; both stay null
     * when that request is skipped or fails, and a null adImageUrl keeps run() from inserting
     * banners.
     */
    String adUrl = null;
    String adImageUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the empty message that run() sends after every fetch and turns the shared fields
     * into UI; the no-argument Handler binds to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // doGet returns null on any exception, so a network failure goes to the error
                // dialog below.
                if (response == null) throw new IOException("no response");
                // An empty body or the literal "fail" means the user has no posts yet; statueList
                // keeps its previous contents here because run() skips parsing in this case.
                if (response.length() == 0 || response.equals("fail")) {
                    // getActivity() is null when the fragment was detached while the request ran,
                    // so no dialog is built then.
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("仏像投稿")
                                .setMessage("まだ登録されていません。\nアプリのトップからお寺を検索し、お寺の詳細情報画面の「仏像写真を登録」から登録してください。")
                                .setNeutralButton("OK", null)
                                .setPositiveButton("使い方を確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens HowToUseFragment with the name argument "tutorial"
                                        // in the main container and puts this screen on the back
                                        // stack, so Back returns here.
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle tutorialArgs = new Bundle();
                                        tutorialArgs.putString("name", "tutorial");
                                        HowToUseFragment howToUseFragment = new HowToUseFragment();
                                        howToUseFragment.setArguments(tutorialArgs);
                                        transaction.replace(R.id.fragment, howToUseFragment, howToUseFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                })
                                .show();
                    }
                } else {
                    // rowCounts is the server's total across all pages; it is 0 when the key is
                    // missing or the body is not a JSON object.
                    final int rowCounts = parseJSONRowCounts(response);
                    // Screen width and density size the grid thumbnails below: on a
                    // 1080-pixel-wide screen at density 3, each side is 1080 / 2 - 10 * 3 = 510
                    // pixels.
                    final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    final float scale = metrics.density;
                    final GridView gridView = (GridView) getView().findViewById(R.id.gridView);
                    // A fresh adapter is set on every result; it reads statueList directly, so its
                    // count includes banner entries.
                    gridView.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return statueList.size();
                        }

                        @Override
                        public Object getItem(int i) {
                            return i;
                        }

                        @Override
                        public long getItemId(int i) {
                            return i;
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            // Each call inflates a new statue_cell and ignores the recycled view
                            // it is given.
                            View cellView = inflater.inflate(R.layout.statue_cell, null);
                            // The HashMap cast holds because parseJSON and run() create every row,
                            // banners included, as a HashMap.
                            final HashMap map = (HashMap) statueList.get(i);
                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            Button detailButton = (Button) cellView.findViewById(R.id.detailButton);
                            Button editButton = (Button) cellView.findViewById(R.id.editButton);
                            // Banner cells hide both buttons and show the ad image, or the
                            // no_photo placeholder when adImageUrl is null or empty; the PR label
                            // becomes visible only alongside a real ad image.
                            if (map.containsKey("banner")) {
                                detailButton.setVisibility(View.GONE);
                                editButton.setVisibility(View.GONE);
                                if (adImageUrl == null || adImageUrl.length() == 0) {
                                    imageView.setImageResource(R.drawable.no_photo);
                                } else {
                                    Picasso.get()
                                            .load(adImageUrl)
                                            .resize((int) (metrics.widthPixels / 2 - 10 * scale), (int) (metrics.widthPixels / 2 - 10 * scale))
                                            .centerInside()
                                            .into(imageView);
                                    View prText = cellView.findViewById(R.id.prTextView);
                                    prText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                TextView jbNameTextView = (TextView) cellView.findViewById(R.id.jbNameTextView);
                                TextView dateTextView = (TextView) cellView.findViewById(R.id.dateTextView);
                                // jbName, statueDate and accessCount are present for every statue
                                // row, because parseJSON drops any row missing a required field
                                // and always stores some statueDate.
                                jbNameTextView.setText(map.get("jbName").toString());
                                dateTextView.setText(map.get("statueDate").toString());
                                TextView accessCountTextView = (TextView) cellView.findViewById(R.id.accessCountTextView);
                                accessCountTextView.setText(map.get("accessCount").toString());
                                detailButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // parseJSON stores jbId as an Integer; it goes through
                                        // toString and parseInt to become the int argument
                                        // DetailFragment receives.
                                        int jbId = Integer.parseInt(map.get("jbId").toString());
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("jbId", jbId);
                                        DetailFragment detailFragment = new DetailFragment();
                                        detailFragment.setArguments(bundle);
                                        transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                });
                                editButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // StatueEditFragment receives the temple id, name and
                                        // statue id as separate arguments plus the whole row map
                                        // as a Serializable.
                                        int jbId = Integer.parseInt(map.get("jbId").toString());
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("jbId", jbId);
                                        bundle.putString("jbName", map.get("jbName").toString());
                                        bundle.putInt("statueId", Integer.parseInt(map.get("statueId").toString()));
                                        bundle.putSerializable("statue", map);
                                        StatueEditFragment statueEditFragment = new StatueEditFragment();
                                        statueEditFragment.setArguments(bundle);
                                        transaction.replace(R.id.fragment, statueEditFragment, statueEditFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                });
                                // Loads the photo from the statueImages folder on the configured
                                // server, scaled into the same 510-pixel-style square as the
                                // banner; any exception leaves the layout's own image in the cell.
                                try {
                                    if (map.get("statueImage") == null || map.get("statueImage").toString().length() == 0) {
                                        imageView.setImageResource(R.drawable.no_photo);
                                    } else {
                                        Picasso.get()
                                                .load("https://" + getText(R.string.serverUrl) + "/statueImages/" + map.get("statueImage").toString())
                                                .resize((int) (metrics.widthPixels / 2 - 10 * scale), (int) (metrics.widthPixels / 2 - 10 * scale))
                                                .centerInside()
                                                .into(imageView);
                                    }
                                } catch (Exception e) {}
                            }
                            return cellView;
                        }
                    });
                    // A tap on a banner cell opens its link in a browser activity, while a tap on
                    // a statue cell shows the photo enlarged in a dialog.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap map = (HashMap) statueList.get(position);
                            if (map.containsKey("banner")) {
                                // With no ad link, tapping the banner does nothing.
                                if (adUrl == null || adUrl.length() == 0) return;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                                startActivity(intent);
                            } else {
                                try {
                                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                                    // The enlarged view is a zoomable TouchImageView that loads
                                    // the full photo from the server again; the dialog's size,
                                    // however, comes from the thumbnail bitmap already shown in
                                    // the cell.
                                    TouchImageView img = new TouchImageView(getActivity());
                                    // The cast throws ClassCastException if the cell's drawable is
                                    // not a BitmapDrawable, and the empty catch below then drops
                                    // the tap.
                                    Bitmap originBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                    Picasso.get()
                                            .load("https://" + getText(R.string.serverUrl) + "/statueImages/" + map.get("statueImage").toString())
                                            .into(img);
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point point = new Point();
                                    display.getSize(point);
                                    int screenWidth = point.x;
                                    int imagePaddingRatio = 1;
                                    // All operands are int, so the scale is a whole number: a
                                    // 1080-pixel screen and a 510-pixel-wide thumbnail give 1080 /
                                    // 1 / 510 = 2, making the dialog 1020 pixels wide and twice
                                    // the thumbnail's height.
                                    float fitScale = screenWidth / imagePaddingRatio / originBitmap.getWidth();
                                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    Dialog dialog = new Dialog(getActivity());
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(img);
                                    dialog.getWindow().setLayout((int) (originBitmap.getWidth() * fitScale), (int) (originBitmap.getHeight() * fitScale));
                                    dialog.show();
                                } catch (Exception e) {}
                            }
                        }
                    });

                    // リスト
                    LinearLayout scrollViewer = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Clearing first keeps rows from an earlier page or sort from staying above
                    // the new ones.
                    scrollViewer.removeAllViews();
                    for (int i = 0; i < statueList.size(); i++) {
                        View convertView = inflater.inflate(R.layout.statue_list, null);
                        Map<String, Object> map = statueList.get(i);
                        // Banner entries get no row in the list view; only statue rows are added
                        // to it.
                        if (map.containsKey("banner")) {
                        } else {
                            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                            nameTextView.setText(map.get("jbName").toString());
                            TextView addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                            // The address line is the prefecture name looked up by code followed
                            // by the stored address, so code "13" puts 東京都 in front of the address
                            // text.
                            addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
                            TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                            // statueDate may hold a line break between date and time for the
                            // two-line grid cell; the list shows it on one line.
                            dateTextView.setText(map.get("statueDate").toString().replace("\n", " "));
                            final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                            TextView commentTextView = (TextView) convertView.findViewById(R.id.commentTextView);
                            commentTextView.setText(map.get("comment").toString());
                            TextView accessCountTextView = (TextView) convertView.findViewById(R.id.accessCountTextView);
                            // The statue_list layout's access count text and icon are hidden in
                            // this list.
                            accessCountTextView.setVisibility(View.GONE);
                            ImageView accessCountImageView = (ImageView) convertView.findViewById(R.id.accessCountImageView);
                            accessCountImageView.setVisibility(View.GONE);
                            try {
                                if (map.get("statueImage") == null || map.get("statueImage").toString().length() == 0) {
                                    imageView.setImageResource(R.drawable.no_photo);
                                } else {
                                    // List thumbnails are 60 density-independent pixels square,
                                    // which is 180 pixels at density 3.
                                    Picasso.get()
                                            .load("https://" + getText(R.string.serverUrl) + "/statueImages/" + map.get("statueImage").toString())
                                            .resize((int)(60 * scale), (int)(60 * scale))
                                            .centerInside()
                                            .into(imageView);
                                }
                            } catch (Exception e) {}
                            // The loop index is copied into a final local so the click listener
                            // can capture it.
                            final int position = i;
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The row is read back from statueList by position when the
                                    // click happens.
                                    final HashMap map = (HashMap) statueList.get(position);
                                    final int jbId = Integer.parseInt(map.get("jbId").toString());
                                    // Item order sets the action: position 0 opens the temple
                                    // detail, 1 the edit screen, 2 the enlarged photo.
                                    final CharSequence[] MENU_ITEM = {
                                            "お寺情報を見る",
                                            "仏像投稿を確認",
                                            "画像を表示"
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(map.get("jbName").toString()).setItems(MENU_ITEM, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // The transaction is begun for every choice but
                                            // committed only for positions 0 and 1.
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            if (which == 0) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", jbId);
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            } else if (which == 1) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", jbId);
                                                bundle.putString("jbName", map.get("jbName").toString());
                                                bundle.putInt("statueId", Integer.parseInt(map.get("statueId").toString()));
                                                bundle.putSerializable("statue", map);
                                                StatueEditFragment statueEditFragment = new StatueEditFragment();
                                                statueEditFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, statueEditFragment, statueEditFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            } else if (which == 2) {
                                                try {
                                                    TouchImageView img = new TouchImageView(getActivity());
                                                    // Sizing uses the list thumbnail captured as
                                                    // imageView, so a 180-pixel-wide thumbnail on a
                                                    // 1080-pixel screen gives 1080 / 1 / 180 = 6 and a
                                                    // dialog 1080 pixels wide.
                                                    Bitmap originBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                                    Picasso.get()
                                                            .load("https://" + getText(R.string.serverUrl) + "/statueImages/" + map.get("statueImage").toString())
                                                            .into(img);
                                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                    Point point = new Point();
                                                    display.getSize(point);
                                                    int screenWidth = point.x;
                                                    int imagePaddingRatio = 1;
                                                    float fitScale = screenWidth / imagePaddingRatio / originBitmap.getWidth();
                                                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    Dialog dialog = new Dialog(getActivity());
                                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setContentView(img);
                                                    dialog.getWindow().setLayout((int) (originBitmap.getWidth() * fitScale), (int) (originBitmap.getHeight() * fitScale));
                                                    dialog.show();
                                                } catch (Exception e) {}
                                            }
                                        }
                                    }).setCancelable(true);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                            scrollViewer.addView(convertView);
                        }
                    }

                    // 次へ・前へボタン制御
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    // Previous is enabled on every page except 1, which keeps page from dropping
                    // below 1 through this button.
                    if (! page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // Banner entries are not counted: 50 rows mean the server filled a page and a
                    // further one may exist.
                    int rows = 0;
                    for (Map<String, Object> statue : statueList) if (!statue.containsKey("banner")) rows++;
                    if (rows >= 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                    TextView searchConditionTextView= (TextView) getView().findViewById(R.id.searchConditionTextView);
                    String searchCondition = "";
                    // With a total of 0 the range text is left empty.
                    if (rowCounts == 0) {
                        searchCondition = "";
                    } else if (statueList.size() >= 4 && adImageUrl != null) {
                        // Pages hold 50 rows, so page 3 starts at (3 - 1) * 50 + 1 = 101. A full
                        // page of 50 rows carries two banner entries (52), any other one banner.
                        searchCondition = rowCounts + "件中" + ((Integer.parseInt(page) - 1)* 50 + 1) + "〜"
                                + ((Integer.parseInt(page) - 1)* 50 + statueList.size() - (statueList.size() == 52 ? 2 : 1)) + "件目";
                    } else {
                        // Without banners every entry is a statue: a total of 80 on page 2 with 30
                        // entries reads 80件中51〜80件目.
                        searchCondition = rowCounts + "件中" + ((Integer.parseInt(page) - 1)* 50 + 1) + "〜"
                                + ((Integer.parseInt(page) - 1)* 50 + statueList.size()) + "件目";
                    }
                    searchConditionTextView.setText(searchCondition);
                    // The action bar title carries the current page number.
                    getActivity().getActionBar().setTitle("仏像投稿(" + page + "ページ)");

                    // 地図
                    mMapView.getMapAsync(OwnStatueFragment.this);
                }
                // Reached only after the whole UI rebuild succeeded; the catch below dismisses the
                // dialog on failure.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                // Any exception while building the UI, including the IOException for a null
                // response, ends here with a generic try-again message.
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("仏像投稿")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    /**
     * The search button restarts at page 1 with the current text of nameEditText, which doGet
     * reads when it builds the query.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = "1";
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            // Scrolls the list back to the top before the new page arrives.
            scrollView.scrollTo(0, 0);
            Thread thread = new Thread(OwnStatueFragment.this);
            thread.start();
        }
    };

    /**
     * Moves one page forward; the handler enables this button only when the last page held 50
     * statues.
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page) + 1);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);
            Thread thread = new Thread(OwnStatueFragment.this);
            thread.start();
        }
    };

    /**
     * Moves one page back; the handler disables this button on page 1.
     */
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page) - 1);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);
            Thread thread = new Thread(OwnStatueFragment.this);
            thread.start();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turning the options menu on makes onCreateOptionsMenu run; the invalidateOptionsMenu
        // call in run() rebuilds it once data arrives.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.own_statue, container, false);
        Button nextSearchButton = (Button) view.findViewById(R.id.nextButton);
        nextSearchButton.setOnClickListener(nextSearchListener);
        Button previousSearchButton = (Button) view.findViewById(R.id.previousButton);
        previousSearchButton.setOnClickListener(previousSearchListener);
        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);
        // The MapView of a previous view of this fragment is destroyed before it is replaced.
        if (mMapView != null) mMapView.onDestroy();
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded by hand: onCreate here, then onResume,
        // onPause, onLowMemory and onDestroy in the methods below.
        mMapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        // mMapView is null before the first onCreateView, which is why each forwarding method
        // checks it.
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is cleared when the fragment leaves its activity.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Returns early when the fragment is not attached, since everything below needs
            // getActivity().
            if (! this.isAdded()) return;
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Records this screen in Firebase Analytics under the class's simple name.
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            SharedPreferences data = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The user counts as logged out only when both the stored email and the hashed
            // password are empty; if either is set, the fetch starts.
            if (data.getString(getText(R.string.email).toString(), "").length() == 0
                    && data.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                // The login and register buttons share NoLoginListener, which chooses the target
                // screen by the button pressed.
                new AlertDialog.Builder(getActivity())
                        .setTitle("ログインされていません")
                        .setMessage("仏像投稿を利用するには、無料会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                        .setPositiveButton("ログイン画面", new NoLoginListener())
                        .setNeutralButton("新規登録", new NoLoginListener())
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel pops the back stack, leaving this screen.
                                getFragmentManager().popBackStack();
                            }
                        })
                        .show();
            } else {
                // Runs on every start, including a return from a detail or edit screen, so the
                // list is fetched again with the current page, sort and name filter.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                Application app = getActivity().getApplication();
                OteraApplication application = (OteraApplication) app;
                // The application object is cast to OteraApplication to read its ad flag; the ad
                // request runs only when isAdPremium is "0".
                if (application.isAdPremium.equals("0")) {
                    // The ad request runs on the AsyncTask thread pool in parallel with the list
                    // thread started below, so banners appear only if adImageUrl is set before
                    // run() checks it.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {}

                        @Override
                        protected Void doInBackground(Void... unused) {
                            try {
                                SharedPreferences data = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/autographAdJSON.htm?";
                                List<NameValuePair> params = new ArrayList<>();
                                params.add(new BasicNameValuePair("jbKind", "2"));
                                params.add(new BasicNameValuePair("os", "android"));
                                String query = URLEncodedUtils.format(params, "UTF-8");
                                // The query becomes jbKind=2&os=android; the same ClientName
                                // header is sent with this request and the list request.
                                HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
                                con.setRequestProperty("ClientName", "myojiAndroid");
                                InputStream in = con.getInputStream();
                                InputStreamReader inReader = new InputStreamReader(in);
                                StringBuilder response = new StringBuilder();
                                char[] buffer = new char[1024];
                                int size = 0;
                                // read returns -1 at end of stream; until then up to 1024 chars at
                                // a time are appended.
                                while ((size = inReader.read(buffer)) >= 0) {
                                    response.append(buffer, 0, size);
                                }
                                inReader.close();
                                con.disconnect();
                                // JSONパース
                                String json = response.toString();
                                // An empty or "fail" body leaves adUrl and adImageUrl unchanged.
                                if (json == null || json.length() == 0 || json.equals("fail")) {
                                } else {
                                    JSONObject obj = new JSONObject(json);
                                    // getString throws when a key is absent, so a body with url
                                    // but no imageUrl sets adUrl and leaves adImageUrl as it was.
                                    adUrl = obj.getString("url");
                                    adImageUrl = obj.getString("imageUrl");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {}
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The list thread runs run(), which calls doGet and then posts to the handler.
                Thread thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar is the framework action bar here; any exception is only logged.
            getActivity().getActionBar().setTitle("仏像投稿");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that each rebuild does not add duplicate items.
        menu.clear();
        // A missing or empty list gets the search-result menu; once rows exist, the menu with view
        // switching and sorting is shown.
        if (statueList == null || statueList.isEmpty()) {
            inflater.inflate(R.menu.menu_search_result, menu);
        } else {
            inflater.inflate(R.menu.menu_view_ranking_switch, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // リスト表示と地図表示を切り替え
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // menu_switch cycles the three views: a visible grid gives way to the list, a visible list
        // to the map, and otherwise the grid comes back.
        if (id == R.id.menu_switch) {
            GridView gridView = (GridView) getView().findViewById(R.id.gridView);
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            if(gridView.getVisibility() == View.VISIBLE){
                gridView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            } else if(scrollView.getVisibility() == View.VISIBLE){
                // The map is requested again so its markers match the current statueList before it
                // becomes visible.
                mMapView.getMapAsync(this);
                gridView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.GONE);
            }
            return true;
        } else if (id == R.id.menu_add) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("仏像の追加")
                    .setMessage("お寺を検索し、お寺詳細情報画面の「仏像写真を登録」から追加できます")
                    .setNeutralButton("OK", null)
                    .show();
        } else if (id == R.id.menu_ranking_switch) {
            // Position plus one is the sort code: 撮影日順 is "1", 住所順 is "3" and 名称順(逆順) is "8".
            final CharSequence[] MENU_ITEM = {
                    "撮影日順",
                    "投稿順",
                    "住所順",
                    "名称順",
                    "撮影日順(古い順)",
                    "投稿順(古い順)",
                    "住所順(逆順)",
                    "名称順(逆順)"
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("並び替え").setItems(MENU_ITEM, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sort = Integer.toString(which + 1);

                    // A new sort starts again at page 1 and scrolls both the list and the grid
                    // back to the top.
                    page = "1";
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ取得中・・・");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
                    scrollView.scrollTo(0, 0);
                    GridView gridView = (GridView) getView().findViewById(R.id.gridView);
                    gridView.scrollTo(0, 0);
                    Thread thread=new Thread(OwnStatueFragment.this);
                    thread.start();
                }
            }).setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void run() {
        // Runs on the worker thread started by the listeners, the sort dialog or onStart.
        response = doGet();
        // On failure statueList stays as it was; the handler still gets its message and reports
        // the failure from response.
        if ((response == null) || (response.length() == 0) || response.equals("fail")) {
        } else {
            statueList = parseJSON(response);
            // A banner needs at least 3 rows and a known ad image: 50 rows become 51 after
            // insertion at index 2, and 51 triggers a second banner at the end for 52, while 10
            // rows become 11 with one banner.
            if (statueList.size() >= 3 && adImageUrl != null) {
                boolean containsBanner = false;
                for (Map<String, Object> statue:statueList) {
                    // Banner items hold "banner" as a value, so containsValue finds them and a
                    // list that already has one gets no more.
                    if (statue.containsValue("banner")) containsBanner = true;
                }
                if (!containsBanner) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("banner", "banner");
                    statueList.add(2, item);
                    if (statueList.size() == 51) {
                        // The same map object is added twice, so both positions refer to one
                        // banner entry.
                        statueList.add(item);
                    }
                }
            }
            // The user may have left the screen while the fetch ran.
            android.app.Activity activity = getActivity();
            // Rebuilds the options menu so it matches whether rows now exist.
            if (activity != null) activity.invalidateOptionsMenu();
        }
        // Sent on success and failure alike; the handler tells them apart by looking at response.
        handler.sendEmptyMessage(0);
    }

    /**
     * Builds the list request from page, sort, stored credentials and the optional name filter,
     * and returns the body text or null on any exception; it calls getActivity() and getView(), so
     * the fragment needs to be attached with a view.
     */
    public String doGet() {
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/ownStatueJSON.htm?";
        String ret = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("jbKind", "2"));
            // Credentials come from the same preferences that onStart checks before fetching.
            SharedPreferences data = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", data.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", data.getString(getText(R.string.hashedPassword).toString(), "")));
            EditText nameEditText = (EditText) getView().findViewById(R.id.nameEditText);
            // The jbName parameter is left out entirely when the name field is empty.
            if (nameEditText.getText().length() != 0) {
                params.add(new BasicNameValuePair("jbName", nameEditText.getText().toString()));
            }
            params.add(new BasicNameValuePair("sort", sort));
            // URLEncodedUtils.format joins the pairs with & and percent-encodes them as UTF-8, so
            // a Japanese name stays intact in the URL.
            String query = URLEncodedUtils.format(params, "UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream in = con.getInputStream();
            // InputStreamReader without a charset decodes with the platform default charset.
            InputStreamReader inReader = new InputStreamReader(in);
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[1024];
            int size = 0;
            while ((size = inReader.read(buffer)) >= 0) {
                response.append(buffer, 0, size);
            }
            inReader.close();
            con.disconnect();
            ret = response.toString();
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Turns the "list" array into one HashMap per row: jbId and statueId as Integer, coordinates
     * as Double, the rest as String. A missing field stops the loop, dropping that row and all
     * later ones, and a body without "list" gives an empty list.
     */
    public List<Map<String, Object>> parseJSON (String json) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONArray listArray = rootObject.getJSONArray("list");
            for (int i = 0; i < listArray.length(); i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                try {
                    item.put("jbId", listArray.getJSONObject(i).getInt("jbId"));
                    item.put("statueId", listArray.getJSONObject(i).getInt("statueId"));
                    item.put("jbName", listArray.getJSONObject(i).getString("jbName"));
                    item.put("longitude", listArray.getJSONObject(i).getDouble("longitude"));
                    item.put("latitude", listArray.getJSONObject(i).getDouble("latitude"));
                    item.put("prefecture", listArray.getJSONObject(i).getString("prefecture"));
                    item.put("address", listArray.getJSONObject(i).getString("address"));
                    item.put("comment", listArray.getJSONObject(i).getString("comment"));
                    item.put("privateFlg", listArray.getJSONObject(i).getString("privateFlg"));
                    try {
                        // statueDate arrives as epoch milliseconds in a string and is formatted in
                        // the device's default time zone; an empty or non-numeric value goes to
                        // the catch below.
                        Date date = new Date(Long.parseLong(listArray.getJSONObject(i).getString("statueDate")));
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日\nHH:mm");
                        // A time that formats as 00:00 is shown as the date alone; any other time
                        // adds a second line with HH:mm.
                        if (simpleDateFormat.format(date).endsWith("00:00")) {
                            simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                        }
                        item.put("statueDate", simpleDateFormat.format(date));
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric date leaves the row without a date.
                        item.put("statueDate", "");
                    }
                    item.put("statueImage", listArray.getJSONObject(i).getString("statueImage"));
                    item.put("accessCount", listArray.getJSONObject(i).getString("accessCount"));
                } catch (JSONException e) {
                    break;
                }
                items.add(item);
            }
        } catch (JSONException e) {}
        return items;
    }

    /**
     * Reads the total row count across pages; any JSON error, including a missing key, gives 0.
     */
    public int parseJSONRowCounts (String json) {
        int rowCounts = 0;
        try {
            JSONObject rootObject = new JSONObject(json);
            rowCounts = rootObject.getInt("rowCounts");
        } catch (JSONException e) {}
        return rowCounts;
    }

    /**
     * Clears and redraws the map with one marker per statue whose latitude and longitude are both
     * non-zero, then frames the markers in two camera moves.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Initializes the Maps API so BitmapDescriptorFactory can create the marker icon below.
        MapsInitializer.initialize(this.getActivity());
        mGoogleMap.clear();
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        // The extremes start at 90, 0, 180 and 0 and move with each marker; with no markers the
        // centre stays at latitude (90 + 0) / 2 = 45 and longitude (180 + 0) / 2 = 90.
        double minLat = 90;
        double maxLat = 0;
        double minLng = 180;
        double maxLng = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (statueList != null) {
            for (final Map statue : statueList) {
                if (statue.containsKey("banner")) {
                } else {
                    double latitude = Double.parseDouble(statue.get("latitude").toString());
                    double longitude = Double.parseDouble(statue.get("longitude").toString());
                    // A zero latitude or longitude marks a row without a position; such rows get
                    // no marker and do not affect the bounds.
                    if (latitude == 0 || longitude == 0) continue;
                    if (minLat > latitude) minLat = latitude;
                    if (maxLat < latitude) maxLat = latitude;
                    if (minLng > longitude) minLng = longitude;
                    if (maxLng < longitude) maxLng = longitude;
                    MarkerOptions markerOpt = new MarkerOptions();
                    markerOpt.position(new LatLng(latitude, longitude));
                    markerOpt.title(statue.get("jbName").toString());
                    markerOpt.snippet(prefectureKanji.get(Integer.parseInt(statue.get("prefecture").toString())) + statue.get("address").toString());
                    markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera));
                    Marker marker = mGoogleMap.addMarker(markerOpt);
                    // jbId is kept as a String tag on the marker and parsed back to int when its
                    // info window is tapped.
                    marker.setTag(statue.get("jbId").toString());
                    builder.include(markerOpt.getPosition());
                }
            }
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    String tag = marker.getTag().toString();
                    // DetailFragmentへ遷移
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putInt("jbId", Integer.parseInt(tag));
                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }
        double centerLat = (minLat + maxLat) / 2;
        double centerLng = (minLng + maxLng) / 2;
        // A first camera move at zoom 8 on the centre; after the map loads, onMapLoaded refits the
        // camera to the bounds.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLng), 8));
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // build() throws IllegalStateException when no position was included; the
                    // catch logs it and the zoom-8 camera stays.
                    LatLngBounds bounds = builder.build();
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    final float scale = metrics.density;
                    // Padding is 30 dp converted to pixels, which is 90 at density 3.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int)(30 * scale));
                    mGoogleMap.moveCamera(cu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback type for the host activity; the mListener field of this type is cleared in
     * onDetach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Handles the login and register buttons of the not-logged-in dialog; the button constant
     * passed as which decides the target screen.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The login button opens PreferenceFragment, leaving this screen on the back
                    // stack.
                    transaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    transaction.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                // Negative and any other button do nothing, and the transaction begun above is not
                // committed.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    break;
            }
            return;
        }
    }
}
