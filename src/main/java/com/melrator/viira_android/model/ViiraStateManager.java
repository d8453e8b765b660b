package com.melrator.viira_android.model;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.LicenseKeyValidator;
import com.melrator.viira_android.Util;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.sync.SyncProperties;

public class ViiraStateManager {
	
	public static final int FREE_TRIAL_DAYS = 14;
	public static final int FREE_VERSION_MAX_PROJECTS = 4;
	public static final int FREE_VERSION_MAX_CONTEXTS = 4;
	public static final int FREE_VERSION_MAX_TASKS = 40;
	public static final int FREE_TRIAL_MAX_PROJECTS = 6;
	public static final int FREE_TRIAL_MAX_CONTEXTS = 6;
	public static final int FREE_TRIAL_MAX_TASKS = 60;
	public static final int UPGRADE_REMINDER_FREQUENCY = 2;
	public static final int SYNC_TRIAL_DAYS = 15;
	
	private SettingsDBAdapter _settingsDBAdapter;
	private DataModel _dataModel;
	private SyncProperties _syncProperties;
	private InAppPurchaseDBAdapter _inAppPurchaseDbAdapter;
	
	private LicenseKeyValidator _validator;
	
	private boolean m_fullVersionActivated;
	
	private boolean m_freeTrialExpired;
	private boolean m_isFreeVersion;
	
	private boolean m_isRegisteredForSync;
	private boolean m_isSyncDisconnected;
	private boolean m_syncTrialExpired;
	private boolean m_syncSubscriptionActivated;
	private boolean m_syncSubscriptionExpired;
	private int m_activationCodeSubscriptionStatus;
	private int m_recurringSubscriptionStatus;
	private boolean m_isSyncSubscriptionExpiringSoon;
	
	/** This flag is set when a valid legacy license key and email are stored. */
	private boolean m_isAppOnlyFullVersionActivated;
	
	
	public ViiraStateManager(DataModel dataModel, SettingsDBAdapter settingsAdapter, SyncProperties syncProps, InAppPurchaseDBAdapter inAppPurchaseDbAdapter) {
		_settingsDBAdapter = settingsAdapter;
		_dataModel = dataModel;
		_syncProperties = syncProps;
		_inAppPurchaseDbAdapter = inAppPurchaseDbAdapter;
		_validator = new LicenseKeyValidator();
		loadState();
	}
	
	
	public void loadState() {
		m_activationCodeSubscriptionStatus = 0;
		m_syncSubscriptionExpired = false;
		m_freeTrialExpired = false;
		m_isRegisteredForSync = _syncProperties.isRegisteredForSync();
		m_isSyncDisconnected = _syncProperties.isSyncDisconnected();
		
		String savedLicenseKey = _settingsDBAdapter.getLicenseKey();
		if (!Util.isStrNullOrEmpty(savedLicenseKey)) {
			String email = _settingsDBAdapter.getEmail();
			if (!Util.isStrNullOrEmpty(email)) {
				if (_validator.checkLicenseKey_Viira4(savedLicenseKey, email) ||
					_validator.checkLicenseKey_V5(savedLicenseKey, email)) 
				{
					m_isAppOnlyFullVersionActivated = true;
				}
			}
		} 
		
		if (m_isRegisteredForSync) {
			String activationCode = _syncProperties.getSyncSubscriptionCode();
			if (!Util.isStrNullOrEmpty(activationCode)) {
				int codeState = _validator.verifySyncSubscriptionCode(_syncProperties.getSyncUsername(), activationCode);
				switch (codeState) {
				case 1:
					m_activationCodeSubscriptionStatus = 1;
					break;
				case 2:
					m_activationCodeSubscriptionStatus = 3;
					break;
				default:
					m_activationCodeSubscriptionStatus = 0;
					break;
				}
			}
		}
		m_recurringSubscriptionStatus = _syncProperties.getRecurringSubscriptionStatus();
		
		// subscription is activated, either if it is activation code based, or it is recurring billing based
		m_syncSubscriptionActivated = 
				m_activationCodeSubscriptionStatus == 1 ||
				m_recurringSubscriptionStatus == 1;
		
		// Subscription is expired when: 1) the recurring billing has failed or expired
		// AND 2) it is not covered by an active activation code.
		// Or 3) the activation code has expired and the recurring billing is not active
		m_syncSubscriptionExpired =
				( (m_recurringSubscriptionStatus == 3 || 
				   m_recurringSubscriptionStatus == 2) &&
				   m_activationCodeSubscriptionStatus != 1) ||
				(m_activationCodeSubscriptionStatus == 3 && 
				 m_recurringSubscriptionStatus != 1);

		// full version is activated, if a full-version in-app purchase was done, or 
		// if a legacy license key was previously entered, or
		// if a sync subscription is in effect.
		m_fullVersionActivated = 
				m_isAppOnlyFullVersionActivated || 
				_settingsDBAdapter.getFullVersionInApp() ||
				m_activationCodeSubscriptionStatus == 1 ||
				m_recurringSubscriptionStatus == 1;
		
		if (!m_fullVersionActivated) {
			Date freeTrialExpiry = _settingsDBAdapter.getFreeTrialExpiryDate();
			if (freeTrialExpiry != null) {
				m_freeTrialExpired = freeTrialExpiry.before(new Date());
			}
		}
		
		m_isSyncSubscriptionExpiringSoon = false;
		if (m_activationCodeSubscriptionStatus == 1 && 
			m_recurringSubscriptionStatus != 1) 
		{
			Date expiryDate = _syncProperties.getSyncSubscriptionExpiryDate();
			m_isSyncSubscriptionExpiringSoon = expiryDate != null && expiryDate.before(new Date().addDays(22));
		}
		
		m_syncTrialExpired = evaluateSyncFreeTrialExpired();
		// free version is in effect when neither sync subscription nor full version is active and the free trial has expired.
		m_isFreeVersion = !m_syncSubscriptionActivated && !m_fullVersionActivated && m_freeTrialExpired;
	}
	
