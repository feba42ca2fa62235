/*
 * Gets one photo from the camera or the gallery, checking runtime permissions first. It then
 * shrinks the image to the set limits, saves it through CommonUtil, and hands a preview bitmap
 * plus the saved path to the host activity. Create it with getInstance, because onActivityCreated
 * reads the size limits from the arguments. Control runs from chooseNewPhoto to a permission check
 * that either opens a picker at once or defers it to onRequestPermissionsResult, then to
 * onActivityResult and setAndSaveBitmap, which calls both OnPhotoChooseListener methods.
 * mImageCaptureUri and clickedPosition tie each request to its result and are kept in saved state.
 */
package com.obtetec;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.CommonUtil;
import util.DeleteFileTask;
import util.ScalingUtilities;

public class ChoosePhotoFragment extends Fragment {


    /**
     * Argument keys for the bounds of the saved image; a bitmap larger in either dimension is
     * scaled to fit them.
     */
    private static final String ARG_MAX_WIDTH = "arg_max_width";
    private static final String ARG_MAX_HEIGHT = "arg_max_height";
    public static final String TAG = "ChoosePhotoFragment";
    /**
     * Distinct request codes keep camera and gallery results apart, as well as camera and storage
     * permission answers.
     */
    private static final int PICK_FROM_CAMERA = 100;
    private static final int PICK_FROM_GALLERY = 400;
    private static final int REQUEST_CAMERA_PERMISSION = 1501;
    private static final int REQUEST_STORAGE_PERMISSION = 1502;
    /**
     * Preview bound that the two-size getInstance passes for both width and height.
     */
    private static final int MAX_NONE = 400;
    private static final String ARG_MAX_PREVIEW_WIDTH = "arg_max_preview_width";
    private static final String ARG_MAX_PREVIEW_HEIGHT = "arg_max_preview_height";
    private static final String STATE_CAPTURE_URI = "state_capture_uri";
    private static final String STATE_POSITION = "state_position";
    /**
     * Folder under external storage where takePhoto asks the camera to write its temporary file.
     */
    private static final String imagesDir = "/tmpImages/";
    private int maxWidth, maxHeight;
    private int maxPreviewWidth, maxPreviewHeight;
    /**
     * Set only when the host activity implements the interface; otherwise images are still
     * processed, but no one is told.
     */
    private OnPhotoChooseListener listener;

    private Dialog dialog;
    /**
     * Path of the last saved image, as returned by CommonUtil.saveImageInSdCard.
     */
    private String path;
    private Bitmap previewBitmap;
    /**
     * Target file given to the camera. It is read back in onActivityResult and cleared after use.
     */
    private Uri mImageCaptureUri;
    /**
     * Position echoed to onImageSelect; it is -1 on the gallery path and on the path without a
     * position.
     */
    private int clickedPosition;

