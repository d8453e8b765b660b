/*
 * Activates the sync subscription in one of two ways: by asking the server (wireless) or by
 * checking a typed code on the device (manual). Both buttons are enabled only once the user is
 * registered for sync, and updateUI checks this again on every resume. Wireless activation runs
 * SubscriptionStatusChecker in an AsyncTask, showing the progress bar and disabling the button
 * while it runs. Afterwards it shows an error, a server system message, or the success or expired
 * dialog. Manual activation checks the code with LicenseKeyValidator and stores it when valid. The
 * success dialog finishes the activity; the expired dialog offers RenewSubscriptionActivity.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SubscriptionStatusChecker;
import com.melrator.viira_android.sync.SubscriptionStatusResponse;
import com.melrator.viira_android.sync.SyncProperties;

public class ActivateViiraPro extends AppCompatActivity implements View.OnClickListener {

	private ViiraStateManager m_stateManager;
	private SyncProperties m_syncProperties;
	
	//Widgets
	private Button m_activateWirelesslyBtn;
	private Button m_activateManuallyBtn;
	private ProgressBar m_progressBar;
	private TextView m_wirelessActivationErrorMsg;
	private TextView m_warningSyncLoginRequiredText;
	private TextView m_activationCodeText;

	/**
	 * Most recently started wireless task; each button press replaces it, and only this one is
	 * cancelled in onDestroy.
	 */
	private ActivateWirelesslyAsyncTask m_activateAsyncTask;
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_viira_pro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		// set the Home button to be shown as ^ on the Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		setTitle("Activate Viira Pro");

        m_stateManager = ViiraApp.getInstance().getStateManager();
        m_syncProperties = ViiraApp.getInstance().getSyncProperties();
        
        m_activateWirelesslyBtn = (Button)findViewById(R.id.activate_wirelessly_btn);
        m_activateManuallyBtn = (Button)findViewById(R.id.activate_manually_btn);
        m_progressBar = (ProgressBar)findViewById(R.id.wireless_activation_progress_bar);
        m_wirelessActivationErrorMsg = (TextView)findViewById(R.id.wireless_activation_error_msg);
        m_warningSyncLoginRequiredText = (TextView)findViewById(R.id.warning_sync_service_login_required);
        m_activationCodeText = (TextView)findViewById(R.id.activation_code_edit_text);
        
        m_activateWirelesslyBtn.setOnClickListener(this);
        m_activateManuallyBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume(); 
        updateUI();
    }    
    
    private void updateUI() {
    	boolean syncActivated = m_stateManager.isRegisteredForSync();
    	
    	// When not registered, the login warning is shown and both activation buttons are
    	// disabled; registering elsewhere and coming back re-enables them through onResume.
    	m_warningSyncLoginRequiredText.setVisibility(syncActivated ? View.GONE : View.VISIBLE);

    	m_activateWirelesslyBtn.setEnabled(syncActivated);
        m_activateManuallyBtn.setEnabled(syncActivated);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.activate_wirelessly_btn: onActivateWirelessly(); break;
			case R.id.activate_manually_btn: onActivateManually(); break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
             case android.R.id.home:
             	finish();
                break;
             default:
                 result = super.onOptionsItemSelected(item);
        }

        return result;
    }	

    @Override
    public void onDestroy() {
    	
    	// cancel(true) interrupts the background check, and together with the isCancelled() guard
    	// in onPostExecute it keeps the task from touching this activity's views after
    	// destruction.
    	if (m_activateAsyncTask != null)
    		m_activateAsyncTask.cancel(true);
    	    	
    	super.onDestroy();
    }	
    
    private void onActivateWirelessly() {
    	m_activateAsyncTask = new ActivateWirelesslyAsyncTask();
    	m_activateAsyncTask.execute();    	
    }

    private void onActivateManually() {
    	// Trimmed first, so a code of only spaces counts as empty and gets the "Invalid Code"
    	// message.
    	String activationCode = m_activationCodeText.getText().toString().trim();
    	if (Util.isStrNullOrEmpty(activationCode))
    		showErrorMessage("Invalid Code", "Please enter the activation code");
    	else {

    		// Re-entering the code already stored in the sync properties is rejected before any
    		// validation runs.
    		if (activationCode.equals(m_syncProperties.getSyncSubscriptionCode())) {
    			showErrorMessage("Code Already Used", "Please enter a different code than the one you have already used.");
    		} else {
        		LicenseKeyValidator licenseValidator = new LicenseKeyValidator();
            	// The code is checked together with the sync username, so the same code can give
            	// different results for different accounts.
            	int codeState = licenseValidator.verifySyncSubscriptionCode(	m_syncProperties.getSyncUsername(),	activationCode);
            	
            	// 0 = invalid, 1 = valid, 2 = expired
            	switch (codeState) {
            	// The code is stored before updateUI and the dialog, so the dialog's OK, which
            	// finishes the activity, leaves the subscription saved. Results other than 0, 1
            	// and 2 give no feedback.
            	case 1:
            		m_stateManager.setSyncSubscriptionCode(activationCode);
            		updateUI();
            		showActivationSuccessDlg();
            		break;
            	case 0:
            		showErrorMessage(	"Invalid Activation Code", 
            							"Invalid activation code for Viira Sync account " + m_syncProperties.getSyncUsername() + ". " + 
            							"Make sure you have copied and pasted the code correctly.");
            		break;
            	
            	case 2:
            		showSubscriptionExpiredDlg();
            		break;
            	}
    		}
    		
    	}
    }

    /**
     * Plain one-button alert; OK only dismisses it and leaves the activity open.
     */
    private void showErrorMessage(String title, String errorMessage) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(title)
            .setMessage(errorMessage)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	@Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();            
                }
            })
            .create();
	        
        dialog.show();
    }
    
    /**
     * Runs the server check off the UI thread; onPreExecute and onPostExecute run on the UI thread
     * and may touch views.
     */
    private class ActivateWirelesslyAsyncTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Holds the results of checkSubscription() (error message, response and retrieved status)
    	 * that onPostExecute reads after doInBackground returns.
    	 */
    	SubscriptionStatusChecker m_statusChecker;
    	
    	public ActivateWirelesslyAsyncTask() {
    		m_statusChecker = new SubscriptionStatusChecker(ViiraApp.getInstance().getStateManager(), 
    				ViiraApp.getInstance().getSyncProperties());
    	}

    	@Override
		protected void onPreExecute() {
			// Clears the error from any earlier attempt before the new one starts.
			m_wirelessActivationErrorMsg.setText("");
        	m_wirelessActivationErrorMsg.setVisibility(View.GONE);
			activatingStateChanged(true);
		}

		@Override
    	protected Void doInBackground(Void... params) {    		
			m_statusChecker.checkSubscription();
		    return null;
    	}

    	@Override
        protected void onPostExecute(Void result) {
    		
    		// A cancelled task leaves the UI alone, so the progress bar is not reset either.
    		if (isCancelled()) return;
    		
    		activatingStateChanged(false);
    		
    		//an unexpected error?
    		if (m_statusChecker.getErrorMessage() != null) {
            	m_wirelessActivationErrorMsg.setText(m_statusChecker.getErrorMessage());
            	m_wirelessActivationErrorMsg.setVisibility(View.VISIBLE);
    		}
    		else {    		
    			SubscriptionStatusResponse subsStatusResponse = m_statusChecker.getSubscriptionStatusResponse();
    			// A system message from the server takes priority over the subscription status,
    			// and no status dialog is shown in that case.
    			if (subsStatusResponse.hasSystemMessage())
    				subsStatusResponse.getSystemMessage().processSystemMessage(ActivateViiraPro.this);
    			else {
    				// Status 1 means success; 2 and 3 both lead to the expired dialog; any other
    				// value shows nothing.
    				switch(m_statusChecker.getRetrievedSubscriptionStatus()) {
    					case 1: showActivationSuccessDlg(); break;
    					case 2: 
    					case 3: showSubscriptionExpiredDlg(); break;
    				}
    			}
    		}
    	}
    }
    
    private void showActivationSuccessDlg() {
    	AlertDialog dialog = new AlertDialog.Builder(ActivateViiraPro.this)
		.setTitle("Activation Successful")
		.setMessage("Your Viira Pro subscription has been activated successfully.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();            	
            	// Finishing returns to the screen that opened this one.
            	ActivateViiraPro.this.finish();
            }
        })
		.create();
		
    	dialog.show();
    }
    
    private void showSubscriptionExpiredDlg() {
    	AlertDialog dialog = new AlertDialog.Builder(ActivateViiraPro.this)
		.setTitle("Subscription Expired")
		.setMessage("Your Viira Sync Service subscription has expired. Please click below to renew it.")
		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        })
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	// Only OK leads to renewal; Close just dismisses the dialog and stays on this
            	// screen.
            	startActivity(new Intent(ActivateViiraPro.this, RenewSubscriptionActivity.class));
            	dialog.dismiss();
            }
        })
		.create();
		
    	dialog.show();
    }
    
    private void activatingStateChanged(boolean isActivating) {
    	m_progressBar.setVisibility(isActivating ? View.VISIBLE : View.GONE);
    	// The wireless button is disabled and dimmed to 60% opacity while a check runs, so a
    	// second task cannot start; the manual button is left as it is.
    	m_activateWirelesslyBtn.setEnabled(isActivating ? false : true );
    	m_activateWirelesslyBtn.setAlpha(isActivating ? 0.6f : 1.0f);
    }
    
}
