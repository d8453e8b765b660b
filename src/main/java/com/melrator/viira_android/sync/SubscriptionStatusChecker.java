/*
 * Asks the server for the current sync subscription state and applies it to local state.
 * checkSubscription posts the stored sync username and password hash as a form. It parses a 200
 * reply through SyncXMLProcessor and, unless the reply carries a processing error or a system
 * message, passes it to processStatusResponse. That method records the check time, may store a new
 * activation code via the state manager, and sets the retrieved status. Callers read the result
 * afterwards through the getters: an error message on failure, or the retrieved status on success.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.LicenseKeyValidator;
import com.melrator.viira_android.Util;
import com.melrator.viira_android.ViiraLog;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.ViiraStateManager;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SubscriptionStatusChecker {
	private ViiraStateManager m_stateManager;
	private SyncProperties m_syncProperties;
	/**
	 * An Integer, so it stays null on every path that does not reach
	 * setRetrievedSubscriptionStatus.
	 */
	private Integer m_retrievedSubscriptionStatus;
	/**
	 * Set on each failure path; it stays null if none of them ran.
	 */
	private String m_errorMessage;
	/**
	 * Kept so callers can inspect the parsed reply, including any system message, after
	 * checkSubscription returns.
	 */
	private SubscriptionStatusResponse m_statusResponse;
	
	public SubscriptionStatusChecker(ViiraStateManager stateManager, SyncProperties syncProps) {
		m_stateManager = stateManager;
		m_syncProperties = syncProps;
	}
	
	public void checkSubscription() {
		String responseBody = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(SyncParameters.SUBSCRIPTION_STATUS_URL);
		
		// Add parameters to the POST
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("email", m_syncProperties.getSyncUsername()));
        params.add(new BasicNameValuePair("pwhash", m_syncProperties.getSyncPasswordHash()));

		
		try {
			httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httppost);
			
			// Only a 200 status fills responseBody; any other code leaves it null, so the
			// empty-body branch below reports a network error.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseBody = EntityUtils.toString(entity, "UTF-8");
				}
			}
		} catch (SSLPeerUnverifiedException ex) {
			// This catch must come before the general Exception catch so that certificate failures
			// get their own message.
			ViiraLog.getInstance().logException("SSL Certificate error", ex);
			setErrorMessage("SSL Certificate error. " + ex.getMessage());
			return;
		} catch (Exception ex) {
			ViiraLog.getInstance().logException("Network Error:", ex);
			setErrorMessage("Network error while retrieving subscription info: " + ex.getMessage());
			return;
		}
		
		// Covers both a non-200 reply and a 200 reply with a missing or empty body.
		if (Util.isStrNullOrEmpty(responseBody)) {
			setErrorMessage("Network error while retrieving subscription status. Please try again or contact support for further assistance.");
		} else {
			try {
				SyncXMLProcessor syncXMLProcessor = new SyncXMLProcessor(m_syncProperties);
				m_statusResponse = syncXMLProcessor.parseSubscriptionResponse(responseBody);
				// The processing-error flag is checked first. A reply with a system message and no
				// error sets neither a status nor an error message, so callers must look at
				// getSubscriptionStatusResponse.
				if (m_statusResponse.hasProcessingError()) {
					ViiraLog.getInstance().error("Error extracting subscription status");
					ViiraLog.getInstance().error("Server XML Response: " + responseBody);
					setErrorMessage("Error processing subscription status. Please try again or contact support for further assistance.");
				} else if (!m_statusResponse.hasSystemMessage()) {
					processStatusResponse(m_statusResponse);
				}
			} catch (Exception ex) {
				ViiraLog.getInstance().logException("Error processing subscription status", ex);
				ViiraLog.getInstance().error("Server XML Response: " + responseBody);
				setErrorMessage("Error processing subscription status. Please try again or contact support for further assistance.");
			}
		}
	}
	
	public void processStatusResponse(SubscriptionStatusResponse statusResponse) {
		// The check time is recorded before any branch, so even a rejected or unchanged code
		// counts as a completed check.
		m_syncProperties.setLastSubscriptionCheck(new com.melrator.viira_android.model.Date());
		
		// The recurring status is stored whenever the flag is set. Only a value of 1 ends
		// processing here; any other value, such as 0, falls through to the one-off subscription
		// checks.
		if (statusResponse.hasRecurringSubscription()) {
			m_stateManager.setRecurringSubscriptionStatus(statusResponse.getRecurringSubscriptionStatus());
			if (statusResponse.getRecurringSubscriptionStatus() == 1) {
				//Yes, we have a recurring subscription and the status is OK.
				//There's no need to check the code and so on.
				
				setRetrievedSubscriptionStatus(1);
				return;
			} 	
		}

		// The code is validated only when the status is 1 and a code was sent; otherwise the
		// server's status is stored unchanged at the end.
		if (statusResponse.getSubscriptionStatus() == 1 && statusResponse.getActivationCode() != null) {
			String activationCode = statusResponse.getActivationCode();
			LicenseKeyValidator licenseKeyValidator = new LicenseKeyValidator();
			
			int codeState = licenseKeyValidator.verifySyncSubscriptionCode(m_syncProperties.getSyncUsername(), activationCode);

			// A result of 0 or 2 ends processing with an error and leaves the retrieved status
			// null.
			if (codeState == 0 || codeState == 2) {
				setErrorMessage("Invalid or expired activation code. Please contact support for further assistance.");
				return;
			}
			
			String currentActivationCode = m_syncProperties.getSyncSubscriptionCode();
			
			// The current code is read from the sync properties, while a new one is written
			// through the state manager. A repeat of the stored code is treated as a failure and
			// no status is set.
			if (!Util.isStrNullOrEmpty(currentActivationCode) && activationCode.equals(currentActivationCode)) {
				//The server's code is the same as the one we already have.
				
				setErrorMessage("Viira could not find a newer activation code than the one you already have. If you believe this is an error please contact support for further assistance.");
				return;
			}
			
			m_stateManager.setSyncSubscriptionCode(activationCode);
		}
		
		// Reached when no code check ran or when a new, accepted code was stored.
		setRetrievedSubscriptionStatus(statusResponse.getSubscriptionStatus());
	}
	
	private void setRetrievedSubscriptionStatus(int status) {
		this.m_retrievedSubscriptionStatus = status;
	}

	public Integer getRetrievedSubscriptionStatus() {
		return m_retrievedSubscriptionStatus;
	}
	
	public SubscriptionStatusResponse getSubscriptionStatusResponse() {
		return m_statusResponse;
	}
	
	private void setErrorMessage(String string) {
		m_errorMessage = string;
	}
	
	public String getErrorMessage() {
		return m_errorMessage;
	}
}
