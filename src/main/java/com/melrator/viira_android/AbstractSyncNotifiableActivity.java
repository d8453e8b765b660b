/*
 * Base activity that ties a sync button in the toolbar to the app-wide sync controller. While the
 * activity is in the foreground it registers itself as the controller's notification receiver, and
 * it clears that registration on pause, so only the visible screen gets finished-sync callbacks.
 * Tapping the sync item either opens a registration, upgrade or renewal screen, or starts the
 * spinning animation and a sync. The animation is stopped again when the controller reports that
 * the sync finished. Subclasses supply the id of the menu item that carries the animation.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.sync.SyncProperties;

public abstract class AbstractSyncNotifiableActivity extends AppCompatActivity implements SyncController.SyncNotificationsReceiver {

    /**
     * Shared app-wide objects fetched in onCreate; onResume, onPause and the menu callbacks all
     * assume they are already set.
     */
    private SyncController _syncController;
    /**
     * Null until onCreateOptionsMenu runs, which can happen after onResume; every animation helper
     * below does nothing while it is null.
     */
    private Menu m_optionsMenu;
    private ViiraStateManager _stateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _syncController = ViiraApp.getInstance().getSyncController();
        _stateManager = ViiraApp.getInstance().getStateManager();
    }

    @Override
    protected void onResume() {
        // Paired with the null registration in onPause, so onSyncFinished is only delivered to the
        // resumed activity.
        _syncController.setSyncNotificationReceiver(this);
        // Brings the item's animation in line with a sync that may have started or ended while the
        // activity was paused.
        updateSyncAnimation();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopped here because the finish callback can no longer arrive once the receiver is
        // cleared below.
        if (isSyncingAnimationShowing())
            stopSyncAnimation();

        _syncController.setSyncNotificationReceiver(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        m_optionsMenu = menu;
        // Second chance to sync the animation when the menu is created after onResume has already
        // run.
        updateSyncAnimation();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem syncMenuItem = menu.findItem(R.id.action_sync);

        // The item is only ever hidden here and never set visible again, so it keeps its inflated
        // visibility unless sync is disconnected.
        if (_stateManager.isSyncDisconnected()) {
            syncMenuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For the sync item the checks run in order: not registered opens SyncRegistrationOrLogin, an expired
        // free trial opens the upgrade screen, an expired subscription opens renewal, and only
        // otherwise does a sync start.
        switch(item.getItemId()) {

            case R.id.action_sync:
                SyncProperties syncProps = ViiraApp.getInstance().getSyncProperties();
                if (!syncProps.isRegisteredForSync()) {
                    startActivity(new Intent(this, SyncRegistrationOrLogin.class));
                }
                else {

                    if (_stateManager.isSyncFreeTrialExpired()) {
                        Intent i = new Intent(this, UpgradeActivity.class);
                        // Flags are passed as the string "1" rather than as booleans.
                        i.putExtra("UPGRADE_MESSAGE",
                                "Your Viira Pro free trial has ended. Please upgrade to continue syncing and stay organized with Viira.");
                        i.putExtra("SHOW_DISCONNECT_BUTTON", "1");
                        i.putExtra("HIDE_VIIRA_APP_AREA", "1");
                        startActivity(i);
                    }

                    //user has retrieved the Sync Subscription previously from the server
                    //and the subscription is expired based on that information?
                    else if (_stateManager.isSyncSubscriptionExpired()) {
                        startActivity(new Intent(this, RenewSubscriptionActivity.class));
                    }

                    else {
                        // already registered for sync service -> start sync
                        startSyncAnimation();
                        _syncController.sync();
                    }
                }
                break;

            default:
        }
        // Returns false for every item, including the handled sync item.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animation in reverse on the way back.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * The animation helpers find the item through getSyncMenuItemId(), not through
     * R.id.action_sync as onPrepareOptionsMenu does.
     */
    private void startSyncAnimation() {
        if (m_optionsMenu != null)
            _syncController.startSyncAnimation(this, m_optionsMenu.findItem(getSyncMenuItemId()));
    }

    private void stopSyncAnimation() {
        if (m_optionsMenu != null)
            _syncController.stopSyncAnimation(m_optionsMenu.findItem(getSyncMenuItemId()));
    }

    private void updateSyncAnimation() {
        if (m_optionsMenu != null)
            _syncController.updateSyncAnimation(this, m_optionsMenu.findItem(getSyncMenuItemId()));
    }

    private boolean isSyncingAnimationShowing() {
        return m_optionsMenu == null ? false : _syncController.isSyncingAnimationShowing(m_optionsMenu.findItem(getSyncMenuItemId()));
    }

    /**
     * Id of the menu item in the subclass's menu that shows the sync animation.
     */
    protected abstract int getSyncMenuItemId();

    @Override
    public void onSyncFinished() {
        // run in UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSyncAnimation();
            }
        });

    }
}
