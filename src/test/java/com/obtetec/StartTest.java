/*
 * Checks the app's entry point under Robolectric. It finds the launcher activity by a
 * MAIN/LAUNCHER query against the manifest, builds it through its full lifecycle and checks that
 * the login form's mobile field and both buttons are on screen.
 */
package com.obtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The app starts as Android starts it: the manifest's launcher activity, under ThaneApplication. */
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one match is required, so the get(0) below is the sole entry; a second launcher,
        // or none, fails here.
        assertEquals(1, launchers.size());

        // The class is loaded by the name the manifest gives, so the test follows whichever
        // activity is declared as launcher.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof ThaneApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editMobile).getVisibility());
        assertTrue(activity.findViewById(R.id.btnGetOtp).isShown());
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
    }
}
