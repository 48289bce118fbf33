package net.valmetro.otera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * お寺情報登録画面から開く画面。お寺名でお寺を検索し、選んだお寺の int "jbId" と String "jbName" を返す
 */
public class JbSearchAutographActivity extends Activity {

    private List<Map<String, Object>> list = new ArrayList<>();
    private BaseAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_search);
        setTitle("本堂を検索");
        final EditText editText = findViewById(R.id.searchEditText);
        editText.setHint("お寺名");

        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.search_result_list, null);
                Map<String, Object> map = list.get(position);
                ((TextView) view.findViewById(R.id.nameTextView)).setText(map.get("jbName").toString());
                ((TextView) view.findViewById(R.id.addressTextView)).setText(map.get("address").toString());
                ImageView imageView = view.findViewById(R.id.imageView);
                if (map.get("jbPicture").toString().length() != 0)
                    Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString()).into(imageView);
                else
                    imageView.setImageResource(R.drawable.no_photo);
                return view;
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選んだお寺を本堂として返す
                Intent intent = new Intent();
                intent.putExtra("jbId", (int) list.get(position).get("jbId"));
                intent.putExtra("jbName", list.get(position).get("jbName").toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = editText.getText().toString();
                new AsyncTask<Void, Void, Void>() {
                    String result = "";
                    List<Map<String, Object>> results = new ArrayList<>();

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(JbSearchAutographActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?";
                        try {
                            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                            pairs.add(new BasicNameValuePair("page", "1"));
                            pairs.add(new BasicNameValuePair("name", name));
                            pairs.add(new BasicNameValuePair("jbKind", "2"));
                            pairs.add(new BasicNameValuePair("kind", "0"));
                            URL url = new URL(urlString + URLEncodedUtils.format(pairs, "UTF-8"));
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestProperty("ClientName", "myojiAndroid");
                            InputStream in = con.getInputStream();
                            InputStreamReader reader = new InputStreamReader(in);
                            StringBuilder sb = new StringBuilder();
                            char[] buf = new char[1024];
                            int count;
                            while ((count = reader.read(buf)) >= 0) {
                                sb.append(buf, 0, count);
                            }
                            result = sb.toString();
                            // 見つからないときは "" が返り、ここで例外になって空のリストのままになる
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                                map.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                                map.put("address", jsonArray.getJSONObject(i).getString("address"));
                                map.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));
                                results.add(map);
                            }
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        list = results;
                        adapter.notifyDataSetChanged();
                        if (results.isEmpty())
                            new AlertDialog.Builder(JbSearchAutographActivity.this)
                                    .setTitle("お知らせ")
                                    .setMessage("この条件では見つかりませんでした。")
                                    .setPositiveButton("OK", null).show();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
}
