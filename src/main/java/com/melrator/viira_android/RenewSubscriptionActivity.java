/*
 * Screen for renewing the Pro subscription through three routes: a direct purchase, a Google Play
 * in-app purchase, or activating an existing renewal. A headless InAppPurchaseFragment handles
 * billing and reports back through the callback interface, either disabling the Play button when
 * billing is missing or closing the screen once a purchase completes. Activity results go to that
 * fragment first. The subscription status line is refreshed on every resume, so changes made on
 * other screens show when the user returns.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

public class RenewSubscriptionActivity extends AppCompatActivity
    implements View.OnClickListener, InAppPurchaseFragment.InAppPurchaseCallbackInterface
{
    private ViiraStateManager m_stateManager;
    private SyncProperties m_syncProperties;
    private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter;
    private InAppPurchaseFragment m_inAppPurchaseFragment;
    private TextView m_statusField;
    private Button m_buyFromGooglePlayBtn;

    @Override
    public void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renew_subscription);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Renew Viira Pro");

        m_stateManager = ViiraApp.getInstance().getStateManager();
        m_syncProperties = ViiraApp.getInstance().getSyncProperties();
        m_inAppPurchaseDbAdapter = ViiraApp.getInstance().getInAppPurchasesDBAdapter();

        Button buyDirectBtn = (Button)findViewById(R.id.buy_direct_btn);
        buyDirectBtn.setOnClickListener(this);
        m_buyFromGooglePlayBtn = (Button)findViewById(R.id.buy_google_play_btn);
        m_buyFromGooglePlayBtn.setOnClickListener(this);
        Button activateBtn = (Button)findViewById(R.id.activate_renewal_btn);
        activateBtn.setOnClickListener(this);
        m_statusField = (TextView)findViewById(R.id.warning_message_text_view);
        // The fragment is added with a tag and no container, so it has no view of its own and only
        // supplies billing logic and callbacks.
        m_inAppPurchaseFragment = new InAppPurchaseFragment();
        m_inAppPurchaseFragment.setPurchaseNotificationCallback(this);
        getFragmentManager().beginTransaction().add(m_inAppPurchaseFragment, "inappfragment").commit();
    }

    private void updateStatusField()
    {
        m_statusField.setVisibility(View.VISIBLE);
        m_statusField.setTextColor(Color.RED);

        // Checked in this order: expiring-soon wins over expired and active. When none of the
        // three holds, the line is hidden.
        if (m_stateManager.isSyncSubscriptionExpiringSoon())
        {
                m_statusField.setText("Your Viira Pro subscription expires soon!");
        }
        else if (m_stateManager.isSyncSubscriptionExpired())
        {
            m_statusField.setText("Your Viira Pro subscription has expired!");
        }
        else if (m_stateManager.isSyncSubscriptionActivated())
        {
            m_statusField.setText("Your Viira Pro subscription is currently active.");
            // Only the active state overrides the red color set above.
            m_statusField.setTextColor(Color.GREEN);
        }
        else
        {
            m_statusField.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The home/up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateStatusField();
    }

    @Override
    public void onClick(
        View v)
    {
        switch (v.getId())
        {
            case R.id.buy_direct_btn:
                onBuyDirectClicked();
                break;

            case R.id.buy_google_play_btn:
                m_inAppPurchaseFragment.buyViiraProFromGooglePlay();
                break;

            case R.id.activate_renewal_btn:
                startActivity(new Intent(this, ActivateViiraPro.class));
                break;

        }
    }
    
    private void onBuyDirectClicked()
    {
        // Passes the stored sync username to the shared renewal helper, so the direct purchase can
        // be tied to that account.
        Util.onRenewSubscription(this, m_syncProperties.getSyncUsername());
    }

    @Override
    protected void onActivityResult(
        int requestCode, 
        int resultCode, 
        Intent data)
    {
        // The billing fragment gets the first chance at the result; only results it does not claim
        // go to the default handling.
        if (!m_inAppPurchaseFragment.handleParentActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void billingUnavailable()
    {
        // Posted to the UI thread so the button and toast are touched from the main thread
        // whatever thread invokes this callback.
        runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    m_buyFromGooglePlayBtn.setEnabled(false);
                    Toast.makeText(RenewSubscriptionActivity.this, "Google Play in-app billing support not detected.", Toast.LENGTH_SHORT).show();
                }
            });
    }
    
    @Override
    public void purchaseCompleted()
    {
        // A completed purchase ends the renewal flow by closing the screen.
        finish();
    }
}
