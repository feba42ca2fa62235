/*
 * Robolectric tests of the audit screen, each logged in through the AppDriver rule against its
 * test portal, which keeps uploaded photos as .jpg files in its store directory.
 */
package com.obtetec;

import static com.obtetec.AppDriver.text;
import static com.obtetec.AppDriver.type;
import static com.obtetec.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AuditTest {

    @Rule
    public AppDriver app = new AppDriver();

    private File[] storedImages() {
        return app.store.listFiles((dir, name) -> name.endsWith(".jpg"));
    }

    @Test
    public void anAuditWithPhotoRemarksAndLocationIsStoredAndTheFormClearedAndHidden() throws Exception {
        // 79641 is a work id the test portal knows, so the form shows with that work's name and
        // payment type.
        AuditActivity screen = app.openAndSearch("Audit", "79641");
        View form = screen.findViewById(R.id.content);
        assertEquals("गळती दुरुस्ती, कळवा", text(form, R.id.txtName));
        assertEquals("Mobilisation advance", text(form, R.id.txtPaymentType));

        AppDriver.takePhoto(screen, screen.findViewById(R.id.imageView), 400, 300);
        AppDriver.sendLocation(19.2011, 72.9988);
        type(screen, R.id.editRemarks, "Leak fixed, road restored");
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Audit saved successfully".equals(ShadowToast.getTextOfLatestToast()));

        // A single non-empty stored JPEG shows that the photo reached the portal, after which the
        // form is hidden and its fields emptied.
        assertEquals(1, storedImages().length);
        assertTrue(storedImages()[0].length() > 0);
        assertFalse(form.isShown());
        assertEquals("", text(form, R.id.txtName));
        assertEquals("", text(form, R.id.editRemarks));
        assertEquals("", text(form, R.id.txtLatitiude));

        // The next audit's camera is opened and cancelled: the last audit's photo is not sent again.
        AppDriver.search(screen, "79641");
        // Cancelling leaves no new photo, so submitting must show the choose-image message at once
        // rather than send the last audit's photo again; settle then confirms that the store still
        // holds one file.
        AppDriver.cancelCamera(screen, screen.findViewById(R.id.imageView));
        type(screen, R.id.editRemarks, "Second visit");
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(screen.getString(R.string.err_choose_image), ShadowToast.getTextOfLatestToast());
        AppDriver.settle();
        assertEquals(1, storedImages().length);
    }

    @Test
    public void aWorkIdThePortalDoesNotKnowLeavesTheFormHidden() {
        // 99999 is unknown to the test portal.
        AuditActivity screen = app.openAndSearch("Audit", "99999");
        assertFalse(screen.findViewById(R.id.content).isShown());
    }

    @Test
    public void emptyRemarksShowTheFieldErrorAndStoreNothing() throws Exception {
        AuditActivity screen = app.openAndSearch("Audit", "100232");
        AppDriver.takePhoto(screen, screen.findViewById(R.id.imageView), 400, 300);

        // The photo is present but the remarks are empty, so the check stops before any upload,
        // leaving no progress dialog and no stored file.
        screen.findViewById(R.id.btnSubmit).performClick();

        EditText remarks = screen.findViewById(R.id.editRemarks);
        assertEquals(screen.getString(R.string.error_field_required), remarks.getError().toString());
        assertTrue(screen.findViewById(R.id.content).isShown());
        assertFalse(screen.pd.isShowing());
        assertEquals(0, storedImages().length);
    }
}
