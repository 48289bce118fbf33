/*
 * Loads one page of user-posted Buddha statue photos from the server and shows them in three
 * switchable views: a grid, a list and a map. onStart shows a progress dialog and may start an ad
 * request. It then starts a worker thread whose run() fetches the page for the current page and
 * sort values and hands the raw reply to the handler. On the UI side the handler parses the reply
 * into statues, may insert banner placeholders, rebuilds the grid adapter and list rows, sets the
 * paging buttons and action bar, and asks the MapView for onMapReady to plot markers. The Next,
 * Previous and sort controls change page or sort and rerun that same thread-to-handler path, while
 * taps open DetailFragment, an enlarged photo that also posts an access count, or the ad link.
 */
package net.valmetro.otera;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets every fetch start with new Thread(this), and implementing
 * OnMapReadyCallback lets getMapAsync(this) deliver the map to onMapReady.
 */
public class StatueFragment extends Fragment implements Runnable,OnMapReadyCallback {

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;
    /**
     * Rows of the current page, each a map keyed by the JSON field names, plus banner placeholder
     * maps whose only key is "banner". The handler replaces this list on every successful fetch,
     * and the grid adapter, the click listeners and onMapReady all read it.
     */
    List<Map<String, Object>> statues;
    private MapView mMapView;
    /**
     * responseText is written by the worker thread in run() and read by the handler after the
     * message arrives. page and sort are decimal strings sent as query parameters; page starts at
     * "1", and sort runs from "1" to "6" in the order of the sort dialog.
     */
    String responseText,page="1",sort="1";
    /**
     * Indexed by the numeric prefecture code from the server, so entries 1 to 47 are names and
     * entries 0 and 48 are empty; for example, a code of "13" gives 東京都. A code that is not a
     * number, or that falls outside 0 to 48, throws when the list and map are built.
     */
    List<String> prefectureKanji= Arrays.asList(
            "","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
            "茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県",
            "新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県",
            "静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県",
            "奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県",
            "徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県",
            "熊本県","大分県","宮崎県","鹿児島県","沖縄県","");
    /**
     * Both stay null until the ad request in onStart parses a reply, and after that they stay set
     * for later loads on this instance. A non-null adImageUrl is what lets the handler insert a
     * banner placeholder.
     */
    String adUrl=null,adImageUrl=null;
    /**
     * Assigned in onMapReady and then used by the callbacks registered there.
     */
    private GoogleMap mGoogleMap;

    public StatueFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        View view=inflater.inflate(R.layout.statue,container,false);

        view.findViewById(R.id.nextButton).setOnClickListener(nextSearchListener);
        view.findViewById(R.id.previousButton).setOnClickListener(previousSearchListener);

