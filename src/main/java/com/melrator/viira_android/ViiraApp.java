/*
 * Builds one shared set of database adapters, data model, state manager and sync controller when
 * the process starts, and hands them to the rest of the app through the static instance and its
 * getters. onCreate wires them in dependency order: the SQLite helper first, then the adapters and
 * model that use it, then the state manager, and last the sync controller with its change agent.
 * Sync stays disabled unless the device is registered and not disconnected; initializeSync turns
 * it back on and starts a Timer that runs background syncs. Purchases not yet committed to the
 * server are uploaded on a separate thread at startup.
 */
package com.melrator.viira_android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.db.DB;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.InAppPurchase;
import com.melrator.viira_android.model.InAppPurchaseUploader;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SubscriptionStatusChecker;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.sync.SyncProperties;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViiraApp extends Application {
	
	/**
	 * Set in onCreate and null before that; ViiraLog reads it through getAppContext to open its
	 * file.
	 */
	private static Context _appContext;
	private SQLiteOpenHelper m_sqlOpenHelper;	
	private DataModel _dataModel;
	private DataChangeAgent _changeAgent;	
	private Timer _autosyncTimer;
	/**
	 * In milliseconds: the first timer run comes 3 s after scheduling, then one every 20 s.
	 */
	private static final int AUTOSYNC_INITIAL_DELAY = 3000;
	private static final int AUTOSYNC_INTERVAL = 20000;	
	/**
	 * Set by the timer task after it triggers the first sync; stopAutoSync does not reset it, so a
	 * restarted timer skips the unconditional first sync.
	 */
	private boolean m_initialSyncCompleted;
	private static ViiraApp _instance;
	private ViiraStateManager _stateManager;
	private SyncController m_syncController;
	private SyncProperties m_syncProps;
	private SettingsDBAdapter _settingsDBAdapter;
	private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter;	

	@Override
	public void onCreate() {
		super.onCreate();
        _appContext = getApplicationContext();
        _instance = this;	        
        
        // One helper is shared by every adapter, the model and the sync properties, so they all
        // use the same database.
        m_sqlOpenHelper = new DB(this);	        
        _settingsDBAdapter = new SettingsDBAdapter(m_sqlOpenHelper);
        
        _dataModel = new DataModel();
        _dataModel.setSQLOpenHandler(m_sqlOpenHelper);
        // The helper is handed to the model before initialize is called on it.
        _dataModel.initialize();
        
        m_syncProps = new SyncProperties(m_sqlOpenHelper);
        m_inAppPurchaseDbAdapter = new InAppPurchaseDBAdapter(m_sqlOpenHelper);        
        _stateManager = new ViiraStateManager(_dataModel, _settingsDBAdapter, 
        										m_syncProps, m_inAppPurchaseDbAdapter);
        
        // Runs only once the state manager holds all the adapters it was built with.
        _stateManager.initializeFreeTrial();
        
        _changeAgent = new DataChangeAgent();
        m_syncController = new SyncController(_dataModel,
        										m_syncProps,
        										_changeAgent);
        
        // initializeSync later clears this flag again.
        if(!m_syncProps.isRegisteredForSync() || m_syncProps.isSyncDisconnected()) {
        	_dataModel.setSyncDisabled(true);
        }        

        // Upload purchases that were not yet committed to the server
        if(m_inAppPurchaseDbAdapter.getUncommittedPurchases().size() > 0) {        
	        // The upload runs off the main thread so onCreate does not wait on the network; the
	        // list is read again inside the thread, and the outer check only decides whether to
	        // start it.
	        new Thread(new Runnable() {
				@Override
				public void run() {
					List<InAppPurchase> uncommittedPurchases = 
							m_inAppPurchaseDbAdapter.getUncommittedPurchases();
					InAppPurchaseUploader purchaseUploader = 
							new InAppPurchaseUploader(m_inAppPurchaseDbAdapter);
					for(InAppPurchase purchase : uncommittedPurchases) {
						purchaseUploader.uploadPurchase(purchase);
					}
				}	        	
	        }).start();
        }
	}	
	
	/**
	 * Starts a server check in three cases: the subscription has expired; it is activated with
	 * recurring status 1; or it is activated with activation-code status 1 and expiring soon. In
	 * every other case nothing is started.
	 */
	void performSubscriptionStatusCheck() {
		if(_stateManager.isSyncSubscriptionExpired()) {
			checkSubscriptionInBackground(true, false); 
		} 		
		else if(_stateManager.isSyncSubscriptionActivated()) {
			if( _stateManager.getRecurringSubscriptionStatus() == 1) {
				checkSubscriptionInBackground(false, true);
			}
			else if( _stateManager.getActivationCodeSubscriptionStatus() == 1) {
				
				if(_stateManager.isSyncSubscriptionExpiringSoon()) {
					checkSubscriptionInBackground(true, false);
				}
			}				
		}		
	}
	
	/**
	 * Each call starts its own thread with a new checker built from the shared state manager and
	 * sync properties.
	 */
	private void checkSubscriptionInBackground(
			final boolean announceActivation, final boolean announceExpiry) {
		
		new Thread(new Runnable(){
			@Override
			public void run() {				
				SubscriptionStatusChecker subsChecker = 
						new SubscriptionStatusChecker(_stateManager, m_syncProps);
				subsChecker.checkSubscription();				
			}			
		}).start();
	}

	/**
	 * Clears the disabled flag and adds the model to the trickle log before the timer starts.
	 */
	public void initializeSync() {					
		_dataModel.setSyncDisabled(false);
		_dataModel.addModelToTrickleLog();		
		startAutoSync();
	}
	
	/**
	 * Creates a timer only when none exists, the auto-sync preference is on (true if never set)
	 * and the device is registered, so calling it twice leaves one timer.
	 */
	public void startAutoSync() {
		SharedPreferences sharedprefs 
			= getSharedPreferences(getString(R.string.preferences_filename), Context.MODE_PRIVATE);
		boolean isAutoSyncEnabled = sharedprefs.getBoolean(
				getString(R.string.preferences_sync_automatically), true); 
		if(_autosyncTimer == null && isAutoSyncEnabled
				&& m_syncProps.isRegisteredForSync()) {
			_autosyncTimer = new Timer();
			_autosyncTimer.schedule(new AutomaticSyncTimerTask(), AUTOSYNC_INITIAL_DELAY, AUTOSYNC_INTERVAL);		
		}
	}
	
	public void stopAutoSync() {
		if(_autosyncTimer != null) {
			// A cancelled Timer cannot be rescheduled, so the field is cleared to let
			// startAutoSync make a new one.
			_autosyncTimer.cancel();
			_autosyncTimer = null;
		}	
	}			

	public static ViiraApp getInstance() {
		return _instance; 
	}
	
	public DataModel getDataModel() {
		return _dataModel; 
	}

	public DataChangeAgent getChangeAgent() { 
		return _changeAgent; 
	}
	
	public static Context getAppContext() { 
		return _appContext; 
	}	
	
	public SyncProperties getSyncProperties() { 
		return m_syncProps; 
	}	
	
	public SyncController getSyncController() { 
		return m_syncController; 
	}
	
	public ViiraStateManager getStateManager() {
		return _stateManager;		
	}
	
	public SettingsDBAdapter getSettingsDBAdapter() {
		return _settingsDBAdapter;		
	}
	
	public InAppPurchaseDBAdapter getInAppPurchasesDBAdapter() {
		return m_inAppPurchaseDbAdapter;
	}
	
	
	
	/**
	 * Runs on the Timer's thread every 20 s and does nothing while sync is inactive.
	 */
	private class AutomaticSyncTimerTask extends TimerTask {
		@Override
		public void run() {
			if(_stateManager.isSyncActive()) { 
				// Sync once at start, then only when there are pending changes and the last sync succeeded
				if(!m_initialSyncCompleted || 
						(_dataModel.getTrickleLogDBAdapter().hasPendingTrickles() 
							&& !m_syncController.hasLastSyncFailed())) {
					
					m_syncController.syncInBackground();
					// Example: the tick at 3 s syncs even with no pending changes; the tick at 23
					// s syncs only if trickles are pending and the last sync did not fail.
					m_initialSyncCompleted = true;
				} 
			}
		}
	}
}
