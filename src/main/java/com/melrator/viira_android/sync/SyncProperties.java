/*
 * Keeps sync settings as named rows of the sync_props table through the parent adapter's typed get
 * and set property calls, one string key per setting. Six settings (last updated, last sync,
 * client token, password hash, registration flag, username) are held in a field of this object
 * after the first read, and their setters write the field and the table together. The
 * subscription, trial, reminder and disconnect settings are read from and written to the table on
 * every call. Because the cache lives in this object, a value written through another instance or
 * straight to the table is not seen here once its field is filled.
 */
package com.melrator.viira_android.sync;

import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.db.PropertyTableDBAdapter;
import com.melrator.viira_android.model.Date;

/**
 * Adapter class for storing synchronization properties in sync_props table.
 *
 */
public class SyncProperties extends PropertyTableDBAdapter {
	
	/**
	 * Recurring subscription states as stored under the recurring_subs_status key; NONE is also
	 * the fallback passed to getIntProperty when reading it.
	 */
	public static final int SUBSCRIPTION_STATUS_NONE = 0;
	public static final int SUBSCRIPTION_STATUS_FULL = 1;
	public static final int SUBSCRIPTION_STATUS_CANCELLED = 2;
	public static final int SUBSCRIPTION_STATUS_EXPIRED = 3;
	
	/**
	 * Keys of rows in the table, one per setting; renaming a key leaves values already saved under
	 * the old key unreachable.
	 */
	private static final String LAST_SUCCESSFUL_SYNC = "last_sync";
	private static final String CLIENT_TOKEN = "client_token";
	private static final String SYNC_PASSWORD_HASH = "pwdhash";
	private static final String LAST_SYNC_SUBS_CHECK = "last_subs_check";
	private static final String LAST_RENEW_REMINDER_NAG = "last_renew_reminder";
	private static final String SYNC_TRIAL_START = "sync_trial_start";
	private static final String REGISTERED_FOR_SYNC = "registered_for_sync";
	private static final String SYNC_USERNAME = "username";
	public static final String SYNC_PROPS_TABLENAME = "sync_props";
	private static final String RECURRING_SUBSCRIPTION_STATUS = "recurring_subs_status";
	private static final String SYNC_SUBSCRIPTION_CODE = "sync_subs_code";
	private static final String SYNC_SUBSCRIPTION_EXPIRY = "sync_subs_expiry";
	private static final String SYNC_DISCONNECTED = "disconnected";
	private static final String PROP_LAST_UPDATED = "last_updated";
		
	/**
	 * Read caches, where null means not loaded yet, so a setting whose stored value comes back
	 * null is fetched again on every get.
	 */
	private String m_lastUpdated;	
	private String m_lastSync;
	private String m_clientToken;
	private String m_syncPasswordHash;
	private Boolean m_registeredForSync;
	private String m_syncUsername;
	
	public SyncProperties(SQLiteOpenHelper dbHelper) {		
		super(dbHelper, SYNC_PROPS_TABLENAME);
	}
	
	public String getLastUpdated() {
		if (m_lastUpdated == null) {
			m_lastUpdated = getProperty(PROP_LAST_UPDATED);
		}
		return m_lastUpdated;
	}
	
	public void setLastUpdated(String lastUpdated) {
		m_lastUpdated = lastUpdated;
		setProperty(PROP_LAST_UPDATED, lastUpdated);
	}	
	
	public String getLastSync() {
		if (m_lastSync == null) {
			m_lastSync = getProperty(LAST_SUCCESSFUL_SYNC);
		}
		return m_lastSync;
	}
	
	public void setLastSync(String lastSync) {
		m_lastSync = lastSync;
		setProperty(LAST_SUCCESSFUL_SYNC, lastSync);
	}
	
	public String getClientToken() {
		if (m_clientToken == null) {
			m_clientToken = getProperty(CLIENT_TOKEN);
		}
		return m_clientToken;
	}
	
	public void setClientToken(String clientToken) {
		m_clientToken = clientToken;
		setProperty(CLIENT_TOKEN, clientToken);
	}
	
	public String getSyncPasswordHash() {
		if (m_syncPasswordHash == null) {
			m_syncPasswordHash = getProperty(SYNC_PASSWORD_HASH);
		}
		return m_syncPasswordHash;
	}
	
