/*
 * Robolectric tests of the proposal screen and the bill screen, each opened by its drawer name and
 * driven by searching work ids. rows reads either a work's detail values or its geo points.
 * submitPoint photographs, locates and submits a point, then checks the toast, the reloaded point
 * list, the JPEG stored under the expected name and the row's loaded image. portalTrack asks the
 * portal directly over SOAP for a work's track id, using the ids the login saved; -1 means the
 * work has no track.
 */
package com.obtetec;

import static com.obtetec.AppDriver.pick;
import static com.obtetec.AppDriver.search;
import static com.obtetec.AppDriver.sendLocation;
import static com.obtetec.AppDriver.takePhoto;
import static com.obtetec.AppDriver.text;
import static com.obtetec.AppDriver.type;
import static com.obtetec.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import util.CommonUtil;
import util.UrlUtil;
import util.WebServiceUtil;

/** The proposal screen and the sanctioned-bill screen (ProposalActivity_2), opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProposalTest {

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * The bill screen's payment types, in the order its dropdown lists them.
     */
    private static final List<String> PAYMENT_TYPES = List.of("Mobilisation advance", "First running bill",
            "Second running bill", "Final bill", "Security deposit release");

    /** The rows under the container: detail values, or "lat,lng" for geo points. */
    private static List<String> rows(Activity screen, int container) {
        ViewGroup group = screen.findViewById(container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // R.id.content holds detail rows; any other container is read as geo point rows, with
            // latitude and longitude joined by a comma.
            rows.add(container == R.id.content ? text(row, R.id.value)
                    : text(row, R.id.txtLatitiude) + "," + text(row, R.id.txtLongitude));
        }
        return rows;
    }

    /** The work's current track id as the portal now holds it, asked with the session the login stored. */
    private static String portalTrack(String operation, String workId) throws JSONException {
        // The request carries the work id plus the employee id and auth key saved as preferences
        // at login.
        SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, operation);
        request.addProperty(WebServiceUtil.getProperty("WorkDetailID", workId));
        request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
        request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
        // The SOAP action is the namespace followed by the operation; the reply is a JSON array
        // whose first object holds the track id.
        JSONObject work = new JSONArray(WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + operation, request)).getJSONObject(0);
        return work.getString("GEOWorkTrackID");
    }

    /**
     * Photo, location fix and Submit: the portal stores the image under the file name the screen
     * built, the MSG is shown, and the list reloads with the new point and its image.
     */
    private void submitPoint(Activity screen, String fileStart, int pointsBefore) throws Exception {
        View root = screen.getWindow().getDecorView();
        ImageView photo = screen.findViewById(R.id.imageView);
        takePhoto(screen, photo, 640, 480);
        // The 640-wide photo is previewed at half width, 320.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        sendLocation(19.2011, 72.9712);
        // Before submit, the fix is shown with Latitude- and Longitude- prefixes.
        assertEquals("Latitude-19.2011", text(root, R.id.txtLatitiude));
        assertEquals("Longitude-72.9712", text(root, R.id.txtLongitude));

        screen.findViewById(R.id.btnSubmit).performClick();
        // The list reloads in the background, so the test waits for exactly one more point, then
        // reads it at index pointsBefore, the end of the list.
        waitFor(() -> rows(screen, R.id.lytGeoPoints).size() == pointsBefore + 1);
        assertEquals("Location saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("19.2011,72.9712", rows(screen, R.id.lytGeoPoints).get(pointsBefore));
        // The stored name starts with the work id, the track id and an underscore, such as
        // 100232_5001_, so one match means one upload for this work and track.
        File[] stored = app.store.listFiles((dir, name) -> name.startsWith(fileStart) && name.endsWith(".jpg"));
        assertEquals(1, stored.length);
        byte[] jpeg = Files.readAllBytes(stored[0].toPath());
        // The first two bytes, joined into one number, must be 0xFFD8, the JPEG start marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // The row's image is loaded from the portal in place of the placeholder.
        ImageView image = ((ViewGroup) screen.findViewById(R.id.lytGeoPoints)).getChildAt(pointsBefore).findViewById(R.id.imageView);
        // A drawable not created from a resource reports -1, so this waits until the placeholder
        // resource has been replaced by the loaded image.
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
        // After a submit the latitude label is cleared for the next point.
        assertEquals("", text(root, R.id.txtLatitiude));
    }

    @Test
    public void proposalSearchShowsTheWorkAndItsPointsAndSubmitAddsAPhotographedPoint() throws Exception {
        Activity screen = app.openScreen("Proposal");
        assertTrue(screen instanceof ProposalActivity);

        search(screen, "100232");
        // These are 100232's detail values in screen order; its two stored points load afterwards,
        // so the test waits for them.
        assertEquals(List.of("Concreting of Station Road", "Roads", "Naupada", "Capital", "2500000.00"), rows(screen, R.id.content));
        waitFor(() -> rows(screen, R.id.lytGeoPoints).size() == 2);
        assertEquals(List.of("19.1863,72.9756", "19.1868,72.9761"), rows(screen, R.id.lytGeoPoints));

        // The work's stored type is preselected in the work-type dropdown.
        assertEquals("New road", text(screen.getWindow().getDecorView(), R.id.txtDropDown));
        pick(screen.findViewById(R.id.txtDropDown), List.of("Select work type", "New road", "Road widening"), "Road widening");

        submitPoint(screen, "100232_5001_", 2);
        // A camera opened and cancelled after the upload: the sent photo is not sent again.
        AppDriver.cancelCamera(screen, screen.findViewById(R.id.imageView));
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(screen.getString(R.string.err_choose_image), ShadowToast.getTextOfLatestToast());
        // 100300 has no track: it gets one with its own matched type, not the pick made on 100232.
        search(screen, "100300");
        // Searching again reads 100300 back with its new track; the dropdown must not carry over
        // the Road widening pick made on 100232.
        search(screen, "100300");
        assertEquals("Select work type", text(screen.getWindow().getDecorView(), R.id.txtDropDown));
    }

    @Test
    public void proposalWorkWithoutATrackGetsOneAtSearchAndItsPointsAreListed() throws Exception {
        Activity screen = app.openAndSearch("Proposal", "100300");
        // Searching a work without a track gives it one on the portal, so the id read back is no
        // longer -1.
        String track = portalTrack("GetProposalWorkDetailByID", "100300");
        assertNotEquals("-1", track);

        // The stored photo name must use that new track id.
        submitPoint(screen, "100300_" + track + "_", 0);
    }

    @Test
    public void proposalEmptySearchFieldAndSubmitWithoutAPhotoAreRefused() {
        Activity screen = app.openScreen("Proposal");
        // A work id the portal doesn't know: the work-type dropdown has nothing to open.
        search(screen, "99999");
        // With no work found, clicking the dropdown opens no popup window.
        screen.findViewById(R.id.txtDropDown).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        type(screen, R.id.editText, "");
        screen.findViewById(R.id.btnSearch).performClick();
        EditText field = screen.findViewById(R.id.editText);
        // An empty field sets the required-field error on the text box instead of searching.
        assertEquals(screen.getString(R.string.error_field_required), field.getError().toString());

        search(screen, "100232");
        // Submit with no photo is refused with the choose-image message.
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(screen.getString(R.string.err_choose_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billSearchShowsThePaymentStageAndSubmitAddsAPhotographedPoint() throws Exception {
        Activity screen = app.openScreen("Bill");
        assertTrue(screen instanceof ProposalActivity_2);

        search(screen, "65258");
        // On the bill screen the sixth detail value is the payment stage, here Second running
        // bill.
        assertEquals(List.of("Pothole repair in Kopri", "Roads", "Kopri", "450000.00", "Revenue", "Second running bill"),
                rows(screen, R.id.content));
        waitFor(() -> rows(screen, R.id.lytGeoPoints).size() == 1);

        View root = screen.getWindow().getDecorView();
        View payment = screen.findViewById(R.id.txtPaymentDropDownView);
        // The payment dropdown is visible on this screen and starts at the work's stage.
        assertEquals(View.VISIBLE, payment.getVisibility());
        assertEquals("Second running bill", text(root, R.id.txtPaymentDropDownView));
        assertEquals("Pothole repair", text(root, R.id.txtDropDown));
        pick(payment, PAYMENT_TYPES, "Final bill");
        pick(screen.findViewById(R.id.txtDropDown), List.of("Select work type", "Pothole repair", "Resurfacing"), "Resurfacing");

        // For 65258 the stored name uses track 5003.
        submitPoint(screen, "65258_5003_", 1);
        // The next work shows its own stage, not the previous pick.
        search(screen, "74013");
        // 74013's own stage replaces the Final bill picked on 65258.
        assertEquals("First running bill", text(root, R.id.txtPaymentDropDownView));
        // 74013 had no bill track: it got one with its own matched type, not the pick made on 65258.
        search(screen, "74013");
        assertEquals("Select work type", text(root, R.id.txtDropDown));
    }

    @Test
    public void billWorkPastItsLastPaymentStageGetsItsTrackOnceAPaymentTypeIsPicked() throws Exception {
        Activity screen = app.openAndSearch("Bill", "74020");
        View root = screen.getWindow().getDecorView();
        // 74020 has an empty sixth value, so the payment dropdown shows only its hint text.
        assertEquals("", rows(screen, R.id.content).get(5));
        assertEquals("Payment type", text(root, R.id.txtPaymentDropDownView));

        pick(screen.findViewById(R.id.txtDropDown), List.of("Select work type", "Pothole repair", "Resurfacing"), "Resurfacing");
        // Picking a work type alone does not create a bill track, so the portal still answers -1.
        assertEquals("-1", portalTrack("GetBillWorkDetailByID", "74020"));
        pick(screen.findViewById(R.id.txtPaymentDropDownView), PAYMENT_TYPES, "Final bill");
        // The payment type pick is what creates the track.
        assertNotEquals("-1", portalTrack("GetBillWorkDetailByID", "74020"));
        search(screen, "74020");
        // Searching again shows Resurfacing, so the work type picked earlier was stored along with
        // the new track.
        assertEquals("Resurfacing", text(root, R.id.txtDropDown));
    }

    @Test
    public void billWorkWithoutATrackGetsABillTrackAtSearchAndItsPointsAreListed() throws Exception {
        Activity screen = app.openAndSearch("Bill", "100300");
        // 100300's stage is Mobilisation advance, and the search alone gave it a bill track.
        assertEquals("Mobilisation advance", rows(screen, R.id.content).get(5));
        String track = portalTrack("GetBillWorkDetailByID", "100300");
        assertNotEquals("-1", track);

        submitPoint(screen, "100300_" + track + "_", 0);
    }
}
