/*
 * Robolectric tests of logging in and out against the AppDriver rule's test portal. A good OTP
 * stores the session and opens the first menu screen, and an empty field or no network stops
 * before the portal. A wrong OTP stores nothing, and logout or back ends the portal session.
 */
package com.obtetec;

import static com.obtetec.AppDriver.type;
import static com.obtetec.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.CommonUtil;
import util.UrlUtil;
import util.WebServiceUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Asks the portal for the menu with a given session, as LoginActivity does after login; the
     * tests search the reply text to see whether the key is still accepted.
     */
    private static String getMenu(String empId, String authKey) {
        SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, UrlUtil.METHOD_GETMENU);
        request.addProperty(WebServiceUtil.getProperty("EmpID", empId));
        request.addProperty(WebServiceUtil.getProperty("AuthKey", authKey));
        return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + UrlUtil.METHOD_GETMENU, request);
    }

    @Test
    public void otpLoginStoresTheSessionAndOpensTheFirstMenuScreenWithItsDrawer() {
        Activity screen = app.login();

        // The test portal's menu lists Proposal first and Audit fourth, and its login gives EmpID
        // 101.
        assertTrue(screen instanceof ProposalActivity);
        assertEquals("Proposal", screen.getIntent().getStringExtra(BaseActivity.EXTRA_SCREEN_TITLE));
        assertEquals("101", CommonUtil.getPreferenceValue("userId"));
        assertTrue(CommonUtil.isLoggedIn());
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        assertEquals(4, menu.size());
        assertEquals("Proposal", menu.getItem(0).getTitle().toString());
        assertEquals("Audit", menu.getItem(3).getTitle().toString());
    }

    @Test
    public void emptyMobileNumberShowsTheFieldError() {
        LoginActivity login = app.openLogin();
        login.findViewById(R.id.btnGetOtp).performClick();

        EditText mobile = login.findViewById(R.id.editMobile);
        assertEquals(login.getString(R.string.error_field_required), mobile.getError().toString());
        // No OTP recorded for the number shows that no request reached the portal.
        assertNull(app.portal.lastOtp(AppDriver.MOBILE));
    }

    @Test
    public void withoutANetworkNoOtpIsAskedFor() {
        LoginActivity login = app.openLogin();
        ConnectivityManager manager = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtil.isOnline returns false, so the message shows at once
        // and no task starts.
        shadowOf(manager).setActiveNetworkInfo(null);
        type(login, R.id.editMobile, AppDriver.MOBILE);
        login.findViewById(R.id.btnGetOtp).performClick();

        assertEquals(login.getString(R.string.err_internet), ShadowToast.getTextOfLatestToast());
        assertNull(app.portal.lastOtp(AppDriver.MOBILE));
    }

    @Test
    public void wrongOtpShowsThePortalMessageAndStoresNothing() {
        LoginActivity login = app.openLogin();
        type(login, R.id.editMobile, AppDriver.MOBILE);
        login.findViewById(R.id.btnGetOtp).performClick();
        // Waiting for the portal's MSG makes sure the OTP request has finished before the login is
        // tried.
        waitFor(() -> ("OTP sent to " + AppDriver.MOBILE).equals(ShadowToast.getTextOfLatestToast()));

        // An OTP the test portal does not accept, so its MSG is shown and no menu is fetched.
        type(login, R.id.editOtp, "1234567");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));

        // An empty userId and no started activity show that onPostExecute took the no-menu path.
        assertEquals("", CommonUtil.getPreferenceValue("userId"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheMenuClearsTheSessionAndThePortalRefusesTheOldKey() {
        Activity screen = app.login();
        // Read before logout, because logout clears the stored key.
        String authKey = CommonUtil.getPreferenceValue("authId");

        shadowOf(screen).clickMenuItem(R.id.action_logout);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm click posts, including the start of the login screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", CommonUtil.getPreferenceValue("authId"));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The logout call runs on its own thread, so the portal is polled until it refuses the old
        // key.
        waitFor(() -> getMenu("101", authKey).contains("Session expired"));
    }

    @Test
    public void backWithTheDrawerClosedEndsThePortalSession() {
        Activity screen = app.login();
        String authKey = CommonUtil.getPreferenceValue("authId");
        // Before going back the key is still accepted, and the menu reply lists screens.
        assertTrue(getMenu("101", authKey).contains("ScreenURL"));

        screen.onBackPressed();

        waitFor(() -> getMenu("101", authKey).contains("Session expired"));
    }

    @Test
    public void aDrawerEntryOpensItsScreen() {
        // Milestone is not the first entry, so it is opened from the drawer rather than by the
        // login.
        Activity screen = AppDriver.openFromDrawer(app.login(), "Milestone");

        assertTrue(screen instanceof MileStoneActivity);
        assertEquals("Milestone", screen.getIntent().getStringExtra(BaseActivity.EXTRA_SCREEN_TITLE));
    }
}