	public void setSyncPasswordHash(String syncPasswordHash) {
		m_syncPasswordHash = syncPasswordHash;
		setProperty(SYNC_PASSWORD_HASH, syncPasswordHash);
	}
	
	public boolean isRegisteredForSync() {
		if (m_registeredForSync == null) {
			m_registeredForSync = getBooleanProperty(REGISTERED_FOR_SYNC);
		}
		// The single-argument getBooleanProperty is read into a Boolean and can give null; null is
		// reported as false and is not cached, so the next call reads the table again.
		return m_registeredForSync == null ? false : m_registeredForSync;
	}
	
	public void setRegisteredForSync(boolean registeredForSync) {
		m_registeredForSync = registeredForSync;
		setBooleanProperty(REGISTERED_FOR_SYNC, registeredForSync);
	}

	public String getSyncUsername() {
		if (m_syncUsername == null) {
			m_syncUsername = getProperty(SYNC_USERNAME);
		}
		return m_syncUsername;
	}
	
	public void setSyncUsername(String syncUsername) {
		m_syncUsername = syncUsername;
		setProperty(SYNC_USERNAME, syncUsername);
	}
	
	public String getSyncSubscriptionCode() {
		return getProperty(SYNC_SUBSCRIPTION_CODE);
	}
	
	public void setSyncSubscriptionCode(String code) {
		setProperty(SYNC_SUBSCRIPTION_CODE, code);
	}
	
	public Date getSyncSubscriptionExpiryDate() {
		return getDateProperty(SYNC_SUBSCRIPTION_EXPIRY);
	}
	
	public void setSyncSubscriptionExpiryDate(Date expiry) {
		setDateProperty(SYNC_SUBSCRIPTION_EXPIRY, expiry);
	}
		
	public int getRecurringSubscriptionStatus() {
		// The stored code is returned as is, without checking it against the four constants;
		// getSubscriptionStatusFromInt does that mapping.
		return getIntProperty(RECURRING_SUBSCRIPTION_STATUS, SUBSCRIPTION_STATUS_NONE);
	}
	
	public void setRecurringSubscriptionStatus(int subscriptionStatus) {	
		setIntProperty(RECURRING_SUBSCRIPTION_STATUS, subscriptionStatus);
	}

	public Date getLastSubscriptionCheck() {
		return getDateProperty(LAST_SYNC_SUBS_CHECK);		
	}

	public void setLastSubscriptionCheck(Date date){
		setDateProperty(LAST_SYNC_SUBS_CHECK, date);
	}
	
	public Date getLastRenewReminderNag() {
		return getDateProperty(LAST_RENEW_REMINDER_NAG);		
	}

	public void setLastRenewReminderNag(Date lastReminderNag){
		setDateProperty(LAST_RENEW_REMINDER_NAG, lastReminderNag);
	}
	
	public void setSyncFreeTrialStart(Date date) {
		setDateProperty(SYNC_TRIAL_START, date);
	}
	
	public Date getSyncFreeTrialStart() {
		return getDateProperty(SYNC_TRIAL_START);
	}

	public boolean isSyncDisconnected() {
		// Unlike isRegisteredForSync, this uses the overload with an explicit false default and
		// keeps no cache, so each call goes to the table.
		return getBooleanProperty(SYNC_DISCONNECTED, false);		
	}
	
	public void setSyncDisconnected(boolean disconnected) {
		setBooleanProperty(SYNC_DISCONNECTED, disconnected);
	}

	/**
	 * Maps a raw integer onto the four status constants: 1, 2 and 3 pass through as FULL,
	 * CANCELLED and EXPIRED, and any other value, such as 0, 7 or -1, becomes NONE.
	 */
	public static int getSubscriptionStatusFromInt(int subsStatus) {
		switch (subsStatus) {
		    case 1: return SUBSCRIPTION_STATUS_FULL;
		    case 2: return SUBSCRIPTION_STATUS_CANCELLED;
		    case 3: return SUBSCRIPTION_STATUS_EXPIRED;
		    default: return SUBSCRIPTION_STATUS_NONE;
		}
	}

}
