/*
 * Lets the user unlock the full version by sending an email and password to the activation server
 * and storing the license key it returns. onResume fills the fields from saved settings and shows
 * the current activation state. The button handler starts an AsyncTask: onPreExecute reads the
 * fields on the UI thread, doInBackground posts the form and parses the JSON reply, and
 * onPostExecute picks a dialog from the reply's status code. A returned key is stored through the
 * state manager only after it validates against the entered email.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.ViiraStateManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WirelessActivation extends Activity {	
	
	private ViiraStateManager _stateManager;
	private SettingsDBAdapter _settings;
	private Button m_activateBtn;
	private ProgressBar m_progressBar;
	private ActivateWirelesslyTask m_activateTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wireless_activation);		
		
		m_progressBar = (ProgressBar)
				findViewById(R.id.full_version_wireless_activation_progress); 
		m_activateBtn = (Button) findViewById(R.id.activate_button);
		
		_stateManager = ViiraApp.getInstance().getStateManager();
		_settings = ViiraApp.getInstance().getSettingsDBAdapter();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Only a non-empty saved value is written into a field, so an empty setting leaves the
        // field's current text in place.
        String email = _settings.getEmail();
        if(email != null && !"".equals(email))
        	((EditText) findViewById(R.id.editEmail)).setText(email);
        
        String password = _settings.getPassword();
        if(password != null && !"".equals(password))
        	((EditText) findViewById(R.id.editPassword)).setText(password);
        
        updateActivationStatus();
	}
	
	/**
	 * While a request runs, the progress bar is shown and the button is disabled, so a second
	 * request cannot be started from the button.
	 */
	private void updateUI(boolean isActivating) {
		int progressBarVisibility = isActivating ? ProgressBar.VISIBLE : ProgressBar.GONE;
		m_progressBar.setVisibility(progressBarVisibility);
		m_activateBtn.setEnabled(!isActivating);
	}
	
	/**
	 * The key-entered branch is reached only when the full version is not activated, so a stored
	 * key that did not activate it shows the invalid-key message.
	 */
	private void updateActivationStatus() {
		TextView activation_status = (TextView)findViewById(R.id.activation_status);
        if(_stateManager.isFullVersionActivated())
        	activation_status.setText(R.string.activation_status_full_version);
        else if(_stateManager.isLicenseKeyEntered())
        	activation_status.setText(R.string.activation_status_invalid_key);
        else
        	activation_status.setText(R.string.activation_status_free_version);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so no dialog is
		// built for an activity that is gone.
		if(m_activateTask != null) {
			m_activateTask.cancel(false);
		}
	}
	
	/**
	 * Any earlier task is cancelled, with interruption, before a new one starts, so only the
	 * newest request's result is handled.
	 */
	public void onActivateFullVersion(View v) {
		if(m_activateTask != null) {
			m_activateTask.cancel(true);
		}
		
		m_activateTask = new ActivateWirelesslyTask();
		m_activateTask.execute(null, null);
	}	
	
	private class ActivateWirelesslyTask extends AsyncTask<Void, Void, JSONObject> {
		
		private String _email;
		private String _password;
		private Exception _internalException;
		
		@Override
		protected void onPreExecute() {			
			// The views are read here on the UI thread, and doInBackground uses only the copied
			// strings.
			_email = 
				((EditText)findViewById(R.id.editEmail)).getText().toString();
			// Example: "  Name " becomes "name"; this normalized form is also the one saved and
			// checked against the license key.
			_email  = _email.trim().toLowerCase();
			_password = 
				((EditText)findViewById(R.id.editPassword)).getText().toString();
			updateUI(true);
			super.onPreExecute();
		}		

		/**
		 * Any failure is kept in _internalException and null is returned: network errors, an HTTP
		 * status of 300 or above (BasicResponseHandler throws for these) or a reply that is not
		 * JSON.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLS.ACTIVATE_FULL_VERSION_URL);
			
			JSONObject jsonResponse = null;
			try {
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("email", _email));
		        nameValuePairs.add(new BasicNameValuePair("password", _password));
		        // The server receives three form fields: email, password and a fixed product name.
		        nameValuePairs.add(new BasicNameValuePair("product", "Viira 5"));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);			        
		        jsonResponse = new JSONObject(response);
		        
			} catch (Exception ex) {
				_internalException = ex; 
			} 
			
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			updateUI(false);
			
			// updateUI runs first, so the button is re-enabled even when the result is dropped.
			if(isCancelled()) {
				return;
			}
			
			if(_internalException != null) {
				handleExceptionOnUIThread(_internalException);
			} 
			else {		
				try {
					// Status 2 means the credentials were rejected and are not saved; for every
					// other code they are saved, so the next onResume fills them in.
					int statusCode = response.getInt("status");			
					if(statusCode != 2) {
						_settings.setEmail(_email);
						_settings.setPassword(_password);
					}

				// One builder per reply; each case sets up and shows at most one dialog.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WirelessActivation.this);
				switch (statusCode) {
					case 2:
						alertBuilder
						.setTitle("Authentication Failure")							
						.setMessage("Invalid email and/or password. Please try again.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
						alertBuilder.create().show();
						break;
						
					case 3:
						_settings.setEmail(_email);
						_settings.setPassword(_password);
						alertBuilder
						.setTitle("Not A Buyer")							
						.setMessage("Our records indicate that you have not purchased Viira 5." + 
								" If you believe this is in error please contact support@vendor.example" +
								" for further assistance.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
						alertBuilder.create().show();											
						break;
					case 1:
						_settings.setEmail(_email);
						_settings.setPassword(_password);
						
						// optString with a null default returns null when the reply has no
						// license_key, which leads to the "No license key" dialog.
						if(response.optString("license_key", null) != null) {
							String licenseKey = response.getString("license_key");
							LicenseKeyValidator licValidator = new LicenseKeyValidator();
							// The key is checked against the lowercased email; only a passing key
							// is stored, and loadState reloads the state so isFullVersionActivated
							// reflects it.
							if(licValidator.checkLicenseKey_V5(licenseKey,_email)) {
								_stateManager.setLicenseKey(licenseKey);
								_stateManager.loadState();
								
								alertBuilder
								.setTitle("Activation Success")							
								.setMessage(
										"License key successfully retrieved. Full version activated")
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.dismiss();
										// Closes the activity only after the success dialog is
										// dismissed.
										finish();
									}
								});
								alertBuilder.create().show();	
							} else {								
								alertBuilder
								.setTitle("Invalid license key")							
								.setMessage(
										"The retrieved license key is invalid."
										+ " Please contact support@helpdesk.example for further assistance.")
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.dismiss();
									}
								});
								alertBuilder.create().show();	
							}
						} else {							
							alertBuilder
							.setTitle("No license key")							
							.setMessage(
									"Unable to retrieve license key from server."
									+ " Please contact support@helpdesk.example for further assistance.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.dismiss();
								}
							});
							alertBuilder.create().show();
						}
						break;
					// Other codes show no dialog, but the credentials have already been saved
					// above.
					default:
				}		
				} catch(Exception ex) {
					handleExceptionOnUIThread(ex);
				}
				
				// The status text is refreshed after every reply that reaches this branch,
				// including one whose handling threw.
				updateActivationStatus();
			}								
		}		
		
		private void handleExceptionOnUIThread(Exception ex) {
		}
	}
}
