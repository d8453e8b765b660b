/*
 * Holds the outcome of a sync registration request: a numeric status that is compared with the
 * STATUS_ constants, plus an optional server message, client token and subscription status decoded
 * from the same reply. RegistrationResponseParser fills it through the setters.
 */
package com.melrator.viira_android.sync;

public class RegistrationResponse {
	public final static int STATUS_ALREADY_REGISTERED = -2;
	public final static int STATUS_NETWORK_ERROR = -7;
	public final static int STATUS_NETWORK_SSL_ERROR = -8;
	public final static int STATUS_ERROR = -1;
	public final static int STATUS_INVALID_EMAIL = -6;
	public final static int STATUS_LOGIN_FAILED = -3;
	public final static int STATUS_OK = 1;
	
	private int m_status;
	private String m_message;
	private String m_clientToken;
	private SubscriptionStatusResponse m_subsStatusResponse;
	
	/**
	 * Leaves the status at 0, which matches none of the constants, so isOK stays false until
	 * setStatus is called.
	 */
	public RegistrationResponse() {
	}

	public RegistrationResponse(int status) {
		m_status = status;
	}

	public int getStatus() {
		return m_status;
	}

	public void setStatus(int status) {
		m_status = status;
	}
	
	public String getMessage() {
		return m_message;
	}

	public void setMessage(String message) {
		m_message = message;
	}

	public String getClientToken() {
		return m_clientToken;
	}

	public void setClientToken(String clientToken) {
		m_clientToken = clientToken;
	}
	
	/**
	 * Only STATUS_OK counts as success; any other code, including one outside the constants,
	 * returns false.
	 */
	public boolean isOK() {
		return m_status == STATUS_OK;
	}

	public SubscriptionStatusResponse getSubscriptionStatusResponse() {
		return m_subsStatusResponse;
	}

	public void setSubscriptionStatusResponse(
			SubscriptionStatusResponse subsStatusResponse) {
		this.m_subsStatusResponse = subsStatusResponse;
	}
}
