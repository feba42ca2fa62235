/*
 * Robolectric tests of reusable pieces as their callers use them: the two photo-choosing fragments
 * hosted by a recording activity, the image upload runnable, the sorting popup and BitmapUtils.
 * Each photo test starts the fragment's request and takes the started intent from the shadow
 * activity. It then writes a JPEG where the camera or gallery would leave it, delivers the result
 * and checks what the host was handed. The upload test runs UploadImageRunnable on the test thread
 * and checks the driver's store. The popup tests lay out the list by hand before reading its rows.
 */
package com.obtetec;

import static com.obtetec.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obtetec.utils.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import util.UploadImageRunnable;

/**
 * The parts made for callers, each used as its caller would use it. The two ChoosePhotoFragment
 * copies take the same code paths (same request codes, checks, scaling and denial outcomes; they
 * differ only in layout), so the camera path runs on util's copy and the gallery and denial paths
 * on com.obtetec's.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * The rule supplies the store directory that the upload test reads back.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /** A caller of either ChoosePhotoFragment: a host activity that records what it is handed. */
    public static class PhotoHost extends AppCompatActivity implements util.ChoosePhotoFragment.OnPhotoChooseListener,
            ChoosePhotoFragment.OnPhotoChooseListener {
        /**
         * Each onImageSelect call appends its arguments in call order, so a two-element array is
         * the plain callback and a three-element one carries the position.
         */
        final List<Object[]> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place when the activity sets up
            // its window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // An empty frame is enough, because the fragments are added with no view container.
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onImageSelect(Bitmap imageBitmap, String backgroundPicPath) {
            calls.add(new Object[]{imageBitmap, backgroundPicPath});
        }

        @Override
        public void onImageSelect(Bitmap imageBitmap, String backgroundPicPath, int position) {
            calls.add(new Object[]{imageBitmap, backgroundPicPath, position});
        }
    }

    /**
     * Builds a fully set-up host and adds the fragment by tag; commitNow attaches it at once, so
     * the test can call methods that start activities right after.
     */
    private static PhotoHost host(Fragment fragment) {
        PhotoHost host = Robolectric.buildActivity(PhotoHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "photo").commitNow();
        return host;
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank; only its size matters to the scaling checks, and compressing at
            // quality 90 makes the file a valid JPEG.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void cameraPhotoIsBoundedSavedAndPreviewedToTheHostWithItsPosition() throws Exception {
        // The test expects the saved image to be bounded to 1024 by 1024 and the preview to come
        // out at 200 by 100.
        util.ChoosePhotoFragment fragment = util.ChoosePhotoFragment.getInstance(1024, 1024, 200, 100);
        PhotoHost host = host(fragment);

        // Position 3 must come back in the positioned callback.
        fragment.chooseNewPhoto(host, 3);
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write to a file URI under tmpImages on external storage; the test
        // writes the shot there itself before reporting success.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
        File shot = new File(output.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tmpImages"), shot.getParentFile());
        writeJpeg(shot, 3000, 2000);
        // receiveResult matches the pending request by its intent and hands the result to the
        // fragment's result handler.
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The fragment calls both overloads: the plain one first, then the positioned one with the
        // same bitmap object and path.
        assertEquals(2, host.calls.size());
        Object[] plain = host.calls.get(0);
        Object[] positioned = host.calls.get(1);
        String path = (String) plain[1];
        assertEquals(path, positioned[1]);
        assertEquals(3, positioned[2]);
        assertSame(plain[0], positioned[0]);
        Bitmap preview = (Bitmap) plain[0];
        assertEquals(200, preview.getWidth());
        assertEquals(100, preview.getHeight());

        File saved = new File(path);
        // Canonical files are compared so that different spellings of the same folder still match.
        assertEquals(new File(ThaneApplication.tmpFileUrl).getCanonicalFile(), saved.getParentFile().getCanonicalFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The 3000 by 2000 shot is bounded to 1024 wide; keeping the 3:2 ratio gives 2000 × 1024 /
        // 3000 = 682.67, stored as 683 high.
        assertEquals(1024, bounds.outWidth);
        assertEquals(683, bounds.outHeight);
        // The camera's temporary file is deleted, possibly after the callbacks have run, so the
        // test waits for it.
        waitFor(() -> !shot.exists());
    }

    @Test
    public void aHostRecreatedWhileTheCameraIsOpenStillGetsThePhotoWithItsPosition() throws Exception {
        ActivityController<PhotoHost> controller = Robolectric.buildActivity(PhotoHost.class).setup();
        util.ChoosePhotoFragment fragment = util.ChoosePhotoFragment.getInstance(1024, 1024);
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "photo").commitNow();
        fragment.chooseNewPhoto(controller.get(), 3);
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        writeJpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);

        // recreate destroys the host and builds a new one; the fragment manager restores the
        // fragment, which must still know position 3.
        controller.recreate();
        PhotoHost host = controller.get();
        // The result goes to the new activity by request code, as the system delivers it after
        // recreation.
        shadowOf(host).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        assertEquals(2, host.calls.size());
        assertEquals(3, host.calls.get(1)[2]);
    }

    @Test
    public void aPhotoAskedForWithoutAPositionComesBackWithMinusOneAfterTheStorageGrant() throws Exception {
        util.ChoosePhotoFragment fragment = util.ChoosePhotoFragment.getInstance(1024, 1024);
        PhotoHost host = host(fragment);
        // With storage denied, chooseNewPhoto asks for the permission first instead of starting a
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        fragment.chooseNewPhoto(host);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Granting in the shadow application before answering lets the fragment's later permission
        // check pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the grant is answered the fragment starts its picker, answered here with a file URI
        // as a gallery would.
        ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
        File picked = new File(host.getCacheDir(), "site.jpg");
        writeJpeg(picked, 640, 480);
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(2, host.calls.size());
        // The overload without a position reports -1 as the position.
        assertEquals(-1, host.calls.get(1)[2]);
    }

    @Test
    public void galleryFileThatIsNotAnImageIsRefusedWithAMessage() throws Exception {
        ChoosePhotoFragment fragment = ChoosePhotoFragment.getInstance(1024, 1024);
        PhotoHost host = host(fragment);

        // getImageGallary starts an ACTION_GET_CONTENT request, which is answered here with a text
        // file's URI.
        fragment.getImageGallary();
        ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File notes = new File(host.getCacheDir(), "notes.txt");
        Files.writeString(notes.toPath(), "not an image");
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

        // The file does not decode as an image, so the host gets only the toast and no callback.
        assertEquals(host.getString(R.string.err_select_image_invalid_file_selection), ShadowToast.getTextOfLatestToast());
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void deniedCameraPermissionShowsTheSettingsDialogAndNoCamera() {
        ChoosePhotoFragment fragment = ChoosePhotoFragment.getInstance(1024, 1024);
        PhotoHost host = host(fragment);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        fragment.chooseNewPhoto(host, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The user says no: the answer goes back through the activity to the fragment that asked.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets the dialog shown after the denial appear.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must start with the denial text; anything may follow it.
        assertTrue(message, message.startsWith(host.getString(R.string.permission_denied_camera_storage_message)));
        ShadowActivity.IntentForResult started;
        // Every started activity is drained and checked, so no camera intent was started at any
        // point.
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
    }

    @Test
    public void uploadPostsTheJpegToThePortalUploadsUnderItsFileNameAndADigitsOnlyPathFails() throws Exception {
        // The portal keeps the upload under this exact name, in the store's uploads folder.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site_100232.jpg");
        writeJpeg(photo, 640, 480);

        List<String> heard = new ArrayList<>();
        // run is called directly, so the upload and its callback finish on the test thread before
        // the checks.
        new UploadImageRunnable(photo.getAbsolutePath(), (code, response) -> heard.add(code + " " + response)).run();

        File stored = new File(app.store, "uploads/site_100232.jpg");
        assertTrue(stored.isFile());
        // The callback gets CODE_OK and the portal's reply, which gives the stored size in bytes
        // and the file name, ending in a newline.
        assertEquals(Arrays.asList(UploadImageRunnable.CODE_OK + " Stored " + stored.length() + " bytes as site_100232.jpg\n"), heard);
        try (InputStream in = new FileInputStream(stored)) {
            // The first two stored bytes are the JPEG start marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        List<Integer> codes = new ArrayList<>();
        // A digits-only path is reported through the callback as a failure rather than thrown.
        new UploadImageRunnable("12345", (code, response) -> codes.add(code)).run();
        // The portal refuses a file name with "..": the failed post is reported too.
        File refused = new File(photo.getParentFile(), "site..jpg");
        writeJpeg(refused, 64, 48);
        new UploadImageRunnable(refused.getAbsolutePath(), (code, response) -> codes.add(code)).run();
        // Both failures report CODE_FAIL, in call order.
        assertEquals(Arrays.asList(UploadImageRunnable.CODE_FAIL, UploadImageRunnable.CODE_FAIL), codes);
        // The uploads folder still holds only the first file, so neither failure stored anything.
        assertArrayEquals(new String[]{"site_100232.jpg"}, new File(app.store, "uploads").list());
    }

    /** A ListView in a PopupWindow gets no layout pass of its own here: lay it out as the window would. */
    private static void layOut(SortingPopup popup) {
        // Idling first lets the popup finish posting its list changes before measuring.
        ListView list = popup.getSortingListview();
        shadowOf(Looper.getMainLooper()).idle();
        // An exact width of 500 and a height of up to 2000 leave room for every row used here, so
        // each row gets a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 500, list.getMeasuredHeight());
    }

    private static ArrayList<WorkTypeVO> workTypes(String... names) {
        // Only the description is set, as the popup rows read just that name.
        ArrayList<WorkTypeVO> list = new ArrayList<>();
        for (String name : names) {
            WorkTypeVO type = new WorkTypeVO();
            type.setWorkTypeDesc(name);
            list.add(type);
        }
        return list;
    }

    @Test
    public void sortingPopupListsItsCurrentListWithTheMarkerOnlyOnTheGivenPosition() {
        PhotoHost host = Robolectric.buildActivity(PhotoHost.class).setup().get();
        View anchor = host.findViewById(android.R.id.content);
        SortingPopup popup = new SortingPopup(host, workTypes("Roads", "Bridges", "Drains"));

        // Position 1 puts the marker on Bridges.
        popup.showPopup(anchor, 1);
        layOut(popup);
        assertTrue(popup.getPopupWindow().isShowing());
        assertMarker(popup, 1, "Roads", "Bridges", "Drains");

        // Hiding, swapping the list and showing again at 0 must show the two new rows with the
        // marker moved, and none of the old list.
        popup.hidePopup();
        popup.setList(workTypes("Parks", "Lakes"));
        popup.showPopup(anchor, 0);
        layOut(popup);
        assertMarker(popup, 0, "Parks", "Lakes");
    }

    private static void assertMarker(SortingPopup popup, int marked, String... names) {
        ListView list = popup.getSortingListview();
        // The child count equals the list length, so no stale rows remain.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], AppDriver.text(row, R.id.txtCategoryName));
            // Unmarked rows must be INVISIBLE, so the check also fails if they are GONE.
            assertEquals("row " + i, i == marked ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.imageSelected).getVisibility());
        }
    }

    @Test
    public void sortingPopupColoursEachRowByItsCategory() {
        PhotoHost host = Robolectric.buildActivity(PhotoHost.class).setup().get();
        SortingPopup popup = new SortingPopup(host, workTypes("Roads", "Bridges", "Drains", "Parks"));
        HashMap<String, Integer> colours = new HashMap<>();
        colours.put("c1", Color.RED);
        colours.put("c2", Color.BLUE);
        // No id, or an id the map has no colour for, gives no colour.
        popup.setShowCategoryColor(new ArrayList<>(Arrays.asList("c1", "c2", null, "c9")), colours);

        popup.showPopup(host.findViewById(android.R.id.content), 0);
        layOut(popup);

        // Row order follows the id list: row 2 has null and row 3 has c9, so both come out
        // transparent.
        int[] expected = {Color.RED, Color.BLUE, Color.TRANSPARENT, Color.TRANSPARENT};
        ListView list = popup.getSortingListview();
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View block = list.getChildAt(i).findViewById(R.id.cateogryColor);
            // The colour block is visible on every row, even on rows with no colour.
            assertEquals(View.VISIBLE, block.getVisibility());
            assertEquals("row " + i, expected[i], ((ColorDrawable) block.getBackground()).getColor());
        }
    }

    @Test
    public void reduceBitmapSizeScalesLargeBitmapsToAboutTheGivenPixelCount() {
        // 2000 by 1500 is 3,000,000 pixels; the result stays near 4:3, and 577 × 433 = 249,841
        // pixels, close to the 240,000 asked for.
        Bitmap reduced = BitmapUtils.reduceBitmapSize(Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888), 240000);
        assertEquals(577, reduced.getWidth());
        assertEquals(433, reduced.getHeight());

        Bitmap small = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A 400 by 300 bitmap is 120,000 pixels, under the limit, so the same object comes back
        // unscaled.
        assertSame(small, BitmapUtils.reduceBitmapSize(small, 240000));
    }

    @Test
    public void outputMediaFileIsATimestampedJpegInTheAppFolderSharedThroughTheProvider() throws Exception {
        PhotoHost host = Robolectric.buildActivity(PhotoHost.class).setup().get();
        BitmapUtils utils = new BitmapUtils();

        // The file goes in the app's external files folder named after the app string, with a name
        // of IMAGE_, eight digits, an underscore, six digits and .jpg.
        File file = utils.getOutputMediaFile(host, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        assertEquals(host.getExternalFilesDir(host.getString(R.string.app_name)), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("IMAGE_\\d{8}_\\d{6}\\.jpg"));
        // The audio type gives null rather than a file.
        assertNull(utils.getOutputMediaFile(host, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));

        // The file is handed out as a content URI under the app's provider authority rather than
        // as a file URI.
        Uri uri = utils.getUriFromFile(host, file);
        assertEquals("content", uri.getScheme());
        assertEquals("thane.android.com.thaneapp17.provider", uri.getAuthority());
        // Three bytes written through the resolver show up in the file, so the URI and the file
        // are one place.
        try (OutputStream out = host.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(3, file.length());
    }
}
