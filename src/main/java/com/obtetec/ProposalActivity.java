/*
 * Lets a logged-in user look up a proposal work item by ID, see its details and the geo points
 * already recorded for it, and upload a new photo tagged with the device's current coordinates. A
 * search runs GetProposalDetail, which fetches the detail and the work-type list, creates a geo
 * track through GetGEOWorkTrackId when none exists, and then leads to GetGeoPoints filling the
 * list of recorded points. Tapping the preview takes a camera photo that is resized and
 * Base64-encoded into base64, while a Play services LocationClient connected in onResume and
 * disconnected in onPause keeps location current. Submit is refused until the detail fetch has set
 * WorkDetailID and a track ID other than "-1" and a photo has set imagePath and base64;
 * UploadImage then sends them and reloads the points. These fields are shared activity state,
 * written by the tasks and read by the button handlers.
 */
package com.obtetec;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.obtetec.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import util.CommonUtil;
import util.NetworkUtil;
import util.PathUtils;
import util.SharedPreferenceUtil;
import util.UploadImageRunnable;
import util.UrlUtil;
import util.WebServiceUtil;

/**
 * Both LocationListener interfaces declare onLocationChanged(Location), so one method serves them;
 * in this class updates arrive through the Play services client registered in onConnected.
 */
public class ProposalActivity extends BaseActivity implements LocationListener,UploadImageRunnable.ImageUploadListener, GooglePlayServicesClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult, where a grant
     * opens the camera.
     */
    private static final int PERMISSION_REQUEST_CODE=200;

    /**
     * Request code for the fine and coarse location request made by assertLocationPermission.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 15001;
    private EditText editSearch;
    private ImageButton btnSearch;
    private LinearLayout lytContent;
    /**
     * The detail fetch in progress, kept so a new search can cancel it and only the latest lookup
     * fills the screen.
     */
    private GetProposalDetail getProposalDetailTask;
    private Button btnSubmit;
    private LinearLayout lytGeo;
    /**
     * Written on the fetch's worker thread in doInBackground and read later on the main thread in
     * parseResponse.
     */
    private boolean needsGeoTrack;
    /**
     * Language code from the detail; addSubView reads it, so parseResponse must set it before
     * adding any row.
     */
    private String workLanguage;
    /**
     * Geo track of the current work item; empty or "-1" means none exists yet. GetProposalDetail
     * and GetGEOWorkTrackId write it, and the submit button and the dropdown listener read it.
     */
    private String GEOWorkTrackID;
    private TextView txtLatitude,txtLongitude;
    private LocationManager locationManager;
    /**
     * Latest fix from onLocationChanged; null until the first update, in which case the upload
     * sends empty latitude and longitude strings.
     */
    private Location location;
    private ImageView imageView;
    /**
     * Path of the current photo. cameraIntent sets it before launching so the result handler can
     * decode the file, and submit takes the upload name's extension from it.
     */
    private String imagePath;
    /**
     * Base64 form of the resized photo that UploadImage sends; null when no photo is pending.
     */
    private String base64;
    /**
     * Root of the inflated layout, used to find the points label outside the geo point rows.
     */
    private View view;
    private String WorkDetailID;
    private String workType;
    /**
     * Dropdown rows, with the "-999" placeholder at index 0 and one row per server work type after
     * it; null until a fetch returns a non-empty list.
     */
    private ArrayList<WorkTypeVO> list;
    /**
     * Created once by initPopUp; later fetches only swap its list.
     */
    private SortingPopup categoryPopupWindow;
    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            categoryPopupWindow.hidePopup();
            txtDropdown.setText(list.get(position).getWorkTypeDesc());
            // A pick only creates a new geo track while the current track ID is still the "-1"
            // marker. Otherwise the pick is only shown.
            if(GEOWorkTrackID.equalsIgnoreCase("-1")){
                // The looked-up WorkDetailID is sent. Position 0 is the placeholder row, whose ID
                // is "-999".
                new GetGEOWorkTrackId().execute(WorkDetailID,list.get(position).getWorkTypeId());
            }
        }
    };
    /**
     * Content URI the camera app writes the full-size photo to.
     */
    private Uri imageUri;
    private TextView txtDropdown;
    /**
     * Registered in onConnected: updates every 2000 ms, accepted as often as every 16 ms, at high
     * accuracy.
     */
    public static final LocationRequest REQUEST = LocationRequest
            .create()
            // use high accuracy
            .setInterval(2000) // set the interval in
            // milliseconds
            .setFastestInterval(16) // the fastest rate
            // in milliseconds at
            // which your app can
            // handle location
            // updates
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Index into list of the row to show and to send when a track is created: 0 for the
     * placeholder, or i + 1 for server row i. For example, if workType "7" matches the third
     * server row (i = 2), this becomes 3.
     */
    private int dropDownSelectedPos;
    /**
     * Name built on submit from the work ID, track ID, a date string and the photo's extension.
     */
    private String uploadImgName;
    /**
     * Created lazily by wakeUpLocationClient, connected by requestLocation and disconnected in
     * onPause.
     */
    private LocationClient myLocationClient;

    /**
     * Sets up the screen only for a logged-in user: binds the views, asks for location permission,
     * warns when location is off, and wires the photo tap and the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout returns the inflated root, which is kept in view for later lookups.
        view = setLayout(R.layout.activity_proposal);

        // Without a login, this opens the login screen and closes this one before the rest of
        // setup.
        if(!CommonUtil.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        getSupportActionBar().setTitle(R.string.activity_proposal);
        imageView=view.findViewById(R.id.imageView);

        editSearch=view.findViewById(R.id.editText);
        btnSearch=view.findViewById(R.id.btnSearch);
        lytContent=view.findViewById(R.id.content);
        txtDropdown=view.findViewById(R.id.txtDropDown);
        txtLatitude=view.findViewById(R.id.txtLatitiude);
        txtLongitude=view.findViewById(R.id.txtLongitude);
        lytGeo=view.findViewById(R.id.lytGeoPoints);
        btnSubmit=view.findViewById(R.id.btnSubmit);

        // In debug runs the search field is prefilled with a fixed ID so a lookup can be started
        // at once.
        if(ThaneApplication.isInDebug) {
            editSearch.setText("100232");
        }

        // The grant arrives later in onRequestPermissionsResult, which starts location requests if
        // access was given.
        assertLocationPermission();
        // Shows a dialog only when both the GPS and the network providers are off.
        showSettingsAlert();
        getSupportFragmentManager().beginTransaction();


        // With camera permission the camera opens at once; otherwise the request is made and a
        // grant opens the camera from onRequestPermissionsResult.
        imageView.setOnClickListener(view -> {
            if (checkPermission()) {
                cameraIntent();
            } else {
                requestPermission();
            }
        });

        setlisteners();
    }

    /**
     * True only when the CAMERA permission is currently granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Offers camera, gallery or cancel in a dialog, matching the tapped item by its text.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Library",
                "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {

                    cameraIntent();
                } else if (items[item].equals("Choose from Library")) {

                    galleryIntent();

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates an output file through BitmapUtils, turns it into a URI the camera app can write to,
     * and records its absolute path before launching with request code 10002, so onActivityResult
     * can decode the full image from that path. Any exception is printed and no camera is opened.
     */
    private void cameraIntent() {
        try {
            BitmapUtils bitmapUtils = new BitmapUtils();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = bitmapUtils.getOutputMediaFile(this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            imageUri = bitmapUtils.getUriFromFile(this, file);
            imagePath = file.getAbsolutePath();

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, 10002);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick any image through a chooser; the result comes back with request code
     * 10001.
     */
    private void galleryIntent() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 10001);
    }

    /**
     * Acts only on RESULT_OK, so a cancelled pick or capture leaves the current preview alone. For
     * 10002 the intent data isn't read, because the camera wrote to the EXTRA_OUTPUT file whose
     * path is in imagePath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 10001) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 10002) {
                convertBitmap(imagePath);
            }
        }
    }

    /**
     * Loads the picked image from the returned URI, resolves a file path through PathUtils for the
     * upload name's extension, and scales it to 200 by 200 for both the upload and the preview. It
     * then reconnects location and shows the last fix beside the photo.
     */
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                imagePath=PathUtils.getPath(this,data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        base64 =CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(bm,200,200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(bm,200,200));
        requestLocation();
        setLatLong();
    }

    /**
     * Decodes the camera file, halves it, encodes it for upload and shows it in the preview. A file
     * that can't be decoded is ignored.
     */
    private void convertBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) return;
        // Integer halving: a 4000x3000 photo becomes 2000x1500 before encoding.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
        base64 =CommonUtil.convertImageToBase64(resized);
        imageView.setImageBitmap(resized);
        // Refreshes location so the coordinates shown, and later uploaded, match the time of the
        // photo.
        requestLocation();
        setLatLong();
    }

    /**
     * Takes the thumbnail bitmap from the "data" extra, writes it as JPEG at quality 90 to
     * external storage under a millisecond timestamp name, and uses a 200 by 200 copy for the
     * upload and the preview.
     */
    private void onCaptureImageResult(Intent data) {

        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        imagePath=destination.getAbsolutePath();
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        base64 =CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(thumbnail,200,200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(thumbnail,200,200));
        requestLocation();
        setLatLong();
    }

    /**
     * Wires the search and submit buttons; both validate input and connectivity before starting a
     * background task.
     */
    private void setlisteners(){
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(editSearch.getText().toString().trim())){
                    editSearch.setError(getString(R.string.error_field_required));
                    editSearch.requestFocus();
                    return;
                }
                if (!NetworkUtil.isOnline(ProposalActivity.this)) {
                    showMessage(R.string.err_internet);
                    return;
                }
                // cancel(true) asks the old task to stop so its result can't overwrite the new
                // lookup.
                if(getProposalDetailTask!=null){
                    getProposalDetailTask.cancel(true);
                    getProposalDetailTask=null;
                }
                getProposalDetailTask=new GetProposalDetail();
                // Arguments are, in order, the work ID, the stored userId and the stored authId,
                // matching params[0..2] in doInBackground.
                getProposalDetailTask.execute(editSearch.getText().toString(),
                        CommonUtil.getPreferenceValue("userId"),
                        CommonUtil.getPreferenceValue("authId"));
            }
        });

        // Checks run in order: work ID, photo, network, then the IDs from the server. The first
        // failure shows its message and stops.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(TextUtils.isEmpty(editSearch.getText().toString().trim())){
                    editSearch.setError(getString(R.string.error_field_required));
                    editSearch.requestFocus();
                    return;
                }
                // An image is required. clearAllViews resets imagePath and base64 after each fetch
                // and each successful upload; only a photo sets base64.
                if(TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(base64)){
                    showMessage(getString(R.string.err_choose_image));
                    return;
                }

                if (!NetworkUtil.isOnline(ProposalActivity.this)) {
                    showMessage(getString(R.string.err_internet));
                    return;
                }

                // Both IDs come from the detail fetch; the track ID may also come from
                // InsertGEOTrackProposal. "-1" means no track exists yet.
                if(TextUtils.isEmpty(WorkDetailID) || TextUtils.isEmpty(GEOWorkTrackID) || GEOWorkTrackID.equalsIgnoreCase("-1")){
                    showMessage(R.string.err_something);
                    return;
                }
                // The extension is the text after the last dot of the last path segment, e.g.
                // ".../IMG_12.jpg" gives "jpg". A name without a dot gives the whole name.
                String[] arr = imagePath.split("/");
                if(arr==null || arr.length==0){
                    showMessage(R.string.err_something);
                    return;
                }

                String[] split = arr[arr.length - 1].split("\\.");
                if(split==null || split.length==0){
                    showMessage(R.string.err_something);
                    return;
                }

                // Example: WorkDetailID "100232", track "55" and a date string d give
                // "100232_55_d.jpg".
                uploadImgName=WorkDetailID+"_"+GEOWorkTrackID+"_"+CommonUtil.getImageNameDate(new Date())+"."+split[split.length-1];

                // The task copies all values now, so later changes to the activity's fields don't
                // alter this upload.
                new UploadImage(WorkDetailID,GEOWorkTrackID,uploadImgName,base64,location==null ? "" : location.getLatitude()+"",
                        location==null ? "" : location.getLongitude()+"").execute();
            }
        });
    }

    /**
     * Also stores the LocationManager in its field. A provider check that throws counts as
     * disabled, and the dialog appears only when neither provider is on; Settings opens the system
     * location screen.
     */
    public void showSettingsAlert() {

        boolean gpsEnabled=false;
        boolean networkEnabled=false;
         locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        if(!gpsEnabled && !networkEnabled)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS is settings");
            builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * A null fix is ignored, so the last good fix and its labels stay in place.
     */
    @Override
    public void onLocationChanged(Location location) {

        if(location!=null){
            this.location=location;
            setLatLong();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Coordinates are shown only once a fix exists and the photo area is visible, which happens
     * after a successful detail fetch.
     */
    private void setLatLong(){
        if(location!=null && imageView.getVisibility()==View.VISIBLE) {
            txtLatitude.setText("Latitude-" + location.getLatitude());
            txtLongitude.setText("Longitude-" + location.getLongitude());
        }
    }

    /**
     * Paired with onPause: the client is reconnected on every return to the screen, so updates
     * only run while it is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestLocation();
    }

    /**
     * Creates the client once, with this activity receiving both the connection and the failure
     * callbacks.
     */
    private void wakeUpLocationClient() {
        if (myLocationClient == null) {
            myLocationClient = new LocationClient(getApplicationContext(),
                    this, this);
        }
    }

    /**
     * Connects only with fine-location permission; without it the LocationManager reference is
     * dropped and no updates start. It runs from onResume, after each photo and after a location
     * grant.
     */
    private void requestLocation() {
        if (checkLocationPermission(this)) {
            wakeUpLocationClient();
            myLocationClient.connect();
        } else {
            locationManager = null;
        }
    }
    /**
     * Disconnecting stops the updates registered in onConnected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myLocationClient != null) {
            myLocationClient.disconnect();
        }
    }

    /**
     * Checks fine location only; a coarse-only grant returns false.
     */
    protected boolean checkLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests fine and
     * coarse location, first showing a rationale dialog when the system suggests one, and returns
     * false even if the user then grants it.
     */
    private boolean assertLocationPermission() {
        boolean isGranted = false;
        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(
                                R.string.cityguide_location_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        ProposalActivity.this,
                                                        new String[]{
                                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                                        REQUEST_LOCATION_PERMISSION);
                                    }
                                }).setCancelable(false).create().show();
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION_PERMISSION);
            }
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Handles both request codes. For location a grant starts updates, and a permanent denial
     * explains how to grant it. For the camera a grant opens the camera, and on Android M and
     * later a denial offers the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_LOCATION_PERMISSION:
                // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first permission requested.
                // An empty array from an interrupted request counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(
                                    getString(R.string.cityguide_location_permission_denied_message)
                                            + getString(
                                            R.string.permission_grant_howto_hint,
                                            getString(R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).setCancelable(false).create().show();
                }
                break;
            case PERMISSION_REQUEST_CODE:
                // Only one permission was requested here, so grantResults[0] is the camera result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    cameraIntent();
                } else {

                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(
                                            getString(R.string.camera_permission_denied_message)
                                                    + getString(
                                                    R.string.permission_grant_howto_hint,
                                                    getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok,
                                            (dialog, which) -> {
                                                Intent intent = new  Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package",getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                            }).setCancelable(false).create().show();
                        }
                    }
                }
                break;
        }
    }
    /**
     * Returns the photo area to its empty state; clearing imagePath and base64 makes submit ask
     * for a new photo.
     */
    private void clearAllViews() {

        imageView.setImageResource(R.drawable.shape_solid_gray);
        imagePath=null;
        base64=null;
        txtLatitude.setText("");
        txtLongitude.setText("");
    }
    /**
     * Background lookup of one work item. Its worker thread fetches the detail and the work types
     * and may start track creation, and its result drives parseResponse and the geo point fetch.
     */
    private class GetProposalDetail extends AsyncTask<String,Void,String> {

        private String proposalResponse;
        private String workTypeDropdownRes;

        /**
         * Clears the previous item's rows, photo and points and hides the photo area until
         * success. It also sets list to null and passes it to the popup, whose click handler does
         * nothing until a new list arrives.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clearAllViews();
            lytContent.removeAllViews();
            lytGeo.removeAllViews();
            imageView.setVisibility(View.GONE);
            hideKeyBoard(editSearch.getWindowToken());
            list=null;
            initPopUp();
            showProgressDialog(getString(R.string.dialog_please_wait));
        }

        /**
         * Returns the raw detail JSON on success. When a step throws, it returns the raw response
         * if one was received, otherwise the error string, which onPostExecute then fails to parse
         * and shows as a message.
         */
        @Override
        protected String doInBackground(String... params)
        {
            try{
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE,"GetProposalWorkDetailByID");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", params[1]));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", params[2]));
                proposalResponse =WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+ "GetProposalWorkDetailByID", request);

                // Only the first object is used. An empty array "[]" makes optJSONObject(0) null,
                // and the resulting exception returns "[]", which parseResponse then rejects with
                // the generic error.
                JSONArray array = new JSONArray(proposalResponse);
                WorkDetailID=array.optJSONObject(0).optString("WorkDetailID");
                GEOWorkTrackID=array.optJSONObject(0).optString("GEOWorkTrackID");
                workType=array.optJSONObject(0).optString("WorkType");

                // needsGeoTrack records whether a track had to be created. parseResponse reads it
                // to decide whether to fetch geo points itself, or leave that to GetGEOWorkTrackId
                // once the new ID arrives.
                if(TextUtils.isEmpty(GEOWorkTrackID) || GEOWorkTrackID.equalsIgnoreCase("-1")) {

                    needsGeoTrack=true;

                }else{
                    needsGeoTrack=false;
                }

                // The work-type list is filtered by the department and budget type of the fetched
                // work item.
                SoapObject dropdownRequest = new SoapObject(UrlUtil.BASE_NAMESPACE,"GetWorkTypeForDropdown");
                dropdownRequest.addProperty(WebServiceUtil.getProperty("DepartmentID", array.optJSONObject(0).optString("DepartmentID")));
                dropdownRequest.addProperty(WebServiceUtil.getProperty("BudgetTypeID",array.optJSONObject(0).optString("BudgetTypeID")));
                dropdownRequest.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                dropdownRequest.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                workTypeDropdownRes =WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+ "GetWorkTypeForDropdown", dropdownRequest);
                // Runs here on the worker thread so list and dropDownSelectedPos are filled before
                // getGeoWorkTrackId reads them.
                parseWorkTypeResponse(workTypeDropdownRes);

                // An empty ID or "-1" means no geo track exists for this work yet. The insert uses
                // the work type matched at dropDownSelectedPos, or 0 (the "-999" placeholder row)
                // when none matched.
                if(needsGeoTrack){

                    getGeoWorkTrackId();
                }

                return proposalResponse;

            }catch (Exception e){
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(proposalResponse)){
                return proposalResponse;
            }
            return getString(R.string.err_something);
        }

        /**
         * An empty result shows the generic error. A non-JSON result, such as the error string, is
         * shown as the message itself. Otherwise the detail is shown, the popup gets the new list
         * and the photo area appears.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if(TextUtils.isEmpty(result)){
                showMessage(R.string.err_something);
                return;
            }
            try {
                JSONArray array=new JSONArray(result);
                parseResponse(array.optJSONObject(0));
                initPopUp();
                imageView.setVisibility(View.VISIBLE);
                setLatLong();
            } catch (JSONException e) {
                e.printStackTrace();
                showMessage(result);
            }
        }
    }

    /**
     * A null detail shows the generic error. workLanguage is set before the rows because
     * addSubView reads it, the track ID is read again from the same object, and only the work name
     * row may use the custom font.
     */
    private void parseResponse(JSONObject detail) {
        if(detail==null) {

            showMessage(R.string.err_something);
            return;
        }

        workLanguage=detail.optString("WorkLanguage");
        GEOWorkTrackID=detail.optString("GEOWorkTrackID");
        addSubView("NameofWork",detail.optString("NameofWork"),true);
        addSubView("Department",detail.optString("Department"),false);
        addSubView("PrabhagSamitteeName", detail.optString("PrabhagSamitteeName"),false);
        addSubView("BudgetType",detail.optString("BudgetType"),false);
        addSubView("TendorCost",detail.optString("TendorCost"),false);

        if(!needsGeoTrack) {
            new GetGeoPoints().execute(GEOWorkTrackID);
        }
    }

    /**
     * An empty response or empty array leaves list null. Otherwise it builds the placeholder plus
     * one row per entry. A row whose biWorkTypeID equals workType, ignoring case, becomes the
     * selection, and a later match wins. An empty or "-1" workType keeps the placeholder.
     */
    private void parseWorkTypeResponse(String workTypeDropdownRes) {
        if(TextUtils.isEmpty(workTypeDropdownRes)){
            return;
        }
        try {
            JSONArray array=new JSONArray(workTypeDropdownRes);

            if(array.length()==0){
                return;
            }
            list=new ArrayList<>();
            WorkTypeVO vo=new WorkTypeVO();
            vo.setWorkTypeId("-999");
            vo.setWorkTypeDesc(getString(R.string.lbl_select_work_type));
            dropDownSelectedPos=0;
            list.add(vo);

            for (int i = 0; i < array.length(); i++) {
                WorkTypeVO vo1=new WorkTypeVO();
                vo1.setWorkTypeId(array.optJSONObject(i).optString("biWorkTypeID"));
                vo1.setWorkTypeDesc(array.optJSONObject(i).optString("vcWorkTypeDesc"));
                list.add(vo1);

                if( !TextUtils.isEmpty(workType) &&
                        !workType.equalsIgnoreCase("-1") &&
                        workType.equalsIgnoreCase(array.optJSONObject(i).optString("biWorkTypeID"))) {

                    dropDownSelectedPos=i+1;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates for REQUEST are delivered to onLocationChanged, since this activity is the listener.
     */
    @Override
    public void onConnected(Bundle bundle) {
        myLocationClient.requestLocationUpdates(REQUEST, this);

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onImageUpload(int result, String msg) {

    }

    //proposal details part
    private void addSubView(String title, String value, boolean enableFont) {
        View view = View.inflate(this, R.layout.item_proposal, null);
        TextView txtTitle=view.findViewById(R.id.title);
        TextView txtValue=view.findViewById(R.id.value);
        txtTitle.setVisibility(View.GONE);
        if(workLanguage.equalsIgnoreCase("M") && enableFont){
            txtValue.setTypeface(font);
        }
        if(!TextUtils.isEmpty(title)){
            txtTitle.setText(title);
        }
        if(!TextUtils.isEmpty(value)){
            txtValue.setText(value);
        }
        lytContent.addView(view);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_proposal, menu);
        return true;
    }

    /**
     * Only the logout item is handled here; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_logout:
                showLogoutAlert();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On yes, a LogoutRunnable is started on its own thread, the stored preferences are cleared,
     * saved and reinitialised, and the login screen replaces this one. On no, nothing happens.
     */
    private void showLogoutAlert() {
        android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new Thread(new LogoutRunnable()).start();
                        SharedPreferenceUtil.clear();
                        SharedPreferenceUtil.save();
                        SharedPreferenceUtil.init(getApplication());
                        startActivity(new Intent(ProposalActivity.this, LoginActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
    /**
     * The popup and its listeners are made once; later calls only replace its list. The dropdown
     * text shows the selected row only when a list exists.
     */
    private void initPopUp() {
        if(categoryPopupWindow==null)
        {
            categoryPopupWindow=new SortingPopup(this,list);
            categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
            txtDropdown.setOnClickListener(v -> { if (list != null) categoryPopupWindow.showPopup(v); });
        }else{
            categoryPopupWindow.setList(list);
        }
        if(list!=null)
            txtDropdown.setText(list.get(dropDownSelectedPos).getWorkTypeDesc());
    }
    private void getGeoWorkTrackId() {
    // Called from the fetch's worker thread: the task is started on the main thread.
    String[] params = {WorkDetailID, list.get(dropDownSelectedPos).getWorkTypeId()};
    runOnUiThread(() -> new GetGEOWorkTrackId().execute(params));

}

    /**
     * Creates a geo track on the server for a work item and work type, given as params[0] and
     * params[1]; it returns the raw response, or null when the call throws.
     */
    private class GetGEOWorkTrackId extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected String doInBackground(String... params)
        {
            try{
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE,"InsertGEOTrackProposal");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("WorkType", params[1]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                return  WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+ "InsertGEOTrackProposal", request);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The new track ID is read from "Column1" of the first object and its points are fetched
         * at once. An empty or unparsable response leaves the track ID as it was, so submit still
         * refuses while it is "-1".
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if(TextUtils.isEmpty(result)){
                return;
            }
            try {
                JSONArray array=new JSONArray(result);
                GEOWorkTrackID=array.optJSONObject(0).optString("Column1");
                new GetGeoPoints().execute(GEOWorkTrackID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the recorded points for one track ID without a progress dialog. The response is
     * returned only when it parses as a JSON array; otherwise null is returned and nothing is
     * drawn.
     */
    private class GetGeoPoints extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SoapObject request=new SoapObject(UrlUtil.BASE_NAMESPACE, "GetGeoTrackingBillReportByID");
                request.addProperty(WebServiceUtil.getProperty("GEOWorkTrackID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                String result= WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+ "GetGeoTrackingBillReportByID",request);
                Log.d("doInBackground: "," "+result);
                // parse only to make sure the response is a JSON array
                new JSONArray(result);
                return  result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parseGeoPointResponse(result);
        }
    }

    /**
     * Builds one geo_point_item per object and loads its image with Glide from BASE_NAMESPACE plus
     * ImageName, showing a placeholder until it arrives. A row is added only when both latitude
     * and longitude are present, and an exception in one row skips only that row.
     */
    private void parseGeoPointResponse(String geoResponse) {
        if(TextUtils.isEmpty(geoResponse)){
            return;
        }
        try {
            JSONArray array=new JSONArray(geoResponse);

            if(array.length()==0){
                return;
            }

            for (int i = 0, count= array.length(); i < count; i++) {

                try {
                    JSONObject object=array.optJSONObject(i);
                    if(object==null) {
                        continue;
                    }
                    View view=getLayoutInflater().inflate(R.layout.geo_point_item,null);
                    TextView txtLatitiude=view.findViewById(R.id.txtLatitiude);
                    TextView txtLongitude=view.findViewById(R.id.txtLongitude);
                    ImageView imageView=view.findViewById(R.id.imageView);

                    boolean hasLatitude=false;
                    boolean hasLongitude=false;

                    if(!TextUtils.isEmpty(object.optString("LatValue"))) {
                        txtLatitiude.setText(object.optString("LatValue"));
                        hasLatitude=true;
                    }
                    if(!TextUtils.isEmpty(object.optString("LongValue"))) {
                        txtLongitude.setText(object.optString("LongValue"));
                        hasLongitude=true;
                    }
                    if(!TextUtils.isEmpty(object.optString("ImageName"))) {
                        Glide.with(this)
                                .load(UrlUtil.BASE_NAMESPACE + object.optString("ImageName"))
                                .placeholder(R.drawable.speakerstandard)
                                .into(imageView);
                    }
                    if(hasLatitude && hasLongitude) {

                        // this.view is the activity's root layout, not the row just inflated; the
                        // points label is shown once any row qualifies.
                        this.view.findViewById(R.id.label).setVisibility(View.VISIBLE);
                        lytGeo.addView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //upload image part
    private class UploadImage extends AsyncTask<Void,Void,String> {

        private String WorkDetailID;
        private String GEOWorkTrackID;
        private String FileName;
        private String base64;
        private String lat;
        private String lng;

        public UploadImage(String WorkDetailID,
                           String GEOWorkTrackID,
                           String FileName,
                           String base64,
                           String lat,
                           String lng){

            this.WorkDetailID=WorkDetailID;
            this.GEOWorkTrackID=GEOWorkTrackID;
            this.FileName=FileName;
            this.base64=base64;
            this.lng=lng;
            this.lat=lat;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.dialog_please_wait);
        }

        /**
         * Sends the photo and coordinates to InsertLatLong, with the stored userId as both
         * CreatedBy and EmpID; it returns the raw response, or null when the call throws.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE,"InsertLatLong");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID",WorkDetailID));
                request.addProperty(WebServiceUtil.getProperty("GEOWorkTrackID",GEOWorkTrackID));
                request.addProperty(WebServiceUtil.getProperty("LatValue",lat));
                request.addProperty(WebServiceUtil.getProperty("LongValue",lng));
                request.addProperty(WebServiceUtil.getProperty("ImageName",FileName));
                request.addProperty(WebServiceUtil.getProperty("CreatedBy",CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey",CommonUtil.getPreferenceValue("authId")));
                request.addProperty(WebServiceUtil.getProperty("EmpID",CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("base64",base64));
                return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+ "InsertLatLong", request);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * An empty result shows the generic error, and an empty array or a non-object first
         * element shows the save error. Otherwise the server's MSG is shown, or the raw JSON when
         * there is no MSG, and the screen is reset to take another photo. A non-JSON result is
         * only printed.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();

            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray array=new JSONArray(result);
                    if(array.length()==0){
                        Toast.makeText(ProposalActivity.this,R.string.err_save_data,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject object=array.optJSONObject(0);
                    if(object==null) {
                        Toast.makeText(ProposalActivity.this,R.string.err_save_data,Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(object.has("MSG")){
                        Toast.makeText(ProposalActivity.this,object.optString("MSG"),Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(ProposalActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                     clearAllViews();
                    view.findViewById(R.id.label).setVisibility(View.GONE);
                    lytGeo.removeAllViews();
                    // Reloads the points for this task's track so the new upload appears in the
                    // list.
                    new GetGeoPoints().execute(GEOWorkTrackID);
                }else {
                    Toast.makeText(ProposalActivity.this, R.string.err_something, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
