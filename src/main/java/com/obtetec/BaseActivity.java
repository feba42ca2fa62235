/*
 * Wraps each subclass screen in a toolbar and a navigation drawer whose entries are read from a
 * JSON array stored under "sidebarmenu". Subclasses call setLayout after super.onCreate to put
 * their view into contentLayout. Choosing a drawer entry starts the activity class named in that
 * entry and finishes this one. Logout is coordinated by a local broadcast: each live instance
 * registers logoutReceiver in onCreate and drops it in onDestroy, and each receipt starts a
 * LogoutRunnable thread. It also provides helpers for a reusable progress dialog, toasts and
 * hiding the keyboard.
 */
package com.obtetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.SharedPreferenceUtil;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Action string of the local logout broadcast; it serves both as the IntentFilter in onCreate
     * and as the Intent sent from onBackPressed, so the two uses must stay equal.
     */
    private static final String BROADCAST_LOGOUT = "logout";

    /**
     * Static, so all instances share it; it is loaded from the asset once, by the first onCreate
     * that finds it null.
     */
    public static Typeface font;
    /**
     * Display width in pixels; static, so readers see the value stored by whichever onCreate ran
     * last.
     */
    public static int width;

    /**
     * Intent extra key under which onNavigationItemSelected passes the chosen drawer entry's title
     * to the next screen.
     */
    public static final String EXTRA_SCREEN_TITLE = "screenTitle";
    /**
     * Class names from the ScreenURL fields, kept at the same index as the order value that
     * setSideBarMenu gives each menu item.
     */
    private ArrayList<String> className;
    /**
     * Set in onCreate; setLayout inflates into it, so it is null until super.onCreate has run.
     */
    private RelativeLayout contentLayout;
    /**
     * One dialog, created lazily and reused by every showProgressDialog call.
     */
    protected ProgressDialog pd;
    /**
     * A BROADCAST_LOGOUT sent through LocalBroadcastManager reaches every registered instance in
     * the process, and each of them starts its own LogoutRunnable thread.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread(new LogoutRunnable()).start();
        }
    };

    /**
     * Changes the message and shows the same dialog again, so repeated calls don't stack dialogs;
     * touches outside it don't dismiss it.
     */
    public void showProgressDialog(String msg) {
        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(msg);
        pd.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_activity_2);

        contentLayout = findViewById(R.id.contentLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The menu and className are filled in the same pass, before the selection listener is
        // attached.
        setSideBarMenu(navigationView.getMenu());
        navigationView.setNavigationItemSelectedListener(this);

        if (font == null) {
            font = Typeface.createFromAsset(getAssets(), "ayogni-n-webfont.ttf");

        }
        // Paired with the unregister in onDestroy, so the instance listens for logout for as long
        // as it lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter(BROADCAST_LOGOUT));


    }


    /**
     * Each array element becomes a menu item with id i+1 and order i, titled by its Screenname,
     * and its ScreenURL goes into className at index i. For example, the third element gets id 3
     * and order 2, and its class name is className.get(2). If the stored text doesn't parse as a
     * JSON array, the exception is logged and the drawer stays empty.
     */
    private void setSideBarMenu(Menu menu) {
        try {
            // Recreated on each call so that indexes start at zero, matching the orders added
            // below.
            className = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(SharedPreferenceUtil.getString("sidebarmenu", ""));
            JSONObject jsonObject = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                menu.add(0, i + 1, i, jsonObject.optString("Screenname"));
                className.add(jsonArray.optJSONObject(i).optString("ScreenURL"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the drawer open, back only closes the drawer. Otherwise the logout broadcast is sent
     * first, and then the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_LOGOUT));
            super.onBackPressed();
        }
    }

    /**
     * Inflates the layout and attaches it to contentLayout, so the View returned is contentLayout
     * itself rather than the inflated root. Call it only after super.onCreate.
     */
    public View setLayout(int layout) {
        return getLayoutInflater().inflate(layout, contentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_proposal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the logout item is handled here; any other id goes to the superclass.
        if (id == R.id.action_logout) {
            showLogoutAlert();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Yes runs the logout steps below; No has an empty listener, so the dialog simply closes.
     */
    private void showLogoutAlert() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The LogoutRunnable thread is started first and isn't waited on.
                        // Preferences are then cleared, saved and re-initialised, in that order,
                        // before LoginActivity starts and this screen finishes.
                        new Thread(new LogoutRunnable()).start();
                        SharedPreferenceUtil.clear();

                        SharedPreferenceUtil.save();
                        SharedPreferenceUtil.init(getApplication());
                        startActivity(new Intent(BaseActivity.this, LoginActivity.class));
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
     * Locks the drawer closed and turns off the toolbar's home/up display. It needs the support
     * action bar set in onCreate, so call it after super.onCreate.
     */
    public void removeDrawer() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);


    }


    /**
     * The drawer starts closing at once, while the navigation itself is posted to run 200 ms
     * later.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // item.getOrder() can index className because setSideBarMenu gave item i the
                    // order i. If the stored name isn't a loadable class, the
                    // ClassNotFoundException is only logged and the user stays on this screen.
                    Intent intent = new Intent(BaseActivity.this, Class.forName(className.get(item.getOrder())));
                    intent.putExtra(BaseActivity.EXTRA_SCREEN_TITLE, item.getTitle());
                    // CLEAR_TOP reuses an existing instance of the target in the task and removes
                    // the activities above it; finish then removes this screen too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
        // The Handler is created on the calling thread (the UI thread for menu callbacks), so the
        // runnable runs there after the delay.
        handler.postDelayed(runnable, 200);


        return true;
    }


    public void showProgressDialog(int msgId) {
        showProgressDialog(getString(msgId));
    }

    /**
     * Does nothing if no dialog has been created yet.
     */
    public void stopProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    protected void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(int msgId) {
        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();
    }

    /**
     * A null window token is ignored, and any exception from the input manager is logged instead
     * of being thrown.
     */
    public void hideKeyBoard(IBinder scrView) {
        if (scrView != null) {
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(scrView, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so destroyed instances stop receiving logout
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }
}
