package com.obtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import portal.PortalServer;
import util.UrlUtil;

/**
 * Drives the app in tests as the person and the device would: it runs the portal stand-in at the
 * portal URL setting, logs in through LoginActivity, opens screens from the drawer, and plays the
 * camera and the location.
 */
public class AppDriver extends ExternalResource {

    public static final String MOBILE = "9876543210";
    public PortalServer portal;
    public File store;

    @Override
    protected void before() throws Throwable {
        store = Files.createTempDirectory("portal-store").toFile();
        portal = PortalServer.start(UrlUtil.BASE_NAMESPACE, store);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two gaps of the test device. Robolectric connects a bound service with a null binder, and
        // the bill screen's revokeSelfPermissionOnKill binds the permission controller: offer none.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.permission.PermissionControllerService");
        // FileProvider keeps its roots in a static cache that outlives a test's own files dir
        // (robolectric#8773): start each test with it empty, as a fresh process would.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Override
    protected void after() {
        portal.stop();
    }

    /** AsyncTasks run on real threads and post back to the paused main looper: poll it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Polls until no AsyncTask runs or waits and the main looper is idle, several times in a row. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Types the work id into the screen's search field, taps search and waits until it has settled. */
    public static void search(Activity screen, String workId) {
        type(screen, R.id.editText, workId);
        screen.findViewById(R.id.btnSearch).performClick();
        settle();
    }

    /** Taps the dropdown, checks the items its popup lists and picks one. */
    public static void pick(View dropdown, List<String> items, String choice) {
        dropdown.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.categoryList);
        ListAdapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((WorkTypeVO) adapter.getItem(i)).getWorkTypeDesc());
        }
        assertEquals(items, shown);
        int position = shown.indexOf(choice);
        list.performItemClick(adapter.getView(position, null, list), position, position);
        assertFalse(popup.isShowing());
        settle();
        assertEquals(choice, ((TextView) dropdown).getText().toString());
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Builds the activity that an Intent names, as Android would start it. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Asks for an OTP, types the one the portal sent, logs in and opens the screen it starts. */
    public Activity login() {
        LoginActivity login = openLogin();
        type(login, R.id.editMobile, MOBILE);
        login.findViewById(R.id.btnGetOtp).performClick();
        waitFor(() -> portal.lastOtp(MOBILE) != null && !login.pd.isShowing());
        type(login, R.id.editOtp, portal.lastOtp(MOBILE));
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        return start(shadowOf(login).getNextStartedActivity());
    }

    /** Taps a drawer entry of the screen and opens what it starts. */
    public static Activity openFromDrawer(Activity screen, String title) {
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return start(shadowOf(screen).getNextStartedActivity());
    }

    /** Logs in and opens the named screen from the drawer. */
    public Activity openScreen(String title) {
        Activity first = login();
        return first.getTitle().toString().equals(title) ? first : openFromDrawer(first, title);
    }

    /** Opens the drawer entry and searches the work id on it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T openAndSearch(String title, String workId) {
        Activity screen = openScreen(title);
        search(screen, workId);
        return (T) screen;
    }

    /** Plays the camera: writes a JPEG where EXTRA_OUTPUT asked, then answers RESULT_OK. */
    public static void takePhoto(Activity activity, View photo, int width, int height) throws Exception {
        photo.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Opens the camera from the photo view and backs out of it without a photo. */
    public static void cancelCamera(Activity activity, View photo) {
        photo.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** Plays the location: a GPS fix fed to the platform LocationManager. */
    public static void sendLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