        //Google Map用
        // A MapView left from an earlier view of this fragment is destroyed before it is replaced.
        if(mMapView != null)
            mMapView.onDestroy();
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // A MapView needs its host's lifecycle forwarded to it: onCreate here, and onResume,
        // onPause, onLowMemory and onDestroy in the overrides below.
        mMapView.onCreate(savedInstanceState);
        return view;
    }
    @Override
    public void onResume() {
        //Google Map用
        if(mMapView != null)
            mMapView.onResume();

        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //Google Map用
        if(mMapView != null)
            mMapView.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //Google Map用
        if(mMapView != null)
            mMapView.onLowMemory();
    }
    @Override
    public void onPause() {
        // Clears the sort-order subtitle so it does not stay on the next screen; the handler sets
        // it again after each successful load.
        getActivity().getActionBar().setSubtitle(null);
       //Google Map用
        if(mMapView != null)
            mMapView.onPause();

        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onStart(){
        super.onStart();
        try {
            // Skips all setup if the fragment is not attached, because getActivity() is used
            // throughout.
            if(!isAdded())return;

            // アナリティクスへの情報送信
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),getClass().getSimpleName(),getClass().getSimpleName());

            // プログレスダイアログの設定
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Shown before the fetch starts and dismissed by the handler on both the success path
            // and the error path. Back can cancel the dialog, but that does not stop the worker
            // thread.
            progressDialog.show();

            //オートグラフ広告表示判定
            if(((OteraApplication) getActivity().getApplication()).isAdPremium.equals("0")){
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected void onPreExecute(){
                    }
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try{
                            getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
                            // Produces a URL of the form
                            // ...autographAdJSON.htm?jbKind=2&os=android, with the parameters
                            // URL-encoded as UTF-8.
                            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/autographAdJSON.htm?";
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("jbKind","2"));
                            params.add(new BasicNameValuePair("os","android"));
                            String paramString = URLEncodedUtils.format(params, "UTF-8");
                            URL urlObj = new URL(url + paramString);
                            HttpURLConnection cn = (HttpURLConnection) urlObj.openConnection();
                            cn.setRequestProperty("ClientName","myojiAndroid");
                            // HTTP接続開始
                            InputStream in = cn.getInputStream();
                            InputStreamReader isr = new InputStreamReader(in);
                            StringBuilder sb = new StringBuilder();
                            char[] cbuf = new char[1024];
                            int readSize = 0;
                            while((readSize = isr.read(cbuf)) >= 0){
                                sb.append(cbuf, 0 , readSize);
                            }
                            isr.close();
                            cn.disconnect();
                            String responseText = sb.toString();

                            // An empty reply or the literal "fail" leaves adUrl and adImageUrl
                            // null, so no banner is shown.
                            if(responseText == null || responseText.length()==0 || responseText.equals("fail")) return null;

                            JSONObject jsonObj = new JSONObject(responseText);
                            // getString throws if a key is missing, and the catch below swallows
                            // it; adUrl can therefore be set while adImageUrl stays null.
                            adUrl=jsonObj.getString("url");
                            adImageUrl=jsonObj.getString("imageUrl");
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The new thread runs run() below, which feeds its result to the handler.
            Thread thread = new Thread(this);
            thread.start();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            getActivity().getActionBar().setTitle("みんなの仏像投稿");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_view_ranking_switch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu_switch item cycles the views grid → list → map → grid, choosing the next one
        // from whichever view is currently visible.
        if(id == R.id.menu_switch) {
            GridView gridView=(GridView)getView().findViewById(R.id.gridView);
            ScrollView scrollView=(ScrollView)getView().findViewById(R.id.scrollView);
            if(gridView.getVisibility()==View.VISIBLE){
                //グリッドビュー→リストビュー
                gridView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            }
            else if(scrollView.getVisibility()==View.VISIBLE){
                //リストビュー→マップビュー
                mMapView.getMapAsync(this);

                gridView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            }
            else{
                //マップビュー→グリッドビュー
                gridView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.GONE);
            }

            return true;
        }
        else if(id == R.id.menu_ranking_switch) {
            // The position of a label in this array sets the sort code: position plus one.
            final CharSequence[] sortArray={"撮影日順","投稿順","ニックネーム順","撮影日順(古い順)","投稿順(古い順)","ニックネーム順(逆順)"};

            //ダイアログの準備
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
            alertDlg.setTitle("並び替え");
            alertDlg.setItems(sortArray,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int position) {
                            // For example, tapping 投稿順(古い順) at position 4 sets sort to "5". page
                            // goes back to "1" because a new order starts from its first page.
                            sort=Integer.toString(position+1);
                            page="1";

                            // プログレスダイアログの設定
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ取得中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            //リストビューとグリッドビューをトップへもどす
                            getView().findViewById(R.id.scrollView).scrollTo(0,0);
                            getView().findViewById(R.id.gridView).scrollTo(0,0);

                            final Thread thread = new Thread(StatueFragment.this);
                            thread.start();
                        }
                    }
            );
            alertDlg.setCancelable(true);

            //ダイアログの作成と表示
            AlertDialog alert = alertDlg.create();
            alert.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //スレッド処理
    public void run() {
        responseText = doGet();
        handler.sendEmptyMessage(0);
    }
    //通信処理
    public String doGet() {
        String url = "https://"+getText(R.string.serverUrl) + "/mapp/statueJSON.htm?";
        try{
            // リクエストパラメータの情報を生成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page",page));
            params.add(new BasicNameValuePair("jbKind","2"));
            params.add(new BasicNameValuePair("sort",sort));

            // リクエストパラメータの文字列生成
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            // GETメソッドのアクセスURLを生成
            URL urlObj = new URL(url + paramString);

            // HTTPヘッダを付加して、HTTP接続オブジェクトを生成
            HttpURLConnection cn = (HttpURLConnection) urlObj.openConnection();
            cn.setRequestProperty("ClientName", "myojiAndroid");
            // HTTP接続開始
            InputStream in = cn.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            StringBuilder sb = new StringBuilder();

            char[] cbuf = new char[1024];
            int readSize = 0;

            // 受信データを1024文字ずつループして全て受信する
            while((readSize = isr.read(cbuf)) >= 0){
                sb.append(cbuf, 0 , readSize);
            }
            isr.close();
            cn.disconnect();

            return sb.toString();
        }
        catch(Exception e){
            return null;
        }
    }
    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates it.
     * handleMessage runs on that thread, which is why all view updates after a fetch happen here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null reply (any exception in doGet) goes to the error dialog in the catch
                // below. An empty reply or the literal "fail" shows the "not yet registered" dialog.
                if (responseText == null) throw new IOException("statueJSON.htm fetch failed");
                if (responseText.length() == 0 || responseText.equals("fail")) {
                    //通信結果のデータが無い場合
                    if (getActivity() != null) {
                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
                        alertDlg.setTitle("仏像写真");
                        alertDlg.setMessage("まだ登録されていません");
                        alertDlg.setNeutralButton(
                                "OK",
                                null
                        );
                        alertDlg.show();
                    }
                } else {
                    //通信結果出力
                    statues = parseJSON(responseText);
                    // Rows the server sent, before any banner placeholder is added.
                    int rows=statues.size();

                    //オートグラフ広告追加
                    if(statues.size()>=3 && (adImageUrl != null)){
                        //広告表示されてないかをチェック
                        boolean isExist=false;
                        for(Map<String,Object> statue:statues){
                            if(statue.containsValue("banner")){
                                isExist=true;
                                break;
                            }
                        }
                        if(!isExist){
                            final Map<String,Object> statue = new HashMap<String,Object>();
                            statue.put("banner", "banner");
                            // Position 2 makes the banner the third cell.
                            statues.add(2,statue);

                            // A full page of 50 server rows becomes 51 entries after the insert.
                            // The same map is then appended, giving 52 entries with banners in the
                            // third and the last cell; shorter pages get only one banner.
                            if(statues.size()==51){
                                statues.add(statue);
                            }
                        }
                    }

                    final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    //デバイスの横幅の半分の長さを取得して画像をデバイスの横幅の半分にリサイズする
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    final DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // The display metrics size the grid and list thumbnails below.
                    final float density=metrics.density;
                    GridView gridView=(GridView)getView().findViewById(R.id.gridView);
                    // The adapter inflates a new cell on every call and never reuses v. Its count
                    // is statues.size(), so banner placeholders take grid cells too.
                    gridView.setAdapter(new BaseAdapter() {
                        @Override
                        public View getView(final int position, View v, ViewGroup parent) {
                            View imageLayout = inflater.inflate(R.layout.statue_cell, null);//レイアウトファイルからビューを取得
                            //リストの表示行のデータを取得
                            final Map<String, Object> item = statues.get(position);
                            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
                            Button detailButton = (Button) imageLayout.findViewById(R.id.detailButton);
                            Button editButton = (Button) imageLayout.findViewById(R.id.editButton);
                            editButton.setVisibility(View.GONE);
                            // A cell shows either a statue or, for a placeholder map, the ad
                            // banner.
                            if (!item.containsKey("banner")) {
                                //仏像情報の場合
                                TextView jbNameTextView = (TextView) imageLayout.findViewById(R.id.jbNameTextView);
                                TextView dateTextView = (TextView) imageLayout.findViewById(R.id.dateTextView);

                                jbNameTextView.setText(item.get("jbName").toString());
                                //日付は時間の部分が00:00の時は無視
                                dateTextView.setText(item.get("statueDate").toString() + "\n(" + item.get("nickname").toString() + "さん)");

                                //アクセスカウントを表示
                                TextView accessCountTextView = (TextView) imageLayout.findViewById(R.id.accessCountTextView);
                                accessCountTextView.setText(item.get("accessCount").toString());

                                detailButton.setOnClickListener(new View.OnClickListener() {
                                    //詳細ページへの遷移
                                    public void onClick(View v) {
                                        //仏像のIDを取得
                                        int jbId = Integer.parseInt(item.get("jbId").toString());
                                        //仏像詳細画面へ遷移
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Bundle args = new Bundle();
                                        args.putInt("jbId", jbId);
                                        Fragment fragment = new DetailFragment();
                                        fragment.setArguments(args);
                                        ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                                });

                                //画像を取得して画像を表示する
                                try {
                                    // Grid thumbnails are squares of half the screen width minus
                                    // 10dp. For example, a width of 1080px at density 3 gives 540
                                    // − 30 = 510px.
                                    if ((item.get("statueImage") != null) && (item.get("statueImage").toString().length() != 0)) {
                                        //写真の表示
                                        Picasso.get().load("https://" + getText(R.string.serverUrl) + "/statueImages/" + item.get("statueImage").toString()).resize((int) (metrics.widthPixels / 2 - density * 10), (int) (metrics.widthPixels / 2 - density * 10)).centerInside().into(imageView);
                                    } else {
                                        //登録画像がない場合はno_photoを設定する
                                        imageView.setImageResource(R.drawable.no_photo);
                                    }
                                } catch (Exception exception) {
                                    //異常時は無視(何もしない)
                                }
                            } else {
                                // The banner cell shows the ad image with its PR label and hides
                                // the detail button, so a tap reaches the grid's item listener
                                // instead.
                                if (adImageUrl != null && adImageUrl.length() != 0) {
                                    //写真の表示
                                    Picasso.get().load(adImageUrl).resize((int) (metrics.widthPixels / 2 - density * 10), (int) (metrics.widthPixels / 2 - density * 10)).centerInside().into(imageView);
                                    imageLayout.findViewById(R.id.prTextView).setVisibility(View.VISIBLE);
                                } else {
                                    //登録画像がない場合はno_photoを設定する
                                    imageView.setImageResource(R.drawable.no_photo);
                                }

                                detailButton.setVisibility(View.GONE);
                            }
                            return imageLayout;
                        }
                        @Override
                        public Object getItem(int position) {
                            return position;
                        }
                        @Override
                        public int getCount() {
                            return statues.size();
                        }
                        @Override
                        public long getItemId(int position) {
                            return position;
                        }
                    });
                    //グリッドビューのリスナー登録
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            //リストをタッチした時の処理
                            final Map<String,Object> statue=statues.get(position);
                            if(!statue.containsKey("banner")) {
                                //仏像画像をダイアログで拡大して表示させる
                                try {
                                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                                    TouchImageView imageViewDialog = new TouchImageView(getActivity());
                                    Drawable drawable = imageView.getDrawable();
                                    // Uses the thumbnail's bitmap only for its dimensions. If the
                                    // cast or any later step throws, the catch skips both the
                                    // dialog and the access count.
                                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                                    // The full-size image is loaded from the server into a
                                    // zoomable TouchImageView.
                                    Picasso.get().load("https://" + getText(R.string.serverUrl) + "/statueImages/" + statue.get("statueImage").toString()).into(imageViewDialog);
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point point = new Point();
                                    display.getSize(point);
                                    //縮小率は横幅を基準
                                    float rate=(float)point.x/bitmap.getWidth();
                                    imageViewDialog.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    Dialog dialog=new Dialog(getActivity());
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //タイトルを除去
                                    dialog.setContentView(imageViewDialog);
                                    dialog.getWindow().setLayout((int) (bitmap.getWidth() * rate), (int) (bitmap.getHeight() * rate));
                                    dialog.show(); //最後に表示

                                    // The access is recorded only after the dialog has been shown
                                    // without an exception.
                                    insertAccess(Integer.parseInt(statue.get("statueId").toString()));
                                } catch (Exception exception) {
                                    //異常時は無視(何もしない)
                                }
                            }
                            else{
                                // Opens the ad URL in whatever app handles ACTION_VIEW for it, but
                                // only when the ad reply supplied a non-empty URL.
                                if(null!=adUrl && adUrl.length()!=0){
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                                    startActivity(i);
                                }
                            }
                        }
                    });

                    //リストビュー作成
                    LinearLayout linearLayout=(LinearLayout)getView().findViewById(R.id.linearLayout);
                    // Removes the previous page's rows before this page's rows are added.
                    linearLayout.removeAllViews();
                    for(int i = 0; i< statues.size(); i++){
                        final View view = inflater.inflate(R.layout.statue_list,null);
                        final Map<String,Object> statue=statues.get(i);
                        // Banner placeholders are left out of the list view entirely, so list rows
                        // do not line up one to one with statues indexes.
                        if(!statue.containsKey("banner")) {
                            TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                            TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
                            TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                            TextView commentTextView = (TextView) view.findViewById(R.id.commentTextView);

                            nameTextView.setText(statue.get("jbName").toString());
                            // Puts the prefecture name before the address, using the prefecture
                            // code as an index into prefectureKanji.
                            addressTextView.setText(prefectureKanji.get(Integer.parseInt(statue.get("prefecture").toString())) + statue.get("address").toString());
                            //日付は時間の部分が00:00の時は無視
                            dateTextView.setText(statue.get("statueDate").toString() + " (" + statue.get("nickname").toString() + "さん)");
                            commentTextView.setText(statue.get("comment").toString());

                            //アクセス回数はリストビューの時は表示しない
                            TextView accessCountTextView = (TextView) view.findViewById(R.id.accessCountTextView);
                            accessCountTextView.setVisibility(View.GONE);
                            ImageView accessCountImageView = (ImageView) view.findViewById(R.id.accessCountImageView);
                            accessCountImageView.setVisibility(View.GONE);

                            //画像を取得して画像を表示する
                            try {
                                if ((statue.get("statueImage") != null) && (statue.get("statueImage").toString().length() != 0)) {
                                    //写真の表示
                                    Picasso.get().load("https://" + getText(R.string.serverUrl) + "/statueImages/" + statue.get("statueImage").toString()).resize((int) (density * 60), (int) (density * 60)).centerInside().into(imageView);
                                } else {
                                    //登録画像がない場合はno_photoを設定する
                                    imageView.setImageResource(R.drawable.no_photo);
                                }
                            } catch (Exception exception) {
                                //異常時は無視(何もしない)
                            }
                            //リストタッチ時のリスナー
                            final int position = i;
                            view.setOnClickListener(new View.OnClickListener() {
                                //詳細ページへの遷移
                                public void onClick(View v) {
                                    //仏像のIDを取得
                                    int jbId = Integer.parseInt(statues.get(position).get("jbId").toString());
                                    //仏像詳細画面へ遷移
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    Bundle args = new Bundle();
                                    args.putInt("jbId", jbId);
                                    Fragment fragment = new DetailFragment();
                                    fragment.setArguments(args);
                                    ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            });
                            //ビューを追加
                            linearLayout.addView(view);
                        }
                    }
                    //前へ次へボタンの表示を設定
                    Button previousButton=(Button)getView().findViewById(R.id.previousButton);
                    Button nextButton=(Button)getView().findViewById(R.id.nextButton);
                    // Previous is enabled on any page other than "1", so page cannot be
                    // decremented below 1 from the UI.
                    if(!page.equals("1")){
                        previousButton.setEnabled(true);
                    }
                    else{
                        previousButton.setEnabled(false);
                    }
                    // Banner placeholders are not counted, so Next is enabled only when the
                    // server filled a page of 50 rows.
                    if(rows>=50){
                        nextButton.setEnabled(true);
                    }
                    else{
                        nextButton.setEnabled(false);
                    }
                    ActionBar actionBar=getActivity().getActionBar();
                    actionBar.setTitle("仏像投稿(" + page + "ページ)");
                    // Sort codes 2 to 6 get their own subtitle; "1", or any other value, shows
                    // 撮影日順.
                    String subTitle="撮影日順";

                    if(sort.equals("2")){
                        subTitle="投稿順";
                    }
                    else if(sort.equals("3")){
                        subTitle="名前順";
                    }
                    else if(sort.equals("4")){
                        subTitle="撮影日順(古い順)";
                    }
                    else if(sort.equals("5")){
                        subTitle="投稿順(古い順)";
                    }
                    else if(sort.equals("6")){
                        subTitle="名前順(逆順)";
                    }
                    actionBar.setSubtitle(subTitle);

                    //マップ開く
                    mMapView.getMapAsync(StatueFragment.this);
                }
                //プログレスダイアログが表示されていたら閉じる
                if(progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                //プログレスダイアログが表示されていたら閉じる
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                //エラーメッセージ出力
                if (getActivity() != null) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
                    alertDlg.setTitle("仏像写真");
                    alertDlg.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。");
                    alertDlg.setNeutralButton(
                            "OK",
                            null

                    );
                    alertDlg.show();
                }
            }
        }
    };
    //JSONのデータをパースする
    public List<Map<String, Object>> parseJSON(String json){
        List<Map<String, Object>> statueList = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray jsonAry=jsonObj.getJSONArray("list");

            for(int i=0;i<jsonAry.length();i++) {
                Map<String, Object> statue = new HashMap<String, Object>();

                // Each getInt, getString or getDouble throws JSONException when its key is missing
                // or mistyped. The row being built is then dropped, because it is only added at
                // the end of the loop.
                statue.put("jbId",jsonAry.getJSONObject(i).getInt("jbId"));
                statue.put("statueId",jsonAry.getJSONObject(i).getInt("statueId"));
                statue.put("jbName", jsonAry.getJSONObject(i).getString("jbName"));
                statue.put("longitude", jsonAry.getJSONObject(i).getDouble("longitude"));
                statue.put("latitude", jsonAry.getJSONObject(i).getDouble("latitude"));
                statue.put("nickname", jsonAry.getJSONObject(i).getString("nickname"));
                // Kept as a string and turned into a prefectureKanji index wherever an address is
                // shown.
                statue.put("prefecture", jsonAry.getJSONObject(i).getString("prefecture"));
                statue.put("address", jsonAry.getJSONObject(i).getString("address"));
                statue.put("comment", jsonAry.getJSONObject(i).getString("comment"));

                //日付の時間部分が00:00の時は考慮しない
                try {
                    // statueDate is a millisecond epoch value sent as a string, and it is
                    // formatted in the device's default time zone.
                    java.util.Date date = new java.util.Date(Long.parseLong(jsonAry.getJSONObject(i).getString("statueDate")));
                    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
                    // A time of exactly midnight gives only the date, such as yyyy年M月d日; any other
                    // time, such as 14:05, keeps the time part.
                    if(fullDateFormat.format(date).endsWith("00:00")){
                        statue.put("statueDate",dateFormat.format(date));
                    }
                    else{
                        statue.put("statueDate",fullDateFormat.format(date));
                    }
                } catch (NumberFormatException e) {
                    // An empty or non-numeric date leaves the post without a date.
                    statue.put("statueDate", "");
                }


                statue.put("statueImage", jsonAry.getJSONObject(i).getString("statueImage"));
                statue.put("accessCount", jsonAry.getJSONObject(i).getString("accessCount"));
                statueList.add(statue);
            }
        } catch (JSONException ex) {
            //パース失敗時はそれまでの分を返す
        }

        return statueList;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap=googleMap;

        MapsInitializer.initialize(getActivity());

        //マップを初期化
        mGoogleMap.clear();

        // ズームボタンを有効にする
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        // Google Mapアプリを開くボタンを表示
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        // 複数のマーカーをズーム調整のためボーダーを定義
        double neLat = 0, neLng = 0, swLat = 90, swLng = 180;
        LatLng latLng;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();//ズームを自動調整する場合

        //仏像の投稿分ループ
        if(statues!=null) {
            for (final Map<String, Object> statue : statues) {
                if (!statue.containsKey("banner")) {
                    //マーカーオプションを設定
                    double latitude = Double.parseDouble(statue.get("latitude").toString());
                    double longitude = Double.parseDouble(statue.get("longitude").toString());
                    //緯度経度が入力されていないマーカーは対象外
                    if (latitude != 0 && longitude != 0) {
                        if (swLat > latitude) swLat = latitude;
                        if (neLat < latitude) neLat = latitude;
                        if (swLng > longitude) swLng = longitude;
                        if (neLng < longitude) neLng = longitude;

                        MarkerOptions options = new MarkerOptions();
                        options.position(new LatLng(latitude, longitude));
                        options.title(statue.get("jbName").toString());
                        options.snippet(prefectureKanji.get(Integer.parseInt(statue.get("prefecture").toString())) + statue.get("address").toString());
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera));

                        //マーカーを地図に追加
                        mGoogleMap.addMarker(options).setTag(statue.get("jbId").toString());
                        //マップをズームさせる際に使用するマーカーが持つ緯度・経度を追加
                        builder.include(options.getPosition());
                    }
                }
            }
            //情報ウィンドウがタップされたら、仏像詳細画面へ
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    int jbId = Integer.parseInt(marker.getTag().toString());
                    //仏像詳細画面へ遷移
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putInt("jbId", jbId);
                    Fragment fragment = new DetailFragment();
                    fragment.setArguments(args);
                    ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }
        // マップをカメラで移動
        latLng = new LatLng((swLat + neLat) / 2, (swLng + neLng) / 2);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));

        // マップが表示されたら呼び出し
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
            @Override
            public void onMapLoaded(){
                // マップをズームさせる(包含マーカーが全て表示される)
                try {
                    LatLngBounds bounds = builder.build();
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (30 * metrics.density));
                    mGoogleMap.moveCamera(cu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Advances page by one, for example from "2" to "3", then reruns the same fetch path as
     * onStart.
     */
    View.OnClickListener nextSearchListener=new View.OnClickListener() {
        public void onClick(View v) {
            page = Integer.toString(Integer.parseInt(page)+1);

            // プログレスダイアログの設定
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //リストビューとグリッドビューをトップへもどす
            getView().findViewById(R.id.scrollView).scrollTo(0,0);
            getView().findViewById(R.id.gridView).scrollTo(0,0);

            final Thread thread = new Thread(StatueFragment.this);
            thread.start();
        }
    };
    /**
     * Moves page back by one and refetches; the button is disabled on page "1", so this only runs
     * from page 2 onward.
     */
    View.OnClickListener previousSearchListener=new View.OnClickListener() {
        public void onClick(View v) {
            page = Integer.toString(Integer.parseInt(page)-1);

            // プログレスダイアログの設定
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //リストビューとグリッドビューをトップへもどす
            getView().findViewById(R.id.scrollView).scrollTo(0,0);
            getView().findViewById(R.id.gridView).scrollTo(0,0);

            final Thread thread = new Thread(StatueFragment.this);
            thread.start();
        }
    };


    /**
     * Posts statueId as multipart form data to insertStatueAccess.htm on a pool thread. Nothing
     * reads the reply, and every failure is swallowed.
     */
    void insertAccess(final int statueId){
        new AsyncTask<Void, Void, Void>() {
            String result="";

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertStatueAccess.htm";

                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("statueId",Integer.toString(statueId))
                            .build();

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .header("ClientName","myojiAndroid")
                            .url(url)
                            .post(requestBody)
                            .build();

                    Response response = client.newCall(request).execute();

                    // A non-2xx status closes the response and throws, and the catch below
                    // discards the error.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    result=response.body().string();
                }
                catch(Exception exception){
                    //失敗しても何もしない
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
