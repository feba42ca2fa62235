/*
 * Runs an audit screen in which a logged-in user looks up a work item by its id through a SOAP
 * service, attaches a photo, and submits remarks, the photo as base64 and the current coordinates.
 * Search starts GetWorkDetails, which stores WorkDetailID and paymentType and shows the content
 * layout. Tapping the image launches the camera, and onActivityResult turns the result into base64
 * and a preview, then asks for a location fix. Submit checks the inputs and starts UploadImage,
 * which sends all of this state and clears the form when the server answers. The fields imagePath,
 * base64, location, WorkDetailID and paymentType are shared: callbacks set them and submit reads
 * them, while the Play services location client connects in onResume and after each image and
 * disconnects in onPause.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.obtetec.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Both location interfaces declare onLocationChanged(Location), so the single method below serves
 * the framework listener and the Play services listener.
 */
public class AuditActivity extends BaseActivity implements LocationListener, UploadImageRunnable.ImageUploadListener, GooglePlayServicesClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener, GooglePlayServicesClient.OnConnectionFailedListener {

    private ImageView imageView;
    /**
     * Holds the running lookup so that a new search can cancel the previous one before it starts.
     */
    private GetWorkDetails getWorkDetailTask;

    private ImageButton btnSearch;
    private Button btnSubmit;
    private EditText editText, editRemarks;

    /**
     * Content URI handed to the camera as its output target; it is created together with imagePath
     * in cameraIntent.
     */
    private Uri imageUri;
    private LinearLayout lytContent;
    /**
     * Absolute path of the current image. Submit requires it to be non-empty and takes the upload
     * file's extension from it; clearAllViews resets it to null.
     */
    private String imagePath;

    private TextView txtWorkname,txtLatitude, txtLongitude;

    /**
     * Root view returned by setLayout; every widget is looked up from it.
     */
    private View view;

    /**
     * Request code for the location permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 15001;

    /**
     * Created lazily by wakeUpLocationClient and reused across every connect and disconnect.
     */
    private LocationClient myLocationClient;
    private LocationManager locationManager;
    /**
     * Latest fix from onLocationChanged. While it is null, submit sends empty strings for latitude
     * and longitude.
     */
    private Location location;

