package net.valmetro.otera;

import android.app.Application;

/**
 * アプリケーション全体で共有する状態
 */
public class OteraApplication extends Application {

    /** 広告に付与されているPro会員かどうか（"0":一般会員 "1":Pro会員）。購入の確認で決まる */
    public String isAdPremium = "0";

    /** コラプシブルバナーを表示するかどうか */
    public boolean showCollapsibleBanner = true;

    /** コラプシブルバナーを要求した回数 */
    public int collapsibleBannerCount = 0;

    /** コラプシブルバナーを要求する上限回数 */
    public int maxCollapsibleBanner = 3;
}
