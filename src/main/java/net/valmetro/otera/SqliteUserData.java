package net.valmetro.otera;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * 端末内のユーザーデータ（アプリで一つのインスタンスを共有する）
 */
public class SqliteUserData {

    private static SqliteUserData instance;

    private SqliteUserData() {
    }

    public static synchronized SqliteUserData getInstance(Context context, AssetManager assets) {
        if (instance == null) {
            instance = new SqliteUserData();
        }
        return instance;
    }
}
