/*
 * Shows cloud sync details and the state of the sync subscription, with links to renew or upgrade.
 * Registration status, username and last sync time come from SyncProperties and are filled in once
 * in onCreate. The status rows, warning, activation-code area and renewal area are recomputed in
 * updateUI on every onResume, so they reflect changes made on the renew or upgrade screens. The
 * shared onClick routes the renew link and button to RenewSubscriptionActivity and the upgrade
 * link to UpgradeActivity.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

public class CloudSyncInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private SyncProperties m_syncProperties;
    private ViiraStateManager m_stateManager;
    /**
     * These views are looked up once in onCreate and then shown or hidden by updateUI.
     */
    private View m_fullVersionRow;
    private View m_freeTrialRow;
    private View m_expiredRow;
    private TextView m_warningTextView;
    private View m_activationCodeArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_sync_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_cloud_sync_white_48dp);
        setTitle(getString(R.string.cloud_sync_info));

        m_syncProperties = ViiraApp.getInstance().getSyncProperties();
        m_stateManager = ViiraApp.getInstance().getStateManager();

        TextView syncStatusTextView = (TextView)findViewById(R.id.sync_info_sync_activated);
        // When the user is not registered for sync, the username and last-sync fields show "N/A"
        // instead of stored values.
        syncStatusTextView.setText(m_syncProperties.isRegisteredForSync() ? "Yes" : "No");

        TextView usernameTextView = (TextView)findViewById(R.id.sync_info_username);
        usernameTextView.setText(m_syncProperties.isRegisteredForSync() ? m_syncProperties.getSyncUsername() : "N/A");

        TextView lastSyncTextView = (TextView)findViewById(R.id.sync_info_last_sync);
        lastSyncTextView.setText(m_syncProperties.isRegisteredForSync() ? m_syncProperties.getLastSync() : "N/A");

        m_fullVersionRow = findViewById(R.id.status_row_full_version);
        m_freeTrialRow = findViewById(R.id.status_row_free_trial);
        m_expiredRow = findViewById(R.id.status_row_expired);
        m_warningTextView = (TextView)findViewById(R.id.warning_sync_expiring);
        m_activationCodeArea = findViewById(R.id.activation_code_area);

        TextView renewTextView = (TextView)findViewById(R.id.renew_link);
        renewTextView.setOnClickListener(this);
        TextView upgrade = (TextView)findViewById(R.id.upgrade_link);
        upgrade.setOnClickListener(this);

        Button renewButton = (Button)findViewById(R.id.renew_button);
        renewButton.setOnClickListener(this);
    }

    private void updateUI() {

        // Every toggled view is reset to GONE first, so each refresh starts from a clean state and
        // at most one of the three status rows ends up visible.
        m_fullVersionRow.setVisibility(View.GONE);
        m_freeTrialRow.setVisibility(View.GONE);
        m_expiredRow.setVisibility(View.GONE);
        m_warningTextView.setVisibility(View.GONE);
        m_activationCodeArea.setVisibility(View.GONE);

        // Checks run in priority order: expired, then expiring soon, which still shows the
        // full-version row alongside the warning, then activated, and finally free trial.
        if(m_stateManager.isSyncSubscriptionExpired()) {
            m_warningTextView.setText("Your Viira Pro subscription has expired! Renew now to continue syncing.");
            m_warningTextView.setVisibility(View.VISIBLE);
            m_expiredRow.setVisibility(View.VISIBLE);
        } else if(m_stateManager.isSyncSubscriptionExpiringSoon()) {
            m_warningTextView.setText("Your Viira Pro subscription will expire soon! Renew now to continue syncing.");
            m_warningTextView.setVisibility(View.VISIBLE);
            m_fullVersionRow.setVisibility(View.VISIBLE);
        } else {
            if(m_stateManager.isSyncSubscriptionActivated()) {
                m_fullVersionRow.setVisibility(View.VISIBLE);
            } else {
                m_freeTrialRow.setVisibility(View.VISIBLE);
            }
        }

        // Show activation code details for activation-code subscriptions.
        if(m_stateManager.getActivationCodeSubscriptionStatus() == 1) {
            m_activationCodeArea.setVisibility(View.VISIBLE);
            TextView activationCodeTextView = (TextView)findViewById(R.id.activation_code_text);
            activationCodeTextView.setText(m_syncProperties.getSyncSubscriptionCode());

            TextView activationCodeExpiryTextView = (TextView)findViewById(R.id.activation_code_expiry);
            // The expiry date is formatted as a day string by Util.getDayDisplayString.
            activationCodeExpiryTextView.setText(Util.getDayDisplayString(m_syncProperties.getSyncSubscriptionExpiryDate()));
        }

        View renewalArea = findViewById(R.id.renewal_area);
        // The renewal area is hidden only when the subscription is neither activated nor expired,
        // for example during a running free trial.
        renewalArea.setVisibility(m_stateManager.isSyncSubscriptionActivated() || m_stateManager.isSyncSubscriptionExpired() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation simply finishes this activity and returns to whatever screen launched
            // it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.renew_link:
            // Both renew controls fall through to the same branch and open the same screen.
            case R.id.renew_button:
                startActivity(new Intent(this, RenewSubscriptionActivity.class));
                break;
            case R.id.upgrade_link:
                startActivity(new Intent(this, UpgradeActivity.class));
                break;
        }
    }
}
