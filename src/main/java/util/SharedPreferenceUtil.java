package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preference file. put and clear go to a pending editor that
 * save() commits; init binds (or re-binds) the store and starts a new editor.
 */
public class SharedPreferenceUtil {

    private static final String PREF_NAME = "ThanePreferences";
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
    }

    public static void clear() {
        editor.clear();
    }

    public static void save() {
        editor.commit();
    }
}
