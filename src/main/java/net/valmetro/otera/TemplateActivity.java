package net.valmetro.otera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdSize;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 起動画面。R.id.fragment に各画面のフラグメントを表示する
 */
public class TemplateActivity extends FragmentActivity {

    /** プレミアム会員かどうか（"0":一般会員）。購入の確認で決まる */
    public String isPremium = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初回起動日を保存（コラプシブルバナーは初回起動日には表示しない）
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(),
                Activity.MODE_PRIVATE);
        if (!settings.contains("firstBootDate")) {
            settings.edit().putString("firstBootDate",
                    new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
        }

        if (savedInstanceState == null) {
            TopFragment topFragment = new TopFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, topFragment, topFragment.getClass().getSimpleName())
                    .commit();
        }
    }

    /**
     * バナー広告のサイズ
     */
    public AdSize getAdSize() {
        return AdSize.BANNER;
    }

    /**
     * フラグメントが getActivity().startActivityForResult で起動した画面の結果を表示中のフラグメントに渡す
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * お寺情報登録画面は入力中なら確認を出し、自分で戻る
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof JbEditFragment && ((JbEditFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
