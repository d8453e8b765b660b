/*
 * Confirmation screen shown after an in-app purchase: the user enters an email, and the purchase
 * is registered under it. A click validates the email and builds a license key from it. It then
 * writes the email and key into the settings store and into the stored purchase record, and hands
 * the record to a background upload task. While the upload runs, the input controls are disabled.
 * When it finishes, a dialog, or a toast if the screen is already gone, reports success or queued
 * delivery before the activity closes.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.InAppPurchase;
import com.melrator.viira_android.model.InAppPurchaseUploader;
import com.melrator.viira_android.ui.EmailSelectorFragment;

import java.security.NoSuchAlgorithmException;

public class RegisterPurchaseActivity extends Activity implements View.OnClickListener
{
    static final String TAG = "Viira";
    public static final String INTENT_EXTRA_INAPP_PURCHASE_ID = "purchase_id";
    private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter;
    private SettingsDBAdapter m_settingsDbAdapter;
    private Button m_registerButton;
    private long m_inAppPurchaseId;
    private EmailSelectorFragment m_emailSelector;
    private TextView m_errorMsgText;
    private boolean m_activityDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Defaults to -1 when the launching intent carries no purchase id; the value is only used
        // later to look up the record in onClick.
        m_inAppPurchaseId = getIntent().getLongExtra(INTENT_EXTRA_INAPP_PURCHASE_ID, -1);
        Log.d(
            TAG, 
            "Launching RegisterPurchaseActivity for in-app purchase " + 
            m_inAppPurchaseId);
        m_inAppPurchaseDbAdapter = ViiraApp.getInstance().getInAppPurchasesDBAdapter();
        m_settingsDbAdapter = ViiraApp.getInstance().getSettingsDBAdapter();
        setContentView(R.layout.register_purchase_activity);
        setTitle("Purchase Successful");
        // A transparent drawable replaces the action bar icon, so the title shows without a
        // visible icon.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent))); 

        m_registerButton = (Button)findViewById(R.id.register_purchase_btn);
        m_errorMsgText = (TextView)findViewById(R.id.email_error_msg);
        m_emailSelector = (EmailSelectorFragment) getFragmentManager().
            findFragmentById(R.id.reg_purchase_email_selector);
        m_registerButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        // Clears any earlier error first, so a click that passes both checks leaves no stale
        // message on screen.
        m_errorMsgText.setVisibility(View.GONE);
        // The email is trimmed before the empty check and the pattern check, so an input of only
        // spaces counts as empty.
        String emailAddress = m_emailSelector.getSelectedEmailAddress().trim();

        if (Util.isStrNullOrEmpty(emailAddress))
        {
            showErrorMessage("Please enter your email address!");
        }
        else
        {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
            {
                showErrorMessage("The email address you have entered appears to be invalid.");
            }
            else
            {
                String licenseKey = null;
                try
                {
                    new LicenseKeyValidator();
                    licenseKey = LicenseKeyValidator.createLicenseKey_V5(emailAddress);
                }
                catch (NoSuchAlgorithmException ex)
                {
                    ViiraLog.getInstance().logException("Error generating license key!", ex);
                }

                // The settings store is updated only when a key was produced. If generation threw,
                // the settings keep their earlier values, but the steps below still run with a
                // null key.
                if (licenseKey != null)
                {
                    m_settingsDbAdapter.setEmail(emailAddress);
                    m_settingsDbAdapter.setLicenseKey(licenseKey);
                }

                Log.d(TAG, "Adding email to the in-app purchase record");
                InAppPurchase iap = m_inAppPurchaseDbAdapter.findById(m_inAppPurchaseId);

                // With no matching record, nothing is uploaded; the dialog's OK button closes the
                // whole activity.
                if (iap == null)
                {
                    ViiraLog.getInstance().error("Error registering purchase: could not find purchase record.");
                    new AlertDialog.Builder(this).
                        setTitle("Registration Error").
                        setMessage("Error registering purchase: could not locate in-app purchase " +
                                   "record. Please contact support@vendor.example for further assistance.").
                        setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    RegisterPurchaseActivity.this.finish();
                                }
                            }).create().show();
                    return;
                }

                iap.setEmail(emailAddress);
                iap.setLicenseKey(licenseKey);
                // The record is saved locally before the upload starts, so the email and key stay
                // stored whatever the upload outcome.
                m_inAppPurchaseDbAdapter.updatePurchase(iap);
                new UploadPurchaseAsyncTask(iap).execute();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Set before the superclass call so that a pending UploadPurchaseAsyncTask, whose
        // onPostExecute reads this flag, sees the screen as gone and avoids building a dialog on
        // it.
        m_activityDestroyed = true;
        super.onDestroy();
    }

    /**
     * Error text stays visible until the next click hides it again.
     */
    private void showErrorMessage(
        String errorMessage)
    {
        m_errorMsgText.setVisibility(View.VISIBLE);
        m_errorMsgText.setText(errorMessage);
    }

    /**
     * true shows the progress bar, dims the email area to 60% opacity and disables the selector
     * and the register button, so no second upload can start while one is running; false undoes
     * all four.
     */
    private void registeringStateChanged(
        boolean isRegistering)
    {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.register_purchase_progress_bar);
        progressBar.setVisibility(isRegistering ? View.VISIBLE : View.GONE);
        findViewById(R.id.email_selector_area).setAlpha(isRegistering ? .6f : 1);
        m_emailSelector.setEnabled(!isRegistering);
        m_registerButton.setEnabled(!isRegistering);
    }
    
    /**
     * Upload an in-app purchase record asynchronously 
     */
    private class UploadPurchaseAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the record that was already updated with the email and key in onClick.
         */
        private InAppPurchase m_purchase;
        /**
         * Built with the activity's purchase adapter. Its hasUploadFailed result is read in
         * onPostExecute, after doInBackground has run uploadPurchase.
         */
        private InAppPurchaseUploader m_uploader;

        public UploadPurchaseAsyncTask(
            InAppPurchase purchase)
        {
            m_purchase = purchase;
            m_uploader = new InAppPurchaseUploader(RegisterPurchaseActivity.this.m_inAppPurchaseDbAdapter);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the controls are locked before the
            // upload begins.
            RegisterPurchaseActivity.this.registeringStateChanged(true);
        }

        @Override
        protected Void doInBackground(Void... nothingExpected)
        {
            m_uploader.uploadPurchase(m_purchase);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            RegisterPurchaseActivity.this.registeringStateChanged(false);
            String alertTitle = "Registration Success";
            String message = "Your purchase was registered successfully. Your license key was " +
                "emailed to " + m_purchase.getEmail() + ".";

            // The success text is the default; a failed upload only swaps in a different title and
            // a message saying the record is queued for later delivery.
            if (m_uploader.hasUploadFailed())
            {
                alertTitle = "Purchase Registration";
                message = "Your purchase record is queued for delivery and will be uploaded at " +
                    "the next available opportunity. Your license key will be emailed to " + 
                    m_purchase.getEmail() + ".";
            }

            // A destroyed activity can no longer host a dialog, so the message goes out as a toast
            // on the application context instead.
            if (m_activityDestroyed)
            {
                Toast.makeText(ViiraApp.getAppContext(), message, Toast.LENGTH_LONG).show();
            }
            else
            {
                new AlertDialog.Builder(RegisterPurchaseActivity.this).setTitle(alertTitle).
                setMessage(message).
                setPositiveButton(
                    "OK", 
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // The screen may be destroyed while the dialog is open, so finish is
                            // only called if it is still alive.
                            if (!m_activityDestroyed)
                            {
                                RegisterPurchaseActivity.this.finish();
                            }
                        }
                    }).
                setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        // Back or outside-tap cancellation closes the activity the same way as OK.
                        public void onCancel(
                            DialogInterface dialog)
                        {
                            dialog.dismiss();
                            if (!m_activityDestroyed)
                            {
                                RegisterPurchaseActivity.this.finish();
                            }
                        }
                    }).create().show();
            }
        }
    }
}
