/*
 * Carries a decoded subscription status reply from SyncXMLProcessor to SubscriptionStatusChecker.
 * It holds a subscription status and a recurring-subscription status, both 0 until set, an
 * activation code with its expiry text, and flags for a recurring subscription and a processing
 * error. Presence checks are derived: hasActivationCode treats null or empty as absent, and
 * hasSystemMessage treats null as absent.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.Util;

public class SubscriptionStatusResponse {
	private int m_subscriptionStatus = 0;
	private int m_recurringSubscriptionStatus = 0;
	/**
	 * SubscriptionStatusChecker tests this first and uses none of the other fields when it is
	 * true.
	 */
	private boolean m_hasProcessingError;
	private String m_activationCode;
	private String m_codeExpiryStr;
	/**
	 * Kept separately from m_recurringSubscriptionStatus; the checker reads that status only when
	 * this flag is true.
	 */
	private boolean m_hasRecurringSubscription;
	private SystemMessage m_systemMessage;
	
	public int getSubscriptionStatus() {
		return m_subscriptionStatus;
	}
	public void setSubscriptionStatus(int subscriptionStatus) {
		this.m_subscriptionStatus = subscriptionStatus;
	}
	public String getActivationCode() {
		return m_activationCode;
	}
	public void setActivationCode(String activationCode) {
		m_activationCode = activationCode;
	}
	public String getActivationCodeExpiryStr() {
		return m_codeExpiryStr;
	}
	public void setActivationCodeExpiryStr(String codeExpiryStr) {
		m_codeExpiryStr = codeExpiryStr;
	}
	
	public boolean hasRecurringSubscription() {
		return m_hasRecurringSubscription;
	}
	public void setHasRecurringSubscription(boolean hasRecurringSubscription) {
		m_hasRecurringSubscription = hasRecurringSubscription;
	}
	public int getRecurringSubscriptionStatus() {
		return m_recurringSubscriptionStatus;
	}
	public void setRecurringSubscriptionStatus(int recurringSubscriptionStatus) {
		m_recurringSubscriptionStatus = recurringSubscriptionStatus;
	}
	public boolean hasProcessingError() {
		return m_hasProcessingError;
	}
	public void setProcessingError(boolean processingError) {
		this.m_hasProcessingError = processingError;
	}
	
	/**
	 * An empty code counts as absent here, while SubscriptionStatusChecker tests getActivationCode
	 * only for null.
	 */
	public boolean hasActivationCode() {
		return !Util.isStrNullOrEmpty(m_activationCode);
	}
	
	public SystemMessage getSystemMessage() {
		return m_systemMessage;
	}
	
	public void setSystemMessage(SystemMessage systemMessage) {
		this.m_systemMessage = systemMessage;
	}
	
	public boolean hasSystemMessage() {
		return m_systemMessage != null;
	}
	
}