	private boolean evaluateSyncFreeTrialExpired() {
		boolean expired = false;
		if (!isSyncSubscriptionActivated() && !m_syncSubscriptionExpired) { // sync trial is only evaluated when there is no active or expired subscription
			Date syncTrialStart = _syncProperties.getSyncFreeTrialStart();
			if (syncTrialStart != null && syncTrialStart.addDays(ViiraStateManager.SYNC_TRIAL_DAYS).before(new Date())) {
				expired = true;
			}
		}
		return expired;
	}
	
	public void initializeFreeTrial() {
		Date freeTrialExpiry = _settingsDBAdapter.getFreeTrialExpiryDate();
		if (freeTrialExpiry == null) {
			startFreeTrial();
		}
	}
	
	public void startSyncFreeTrial() {
		_syncProperties.setSyncFreeTrialStart(new Date());
	}
	
	public boolean isFullVersionActivated() {
		return m_fullVersionActivated;
	}
	public boolean isFreeTrialExpired() {
		return m_freeTrialExpired;
	}
	public boolean isFreeVersion() {
		return m_isFreeVersion;
	}
	
	public boolean isSyncActive() {
		return m_syncSubscriptionActivated  || 
				( m_isRegisteredForSync && !m_syncTrialExpired && !m_isSyncDisconnected && !m_syncSubscriptionExpired);
	}
	public boolean isRegisteredForSync() {
		return m_isRegisteredForSync;
	}
	public void setRegisteredForSync(boolean registered) {
		m_isRegisteredForSync = registered;
		_syncProperties.setRegisteredForSync(registered);
	}

	public boolean isSyncSubscriptionActivated() {
		return m_syncSubscriptionActivated;
	}
	public boolean isSyncSubscriptionExpired() {
		return m_syncSubscriptionExpired;
	}
	public boolean isSyncFreeTrialExpired() {
		return m_syncTrialExpired;
	}
	public boolean isRecurringSubscriptionActivated() {
		return m_recurringSubscriptionStatus == 1;
	}
	public boolean isSyncSubscriptionExpiringSoon() {
		return m_isSyncSubscriptionExpiringSoon;
	}
	public int getActivationCodeSubscriptionStatus() {
		return m_activationCodeSubscriptionStatus;
	}

	public int getRecurringSubscriptionStatus() {
		return m_recurringSubscriptionStatus;
	}

	public boolean isSyncDisconnected() {
		return m_isSyncDisconnected;
	}
	
	public boolean isAppOnlyFullVersionActivated() {
		return m_isAppOnlyFullVersionActivated;
	}

	public void setSyncDisconnected(boolean disconnected) {
		m_isSyncDisconnected = disconnected;
		_syncProperties.setSyncDisconnected(disconnected);
		loadState();
	}
	
	public void setRecurringSubscriptionStatus(int status) {
		if (m_recurringSubscriptionStatus != status) {
			if (m_recurringSubscriptionStatus == 1 &&
					(status == 2 || status == 3)) 
			{
				startFreeTrial(); // a lapsing recurring subscription starts a new free trial period
			}
			_syncProperties.setRecurringSubscriptionStatus(status);
			loadState();
		}
		
	}
	
	/** Generates and activates a new subscription code.
	 * @return The generated subscription code, or <code>null</code> if activation code generation was not possible (e.g. no username defined) */
	protected String activateSyncSubscription() {
		String syncUsername = _syncProperties.getSyncUsername();
		if (Util.isStrNullOrEmpty(syncUsername)) {
			return null;
		} else {
			Date subsStart = new Date();
			String currentActivationCode = _syncProperties.getSyncSubscriptionCode();
			if (!Util.isStrNullOrEmpty(currentActivationCode)) {
				Date currentSubsExpriryDate = _syncProperties.getSyncSubscriptionExpiryDate();
				if (currentSubsExpriryDate != null && !currentSubsExpriryDate.before(new Date())) { // If current subscription is still "in the future", or is running today, this means extension; new subscription starts when current expires, otherwise it starts now.
					subsStart = currentSubsExpriryDate;
				}
			}
			Date subsExpiry = subsStart.addYears(1);
			String activationCode = _validator.generateSyncSubscriptionCode(syncUsername, subsExpiry);
			_syncProperties.setSyncSubscriptionCode(activationCode);
			_syncProperties.setSyncSubscriptionExpiryDate(subsExpiry);
			loadState();
			return activationCode;
		}
	}
	