    /**
     * Encoded image sent by submit. It is set after an image is picked or captured and reset by
     * clearAllViews; submit refuses to run while it is empty.
     */
    private String base64;
    /**
     * Set only from a successful lookup's response, not from the typed text, and passed to
     * UploadImage.
     */
    private String WorkDetailID;
    /**
     * Request code for the camera permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    private String uploadImgName;
    private TextView txtPaymentType;
    /**
     * Filled by GetWorkDetails. UploadImage reads this field directly when it runs, rather than
     * taking it through its constructor.
     */
    private String paymentType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The redirect returns before setLayout, so no views are bound and no listeners are set
        // for a user who is not logged in.
        if(!CommonUtil.isLoggedIn()) {
            Intent intent = new Intent(AuditActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        view = setLayout(R.layout.activity_audit);

        getSupportActionBar().setTitle(R.string.activity_audit);
        imageView = view.findViewById(R.id.imageView);
        editText = view.findViewById(R.id.editText);
        editRemarks = view.findViewById(R.id.editRemarks);

        btnSearch = view.findViewById(R.id.btnSearch);
        txtLatitude = view.findViewById(R.id.txtLatitiude);
        txtLongitude = view.findViewById(R.id.txtLongitude);
        txtPaymentType = view.findViewById(R.id.txtPaymentType);
        txtWorkname = view.findViewById(R.id.txtName);
        txtWorkname.setTypeface(font);
        lytContent = view.findViewById(R.id.content);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        //set test value
        if (ThaneApplication.isInDebug) {
            editText.setText("79641");
        }

        // The returned flag is ignored; the user's answer arrives later in
        // onRequestPermissionsResult under REQUEST_LOCATION_PERMISSION.
        assertLocationPermission();
        // Shows a dialog only when both the GPS and the network providers are off.
        showSettingsAlert();
        getSupportFragmentManager().beginTransaction();


        // Tapping the image opens the camera if CAMERA is already granted. Otherwise it asks for
        // the permission, and a grant reaches cameraIntent through onRequestPermissionsResult.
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
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Offers camera or gallery by matching the tapped label against the same literal strings used
     * to build the list, so those strings must stay in step.
     */
    private void selectImage() {
        final CharSequence items[] = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(AuditActivity.this);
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
     * The output file, its URI and imagePath are all set before the camera starts, because
     * onActivityResult later decodes the photo from imagePath rather than from the returned
     * intent. Any exception is only printed, and then no camera is launched.
     */
    private void cameraIntent() {
        try {

            BitmapUtils bitmapUtils = new BitmapUtils();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = bitmapUtils.getOutputMediaFile(this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

            imageUri = bitmapUtils.getUriFromFile(this, file);
            imagePath = file.getAbsolutePath();

            // The camera writes the full-size photo to imageUri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 10002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for any image type under request code 10001; the result comes back to
     * onActivityResult.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 10001);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the earlier image, path and base64 in
     * place. Code 10002 ignores data because the camera wrote the photo to the file behind
     * imagePath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10001) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 10002) {
                convertBitmap(imagePath);
            }
        }
    }


    /**
     * Loads the full bitmap from the returned URI and keeps its resolved path only so submit can
     * read the file extension. The preview and the base64 both come from 200x200 resized copies.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent intent) {

        Bitmap bm = null;
        if (intent != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), intent.getData());
                imagePath = PathUtils.getPath(this, intent.getData());
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        base64 = CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(bm, 200, 200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(bm, 200, 200));
        // Connecting the client leads to fresh updates through onConnected. setLatLong shows any
        // fix that is already stored right away.
        requestLocation();
        setLatLong();
    }

    /**
     * Decodes the full file and halves each side, so a 4000x3000 photo becomes 2000x1500 before it
     * is encoded and shown. If decoding returns null, the preview and base64 stay as they were.
     */
    private void convertBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            base64 = CommonUtil.convertImageToBase64(scaledBitmap);
            imageView.setImageBitmap(scaledBitmap);
            requestLocation();
            setLatLong();
        }
    }
    /**
     * Takes the small bitmap from the "data" extra, writes it as a JPEG at quality 90 to a file
     * named after the current milliseconds, and points imagePath at that file. Write errors are
     * only printed, and the base64 is still built from a 200x200 copy.
     */
    private void onCaptureImageResult(Intent data) {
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

        base64 = CommonUtil.convertImageToBase64(CommonUtil.getResizedBitmap(thumbnail, 200, 200));
        imageView.setImageBitmap(CommonUtil.getResizedBitmap(thumbnail, 200, 200));
        requestLocation();
        setLatLong();

    }


    private void setlisteners() {

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search needs a non-blank id and a connection, and each failed check stops
                // before any task is created.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.setError(getString(R.string.error_field_required));
                    editText.requestFocus();
                    return;
                }

                if (!NetworkUtil.isOnline(AuditActivity.this)) {
                    showMessage(R.string.err_internet);
                    return;
                } else {
                    // A cancelled AsyncTask skips onPostExecute, so an older lookup cannot
                    // overwrite the fields that the new one fills.
                    if (AuditActivity.this.getWorkDetailTask != null) {
                        AuditActivity.this.getWorkDetailTask.cancel(true);
                        AuditActivity.this.getWorkDetailTask = null;
                    }
                    AuditActivity.this.getWorkDetailTask = new GetWorkDetails();
                    // Sends the text untrimmed, even though the emptiness check above used the
                    // trimmed text.
                    AuditActivity.this.getWorkDetailTask.execute(editText.getText().toString());
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: work id, remarks, image, then network. The first failure
                // marks the field or shows a message and stops.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.setError(getString(R.string.error_field_required));
                    editText.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(editRemarks.getText().toString().trim())) {
                    editRemarks.setError(getString(R.string.error_field_required));
                    editRemarks.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(base64)) {
                    showMessage(getString(R.string.err_choose_image));
                    return;
                }

                if (!NetworkUtil.isOnline(AuditActivity.this)) {
                    showMessage(getString(R.string.err_internet));

                    return;
                }

                String[] nameparts;
                String extension;

                // The extension is the text after the last dot of the last path segment. For
                // example, ".../IMG_1.jpg" gives "jpg", and the upload name becomes a date-based
                // name plus ".jpg". A name with no dot yields the whole segment as the extension.
                String[] pathParts = imagePath.split("/");
                if (pathParts != null && pathParts.length != 0) {
                    nameparts = pathParts[pathParts.length - 1].split("\\.");

                    if (nameparts != null && nameparts.length != 0) {
                        // File extension of the selected image
                        extension = nameparts[nameparts.length - 1];


                        uploadImgName = CommonUtil.getImageNameDate(new Date()) + "." + extension;
                        // Coordinates are sent as strings built by concatenation, or as empty
                        // strings when there is no fix yet.
                        new UploadImage(WorkDetailID, editRemarks.getText().toString().trim(),
                                uploadImgName, base64, location == null ? "" : location.getLatitude() + "",
                                location == null ? "" : location.getLongitude() + "")
                                .execute();
                    } else {
                        showMessage(R.string.err_something);
                    }
                } else {
                    showMessage(R.string.err_something);
                }
            }
        });
    }



    /**
     * The framework LocationListener requires these provider callbacks; nothing here reacts to
     * provider changes.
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
     * Also stores the system LocationManager in the field. Each provider check has its own try, so
     * a failure leaves that provider counted as disabled. The Settings button opens the system
     * location settings.
     */
    public void showSettingsAlert() {
        locationManager = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;

        // getting GPS status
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

        if (!isGPSEnabled && !isNetworkEnabled) {
            AlertDialog.Builder settingsAlertDialog = new AlertDialog.Builder(
                    this);
            settingsAlertDialog.setTitle("GPS is settings");
            settingsAlertDialog
                    .setMessage("GPS is not enabled. Do you want to go to settings menu?");

            settingsAlertDialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });

            settingsAlertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            settingsAlertDialog.show();
        }
    }

    /**
     * Called by the Play services client once onConnected has registered for updates. It stores
     * the fix so submit can send it and refreshes the labels.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("Debug", "Location Get " + location.getLatitude() + "-" + location.getLongitude());
        if (location != null) {
            this.location = location;
            setLatLong();
        }
    }



    /**
     * Writes the coordinates only when a fix exists and the image view is visible.
     */
    private void setLatLong() {
        if (location != null && imageView.getVisibility() == View.VISIBLE) {
            txtLatitude.setText("Latitude-" + location.getLatitude());
            txtLongitude.setText("Longitude-" + location.getLongitude());
        }
    }

    /**
     * Reconnects each time the screen returns to the front; onPause disconnects the same client.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestLocation();
    }

    /**
     * The activity serves as both the connection callback and the failure callback for the client.
     */
    private void wakeUpLocationClient() {
        if (myLocationClient == null)
            myLocationClient = new LocationClient(getApplicationContext(), this, this);
    }

    /**
     * Checks only the coarse permission. Without it, nothing connects and no new fix arrives.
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
        if (myLocationClient != null)
            myLocationClient.disconnect();
    }

    /**
     * Tests ACCESS_COARSE_LOCATION alone, even though the requests also ask for fine location.
     */
    protected boolean checkLocationPermission(final Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns whether coarse location was already granted when called. If it was not, it shows a
     * non-cancelable rationale before requesting coarse and fine together when the system says one
     * should be shown, and otherwise requests them directly.
     */
    private boolean assertLocationPermission() {
        boolean granted = true;
        int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(AuditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(AuditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(AuditActivity.this).
                        setTitle(R.string.permission_required_title).
                        setMessage(R.string.cityguide_location_permission_required_rationale).
                        setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(AuditActivity.this, new String[]{
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_PERMISSION);
                            }
                        }).
                        setCancelable(false).
                        create().
                        show();
            } else {
                ActivityCompat.requestPermissions(AuditActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        }
        return granted;
    }


    /**
     * For location, grantResults[0] is the coarse permission because it is listed first, and a
     * grant starts location updates. A denial shows how to grant the permission manually only when
     * the system will no longer show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
                else {// user chose not to be asked again: explain how to grant it manually
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(AuditActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(AuditActivity.this).
                                setTitle(R.string.permission_denied_title).
                                setMessage(getString(R.string.cityguide_location_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name))).
                                setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).
                                setCancelable(false).
                                create().
                                show();
                    }
                }
                break;


            // A camera grant launches the camera at once. A denial on Android M and later, where
            // the permission is still missing, offers a button that opens this app's details page
            // in the system settings.
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    cameraIntent();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AuditActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(AuditActivity.this).
                                    setTitle(R.string.permission_denied_title).
                                    setMessage(getString(R.string.camera_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name))).
                                    setPositiveButton(R.string.alert_btn_ok, (dialogInterface, i) -> {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                            }
                                    ).
                                    setCancelable(false).
                                    create().
                                    show();
                        }
                    }
                }
                break;
        }
    }



    /**
     * Keeps the values captured at submit time, so edits made during the upload do not change what
     * is sent.
     */
    private class UploadImage extends AsyncTask<Void, Void, String> {

        private String WorkDetailID, FileName, remarks, lat, lng, base64;

        public UploadImage(String workDetailID, String remarks, String fileName, String base64, String lat, String lng) {
            this.WorkDetailID = workDetailID;
            this.FileName = fileName;
            this.remarks = remarks;
            this.base64 = base64;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the background call starts and
            // is stopped in onPostExecute.
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null ;
            try {
                // Builds an InsertAuditLatLong call. The stored userId fills both CreatedBy and
                // EmpID, and authId fills AuthKey. Any exception leaves the result null.
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "InsertAuditLatLong");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", WorkDetailID));
                request.addProperty(WebServiceUtil.getProperty("AuditRemarks", remarks));
                request.addProperty(WebServiceUtil.getProperty("LatValue", lat));
                request.addProperty(WebServiceUtil.getProperty("LongValue", lng));
                request.addProperty(WebServiceUtil.getProperty("ImageName", FileName));
                request.addProperty(WebServiceUtil.getProperty("CreatedBy", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("base64", base64));
                request.addProperty(WebServiceUtil.getProperty("PaymentType", paymentType));
                // The SOAP action is the base namespace followed by the method name.
                result =  WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "InsertAuditLatLong", request);
                Log.e("doInBackground: ", "ImageUpload " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArrayResult = new JSONArray(result);
                    if (jsonArrayResult.length() == 0) {
                        Toast.makeText(AuditActivity.this, R.string.err_save_data, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject jsonObjectResult = jsonArrayResult.optJSONObject(0);
                    if (jsonObjectResult == null) {
                        Toast.makeText(AuditActivity.this, R.string.err_save_data, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (jsonObjectResult.has("MSG")) {
                        Toast.makeText(AuditActivity.this, jsonObjectResult.optString("MSG"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AuditActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                    clearAllViews();
                    lytContent.setVisibility(View.GONE);
                } else {
                    Toast.makeText(AuditActivity.this, R.string.err_something, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clearing imagePath and base64 makes submit demand a new image. The work id field is kept, so
     * the same work can be searched again.
     */
    private void clearAllViews() {
        imagePath = null;
        base64 = null;
        imageView.setImageResource(R.drawable.shape_solid_gray);
        // location, WorkDetailID and paymentType are not reset here; a later lookup replaces
        // WorkDetailID and paymentType only when it returns rows.
        txtLatitude.setText("");
        txtLongitude.setText("");
        txtWorkname.setText("");
        editRemarks.setText("");
    }

    /**
     * Registers for updates using the REQUEST defined on ProposalActivity, with this activity as
     * the Play services listener.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        myLocationClient.requestLocationUpdates(ProposalActivity.REQUEST, this);
    }

    /**
     * A disconnect or a failed connection is ignored, so location keeps its last value, or stays
     * null if no fix has arrived.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Inflates menu_proposal; only its logout item is handled here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_proposal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            showLogoutAlert();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored preferences, saves them so the empty state persists, and initialises them
     * again from the application before returning to login and finishing this screen.
     */
    private void showLogoutAlert() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferenceUtil.clear();
                        SharedPreferenceUtil.save();
                        SharedPreferenceUtil.init(AuditActivity.this.getApplication());

                        Intent intent = new Intent(AuditActivity.this, LoginActivity.class);
                        startActivity(intent);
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
     * Required by UploadImageRunnable.ImageUploadListener; nothing happens here when it is called.
     */
    @Override
    public void onImageUpload(int responseCode, String response) {

    }

    /**
     * onPreExecute clears the old image, coordinates and remarks and hides the form, so a failed
     * or empty lookup leaves nothing from the earlier work visible.
     */
    private class GetWorkDetails extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.dialog_please_wait);
            clearAllViews();
            lytContent.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            try {
                // Builds a GetAuditWorkDetails call with the typed id, the stored userId as EmpID
                // and the stored authId as AuthKey.
                SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, "GetAuditWorkDetails");
                request.addProperty(WebServiceUtil.getProperty("WorkDetailID", strings[0]));
                request.addProperty(WebServiceUtil.getProperty("EmpID", CommonUtil.getPreferenceValue("userId")));
                request.addProperty(WebServiceUtil.getProperty("AuthKey", CommonUtil.getPreferenceValue("authId")));
                Log.e("doInBackground: ", "" + WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetAuditWorkDetails", request));
                result = WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + "GetAuditWorkDetails", request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A null or empty response, or an empty array, returns quietly and leaves the form hidden.
         * Only the first element of the array is read.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            if (TextUtils.isEmpty(result)) {
                return;
            }
            try {
                JSONArray jsonArrayWorkName = new JSONArray(result);
                if (jsonArrayWorkName.length() == 0) return;
                lytContent.setVisibility(View.VISIBLE);
                // optString yields an empty string for a missing key. This value, not the typed
                // text, is the one the upload sends.
                WorkDetailID = jsonArrayWorkName.optJSONObject(0).optString("WorkDetailID");
                txtWorkname.setText(jsonArrayWorkName.optJSONObject(0).optString("NameofWork"));
                // Stored for the upload and shown in txtPaymentType.
                paymentType = jsonArrayWorkName.optJSONObject(0).optString("PaymentType");
                txtPaymentType.setText(paymentType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
