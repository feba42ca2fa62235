/*
 * Lets a logged-in user look up a work by its detail id, see its details and its earlier
 * geo-tagged photos, and submit a new photo with the device location against that work's
 * geo-tracking record. A search click starts GetProposalDetail, which on a worker thread calls
 * four SOAP services in turn (work detail, work types, payment types, payment stage). It fills the
 * shared fields WorkDetailID, GEOWorkTrackID, list, paymentList and paymentCount, and starts
 * GetGEOWorkTrackId to create a track when the work has none. Its onPostExecute then builds the
 * detail rows, refreshes both popups, shows the image view and, for an existing track, runs
 * GetGeoPoints to list the stored points. Tapping the image takes a camera photo, which is halved
 * in size, Base64-encoded and shown while the location client keeps location updated. Submit names
 * the file from the two ids and runs UploadImage, whose reply clears the photo and reloads the
 * points.
 */
package com.obtetec;

import android.Manifest;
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
 * The single onLocationChanged(Location) method serves both the platform and the Play services
 * listener interfaces, since they declare the same signature; updates are registered only through
 * the Play services client in onConnected.
 */
public class ProposalActivity_2 extends BaseActivity implements LocationListener,
        UploadImageRunnable.ImageUploadListener ,
        GooglePlayServicesClient.ConnectionCallbacks,
        com.google.android.gms.location.LocationListener,
        GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Request code for the camera permission; onRequestPermissionsResult matches it to open the
     * camera once the permission is granted.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Request code for the coarse and fine location permissions asked together in
     * assertLocationPermission.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 15001;
    /**
     * Index into paymentList taken from the payment-stage reply; it stays 0 until a reply sets it.
     */
    private int paymentCount;
    /**
     * Positions in list and paymentList that getGeoWorkTrackId reads; paymentDropdownPos starts at
     * paymentCount and workTypeDropdownPos at the preselected work type, and each is replaced by a
     * popup pick.
     */
    private int workTypeDropdownPos, paymentDropdownPos;
    private ImageView imageView;
    private EditText editSearch;
    private ImageButton btnSearch;
    private LinearLayout lytContent,lytGeo;
    private SortingPopup categoryPopupWindow,paymentPopUp;
    /**
     * list starts with a placeholder entry at index 0, while paymentList holds only server rows;
     * both are set to null when a lookup starts and stay null if their reply is empty or not JSON.
     */
    private ArrayList<WorkTypeVO> list,paymentList;
    private TextView txtDropdown,txtPaymentDropDown;
    private TextView txtLatitude, txtLongitude;
    /**
     * Latest fix from onLocationChanged; while it is null, submit sends empty latitude and
     * longitude strings.
     */
    private Location location;
    private LocationManager locationManager;
    private View view;
    /**
     * Uri the camera writes the full photo to, made from the file created in cameraIntent.
     */
    private Uri imageUri;
    private LocationClient myLocationClient;
    /**
     * imagePath is the photo's file path, and submit takes the uploaded file's extension from it;
     * workType is the work type id from the detail reply, used to preselect the dropdown.
     */
    private String imagePath, workType;
    private Button btnSubmit;
    /**
     * Index in list of the entry whose id equals workType; 0, the placeholder, when nothing
     * matches.
     */
    private int dropDownSelectedPos;
    private String uploadImgName;
    /**
     * Base64 text of the scaled photo, sent as the image body on submit.
     */
    private String base64;
    /**
     * The searched id as typed, set once the detail reply parses as a JSON array.
     */
    private String WorkDetailID;
    /**
     * Track id from the detail reply or from InsertGEOTrackBill; submit is refused while it is
     * empty or "-1".
     */
    private String GEOWorkTrackID;
    /**
     * Set on the worker thread from the detail reply and read by parseResponse on the main thread.
     */
    private boolean needsGeoTrack;
    /**
     * The running lookup, kept so a new search can cancel it before starting another.
     */
    private GetProposalDetail getProposalDetailTask;
    /**
     * Language code of the work; "M" switches the work name row to BaseActivity.font.
     */
    private String workLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setLayout, so no view lookups or listeners run for a user who is not
        // logged in.
        if (!CommonUtil.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // setLayout returns the inflated content root; every later findViewById goes through view.
        view = setLayout(R.layout.activity_proposal_2);
        getSupportActionBar().setTitle(R.string.actiity_sanctioned);

        imageView = view.findViewById(R.id.imageView);
        editSearch = view.findViewById(R.id.editText);
        btnSearch = view.findViewById(R.id.btnSearch);
        lytContent = view.findViewById(R.id.content);
        txtDropdown = view.findViewById(R.id.txtDropDown);
        txtLatitude = view.findViewById(R.id.txtLatitiude);
        txtLongitude = view.findViewById(R.id.txtLongitude);
        txtPaymentDropDown = view.findViewById(R.id.txtPaymentDropDownView);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        lytGeo = view.findViewById(R.id.lytGeoPoints);

        // Debug builds start with a fixed id in the search field.
        if (ThaneApplication.isInDebug) {
            editSearch.setText("65258");
        }

        // Asks for location permission at once and ignores the returned state; showSettingsAlert
        // then prompts only when both the GPS and network providers are off.
        assertLocationPermission();
        showSettingsAlert();
        getSupportFragmentManager().beginTransaction();
        // On API 33 and later the camera grant is queued for revocation when the process ends, so
        // the next run asks for it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            revokeSelfPermissionOnKill(Manifest.permission.CAMERA);
        }
        // With the grant missing, the request is sent and the camera is opened later from
        // onRequestPermissionsResult once the user allows it.
        imageView.setOnClickListener(view -> {
            if (checkPermission()) {
                cameraIntent();
            } else {
                requestPermission();
            }
        });
        setlisteners();

    }

    private boolean checkPermission() {

        // Only the camera permission is checked; no storage permission is requested before the
        // camera writes its file.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    private void selectImage() {
        // Choices are matched by their label text, so these labels and the strings compared below
        // must stay equal.
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Take Photo")) {
                cameraIntent();

            } else if (items[item].equals("Choose from Library")) {
                galleryIntent();
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void cameraIntent() {

        // The output file is created before the camera starts and its path kept in imagePath,
        // because with EXTRA_OUTPUT the result intent carries no image and onActivityResult has to
        // read the file back. Any failure here is printed and no camera opens.
        try {
            BitmapUtils bitmapUtils = new BitmapUtils();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaFile = bitmapUtils.getOutputMediaFile(this , MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            imageUri = bitmapUtils.getUriFromFile(this , mediaFile);
            imagePath = mediaFile.getAbsolutePath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // 10002 is matched in onActivityResult to read back the camera file.
            startActivityForResult(cameraIntent, 10002);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // 10001 is matched in onActivityResult to read the picked image.
        startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                10001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers leave the current photo, base64 and imagePath as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10001) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 10002) {
                // Reads the file whose path cameraIntent stored before launching the camera.
                convertBitmap(imagePath);
            }
        }
    }

    private void convertBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // A file that can't be decoded is ignored.
        if (bitmap == null) return;
        // Both sides are halved with integer division: a 4000 x 3000 photo becomes 2000 x 1500,
        // and a 4001-pixel side becomes 2000.
        int width = bitmap.getWidth() / 2;
        int height = bitmap.getHeight() / 2;
        Log.d("convertBitmap: ", "width" + " " + width + "  " + "Height" + " " + height);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        base64 = CommonUtil.convertImageToBase64(bitmap);
        imageView.setImageBitmap(bitmap);
        // requestLocation reconnects the client for fresh updates, and setLatLong shows the last
        // known fix right away if the image view is visible.
        requestLocation();
        setLatLong();
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm = null;
        if (data != null) {
            try {
                // The picked bitmap is shown and encoded at 200 x 200; imagePath comes from
                // PathUtils and only feeds the submit check and the upload file's extension.
                bm =  MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),data.getData());
                imagePath = PathUtils.getPath(this , data.getData());

            }catch (IOException e){
                e.printStackTrace();
            }
        }

        base64 = CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(bm,200,200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(bm,200,200));
        requestLocation();
        setLatLong();
    }

    @SuppressWarnings("deprecation")
    private void onCaptureImageResult(Intent data) {
        // Reads the small thumbnail that the camera puts in the "data" extra when no EXTRA_OUTPUT
        // is given, then writes it as a quality-90 JPEG named by the current milliseconds to the
        // root of external storage.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        imagePath = destination.getAbsolutePath();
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

        // The 200 x 200 copy is what gets encoded and shown, not the stored JPEG.
        base64 =  CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(thumbnail,200,200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(thumbnail,200,200));
        requestLocation();
        setLatLong();
    }

    private void setlisteners(){
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(editSearch.getText().toString().trim())) {
                    editSearch.setError(getString(R.string.error_field_required));
                    editSearch.requestFocus();
                    return;
                }
                if (!NetworkUtil.isOnline(ProposalActivity_2.this)) {
                    showMessage(R.string.err_internet);
                    return;
                }
                // cancel(true) on an AsyncTask means its onPostExecute will not run, so an older
                // lookup cannot overwrite the views filled by the new one.
                if (getProposalDetailTask != null) {
                    getProposalDetailTask.cancel(true);
                    getProposalDetailTask = null;
                }

                getProposalDetailTask = new GetProposalDetail();
                // Parameter order is work id, user id, auth id, matching params[0] to params[2] in
                // doInBackground; the id is sent untrimmed, unlike the emptiness check above.
                getProposalDetailTask.execute(editSearch.getText().toString(),CommonUtil.getPreferenceValue("userId"),CommonUtil.getPreferenceValue("authId"));
            }
        });

        txtPaymentDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // paymentPopUp is built by initPaymentPopUp, which runs whenever a lookup starts.
                paymentPopUp.showPopup(view);
            }
        });

        btnSubmit.setOnClickListener(view -> {
            if (TextUtils.isEmpty(editSearch.getText().toString().trim())) {
                editSearch.setError(getString(R.string.error_field_required));
                editSearch.requestFocus();
                return;
            }

            // Only a photo sets base64; clearAllViews clears both.
            if(TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(base64)){
                showMessage(getString(R.string.err_choose_image));
                return;
            }

            if (!NetworkUtil.isOnline(ProposalActivity_2.this)) {
                showMessage(getString(R.string.err_internet));
                return;
            }

            // Both ids are only known after a successful lookup, or after a track has been created
            // for a new work ("-1" means none has been yet).
            if (TextUtils.isEmpty(WorkDetailID) || TextUtils.isEmpty(GEOWorkTrackID) || GEOWorkTrackID.equalsIgnoreCase("-1")) {
                showMessage(R.string.err_something);
                return;
            }

            // The extension comes from the last dot-separated part of the file name:
            // "/x/IMG_1.jpg" gives "jpg", and a name with no dot gives the whole name.
            String[] imgSplit = imagePath.split("/");
            if(imgSplit == null || imgSplit.length == 0){
                showMessage(R.string.err_something);
                return;
            }
            String[] fileSplit = imgSplit[imgSplit.length -1].split("\\.");

            if(fileSplit == null || fileSplit.length == 0){
                showMessage(R.string.err_something);
                return;
            }
            // With WorkDetailID "120" and GEOWorkTrackID "45" the name is "120_45_" + the date
            // text from CommonUtil.getImageNameDate + ".jpg".
            uploadImgName = WorkDetailID + "_" + GEOWorkTrackID + "_" + CommonUtil.getImageNameDate(new Date()) + "." + fileSplit[fileSplit.length - 1];


            // The task takes its own copies of the values at click time, so a later lookup
            // changing the activity's fields does not alter an upload already running.
            new UploadImage(WorkDetailID,GEOWorkTrackID,uploadImgName,base64,location == null ?"": location.getLatitude() + "", location == null ?"":location.getLongitude() + "").execute();

        });
    }

    public void showSettingsAlert() {
        // An exception from isProviderEnabled counts as that provider being off; the dialog
        // appears only when both providers are off.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false, networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (gpsEnabled || networkEnabled) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS is settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        // Opens the system location settings; the activity is not told the result, and onResume
        // simply reconnects the location client.
        builder.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Debug", "Location Get " + location.getLatitude() + "-" + location.getLongitude());

        if (location != null) {
            this.location = location;
            setLatLong();
        }

    }


    /**
     * Required by the platform LocationListener interface; provider changes are not acted on.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The image view is visible only after a successful lookup, so coordinates appear only once a
     * work is loaded.
     */
    private void setLatLong(){
        if(location == null || imageView.getVisibility() != View.VISIBLE){
            return;
        }
        txtLatitude.setText("Latitude" + "-" + location.getLatitude() + "");
        txtLongitude.setText("Longitude" + "-" + location.getLongitude() + "");
    }

    @Override
    protected void onResume() {
        // Paired with the disconnect in onPause: updates are requested on every resume and stopped
        // on every pause.
        super.onResume();
        requestLocation();
    }

    /**
     * Created once, on the application context, with this activity as both the connection and the
     * failure callback.
     */
    private void wakeUpLocationClient() {
        if (myLocationClient == null) {
            myLocationClient = new LocationClient(getApplicationContext(), this, this);
        }
    }

    /**
     * Connecting only starts the client; updates are registered in onConnected. Without the coarse
     * permission nothing connects.
     */
    private void requestLocation() {
        if (checkLocationPermission(this)) {
            wakeUpLocationClient();
            myLocationClient.connect();
        } else {
            locationManager = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting also ends the update requests made in onConnected.
        if (myLocationClient != null) {
            myLocationClient.disconnect();// Disconnect the LocationClient.
        }
    }

    /**
     * Only the coarse permission is checked, so a coarse-only grant still counts as granted.
     */
    protected boolean checkLocationPermission(Context appContext) {
        int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns true only if coarse location is already granted; otherwise it shows a
     * non-cancellable rationale dialog or asks directly, returns false, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private boolean assertLocationPermission() {
        int permissionState = ContextCompat.checkSelfPermission(ProposalActivity_2.this,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.cityguide_location_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok,
                                (dialog, id) ->
                                        ActivityCompat.requestPermissions(ProposalActivity_2.this,
                                                new String[]{
                                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.ACCESS_FINE_LOCATION
                                                },
                                                REQUEST_LOCATION_PERMISSION))
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    cameraIntent();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    // Below API 23 permissions are granted at install, so the dialog pointing to
                    // the app's settings page is shown only on runtime-permission devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(getString(R.string.camera_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok,
                                            (dialog, id) -> {
                                                Intent intent = new Intent();
                                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                            }
                                    ).setCancelable(false)
                                    .create()
                                    .show();
                        }
                    }

                }
                break;
            }

            case REQUEST_LOCATION_PERMISSION: {
                // On a grant, location starts at once; the early return skips the denial dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestLocation();

                    return;
                }
                // When no rationale should be shown after a denial, the system will not ask again,
                // so the dialog only tells the user to enable the permission themselves; its
                // button does nothing else.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(getString(R.string.cityguide_location_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok,
                                    (dialog, id) -> {
                                    }
                            ).setCancelable(false)
                            .create()
                            .show();
                }
                break;
            }
        }
    }


    /**
     * Resetting imagePath and base64 makes the submit check demand a new image.
     */
    private void clearAllViews() {
        imagePath = null;
        base64 = null;
        // Puts back the gray placeholder, and the coordinate labels are emptied until the next
        // photo.
        imageView.setImageResource(R.drawable.shape_solid_gray);
        txtLatitude.setText("");
        txtLongitude.setText("");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates use the request settings held in ProposalActivity.REQUEST and are delivered to
        // onLocationChanged.
        myLocationClient.requestLocationUpdates(ProposalActivity.REQUEST, this);
    }

    /**
     * A disconnect or failed connection is not handled; location keeps its last fix.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Returns the raw detail reply, or an error string when the first call fails; onPostExecute
     * tells them apart by trying to parse a JSON array and shows the text itself when that fails.
     */
    private class GetProposalDetail extends AsyncTask<String, Void, String> {

        /**
         * Raw replies of the SOAP calls, kept on the task so the catch block can still return the
         * detail reply after a later call fails.
         */
        private String proposalResponse, workTypeDropdownRes, paymentTypeDropdownRes, InsertGEOTrackProposalRes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clearAllViews();
            lytContent.removeAllViews();
            lytGeo.removeAllViews();
            imageView.setVisibility(View.GONE);
            hideKeyBoard(editSearch.getWindowToken());
            list = null;
            paymentList = null;
            // With list and paymentList null, initPopUp leaves the work-type text as it was and
            // initPaymentPopUp hides the payment dropdown.
            initPopUp();
            initPaymentPopUp();
            showProgressDialog(getString(R.string.dialog_please_wait));
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetBillWorkDetailByID");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", params[1]));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", params[2]));
                proposalResponse = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetBillWorkDetailByID", request);
                // A reply that is not a JSON array throws here, before any shared field is set;
                // the catch then returns that text and onPostExecute shows it as the message.
                JSONArray array = new JSONArray(proposalResponse);
                WorkDetailID = params[0];
                // An empty GEOWorkTrackID or "-1" means no track exists yet for this work.
                // needsGeoTrack records that so parseResponse skips loading geo points, which need
                // a real track id.
                GEOWorkTrackID = array.optJSONObject(0).optString("GEOWorkTrackID");
                // workType must be set before parseWorkTypeResponse runs, which uses it to pick
                // the preselected entry.
                workType = array.optJSONObject(0).optString("WorkType");
                if(TextUtils.isEmpty(GEOWorkTrackID) || GEOWorkTrackID.equalsIgnoreCase("-1")){
                    needsGeoTrack = true;
                }else{
                    needsGeoTrack = false;
                }

                SoapObject workTypeRequest = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetWorkTypeForDropdown");
                // The work's department and budget type from the detail reply choose which work
                // types are listed.
                workTypeRequest.addProperty(WebServiceUtil.getProperty("DepartmentID", array.optJSONObject(0).optString("DepartmentID")));
                workTypeRequest.addProperty(WebServiceUtil.getProperty("BudgetTypeID", array.optJSONObject(0).optString("BudgetTypeID")));
                workTypeRequest.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                workTypeRequest.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                workTypeDropdownRes = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetWorkTypeForDropdown", workTypeRequest);

                parseWorkTypeResponse(workTypeDropdownRes);

                SoapObject paymentTypeRequest = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetPaymentTypeDetail");
                paymentTypeRequest.addProperty(WebServiceUtil.getProperty("PaymentTypeID", "-1"));
                paymentTypeRequest.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                paymentTypeRequest.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                paymentTypeDropdownRes = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetPaymentTypeDetail", paymentTypeRequest);

                parsePaymentTypeDropDownResponse(paymentTypeDropdownRes);

                SoapObject paymentStageRequest = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetPaymentStage");
                paymentStageRequest.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                paymentStageRequest.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                paymentStageRequest.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                // The stage reply reuses paymentTypeDropdownRes; the payment list was already
                // parsed from its earlier value.
                paymentTypeDropdownRes = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetPaymentStage", paymentStageRequest);

                parsePaymentCount(paymentTypeDropdownRes);

                // Runs last because getGeoWorkTrackId indexes both list and paymentList, which the
                // calls above have just filled.
                if(TextUtils.isEmpty(GEOWorkTrackID) || GEOWorkTrackID.equalsIgnoreCase("-1")) {
                    getGeoWorkTrackId();
                }

                return proposalResponse;

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure after the first call still returns the detail reply, so the work's
                // details appear even if a dropdown or stage call failed.
                if (!TextUtils.isEmpty(proposalResponse)) {
                    return proposalResponse;
                }
            }
            // Reached only when the first call failed before returning text; this string is not
            // JSON, so onPostExecute shows it.
            return getString(R.string.err_something);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            stopProgressDialog();
            if (TextUtils.isEmpty(response)) {
                showMessage(R.string.err_something);
                return;
            }

            try {
                // An empty array, or a first element that is not an object, shows the generic
                // error instead of details.
                JSONArray array = new JSONArray(response);
                if (array.length() == 0) {
                    showMessage(R.string.err_something);
                    return;
                }

                // parseResponse reads GEOWorkTrackID again from the same first object and decides
                // whether to load the stored points.
                parseResponse(array.optJSONObject(0));
                // Refreshes both popups with the lists parsed on the worker thread and shows the
                // preselected work type and the work's payment stage.
                initPopUp();
                initPaymentPopUp();
                // Making the image view visible enables coordinates in setLatLong and lets the
                // user take a photo of this work.
                imageView.setVisibility(View.VISIBLE);
                setLatLong();
            } catch (JSONException e) {
                e.printStackTrace();
                showMessage(response);
            }
        }
    }

    /**
     * Reads PaymentCount from the first stage row into paymentCount and paymentDropdownPos.
     */
    private void parsePaymentCount(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }

        try {
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }
            // When this response is empty, an empty array or unparsable, paymentCount keeps
            // whatever value it had before. The work's stage is the payment type until one is
            // picked.
            paymentCount = array.optJSONObject(0).optInt("PaymentCount");
            paymentDropdownPos = paymentCount;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds paymentList in reply order, reusing WorkTypeVO with the payment type id and name;
     * this order is what paymentCount and the popup positions index into.
     */
    private void parsePaymentTypeDropDownResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }

        try {
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }

            paymentList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                WorkTypeVO vo = new WorkTypeVO();
                vo.setWorkTypeId(array.optJSONObject(i).optString("biPaymentTypeID"));
                vo.setWorkTypeDesc(array.optJSONObject(i).optString("vcPaymentType"));
                paymentList.add(vo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseResponse(JSONObject response) {
        // A null first element shows the generic error and adds no rows.
        if (response == null) {
            showMessage(R.string.err_something);
            return;
        }
        // Must be set before the rows are added, because addSubView reads it; optString gives ""
        // for a missing key, never null.
        workLanguage = response.optString("WorkLanguage");
        GEOWorkTrackID = response.optString("GEOWorkTrackID");
        // Only the work name row may use the language font; the other rows pass false.
        addSubView("NameofWork", response.optString("NameofWork"), true);
        addSubView("Department", response.optString("Department"), false);
        addSubView("PrabhagSamitteeName", response.optString("PrabhagSamitteeName"), false);

        addSubView("TendorCost", response.optString("TendorCost"), false);
        addSubView("BudgetType", response.optString("BudgetType"), false);
        // PaymentCount from the payment-stage call is used directly as an index into the
        // payment-type list: a count of 0 shows the first entry and 2 shows the third. With no
        // such entry, the row stays empty.
        addSubView("Payment Count", paymentList != null && paymentCount < paymentList.size() ? paymentList.get(paymentCount).getWorkTypeDesc() : "", false);

        if(!needsGeoTrack){
            new GetGeoPoints().execute(GEOWorkTrackID);
        }

    }

    /**
     * Builds an English ordinal from the last two digits: 1 gives "1st", 12 gives "12th", 22 gives
     * "22nd", 113 gives "113th".
     */
    private String ordinal(int number){
        int n = number % 100;
        int i = number % 10;
        if (i == 1 && n!= 11) { return number + "st";
        } else if (i == 2 && n != 12) { return number + "nd";
        } else if (i == 3 && n != 13) { return number + "rd";
        } else { return number + "th"; }
    }

    private void parseWorkTypeResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }

        try {
            // An empty, empty-array or non-JSON reply leaves list null, so the work-type popup
            // ignores taps.
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }

            list = new ArrayList<>();
            // Entry 0 is the "select work type" placeholder, so server row i sits at list index i
            // + 1.
            WorkTypeVO vo = new WorkTypeVO();
            vo.setWorkTypeId("-999");
            vo.setWorkTypeDesc(getString(R.string.lbl_select_work_type));
            list.add(vo);
            dropDownSelectedPos = 0;
            for (int i = 0; i < array.length(); i++) {
                vo = new WorkTypeVO();
                vo.setWorkTypeId(array.optJSONObject(i).optString("biWorkTypeID"));
                vo.setWorkTypeDesc(array.optJSONObject(i).optString("vcWorkTypeDesc"));
                list.add(vo);
                // Preselection follows the server row index plus one: if workType "7" matches row
                // 2, dropDownSelectedPos becomes 3; when several rows match, the last one wins.
                if(!TextUtils.isEmpty(workType) && !workType.equalsIgnoreCase("-1")) {
                    if (workType.equalsIgnoreCase(array.optJSONObject(i).optString("biWorkTypeID"))) {
                        dropDownSelectedPos = i + 1;
                    }
                }
            }
            workTypeDropdownPos = dropDownSelectedPos;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addSubView(String title, String value, boolean enableFont) {
        // Each call inflates one row and appends it to lytContent, so rows appear in call order
        // and only the next lookup's removeAllViews clears them.
        View subView = View.inflate(this, R.layout.item_proposal, null);
        TextView txtTitle = subView.findViewById(R.id.title);
        TextView txtValue = subView.findViewById(R.id.value);
        // The title label is always hidden, so only the value shows; an empty value leaves the
        // layout's own text in place.
        txtTitle.setVisibility(View.GONE);
        if(workLanguage.equalsIgnoreCase("M") &&  enableFont ){
            txtValue.setTypeface(BaseActivity.font);
        }
        if (!TextUtils.isEmpty(title)) {
            txtTitle.setText(title);
        }

        if (!TextUtils.isEmpty(value)) {
            txtValue.setText(value);
        }
        lytContent.addView(subView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_proposal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is handled here; other items go to the base class.
        int itemId = item.getItemId();

        if (itemId == R.id.action_logout) {
            showLogoutAlert();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLogoutAlert() {
        // Yes clears the stored preferences, saves and re-initialises them, then opens login and
        // finishes this activity; No only closes the dialog.
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, (dialog, which) -> {
                    SharedPreferenceUtil.clear();
                    SharedPreferenceUtil.save();
                    SharedPreferenceUtil.init(getApplication());
                    startActivity(new Intent(ProposalActivity_2.this, LoginActivity.class));
                    finish();
                })
                .setNegativeButton(R.string.alert_btn_no, (dialog, which) -> {

                })
                .show();
    }
    /**
     * Upload results here come from UploadImage, not this listener, so the callback does nothing.
     */
    @Override
    public void onImageUpload(int result, String error) {
    }

    /**
     * Each popup is built once; later calls only swap in the new list. The click listener reads
     * list at tap time and ignores taps while it is null.
     */
    private void initPopUp() {
        if (categoryPopupWindow == null) {
            categoryPopupWindow = new SortingPopup(this, list);
            categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
            txtDropdown.setOnClickListener(v -> { if (list != null) categoryPopupWindow.showPopup(v); });
        } else {
            categoryPopupWindow.setList(list);
        }
        // dropDownSelectedPos is always an index into list here: 0 or a matched row's position.
        if (list != null)
            txtDropdown.setText(list.get(dropDownSelectedPos).getWorkTypeDesc());
    }

    private void initPaymentPopUp() {
        if (paymentPopUp == null) {
            // The popup width is copied from the dropdown's layout params once, when the popup is
            // first built.
            paymentPopUp = new SortingPopup(this, paymentList);
            paymentPopUp.getSortingListview().setOnItemClickListener(paymentPopupItemclick);
            paymentPopUp.setWidth(txtPaymentDropDown.getLayoutParams().width);
        } else {
            paymentPopUp.setList(paymentList);
        }
        txtPaymentDropDown.setVisibility(View.VISIBLE);
        // With no payment types loaded, the payment dropdown is hidden; else it shows the work's
        // stage, or its label when the stage is past the list.
        if(paymentList == null){
            txtPaymentDropDown.setVisibility(View.GONE);
        } else {
            txtPaymentDropDown.setText(paymentCount < paymentList.size() ? paymentList.get(paymentCount).getWorkTypeDesc() : getString(R.string.lbl_payment_type));
        }

    }
    /**
     * Picking a payment type updates the shown text and, while the work has no track yet, creates
     * one with the picked type.
     */
    private AdapterView.OnItemClickListener paymentPopupItemclick = (adapterView, view, i, l) -> {
        paymentPopUp.hidePopup();
        paymentDropdownPos = i;
        txtPaymentDropDown.setText(paymentList.get(i).getWorkTypeDesc());
        if(GEOWorkTrackID.equalsIgnoreCase("-1")) {
            getGeoWorkTrackId();
        }
    };
    /**
     * Picking a work type, including the placeholder at 0, updates the shown text and, while the
     * work has no track, creates one with that selection.
     */
    private AdapterView.OnItemClickListener sortingPopupItemclick = (adapterView, view, i, l) -> {
        categoryPopupWindow.hidePopup();
        workTypeDropdownPos = i;
        txtDropdown.setText(list.get(i).getWorkTypeDesc());
        if(GEOWorkTrackID.equalsIgnoreCase("-1")) {
            getGeoWorkTrackId();
        }
    };

    /**
     * Creates a track with params work id, work type id and payment text, in that order; on an
     * empty, empty-array or non-JSON reply GEOWorkTrackID keeps its old value, so submit stays
     * refused.
     */
    private class GetGEOWorkTrackId extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "InsertGEOTrackBill");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("WorkType", params[1]));
                request.addProperty(WebServiceUtil.getProperty("PaymentType", params[2]));
                request.addProperty(WebServiceUtil.getProperty("CreatedBy", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "InsertGEOTrackBill", request);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            stopProgressDialog();
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                JSONArray array = new JSONArray(response);
                if (array.length() == 0) {
                    return;
                }
                // The new track id is read from the "Column1" field of the first row.
                GEOWorkTrackID = array.optJSONObject(0).optString("Column1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void getGeoWorkTrackId() {
        // A work past its last stage waits for a payment type to be picked.
        if (paymentDropdownPos >= paymentList.size()) return;
        // The arguments are the looked-up WorkDetailID, the id of the selected work type, and the
        // payment type's description text (not its id): the picked one, else the work's stage.
        String[] params = {WorkDetailID, list.get(workTypeDropdownPos).getWorkTypeId(), paymentList.get(paymentDropdownPos).getWorkTypeDesc()};
        // A lookup calls this from its worker thread: the task is started on the main thread.
        runOnUiThread(() -> new GetGEOWorkTrackId().execute(params));
    }

    /**
     * Holds its own copies of the submit values; these fields shadow the activity's fields of the
     * same names inside this task.
     */
    private class UploadImage extends AsyncTask<Void,Void,String>{
        private String WorkDetailID, GEOWorkTrackID, FileName,base64,lat,lng;
        public UploadImage(String WorkDetailID, String GEOWorkTrackID, String FileName,String base64,String lat,String lng ){
            this.WorkDetailID = WorkDetailID;
            this.GEOWorkTrackID = GEOWorkTrackID;
            this.FileName = FileName;
            this.base64 = base64;
            this.lat = lat;
            this.lng = lng;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected  String doInBackground(Void... voids) {
            try {
                // Sends the ids, the coordinates as text (empty when there was no fix), the file
                // name and the Base64 image in one InsertLatLong request.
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

                Log.d("doInBackground: ","WorkDetailID " + WorkDetailID );
                Log.d("doInBackground: ","GEOWorkTrackID " + GEOWorkTrackID );
                Log.d("doInBackground: ","lat " + lat );
                Log.d("doInBackground: ","lng " + lng );
                Log.d("doInBackground: ","FileName " + FileName );

                return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE+"InsertLatLong",request);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            try {
                if(TextUtils.isEmpty(result)){
                    Toast.makeText(ProposalActivity_2.this,R.string.err_something,Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONArray array = new JSONArray(result);
                if(array.length() == 0){
                    Toast.makeText(ProposalActivity_2.this,R.string.err_save_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject response = array.optJSONObject(0);

                if(response == null){
                    Toast.makeText(ProposalActivity_2.this,R.string.err_save_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                if(response.has("MSG")){
                    Toast.makeText(ProposalActivity_2.this,response.optString("MSG"),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(ProposalActivity_2.this,result,Toast.LENGTH_LONG).show();
                }
                // Clears the photo, hides the points label and empties the point list before
                // reloading the points from the server.
                clearAllViews();
                view.findViewById(R.id.label).setVisibility(View.GONE);
                lytGeo.removeAllViews();
                // GEOWorkTrackID here is this task's own copy, so the points reloaded are those of
                // the work the photo was sent for.
                new GetGeoPoints().execute(GEOWorkTrackID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class GetGeoPoints extends AsyncTask<String,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the reply only if it parses as a JSON array; a JSONException gives null, which
         * parseGeoPointResponse ignores.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE,"GetGeoTrackingBillReportByID");
                request.addProperty(WebServiceUtil.getProperty("GEOWorkTrackID",strings[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID",CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey",CommonUtil.getPreferenceValue("authId")));

                String response = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetGeoTrackingBillReportByID",request);
                Log.d("doInBackgroundGEOTrackId"," Data " + response);
                // Validates that the response is a JSON array
                new JSONArray(response);
                return response;
            }catch (JSONException e){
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
     * Adds one row per stored point to lytGeo and shows the points label once a row is added; an
     * empty reply or empty array changes nothing.
     */
    private void parseGeoPointResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }
            JSONObject responseobj;
            for(int i = 0 ; i < array.length() ; i++){
                try {
                    responseobj = array.optJSONObject(i);
                    if (responseobj == null) {
                        continue;
                    }
                    View geoPointsView = getLayoutInflater().inflate(R.layout.geo_point_item,null);
                    // These locals shadow the activity's coordinate labels; they are the labels
                    // inside the new row.
                    TextView txtLatitude = geoPointsView.findViewById(R.id.txtLatitiude);
                    TextView txtLongitude = geoPointsView.findViewById(R.id.txtLongitude);
                    ImageView geoimg = geoPointsView.findViewById(R.id.imageView);
                    boolean hasLatitude = true;
                    boolean hasLongitude = true;

                    if(!TextUtils.isEmpty(responseobj.optString("LatValue"))){
                        txtLatitude.setText(responseobj.optString("LatValue"));
                    }else{
                        hasLatitude = false;
                    }
                    if(!TextUtils.isEmpty(responseobj.optString("LongValue"))){
                        txtLongitude.setText(responseobj.optString("LongValue"));
                    }else{
                        hasLongitude = false;
                    }
                    if(!TextUtils.isEmpty(responseobj.optString("ImageName"))){
                        // Each image is loaded by Glide from UrlUtil.BASE_NAMESPACE followed by
                        // the row's ImageName, with a placeholder drawable while it loads.
                        Glide.with(this)
                                .load(UrlUtil.BASE_NAMESPACE+responseobj.optString("ImageName"))
                                .placeholder(R.drawable.speakerstandard)
                                .into(geoimg);
                    }
                    // Only points that have both latitude and longitude are shown
                    if(hasLatitude && hasLongitude) {
                        lytGeo.addView(geoPointsView);
                        view.findViewById(R.id.label).setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
