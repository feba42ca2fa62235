/*
 * Validates the mobile and OTP fields, then runs each portal request on an AsyncTask whose
 * doInBackground sends a SOAP call through call() and reads the first object of the JSON array
 * reply. GetOtp only shows that reply's MSG. Login also fetches the menu when the reply carries
 * both EmpID and AuthKey, and keeps it in its menu field for onPostExecute. Only when a menu came
 * back does onPostExecute commit the session and menu, start the activity the first menu entry
 * names, and finish.
 */
package com.obtetec;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import util.NetworkUtil;
import util.SharedPreferenceUtil;
import util.UrlUtil;
import util.WebServiceUtil;

/**
 * The launcher: asks the portal for an OTP for a mobile number, logs in with it, stores the
 * session and the drawer menu, and opens the first screen of that menu.
 */
public class LoginActivity extends BaseActivity {

    private EditText editMobile, editOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_login);
        removeDrawer();
        getSupportActionBar().setTitle(R.string.activity_login);

        editMobile = findViewById(R.id.editMobile);
        editOtp = findViewById(R.id.editOtp);
        findViewById(R.id.btnGetOtp).setOnClickListener(v -> {
            // The && short-circuits, so an empty number shows its field error and skips both the
            // network check and the request.
            if (isFilled(editMobile) && isOnline()) {
                new GetOtp().execute(editMobile.getText().toString().trim());
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            // The mobile field is checked first, and when it is empty the OTP field is not
            // checked, so only one field error shows at a time.
            if (isFilled(editMobile) && isFilled(editOtp) && isOnline()) {
                new Login().execute(editMobile.getText().toString().trim(), editOtp.getText().toString().trim());
            }
        });
    }

    private boolean isFilled(EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            editText.setError(getString(R.string.error_field_required));
            editText.requestFocus();
            return false;
        }
        return true;
    }

    private boolean isOnline() {
        if (!NetworkUtil.isOnline(this)) {
            showMessage(R.string.err_internet);
            return false;
        }
        return true;
    }

    /**
     * Calls one portal operation with the given name/value pairs; null when the call fails.
     */
    private static String call(String method, String... properties) {
        SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, method);
        // Arguments are name/value pairs taken two at a time, e.g. ("MobileNo", n) adds one
        // property; an odd count throws on properties[i + 1].
        for (int i = 0; i < properties.length; i += 2) {
            request.addProperty(WebServiceUtil.getProperty(properties[i], properties[i + 1]));
        }
        return WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + method, request);
    }

    /**
     * The first object of a reply, or null when there is none.
     */
    private static JSONObject firstObject(String result) {
        try {
            // A reply that is not a JSON array throws and gives null; an empty array, or a first
            // element that is not an object, also gives null.
            return result == null ? null : new JSONArray(result).optJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showReplyMessage(JSONObject reply) {
        // A null reply, or one without a non-empty MSG, falls back to the generic error text.
        if (reply == null || TextUtils.isEmpty(reply.optString("MSG"))) {
            showMessage(R.string.err_something);
        } else {
            showMessage(reply.optString("MSG"));
        }
    }

    private class GetOtp extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return firstObject(call(UrlUtil.METHOD_GETOTP, "MobileNo", params[0]));
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            stopProgressDialog();
            showReplyMessage(reply);
        }
    }

    /**
     * Authenticates with the OTP and, on success, fetches the menu in the same background run.
     */
    private class Login extends AsyncTask<String, Void, JSONObject> {

        /**
         * Set only in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background step.
         */
        private String menu;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.dialog_please_wait);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject reply = firstObject(call(UrlUtil.METHOD_OTPAUTHENTICUSER, "MobileNo", params[0], "OTP", params[1]));
            // Without both keys no menu is requested, so menu stays null and onPostExecute shows
            // the reply's MSG, e.g. a wrong OTP's message.
            if (reply != null && reply.has("EmpID") && reply.has("AuthKey")) {
                menu = call(UrlUtil.METHOD_GETMENU, "EmpID", reply.optString("EmpID"), "AuthKey", reply.optString("AuthKey"));
            }
            return reply;
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            stopProgressDialog();
            // Null covers both a refused login and a failed menu call; after the latter the login
            // reply may hold no MSG, so the generic error shows.
            if (menu == null) {
                showReplyMessage(reply);
                return;
            }
            SharedPreferenceUtil.putString("userId", reply.optString("EmpID"));
            SharedPreferenceUtil.putString("authId", reply.optString("AuthKey"));
            SharedPreferenceUtil.putString("sidebarmenu", menu);
            // put only fills the pending editor, and getString keeps returning the old values
            // until this commit.
            SharedPreferenceUtil.save();
            try {
                // Opens the first screen of the menu, as the drawer opens one.
                JSONObject first = new JSONArray(menu).getJSONObject(0);
                // ScreenURL must be a fully qualified class name. An unknown one throws
                // ClassNotFoundException and an empty menu array throws JSONException; both leave
                // the login open with an error.
                Intent intent = new Intent(LoginActivity.this, Class.forName(first.optString("ScreenURL")));
                intent.putExtra(BaseActivity.EXTRA_SCREEN_TITLE, first.optString("Screenname"));
                startActivity(intent);
                // Finishing keeps the login off the back stack, and the tests wait for isFinishing
                // as the sign of success.
                finish();
            } catch (JSONException | ClassNotFoundException e) {
                e.printStackTrace();
                showMessage(R.string.err_something);
            }
        }
    }
}
