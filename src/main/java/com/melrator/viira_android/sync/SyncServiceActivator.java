/*
 * Talks to the sync server to register a new account, activate this client for an existing one, or
 * log in again with a new password. Each call lower-cases the email, hashes the password with
 * hashPassword, builds form fields in prepareParameters, and sends them through postRequest, which
 * turns the reply or a failure into a RegistrationResponse. After a successful register or
 * activate, processRegResponse saves the credentials and token in SyncProperties and updates
 * ViiraStateManager; relogin saves only the new hash.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.Util;
import com.melrator.viira_android.ViiraApp;
import com.melrator.viira_android.ViiraLog;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.model.InAppPurchase;
import com.melrator.viira_android.model.ViiraStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SyncServiceActivator {

	private static final String REGISTER_URL = SyncParameters.SYNC_REGISTRATION_URL;
	private static final String ACTIVATE_URL = SyncParameters.SYNC_ACTIVATION_URL;
	private static final String RELOGIN_URL = SyncParameters.SYNC_RELOGIN_URL;

	private ViiraStateManager m_stateManager;	
	private SyncProperties _syncProps;
	private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter;
	
	public SyncServiceActivator(SyncProperties syncProps, ViiraStateManager stateManager, InAppPurchaseDBAdapter inAppPurchaseDbAdapter) {
		m_stateManager = stateManager;
		_syncProps = syncProps;
		m_inAppPurchaseDbAdapter = inAppPurchaseDbAdapter;
	}

	public RegistrationResponse registerForSync(String originalEmail, String password, boolean keepUpdated) {
		String pwdHash = hashPassword(password);
		// Locale.ROOT keeps the lowering the same under every device locale; under a Turkish
		// locale "I" would otherwise become a dotless i. The lowered form is both sent and saved
		// as the username.
		String email = originalEmail.toLowerCase(Locale.ROOT); //normalise email address
		List<NameValuePair> params = prepareParameters(email, pwdHash);
		params.add(new BasicNameValuePair("keep_updated", keepUpdated ? "1" : "0"));
		RegistrationResponse regResponse = postRequest(REGISTER_URL, params);
		processRegResponse(regResponse, email, pwdHash);
		return regResponse;
	}

	public RegistrationResponse activateClient(String originalEmail, String pwd) {		
		String pwdHash = hashPassword(pwd);
		String email = originalEmail.toLowerCase(Locale.ROOT); //normalise email address
		List<NameValuePair> params = prepareParameters(email, pwdHash);
		RegistrationResponse regResponse = postRequest(ACTIVATE_URL, params);
		processRegResponse(regResponse, email, pwdHash);
		return regResponse;
	}

	/**
	 * Attempts to re-authenticate Viira Sync with the entered password and if successful replaces the password hash in SyncProperties with provided password hash.
	 * @param pwd The password to relogin with.
	 * @return The server response.
	 */
	public RegistrationResponse relogin(String pwd) {		
		String pwdHash = hashPassword(pwd);
		// Takes the username saved by an earlier register or activate, so one of those must have
		// succeeded first; only the hash is updated here, and only on an OK reply.
		String email = _syncProps.getSyncUsername().toLowerCase(Locale.ROOT); //normalise email address
		List<NameValuePair> params = prepareParameters(email, pwdHash);
		RegistrationResponse regResponse = postRequest(RELOGIN_URL, params);
		if (regResponse.isOK()) {
			_syncProps.setSyncPasswordHash(pwdHash);
		}
		return regResponse;
	}

	/**
	 * Processes the server response from register and activate calls; i.e. updates properties and state in SyncProperties and ViiraStateManager.
	 * @param regResponse
	 * @param email
	 * @param pwdHash
	 */
	private void processRegResponse(RegistrationResponse regResponse, String email, String pwdHash) {
		// A failed or network-error reply leaves all saved settings and state untouched. On OK the
		// steps run in order: credentials and token are saved, the client is marked registered and
		// the free trial started, any subscription status in the reply is applied, and last any
		// unfinalized pro purchase in the database is tied to the account.
		if (regResponse.isOK()) {			
			_syncProps.setSyncUsername(email);
			_syncProps.setSyncPasswordHash(pwdHash);
			_syncProps.setClientToken(regResponse.getClientToken());
			m_stateManager.setRegisteredForSync(true);			
			m_stateManager.startSyncFreeTrial();
			SubscriptionStatusResponse subsStatus = regResponse.getSubscriptionStatusResponse();
			if (subsStatus != null) {
				SubscriptionStatusChecker subsStatusChecker = new SubscriptionStatusChecker(m_stateManager, _syncProps);
				subsStatusChecker.processStatusResponse(subsStatus);
			}
			InAppPurchase pendingViiraProPurchase = m_inAppPurchaseDbAdapter.getUnfinalizedViiraProPurchase(); 
			if (pendingViiraProPurchase != null) {
				m_stateManager.activateSyncSubscriptionForPurchase(pendingViiraProPurchase);
			}
		}
	}
	
	protected List<NameValuePair> prepareParameters(String email, String pwdHash) {
		// Builds the six form fields shared by all three calls: email, password hash, OS name and
		// version, device model and app version; registerForSync appends keep_updated as "1" or
		// "0".
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("pwhash", pwdHash));		
		nameValuePairs.add(new BasicNameValuePair("client_os", "Android"));
		nameValuePairs.add(new BasicNameValuePair("client_os_descr", Util.getOSVersion()));
		nameValuePairs.add(new BasicNameValuePair("client_name", Util.getDeviceModel()));
		nameValuePairs.add(new BasicNameValuePair("version", Util.getViiraVersion(ViiraApp.getAppContext())));
		return nameValuePairs;
	}
	
	private String hashPassword(String password) {
		return Util.md5(password);
	}	
		
	protected RegistrationResponse postRequest(String url, List<NameValuePair> params) {
        // A new client is made per request, and its connection manager is shut down in finally on
        // success and on every error path.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = null;
        
        try {
        	httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
       		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
       		// BasicResponseHandler returns the body as a string and throws for HTTP status 300 and
       		// above, so such replies end in the generic catch as STATUS_NETWORK_ERROR.
       		response = httpclient.execute(httppost, responseHandler);
       		return new RegistrationResponseParser().parseRegistrationResponse(response);
       	} catch (SSLPeerUnverifiedException sslException) {
       		ViiraLog.getInstance().logException("SSL Certificate error", sslException);
       		return new RegistrationResponse(RegistrationResponse.STATUS_NETWORK_SSL_ERROR);
       	} catch (Exception ex) {
       		ViiraLog.getInstance().logException("Network Error:", ex);
       		return new RegistrationResponse(RegistrationResponse.STATUS_NETWORK_ERROR);
       	} finally {
       		httpclient.getConnectionManager().shutdown();
       	}
        
	}


}
