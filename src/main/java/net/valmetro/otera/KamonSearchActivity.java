package net.valmetro.otera;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

/**
 * お寺情報登録画面から開く画面。アプリに入っている紋（res/values/kamon.xml）を名前かよみがなで探し、
 * 選んだ紋の String "kamonId" と "kamonName" を返す
 */
public class KamonSearchActivity extends Activity {

    private String[] ids;
    private String[] names;
    private String[] kanas;
    /** 表示中の紋の位置 */
    private List<Integer> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_search);
        setTitle("寺紋を検索");
        ids = getResources().getStringArray(R.array.kamon_ids);
        names = getResources().getStringArray(R.array.kamon_names);
        kanas = getResources().getStringArray(R.array.kamon_kanas);
        final EditText editText = findViewById(R.id.searchEditText);
        editText.setHint("紋の名前");

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.search_result_list, null);
                int i = list.get(position);
                ((TextView) view.findViewById(R.id.nameTextView)).setText(names[i]);
                ((TextView) view.findViewById(R.id.addressTextView)).setText(kanas[i]);
                Picasso.get().load("https://crests.example/images/crest/" + ids[i] + ".png")
                        .error(R.drawable.no_photo).into((ImageView) view.findViewById(R.id.imageView));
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
                Intent intent = new Intent();
                intent.putExtra("kamonId", ids[list.get(position)]);
                intent.putExtra("kamonName", names[list.get(position)]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        View.OnClickListener searchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 空欄なら全部の紋を出す
                String keyword = editText.getText().toString().trim();
                list.clear();
                for (int i = 0; i < ids.length; i++) {
                    if (names[i].contains(keyword) || kanas[i].contains(keyword)) list.add(i);
                }
                adapter.notifyDataSetChanged();
            }
        };
        findViewById(R.id.searchButton).setOnClickListener(searchListener);
        searchListener.onClick(null);
    }
}