    /**
     * Uses MAX_NONE for both preview bounds, so a saved image wider or taller than 400 gets a
     * cropped preview.
     */
    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight) {
        return getInstance(maxWidth, maxHeight, MAX_NONE, MAX_NONE);
    }


    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight, int maxPreviewWidth, int maxPreviewHeight) {
        ChoosePhotoFragment fragment = new ChoosePhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MAX_WIDTH, maxWidth);
        bundle.putInt(ARG_MAX_HEIGHT, maxHeight);
        bundle.putInt(ARG_MAX_PREVIEW_WIDTH, maxPreviewWidth);
        bundle.putInt(ARG_MAX_PREVIEW_HEIGHT, maxPreviewHeight);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the camera at once when camera and storage permissions are both held. Otherwise the
     * request goes out, and takePhoto runs from onRequestPermissionsResult if both are granted.
     * The position is stored first so it survives the wait.
     */
    public void chooseNewPhoto(Context context, int position) {
        clickedPosition = position;
        if (assertCameraPermission()) {

            takePhoto();
        }
    }

    /**
     * Needs storage permission first, then camera permission inside chooseNewPhoto(context, -1).
     * While the storage request is pending this returns without action. A later grant opens the
     * gallery instead of the camera. Either way the position passed back is -1.
     */
    public void chooseNewPhoto(Context context) {
        clickedPosition = -1;
        if (assertStoragePermission()) {

            chooseNewPhoto(context, -1);
        }
    }

    /**
     * Opens an ACTION_GET_CONTENT picker for any image type, whose result arrives under
     * PICK_FROM_GALLERY. Any exception from dismissing dialog is swallowed, so the launch already
     * made stands.
     */
    public void getImageGallary() {
        Intent img = new Intent();
        img.setType("image/*");
        img.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(img, PICK_FROM_GALLERY);
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }




    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, so instances have to come from getInstance.
        maxWidth = bundle.getInt(ARG_MAX_WIDTH);
        maxHeight = bundle.getInt(ARG_MAX_HEIGHT);
        maxPreviewWidth = bundle.getInt(ARG_MAX_PREVIEW_WIDTH);
        maxPreviewHeight = bundle.getInt(ARG_MAX_PREVIEW_HEIGHT);
        // A host recreated while the camera was open still gets the photo and its position.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
            clickedPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        if (getActivity() instanceof OnPhotoChooseListener) {
            listener = (OnPhotoChooseListener) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of the restore in onActivityCreated; the keys must match.
        outState.putParcelable(STATE_CAPTURE_URI, mImageCaptureUri);
        outState.putInt(STATE_POSITION, clickedPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that isn't OK, or has no data, is ignored without a message. Otherwise each
        // failing stage below shows its own message.
        if (requestCode == PICK_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri originalUri = data.getData();

                    // Turns the content Uri into a file path; a null or empty path gets the
                    // unknown-path message.
                    String path = FileUtils.getPath(getActivity(), originalUri);

                    if (!TextUtils.isEmpty(path)) {
                        // Only absolute file-system paths are accepted; any other form gets the
                        // not-a-local-file message.
                        if (!path.startsWith("/")) {
                            showMessage(R.string.err_select_image_not_local_file);
                        } else {
                            // The extension check is case-insensitive, so /sdcard/a.JPG passes,
                            // while /sdcard/a.gif is rejected with the invalid-selection message.
                            if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".png") ||
                                    path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".bmp")) {
                                Bitmap largeBitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), path);
                                if (largeBitmap != null) {
                                    setAndSaveBitmap(largeBitmap);
                                } else {
                                    showMessage(R.string.err_select_image_cant_load);
                                }
                            } else {
                                showMessage(R.string.err_select_image_invalid_file_selection);
                            }

                        }
                    } else {
                        showMessage(R.string.err_select_image_unknown_path);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.err_select_image_unknown_error);
                }


            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK && mImageCaptureUri != null) {
            // Reached only with an OK camera result and a Uri set by takePhoto or restored from
            // saved state; without the Uri, the result is dropped.
            try {
                // A null decode is passed straight on; setAndSaveBitmap ignores null, so in that
                // case the user sees no message.
                setAndSaveBitmap(CommonUtil.getLargeEfficientBitmap(getActivity(),
                        mImageCaptureUri.getPath()));

            } catch (Exception e) {
                e.printStackTrace();
                showMessage(R.string.err_select_image_unknown_error);
            } finally {
                // Runs after setAndSaveBitmap has saved its own copy, so the camera's file is
                // deleted on a background thread whether or not loading worked. Clearing the Uri
                // stops a repeated result from reusing it.
                new Thread(new DeleteFileTask(mImageCaptureUri.getPath())).start();
                mImageCaptureUri = null;

            }


        }
    }

    /**
     * Takes ownership of bitmap and may recycle it, so callers must not use it afterwards. Null
     * input does nothing and calls no listener.
     */
    private void setAndSaveBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            // Scales when either side is over its bound. For example, with bounds of 1024 by 1024,
            // a 1200 by 800 image is scaled with FIT, while an 800 by 600 image is saved as it is.
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {

                if (ThaneApplication.isInDebug) {
                    Log.d(TAG, "setAndSaveBitmap:Original Bitmap-->" + bitmap.getWidth() + "-" + bitmap.getHeight());
                }

                Bitmap newBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);


                if (ThaneApplication.isInDebug) {
                    Log.d(TAG, "setAndSaveBitmap:Scaled   Bitmap-->" + newBitmap.getWidth() + "-" + newBitmap.getHeight());
                }


                // The original is recycled only after the scaled copy exists; from here on, bitmap
                // refers to that copy.
                bitmap.recycle();
                bitmap = newBitmap;


            }

            // The saved file holds the image within the main limits, not the preview.
            path = CommonUtil.saveImageInSdCard(bitmap);


            // When the bitmap is larger than the preview bounds, it is cropped to them and the
            // full bitmap is then recycled, since only previewBitmap is kept. When it already
            // fits, the same bitmap serves as the preview.
            if (bitmap.getWidth() > maxPreviewWidth || bitmap.getHeight() > maxPreviewHeight) {
                previewBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxPreviewWidth, maxPreviewHeight, ScalingUtilities.ScalingLogic.CROP);

                bitmap.recycle();
            } else {
                previewBitmap = bitmap;
            }


            // Both overloads fire on every success, the two-argument one first, so a listener that
            // handles both sees each image twice.
            if (listener != null) {
                listener.onImageSelect(previewBitmap, path);
                listener.onImageSelect(previewBitmap, path, clickedPosition);
            }
        }

    }

    /**
     * Uses the host activity as context, so it must only run while the fragment is attached.
     */
    private void showMessage(int msgId) {
        Context context = getActivity();
        Toast.makeText(context, context.getString(msgId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Doesn't check permissions itself; within this class it is called only after camera and
     * storage are both granted.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // mkdir creates only the last folder, and its result isn't checked.
        File cameraDir = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir);
        if (!cameraDir.exists()) {
            cameraDir.mkdir();
        }

        // The name is img_ followed by the current time in milliseconds and .jpg, so captures made
        // in different milliseconds don't collide.
        String path = "img_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir, path);
        // Kept in the field because onActivityResult loads the image from this Uri's path, not
        // from the returned Intent.
        mImageCaptureUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PICK_FROM_CAMERA);
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }



    /**
     * Returns true only when CAMERA and WRITE_EXTERNAL_STORAGE are both already granted. Otherwise
     * it returns false and requests just the missing ones. A non-cancelable rationale dialog comes
     * first if either permission should show one. The answer arrives under
     * REQUEST_CAMERA_PERMISSION.
     */
    private boolean assertCameraPermission() {

        boolean granted = true;
        Activity activity = getActivity();
        List<String> permissionsNeeded = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        if (permissionsNeeded.size() > 0) {

            granted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_multiple_title)
                        .setMessage(R.string.permission_camera_storage_message_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment's own requestPermissions is used, so the answer is
                                // delivered to this fragment's onRequestPermissionsResult.
                                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                                        REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        REQUEST_CAMERA_PERMISSION);
            }
        }

        return granted;
    }

    /**
     * Same pattern for WRITE_EXTERNAL_STORAGE alone, answered under REQUEST_STORAGE_PERMISSION,
     * where a grant opens the gallery.
     */
    private boolean assertStoragePermission() {


        boolean granted = true;
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_storage_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_STORAGE_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
        }
        return granted;

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Starts false, so an empty grantResults, as when the request is interrupted,
                // counts as a denial; the first denied entry ends the loop.
                boolean allGranted = false;

                if (grantResults.length > 0) {
                    allGranted = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                if (allGranted) {

                    takePhoto();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Reached when both permissions can still show a rationale, so a short toast
                    // is enough. Otherwise, when either one no longer shows a rationale, as after
                    // a permanent denial, the dialog below adds a hint on how to grant it to the
                    // app.
                    Toast.makeText(getActivity(), R.string.permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(getString(R.string.permission_denied_camera_storage_message) + getString(R.string.permission_grant_howto_hint
                                    , getString(R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (ChoosePhotoFragment.this.dialog != null) {
                                        ChoosePhotoFragment.this.dialog.dismiss();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                // Only the first entry is checked, because this request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getImageGallary();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Same split as the camera case: a toast while a rationale can still be shown,
                    // otherwise the explanatory dialog.
                    Toast.makeText(getActivity(), R.string.social_share_read_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.social_share_read_permission_denied_title)
                            .setMessage(getString(R.string.social_share_read_permission_denied_message) + getString(R.string.permission_grant_howto_hint
                                    , getString(R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (ChoosePhotoFragment.this.dialog != null) {
                                        ChoosePhotoFragment.this.dialog.dismiss();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
                break;
        }


    }

    /**
     * Implemented by the host activity. Both methods get the preview bitmap and the saved path,
     * and the three-argument form also gets the position.
     */
    public interface OnPhotoChooseListener {


        void onImageSelect(Bitmap bitmap, String path, int position);

        void onImageSelect(Bitmap bitmap, String path);
    }
}
