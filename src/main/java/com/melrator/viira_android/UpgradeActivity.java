/*
 * Shows the upgrade screen, where the user can buy the full app or the pro tier either through a
 * direct web checkout or through Google Play, and can optionally disconnect cloud sync. Intent
 * extras decide which parts are shown: an upgrade message, the disconnect button, and whether the
 * app-purchase area is hidden. Google Play purchases go through a view-less InAppPurchaseFragment
 * added in onCreate, which reports back through the callback interface. The activity forwards
 * onActivityResult to that fragment so it can finish the billing flow. billingUnavailable disables
 * the Play buttons, and purchaseCompleted closes the screen.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

public class UpgradeActivity extends AppCompatActivity implements
        View.OnClickListener, InAppPurchaseFragment.InAppPurchaseCallbackInterface {

    /**
     * Log tag for the onActivityResult debug traces below.
     */
    final static String TAG = "Viira";
    // The intent extra that indicates to show the disconnect button.
    public static final String SHOW_DISCONNECT_BUTTON = "SHOW_DISCONNECT_BUTTON";

    /**
     * Intent extra holding text that onCreate shows above the purchase options; if it is absent,
     * the text view keeps its layout visibility.
     */
    public static final String UPGRADE_MESSAGE = "UPGRADE_MESSAGE";

    /**
     * Only the presence of this extra is checked: any non-null string value hides the app-purchase
     * area.
     */
    public static final String HIDE_VIIRA_APP_AREA = "HIDE_VIIRA_APP_AREA";

    private Button m_buyViiraAppBtn;

    private Button m_buyViiraAppFromGooglePlayBtn;

    private Button m_buyViiraProFromGooglePlayBtn;

    private Button m_buyViiraProDirectBtn;

    private Button m_disconnectSyncBtn;

    /**
     * Used to check full-version status when deciding what to show, and to perform the sync
     * disconnect.
     */
    private ViiraStateManager m_stateManager;

    private SyncProperties m_syncProperties;

    /**
     * Headless helper that runs the Google Play billing flows; it is created and added in
     * onCreate, so it is non-null whenever a click or activity result arrives.
     */
    private InAppPurchaseFragment m_inAppPurchaseFragment;

    private static final int REQ_CODE_VIIRA_APP = 1;

    private static final int REQ_CODE_VIIRA_PRO = 2;

    private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Up button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Viira: Upgrade");

        // All three collaborators are process-wide objects taken from the ViiraApp singleton, not
        // created by this activity.
        m_stateManager = ViiraApp.getInstance().getStateManager();
        m_inAppPurchaseDbAdapter = ViiraApp.getInstance().getInAppPurchasesDBAdapter();
        m_syncProperties = ViiraApp.getInstance().getSyncProperties();

        // Every button must exist in upgrade_activity; a missing id would give a null and a crash
        // when the listener is set below.
        m_buyViiraAppBtn = (Button) findViewById(R.id.buy_viira_app_direct_btn);
        m_buyViiraAppFromGooglePlayBtn = (Button) findViewById(
                R.id.buy_viira_app_google_play_btn);
        m_buyViiraProDirectBtn = (Button) findViewById(R.id.buy_viira_pro_direct_btn);
        m_buyViiraProFromGooglePlayBtn = (Button) findViewById(
                R.id.buy_viira_pro_google_play_btn);
        m_disconnectSyncBtn = (Button) findViewById(R.id.disconnect_sync_button);
        m_buyViiraAppBtn.setOnClickListener(this);
        m_buyViiraProDirectBtn.setOnClickListener(this);
        m_disconnectSyncBtn.setOnClickListener(this);
        m_buyViiraProFromGooglePlayBtn.setOnClickListener(this);
        m_buyViiraAppFromGooglePlayBtn.setOnClickListener(this);

        // getStringExtra returns null when the extra was put as a non-String type, so callers must
        // pass a string value for the button to appear.
        if (getIntent().getStringExtra(SHOW_DISCONNECT_BUTTON) != null) {
            m_disconnectSyncBtn.setVisibility(View.VISIBLE);
        }

        // If an upgrade message was provided, then show it.
        String upgradeMessage = getIntent().getStringExtra(UPGRADE_MESSAGE);
        if (upgradeMessage != null) {
            TextView upgradeMessageText = (TextView)findViewById(R.id.upgrade_message_text);
            upgradeMessageText.setText(upgradeMessage);
            upgradeMessageText.setVisibility(View.VISIBLE);
        }

        // Hide the Viira App area if the intent asks for it.
        String hideViiraAppArea = getIntent().getStringExtra(HIDE_VIIRA_APP_AREA);
        if (hideViiraAppArea != null ) {
            View disabledGpOption = findViewById(R.id.buy_viira_app_area);
            disabledGpOption.setVisibility(View.GONE);
        }

        // If the full version is already activated, then prevent the option to
        // buy the app again.
        if (m_stateManager.isFullVersionActivated()) {
            // This repeats the hide from the extra above; either condition on its own is enough to
            // remove the app-purchase area.
            View disabledGpOption = findViewById(R.id.buy_viira_app_area);
            disabledGpOption.setVisibility(View.GONE);
        }

        // The fragment is added with a tag and no container, so it has no UI. The callback is set
        // before commit so that billingUnavailable and purchaseCompleted can reach this activity
        // as soon as the fragment starts.
        m_inAppPurchaseFragment = new InAppPurchaseFragment();
        m_inAppPurchaseFragment.setPurchaseNotificationCallback(this);
        getFragmentManager().beginTransaction().add(m_inAppPurchaseFragment, "inappfragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the toolbar Up button, which simply finishes this activity instead
        // of navigating to a declared parent. Every other item is left to the superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret =  super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // Click Handler for buttons.
    @Override
    public void onClick(View v) {
        // Play buttons delegate to the billing fragment, while the direct buttons open a browser
        // through Util. For the direct pro purchase, the sync username is passed as the email, and
        // Util leaves it out of the URL when it is null or empty.
        switch (v.getId()) {
            case R.id.buy_viira_pro_google_play_btn:
                m_inAppPurchaseFragment.buyViiraProFromGooglePlay();
                break;
            case R.id.buy_viira_pro_direct_btn:
                Util.buyViiraProDirect(this,
                        ViiraApp.getInstance().getSyncProperties().getSyncUsername());
                break;
            case R.id.buy_viira_app_google_play_btn:
                m_inAppPurchaseFragment.buyViiraAppFromGooglePlay();
                break;
            case R.id.buy_viira_app_direct_btn:
                Util.buyFullVersion(this);
                break;
            case R.id.disconnect_sync_button:
                onDisconnectSyncClicked();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The fragment gets the first chance at every result, because Google Play purchase results
        // are delivered to the hosting activity rather than to the fragment. Only results it
        // declines reach the superclass.
        if (!m_inAppPurchaseFragment.handleParentActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }




     /**
      * Asks for confirmation before disconnecting. "Yes" disconnects sync through the state
      * manager and then closes this screen, while "Cancel" only dismisses the dialog and leaves
      * everything unchanged.
      */
     private void onDisconnectSyncClicked() {
        AlertDialog disconnectSyncDialog = new AlertDialog.Builder(this).setTitle("Confirm Sync Disconnect")
                .setMessage("Are you sure you don't want to try the Viira Cloud Sync " +
                        "service? \n\nSelecting \"Yes\" will permanently deactivate the Viira " +
                        "Cloud Sync service on your device.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_stateManager.disconnectSync();
                        finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        disconnectSyncDialog.show();
    }

    @Override
    public void billingUnavailable() {
        // Posted with runOnUiThread so the button and toast changes run on the main thread,
        // whatever thread the billing fragment calls from. Only the Play buttons are disabled; the
        // direct web-purchase buttons stay usable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_buyViiraAppFromGooglePlayBtn.setEnabled(false);
                m_buyViiraProFromGooglePlayBtn.setEnabled(false);
                Toast.makeText(UpgradeActivity.this,
                        "Google Play in-app billing support not detected.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void purchaseCompleted() {
        // Closes the upgrade screen once the billing fragment reports success, returning the user
        // to whichever screen opened it.
        finish();
    }
}