	/** Activates a sync subscription for an in-app purchase, stores the generated activation code with the purchase and uploads it. */
	public void activateSyncSubscriptionForPurchase(final InAppPurchase inAppPurchase) {
		String activationCode = activateSyncSubscription();
		inAppPurchase.setLicenseKey(activationCode);
		inAppPurchase.setEmail(_syncProperties.getSyncUsername());
		inAppPurchase.setLicenseExpiry(_syncProperties.getSyncSubscriptionExpiryDate().getSerializeableString());
		_inAppPurchaseDbAdapter.updatePurchase(inAppPurchase); 
		// Following uploads purchase to backend asynchronously
		new Thread(new Runnable() {@Override public void run() { 
			new InAppPurchaseUploader(_inAppPurchaseDbAdapter).uploadPurchase(inAppPurchase); }
		}).start();
	}

	public void setSyncSubscriptionCode(String activationCode) {
		_syncProperties.setSyncSubscriptionCode(activationCode);
		_syncProperties.setSyncSubscriptionExpiryDate(_validator.extractActivationCodeExpiry(activationCode));
		loadState();
    }
	
	public void activateInAppPurchase() {
		m_fullVersionActivated = true;
		_settingsDBAdapter.setFullVersionInApp(true);
	}
	
	private void startFreeTrial() {
		_settingsDBAdapter.setFreeTrialExpiry(new Date().addDays(ViiraStateManager.FREE_TRIAL_DAYS));
	}
	
	public boolean canCreateNewProject() {
		boolean canCreate = true;
		if (!isFullVersionActivated()) {
			if (isFreeVersion()) {
				if (_dataModel.getProjects().size() >= FREE_VERSION_MAX_PROJECTS) {
					canCreate = false;
				}
			} else {
				if (_dataModel.getProjects().size() >= FREE_TRIAL_MAX_PROJECTS) {
					canCreate = false;
				}
			}
		}
		return canCreate;
	}
	
	public boolean canCreateNewContext() {
		boolean canCreate = true;
		if (!isFullVersionActivated()) {
			if (isFreeVersion()) {
				if (_dataModel.getContexts().size() >= FREE_VERSION_MAX_CONTEXTS) {
					canCreate = false;
				}
			} else {
				if (_dataModel.getContexts().size() >= FREE_TRIAL_MAX_CONTEXTS) {
					canCreate = false;
				}
			}
		}
		return canCreate;
	}
	
	public boolean canCreateNewTask() {
		boolean canCreate = true;
		if (!isFullVersionActivated()) {
			if (isFreeVersion()) {
				if (_dataModel.getTasks().size() >= FREE_VERSION_MAX_TASKS) {
					canCreate = false;
				}
			} else {
				if (_dataModel.getTasks().size() >= FREE_TRIAL_MAX_TASKS) {
					canCreate = false;
				}
			}
		}
		return canCreate;
	}
	
	public boolean isLicenseKeyEntered() {
		String licenseKey = _settingsDBAdapter.getLicenseKey();
		return licenseKey != null && !"".equals(licenseKey);
	}
	public void setLicenseKey(String licenseKey) {
		_settingsDBAdapter.setLicenseKey(licenseKey);
	}

	public void setEmail(String email) {
		_settingsDBAdapter.setEmail(email);
	}
	
	public void disconnectSync() {
		setSyncDisconnected(true);
		_dataModel.discontinueSync();
	}
	
	private boolean calculateIsFullVersionEnabled() {
		String licenseKey = _settingsDBAdapter.getLicenseKey();
		if (licenseKey == null || "".equals(licenseKey)) return false;
		
		final String email = _settingsDBAdapter.getEmail();
		if (email == null || "".equals(email)) return false;
		
		return _validator.checkLicenseKey_Viira4(licenseKey, email);
	}
	
	public boolean shouldSolicitFeedback() {
		return isFullVersionActivated() && !_settingsDBAdapter.getAppFeedbackAsked() && _settingsDBAdapter.getFreeTrialExpiryDate().addDays(3).before(new Date()); // only once a few days have passed since the free trial expiry date
	}

	public boolean shouldRemindForUpgrade() {
		// Remind only when neither full version nor sync subscription is active and the free trial has expired, at most every few days.
		if (!isFullVersionActivated() && !isSyncSubscriptionActivated() && isFreeTrialExpired()) { 
			Date lastUpgradeReminderDate = _settingsDBAdapter.getLastUpgradeReminder();
			Date now = new Date();
			if (lastUpgradeReminderDate == null || lastUpgradeReminderDate.addDays(ViiraStateManager.UPGRADE_REMINDER_FREQUENCY).before(now)) {
				return true;
			}
		}
		return false;
	}
}
