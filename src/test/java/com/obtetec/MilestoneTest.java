/*
 * Robolectric tests of the milestone screen, each opening it through the AppDriver rule and
 * searching a work id. They check the sub-work and milestone dropdowns for their text and whether
 * they can be changed. assertRows reads the root layout in a fixed order: one detail row, then the
 * milestone's tracking rows, then the progress form last. The submit tests fill the form with a
 * date, photo, location fix, percentage and description. They then check the toast, the reloaded
 * rows and the JPEG files in the driver's store directory.
 */
package com.obtetec;

import static com.obtetec.AppDriver.pick;
import static com.obtetec.AppDriver.settle;
import static com.obtetec.AppDriver.text;
import static com.obtetec.AppDriver.type;
import static com.obtetec.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MilestoneTest {

    @Rule
    public AppDriver app = new AppDriver();

    /** The milestone's detail row (date, percent, description, achieved), its tracking rows, then the form, each once. */
    private static void assertRows(LinearLayout root, String[] detail, String[]... tracking) {
        // A detail row, the tracking rows and one form make 2 plus the tracking count, so one
        // tracking entry gives 3 children; rows repeated by a second load would break this count.
        assertEquals(2 + tracking.length, root.getChildCount());
        View row = root.getChildAt(0);
        assertEquals(detail[0], text(row, R.id.txtDate));
        assertEquals(detail[1], text(row, R.id.txtProgress));
        assertEquals(detail[2], text(row, R.id.txtDescription));
        assertEquals(detail[3], text(row, R.id.txtAchieved));
        for (int i = 0; i < tracking.length; i++) {
            row = root.getChildAt(1 + i);
            // Tracking rows use their own date and description ids, which differ from the detail
            // row's.
            assertEquals(tracking[i][0], text(row, R.id.txtProgressDate));
            assertEquals(tracking[i][1], text(row, R.id.txtProgress));
            assertEquals(tracking[i][2], text(row, R.id.txtDesc));
        }
        // isShown needs the form and every parent to be visible, so a form that is present but
        // hidden fails here.
        assertTrue(root.getChildAt(root.getChildCount() - 1).findViewById(R.id.editPercentage).isShown());
    }

    @Test
    public void aWorkWithOneSubWorkAndOneMilestoneShowsItsDetailTrackingAndFormOnce() {
        // 74013 has a single sub-work with a single milestone, so both dropdowns show that one
        // choice and stay disabled.
        MileStoneActivity screen = app.openAndSearch("Milestone", "74013");

        TextView subWorks = screen.findViewById(R.id.txtSubworkDropDown);
        TextView milestones = screen.findViewById(R.id.txtMilestoneDropDown);
        assertEquals("Tank structure", subWorks.getText().toString());
        assertFalse(subWorks.isEnabled());
        assertEquals("Foundation", milestones.getText().toString());
        assertFalse(milestones.isEnabled());
        assertRows(screen.findViewById(R.id.rootLayout),
                new String[]{"31/03/2025", "30", "Foundation and base slab", "20"},
                new String[]{"10/02/2025", "20", "Excavation done"});
    }

    @Test
    public void severalSubWorksFillTheDropdownAndAPickLoadsItsMilestones() {
        // 74020 has two sub-works; Carriageway comes up first with its Asphalt layer milestone,
        // and both dropdowns are enabled.
        MileStoneActivity screen = app.openAndSearch("Milestone", "74020");
        TextView subWorks = screen.findViewById(R.id.txtSubworkDropDown);
        TextView milestones = screen.findViewById(R.id.txtMilestoneDropDown);
        LinearLayout root = screen.findViewById(R.id.rootLayout);

        assertEquals("Carriageway", subWorks.getText().toString());
        assertTrue(subWorks.isEnabled());
        assertEquals("Asphalt layer", milestones.getText().toString());
        assertTrue(milestones.isEnabled());
        assertRows(root, new String[]{"28/02/2025", "60", "Lay and roll the new asphalt", "0"});

        // Footpath has no milestones here: the milestone dropdown is hidden and every row, the
        // form included, is removed.
        pick(subWorks, List.of("Carriageway", "Footpath"), "Footpath");
        assertFalse(milestones.isShown());
        assertEquals(0, root.getChildCount());

        // Picking Carriageway again shows the milestone dropdown; picking Milling then replaces
        // the rows with that milestone's detail and form, with no tracking rows.
        pick(subWorks, List.of("Carriageway", "Footpath"), "Carriageway");
        assertTrue(milestones.isShown());
        pick(milestones, List.of("Milling", "Asphalt layer"), "Milling");
        assertRows(root, new String[]{"15/01/2025", "40", "Mill the old surface", "0"});
    }

    @Test
    public void submittedProgressWithPhotoAndLocationShowsTheNewTrackingRowAndTheUploadedImage() throws Exception {
        MileStoneActivity screen = app.openAndSearch("Milestone", "74013");
        LinearLayout root = screen.findViewById(R.id.rootLayout);
        View form = root.getChildAt(root.getChildCount() - 1);

        // The form's date field opens a DatePickerDialog, fetched as the latest dialog shown.
        form.findViewById(R.id.txtDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March; the field then reads 5/03/2025, with
        // the day unpadded and the month padded to two digits.
        picker.updateDate(2025, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5/03/2025", text(form, R.id.txtDate));

        // The photo goes into the form's image view, and the fix supplies the coordinates later
        // listed under the uploaded image.
        AppDriver.takePhoto(screen, form.findViewById(R.id.imageView), 400, 300);
        AppDriver.sendLocation(19.2044, 72.9721);
        type(screen, R.id.editPercentage, "45");
        type(screen, R.id.editDesc, "Walls cast");
        screen.findViewById(R.id.btnSubmit).performClick();
        // The success toast comes from background work, so the test polls for it, then settles the
        // screen before reading the reloaded rows.
        waitFor(() -> "Data added successfully".equals(ShadowToast.getTextOfLatestToast()));
        settle();

        // After the reload the detail row's achieved value is 45, the submitted percent, and the
        // new tracking entry follows the existing one.
        assertRows(root, new String[]{"31/03/2025", "30", "Foundation and base slab", "45"},
                new String[]{"10/02/2025", "20", "Excavation done"}, new String[]{"5/03/2025", "45", "Walls cast"});
        // The last child is still the form, which now lists one uploaded image carrying the
        // submitted coordinates.
        LinearLayout uploaded = root.getChildAt(root.getChildCount() - 1).findViewById(R.id.lytUploadedImages);
        assertEquals(1, uploaded.getChildCount());
        assertEquals("19.2044", text(uploaded, R.id.txtLatitiude));
        assertEquals("72.9721", text(uploaded, R.id.txtLongitude));
        // Exactly one JPEG reaches the store for one submit.
        assertEquals(1, app.store.list((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void submitWithoutAPhotoOrAPercentageShowsTheErrorAndSendsNothing() throws Exception {
        MileStoneActivity screen = app.openAndSearch("Milestone", "74013");
        LinearLayout root = screen.findViewById(R.id.rootLayout);
        type(screen, R.id.editPercentage, "45");
        type(screen, R.id.editDesc, "Walls cast");

        // With a percentage typed but no photo, the photo check is the one that fails.
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(screen.getString(R.string.err_choose_image), ShadowToast.getTextOfLatestToast());
        // A camera opened and cancelled gives no photo either.
        AppDriver.cancelCamera(screen, root.findViewById(R.id.imageView));
        screen.findViewById(R.id.btnSubmit).performClick();
        // No progress dialog is showing, so the submit stopped before any upload began.
        assertFalse(screen.pd.isShowing());
        assertEquals(screen.getString(R.string.err_choose_image), ShadowToast.getTextOfLatestToast());

        AppDriver.takePhoto(screen, root.findViewById(R.id.imageView), 400, 300);
        // With a photo present but the percentage emptied, the percentage check fails instead.
        type(screen, R.id.editPercentage, "");
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(screen.getString(R.string.err_percentage), ShadowToast.getTextOfLatestToast());

        settle();
        // Three children (detail, one tracking row and the form) show that nothing was added, and
        // the store holds no JPEG.
        assertEquals(3, root.getChildCount());
        assertEquals(0, app.store.list((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void aWorkWithoutSubWorksSearchedAfterAnotherShowsNoneOfTheOthersMilestones() {
        MileStoneActivity screen = app.openAndSearch("Milestone", "74013");
        // 100300 has no sub-works; searching it after 74013 must clear everything 74013 put on
        // screen.
        type(screen, R.id.editText, "100300");
        screen.findViewById(R.id.btnSearch).performClick();
        settle();

        TextView subWorks = screen.findViewById(R.id.txtSubworkDropDown);
        TextView milestones = screen.findViewById(R.id.txtMilestoneDropDown);
        LinearLayout root = screen.findViewById(R.id.rootLayout);
        assertFalse(subWorks.isShown());
        assertFalse(milestones.isShown());
        // An empty root means none of 74013's detail rows, tracking rows or form remain.
        assertEquals(0, root.getChildCount());

        // Searching 74020 afterwards shows both dropdowns again, so the hidden state does not
        // stick.
        type(screen, R.id.editText, "74020");
        screen.findViewById(R.id.btnSearch).performClick();
        settle();
        assertTrue(subWorks.isShown());
        assertEquals("Carriageway", subWorks.getText().toString());
        assertTrue(milestones.isShown());
        assertEquals("Asphalt layer", milestones.getText().toString());
    }
}
