/*
 * Sets up process-wide state when the app starts: replaces the StrictMode VM policy, initializes
 * SharedPreferenceUtil with the application, and fills the static tmpFileUrl with a hidden ".tmp"
 * folder named after the app under external storage.
 */
package com.obtetec;

import android.app.Application;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;

import util.SharedPreferenceUtil;

public class ThaneApplication extends Application {
    public static boolean isInDebug;
    public static String tmpFileUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        SharedPreferenceUtil.init(this);

        if (tmpFileUrl == null) {
            tmpFileUrl = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) +
                    File.separator + ".tmp" + File.separator;

            File fn = new File(tmpFileUrl);

            if (!fn.exists())
                fn.mkdirs();
        }
        Log.d("Debug", "Application");
    }
}
