package net.valmetro.otera;

import android.app.Activity;

/**
 * お寺情報登録画面から開く画面
 */
public class JbSearchAutographActivity extends Activity {
}
