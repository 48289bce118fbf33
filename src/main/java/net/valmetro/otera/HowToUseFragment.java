package net.valmetro.otera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
        // The tutorial's 閉じる link (close.html) leaves this screen; other pages load as before.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.contains("close.html")) return false;
                getParentFragmentManager().popBackStack();
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/html/" + name + "/" + name + ".html");
        return webView;
    }
}
