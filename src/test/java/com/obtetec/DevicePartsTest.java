/*
 * Parameterized Robolectric tests run once per screen row, which gives the drawer title, the
 * activity class and a work id the test portal knows. Each run checks that, without a session, the
 * screen redirects to the login. It also checks that a location reading reaches the coordinate
 * labels, that both providers off leads to the location settings prompt, and that a denied camera
 * permission offers the app settings.
 */
package com.obtetec;

import static com.obtetec.AppDriver.text;
import static com.obtetec.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The location, permission and session parts that each screen implements on its own. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DevicePartsTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name pattern {0} labels each run with its title.
        return Arrays.asList(new Object[][]{
                {"Proposal", ProposalActivity.class, "100300"},
                {"Bill", ProposalActivity_2.class, "65258"},
                {"Milestone", MileStoneActivity.class, "74013"},
                {"Audit", AuditActivity.class, "79641"}});
    }

    @Rule
    public AppDriver app = new AppDriver();

    private final String title;
    private final Class<? extends Activity> type;
    private final String workId;

    public DevicePartsTest(String title, Class<? extends Activity> type, String workId) {
        this.title = title;
        this.type = type;
        this.workId = workId;
    }

    /** Opens the screen from the drawer and looks up the work, so its photo and location form shows. */
    private BaseActivity openWithForm() {
        // openScreen returns the login's first screen itself when its title matches, and otherwise
        // opens the entry from the drawer.
        BaseActivity screen = (BaseActivity) app.openScreen(title);
        AppDriver.search(screen, workId);
        return screen;
    }

    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posts, so the started activity can be read
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutASessionTheScreenOpensTheLogin() {
        // No login has run in this test, so no session is stored when the screen starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(BaseActivity.EXTRA_SCREEN_TITLE, title);

        Activity screen = AppDriver.start(intent);

        assertTrue(screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFixReachesTheCoordinateLabels() {
        BaseActivity screen = openWithForm();

        // The labels show a fixed prefix and the value, e.g. 19.1975 gives Latitude-19.1975.
        AppDriver.sendLocation(19.1975, 72.9636);

        View root = screen.getWindow().getDecorView();
        assertEquals("Latitude-19.1975", text(root, R.id.txtLatitiude));
        assertEquals("Longitude-72.9636", text(root, R.id.txtLongitude));
    }

    @Test
    public void withBothProvidersOffTheSettingsPromptLeadsToTheLocationSettings() {
        Activity first = app.login();
        LocationManager manager = (LocationManager) first.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off after login but before the screen opens, so the screen's
        // check on opening sees them off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Activity screen = AppDriver.openFromDrawer(first, title);

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("GPS is not enabled. Do you want to go to settings menu?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        clickOk(prompt);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedCameraPermissionOffersTheAppSettings() {
        BaseActivity screen = openWithForm();
        // Denying only after the form is shown lets the tap on the photo view reach the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        screen.findViewById(R.id.imageView).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // The test answers the request as the system would, with one denied result.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected message joins the denial text and the how-to hint formatted with the app
        // name.
        assertEquals(screen.getString(R.string.camera_permission_denied_message)
                        + screen.getString(R.string.permission_grant_howto_hint, screen.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickOk(dialog);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package Uri makes the settings screen open on this app's own details.
        assertEquals(Uri.fromParts("package", screen.getPackageName(), null), settings.getData());
    }
}
