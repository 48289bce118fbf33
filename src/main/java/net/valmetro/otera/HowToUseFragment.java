package net.valmetro.otera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * 使い方（引数 name のページ assets/html/name/name.html を表示する）
 */
public class HowToUseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String name = getArguments().getString("name");
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/html/" + name + "/" + name + ".html");
        return webView;
    }
}
