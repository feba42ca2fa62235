/*
 * Records progress against a work milestone: the user enters a work detail ID and the screen loads
 * its sub-works, milestones, milestone history and a form for a new progress entry with a photo
 * and the device location. Control runs as a chain of AsyncTasks: GetSubWorks fills subWorkList
 * and starts GetMilestones for the first sub-work, which fills list and starts
 * GetMilestoneWorkDetail for the chosen milestone, which rebuilds rootLayout and ends with the
 * submit form. SubmitData posts the entry in two SOAP calls and then reruns
 * GetMilestoneWorkDetail, so the new row and uploaded images appear. The tasks share the
 * activity's fields (list, subWorkList, dropDownSelectedPos, mileStoneId, workingDetailId,
 * imagePath, base64, location), so each step relies on the one before it having set them. Location
 * fixes arrive through a LocationClient connected in onResume and disconnected in onPause.
 */
package com.obtetec;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.util.Calendar;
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
 * One onLocationChanged(Location) method serves both the platform and the Play services
 * LocationListener interfaces, because their signatures match.
 */
public class MileStoneActivity extends BaseActivity implements LocationListener,
        UploadImageRunnable.ImageUploadListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        com.google.android.gms.location.LocationListener,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult uses it to tell
     * that prompt apart from the camera prompt.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 15001;
    private LocationManager locationManager;
    /**
     * Asks for high-accuracy fixes about every 2000 ms and accepts them as often as every 16 ms.
     * onConnected registers it with the LocationClient.
     */
    public static final LocationRequest REQUEST =
            LocationRequest.create().setInterval(2000).setFastestInterval(16)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private EditText editSearch;
    private ImageButton btnSearch;
    private LinearLayout rootLayout;
    private TextView txtWorkDropdown, txtDropdown, txtDate, txtProgress, txtDesc, txtMileStone, txtLatitude, txtLongitude, txtAchieved;
    /**
     * workingDetailId holds the trimmed search text once a sub-work fetch finishes, and is sent as
     * WorkDetailID by both the detail task and the submit task. mileStoneId is the milestone that
     * a submit is filed against.
     */
    private String workingDetailId, workType, base64, mileStoneId, GEOWorkTrackID, uploadImgName, workLanguage;
    private boolean needsGeoTrack;
    private Button btnSubmit;
    private SortingPopup categoryPopupWindow, subCategoryPopupWindow;
    /**
     * Index of the preselected entry. The sub-work and milestone parsers both write it, and
     * initPopUp and initSubWorkPopUp both read it to label their dropdowns, so it must fit
     * whichever list was parsed last.
     */
    private int dropDownSelectedPos;
    /**
     * Path of the chosen or captured image. Submit needs it, together with base64, and SubmitData
     * takes the upload's file extension from it.
     */
    private String imagePath;
    private ArrayList<WorkTypeVO> list;
    private ArrayList<WorkTypeVO> subWorkList;
    private View view;
    private LinearLayout lytMilestoneTrack, lytUploadedImages;
    private ImageView imageView;
    private Uri imageUri;
    private TextView txtNewAddDate;
    private int mYear, mMonth, mDay;
    private EditText editPercentage, editDesc;
    /**
     * Response of the last successful submit. addSubmitLayout draws one thumbnail per entry from
     * it and then clears it, so the images are shown only once.
     */
    private String uploadedImageResponse;
    private LocationClient myLocationClient;
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Milestone position that SubmitData reloads after a successful submit; callMilestoneDetail
     * and the parsers set it.
     */
    private int currentSelectedMilestonePosition;
    /**
     * Latest fix from onLocationChanged; stays null until the first fix, and then SubmitData sends
     * empty coordinates.
     */
    private Location location;
    /**
     * GetSubWorks is kept so that a new search can cancel the previous one.
     */
    private GetMilestones getMilestoneTask;
    private GetSubWorks getSubWorksTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login, this opens the login screen and closes this one before any setup.
        if (!CommonUtil.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // setLayout returns the inflated content view; every later findViewById runs on it, and
        // parseGeoPointResponse also uses it through this.view.
        view = setLayout(R.layout.activity_milestone);

        getSupportActionBar().setTitle(R.string.activity_milestone);
        editSearch = view.findViewById(R.id.editText);
        btnSearch = view.findViewById(R.id.btnSearch);
        rootLayout = view.findViewById(R.id.rootLayout);
        txtDropdown = view.findViewById(R.id.txtMilestoneDropDown);
        txtWorkDropdown = view.findViewById(R.id.txtSubworkDropDown);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        if (ThaneApplication.isInDebug) {
            // Debug builds prefill the search box so a lookup can run without typing.
            editSearch.setText("74013");
        }
        // The permission prompt is asynchronous; once granted, the REQUEST_LOCATION_PERMISSION
        // branch of onRequestPermissionsResult starts location updates.
        assertLocationPermission();
        showSettingsAlert();

        getSupportFragmentManager().beginTransaction();
        setlisteners();
    }

    private void setlisteners() {

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only ID is rejected before any network check.
                if (TextUtils.isEmpty(editSearch.getText().toString().trim())) {
                    editSearch.setError(getString(R.string.error_field_required));
                    editSearch.requestFocus();
                    return;
                }
                if (NetworkUtil.isOnline(MileStoneActivity.this)) {
                    // Cancelling with interruption stops the old task's onPostExecute from
                    // running, so a slow earlier search can't overwrite the results of this one.
                    if (getSubWorksTask != null) {
                        getSubWorksTask.cancel(true);
                        getSubWorksTask = null;
                    }
                    // The content area stays hidden until GetSubWorks gets a parseable array back
                    // and shows it again.
                    rootLayout.setVisibility(View.GONE);
                    getSubWorksTask = new GetSubWorks();
                    // The task's parameters are the work detail ID, the stored user ID and the
                    // stored auth key, in that order; doInBackground reads them by index.
                    getSubWorksTask.execute(editSearch.getText().toString(), CommonUtil.getPreferenceValue("userId"), CommonUtil.getPreferenceValue("authId"));
                } else {
                    showMessage(R.string.err_internet);
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: search text, then image, then milestone selection,
                // then connectivity, then percentage and description. The first failure shows its
                // message and stops the submit.
                if (TextUtils.isEmpty(editSearch.getText().toString().trim())) {
                    editSearch.setError(getString(R.string.error_field_required));
                    editSearch.requestFocus();
                    return;
                }
                // Both values are needed: imagePath can be set by cameraIntent before any photo
                // exists, but base64 is set only after an image has been decoded.
                if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(base64)) {
                    showMessage(getString(R.string.err_choose_image));
                    return;
                }
                // The dropdown still shows its placeholder label when no milestone has been
                // chosen.
                if (txtDropdown.getText().equals(getString(R.string.lbl_select_milestone))) {
                    showMessage(getString(R.string.lbl_select_milestone));
                } else {
                    if (NetworkUtil.isOnline(MileStoneActivity.this)) {
                        if (TextUtils.isEmpty(editPercentage.getText().toString().trim())) {
                            showMessage(getString(R.string.err_percentage));
                            editPercentage.requestFocus();
                            return;
                        }
                        if (TextUtils.isEmpty(editDesc.getText().toString().trim())) {
                            showMessage(getString(R.string.err_desc));
                            editDesc.requestFocus();
                            return;
                        }
                        // The date sent is the one picked in the date dialog (today's when none
                        // was picked, as set in addSubmitLayout). The day is unpadded and the month is
                        // padded, so day 5 of March gives "5/03/" followed by the year.
                        new SubmitData(mileStoneId,
                                mDay + "/" + getTwoDigitMonth(mMonth + 1) + "/" + mYear, editPercentage.getText().toString().trim(),
                                editDesc.getText().toString().trim()).execute();
                    } else {
                        showMessage(getString(R.string.err_internet));
                    }

                }
            }
        });

    }

    public void showSettingsAlert() {
        // This also resets locationManager, which requestLocation sets to null when the permission
        // is missing.
        locationManager = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);

        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;
        // If either check throws, its flag stays false, so a failing provider lookup is treated
        // like a disabled provider.
        try {
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }
        try {
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }

        // The prompt appears only when both GPS and network location are off; either one being on
        // is enough to skip it.
        if (!isGPSEnabled && !isNetworkEnabled) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle("GPS is settings");

            alertDialog
                    .setMessage("GPS is not enabled. Do you want to go to settings menu?");

            alertDialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings; when the user returns, onResume
                            // calls requestLocation again.
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MileStoneActivity.this.startActivity(intent);
                        }
                    });

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the last known location survives until a newer one arrives.
        if (location != null) {
            this.location = location;

            setLatLong();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void setLatLong() {
        // Coordinates are written only while the form's image view is visible, meaning a submit
        // form has been added. Fixes that arrive earlier are still stored in location and shown by
        // the next call after a photo.
        if (location != null && imageView != null && imageView.getVisibility() == View.VISIBLE) {
            if (txtLatitude != null)
                txtLatitude.setText("Latitude-" + location.getLatitude());
            if (txtLongitude != null)
                txtLongitude.setText("Longitude-" + location.getLongitude());
        }
    }


    private void wakeUpLocationClient() {
        // The client is created once and reused over later resume and pause cycles; only connect
        // and disconnect repeat.
        if (myLocationClient == null)
            myLocationClient = new LocationClient(getApplicationContext(), this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestLocation();
    }

    private void requestLocation() {
        // Only coarse location is checked here; with it granted the client connects, and
        // onConnected then registers for updates.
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

        // Disconnecting stops the updates while the screen is in the background; onResume
        // reconnects.
        if (myLocationClient != null)
            myLocationClient.disconnect();
    }

    protected boolean checkLocationPermission(Context c) {
        // Granted status is judged on ACCESS_COARSE_LOCATION alone, even though the prompts ask
        // for both coarse and fine.
        return ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asserts that the location permission has been granted and if not requests it.
     *
     * @return If the permission has been granted
     */
    private boolean assertLocationPermission() {
        // Verify that the location permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Provide additional rationale to the user before requesting again.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.cityguide_location_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog can't be cancelled, so the permission request goes
                                // out only when OK is tapped.
                                ActivityCompat.requestPermissions(MileStoneActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            } else {
                // No rationale needed, so the permission can be requested right away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
            // The false result only means a prompt is pending; the grant arrives later through
            // onRequestPermissionsResult.
            return false;
        } else {
            // Location permission has been previously granted.
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Camera permission branch: when granted, the capture that was blocked by the missing
            // permission starts right away.
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    cameraIntent();
                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    // Denial on API 23 and above offers a dialog that opens this app's system
                    // settings page, as long as the camera is still not granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //Show permission explanation dialog...

                        if (ContextCompat.checkSelfPermission(MileStoneActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(MileStoneActivity.this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(getString(R.string.camera_permission_denied_message)
                                            + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok, (dialog, which) -> {

                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    })
                                    .setCancelable(false)
                                    .create().show();
                        }
                        // Both paths leave the switch here, so neither falls through into the
                        // location case.
                        break;
                    }

                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                // Once location is granted, connecting the client starts the updates without
                // waiting for the next onResume.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    // shouldShowRequestPermissionRationale returning false after a denial means
                    // the system won't ask again, so the user is told to grant it in settings; its
                    // OK button only closes the dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MileStoneActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.permission_denied_title)
                                .setMessage(getString(R.string.cityguide_location_permission_denied_message)
                                        + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setCancelable(false)
                                .create().show();

                    }
                }
                return;

        }
    }

    private void clearAllViews() {
        if (imageView != null) {
            // Resets the form preview to its placeholder so an old photo isn't shown against a new
            // search.
            imageView.setImageResource(R.drawable.shape_solid_gray);
        }
        // Clearing imagePath makes the submit check fail until a new image is chosen.
        imagePath = null;
        // Removes the header, history rows and submit form, which the detail task adds back for
        // the next milestone.
        rootLayout.removeAllViews();
        if (txtLatitude != null)
            txtLatitude.setText("");
        if (txtLongitude != null)
            txtLongitude.setText("");
    }

    @Override
    public void onImageUpload(int requestCode, String message) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect() succeeds. Fixes are delivered to this activity's onLocationChanged
        // at the rate set by REQUEST.
        myLocationClient.requestLocationUpdates(
                REQUEST,
                this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private class GetGeoPoints extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Fetches the geo-tracking entries for a GEOWorkTrackID; the user ID and auth key
                // come from stored preferences, not task parameters.
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetGeoTrackingBillReportByID");
                request.addProperty(WebServiceUtil.getProperty("GEOWorkTrackID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));

                String response = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetGeoTrackingBillReportByID", request);
                // Validates that the response is a JSON array
                new JSONArray(response);
                return response;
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

    private class GetMilestones extends AsyncTask<String, Void, String> {

        /**
         * Kept as a field so that a response which fails to parse can still be returned after the
         * catch.
         */
        private String mileStoneResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous milestone's views and list, so an old selection can't be used
            // while this fetch runs.
            clearAllViews();
            hideKeyBoard(editSearch.getWindowToken());
            list = null;
            showProgressDialog(getString(R.string.dialog_please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetMilestoneBySubWorkDetailID");
                request.addProperty(WebServiceUtil.getProperty("SubWorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", params[1]));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", params[2]));

                // The three parameters are SubWorkDetailID, EmpID and AuthKey, in the order
                // callGetMilestones passes them.
                mileStoneResponse = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetMilestoneBySubWorkDetailID", request);
                new JSONArray(mileStoneResponse);
                return mileStoneResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-empty response that isn't a JSON array still gets returned, so onPostExecute
            // can show the server's text as the error message.
            if (!TextUtils.isEmpty(mileStoneResponse)) {
                return mileStoneResponse;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if (txtDropdown != null)
                txtDropdown.setText("");

            if (TextUtils.isEmpty(result)) {
                showMessage(R.string.err_something);
                rootLayout.setVisibility(View.GONE);
            } else {
                try {
                    // Parsing again here separates a real array from a server message: a message
                    // fails this parse and is shown as-is in the catch.
                    new JSONArray(result);
                    rootLayout.setVisibility(View.VISIBLE);
                    // The field is used instead of result, but on this path both hold the same
                    // string.
                    parseWorkTypeResponse(mileStoneResponse);
                    initPopUp();
                    // Loads the preselected milestone right away, so the screen fills in without
                    // the user opening the dropdown.
                    if (list != null && dropDownSelectedPos >= 0) {
                        callMilestoneDetail(dropDownSelectedPos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(result);
                }

            }
            // Taken from the current search text, not from the server response; the detail and
            // submit tasks send it as WorkDetailID.
            workingDetailId = MileStoneActivity.this.editSearch.getText().toString().trim();
        }
    }

    private void parseSubWorkResponse(String response) {
        // Empty input or an empty array leaves subWorkList unchanged, which after
        // GetSubWorks.onPreExecute means null, and then initSubWorkPopUp hides the sub-work
        // dropdown.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }

            subWorkList = new ArrayList<>();
            WorkTypeVO worktypeVO = null;
            // getDropDownSelectedPos reads milestone keys; sub-work objects that lack them give 0
            // from optInt for every lookup, so the first element matches and both fields become 0.
            currentSelectedMilestonePosition = getDropDownSelectedPos(array);
            dropDownSelectedPos = getDropDownSelectedPos(array);
            for (int i = 0; i < array.length(); i++) {

                worktypeVO = new WorkTypeVO();
                // Each sub-work reuses WorkTypeVO: SubWorkDetailID as the ID, SubWorkName as the
                // label and WorkDetailID in the selected-milestone slot.
                worktypeVO.setWorkTypeId(array.optJSONObject(i).optString("SubWorkDetailID"));
                worktypeVO.setWorkTypeDesc(array.optJSONObject(i).optString("SubWorkName"));
                worktypeVO.setSelWorkMilestonesID(array.optJSONObject(i).optString("WorkDetailID"));
                subWorkList.add(worktypeVO);

            }
            // With a single sub-work there is nothing to choose, so the dropdown is disabled.
            if (array.length() == 1) {
                txtWorkDropdown.setEnabled(false);
            } else txtWorkDropdown.setEnabled(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callGetMilestones(int currentSelectedMilestonePosition) {
        // Requires subWorkList to be non-null and the position to be inside it. The label is set
        // before the request so the dropdown shows the choice at once.
        txtWorkDropdown.setText(subWorkList.get(currentSelectedMilestonePosition).getWorkTypeDesc());
        // The sub-work's SubWorkDetailID becomes the first task parameter, which GetMilestones
        // sends as SubWorkDetailID.
        new GetMilestones().execute(subWorkList.get(currentSelectedMilestonePosition).getWorkTypeId(), CommonUtil.getPreferenceValue("userId"), CommonUtil.getPreferenceValue("authId"));

    }


    private class GetSubWorks extends AsyncTask<String, Void, String> {

        private String subWorkResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the image, both lists and the milestone dropdown; initPopUp with a null list
            // hides that dropdown until milestones load.
            clearAllViews();
            hideKeyBoard(editSearch.getWindowToken());
            list = null;
            subWorkList = null;
            initPopUp();
            showProgressDialog(getString(R.string.dialog_please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetSubWorkByWorkDetailID");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", params[1]));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", params[2]));

                subWorkResponse = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetSubWorkByWorkDetailID", request);
                new JSONArray(subWorkResponse);
                return subWorkResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As in GetMilestones, a non-array response is passed on so that its text can be shown
            // as the error.
            if (!TextUtils.isEmpty(subWorkResponse)) {
                return subWorkResponse;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if (txtWorkDropdown != null)
                txtWorkDropdown.setText("");

            if (TextUtils.isEmpty(result)) {
                showMessage(R.string.err_something);
                rootLayout.setVisibility(View.GONE);
            } else {
                try {
                    new JSONArray(result);
                    rootLayout.setVisibility(View.VISIBLE);
                    // Fills subWorkList and dropDownSelectedPos; the popup set up next depends on
                    // both.
                    parseSubWorkResponse(subWorkResponse);
                    initSubWorkPopUp();
                    // Selecting the first sub-work starts the milestone fetch straight away. An
                    // empty or unparseable array leaves subWorkList null, and then the chain stops
                    // here.
                    if (subWorkList != null && subWorkList.size() > 0)
                        callGetMilestones(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(result);
                }

            }
            workingDetailId = MileStoneActivity.this.editSearch.getText().toString().trim();
        }
    }

    private void parseResponse(JSONObject result) {
        // A null object shows the generic error and adds nothing.
        if (result == null) {
            showMessage(R.string.err_something);
            return;
        }
        // Read before any addSubView call, because addSubView compares it with "M" to pick the
        // font; optString returns "" rather than null for a missing key.
        workLanguage = result.optString("WorkLanguage");
        GEOWorkTrackID = result.optString("GEOWorkTrackID");

        // Only the name-of-work value is marked for the Marathi font; the other fields are added
        // with the default typeface.
        addSubView("NameofWork", result.optString("NameofWork"), true);
        addSubView("Department", result.optString("Department"), false);
        addSubView("PrabhagSamitteeName", result.optString("PrabhagSamitteeName"), false);
        addSubView("BudgetType", result.optString("BudgetType"), false);
        addSubView("TendorCost", result.optString("TendorCost"), false);

        // The geo-point request runs only while needsGeoTrack is false.
        if (!needsGeoTrack) {
            new GetGeoPoints().execute(GEOWorkTrackID);
        }


    }

    private void parseWorkTypeResponse(String mileStoneResponse) {
        // Same early returns as the sub-work parser: with nothing to parse, list stays null and
        // initPopUp hides the milestone dropdown.
        if (TextUtils.isEmpty(mileStoneResponse)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(mileStoneResponse);
            if (array.length() == 0) {
                return;
            }

            list = new ArrayList<>();
            WorkTypeVO worktypeVO = null;
            currentSelectedMilestonePosition = getDropDownSelectedPos(array);
            // This first guess is overwritten by the loop below whenever some element's own
            // WorkMilestonesID equals its own SelWorkMilestonesID.
            dropDownSelectedPos = getDropDownSelectedPos(array);
            for (int i = 0; i < array.length(); i++) {

                worktypeVO = new WorkTypeVO();
                worktypeVO.setWorkTypeId(array.optJSONObject(i).optString("WorkMilestonesID"));
                worktypeVO.setWorkTypeDesc(array.optJSONObject(i).optString("Milestone"));
                worktypeVO.setSelWorkMilestonesID(array.optJSONObject(i).optString("SelWorkMilestonesID"));
                list.add(worktypeVO);
                // The last matching element wins. For example, with IDs and selections (3,9),
                // (9,9), (4,4), the position ends at 2. If nothing matches, the value from
                // getDropDownSelectedPos stays.
                if (array.optJSONObject(i).optInt("WorkMilestonesID") == array.optJSONObject(i).optInt("SelWorkMilestonesID")) {
                    dropDownSelectedPos = i;
                }
            }
            // A single milestone disables the dropdown, as for sub-works.
            if (array.length() == 1) {
                txtDropdown.setEnabled(false);
            } else txtDropdown.setEnabled(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-empty array, since element 0 is read without a check; both callers return
     * earlier on empty arrays.
     */
    private int getDropDownSelectedPos(JSONArray array) {
        int selectedPos = 0;
        // The first element's SelWorkMilestonesID is taken as the selection for the whole list.
        int defaultSelectedMilestone = array.optJSONObject(0).optInt("SelWorkMilestonesID");
        for (int i = 0; i < array.length(); i++) {
            // Returns the index of the first element whose WorkMilestonesID equals that value. For
            // [(5, sel 7), (7, …)] this gives 1; with no match it returns 0.
            if (defaultSelectedMilestone == array.optJSONObject(i).optInt("WorkMilestonesID")) {
                selectedPos = i;
                break;
            }
        }
        return selectedPos;
    }

    private void addSubView(String title, String value, boolean isMarathiFont) {
        View subView = View.inflate(this, R.layout.item_proposal, null);
        TextView txtTitle, txtValue;
        txtTitle = subView.findViewById(R.id.title);
        txtValue = subView.findViewById(R.id.value);
        txtTitle.setVisibility(View.GONE);
        // The Marathi typeface is applied only when the work's language code is "M"
        // (case-insensitive) and the caller asked for it.
        if (workLanguage.equalsIgnoreCase("M")) {
            if (isMarathiFont)
                txtValue.setTypeface(BaseActivity.font);
        }
        // Empty titles or values leave the inflated layout's default text in place.
        if(!TextUtils.isEmpty(title))
        txtTitle.setText(title);
        if (!TextUtils.isEmpty(value))
            txtValue.setText(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_proposal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logout is the only item handled here; anything else goes to the base class.
        if (item.getItemId() == R.id.action_logout) {
            showLogoutAlert();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLogoutAlert() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The logout runnable starts on its own thread before preferences are
                        // cleared, and the UI goes on without waiting for it.
                        new Thread(new LogoutRunnable()).start();
                        // Clears and saves the stored preferences, then sets them up again for the
                        // application, so the login screen starts from an empty store.
                        SharedPreferenceUtil.clear();
                        SharedPreferenceUtil.save();
                        SharedPreferenceUtil.init(MileStoneActivity.this.getApplication());
                        MileStoneActivity.this.startActivity(new Intent(MileStoneActivity.this, LoginActivity.class));
                        MileStoneActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * The popup is created once and reused; later calls only swap its list. Its width is taken
     * from the dropdown's layout params at creation. With a null list the dropdown is hidden;
     * otherwise it is shown and dropDownSelectedPos must index into it.
     */
    private void initPopUp() {

        // Created on the first call with the current list; the item click listener and width are
        // set only then.
        if (categoryPopupWindow == null) {
            categoryPopupWindow = new SortingPopup(this, list);

            categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
            categoryPopupWindow.setWidth(txtDropdown.getLayoutParams().width);
        } else {
            categoryPopupWindow.setList(list);
        }
        txtDropdown.setVisibility(View.VISIBLE);
        // Relies on dropDownSelectedPos being a valid index into list; the parser sets both in the
        // same pass.
        if (list == null)
            txtDropdown.setVisibility(View.GONE);
        else
            txtDropdown.setText(list.get(dropDownSelectedPos).getWorkTypeDesc());
        // The click handler is attached again on each call; it shows whichever list the popup
        // currently holds.
        txtDropdown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                categoryPopupWindow.showPopup(v);
            }
        });
    }

    private void initSubWorkPopUp() {

        // Built the same way as the milestone popup, but backed by subWorkList and its own click
        // listener.
        if (subCategoryPopupWindow == null) {
            subCategoryPopupWindow = new SortingPopup(this, subWorkList);

            subCategoryPopupWindow.getSortingListview().setOnItemClickListener(subWorkSortingPopupItemclick);
            subCategoryPopupWindow.setWidth(txtWorkDropdown.getLayoutParams().width);
        } else {
            subCategoryPopupWindow.setList(subWorkList);
        }
        txtWorkDropdown.setVisibility(View.VISIBLE);
        // Uses the shared dropDownSelectedPos, which parseSubWorkResponse set for this list just
        // before this call.
        if (subWorkList == null)
            txtWorkDropdown.setVisibility(View.GONE);
        else
            txtWorkDropdown.setText(subWorkList.get(dropDownSelectedPos).getWorkTypeDesc());
        txtWorkDropdown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                subCategoryPopupWindow.showPopup(v);
            }
        });
    }

    private AdapterView.OnItemClickListener subWorkSortingPopupItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
            // Picking a sub-work reloads its milestones, and the milestone dropdown and details
            // are rebuilt from that response.
            subCategoryPopupWindow.hidePopup();

            callGetMilestones(pos);
        }
    };

    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
            // Picking a milestone loads its header, history and a fresh submit form.
            categoryPopupWindow.hidePopup();

            callMilestoneDetail(pos);
        }
    };

    private void callMilestoneDetail(int pos) {
        // Requires list to be non-null and pos to be inside it.
        txtDropdown.setText(list.get(pos).getWorkTypeDesc());
        // The milestone's WorkMilestonesID becomes the target of the next submit.
        mileStoneId = list.get(pos).getWorkTypeId();
        // SubmitData reloads this position after a successful submit, so the history refreshes for
        // the same milestone.
        currentSelectedMilestonePosition = pos;
        new GetMilestoneWorkDetail().execute(list.get(pos).getWorkTypeId());
    }

    private class GetMilestoneWorkDetail extends AsyncTask<String, Void, String> {
        private JSONObject milestoneObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous milestone's views before the progress dialog; onPostExecute adds
            // the new ones.
            rootLayout.removeAllViews();
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetWorkMilestonesByIDdt");
                request.addProperty(WebServiceUtil.getProperty("WorkMilestonesID ", params[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));

                String jsonStr = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetWorkMilestonesByIDdt", request);
                // A missing or empty first response returns null before the second call.
                // milestoneObject then stays null and the header is left out.
                if (jsonStr == null) return null;
                JSONArray jArray = new JSONArray(jsonStr);
                if (jArray.length() == 0) return null;
                // Only the first element is used as the milestone header.
                milestoneObject = jArray.optJSONObject(0);

                SoapObject innerRequest = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetMilestonesByWorkDetailIDByMilestone");
                // The second call lists the tracking entries for this work detail and milestone;
                // it depends on workingDetailId, which the sub-work fetch set.
                innerRequest.addProperty(WebServiceUtil.getProperty("WorkDetailID ", workingDetailId));
                innerRequest.addProperty(WebServiceUtil.getProperty("strMilestone ", params[0]));
                innerRequest.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                innerRequest.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));

                return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetMilestonesByWorkDetailIDByMilestone", innerRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Screen order is the milestone header first, then one row per tracking entry, then
            // the submit form. A null, empty or unparsable second response still adds the form.
            super.onPostExecute(result);
            stopProgressDialog();
            addMileStoneDetails(milestoneObject);
            if (TextUtils.isEmpty(result)) {
                addSubmitLayout();
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    addMilestoneTrackProgress(jsonArray.optJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addSubmitLayout();
        }
    }

    private void addMileStoneDetails(JSONObject object) {
        // A null header adds nothing; the history rows and form are still added after it.
        if (object == null) return;
        View subView = View.inflate(this, R.layout.milestone_horizontal_row, null);
        // These views are stored in activity fields, so each call replaces the references from the
        // previous milestone.
        txtDate = subView.findViewById(R.id.txtDate);
        txtProgress = subView.findViewById(R.id.txtProgress);
        txtDesc = subView.findViewById(R.id.txtDescription);
        txtMileStone = subView.findViewById(R.id.txtMilestone);
        txtAchieved = subView.findViewById(R.id.txtAchieved);
        // Only the part before the first space of MilestoneDate is shown, which drops any time
        // part.
        txtDate.setText(getDateOnly(object.optString("MilestoneDate")));
        txtProgress.setText(object.optString("MilestonePercent"));
        txtDesc.setText(object.optString("Description"));
        txtAchieved.setText(object.optString("Achieved"));

        // Attaches the milestone popup to the dropdown again, the same handler that initPopUp
        // sets.
        txtDropdown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                categoryPopupWindow.showPopup(v);
            }
        });
        rootLayout.addView(subView);
    }

    private String getDateOnly(String milestoneDate) {
        // Splits on single spaces. A plain string with no spaces comes back whole, and a string
        // made only of spaces gives an empty array, so the original is returned.
        String[] arr = milestoneDate.split(" ");
        if (arr != null && arr.length > 0)
            return arr[0];
        else
            return milestoneDate;
    }


    private void parseGeoPointResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                return;
            }
            JSONObject jsonObject;
            // A bad element is caught inside the loop, so one broken entry doesn't stop the rest
            // from being handled.
            for (int i = 0, j = array.length(); i < j; i++) {
                try {
                    jsonObject = array.optJSONObject(i);
                    if (jsonObject != null) {
                        View view = getLayoutInflater().inflate(R.layout.geo_point_item, null);
                        TextView txtLatitiude = view.findViewById(R.id.txtLatitiude);
                        TextView txtLongitude = view.findViewById(R.id.txtLongitude);
                        ImageView imageView = view.findViewById(R.id.imageView);

                        boolean isLatPresent = false, isLongPresent = false;
                        // Empty or missing coordinates leave the inflated layout's default text.
                        if (!TextUtils.isEmpty(jsonObject.optString("LatValue"))) {
                            isLatPresent = true;
                            txtLatitiude.setText(jsonObject.optString("LatValue"));
                        }
                        if (!TextUtils.isEmpty(jsonObject.optString("LongValue"))) {
                            isLongPresent = true;
                            txtLongitude.setText(jsonObject.optString("LongValue"));
                        }
                        if (!TextUtils.isEmpty(jsonObject.optString("ImageName"))) {
                            // The image name is appended to BASE_NAMESPACE to form the URL; a
                            // placeholder shows while it loads.
                            Glide.with(this).load(UrlUtil.BASE_NAMESPACE + jsonObject.optString("ImageName")).placeholder(R.drawable.speakerstandard).into(imageView);
                        }

                        // The screen label shows only once some entry carries both latitude and
                        // longitude.
                        if (isLatPresent && isLongPresent) {
                            this.view.findViewById(R.id.label).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void addMilestoneTrackProgress(JSONObject object) {
        // Looks up rootLayout again if it is null, so rows always have a container.
        if (rootLayout == null) {
            rootLayout = view.findViewById(R.id.rootLayout);
        }
        View subView = View.inflate(this, R.layout.milestone_sub, null);
        TextView txtDate, txtProgress, txtDesc;
        txtDate = subView.findViewById(R.id.txtProgressDate);
        txtProgress = subView.findViewById(R.id.txtProgress);
        txtDesc = subView.findViewById(R.id.txtDesc);

        // Fields are shown as the server sends them; unlike the header date, the track date isn't
        // shortened.
        txtDate.setText(object.optString("MilestoneTrackDate"));
        txtProgress.setText(object.optString("MilestoneTrackPercent"));
        txtDesc.setText(object.optString("Description"));

        // Rows are added in array order, after the header and before the submit form.
        rootLayout.addView(subView);
    }

    private class SubmitData extends AsyncTask<Void, Void, String> {
        /**
         * Values captured in the constructor, so later edits to the form don't change a submit
         * already under way.
         */
        private String WorkMilestonesID,
                MilestoneTrackDate,
                MilestoneTrackPercent,
                Description;

        public SubmitData(String workMilestonesID, String milestoneTrackDate, String milestoneTrackPercent, String description) {
            WorkMilestonesID = workMilestonesID;
            MilestoneTrackDate = milestoneTrackDate;
            MilestoneTrackPercent = milestoneTrackPercent;
            Description = description;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the two network calls and closed in onPostExecute whatever the outcome.
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected String doInBackground(Void... params) {
            SoapObject request = null;
            String mileStoneFirstResponse = null;
            try {
                request = new SoapObject(UrlUtil.BASE_NAMESPACE, "InsertWorkProgress");
                request.addProperty(WebServiceUtil.getProperty("WorkMilestonesID", WorkMilestonesID));
                request.addProperty(WebServiceUtil.getProperty("MilestoneTrackDate", MilestoneTrackDate));
                request.addProperty(WebServiceUtil.getProperty("MilestoneTrackPercent", MilestoneTrackPercent));
                request.addProperty(WebServiceUtil.getProperty("Description", Description));
                // The user ID is sent both as CreatedBy and as EmpID.
                request.addProperty(WebServiceUtil.getProperty("CreatedBy", CommonUtil.getPreferenceValue("userId")));

                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));

                mileStoneFirstResponse = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "InsertWorkProgress", request);

                // An empty first response stops the submit; it is returned as-is and onPostExecute
                // reports it as an error.
                if (TextUtils.isEmpty(mileStoneFirstResponse)) return mileStoneFirstResponse;

                // The upload name keeps only the extension of the local file. For a path ending in
                // "IMG_1.jpg" it becomes a timestamp name from CommonUtil.getImageNameDate plus
                // ".jpg". A file name without a dot keeps the whole name as its "extension".
                String[] imageName = imagePath.split("/");
                if (imageName != null && imageName.length != 0) {
                    String[] split = imageName[imageName.length - 1].split("\\.");
                    if (split == null || split.length == 0) return null;
                    uploadImgName = CommonUtil.getImageNameDate(new Date()) + "." + split[split.length - 1];
                } else {
                    return null;
                }

                // The first response must be a JSON array whose first object carries
                // WorkMilestoneTrackingID, because the second call links the coordinates and image
                // to that ID. If it does not parse as an array, the catch below makes the result null,
                // and onPostExecute reports that as an error.
                JSONObject object = new JSONArray(mileStoneFirstResponse).optJSONObject(0);
                String workMilestoneTrackingID = object.optString("WorkMilestoneTrackingID");

                request = new SoapObject(UrlUtil.BASE_NAMESPACE, "InsertWorkProgressLatLong");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", workingDetailId));
                request.addProperty(WebServiceUtil.getProperty("WorkMilestoneTrackingID", workMilestoneTrackingID));
                // Without a fix, both coordinates are sent as empty strings instead of failing the
                // submit.
                request.addProperty(WebServiceUtil.getProperty("LatValue", location != null ? "" + location.getLatitude() : ""));
                request.addProperty(WebServiceUtil.getProperty("LongValue", location != null ? "" + location.getLongitude() : ""));
                request.addProperty(WebServiceUtil.getProperty("ImageName", uploadImgName));
                // The encoded image goes in the same request as the coordinates; its size depends
                // on how the image was decoded and scaled before.
                request.addProperty(WebServiceUtil.getProperty("base64", base64));
                request.addProperty(WebServiceUtil.getProperty("CreatedBy", CommonUtil.getPreferenceValue("userId")));

                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "InsertWorkProgressLatLong", request);
            } catch (JSONException e) {
                e.printStackTrace();
                // Only JSONException is caught; it clears the first response so the caller gets
                // null.
                mileStoneFirstResponse = null;
            }
            return mileStoneFirstResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if (TextUtils.isEmpty(result)) {
                showMessage(R.string.err_something);
            } else {
                // Kept for the reload below: the new form lists these uploaded images once and
                // then clears them.
                uploadedImageResponse = result;
                showMessage("Data added successfully");
                // Reloads the current milestone so the new history row and a fresh form replace
                // the submitted one.
                new GetMilestoneWorkDetail().execute(list.get(currentSelectedMilestonePosition).getWorkTypeId());
            }
        }
    }

    /**
     * mYear, mMonth and mDay are zeroed just above the check below, so the block always runs and
     * the picker always opens on today's date. The new form starts without an image.
     */
    private void addSubmitLayout() {
        mYear = mMonth = mDay = 0;
        imagePath = base64 = null;
        // Each call inflates a new form and points the form fields at its views, so the submit
        // handler always reads the newest form.
        View subView = View.inflate(this, R.layout.milestone_add_data, null);
        lytUploadedImages = subView
                .findViewById(R.id.lytUploadedImages);
        txtNewAddDate = subView.findViewById(R.id.txtDate);
        editPercentage = subView.findViewById(R.id.editPercentage);
        editDesc = subView.findViewById(R.id.editDesc);
        imageView = subView.findViewById(R.id.imageView);
        txtLatitude = subView.findViewById(R.id.txtLatitiude);
        txtLongitude = subView.findViewById(R.id.txtLongitude);


        // Calendar months start at 0, and that is how mMonth is stored; only the text shown and
        // sent adds 1.
        if (mYear == 0 || mMonth == 0 || mDay == 0) {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        txtNewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MileStoneActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picked date replaces the default, and the submit handler builds the
                        // sent date from these same fields.
                        mYear = year;
                        mMonth = month;
                        mDay = dayOfMonth;
                        // Same format as the submitted date: unpadded day, two-digit month and
                        // full year.
                        txtNewAddDate.setText(mDay + "/" + getTwoDigitMonth(mMonth + 1) + "/" + mYear);
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        if (imageView != null)
            imageView.setOnClickListener(v -> {
                        // With the camera allowed, capture starts at once; otherwise the
                        // permission prompt runs, and a grant starts capture from
                        // onRequestPermissionsResult.
                        if (checkPermission())
                            cameraIntent();
                        else {
                            requestPermission();
                        }
                    }
            );
        if (!TextUtils.isEmpty(uploadedImageResponse)) {
            try {
                // Each array entry becomes a thumbnail with its coordinates. ImageName is loaded
                // as given, with no base URL added.
                JSONArray array = new JSONArray(uploadedImageResponse);
                if (array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {
                        View v = View
                                .inflate(this, R.layout.milestone_image, null);
                        ImageView imageView = v.findViewById(R.id.imageView);
                        TextView txtLatitiude = v.findViewById(R.id.txtLatitiude);
                        TextView txtLongitude = v.findViewById(R.id.txtLongitude);
                        if (!TextUtils.isEmpty(array.optJSONObject(i).optString("ImageName")))
                            Glide.with(this).load(array.optJSONObject(i).optString("ImageName")).placeholder(R.drawable.speakerstandard).into(imageView);
                        if (!TextUtils.isEmpty(array.optJSONObject(i).optString("LatValue")))
                            txtLatitiude.setText(array.optJSONObject(i).optString("LatValue"));
                        if (!TextUtils.isEmpty(array.optJSONObject(i).optString("LongValue")))
                            txtLongitude.setText(array.optJSONObject(i).optString("LongValue"));
                        lytUploadedImages.addView(v);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Cleared even when parsing fails, so the same response is never drawn twice.
            uploadedImageResponse = null;
        }
        // The form is always the last view in rootLayout, after the header and history rows.
        rootLayout.addView(subView);
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(MileStoneActivity.this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    /**
     * Pads one-digit months: 3 gives "03" and 11 gives "11". Callers pass the 1-based month
     * (mMonth + 1).
     */
    private String getTwoDigitMonth(int month) {
        if (month < 10)
            return "0" + month;
        else
            return "" + month;
    }

    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by its label text, so the labels and these comparisons
                // must stay the same.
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
     * imagePath is set before the camera returns, so it stays set even if the capture is
     * cancelled; submit also needs base64, which only a photo sets. Request code 10002 must match
     * onActivityResult.
     */
    private void cameraIntent() {
        try {
            BitmapUtils utils = new BitmapUtils();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output file and its Uri come from BitmapUtils; the camera writes the full-size
            // photo there and not into the result intent.
            File output = utils.getOutputMediaFile(this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

            imageUri = utils.getUriFromFile(this, output);
            imagePath = output.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Any failure while preparing the capture is only logged, and the camera isn't opened.
            startActivityForResult(intent, 10002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 10001 sends the result to onSelectFromGalleryResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"),
                10001);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored, so earlier imagePath and base64 values stay as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10001)
                onSelectFromGalleryResult(intent);
            else if (requestCode == 10002)
                convertBitmap(imagePath);
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;
        if (data != null) {
            try {
                // Loads the picked image through the content resolver; an IOException is logged
                // and bm stays null.
                bm = MediaStore.Images.Media.getBitmap(
                        getApplicationContext().getContentResolver(),
                        data.getData());
                // PathUtils resolves the content Uri to a file path; SubmitData later takes the
                // upload's extension from it.
                imagePath = PathUtils.getPath(this, data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both the encoded upload and the preview use a 200x200 resize of the chosen bitmap.
        base64 = CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(
                bm, 200, 200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(bm, 200, 200));
        // Makes sure updates are running, then writes any stored fix under the now-visible image.
        requestLocation();
        setLatLong();

    }

    /**
     * Decodes the full camera file and halves each side before encoding; for example, 4000x3000
     * becomes 2000x1500. A file that can't be decoded is ignored.
     */
    private void convertBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) return;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap, width / 2, height / 2, true);
        base64 = CommonUtil.convertImageToBase64(bitmap);
        imageView.setImageBitmap(bitmap);

        requestLocation();
        setLatLong();
    }

    private void onCaptureImageResult(Intent data) {
        // Uses the thumbnail bitmap in the intent's "data" extra, which is there when no output
        // file was given.
        Bitmap bm = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Saved as JPEG at quality 90 to a file named by the current millisecond time in external
        // storage, and that path becomes imagePath.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        imagePath = destination.getAbsolutePath();

        try {
            destination.createNewFile();
            FileOutputStream fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // As with gallery images, the upload and the preview both use a 200x200 resize of the
        // bitmap.
        base64 = CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(
                bm, 200, 200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(bm, 200, 200));
        requestLocation();
        setLatLong();
    }
}
