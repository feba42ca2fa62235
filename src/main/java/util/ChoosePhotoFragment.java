/*
 * Gets a photo from the camera or the gallery, shrinks it, saves it and hands a preview bitmap
 * plus the saved path to the host activity. chooseNewPhoto starts the flow with a permission
 * check; when a request is needed, onRequestPermissionsResult resumes it by opening the camera or
 * the gallery. onActivityResult loads the returned image through CommonUtil and passes it to
 * setAndSaveBitmap, which scales, saves, builds the preview and calls the listener. The pending
 * capture URI and clicked position go through saved instance state, and the listener is the host
 * activity only when it implements OnPhotoChooseListener.
 */
package util;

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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obtetec.R;
import com.obtetec.ThaneApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoFragment extends Fragment {

	public static final String TAG = "ChoosePhotoFragment";
	
	private static final String ARG_MAX_WIDTH = "arg_max_width";
	private static final String ARG_MAX_HEIGHT = "arg_max_height";
	private static final String ARG_MAX_PREVIEW_WIDTH = "arg_max_preview_width";
	private static final String ARG_MAX_PREVIEW_HEIGHT = "arg_max_preview_height";
	/**
	 * Keys under which onSaveInstanceState stores the pending capture URI and row position, read
	 * back in onActivityCreated.
	 */
	private static final String STATE_CAPTURE_URI = "state_capture_uri";
	private static final String STATE_POSITION = "state_position";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to tell a gallery pick
	 * from a camera capture.
	 */
	private static final int PICK_FROM_GALLERY = 400;
	private static final int PICK_FROM_CAMERA = 100;
	
	/**
	 * Permission request codes matched in onRequestPermissionsResult: the first asks for camera
	 * plus storage, the second for storage alone.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1501;
	private static final int REQUEST_STORAGE_PERMISSION = 1502;
	
	/**
	 * Placed between the external storage root path and the file name, hence the slash on both
	 * sides.
	 */
	private static final String imagesDir = "/tmpImages/";
	
	 /**
	  * Set by takePhoto and cleared once the camera result is handled; while it is null a camera
	  * result is ignored.
	  */
	 private Uri mImageCaptureUri;
	 
	 /**
	  * Only dismissed here, after launching the camera or gallery and after a denied permission;
	  * the launch paths wrap the call in try, the denial paths check for null.
	  */
	 private Dialog dialog;
	 
	 /**
	  * Handed to the listener; it can be the very bitmap that was saved or a cropped copy.
	  */
	 private Bitmap previewBitmap;
	 
	 /**
	  * The size bounds come from the arguments in onActivityCreated and stay 0 before that;
	  * clickedPosition is -1 for the flow without a row.
	  */
	 private int clickedPosition, maxWidth, maxHeight,maxPreviewWidth,maxPreviewHeight;
	 private static final int MAX_NONE = 400;
	private String path;
	 
	 private OnPhotoChooseListener listener;
	
	/**
	 * Both preview bounds fall back to MAX_NONE.
	 */
	public static ChoosePhotoFragment getInstance( int maxWidth , int maxHeight) {
		return getInstance(maxWidth, maxHeight, MAX_NONE, MAX_NONE);
	}
	
	/**
	 * Bounds go into the arguments Bundle rather than fields, so a fragment recreated by the
	 * framework reads the same values in onActivityCreated.
	 */
	public static ChoosePhotoFragment getInstance( int maxWidth, int maxHeight, 
			int maxPreviewWidth,int maxPreviewHeight ) {
		ChoosePhotoFragment fragment = new ChoosePhotoFragment();
		Bundle args = new Bundle();
        args.putInt(ARG_MAX_WIDTH, maxWidth);
        args.putInt(ARG_MAX_HEIGHT, maxHeight);
        args.putInt(ARG_MAX_PREVIEW_WIDTH, maxPreviewWidth);
        args.putInt(ARG_MAX_PREVIEW_HEIGHT, maxPreviewHeight);
        fragment.setArguments(args);
		return fragment;
	}

	/**
	 * setAndSaveBitmap calls both methods for every selection, the plain one first, with the same
	 * bitmap and path, so implementers receive each image twice.
	 */
	public interface OnPhotoChooseListener{
		public void onImageSelect(Bitmap imageBitmap,String backgroundPicPath);
		public void onImageSelect(Bitmap imageBitmap,String backgroundPicPath,int position);
	}

	/**
	 * The position is stored before the permission check so that, if a request is needed,
	 * takePhoto still reports it after onRequestPermissionsResult grants access.
	 */
	public void chooseNewPhoto(final Context context, int clickedPosition) {
		this.clickedPosition = clickedPosition;
		if(assertCameraPermission()){
			takePhoto();
		}
	}
	
	/**
	 * Needs storage permission first; if it has to be requested, a grant opens the gallery rather
	 * than the camera. Either way the position passed back is -1.
	 */
	public void chooseNewPhoto(final Context context) {
		this.clickedPosition = -1;
		if(assertStoragePermission()){
			chooseNewPhoto(context, -1);
		}
	}
	
	public void getImageGallary(){
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(i,PICK_FROM_GALLERY);
		try{
			// Inside try so a null or already closed dialog does not stop the pick.
			dialog.dismiss();
		}catch (Exception e) {
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are set by getInstance; a fragment built another way has none and getInt fails
		// here.
		Bundle args = getArguments();
		maxWidth = args.getInt(ARG_MAX_WIDTH);
		maxHeight = args.getInt(ARG_MAX_HEIGHT);
		maxPreviewWidth = args.getInt(ARG_MAX_PREVIEW_WIDTH);
		maxPreviewHeight = args.getInt(ARG_MAX_PREVIEW_HEIGHT);
		// A host recreated while the camera was open still gets the photo and its position.
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
			clickedPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		
		// Without a listening host, images are still scaled and saved but nobody is told.
		if(getActivity() instanceof OnPhotoChooseListener)
			listener = (OnPhotoChooseListener) getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a camera result delivered to a recreated fragment can still find its file and
		// row.
		outState.putParcelable(STATE_CAPTURE_URI, mImageCaptureUri);
		outState.putInt(STATE_POSITION, clickedPosition);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with data goes on; a cancelled pick does nothing and shows no
		// message.
		if (requestCode == PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK
                && null != data) {
			try {
				Uri selectedImage = data.getData();
				// Resolves the returned URI to a filesystem path; a null or empty result gives the
				// unknown-path message.
				String path = FileUtils.getPath(getActivity(), selectedImage);
				if(!TextUtils.isEmpty(path)){
					// Only absolute paths are accepted; anything else is reported as not a local
					// file.
					if(path.startsWith("/")){
						// The extension test is case-insensitive: "photo.JPG" passes, while a
						// ".gif" or ".webp" file gets the invalid-selection message.
						if (path.toLowerCase().endsWith(".jpg")
								|| path.toLowerCase().endsWith(".png")
								|| path.toLowerCase().endsWith(".jpeg")
								|| path.toLowerCase().endsWith(".bmp")) {
							Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), path);
							if(null != bitmap){
								setAndSaveBitmap(bitmap);
							}else{
								showMessage(R.string.err_select_image_cant_load);
							}
						}else{
							showMessage(R.string.err_select_image_invalid_file_selection);
						}
					}else{
						showMessage(R.string.err_select_image_not_local_file);
					}
				}else{
					showMessage(R.string.err_select_image_unknown_path);
				}
            } catch (Exception e) {
			   e.printStackTrace();

			   // Any exception while resolving or decoding ends in the generic error message
			   // rather than a crash.
			   showMessage(R.string.err_select_image_unknown_error);
            }

        }else if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK
                && null != mImageCaptureUri) {

			// Reached only for a successful capture with a pending URI; the image is read from the
			// file path takePhoto chose.
			try {
				// Unlike the gallery branch there is no null check here, and setAndSaveBitmap does
				// nothing for null.
				Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), mImageCaptureUri.getPath());
				setAndSaveBitmap(bitmap);
			}catch(Exception e){
				e.printStackTrace();
				showMessage(R.string.err_select_image_unknown_error);
			}finally {
				// Runs even when loading failed: the capture path goes to DeleteFileTask on its
				// own thread, and clearing the URI makes a later camera result without a new
				// capture a no-op.
				new Thread(new DeleteFileTask(mImageCaptureUri.getPath())).start();
				mImageCaptureUri = null;
			}
					
		}
    }
	
	
	/**
	 * Null input does nothing at all, with no message and no listener call.
	 */
	private void setAndSaveBitmap(Bitmap bitmap)  {
		if(null != bitmap){
			// Scaled only when a side exceeds its bound: with 1024x1024, a 1200x800 image is
			// scaled with FIT, while 1000x800 is saved as it is.
			if(bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight){
				if (ThaneApplication.isInDebug)
					Log.d(TAG, "setAndSaveBitmap:Original Bitmap-->" + bitmap.getWidth()+ "-" + bitmap.getHeight() );
				Bitmap tempBitmap = ScalingUtilities.createScaledBitmap(
						bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
				if (ThaneApplication.isInDebug)
					Log.d(TAG, "setAndSaveBitmap:Scaled   Bitmap-->" + tempBitmap.getWidth()+ "-" + tempBitmap.getHeight() );
				// The original is recycled once replaced, so callers must not touch the bitmap
				// they passed in.
				bitmap.recycle();
				bitmap = tempBitmap;
			}

			// The full-size (possibly scaled) image is saved before any preview crop.
			path = CommonUtil.saveImageInSdCard(bitmap);

			// With the default 400x400 bounds, a 300x200 image becomes its own preview, while
			// 600x400 is cut down with CROP.
			if(bitmap.getWidth() <= maxPreviewWidth && bitmap.getHeight() <= maxPreviewHeight){
				previewBitmap = bitmap ;
			}else{
				previewBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxPreviewWidth, maxPreviewHeight, ScalingUtilities.ScalingLogic.CROP);
				// Only the preview survives; the saved full image is recycled after cropping.
				bitmap.recycle();
			}
			if(null != listener){
				listener.onImageSelect(previewBitmap, path);
				listener.onImageSelect(previewBitmap, path,clickedPosition);
			}
		}
	}

	/**
	 * Needs an attached activity for both the context and the string.
	 */
	private void showMessage(final int resID){
		Context context = getActivity();
		Toast.makeText(context, context.getString(resID), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Launches the camera to write a full-size img_<millis>.jpg into the images folder; the URI
	 * kept in mImageCaptureUri is how onActivityResult finds that file.
	 */
	public void takePhoto()     {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String fn;
        File file = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir);
        // Creates the folder on first use; both branches then build the same kind of file path.
        if (!file.exists()) {
            file.mkdir();
            fn="img_"+ String.valueOf(System.currentTimeMillis()) + ".jpg";
            file = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir, fn);
        } else {
            fn="img_"+ String.valueOf(System.currentTimeMillis()) + ".jpg";
            file = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir, fn);
        }

        mImageCaptureUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        intent.putExtra("return-data", true);

        startActivityForResult(intent, PICK_FROM_CAMERA);
        try {
            dialog.dismiss();
        } catch (Exception e) {}

    }

	/**
	 * Collects whichever of CAMERA and WRITE_EXTERNAL_STORAGE is missing and returns true only
	 * when both are granted; otherwise it starts the request, first showing a rationale dialog if
	 * either permission needs one, and returns false so the flow continues in
	 * onRequestPermissionsResult.
	 */
	private boolean assertCameraPermission() {
		List<String> permissionsNeeded = new ArrayList<String>();
		FragmentActivity activity = getActivity();
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			permissionsNeeded.add(Manifest.permission.CAMERA);
		}
        if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(permissionsNeeded.size() > 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.permission_required_multiple_title)
						.setMessage(R.string.permission_camera_storage_message_rationale)
						.setPositiveButton(R.string.alert_btn_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
																int which) {
										requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
									}
								}).setCancelable(false).create().show();
			} else {
				requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
			}

			return false;
		}else {
			return true;
		}
	}
	/**
	 * Storage-only version of the same check; its grant is handled under
	 * REQUEST_STORAGE_PERMISSION.
	 */
	private boolean assertStoragePermission() {
		FragmentActivity activity = getActivity();
		if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.permission_required_title)
						.setMessage(R.string.permission_required_storage_rationale)
						.setPositiveButton(R.string.alert_btn_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
									}
								})
						.setCancelable(false)
						.create()
						.show();
			} else {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
			}
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A storage grant opens the gallery, not the camera.
		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				getImageGallary();
			} else {
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// No rationale after a denial means the user chose not to be asked again, so a
				// dialog points to the app settings; otherwise a short toast is enough.
				if (!showRationale) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.social_share_read_permission_denied_title)
							.setMessage(getString(R.string.social_share_read_permission_denied_message)
									+ getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
							.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (ChoosePhotoFragment.this.dialog != null)
										ChoosePhotoFragment.this.dialog.dismiss();
								}
							}).setCancelable(false).create().show();
				} else {
					Toast.makeText(getActivity(), R.string.social_share_read_permission_denied_simple_msg, Toast.LENGTH_SHORT)
							.show();
					if (dialog != null)
						dialog.dismiss();
				}
			}
		} else if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// Granted only if the result array is non-empty and every entry is granted; an empty
			// array, as from an interrupted request, counts as denied.
			boolean granted = false;
			if ((grantResults.length > 0)) {
				granted = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
			}
		    if(granted){
		    	takePhoto();
		    }else{
		    	// Both permissions must still allow a rationale for the short toast; if either was
		    	// permanently denied, for example camera blocked but storage not, the settings
		    	// dialog is shown.
		    	boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
		    			Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
		    					Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!showRationale) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.permission_denied_title)
                            .setMessage(getString(R.string.permission_denied_camera_storage_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes this fragment's own dialog, not the alert whose
                                    // button was pressed.
                                    if (ChoosePhotoFragment.this.dialog != null)
                                        ChoosePhotoFragment.this.dialog.dismiss();
                                }
                            }).setCancelable(false).create().show();
                } else {
                    Toast.makeText(getActivity(), R.string.permission_denied_simple_msg, Toast.LENGTH_SHORT)
                            .show();
                    if (dialog != null)
                        dialog.dismiss();
                }
		    }
		}
	}
}
